package com.obvivia.validator;

import com.obvivia.asn1.AbstractString;

/**
 * This class represents class OSSRuntime String Validator constraint matching
 * certain character. <BR>
 * <BR>
 * 
 * <B>Use Restrictions:</B><BR>
 * This is a class internal to the API and should not be used in User Code.<BR>
 * 
 * <BR>
 * Package: com.obvivia.validator <BR>
 * File: RECharPoint.java <BR>
 * Class: RECharPoint <BR>
 */
class RECharPoint extends REPoint {
    int mChar;

    /**
     * Returns the character this point matches against.
     * 
     * @return Character this point matches against
     */
    int getChar() {
        return (mChar);
    }

    /**
     * Matches this point and the points following it against the string.
     * <BR><BR><B>Use Restrictions:</B><BR> This is a class internal to the API and should not be used in
     * User Code.<BR>
     * 
     * @param p
     *            a <code>String</code> to be matched against
     * @param i
     *            place inside <code>p</code> to apply constraint
     * @return result of the constraint application
     */
    int check(AbstractString p, int i) {
        if (i >= p.getSize()) {
            return RENode.cOSS_RE_NOT_MATCHED_CONTINUE;
        }
        // The current character must equal mChar; the result on success follows the same rules as
        // at any other last node.
        if (mChar == p.getChar(i)) {
            i++;
            if (getGo() == null) {
                if (i == p.getSize()) {
                    return RENode.cOSS_RE_MATCHED;
                }
                return RENode.cOSS_RE_NOT_MATCHED_STOP;
            } else {
                return getGo().check(p, i);
            }
        } else {
            // A mismatch returns 4 at the last node and 2 anywhere else.
            return getGo() == null ? RENode.cOSS_RE_NOT_MATCHED_STOP
                    : RENode.cOSS_RE_NOT_MATCHED_CONTINUE;
        }
    }

    /**
     * Read order must match the stream: successor index first, then the character code.
     */
    void restore(REMatcher matcher, int index) {
        int i = matcher.getNext();
        mGo = (i == -1) ? null : matcher.getNode(i);
        mChar = matcher.getNext();
    }
}

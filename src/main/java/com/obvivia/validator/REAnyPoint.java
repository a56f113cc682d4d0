package com.obvivia.validator;

import com.obvivia.asn1.AbstractString;

/**
 * This class represents class OSSRuntime String Validator constraint matching
 * any single character.
 * <BR><BR><B>Use Restrictions:</B><BR> This is a class internal to the API and should not be used in
 * User Code.<BR>
 * 
 * <BR>
 * Package: com.obvivia.validator <BR>
 * File: REAnyPoint.java <BR>
 * Class: REAnyPoint <BR>
 */
class REAnyPoint extends REPoint {

    /**
     * Returns 2 when there is no character at i. Otherwise one character is consumed; at the last
     * node, 1 means the whole string was used and 4 means characters remain.
     */
    int check(AbstractString p, int i) {
        if (i >= p.getSize()) {
            return RENode.cOSS_RE_NOT_MATCHED_CONTINUE;
        }
        i++;
        if (getGo() == null) {
            if (i == p.getSize()) {
                return RENode.cOSS_RE_MATCHED;
            }
            return RENode.cOSS_RE_NOT_MATCHED_STOP;
        } else {
            return getGo().check(p, i);
        }
    }

    /**
     * A successor index of -1 marks the last node.
     */
    void restore(REMatcher matcher, int index) {
        int i = matcher.getNext();
        mGo = (i == -1) ? null : matcher.getNode(i);
    }
}

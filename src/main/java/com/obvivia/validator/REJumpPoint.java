package com.obvivia.validator;

import com.obvivia.asn1.AbstractString;

/**
 * This class represents class OSSRuntime String Validator point that passes
 * matching on to the next node.
 * <B>Use Restrictions:</B><BR> This is a class internal to the API and
 * should not be used in User Code.<BR>
 * 
 * <BR>
 * Package: com.obvivia.validator <BR>
 * File: REJumpPoint.java <BR>
 * Class: REJumpPoint<BR>
 */
class REJumpPoint extends REPoint {
    
    int check(AbstractString p, int i) {
        if (getGo() == null) {
            return (i == p.getSize()) ? RENode.cOSS_RE_MATCHED
                    : RENode.cOSS_RE_NOT_MATCHED_STOP;
        } else {
            return getGo().check(p, i);
        }
    }
    
    void restore(REMatcher matcher, int i){
        int j = matcher.getNext();
        mGo = (j == -1) ? null : matcher.getNode(j);
        // a jump to its own node gets flagged in the node's mark
        if (j == i)
            matcher.getNode(i).setMark(matcher.getNode(i).getMark() | 0x80);
    }
}

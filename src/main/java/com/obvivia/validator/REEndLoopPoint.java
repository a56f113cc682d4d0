package com.obvivia.validator;

import com.obvivia.asn1.AbstractString;

/**
 * This class represents class OSSRuntime String Validator constraint for "*","+
 * as well as"{x,y}".
 * <B>Use Restrictions:</B><BR>
 * This is a class internal to the API and should not be used in User Code.
 * 
 * <BR>
 * Package: com.obvivia.validator <BR>
 * File: REEndLoopPoint.java <BR>
 * Class: REEndLoopPoint <BR>
 */
class REEndLoopPoint extends REPoint {

    int check(AbstractString p, int i) {
        int ret = (i == p.getSize()) ? RENode.cOSS_RE_MATCHED
                : RENode.cOSS_RE_NOT_MATCHED_STOP;
        if (getGo() == null) {
            return ret;
        } else {
            // The successor must be the node holding the loop point; any other successor returns
            // 4.
            REPoint lp = getGo().getPoint();
            if (!(lp instanceof RELoopPoint)) {
                return RENode.cOSS_RE_NOT_MATCHED_STOP;
            }
            RELoopPoint rlp = (RELoopPoint) lp;
            int cnt = rlp.getCnt(); // save old count
            // The count is raised for this pass and restored before every return after the lookup,
            // so other paths through the same loop see the original count.
            rlp.setCnt(cnt + 1);
            int res;
            // Another body pass is tried only below the maximum. For example, with {2,3} the third
            // pass reaches 3, so the body is not entered again and only the exit is tried.
            if ((rlp.getMax() == RENode.cLIM_INFINITE) || (rlp.getCnt() < rlp.getMax())) {
                if (rlp.getLoopNode() == null) {
                    rlp.setCnt(cnt);
                    return ret;
                }
                res = rlp.getLoopNode().check(p, i);
            } else {
                res = 0;
            }
            // The exit path is tried once the minimum is met, unless another body pass already
            // returned 1.
            if ((rlp.getCnt() >= rlp.getMin()) && (res != RENode.cOSS_RE_MATCHED)) {
                if (rlp.getGo() == null) {
                    rlp.setCnt(cnt);
                    return ret | res;
                }
                res |= rlp.getGo().check(p, i);
            }
            rlp.setCnt(cnt);
            return res;
        }
    }

    void restore(REMatcher matcher, int index) {
        int i = matcher.getNext();
        mGo = (i == -1) ? null : matcher.getNode(i);
    }
}

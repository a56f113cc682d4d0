package com.obvivia.validator;

import com.obvivia.asn1.AbstractString;

/**
 * This class represents class OSSRuntime String Validator constraint for "*","+
 * as well as"{x,y}". <B>Use Restrictions:</B><BR>
 * This is a class internal to the API and should not be used in User Code.
 * 
 * <BR>
 * Package: com.obvivia.validator <BR>
 * File: RELoopPoint.java <BR>
 * Class: RELoopPoint <BR>
 */
class RELoopPoint extends REPoint {
    
    RENode mLoopNode;
    /**
     * mMax of -1 means no upper limit; mCnt is the number of completed body passes in the current
     * attempt.
     */
    int mMin,  mMax,  mCnt;
    
    /**
     * Returns the node of the loop body.
     * 
     * @return loop node of type <code>RENode</code>
     */
    RENode getLoopNode() {
        return (mLoopNode);
    }
    
    /**
     * Returns the minimum number of repetitions.
     * 
     * @return minimum repetition count
     */
    int getMin() {
        return (mMin);
    }
    
    /**
     * Returns the maximum number of repetitions, -1 if unlimited.
     * 
     * @return maximum repetition count
     */
    int getMax() {
        return mMax;
    }
    
    /**
     * Returns the current repetition count.
     * 
     * @return current repetition count
     */
    int getCnt() {
        return mCnt;
    }
    
    /**
     * Sets the current repetition count.
     * 
     * @param c
     *            new repetition count
     */
    void setCnt(int c) {
        mCnt = c;
    }
    
    int check(AbstractString p, int i) {
        // The caller's count is saved and the new attempt starts at zero, so a loop entered again
        // while already running does not corrupt the outer count.
        int cnt = getCnt(), ret, res;
        setCnt(0);
        ret = (i == p.getSize()) ? RENode.cOSS_RE_MATCHED
                : RENode.cOSS_RE_NOT_MATCHED_STOP;
        // The body is tried before the exit. With mMax 0 the body is never entered.
        if ((getMax() == RENode.cLIM_INFINITE) || (getCnt() < getMax())) {
            if (getLoopNode() == null) {
                return ret;
            } else {
                res = getLoopNode().check(p, i);
            }
        } else {
            res = 0;
        }
        // The exit is taken directly here only when mMin is 0, because no pass has been counted
        // yet.
        if ((getCnt() >= getMin()) && (res != RENode.cOSS_RE_MATCHED)) {
            if (getGo() == null) {
                return ret | res;
            } else {
                res |= getGo().check(p, i);
            }
        }
        setCnt(cnt);
        return res;
    }
    
    /**
     * Read order must match the stream: body index, successor index, minimum, maximum. An index of
     * -1 means no node.
     */
    void restore(REMatcher matcher, int index) {
        int i = matcher.getNext();
        mLoopNode = (i == -1) ? null : matcher.getNode(i);
        i = matcher.getNext();
        mGo = (i == -1) ? null : matcher.getNode(i);
        mMin = matcher.getNext();
        mMax = matcher.getNext();
    }
}

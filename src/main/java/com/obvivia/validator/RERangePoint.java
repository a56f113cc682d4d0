package com.obvivia.validator;

import com.obvivia.asn1.AbstractString;

/** @exclude
 * This class implements a Range node of the NFA regular expression matcher.
 */
 
class RERangePoint extends REPoint {

  int mLoChar;
  int mHiChar;
  
  int getLoChar() { return mLoChar; }
  int getHiChar() { return mHiChar; }
  
  /**
   * Past the end of input nothing matches (CONTINUE, as for a char or any edge). A final edge, one
   * with no target, matches only if the character it takes is the last one.
   */
  int check(AbstractString input, int pos) {
    if (pos >= input.getSize())
      return RENode.cOSS_RE_NOT_MATCHED_CONTINUE;
    else if (mLoChar <= input.getChar(pos) && input.getChar(pos) <= mHiChar)
    {
      pos++;
      if (getGo() == null) {
        if (pos == input.getSize()) return RENode.cOSS_RE_MATCHED;
        else return RENode.cOSS_RE_NOT_MATCHED_STOP;
      }
      else return getGo().check(input, pos);
    } else 
      return getGo() != null ? RENode.cOSS_RE_NOT_MATCHED_CONTINUE :
                               RENode.cOSS_RE_NOT_MATCHED_STOP;
  }
  /**
   * The data is the target node index (-1 for a final edge), then the low and high characters. A
   * negative high means no upper limit.
   */
  void restore(REMatcher m, int pos) {
    int nodeIdx = m.getNext();
    mGo = nodeIdx == -1 ? null : m.getNode(nodeIdx);
    
    mLoChar = m.getNext();
    mHiChar = m.getNext();
    if (mHiChar < 0)
      mHiChar = Integer.MAX_VALUE;
  }
  
}

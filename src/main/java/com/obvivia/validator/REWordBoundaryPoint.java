/*
 * A zero-width edge that passes only where exactly one side of pos is an ASCII letter or digit,
 * then continues at its target without consuming input.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractString;

/** @exclude
 * This class implements a WordBoundary node of the NFA regular expression matcher.
 */
 
class REWordBoundaryPoint extends REPoint {
  
  int check(AbstractString input, int pos) {
    // Without a target, a boundary matches only at the end of input. Failing with input left and
    // no target gives STOP.
    if (((pos > 0 && is_alnum(input.getChar(pos-1)) ? 1 : 0) ^ 
        (pos < input.getSize() && is_alnum(input.getChar(pos)) ? 1 : 0)) != 0)
    {
      if (getGo() == null) {
        if (pos == input.getSize()) return RENode.cOSS_RE_MATCHED;
        else return RENode.cOSS_RE_NOT_MATCHED_STOP;
      }
      else return getGo().check(input, pos);
    }
    else return pos < input.getSize() && getGo() == null ? RENode.cOSS_RE_NOT_MATCHED_STOP :
                                                           RENode.cOSS_RE_NOT_MATCHED_CONTINUE;
  }
  
  void restore(REMatcher m, int pos) {
    int nodeIdx = m.getNext();
    mGo = nodeIdx == -1 ? null : m.getNode(nodeIdx);
  }
  
  boolean is_alnum(int c) {
    return (c >= 0x30 && c <= 0x39) || (c >= 0x41 && c <= 0x5A) || (c >= 0x61 && c <= 0x7A);
  }

}

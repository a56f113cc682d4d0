package com.obvivia.validator;

import com.obvivia.asn1.AbstractString;

/** @exclude
 *  This class implements generic edge of the NFA regular expression matcher. It keeps 
 *  a pointer to the next REPoint object - each REPoint object has one parent only, however a 
 *  RENode object may have multiple parents. Each REPoint also keeps a reference to the 
 *  next RENode node - the 'go'.
 */
 
abstract class REPoint {
  REPoint mNext;
  RENode mGo;
  REPoint getNext() { return mNext; }
  void setNext(REPoint p) { mNext = p; }
  RENode getGo() { return mGo; }
  
  /**
   * Returns a combination of RENode's MATCHED, CONTINUE and STOP flags.
   */
  abstract int check(AbstractString input, int pos);
  /**
   * Reads this edge's data from the matcher's dump. The second argument receives the owning node's
   * index.
   */
  abstract void restore(REMatcher m, int pos);
}

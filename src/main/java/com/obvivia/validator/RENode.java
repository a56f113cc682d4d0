/*
 * Each node tries its outgoing points at an input position and reports a bit set of MATCHED,
 * NOT_MATCHED_CONTINUE and NOT_MATCHED_STOP. Points call the check of their target node, so
 * matching is a depth-first recursion through the graph. The mark holds the position a node is
 * currently being tried at, which stops looping without progress. Nodes tagged with a counted kind
 * scan runs of characters greedily and then backtrack instead of recursing once per character.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractString;

/** @exclude
 * This class implements Nodes of the NFA regular expression matcher. It keeps a node 
 * mark (the input position the node is being checked at), and a reference to the first REPoint object.
 */
 
public class RENode {

  REPoint mPoint;
  int mMark;
  int mKind;
  
  static final int cOSS_RE_NODE_UNMARKED = -1;
  static final int cOSS_RE_NODE_CHR_RNG_ANY  = 0x7;  /* 0|111 */
  static final int cOSS_RE_NODE_CNT = 0x10;          /* 10000 */
  static final int cOSS_RE_NODE_RET = 0x20;          /* 100000 */
  static final int cOSS_RE_NODE_JMP = 0x40;          /* 1000000 */
  static final int cOSS_RE_NODE_QRY_JMP = 0x80;      /* 10000000 */ 

  static final int cOSS_RE_NODE_CHR_OR_JMP = cOSS_RE_NODE_CHR_RNG_ANY | cOSS_RE_NODE_JMP; /* 1000111  */
  static final int cOSS_RE_ANY_CNT = 1;
  static final int cOSS_RE_NONZERO_CNT = 2;
  static final int cOSS_RE_BOUNDED_CNT = 3;
  static final int cOSS_RE_MIN_CNT_LIM = 2;
  
  static final int cOSS_RE_MATCHED = 1;
  static final int cOSS_RE_NOT_MATCHED_CONTINUE = 2;
  static final int cOSS_RE_NOT_MATCHED_STOP = 4;
  static final int cKind_NUL = 0;
  static final int cKind_CHR = 1;
  static final int cKind_RNG = 2;
  static final int cKind_ANY = 3;
  static final int cKind_WB  = 4;
  static final int cKind_CNT = 5;  
  static final int cKind_RET = 6;
  static final int cKind_JMP = 7;
  static final int cLIM_INFINITE = -1;
  
  REPoint getPoint() { return mPoint; }
  void setPoint(REPoint p) {mPoint = p;}
  int getMark() { return mMark; }
  void setMark(int m) {mMark = m;}
  int getKind() {return mKind;}
  void setKind(int i) {mKind = i;}
  
  int check(AbstractString input, int pos)
  {
    // Reaching a node again at the same position means a cycle consumed nothing, so this path
    // gives up with CONTINUE.
    if (getMark() == pos)
      return cOSS_RE_NOT_MATCHED_CONTINUE;
    else if (getKind() > 0 && pos + 2 <= input.getSize())
      return checkCountedNode(input, pos);
    else 
      return checkNode(input, pos);    
  }
  
  //naive case counted loops
  int checkNode(AbstractString input, int pos)
  {
    REPoint p = getPoint();
    int oldMark = getMark();
    int ret = 0;
    // The mark stays set while the points are tried. On MATCHED it is left in place; otherwise the
    // old mark is restored so other paths may visit this node.
    setMark(pos);
    while (p != null)
    {
      ret |= p.check(input, pos);
      if ((ret&cOSS_RE_MATCHED) > 0)
        return cOSS_RE_MATCHED;
      p = p.getNext();
    }
    setMark(oldMark);
    // A node with no points collects 0 flags and so reports CONTINUE.
    return ret > 0 ? ret : cOSS_RE_NOT_MATCHED_CONTINUE;
  }
  
  int checkCountedNode(AbstractString input, int pos)
  {
    int ret = 0;    
    int maxPos, minPos, curPos;
    REPoint a = getPoint(), c = null, b = null;
    
    if (a == null) 
      return cOSS_RE_NOT_MATCHED_CONTINUE;
    
    switch(getKind())
    {
      // c is the continuation after the loop, taken from the first point's target, and scanning
      // uses the loop node's first point. For example, min 2 and max 5 at pos 3 with size 6 give
      // maxPos 6 (because 3+5 exceeds the size) and minPos 5.
      case cOSS_RE_BOUNDED_CNT:
        b = a;
        c = a.getGo() != null ? a.getGo().getPoint() : null;
        if (a instanceof RELoopPoint) {
          RELoopPoint l = (RELoopPoint)a; 
          maxPos = l.getMax() != cLIM_INFINITE && l.getMax() + pos <= input.getSize() ?  
              l.getMax() + pos : input.getSize();
          minPos = l.getMin() + pos;
          a = b = l.getLoopNode().getPoint();
        }
        else return 0;
        break;
      // At least one character must be consumed. The continuation is the points after the first
      // one of the jump node.
      case cOSS_RE_NONZERO_CNT:
        b = a;
        c = a.getGo().getPoint().getNext();
        minPos = pos + 1;
        maxPos = input.getSize();
        break;
      // Zero or more characters may be consumed; the continuation is found after the scan.
      case cOSS_RE_ANY_CNT:
        b = a;
        c = null;
        minPos = pos;
        maxPos = input.getSize();
        break;
      default:
        return checkNode(input, pos);
    }
    
    int oldPos = pos;
    int oldMark = getMark();
    // Greedy scan: a char or range point consumes as far as it matches, and an any point jumps to
    // maxPos. When a point consumes nothing, or is the start point b, the next point is tried;
    // after progress, scanning restarts from b. Any other point kind falls back to checkNode at
    // the original position.
    while(pos < maxPos)
    {
      curPos = pos;
      
      if (a instanceof RECharPoint)   
        for (; pos < maxPos && ((RECharPoint)a).getChar() == input.getChar(pos); pos++);
      else if (a instanceof RERangePoint)
        for (; pos < maxPos && input.getChar(pos) >= ((RERangePoint)a).getLoChar() && 
                               input.getChar(pos) <= ((RERangePoint)a).getHiChar(); pos++); 
      else if (a instanceof REAnyPoint) 
        pos = maxPos;
      else
        return checkNode(input, oldPos);
      
      if (curPos == pos || a == b)
      {
        a = a.getNext();
        if (a == null || (getKind() == cOSS_RE_ANY_CNT && a.getGo() != this))
          break;        
      }
      else
        a = b;      
    }

    // For ANY_CNT, the continuation is the points that do not loop back to this node.
    if (getKind() == cOSS_RE_ANY_CNT)
    {
      c = a;
      while (c != null && c.getGo() == this)
        c = c.getNext();
    }
    
    // Too few characters were consumed. The result is STOP when input remains and there is nowhere
    // further to go, else CONTINUE.
    if (pos < minPos)
      return pos < input.getSize() && (c == null || 
                 ((getKind() != cOSS_RE_BOUNDED_CNT) && (c.getGo() == null))) ? 
        cOSS_RE_NOT_MATCHED_STOP : cOSS_RE_NOT_MATCHED_CONTINUE;
   
    if (pos == input.getSize() && c == null)
      return cOSS_RE_MATCHED;
    
    // Backtrack from the longest run down to minPos (for example, positions 6 then 5), trying
    // every continuation point at each. Stop early once no point asks to continue.
    while (pos >= minPos) 
    {
      setMark(pos);
      ret = 0;
      a = c;
      while (a != null)
      {
        ret |= a.check(input, pos);
        if ((ret&cOSS_RE_MATCHED) > 0)
          return cOSS_RE_MATCHED;
        a = a.getNext();
      }
      if ((ret&cOSS_RE_NOT_MATCHED_CONTINUE) == 0)
          break;
      pos--;
    }    
    setMark(oldMark);
    return ret > 0 ? ret : cOSS_RE_NOT_MATCHED_CONTINUE;
  }
  
}

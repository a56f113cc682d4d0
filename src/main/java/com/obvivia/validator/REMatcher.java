/*
 * Builds a graph of RENode objects from a flat int array and tests whether a whole input matches
 * it. The constructor reads the array strictly in order through getNext, and each point's restore
 * pulls its own fields, so the shared cursor mPos must advance in exactly the dump's order.
 * Construction then tags some nodes with a counted-loop kind that RENode.check uses later, and
 * finally clears every mark. matches starts at node 0.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractString;

/* Decription:
 * This class implements the NFA regular expression matcher algorithm.
 * It builds the NFA from the dumped nodes and then tries matching the entire input with it.
 */

/** @exclude
 * NFA regular expression matcher.
 */

public class REMatcher {
    int[] mDump;
    int mPos = 0;
    RENode mNodes[];

    REMatcher(int[] dump)
    {
        // The first int is the node count. All nodes are created before any point is read, because
        // a point's target index may name a later node.
        mDump = dump; int nodes = getNext();
        if (nodes == 0) mNodes = null;
        else mNodes = new RENode[nodes];
        for (int i=0; i<nodes; i++)
          mNodes[i] = new RENode();
        boolean optimize = false;
        for (int i=0; i<nodes; i++)
        {
          int kind;
          RENode node = mNodes[i];
          REPoint point = createPoint(kind = getNext());
          // Each node's points arrive as a kind code followed by that point's data, ending at a
          // code createPoint maps to null. During construction the mark collects kind bits; for
          // example, kind 7 (jump) gives 1<<6 = 0x40, which is cOSS_RE_NODE_JMP.
          for (node.setPoint(point); point != null; point = point.getNext()) {
            // char, range and any points share one mark, the others get a bit of their own
            node.setMark(node.getMark() | (kind <= RENode.cKind_ANY ? RENode.cOSS_RE_NODE_CHR_RNG_ANY : 1 << (kind-1)));
            point.restore(this, i);
            point.setNext(createPoint(kind = getNext()));
          }
          optimize |= node.getMark() != 0;
        }
        // Tagging: a pure char/range/any node whose first target is a jump-only node leading
        // straight back becomes NONZERO_CNT. A char/range/any node with jumps whose first point
        // targets itself becomes ANY_CNT. A lone loop point with max above 2 or unlimited, over
        // such a node returning here, becomes BOUNDED_CNT.
        if (optimize)
          for (int i=0; i<nodes; i++)
          {
            RENode node = mNodes[i];
            REPoint point = node.getPoint();
            if (node.getMark() == RENode.cOSS_RE_NODE_CHR_RNG_ANY)
            {
              if (point.getGo() != null && (point.getGo().getMark() & RENode.cOSS_RE_NODE_JMP) != 0 &&
                  (point.getGo().getMark() & ~RENode.cOSS_RE_NODE_JMP) == 0 &&
                  point.getGo().getPoint().getGo() == node)
                node.setKind(RENode.cOSS_RE_NONZERO_CNT);
            }
            else if ((node.getMark() & RENode.cOSS_RE_NODE_CHR_RNG_ANY) != 0)
            {
              if ((node.getMark() & RENode.cOSS_RE_NODE_JMP) != 0 &&
                    (node.getMark() & ~RENode.cOSS_RE_NODE_CHR_OR_JMP) == 0 &&
                    point.getGo() == node)
                node.setKind(RENode.cOSS_RE_ANY_CNT);
            }
            else if (node.getMark() == RENode.cOSS_RE_NODE_CNT && point instanceof RELoopPoint)
            {
              RELoopPoint p = (RELoopPoint)point;
              if ((p.getMax() > RENode.cOSS_RE_MIN_CNT_LIM || p.getMax() == RENode.cLIM_INFINITE) &&
                  p.getLoopNode().getMark() == RENode.cOSS_RE_NODE_CHR_RNG_ANY &&
                  p.getLoopNode().getPoint().getGo().getMark() == RENode.cOSS_RE_NODE_RET &&
                  p.getLoopNode().getPoint().getGo().getPoint().getGo() == node)
                node.setKind(RENode.cOSS_RE_BOUNDED_CNT);
            }
          }
        // Marks must end at UNMARKED (-1), because check reads a mark as the position a node is
        // being tried at. Leftover kind bits such as 7 would wrongly cut off position 7.
        for (int i=0; i<nodes; i++)
          mNodes[i].setMark(RENode.cOSS_RE_NODE_UNMARKED);
    }
    
    RENode getNode(int pos) {
      return mNodes[pos];
    } 
    int getNext() { return mDump[mPos++]; }
    
    private void resetMarks() {
      for (int i=0; i<mNodes.length; i++)
        mNodes[i].setMark(RENode.cOSS_RE_NODE_UNMARKED);
    }
    
    boolean matches(AbstractString input) {
      // With no nodes, only the empty input matches.
      if (mNodes == null) return 0 == input.getSize();
      // Clearing is needed because a successful path returns without restoring the marks it set.
      resetMarks();
      return RENode.cOSS_RE_MATCHED == getNode(0).check(input, 0);
    }
    
    REPoint createPoint(int kind) {
       REPoint point = null;
       switch(kind) 
       {
         case RENode.cKind_CHR: point = new RECharPoint();         break;
         case RENode.cKind_RNG: point = new RERangePoint();        break;
         case RENode.cKind_ANY: point = new REAnyPoint();          break;
         case RENode.cKind_WB:  point = new REWordBoundaryPoint(); break;
         case RENode.cKind_CNT: point = new RELoopPoint();         break;
         case RENode.cKind_RET: point = new REEndLoopPoint();      break;
         case RENode.cKind_JMP: point = new REJumpPoint();         break;
         default: break;
       }
       return point;
    }
}

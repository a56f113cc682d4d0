/*
 * Turns the stream of BER decoding events into indented text, with one handler per event class,
 * chosen by comparing event IDs. A begin-type event stacks the current indent level and records
 * the type name and the number of tags still to come. Tag and length events then print on one line
 * and use that count to decide where the name goes and when to break the line. Contents, EOC and
 * end-type events undo the indentation. A nested coder either shares this output with a deeper
 * left margin or writes into a buffer that printBufferedTrace replays later.
 */
package com.obvivia.coders.ber;

import com.obvivia.coders.Coder;
import com.obvivia.coders.Debug;
import com.obvivia.coders.TraceEvent;
import com.obvivia.coders.Tracer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Stack;

class BerTracer extends com.obvivia.coders.Tracer {

    /**
     * Starts each trace from an empty state; the stacks are replaced so levels left over from an
     * earlier trace cannot be popped by the next one.
     */
    @Override
    protected void reset() {
        super.reset();
        mExpectTags = 0;
        mLevels = new Stack<Integer>();
        mEOCIndents = new Stack<Integer>();
        mName = "";
        mTagless = false;
        mFieldWasTraced = false;
    }

    BerTracer() {
        super();
    }

    BerTracer(java.io.PrintStream out) {
        super(out);
    }

    BerTracer(java.io.PrintWriter out) {
        super(out);
    }

    @Override
    public void trace(TraceEvent event) {
        // Events whose ID matches none of the cases below are ignored.
        int id = event.getEventID();
        if (id == BerTraceBeginType.cEventID)
            handle((BerTraceBeginType) event);
        else if (id == BerTraceEndType.cEventID)
            handle((BerTraceEndType) event);
        else if (id == BerTraceTag.cEventID)
            handle((BerTraceTag) event);
        else if (id == BerTraceLength.cEventID)
            handle((BerTraceLength) event);
        else if (id == BerTraceEOC.cEventID)
            handle((BerTraceEOC) event);
        else if (id == BerTraceField.cEventID)
            handle((BerTraceField) event);
        else if (id == BerTraceContents.cEventID)
            handle((BerTraceContents) event);
        else if (id == BerTraceEnd.cEventID)
            handle((BerTraceEnd) event);
        else if (id == BerTraceElement.cEventID)
            handle((BerTraceElement) event);
        else if (id == BerTraceBeginConstructed.cEventID)
            handle((BerTraceBeginConstructed) event);
        else if (id == BerTraceEndConstructed.cEventID)
            handle((BerTraceEndConstructed) event);
        else if (id == BerTraceException.cEventID)
            handle((BerTraceException) event);
        else if (id == BerTraceBeginContaining.cEventID)
            handle((BerTraceBeginContaining) event);
        else if (id == BerTraceEndContaining.cEventID)
            handle((BerTraceEndContaining) event);
    }

    void handle(BerTraceBeginType event) {
        mName = event.getItemName();
        mExpectTags = event.getNumTags();
        mTagless = event.isTagless();

        // Saved so the matching end-type event can restore this level, however many indents its
        // tags, lengths and contents added.
        mLevels.push(new Integer(mIndentLevel));

        // With no tags to print, the name is written here; otherwise the tag handler writes it in
        // front of the last tag.
        if (mExpectTags == 0) {
            mOut.print(mName);
            ++mIndentLevel;
            mFieldWasTraced = false;
        }
    }

    void handle(BerTraceEndType event) {
        if (!mLevels.empty()) {
            mIndentLevel = mLevels.pop().intValue();
        }
    }

    void handle(BerTraceTag event) {

        // Example: a type announced with two tags prints its outer tag without the name. Once one
        // tag remains, it prints the name in front of the inner tag, as "Foo INTEGER: tag = ...".
        // A tagless type never gets its name here. After a traced field name only ": " is added.
        if (mTagless || mExpectTags > 1) {
            if (mFieldWasTraced)
                mOut.print(": ");
        } else {
            mOut.print(mName);
            mOut.print(": ");
        }

        mFieldWasTraced = false;
        --mExpectTags;
        mOut.print("tag = ");
        mOut.print(BerCoder.formatTag(event.getTag()));

        if (event.isConstructed())
            mOut.print(" constructed; ");
        else
            mOut.print(" primitive; ");
    }

    void handle(BerTraceLength event) {
        long length = event.getLength();
        mOut.print("length = ");
        // A negative length means indefinite form; the indent level is stacked so the matching EOC
        // can return to it.
        if (length < 0) {
            mOut.print("indef");
            mEOCIndents.push(new Integer(mIndentLevel));
        } else {
            mOut.print(length);
        }
        ++mIndentLevel;
        // If more tags remain, the next tag goes on its own line; for a tagless type the name goes
        // on a fresh line after the last length, one level deeper.
        if (mExpectTags > 0)
            newline();
        else if (mTagless) {
            newline();
            mOut.print(mName);
            ++mIndentLevel;
        }
    }

    void handle(BerTraceEOC event) {
        // Returns to the level saved when the indefinite length was printed, so EOC lines up with
        // its tag.
        if (!mEOCIndents.empty()) {
            mIndentLevel = mEOCIndents.pop().intValue();
        }
        newline();
        mOut.print("EOC");
    }

    void handle(BerTraceField event) {
        newline();
        mOut.print(event.getFieldName());
        mOut.print(' ');
        // Makes the next tag line continue after the field name with ": ".
        mFieldWasTraced = true;
    }

    void handle(BerTraceElement event) {
        newline();
    }

    void handle(BerTraceContents event) {
        newline();
        mOut.print(event.getContents());
        // Undoes the indent added by the length line, since contents end the primitive element.
        --mIndentLevel;
    }

    void handle(BerTraceEnd event) {
        mOut.println();
    }

    void handle(BerTraceBeginConstructed event) {
        newline();
    }

    void handle(BerTraceEndConstructed event) {
    }

    /**
     * The stack trace is printed only when exception tracing is enabled.
     */
    void handle(BerTraceException event) {
        Exception ex = event.getException();
        mOut.println();
        mOut.println(ex.toString());
        if (exceptionTracingEnabled())
            ex.printStackTrace(mOut);
    }

    /**
     * Unbuffered, the child's output appears live, so the indent is raised both before and after
     * the CONTAINING header; buffered, the captured child text is replayed right after the header.
     */
    void handle(BerTraceBeginContaining event) {
        if (event.isBuffered() == false)
            ++mIndentLevel;
        newline();
        mOut.print("CONTAINING ");
        if (event.isBuffered())
            printBufferedTrace(event.getBufferedTrace());
        else
            ++mIndentLevel;
    }

    void handle(BerTraceEndContaining event) {
        Coder coder = event.getChildCoder();
        StringBuilder buf = new StringBuilder();
        buf.append("ENCODED BY ");
        // The child's encoding rules are named by their object identifier, formatted by
        // Debug.debugObjid using mAsn1Chop.
        buf.append(com.obvivia.coders.Debug.debugObjid(coder.getEncodingRules().getIdentification().byteArrayValue(), false, mAsn1Chop));
        buf.append(' ');
        String enc = buf.toString();
        if (event.isBuffered() == false)
            --mIndentLevel;
        indentline();
        mOut.print(enc);
        if (event.isBuffered())
            ++mIndentLevel;
    }

    /**
     * Returns the buffer the child writes into when buffered, otherwise null. Unbuffered, the
     * child shares this output and settings and starts one level deeper: indent level 2, width 4
     * and margin 0 give a child margin of 12.
     */
    StringWriter configureChildTracer(Tracer child, boolean buffered) {
        StringWriter out = null;
        if (buffered) {
            out = new StringWriter();
            child.setOut(new PrintWriter(out));
        } else {
            child.setOut(getOut());
            child.setIndentWidth(getIndentWidth());
            child.setTruncationLimit(getTruncationLimit());
            child.setLeftMargin(getLeftMargin() + (getIndentLevel() + 1) * getIndentWidth());
        }
        return out;
    }

    /**
     * Skips carriage returns and turns each interior line feed into newline(), so the replayed
     * child lines follow this tracer's indentation.
     */
    void printBufferedTrace(String buf) {
        int len = buf.length();
        for (int i = 0; i < len; ++i) {
            char c = buf.charAt(i);
            if (c == '\r')
                continue;
            // A final line break is printed as is instead of starting an indented line
            if (c == '\n' && i + 1 < len)
                newline();
            else
                mOut.print(c);
        }
    }
    /**
     * Tags of the current type not yet printed; counts down from the begin-type value.
     */
    protected int mExpectTags = 0;
    /**
     * Indent levels saved by begin-type events, one per open type.
     */
    protected Stack<Integer> mLevels = null;
    /**
     * Indent levels saved at indefinite lengths and popped by EOC.
     */
    protected Stack<Integer> mEOCIndents = null;
    protected String mName = null;
    protected boolean mTagless = false;
    /**
     * True right after a field name, so the next tag line prefixes ": ".
     */
    protected boolean mFieldWasTraced = false;

}

/*
 * Turns BER trace events into indented text written to mOut. trace dispatches each event by its ID
 * to a matching handle overload, and each handler prints a fragment and moves mIndentLevel. A
 * begin-type event pushes the current indent onto mLevels and the matching end-type pops it, while
 * each indefinite length pushes onto mEOCIndents for the next EOC to pop. reset must run before
 * any event because it creates both stacks, which start as null. For contained encodings,
 * configureChildTracer either points a child tracer at the same output with a deeper margin or
 * gives it a StringWriter whose text printBufferedTrace later prints in place.
 */
package com.obvivia.coders.ber;

import com.obvivia.coders.Coder;
import com.obvivia.coders.TraceEvent;
import com.obvivia.coders.Tracer;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Stack;

/**
 * The BER-specific class for formatting trace events.
 *
 */
public class BerTracer extends Tracer 
{
	/**
	 * Number of tag events still expected for the current type; it decides which tag line carries
	 * the type name.
	 */
	protected int mExpectTags = 0;
	protected Stack<Integer> mLevels = null;
	protected Stack<Integer> mEOCIndents = null;
	protected String mName = null;
	protected boolean mTagless = false;
	protected boolean mFieldWasTraced = false;

	BerTracer() {}
	BerTracer(PrintStream printStream)
    {
    	super(printStream);
    }
	BerTracer(PrintWriter writer)
    {
    	super(writer);
    }
	
    protected void reset()
    {
    	super.reset();
		mExpectTags = 0;
		mLevels = new Stack<Integer>();
		mEOCIndents = new Stack<Integer>();
		mName = "";
		mTagless = false;
		mFieldWasTraced = false;
    }
    
    /**
     * Handles the trace event by dispatching it to the matching handler.
     *
     * @param event The TraceEvent to format.
     */
    public void trace(TraceEvent event)
    {
    	int eventID = event.getEventID();
       	// Event IDs with no matching branch are ignored and print nothing.
       	if (eventID == BerTraceBeginType.cEventID) 
    		handle((BerTraceBeginType)event);
    	else if (eventID == BerTraceEndType.cEventID)
    		handle((BerTraceEndType)event);
    	else if (eventID == BerTraceTagLength.cEventID)
    		handle((BerTraceTagLength)event);
    	else if (eventID == BerTraceEOC.cEventID)
    		handle((BerTraceEOC)event);
    	else if (eventID == BerTraceField.cEventID)
    		handle((BerTraceField)event);
    	else if (eventID == BerTraceContents.cEventID)
    		handle((BerTraceContents)event);
    	else if (eventID == BerTraceEnd.cEventID)
    		handle((BerTraceEnd)event);
    	else if (eventID == BerTraceElement.cEventID)
    		handle((BerTraceElement)event);
    	else if (eventID == BerTraceException.cEventID)
    		handle((BerTraceException)event);
    	else if (eventID == BerTraceBeginContaining.cEventID)
    		handle((BerTraceBeginContaining)event);
    	else if (eventID == BerTraceEndContaining.cEventID)
    		handle((BerTraceEndContaining)event);
    }

    void handle (BerTraceBeginType event)
	{
		mName = event.getItemName();
		mExpectTags = event.getNumTags();
		mTagless = event.isTagless();
		// Saving the indent here lets the end-type event undo every increment made by tags,
		// contents and containing events inside the type.
		mLevels.push(mIndentLevel);
		if (0 == mExpectTags)
		{
			mOut.print(mName);
			mIndentLevel++;
			mFieldWasTraced = false;
		}
	}
	
	void handle(BerTraceEndType event) 
	{
		if (!mLevels.empty())
			mIndentLevel = mLevels.pop().intValue();
	}
	
	void handle(BerTraceTagLength event) 
	{
		// The name goes before the last expected tag: with two tags, the first call sees 2 and
		// prints no name, and the second sees 1 and prints the name.
		if (!mTagless && mExpectTags <= 1)
		{
			mOut.print(mName); 
			mOut.print(": ");
		}
		else if (mFieldWasTraced)
		{
			mOut.print(": ");
		}
		mFieldWasTraced = false;
		mExpectTags--;
		mOut.print("tag = ");
		mOut.print(BerCoder.formatTag(event.getTag()));
		mOut.print(event.isConstructed() ? " constructed; " : " primitive; ");
		long len = event.getLength();
		mOut.print("length = ");
		// A negative length means indefinite; the indent is saved so the matching EOC line lines
		// up with this tag.
		if (len < 0)
		{
			mOut.print("indef");
			mEOCIndents.push(mIndentLevel);
		}
		else
			mOut.print(len);
		mIndentLevel++;
		// More tags follow, so each gets its own line; a tagless type instead prints its name on a
		// new line one level deeper.
		if (mExpectTags > 0)
			newline();
		else if (mTagless)
		{
			newline();
			mOut.print(mName);
			mIndentLevel++;
		}
	}
	
	void handle(BerTraceEOC event) 
	{
		if (!mEOCIndents.empty())
			mIndentLevel = mEOCIndents.pop().intValue();
		newline();
		mOut.print("EOC");
	}
	
	void handle(BerTraceField event) 
	{
		newline();
		mOut.print(event.getFieldName());
		mOut.print(' ');
		mFieldWasTraced = true;
	}
	
	void handle(BerTraceElement event) 
	{
		newline();
	}
	
	void handle(BerTraceContents event) 
	{
		newline();
		mOut.print(event.getContents());
		// Steps back the extra level added by the tag, so the next line is not nested under these
		// contents.
		mIndentLevel--;
	}

	void handle(BerTraceEnd event) 
	{
		mOut.println();
	}
	
	void handle(BerTraceException event)
	{
		Exception ex = event.getException();
		mOut.println();
		mOut.println(ex.toString());
		if (exceptionTracingEnabled())
			ex.printStackTrace(mOut);
	}

	void handle(BerTraceBeginContaining event)
	{
		// Unbuffered: one level for the CONTAINING line and a second one after it for the child's
		// own output.
		if (!event.isBuffered())
			mIndentLevel++;
		newline();
		mOut.print("CONTAINING ");
		if (event.isBuffered())
			printBufferedTrace(event.getBufferedTrace());
		else
			mIndentLevel++;
	}

	void handle(BerTraceEndContaining event)
	{
		Coder coder = event.getChildCoder();
		String msg =  "ENCODED BY " + coder.toString();
		// Unbuffered takes back one of the two levels added at the CONTAINING line.
		if (!event.isBuffered())
			mIndentLevel--;
		indentline();
		mOut.print(msg);
		if (event.isBuffered())
			mIndentLevel++;
	}

	StringWriter configureChildTracer(Tracer childTracer, boolean useBuffer)
	{
		StringWriter strWriter = null;
		
		if (useBuffer)
		{
			strWriter = new StringWriter();
	        childTracer.setOut(new PrintWriter(strWriter));
		}
		else
		{
			childTracer.setOut(getOut());
			childTracer.setIndentWidth(getIndentWidth());
			childTracer.setTruncationLimit(getTruncationLimit());
			// The child starts one level deeper than this tracer; for example margin 0, level 2,
			// width 4 gives margin 12.
			childTracer.setLeftMargin(getLeftMargin() + (getIndentLevel() + 1) * getIndentWidth());
		}
		
		// Null unless a buffer was requested.
		return strWriter;
	}

	void printBufferedTrace(String buffer)
	{
		int len = buffer.length();
		for (int i=0; i<len; ++i)
		{
			char nextChar = buffer.charAt(i);
			// Carriage returns are dropped so CRLF text gives one break per line.
			if (nextChar != '\r')
			{
				// inner line breaks become indented new lines; a final one is printed as is
				if (nextChar == '\n' && i+1 < len)
					newline();
				else 
					mOut.print(nextChar);
			}
		}
	}
}

/*
 * Turns XER trace events into an indented text dump. trace() dispatches each event by comparing
 * its ID with each event class's cEventID and ignores IDs that match none of them. A begin-type
 * event pushes the current indent level on mLevels before raising it, and the matching end-type
 * event pops it back, so each nested type restores its own level whatever the inner handlers
 * changed. For a CONTAINING section, the child coder's tracer is set to write into the same output
 * at the current indentation.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractObjectIdentifier;
import com.obvivia.asn1.GenericCoder;
import com.obvivia.coders.Coder;
import com.obvivia.coders.Debug;
import com.obvivia.coders.TraceEvent;
import com.obvivia.coders.Tracer;
import com.obvivia.util.UTF8Reader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Stack;

class XerTracer extends Tracer
{
	XerTracer()
	{}


	XerTracer(PrintWriter out)
	{
		super(out);
	}


	XerTracer(PrintStream out)
	{
		super(out);
	}


	/**
	 * The handlers that push and pop mLevels depend on this fresh stack, because the field starts
	 * out null.
	 */
	protected void reset()
	{
		super.reset();

		mLevels = new Stack();
	}


	public void trace(TraceEvent event)
	{
		int eventID = event.getEventID();

		if (eventID == XerTraceBeginType.cEventID)
		{
			handle((XerTraceBeginType)event);
		}
		else if (eventID == XerTraceField.cEventID)
		{
			handle((XerTraceField)event);
		}
		else if (eventID == XerTraceEndType.cEventID)
		{
			handle((XerTraceEndType)event);
		}
		else if (eventID == XerTraceElement.cEventID)
		{
			handle((XerTraceElement)event);
		}
		else if (eventID == XerTraceException.cEventID)
		{
			handle((XerTraceException)event);
		}
		else if (eventID == XerTraceContents.cEventID)
		{
			handle((XerTraceContents)event);
		}
		else if (eventID == XerTraceEnd.cEventID)
		{
			handle((XerTraceEnd)event);
		}
		else if (eventID == XerTraceOpenType.cEventID)
		{
			handle((XerTraceOpenType)event);
		}
		else if (eventID == XerTraceBeginContaining.cEventID)
		{
			handle((XerTraceBeginContaining)event);
		}
		else if (eventID == XerTraceEndContaining.cEventID)
		{
			handle((XerTraceEndContaining)event);
		}
	}


	void handle(XerTraceBeginType event)
	{
		String typeName = event.getItemName();
		String tag		= new StringBuffer(" [").append(event.getTag()).append("]").toString();

		mOut.print(typeName);
		mOut.print(tag);

		mLevels.push(new Integer(mIndentLevel));
		++mIndentLevel;
	}


	void handle(XerTraceEndType e)
	{
		if (!mLevels.empty())
		{
			mIndentLevel	= ((Integer)mLevels.pop()).intValue();
		}
	}


	/**
	 * The loop bound is the byte count, but a multibyte character consumes several bytes, so a -1
	 * from readChar ends the loop early. With a limit of 3 and more input, characters are printed
	 * at i = 0 to 3 and the marker at i = 4. An IOException stops printing without a message, and
	 * the indent level still drops by one.
	 */
	void handle(XerTraceOpenType event)
	{
		byte contents[] = event.getContents();
		int	numChars	= contents.length;
		ByteArrayInputStream is	= new ByteArrayInputStream(contents);
		int value		= 0;
		int maxChars	= getTruncationLimit();

		newline();

		try
		{
			for (int i = 0; i < numChars; i++)
			{
				if (i > maxChars)
				{
					mOut.print("...(truncated)");
					break;
				}

				value		= UTF8Reader.readChar(is);

				if (value == -1)
					break;

				char c = (char)value;

				mOut.print(c);
			}
		}
		catch (IOException e) {}

		--mIndentLevel;
	}


	void handle(XerTraceBeginContaining event)
	{
		mIndentLevel++;

		newline();
		mOut.print("CONTAINING ");

		GenericCoder child = event.getChildCoder();

		if (child instanceof Coder)
		{
			Tracer tracer	= ((Coder)child).getTracer();
			tracer.setOut(getOut());
			tracer.setIndentWidth(getIndentWidth());
			tracer.setTruncationLimit(getTruncationLimit());

			// The child's output starts at this tracer's current indentation: for example, margin
			// 2, level 3 and width 4 give 14.
			int leftMargin	= getLeftMargin() + (getIndentLevel() * getIndentWidth());
			tracer.setLeftMargin(leftMargin);

			((Coder)child).setTracer(tracer);
		}

		mIndentLevel--;
	}


	void handle(XerTraceEndContaining event)
	{
		GenericCoder child	= event.getChildCoder();
		// Prints the child coder's encoding-rules object identifier, prefixed with ENCODED BY, on
		// a fresh indented line.
		AbstractObjectIdentifier oid =  child.getEncodingRules().getIdentification();
		String s	= Debug.debugObjid(oid.byteArrayValue(), false, mAsn1Chop);
		s 			= new StringBuffer("ENCODED BY ").append(s).toString();

		indentline();
		mOut.print(s);
	}


	void handle(XerTraceElement event)
	{
		newline();
	}


	void handle(XerTraceContents event)
	{
		newline();
		mOut.print(event.getContents());
		--mIndentLevel;
	}


	void handle(XerTraceEnd event)
	{
		mOut.println();
	}


	void handle(XerTraceField event)
	{
		newline();
		mOut.print(event.getFieldName());
		mOut.print(' ');
	}


	void handle(XerTraceException event)
	{
		Exception e = event.getException();

		mOut.println();
		mOut.println(e.toString());

		if (exceptionTracingEnabled())
			e.printStackTrace(mOut);
	}


	protected Stack mLevels = null;
}

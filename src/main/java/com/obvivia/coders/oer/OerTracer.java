package com.obvivia.coders.oer;

import com.obvivia.asn1.GenericCoder;
import com.obvivia.coders.Coder;
import com.obvivia.coders.Debug;
import com.obvivia.coders.TraceEvent;
import com.obvivia.coders.Tracer;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * OerTracer is the debugging event handler for Octet Encoding Rules debugging.
 * 
 */

class OerTracer extends Tracer
{

    OerTracer()
    {}

    /**
     * Instantiate a new PrintStream-based debugging event handler.
     * 
     * @param out The PrintStream to be used by the tracer.
     */
    OerTracer(PrintStream out)
    {
        super(out);
    }

    /**
     * Instantiate a new PrintWriter-based debugging event handler.
     * 
     * @param out The PrintWriter to be used by the tracer.
     */
    OerTracer(PrintWriter out)
    {
        super(out);
    }

    /**
     * Trace a debugging event. The debugging output is sent to the PrintStream
     * or PrintWriter specified in the constructor of the tracer. This is the
     * default implementation of the trace() method.
     * 
     * @param event The debugging event to be traced.
     */
    public void trace(TraceEvent event)
    {
        // Dispatches by event ID rather than instanceof. An event whose ID matches none of these
        // is silently ignored.
        int eventID = event.getEventID();

        if (eventID == OerTraceBeginPDV.cEventID)
            handle((OerTraceBeginPDV)event);

        else if (eventID == OerTraceChoice.cEventID)
            handle((OerTraceChoice)event);

        else if (eventID == OerTraceCollection.cEventID)
            handle((OerTraceCollection)event);

        else if (eventID == OerTraceComponents.cEventID)
            handle((OerTraceComponents)event);

        else if (eventID == OerTraceContainer.cEventID)
            handle((OerTraceContainer)event);

        else if (eventID == OerTraceContents.cEventID)
            handle((OerTraceContents)event);

        else if (eventID == OerTraceElement.cEventID)
            handle((OerTraceElement)event);

        else if (eventID == OerTraceEndItem.cEventID)
            handle((OerTraceEndItem)event);

        else if (eventID == OerTraceEndPDV.cEventID)
            handle((OerTraceEndPDV)event);

        else if (eventID == OerTraceException.cEventID)
            handle((OerTraceException)event);

        else if (eventID == OerTraceField.cEventID)
            handle((OerTraceField)event);

        else if (eventID == OerTracePrimitive.cEventID)
            handle((OerTracePrimitive)event);

        else if (eventID == OerTraceBeginContaining.cEventID)
            handle((OerTraceBeginContaining)event);

        else if (eventID == OerTraceEndContaining.cEventID)
            handle((OerTraceEndContaining)event);
    }

    /**
     * Trace Begin PDV
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceBeginPDV event)
    {
        String actualType = event.getItemName();
        // Only nested PDVs start on a new, indented line. The outermost one prints at the current
        // position.
        mNestedPDVs++;

        if (mNestedPDVs > 1)
        {
            indent();
            newline();
        }

        mOut.print(actualType);
    }

    /**
     * Trace End PDV
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceEndPDV event)
    {
        // Undents only when an enclosing PDV remains, matching the indent done for nested begins.
        // Closing the outermost PDV ends the line instead.
        mNestedPDVs--;

        if (mNestedPDVs == 0)
        {
            newline();
        }
        else
        {
            undent();
        }

    }

    /**
     * Trace Exception
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceException event)
    {
        Exception e = event.getException();

        mOut.println();
        mOut.println(e.toString());

        // The stack trace is printed only when exception tracing is enabled. The message line
        // always prints.
        if (exceptionTracingEnabled())
            e.printStackTrace(mOut);
    }

    /**
     * Trace Choice
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceChoice event)
    {
        // Prints, for example, " [extension root, index = 2]" for a root alternative of an
        // extensible choice, or " [index (not encoded) = 0]".
        mOut.print(" [");

        if (event.isExtensible())
        {
            mOut.print("extension");
            if (event.isExtension())
            {
                mOut.print(", ");
            }
            else
            {
                mOut.print(" root, ");
            }
        }

        mOut.print("index ");

        if (!event.isEncoded())
        {
            mOut.print("(not encoded) ");
        }

        mOut.print("= ");
        mOut.print(event.getIndex());
        mOut.print("]");
    }

    /**
     * Trace Sequence or Set
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceCollection event)
    {
        // Prints nothing. It stores the flags used by the next OerTraceComponents event, so a
        // collection event must come first.
        mHasExtensions = event.hasExtensions();
        mExtensible = event.isExtensible();
    }

    /**
     * Trace Sequence or Set
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceComponents event)
    {
        // Prints, for example, " [extension, root fieldcount (not encoded) = 4]" when both stored
        // flags are set.
        mOut.print(" [");
        if (mHasExtensions)
            mOut.print("extension, ");

        if (mExtensible)
            mOut.print("root ");

        mOut.print("fieldcount (not encoded) = ");
        mOut.print(event.getFieldCount());
        mOut.print("]");

    }

    /**
     * Trace Sequence or Set of
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceContainer event)
    {
        mOut.print(" [");

        mOut.print("count ");

        mOut.print("= ");
        mOut.print(event.getCount());
        mOut.print("]");
    }

    /**
     * Trace Contents
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceContents event)
    {
        // Contents go on a line one level deeper, and the indent level is restored afterwards.
        indent();
        newline();
        mOut.print(event.getContents());
        undent();
    }

    /**
     * Trace Element
     * 
     * @param event the trace event to be handled.
     */
    void handle(OerTraceElement event)
    {
        String itemName = event.getItemName();

        // The indent is left in place until the matching OerTraceEndItem undents it.
        indent();
        newline();

        mOut.print(itemName);

    }

    /**
     * Trace End Item
     * 
     * @param event the trace event to be handled.
     */
    void handle(OerTraceEndItem event)
    {
        undent();

    }

    /**
     * Trace Field
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceField event)
    {
        String itemName = event.getItemName();

        // Same pairing as elements: OerTraceEndItem removes this indent level.
        indent();
        newline();
        mOut.print(itemName);

    }

    /**
     * Trace Primitive
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTracePrimitive event)
    {
        // Prints, for example, " [length = 5]", or " [length (not encoded) = 8]" for a
        // fixed-length value.
        mOut.print(" [");

        mOut.print("length ");

        if (!event.isEncoded())
        {
            mOut.print("(not encoded) ");
        }

        mOut.print("= ");
        mOut.print(event.getLength());
        mOut.print("]");
    }

    /**
     * Trace Begin Containing
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceBeginContaining event)
    {
        // The indent is taken before the child tracer's margin is set, so the contained encoding
        // sits one level deeper. With margin 0, level 2 and width 3, the child margin is 6.
        indent();
        newline();

        mOut.print("CONTAINING ");

        GenericCoder coder = event.getChildCoder();

        // Only a child that is a Coder gets its tracer aligned. For any other child, only the
        // CONTAINING header is printed.
        if (coder instanceof Coder)
        {
            Coder parent = (Coder)coder;
            Tracer tracer = parent.getTracer();
            tracer.setOut(getOut());
            tracer.setIndentWidth(getIndentWidth());
            tracer.setTruncationLimit(getTruncationLimit());
            tracer.setLeftMargin(getLeftMargin() + getIndentLevel()
                    * getIndentWidth());
            parent.setTracer(tracer);
        }

        undent();
    }

    /**
     * Trace End Containing
     * 
     * @param event the trace event to be handled.
     */

    void handle(OerTraceEndContaining event)
    {
        // Prints the object identifier of the rules that encoded the contained value.
        String s = "ENCODED BY "
                + Debug.debugObjid(event.getChildCoder().getEncodingRules()
                        .getIdentification().byteArrayValue(), false,
                        mAsn1Chop);

        indentline();
        mOut.print(s);
    }

    void indent()
    {
        mIndentLevel++;
    }

    void undent()
    {
        // Never drops below zero, so an extra undent is harmless.
        if (mIndentLevel > 0)
            mIndentLevel--;
    }

    protected void reset()
    {
        super.reset();
        // Nesting depth must return to zero, or the next PDV would be treated as nested.
        mNestedPDVs = 0;
    }
    
    public void close()
    {
        // Ends the last traced line before the stream is closed.
        mOut.println();
        
        super.close();
    }

    protected boolean mHasExtensions = false;
    protected boolean mExtensible = false;
    protected int mNestedPDVs = 0;

}

/*
 * Trace event that holds an Exception, stored as passed in, for the tracer to read back; its ID is
 * the class object's hash code.
 */
package com.obvivia.coders.exer;

import com.obvivia.coders.TraceEvent;

public class EXerTraceException extends TraceEvent
{
    Exception mException = null;
	
    EXerTraceException(Exception ex)
	{
		mException = ex;
	}

    public final int getEventID()
    {
        return cEventID;
    }
    
    Exception getException()
    {
    	return mException;
    }
    
    static final int cEventID = EXerTraceException.class.hashCode();
}

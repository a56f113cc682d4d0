/*
 * Trace event that carries content as a string; the long constructor stores its decimal text, and
 * the event ID comes from the class object's hash code.
 */
package com.obvivia.coders.exer;

import com.obvivia.coders.TraceEvent;

final class EXerTraceContents extends TraceEvent
{
    String mValue = null;
	
	EXerTraceContents(long value)
	{
		mValue = Long.toString(value);
	}

	EXerTraceContents(String value)
	{
		mValue = value;
	}

    public final int getEventID()
    {
        return cEventID;
    }
    
    public String getContents()
    {
    	return mValue;
    }
    
    static final int cEventID = EXerTraceContents.class.hashCode();
}

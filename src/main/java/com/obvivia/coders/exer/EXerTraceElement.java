/*
 * Trace event carrying one int element value, reported with an event ID taken from the class
 * object's hash code.
 */
package com.obvivia.coders.exer;

import com.obvivia.coders.TraceEvent;

final class EXerTraceElement extends TraceEvent
{
    int mElement = 0;
	
    EXerTraceElement(int element)
	{
		mElement = element;
	}

    public final int getEventID()
    {
        return cEventID;
    }
    
    public int getElement()
    {
    	return mElement;
    }
    
    static final int cEventID = EXerTraceElement.class.hashCode();
}

/*
 * Trace event holding a byte array by reference, not copied, so later changes to the array show
 * here; its ID is the class's hash code.
 */
package com.obvivia.coders.exer;

import com.obvivia.coders.TraceEvent;

class EXerTraceOpenType extends TraceEvent
{
    byte[] mContents = null;
	
    EXerTraceOpenType(byte[] contents)
	{
		mContents = contents;
	}

    public final int getEventID()
    {
        return cEventID;
    }
    
    byte[] getContents()
    {
    	return mContents;
    }
    
    static final int cEventID = EXerTraceOpenType.class.hashCode();
}

/*
 * Payload-free trace event; getEventID returns the class object's hash code as its ID.
 */
package com.obvivia.coders.exer;

import com.obvivia.coders.TraceEvent;

public class EXerTraceEnd extends TraceEvent
{
    public final int getEventID()
    {
        return cEventID;
    }
    
    static final int cEventID = EXerTraceEnd.class.hashCode();
}

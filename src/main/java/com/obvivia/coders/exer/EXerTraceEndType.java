/*
 * Payload-free marker trace event whose ID is the class object's hash code.
 */
package com.obvivia.coders.exer;

import com.obvivia.coders.TraceEvent;

final class EXerTraceEndType extends TraceEvent
{
    public final int getEventID()
    {
        return cEventID;
    }
    
    static final int cEventID = EXerTraceEndType.class.hashCode();
}

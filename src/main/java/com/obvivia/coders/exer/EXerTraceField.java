/*
 * Trace event holding a field name string, stored as given and read back by getFieldName; its ID
 * is the class's hash code.
 */
package com.obvivia.coders.exer;

import com.obvivia.coders.TraceEvent;

class EXerTraceField extends TraceEvent
{
    String mFieldName = null;
	
    EXerTraceField(String fieldName)
	{
		mFieldName = fieldName;
	}

    public final int getEventID()
    {
        return cEventID;
    }
    
    String getFieldName()
    {
    	return mFieldName;
    }
    
    static final int cEventID = EXerTraceField.class.hashCode();
}

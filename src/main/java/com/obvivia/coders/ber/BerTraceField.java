package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event representing a field name identification/field trace instruction.
 */
class BerTraceField extends TraceEvent
{
	// State variables for the instruction
	String mFieldName = null;
	
	// Constructor
	BerTraceField(String fieldName) {
		mFieldName = fieldName;
	}
	
	// Convenience
	String getFieldName() {
		return mFieldName;
	}
	
	@Override
	public final int getEventID () {
		return cEventID;
	}
	
	/**
	 * A per-class ID from the shared counter; it depends on initialisation order.
	 */
	final static int cEventID = cSequenceNumber.incrementAndGet();
}

package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event representing a "sequence-of or set-of element" trace instruction
 */
class BerTraceElement extends TraceEvent
{
	// State variables for the instruction
	int mElement = 0;
	
	// Constructor
	BerTraceElement(int element) {
		mElement = element;
	}
	
	// Convenience
	int getElement() {
		return mElement;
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

package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event representing an "exceptional" trace instruction.
 */
class BerTraceException extends TraceEvent
{
	// State variables for the instruction
	Exception mException = null;
	
	// Constructor
	public BerTraceException(Exception ex) {
		// The exception is kept as given, for later reporting.
		mException = ex;
	}
	
	// Convenience
	Exception getException() {
		return mException;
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

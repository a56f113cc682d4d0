package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event representing the "contents octets" trace instruction.
 */
class BerTraceContents extends TraceEvent
{
	// State variables for the instruction
	String mContents = null;
	
	// Constructor
	public BerTraceContents(String contents) {
		mContents = contents;
	}
	
	// Constructor #2
	public BerTraceContents(long value) {
		// The value is stored as its decimal string, so getContents returns a String for both
		// constructors.
		mContents = Long.toString(value);
	}
	
	// Convenience
	String getContents() {
		return mContents;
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

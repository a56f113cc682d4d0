package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event representing an "end-of-contents octets" trace instruction, i.e. the end of
 * an element encoded with the indefinite length form.
 */
class BerTraceEOC extends TraceEvent
{
	// Constructor
	BerTraceEOC() {
		// The event carries no state: the tracer restores the indent recorded for the
		// matching indefinite length itself.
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

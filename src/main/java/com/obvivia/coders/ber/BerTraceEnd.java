package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event representing the end of the trace of a whole PDU, submitted by the coder
 * after the encoding or decoding of the PDU is finished.
 */
class BerTraceEnd extends TraceEvent
{
	// Constructor
	BerTraceEnd() {
		// The event carries no state: the tracer just terminates the last trace line.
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

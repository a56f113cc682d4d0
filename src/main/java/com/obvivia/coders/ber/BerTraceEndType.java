package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event representing the end of a "type begin" trace instruction, i.e. the end of
 * the type opened by the matching {@link BerTraceBeginType} event.
 */
class BerTraceEndType extends TraceEvent
{
	// Constructor
	BerTraceEndType() {
		// The event carries no state: the tracer pops the indent level saved by the
		// matching begin-of-type event.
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

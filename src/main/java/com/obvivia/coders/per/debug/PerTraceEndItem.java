package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event closing the item begun by the last {@link PerTraceField} or
 * {@link PerTraceElement}.
 */
public class PerTraceEndItem extends TraceEvent
{
	/**
	 * Instantiates an end item event.
	 */
	public PerTraceEndItem() {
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

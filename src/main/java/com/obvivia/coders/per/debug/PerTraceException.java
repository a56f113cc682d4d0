package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event reporting an exception thrown while encoding or decoding.
 */
public class PerTraceException extends TraceEvent
{
	// State variables for the instruction
	Exception mException = null;

	/**
	 * Instantiates an exception event.
	 *
	 * @param ex the exception to be reported
	 */
	public PerTraceException(Exception ex) {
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

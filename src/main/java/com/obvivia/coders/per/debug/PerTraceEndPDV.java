package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event marking the end of a PDV begun by {@link PerTraceBeginPDV}. It carries the
 * number of bits the PDV took; {@link PerTracer} prints it as the total PDV length when the
 * outermost PDV ends.
 */
public class PerTraceEndPDV extends TraceEvent
{
	// State variables for the instruction
	long mPDVLength = 0;

	/**
	 * Instantiates an end PDV event.
	 *
	 * @param pdvLength the length of the encoding of the PDV, in bits
	 */
	public PerTraceEndPDV(long pdvLength) {
		mPDVLength = pdvLength;
	}

	// Convenience
	long getPDVLength() {
		return mPDVLength;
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

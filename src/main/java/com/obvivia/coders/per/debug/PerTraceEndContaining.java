package com.obvivia.coders.per.debug;

import com.obvivia.coders.Coder;
import com.obvivia.coders.TraceEvent;

/**
 * A trace event marking the end of a value held in a CONTAINING constraint. It carries the coder
 * that coded the contained value, and whether the contents of the containing item are traced
 * in hexadecimal after it, in which case {@link PerTracer} names that coder as the item in
 * progress.
 */
public class PerTraceEndContaining extends TraceEvent
{
	// State variables for the instruction
	Coder   mChildCoder = null;
	boolean mHexTrace = false;

	/**
	 * Instantiates an end containing event.
	 *
	 * @param childCoder the coder used for the contained value
	 * @param hexTrace true if the encoding of the contained value is traced in hexadecimal next
	 */
	public PerTraceEndContaining(Coder childCoder, boolean hexTrace) {
		mChildCoder = childCoder;
		mHexTrace = hexTrace;
	}

	// Convenience
	Coder getChildCoder() {
		return mChildCoder;
	}

	boolean getHexTraceStatus() {
		return mHexTrace;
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

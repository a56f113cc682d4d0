package com.obvivia.coders.per.debug;

import com.obvivia.coders.Coder;
import com.obvivia.coders.TraceEvent;

/**
 * A trace event marking the beginning of a value held in a CONTAINING constraint. It carries the
 * coder that codes the contained value, whose tracer {@link PerTracer} sets up to continue the
 * trace at the current indentation.
 */
public class PerTraceBeginContaining extends TraceEvent
{
	// State variables for the instruction
	Coder mChildCoder = null;

	/**
	 * Instantiates a begin containing event.
	 *
	 * @param childCoder the coder used for the contained value
	 */
	public PerTraceBeginContaining(Coder childCoder) {
		mChildCoder = childCoder;
	}

	// Convenience
	Coder getChildCoder() {
		return mChildCoder;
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

package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event carrying the extension information of a SEQUENCE or SET: whether the type is
 * extensible and whether the value holds extension additions. {@link PerTracer} keeps both for
 * the components and length events that follow.
 */
public class PerTraceCollection extends TraceEvent
{
	// State variables for the instruction
	boolean mExtensible = false;
	boolean mHasExtensions = false;

	/**
	 * Instantiates a collection event.
	 *
	 * @param extensible true if the SEQUENCE or SET type is extensible
	 * @param hasExtensions true if the value holds extension additions
	 */
	public PerTraceCollection(boolean extensible, boolean hasExtensions) {
		mExtensible = extensible;
		mHasExtensions = hasExtensions;
	}

	// Convenience
	boolean isExtensible() {
		return mExtensible;
	}

	boolean hasExtensions() {
		return mHasExtensions;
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

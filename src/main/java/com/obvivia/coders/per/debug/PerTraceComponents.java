package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event giving the number of components present in a SEQUENCE or SET value (the field
 * count, which PER does not encode).
 */
public class PerTraceComponents extends TraceEvent
{
	// State variables for the instruction
	int mFieldCount = 0;

	/**
	 * Instantiates a components event.
	 *
	 * @param fieldCount the number of components present in the value
	 */
	public PerTraceComponents(int fieldCount) {
		mFieldCount = fieldCount;
	}

	// Convenience
	int getFieldCount() {
		return mFieldCount;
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

package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event carrying the printable contents of a value (or of one fragment of it), which
 * {@link PerTracer} prints on a line of its own below the item.
 */
public class PerTraceContents extends TraceEvent
{
	// State variables for the instruction
	String mContents = null;

	/**
	 * Instantiates a contents event from its text.
	 *
	 * @param contents the text to be printed for the value
	 */
	public PerTraceContents(String contents) {
		mContents = contents;
	}

	/**
	 * Instantiates a contents event for a whole number.
	 *
	 * @param value the number, kept as its decimal string
	 */
	public PerTraceContents(long value) {
		mContents = Long.toString(value);
	}

	// Convenience
	String getContents() {
		return mContents;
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

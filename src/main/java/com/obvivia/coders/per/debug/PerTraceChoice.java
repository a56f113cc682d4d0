package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event describing the alternative chosen in a CHOICE: its index, whether the CHOICE
 * is extensible, whether the alternative is an extension addition, and whether the index is
 * encoded at all.
 */
public class PerTraceChoice extends TraceEvent
{
	// State variables for the instruction
	int     mIndex = 0;
	boolean mExtensible = false;
	boolean mExtension = false;
	boolean mEncoded = false;

	/**
	 * Instantiates a choice event.
	 *
	 * @param index the index of the chosen alternative
	 * @param extensible true if the CHOICE type is extensible
	 * @param extension true if the chosen alternative is an extension addition
	 * @param encoded true if the index is present in the encoding
	 */
	public PerTraceChoice(int index, boolean extensible, boolean extension, boolean encoded) {
		mIndex = index;
		mExtensible = extensible;
		mExtension = extension;
		mEncoded = encoded;
	}

	// Convenience
	int getIndex() {
		return mIndex;
	}

	boolean isExtensible() {
		return mExtensible;
	}

	boolean isExtension() {
		return mExtension;
	}

	boolean isEncoded() {
		return mEncoded;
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

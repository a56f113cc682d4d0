package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event describing the element count of a SEQUENCE OF or SET OF value or of one fragment
 * of it, or, when it has no count, only the extension information of the item that follows.
 * <p>
 * The fragment number is 0 for a value that is not fragmented and counts from 1 for the
 * fragments of a fragmented one. The extension information is either given by the event itself
 * or, when the event has none, taken by {@link PerTracer} from the last event that gave it.
 */
public class PerTraceContainer extends TraceEvent
{
	// State variables for the instruction
	boolean mHasLength = false;
	int     mCount = 0;
	int     mFragmentNo = 0;
	boolean mEncoded = false;
	boolean mHasExtensibility = false;
	boolean mExtensible = false;
	boolean mExtension = false;

	/**
	 * Instantiates an event without a count, carrying only extension information.
	 *
	 * @param extensible true if the item is extensible
	 * @param extension true if the item is an extension addition
	 */
	public PerTraceContainer(boolean extensible, boolean extension) {
		mHasExtensibility = true;
		mExtensible = extensible;
		mExtension = extension;
	}

	/**
	 * Instantiates a count event without extension information.
	 *
	 * @param count the number of elements in the value or fragment
	 * @param fragmentNo the fragment number: 0 if not fragmented, else counted from 1
	 * @param encoded true if the count is present in the encoding
	 */
	public PerTraceContainer(int count, int fragmentNo, boolean encoded) {
		mHasLength = true;
		mCount = count;
		mFragmentNo = fragmentNo;
		mEncoded = encoded;
	}

	/**
	 * Instantiates a count event with its own extension information.
	 *
	 * @param count the number of elements in the value or fragment
	 * @param fragmentNo the fragment number: 0 if not fragmented, else counted from 1
	 * @param extensible true if the item is extensible
	 * @param extension true if the item is an extension addition
	 * @param encoded true if the count is present in the encoding
	 */
	public PerTraceContainer(int count, int fragmentNo, boolean extensible, boolean extension,
							 boolean encoded) {
		this(count, fragmentNo, encoded);
		mHasExtensibility = true;
		mExtensible = extensible;
		mExtension = extension;
	}

	// Convenience
	boolean hasLength() {
		return mHasLength;
	}

	int getCount() {
		return mCount;
	}

	int getFragmentNo() {
		return mFragmentNo;
	}

	boolean isEncoded() {
		return mEncoded;
	}

	boolean hasExtensibility() {
		return mHasExtensibility;
	}

	boolean isExtensible() {
		return mExtensible;
	}

	boolean isExtension() {
		return mExtension;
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

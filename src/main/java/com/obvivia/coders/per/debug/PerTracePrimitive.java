package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event describing the length of a primitive value or of one fragment of it, or, when it
 * has no length, only the extension information of the item that follows.
 * <p>
 * The fragment number is 0 for an item that is not fragmented and counts from 1 for the
 * fragments of a fragmented one. The extension information is either given by the event itself
 * or, when the event has none, taken by {@link PerTracer} from the last event that gave it.
 */
public class PerTracePrimitive extends TraceEvent
{
	// State variables for the instruction
	boolean mHasLength = false;
	long    mLength = 0;
	int     mFragmentNo = 0;
	boolean mEncoded = false;
	boolean mHasExtensibility = false;
	boolean mExtensible = false;
	boolean mExtension = false;

	/**
	 * Instantiates an event without a length, carrying only extension information.
	 *
	 * @param extensible true if the item is extensible
	 * @param extension true if the item is an extension addition
	 */
	public PerTracePrimitive(boolean extensible, boolean extension) {
		mHasExtensibility = true;
		mExtensible = extensible;
		mExtension = extension;
	}

	/**
	 * Instantiates a length event without extension information.
	 *
	 * @param length the length of the item or fragment, in bits
	 * @param fragmentNo the fragment number: 0 if not fragmented, else counted from 1
	 * @param encoded true if the length is present in the encoding
	 */
	public PerTracePrimitive(long length, int fragmentNo, boolean encoded) {
		mHasLength = true;
		mLength = length;
		mFragmentNo = fragmentNo;
		mEncoded = encoded;
	}

	/**
	 * Instantiates a length event with its own extension information.
	 *
	 * @param length the length of the item or fragment, in bits
	 * @param fragmentNo the fragment number: 0 if not fragmented, else counted from 1
	 * @param extensible true if the item is extensible
	 * @param extension true if the item is an extension addition
	 * @param encoded true if the length is present in the encoding
	 */
	public PerTracePrimitive(long length, int fragmentNo, boolean extensible, boolean extension,
							 boolean encoded) {
		this(length, fragmentNo, encoded);
		mHasExtensibility = true;
		mExtensible = extensible;
		mExtension = extension;
	}

	// Convenience
	boolean hasLength() {
		return mHasLength;
	}

	long getLength() {
		return mLength;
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

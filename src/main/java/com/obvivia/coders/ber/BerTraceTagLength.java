package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event representing a "tag and length" trace instruction.
 */
public class BerTraceTagLength extends TraceEvent
{
	// State variables for the instruction
	int     mLength = 0;
	int     mTag = 0;
	boolean mConstructed = false;
	
	// Constructor
	public BerTraceTagLength(int tag, boolean constructed, int length) {
		// Arguments come as tag, constructed, length, which is not the order the fields are
		// declared in.
		mTag = tag;
		mConstructed = constructed;
		mLength = length;
	}
	
	// Convenience
	int getTag() {
		return mTag;
	}
	
	boolean isConstructed() {
		return mConstructed;
	}
	
	int getLength() {
		return mLength;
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

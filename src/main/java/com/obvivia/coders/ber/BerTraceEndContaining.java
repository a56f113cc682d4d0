package com.obvivia.coders.ber;

import com.obvivia.coders.Coder;
import com.obvivia.coders.TraceEvent;

/**
 * Trace input/output type used to convey tracing of information for the
 * "END-CONTAINING" trace instruction.
 */
class BerTraceEndContaining extends TraceEvent
{
	// State variables for the instruction
	Coder   mChildCoder = null;
	boolean mBuffered = false;
	
	// Constructor
	BerTraceEndContaining(Coder childCoder, boolean buffered) {
		// Both values are stored exactly as given; nothing here checks the coder for null.
		mChildCoder = childCoder;
		mBuffered = buffered;
	}
	
	// Convenience
	Coder getChildCoder() {
		return mChildCoder;
	}
	
	boolean isBuffered() {
		return mBuffered;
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

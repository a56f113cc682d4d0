package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

import java.io.StringWriter;

/**
 * A trace event representing the beginning of a "containing" trace instruction.
 */
class BerTraceBeginContaining extends TraceEvent
{
	// State variables for the instruction
	StringWriter mBuffer = null;
		
	// Constructor
	BerTraceBeginContaining(StringWriter buffer) {
		// A null buffer means the trace is not buffered; getBufferedTrace then returns null.
		mBuffer = buffer;
	}
	
	// Convenience
	boolean isBuffered() {
		return mBuffer != null;
	}
	
	String getBufferedTrace() {
		if (mBuffer != null) {
			return mBuffer.toString();
		}
		else {
			return null;
		}
	}
	
	@Override
	public int getEventID () {
		return cEventID;
	}
	
	/**
	 * Each event class draws its own ID from the shared counter at class initialisation. The
	 * number depends on initialisation order, so compare it only within one run.
	 */
	final static int cEventID = cSequenceNumber.incrementAndGet();
}

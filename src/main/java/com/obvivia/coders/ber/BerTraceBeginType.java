package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event representing the beginning of a "type begin" trace instruction.
 */
class BerTraceBeginType extends TraceEvent
{
	// State variables for the instruction
	String mTypeName     = null;
	String mBuiltinName  = null;
	int    mNumTags      = 0;
	boolean mTagless      = false;
	
	// Constructor
	public BerTraceBeginType(String typeName, String builtinName, int numTags, boolean tagless) {
		mTypeName = typeName;
		mBuiltinName = builtinName;
		mNumTags = numTags;
		mTagless = tagless;
	}
	
	// Convenience
	String getItemName() {
		// With no type name only the builtin name is returned. Otherwise both names are joined by
		// one space.
		if (mTypeName == null)
			return mBuiltinName;
		else
			return (mTypeName + ' ' + mBuiltinName);
	}

	int getNumTags() {
		return mNumTags;
	}
	
	boolean isTagless() {
		return mTagless;
	}
	
	@Override
	public final int getEventID () {
		return cEventID;
	}
	
	/**
	 * A per-class ID from the shared counter; it depends on class initialisation order.
	 */
	final static int cEventID = cSequenceNumber.incrementAndGet();
}

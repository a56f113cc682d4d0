package com.obvivia.coders.oer;

import com.obvivia.coders.TraceEvent;

/**
 * OerTraceBeginPDV is the graphical debugging event that marks the
 * beginning of a data value object...
 * 
 */

class OerTraceBeginPDV extends TraceEvent
{
	/**
	 * Instantiate a begin type event.
	 * 
	 * @param typeName The ASN.1 or JAVA name of the type of this begin root 
	 *                 item, or null if no type name is available.
	 * @param builtinName The JAVA name of the type of this begin root item, or
	 *                    null if no type name is available.
	 */
	OerTraceBeginPDV(String typeName, String builtinName)
	{
		// Either name may be null. getItemName falls back to the builtin name alone when the type
		// name is null.
		mTypeName = typeName;
		mBuiltinName = builtinName;
	}

	/**
	 * Get the item name for this field.
	 * 
	 * @return The name that should be printed for this field.
	 */
	String getItemName() {
		if (mTypeName == null) {
			return mBuiltinName;
		} else {
			return mTypeName + " " + mBuiltinName;
		}
	}
	
	/**
	 * Get a unique event identifier
	 *  
	 * @return the event identifier for this class.
	 */
	public final int getEventID()
	{
		return cEventID;
	}
	

	String mTypeName = null;
	String mBuiltinName = null;
	
	/**
	 * Taken once per class from the shared sequence counter. OerTracer dispatches on this value,
	 * so it must differ from every other event class.
	 */
	static final int cEventID = cSequenceNumber.incrementAndGet();
	
}

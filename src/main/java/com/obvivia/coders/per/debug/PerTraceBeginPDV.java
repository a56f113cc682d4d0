package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event marking the beginning of a PDV (a top-level value or a value nested in an open
 * type). {@link PerTracer} prints its item name and keeps it as the item in progress until the
 * matching {@link PerTraceEndPDV}.
 */
public class PerTraceBeginPDV extends TraceEvent
{
	// State variables for the instruction
	String mTypeName = null;
	String mBuiltinName = null;

	/**
	 * Instantiates a begin PDV event.
	 *
	 * @param typeName the ASN.1 or Java name of the type of the PDV, or null if none is available
	 * @param builtinName the name of the builtin type of the PDV, or null if none is available
	 */
	public PerTraceBeginPDV(String typeName, String builtinName) {
		mTypeName = typeName;
		mBuiltinName = builtinName;
	}

	/**
	 * Returns the name printed for the PDV: the type name and the builtin name joined by one
	 * space, leaving out either one that is null.
	 */
	String getItemName() {
		return PerTraceField.joinNames(mTypeName, mBuiltinName);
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

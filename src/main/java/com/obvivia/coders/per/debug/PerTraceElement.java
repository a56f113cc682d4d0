package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event marking the beginning of an element of a SEQUENCE OF or SET OF value. The item
 * it starts is closed by a {@link PerTraceEndItem}.
 */
public class PerTraceElement extends TraceEvent
{
	// State variables for the instruction
	int    mIndex = 0;
	String mTypeName = null;
	String mBuiltinName = null;

	/**
	 * Instantiates an element event.
	 *
	 * @param index the zero-based index of the element
	 * @param typeName the name of the type of the element, or null if none should be printed
	 * @param builtinName the name of the builtin type of the element, or null
	 */
	public PerTraceElement(int index, String typeName, String builtinName) {
		// Kept one-based for display, so index 0 prints as "element 1".
		mIndex = index + 1;
		mTypeName = typeName;
		mBuiltinName = builtinName;
	}

	/**
	 * Returns the name printed for the element: "element", its one-based number, then the type
	 * name and the builtin name, leaving out either name that is null.
	 */
	String getItemName() {
		return PerTraceField.joinNames("element " + mIndex,
				PerTraceField.joinNames(mTypeName, mBuiltinName));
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

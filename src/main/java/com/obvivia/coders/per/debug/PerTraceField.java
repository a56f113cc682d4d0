package com.obvivia.coders.per.debug;

import com.obvivia.coders.TraceEvent;

/**
 * A trace event marking the beginning of a component (field) of a SEQUENCE, SET or CHOICE
 * value. The item it starts is closed by a {@link PerTraceEndItem}.
 */
public class PerTraceField extends TraceEvent
{
	// State variables for the instruction
	String mFieldName = null;
	String mTypeName = null;
	String mBuiltinName = null;

	/**
	 * Instantiates a field event.
	 *
	 * @param fieldName the name of the field
	 * @param typeName the name of the ASN.1 or Java type of the field, or null if none should be
	 *                 printed
	 * @param builtinName the name of the builtin type of the field, or null
	 */
	public PerTraceField(String fieldName, String typeName, String builtinName) {
		mFieldName = fieldName;
		mTypeName = typeName;
		mBuiltinName = builtinName;
	}

	/**
	 * Returns the name printed for the field: the field name, the type name and the builtin
	 * name, leaving out any that is null. For example ("direct-reference", null, "OBJECT
	 * IDENTIFIER") gives "direct-reference OBJECT IDENTIFIER".
	 */
	String getItemName() {
		return joinNames(mFieldName, joinNames(mTypeName, mBuiltinName));
	}

	/**
	 * Joins two names with one space, leaving out a name that is null. Returns null only when
	 * both are null.
	 */
	static String joinNames(String first, String second) {
		if (first == null)
			return second;
		if (second == null)
			return first;
		return first + ' ' + second;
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

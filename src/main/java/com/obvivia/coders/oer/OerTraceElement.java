package com.obvivia.coders.oer;

import com.obvivia.coders.TraceEvent;

/**
 * OerTraceElement is a graphical debugging event that describes an
 * element of a collection.
 * 
 *
 */

class OerTraceElement extends TraceEvent
				
{
	/**
	 * Instantiate a new element trace event
	 * 
	 * @param index The zero-based index of the element traced.
	 * @param typeName The name of the type of this element, or null 
	 *                 if no type name should be printed for the element.
	 * @param builtinName The java name of the type of this element
	 */
	OerTraceElement(int index, String typeName, String builtinName)
	{
		// Stored one-based for display, so index 0 prints as "element 1".
		mIndex = index + 1;
		mTypeName = typeName;
		mBuiltinName = builtinName;
	}

	
	/**
	 * Get the item name for this field.
	 * 
	 * @return The name that should be printed for this field.
	 */
	String getItemName()
	{
		if (mTypeName == null)
		{
			// Without a type name, index 2 prints as "element 3 " followed by the builtin name.
			return "element " + mIndex + " " + mBuiltinName;
		}
		else
		{
			return "element " + mIndex + " " + mTypeName + " " + mBuiltinName;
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
	

	int mIndex = 0;
	String mTypeName = null;
	String mBuiltinName = null;

	static final int cEventID = cSequenceNumber.incrementAndGet();

}

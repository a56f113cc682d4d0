package com.obvivia.coders.oer;

import com.obvivia.coders.TraceEvent;

/**
 * OerTraceField is a graphical debugging event that describes the field in the 
 * ASN.1 source file to which the data being traced corresponds.
 * 
 *
 */

class OerTraceField extends TraceEvent
{
	/**
	 * Instantiate a new field trace event
	 * 
	 * @param fieldName The name of the field to be printed for this
	 *                  trace event.
	 */
	public OerTraceField(String fieldName)
	{
		// Type and builtin names stay null here. getItemName then yields the field name followed
		// by " null".
		mFieldName = fieldName;
	}
	
	/**
	 * Instantiate a new field trace event
	 * 
	 * @param fieldName The name of the field to be printed for this
	 *                  trace event.
	 * @param typeName The name of the ASN or JAVA type for this field.
	 * @param builtinName The name of the JAVA builtin type for this field.
	 */
	OerTraceField(String fieldName, String typeName, String builtinName)
	{
		mFieldName = fieldName;
		mTypeName = typeName;
		mBuiltinName = builtinName;
	}



	/**
	 * Get the text contents of this field item.
	 * 
	 * @return the text contents of this component
	 */
	String getContents()
	{
		// Gives only the field name, without the type names that getItemName adds.
		return mFieldName;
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
			return mFieldName + " " + mBuiltinName;
		}
		else
		{
			return mFieldName + " " + mTypeName + " " + mBuiltinName;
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
	

	String mFieldName = null;
	String mTypeName = null;
	String mBuiltinName = null;

	/**
	 * Taken once per class from the shared sequence counter, and compared by OerTracer to pick the
	 * handler.
	 */
	static final int cEventID = cSequenceNumber.incrementAndGet();

}

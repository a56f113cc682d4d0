/*
 * Trace event naming the field being coded. XerTracer starts a new line and prints the name and a
 * space, so the value that follows appears on the same line. The event ID comes from the hash of
 * this Class object.
 */
package com.obvivia.coders.xer;

import com.obvivia.coders.TraceEvent;

class XerTraceField extends TraceEvent
{
	String getFieldName()
	{
		return mFieldName;
	}


	XerTraceField(String name)
	{
		mFieldName = name;
	}


	public final int getEventID()
	{
		return cEventID;
	}


	// Resolves the class by name, as used for the event ID below
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


	String mFieldName = null;


	static final int cEventID = ((XerTraceField.classRef != null) ? XerTraceField.classRef : (XerTraceField.classRef		= loadClass("com.obvivia.coders.xer.XerTraceField"))).hashCode();


      static Class classRef;
}

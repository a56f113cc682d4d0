package com.obvivia.coders.xer;

import com.obvivia.coders.TraceEvent;

class XerTraceEndType extends TraceEvent
{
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


	/**
	 * The ID is this class's hash; on this event the tracer restores the indent level saved at the
	 * begin.
	 */
	static final int cEventID = ((XerTraceEndType.classRef != null) ? XerTraceEndType.classRef : (XerTraceEndType.classRef = loadClass("com.obvivia.coders.xer.XerTraceEndType"))).hashCode();


      static Class classRef;
}

package com.obvivia.coders.xer;

import com.obvivia.coders.TraceEvent;

class XerTraceEnd extends TraceEvent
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
	 * The ID is the hash of this class object, so it holds only within one run and must not be
	 * stored or sent.
	 */
	static final int cEventID = ((XerTraceEnd.classRef != null) ? XerTraceEnd.classRef : (XerTraceEnd.classRef		= loadClass("com.obvivia.coders.xer.XerTraceEnd"))).hashCode();


      static Class classRef;
}

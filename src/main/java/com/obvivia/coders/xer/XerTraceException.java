/*
 * Trace event carrying an exception raised during XER coding. XerTracer prints the exception's
 * toString and, when exception tracing is enabled, its stack trace. The event ID is the hash of
 * this Class object, resolved once during static initialization.
 */
package com.obvivia.coders.xer;

import com.obvivia.coders.TraceEvent;

class XerTraceException extends TraceEvent
{
	Exception getException()
	{
		return mException;
	}


	XerTraceException(Exception e)
	{
		mException = e;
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


	Exception mException = null;


	static final int cEventID = ((XerTraceException.classRef != null) ? XerTraceException.classRef : (XerTraceException.classRef		= loadClass("com.obvivia.coders.xer.XerTraceException"))).hashCode();


      static Class classRef;
}

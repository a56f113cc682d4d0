/*
 * Trace event holding the raw bytes of an open-type value, which XerTracer decodes as UTF-8 and
 * prints up to its truncation limit. The constructor stores the array as passed, so later changes
 * made by the caller show up in the trace.
 */
package com.obvivia.coders.xer;

import com.obvivia.coders.TraceEvent;

class XerTraceOpenType extends TraceEvent
{
	byte[] getContents()
	{
		return mContents;
	}


	XerTraceOpenType(byte[] contents)
	{
		mContents = contents;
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


	byte[] mContents = null;


	static final int cEventID = ((XerTraceOpenType.classRef != null) ? XerTraceOpenType.classRef : (XerTraceOpenType.classRef		= loadClass("com.obvivia.coders.xer.XerTraceOpenType"))).hashCode();


      static Class classRef;
}

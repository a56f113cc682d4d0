/*
 * Trace event marking the end of a CONTAINING section. It carries the child coder so that
 * XerTracer can print which encoding rules that coder used. Its event ID is the hash of its Class
 * object, which the tracer compares against to dispatch.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.GenericCoder;
import com.obvivia.coders.TraceEvent;

class XerTraceEndContaining extends TraceEvent
{
	GenericCoder getChildCoder()
	{
		return mChildCoder;
	}


	XerTraceEndContaining(GenericCoder childCoder)
	{
		mChildCoder = childCoder;
	}


	public int getEventID()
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


	GenericCoder mChildCoder = null;


	static final int cEventID = ((XerTraceEndContaining.classRef != null) ? XerTraceEndContaining.classRef : (XerTraceEndContaining.classRef		= loadClass("com.obvivia.coders.xer.XerTraceEndContaining"))).hashCode();


      static Class classRef;
}

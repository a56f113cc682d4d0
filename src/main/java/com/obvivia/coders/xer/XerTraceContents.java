package com.obvivia.coders.xer;

import com.obvivia.coders.TraceEvent;

/**
 * Represents a scalar value's contents.
 */
class XerTraceContents extends TraceEvent
{
    /**
     * Creates the event with the specified numeric contents.
     *
     * @param p_contents The contents of this scalar event.
     */
    XerTraceContents(long p_contents)
    {
        // The number is kept as its decimal string, e.g. -42 becomes "-42", so both constructors
        // leave text in mContents.
        mContents = Long.toString(p_contents);
    }

    /**
     * Creates the event with the specified String contents.
     *
     * @param p_contents The contents of this scalar event.
     */
    XerTraceContents(String p_contents)
    {
        mContents = p_contents;
    }

	// ---------------------------------------------------------------------------------------

    String getContents() { return(mContents); }

	// ---------------------------------------------------------------------------------------

    public final int getEventID() { return(cEventID); }

	// ---------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------

    /**
     * The contents of this event.
     */
    String mContents = null;

    /**
     * The integer ID of this event.
     */
    static final int cEventID =
        ( (XerTraceContents.cachedClass != null) ? XerTraceContents.cachedClass :
            (cachedClass = classForName("com.obvivia.coders.xer.XerTraceContents"))).hashCode();

    // Cached class of this event, loaded on first use.

    static Class cachedClass;

    // ---------------------------------------------------------------------------------------

    // Returns the class for the specified name.
    static Class classForName(String p_name)
    {
        // Wraps the checked ClassNotFoundException in NoClassDefFoundError so it can be used in
        // the cEventID static initializer. The ID is the Class object's identity hash and can
        // differ between runs.
        try
        {
            return(Class.forName(p_name));
        }
        catch(ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

}

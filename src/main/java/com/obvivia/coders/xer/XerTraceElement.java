package com.obvivia.coders.xer;

import com.obvivia.coders.TraceEvent;

/**
 * This is an event that is emitted to represent the beginning of an item in
 * XER.
 */
class XerTraceElement extends TraceEvent
{
    /**
     * Creates the event.
     *
     * @param p_element The XER element that will be parsed or encoded
     */
    XerTraceElement(int p_element)
    {
        mElement = p_element;
    }

	// ---------------------------------------------------------------------------------------

    /**
     * Returns the element of the item about to be parsed.
     */
    int getElement() { return(mElement); }

	// ---------------------------------------------------------------------------------------

    public final int getEventID() { return(cEventID); }

	// ---------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------

    /**
     * The XER element.
     */
    int mElement = 0;

    /**
     * The integer ID of this event.
     */
    static final int cEventID =
        ( (XerTraceElement.cachedClass != null) ? XerTraceElement.cachedClass :
            (cachedClass = classForName("com.obvivia.coders.xer.XerTraceElement"))).hashCode();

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

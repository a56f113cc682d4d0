package com.obvivia.coders.xer;

import com.obvivia.asn1.GenericCoder;
import com.obvivia.coders.TraceEvent;

/**
 * This is an event that is emitted to represent the beginning of a SEQUENCE OF or
 * SET OF tag in XER.
 */
class XerTraceBeginContaining extends TraceEvent
{
    /**
     * Creates the event.
     *
     * @param p_childCoder The coder for the component of the SEQUENCE OF or
     * SET OF
     */
    XerTraceBeginContaining(GenericCoder p_childCoder)
    {
        mChildCoder = p_childCoder;
    }

	// ---------------------------------------------------------------------------------------

    /**
     * Returns the coder to be used to encode the value(s)
     * of the component of the SEQUENCE OF or SET OF.
     */
    GenericCoder getChildCoder()
    {
        return(mChildCoder);
    }

    /**
     * Returns the integer ID of this event.
     */
    public int getEventID() { return(cEventID); }

	// ---------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------

    /**
     * The coder to be used to encode the components of the
     * SEQUENCE OF or SET OF.
     */
    GenericCoder mChildCoder = null;

    /**
     * The integer ID of this event.
     */
    static final int cEventID =
        ( (XerTraceBeginContaining.cachedClass != null) ? XerTraceBeginContaining.cachedClass :
            (cachedClass = classForName("com.obvivia.coders.xer.XerTraceBeginContaining"))).hashCode();

    // Cached class of this event, loaded on first use.

    static Class cachedClass;

    // ---------------------------------------------------------------------------------------

    // Returns the class for the specified name.
    static Class classForName(String p_name)
    {
        // Wraps the checked ClassNotFoundException in NoClassDefFoundError so this can be called
        // from the cEventID static initializer, which cannot throw checked exceptions.
        try
        {
            // cachedClass is declared after cEventID, so it is still null when cEventID is
            // initialized and the class is always loaded here. The ID is the Class object's
            // identity hash, so it can differ between runs.
            return(Class.forName(p_name));
        }
        catch(ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

}

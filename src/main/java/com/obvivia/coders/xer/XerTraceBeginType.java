package com.obvivia.coders.xer;

import com.obvivia.coders.TraceEvent;

/**
 * This is an event that is emitted to represent the beginning of an item in
 * XER.
 */
class XerTraceBeginType extends TraceEvent
{
    /**
     * Creates the event.
     *
     * @param p_typeName The name of the PDU.
     */
    XerTraceBeginType(String p_typeName, String p_builtinName, String p_tag)
    {
        mTypeName = p_typeName;
        mBuiltinName = p_builtinName;
        mTag = p_tag;
    }

	// ---------------------------------------------------------------------------------------

    public final int getEventID() { return(cEventID); }

	// ---------------------------------------------------------------------------------------

    /**
     * Returns the name of the item about to be parsed.
     */
    String getItemName()
    {
    	// Without a type name only the builtin name is returned. Otherwise the two are joined by
    	// one space, e.g. "A" and "B" give "A B".
    	if(mTypeName == null)
    		return(mBuiltinName);
    	
    	return(mTypeName + ' ' + mBuiltinName);
    }

	// ---------------------------------------------------------------------------------------

	/**
	 * Returns the element tag to be used for the instance in XER encoding rules.
	 */
	String getTag()
	{
		return mTag;
	}

	// ---------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------

    /**
     * The name of the first level in the XER message.
     */
    String mTypeName = null;

    /**
     * The name of the item about to be decoded.
     */
    String mBuiltinName = null;

    /**
     * The XER tag to be used for the element.
     */
    String mTag = null;

    /**
     * The integer ID of this event.
     */
    static final int cEventID =
        ( (XerTraceBeginType.cachedClass != null) ? XerTraceBeginType.cachedClass :
            (cachedClass = classForName("com.obvivia.coders.xer.XerTraceBeginType"))).hashCode();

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
            // cachedClass is still null when cEventID is initialized, so the class is always
            // loaded here. The ID is the Class object's identity hash and can differ between runs.
            return(Class.forName(p_name));
        }
        catch(ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

}

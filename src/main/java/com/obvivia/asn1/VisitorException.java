package com.obvivia.asn1;

import com.obvivia.util.ExceptionDescriptor;

/**
 * A base class for visitor exceptions. Besides inherited <CODE>AbstractException</CODE>
 * methods, includes the methods used to construct contextual information to be part
 * of the exception message. The context contains names information from
 * the constructed type with offending members. 
 */
public abstract class VisitorException extends AbstractException
{
	private StringBuffer mContext = null;
	private int mFlags = 0;

    /**
     * Used for rewrapping: takes an already built message and flag bits as they are.
     */
    protected VisitorException(int status, String format, int flags)
    {
        super (status, format);
        mFlags = flags;
    }

    protected VisitorException(String entity, ExceptionDescriptor ed)
    {
		this(entity, ed, (String)null);
    }
    
    protected VisitorException(String entity, ExceptionDescriptor ed, long value) 
    { 
        this(entity, ed, Long.toString(value)); 
    }
    
    /**
     * Message is entity plus descriptor message, with ": value" appended only for a non-null
     * value.
     */
    protected VisitorException(String entity, ExceptionDescriptor ed, String value)
    {
		super(ed.getStatusCode(), entity + ((value == null) ? ed.getMessage():
				ed.getMessage() + ": " + value));
		mFlags = ed.getFlags();
	}

	/**
	 * Fill in additional context description. Also
	 * makes a deep copy of the argument string. 
	 */
	public void fillInContextTrace(String context)
	{
		// A null context clears the trace; otherwise a new buffer copies the string.
		if (context == null) mContext = null;
		else mContext = new StringBuffer(context);
	}

	/**
	 * Append additional context description to exception object. 
	 */
	public void appendToContextTrace(String context)
	{
		if (mContext == null) fillInContextTrace(context);
		else
		{
			// Later entries describe outer levels: appending "b" to "a" gives "a of b". An empty
			// trace takes no separator.
			if (mContext.length() > 0) mContext.append(" of ");
			mContext.append(context);
		}
	}

	/**
	 * Retrieve the context trace as a string.
	 */
	public String getContextTrace()
	{
		// An empty trace reads as null, so toString then adds no "; check" suffix.
		return (mContext != null && mContext.length() > 0) ? mContext.toString() : null;
	}

	/**
	 * Retrieve a String message describing the exception.
	 */
	public String toString()
	{
		String result = getContextTrace();
		if (result != null)
		{
			StringBuffer msg = new StringBuffer(super.toString());
			msg.append("; check ");
			msg.append(result);
			return msg.toString();
		}
		else return super.toString();
	}

    public boolean isWarning()
    {
        // Bit 8 marks a warning and bit 0x10 a fatal error; the bits are independent.
        return ((mFlags & 8) != 0);
    }

    public boolean isFatal()
    {
        return ((mFlags & 0x10) != 0);
    }

    public int getFlags()
    {
        return mFlags;
    }

    /**
     * Construct the description of the currently visited location in
     * a constructed object. 
     * @param isExtension <CODE>true</CODE> for extension object, <CODE>false</CODE> if general constructed member
     * @param entityName name of the constructed member (field name in struct)
     * @param type name of the type of the constructed member
     * @param index element index (optional extension index, alternative index, choice index)
     */
    static public String constructContext(boolean isExtension, String entityName, String type, int index)
    {
        if (isExtension)
        {
            // Indexes are zero-based and shown one-based: index 0 gives "extension #1".
            return (index < 0) ? "unknown extension": "extension #" + (index +1); 
        }
        else if (entityName == null && index < 0)
        {
            // Without a name, index -1 names a PDU; any other negative index names a CONTAINING
            // type.
            return ((index == -1) ? "PDU '": "CONTAINING '") + type + "'";
        }
        else
        {
            // With a name, a negative index gives a field and a non-negative one an alternative.
            // Without a name, index 2 gives "element #3".
            return ((entityName == null) ? ("element #" + (index+1)):
                ((index < 0) ? "field " + entityName : "alternative " + entityName)) +
                 " (type: " + type + ")";
        }
    }

    /**
     * Construct the description of the currently visited location in
     * a constructed object, using constructContext(true, ...).
     */
    public final void appendExtensionContext(String extensionType, int extensionNumber)
    {
        appendToContextTrace(constructContext(true, null, extensionType, extensionNumber));
    }

    /**
     * Construct the description of the currently visited location in
     * a constructed object, using constructContext(false, ...).
     */
    public final void appendFieldContext(String fieldName, String fieldType)
    {
   	    // Index -1 selects the field form.
   	    appendToContextTrace(constructContext(false, fieldName, fieldType, -1));
    }
   
    /**
     * Construct the description of the currently visited location in
     * a constructed object, using constructContext(false, ...).
     */
    public final void appendElementContext(String entityName, String type, int index)
    {
       appendToContextTrace(constructContext(false, entityName, type, index));
    }

    /**
     * Construct the textual index of the currently visited location in
     * a constructed object. 
     * @param type name of the type of the contained member
     * @param identifier name of the current member (PDU, field, alternative or null for an element)
     * @param index element index (-1 for PDU type, other values select appropriate forms)
     */
    static public String constructContext(String type, String identifier, int index)
    {
        // A null type means an extension group numbered as given, not plus one; zero or a negative
        // index gives null.
        if (type == null) return (index > 0) ? "extension group #" + index: null;
        else if (identifier == null && index == -1)
        {
            return "PDU '" + type + "'";                        
        }
        else
        {
           // Here only index -1 marks a field; any other index with an identifier is an
           // alternative.
           return ((identifier == null) ? "element #" + (index+1):
                                   ((index == -1) ? "field '" + identifier + "'": 
                                                    "alternative '" + identifier + "'")) +
                                                    " (type: " + type + ")";
        }                                   
    }
}

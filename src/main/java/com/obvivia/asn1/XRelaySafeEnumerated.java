package com.obvivia.asn1;

/**
 * Relay Safe Enumerated holder class that allows for extensibility
 * by keeping the name of an unknown extension.
 */
public abstract class XRelaySafeEnumerated extends RelaySafeEnumerated
{
	
	/**
	 * Unknown extension.
	 */
    private String mUnknownExtension = null;
    
    /**
	 * Default constructor.
	 */
	public XRelaySafeEnumerated(){
		super();
	}
    
	/**
	 * Explicitly set enumerated value.
	 * @param value this parameter should contain enumeration's integer number
	 */
	public XRelaySafeEnumerated(long value){
		super(value);
	}
	
    
    /**
     * Constructor. This constructor method is used when creating
     * non-root known extension value.
     * @param value enumeration's integer number
     * @param name name of an enumeration value
     */
    protected XRelaySafeEnumerated(long value, String name)
    {
    	super(value, name);
    }

    /**
	 * Constructor. This constructor method is used when creating
	 * unknown extension.
	 * @param value name of extension
	 * @param extensionRelaySafe name passed to the base constructor with value 0
	 */
	protected XRelaySafeEnumerated(String value, String extensionRelaySafe)
	{
		super(0L, extensionRelaySafe);
		mUnknownExtension = value;
	}
    
    /**
     * Null unless this object came from the unknown-extension constructor or after delete.
     */
    public final String getXValue()
    {
        return mUnknownExtension;
    }
    
    public void delete()
    {
        // Clears the extension name before the base state is reset.
        mUnknownExtension = null;
        super.delete();
    }
}

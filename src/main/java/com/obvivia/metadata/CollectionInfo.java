package com.obvivia.metadata;

/**
 * CollectionInfo describes a Java class representing an ASN.1 SEQUENCE,
 * SET, or CHOICE type.
 */
public class CollectionInfo extends TypeInfo
{
	
    /**
     * Constructor.
     * @param tags  tags that describe the type
     * @param className  Java class name of the AbstractData type
     * @param asn1Name  ASN.1 type name
     * @param flags  attributes of the type that control coder behavior
     * @param constraints  ASN.1 type constraints
     * @param fields  list of component definitions
     * @param numKnownExtensions  number of known extensions
     */
    public CollectionInfo (Tags tags, QName className, QName asn1Name, int flags, Constraints constraints,
                Fields fields, int numKnownExtensions)
    {
        super (tags, className, asn1Name, flags, constraints);
        mFields = fields;
        mKnownExtensions = numKnownExtensions;
    }

    
    /**
     * Same as the first constructor but also stores an object that getJTagDecoder casts to
     * JTagDecoder. An object of any other type makes that getter throw ClassCastException.
     */
    public CollectionInfo (Tags tags, QName className, QName asn1Name, int flags, Constraints constraints,
            Fields fields, int numKnownExtensions, Object jertagDecoder)
    {
        super (tags, className, asn1Name, flags, constraints);
        mFields = fields;
        mKnownExtensions = numKnownExtensions;
        mJERTagDecoder = jertagDecoder;
    }


    /**
     * The components are described by Fields, so a collection is never reported as a simple type.
     */
    public boolean isSimpleType()
    {
        return false;
    }


    /**
     * Return list of type components.
     */
    public Fields getFields()
    {
        return mFields;
    }


    /**
     * Return the number of known extensions.
     */
    public int numberOfKnownExtensions()
    {
        return mKnownExtensions;
    }


	/**
	 * Returns null when the seven-argument constructor was used, because the field is then never
	 * assigned.
	 */
	public JTagDecoder getJTagDecoder()
	{
		return (JTagDecoder) mJERTagDecoder;
	}


    protected Fields mFields;

    // number of known extensions
    protected int mKnownExtensions;
    
    
    //JSON type info
    protected Object mJERTagDecoder;
	

}

/*
 * Open type that also carries an optional enum tag, mTypeID, alongside the encoded bytes and
 * decoded value kept by OpenType; the final setters keep subclasses from changing how the tag is
 * reset.
 */
package com.obvivia.asn1;

public abstract class ConstrainedOpenType extends OpenType
{
    protected java.lang.Enum mTypeID; 
    public ConstrainedOpenType()
    {
    }
    public ConstrainedOpenType(AbstractData value, Coder coder)
            throws EncodeNotSupportedException, EncodeFailedException
    {
        super(value, coder);
    }
    public ConstrainedOpenType(byte[] encodedValue)
    {
        super(encodedValue);
    }
    public ConstrainedOpenType(AbstractData decodedValue)
    {
        super(decodedValue);
    }
    /**
     * Storing non-null bytes clears the tag; storing null leaves the tag as it was.
     */
    @Override
    public final void setEncodedValue(byte[] value)
    {
        mEncodedValue = value;
        if(value != null)
        {
            mTypeID = null;
        }
    }
    @Override
    public final void setDecodedValue(AbstractData value)
    {
        if(mDecodedValue != null)
        {
            mTypeID = null;
        }
        mDecodedValue = value;
    }
    public java.lang.Enum getTypeID()
    {
        return mTypeID;
    }
    /**
     * Set only by the caller; nothing here derives the tag from the value.
     */
    public void setTypeID(java.lang.Enum typeID)
    {
        mTypeID = typeID;
    }
}

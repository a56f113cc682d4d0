package com.obvivia.asn1;

/**
 * Class for converting between a TeletexString value and
 * a Java model object.
 *
 * @see com.obvivia.asn1.AbstractData
 * @see com.obvivia.asn1.AbstractString16
 *
 */
public class TeletexString extends AbstractString16
{
    @Override
    public TeletexString clone()
    {
	// The covariant return gives callers a TeletexString without a cast. The copying itself is
	// inherited.
	return (TeletexString) super.clone();
    }

    /**
     * Constructs a new TeletexString object with no value.
     *
     * @see #setValue(String)
     */
    public TeletexString() { super(); }


    /**
     * Converts a Java <code>String</code> into a TeletexString value.
     *
     * @param value  Java <code>String</code> value to set in this object.
     *
     * @see #setValue(String)
     */
    public TeletexString(String value) { super(value); }


    /**
     * Converts a Java <code>char[]</code> into a TeletexString value.
     *
     * @param value  Java <code>char[]</code> array of characters
     *			to set in this object.
     *
     * @see #setValue(char[])
     */
    public TeletexString(char[] value) { setValue(value); }


     /**
     * Returns the abstract data type that the Java model object represents.
     *
     * @return Name of this abstract data type, "TeletexString".
     */
    @Override
    public String getTypeName()
    {
	// Character handling is inherited from AbstractString16. This name is the only type-specific
	// behaviour in this class.
	return "TeletexString";
    }
}

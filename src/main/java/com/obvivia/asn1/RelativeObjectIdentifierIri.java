package com.obvivia.asn1;

/**
 * This class implements a Java representation of an unbounded 
 * <em>relative object identifier internationalized resource identifier</em>.
 * Relative OID-IRIs, used for relative data identification purposes, 
 * are expressed in the same manner as standard OID-IRIs except that they 
 * do not include a prefix that designates a root.
 * The use of a relative OID-IRI requires knowledge of the specific context
 * in which this makes sense.
 * This is a simple wrapper for Java-language UTF8String16 values.
 * 
 * @see UTF8String16
 *
 */
public class RelativeObjectIdentifierIri extends UTF8String16
{
    @Override
    public RelativeObjectIdentifierIri clone()
    {
	// The covariant return gives callers the subtype without a cast. The copying itself is done by
	// UTF8String16.
	return (RelativeObjectIdentifierIri) super.clone();
    }

    /**
     * Constructs a new RelativeObjectIdentifierIri object with no value.
     *
     * @see UTF8String16#setValue(String)
     */
    public RelativeObjectIdentifierIri(){}

    /**
     * Converts a <code>String</code> to a RelativeObjectIdentifierIri object.
     *
     * @param value  <code>String</code> to be stored in this object
     *
     * @see #setValue(String)
     */
    public RelativeObjectIdentifierIri(String value) { setValue(value); }

    /**
     * Converts a <code>char</code> array to a RelativeObjectIdentifierIri object.
     *
     * @param value  <code>char[]</code> array to be stored in this object
     *
     * @see #setValue(char[])
     */
    public RelativeObjectIdentifierIri(char[] value) { setValue(value); }

    @Override
    public String getTypeName()
    {
	// All value handling is inherited from UTF8String16. This type name is the only thing that
	// differs from the parent.
	return "RELATIVE-OID-IRI";
    }
}

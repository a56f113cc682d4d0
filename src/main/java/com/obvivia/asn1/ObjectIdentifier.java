package com.obvivia.asn1;

import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.BadOidValueException;

/**
 * This class represents an ASN.1 OBJECT IDENTIFIER.
 */
public class ObjectIdentifier extends AbstractObjectIdentifier {

    @Override
    public ObjectIdentifier clone() {
    	return (ObjectIdentifier) ((AbstractObjectIdentifier)super.clone());
    }

    /**
     * Creates a new empty instance of the <code>ObjectIdentifier</code>.
     */
    public ObjectIdentifier() {
    }

    /**
     * Creates a new instance of the <code>ObjectIdentifier</code> using the
     * decimal notation.
     *
     * @param value a collection of decimal numbers separated by points, for
     * example "1.3.6.1.2.1.12".
     * @throws BadObjectIdentifierException if the value passed doesn't represent a valid
     * ObjectIdentifier decimal string.
     */
    public ObjectIdentifier(String value) throws BadObjectIdentifierException {
        super(value, false);
    }

    /**
     * Creates a new instance of the <code>ObjectIdentifier</code> using the
     * array of bytes in internal factored format.
     *
     * @param bytes the array of bytes in internal factored format.
     */
    public ObjectIdentifier(byte[] bytes) {
        // The bytes are taken in the internal factored form, not as dotted text.
        super(bytes);
    }

    /**
     * {@inheritDoc }
     *
     * @param that another abstract data
     * @return <code>true</code> if it is another object id and values are equal
     */
    @Override
    public final boolean abstractEqualTo(final AbstractData that) {
        // An argument of any other type throws ClassCastException rather than returning false.
        return equalTo((ObjectIdentifier) that);
    }

    /**
     * Checks if two object ids are equal.
     *
     * @param that another object id
     * @return <code>true</code> if the passed in object contains the same set of
     * integers
     */
    public final boolean equalTo(final ObjectIdentifier that) {
        // Equal only when the stored byte arrays match in the internal form. null never matches.
        return (that != null &&
        		AbstractBinary.compareByteArrays(this, mValue, that, that.mValue));
    }

    @Override
    public String getTypeName() {
        return "OBJECT IDENTIFIER";
    }
    
    /**
     * {@inheritDoc }
     *
     */
    @Override
    public String formatOID(boolean dotted) throws BadOidValueException { 
          // Formats from the stored bytes, passing dotted through unchanged.
          return ASN1ObjidFormat.formatOID(mValue, false, dotted);         
    }    

}

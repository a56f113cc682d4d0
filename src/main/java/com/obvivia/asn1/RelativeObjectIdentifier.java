package com.obvivia.asn1;

import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.BadOidValueException;

/**
 * This class implements the representation of an unbounded
 * <em>relative object identifier</em>. Relative object identifiers, used for
 * relative data identification purposes, are expressed in the same manner as
 * standard object identifiers except that they do not include a first and
 * second arc that designate a root. The use of a relative OID requires
 * knowledge of the specific context in which the lack of a root makes sense.
 * 
 * @see AbstractObjectIdentifier
 *
 */
public class RelativeObjectIdentifier extends AbstractObjectIdentifier
{
    /**
     * Constructs a new relative object identifier with no value.
     */
    public RelativeObjectIdentifier(){}

    /**
     * Converts a <code>String</code> form relative object identifier to
     * a relative OID data object.
     *
     * @param value  <code>String</code> containing a relative OID, in the
     *			form <code>n1.n2.n3...</code>, where
     *			<code>n1</code>, <code>n2</code> and <code>n3</code>
     *			are relative arcs
     *
     * @exception BadObjectIdentifierException  the string is not a valid
     *		relative OID
     */
    public RelativeObjectIdentifier(String value)
	    throws BadObjectIdentifierException
    {
	// Parsing and validation of the dotted string happen in the superclass. An invalid string
	// throws BadObjectIdentifierException, and no object is created.
	super(value, true); // isRelative = true
    }

    /**
     * Converts from an encoded value to a relative object identifier.
     *
     * @param encoded  relative OID in binary encoded form
     */
    public RelativeObjectIdentifier(byte[] encoded)
    {
	super(encoded);
    }

    @Override
    public final boolean abstractEqualTo(AbstractData obj)
    {
	// The cast throws ClassCastException when obj is some other type. A null obj passes the cast,
	// and equalTo then returns false.
	return equalTo((RelativeObjectIdentifier) obj);
    }

    /**
     * Tests this object for equality with another relative object identifier.
     *
     * @param obj  relative OID to compare
     *
     * @return <code>true</code> if this relative object identifier is equal
     *		to <code>obj</code>, <code>false</code> if not
     */
    public final boolean equalTo(RelativeObjectIdentifier obj)
    {
	// Equality is decided on the stored encoded bytes, and a null argument is never equal.
	if (obj != null) {
	    return AbstractBinary.compareByteArrays(this, mValue, obj, obj.mValue);
	}
	return false;
    }

    @Override
    public RelativeObjectIdentifier clone()
    {
	return (RelativeObjectIdentifier) super.clone();
    }

    @Override
    public String getTypeName()
    {
	return "RELATIVE-OID";
    }

    @Override
    public String formatOID(boolean dotted)
	throws BadOidValueException
    {
        // Formats from the stored encoding. Any BadOidValueException from the formatter propagates
        // to the caller.
        return ASN1ObjidFormat.formatOID(mValue, true, dotted);
    }
}

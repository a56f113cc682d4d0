package com.obvivia.asn1;

import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.VectorInfo;

/**
 * Corresponds to the ASN.1 <B>RELATIVE-OID</B> type designator.
 * 
 * @see AbstractObjectIdentifier
 * @see Coder
 */
public class RelativeObjectIdentifier extends AbstractObjectIdentifier
{
    /**
     * Initializes an <B>empty</B> {@link RelativeObjectIdentifier}.
     */
    public RelativeObjectIdentifier()
    {
    }

    /**
     * Initializes an {@link RelativeObjectIdentifier} from an external
     * <I>value</I>.
     * 
     * @param value the known external <I>value</I> for this object identifier.
     * @exception BadObjectIdentifierException raised if <I>value</I> is not a
     * valid relative object identifier.
     */
    public RelativeObjectIdentifier(String value)
                             throws BadObjectIdentifierException
    {
        super(value, true);
    }

    /**
     * Initializes an {@link RelativeObjectIdentifier} from a value in
     * computer-internal form.
     * 
     * @param value the known external value in computer-internal form for this
     * object identifier.
     */
    public RelativeObjectIdentifier(byte[] value)
    {
        super(value);
    }

    /**
     * This method does the same thing as {@link #equalTo(RelativeObjectIdentifier)
     * equalTo}.
     * 
     * @see #equalTo(RelativeObjectIdentifier)
     */
    public final boolean abstractEqualTo(AbstractData value)
    {
        // A value of another class makes the cast throw ClassCastException; null passes the cast,
        // and equalTo returns false for it.
        return (this.equalTo((RelativeObjectIdentifier) value));
    }

    /**
     * Returns a <B>boolean</B> indicating whether this object identifier and
     * <I>value</I> represent the <I>same</I> value.
     * 
     * @param value the relative object identifier to compare against.
     * @return <B>true</B> if this is identical to <I>value</I>, and <B>false</B>
     * if not.
     * @see #abstractEqualTo(AbstractData)
     */
    public final boolean equalTo(RelativeObjectIdentifier value)
    {
        // Validate the input.
        if (value == null)
            return (false);

        // Return the answer.
        return (AbstractBinary.compareByteArrays(
                                                 this, super.mValue, value, ((AbstractObjectIdentifier) value).mValue));
    }

    /**
     * Returns this object's corresponding {@link TypeInfo TypeInfo} instance used
     * by the run time libraries.
     * 
     * @return a {@link TypeInfo TypeInfo} instance that describes this built-in
     * ASN.1 type designator.
     * @see com.obvivia.metadata.TypeInfo
     */
    public final TypeInfo getBuiltinTypeInfo()
    {
        // The descriptor carries universal tag 0x0d (13), the tag ASN.1 assigns to RELATIVE-OID.
        return (c_typeinfo);
    }

    /**
     * Returns the {@link TypeInfo TypeInfo} instance of the corresponding ASN.1
     * type designator.
     * 
     * @return the {@link TypeInfo TypeInfo} instance that corresponds to this ASN.1 type
     * designator.
     */
    public static TypeInfo getStaticTypeInfo()
    {
        return (c_typeinfo);
    }

    /**
     * Returns this object's corresponding {@link TypeInfo TypeInfo} instance used
     * by the run time libraries.
     * 
     * @return this object's <I>instance-based</I> {@link TypeInfo TypeInfo} instance.
     */
    public TypeInfo getTypeInfo()
    {
        // All three accessors return the same static descriptor; only this one is not final, so a
        // subclass can replace the instance-based descriptor while the built-in and static ones
        // stay fixed.
        return (c_typeinfo);
    }

    /**
     * Polymorphically calls the correct overloaded <I>get</I> method defined by the
     * {@link AbstractDataVisitor AbstractDataVisitor} based on the type of this
     * object.
     * 
     * @param visitor an instance of a concrete class derived from the abstract
     * class {@link AbstractDataVisitor AbstractDataVisitor}.
     * @return the result of the visitor's method.
     */
    public final Object selectPrimitive(AbstractDataVisitor visitor)
    {
        return (visitor.getPrimitive(this));
    }

    // Static Data Members
    private static final VectorInfo c_typeinfo =
        new VectorInfo(
                       new com.obvivia.metadata.Tags(new short[]
                                                 { 0x0d }),
                       new com.obvivia.metadata.QName(
                                                  "com.obvivia.asn1", "RelativeObjectIdentifier"),
                       new com.obvivia.metadata.QName("builtin", "RELATIVE-OID"),
                       0,
                       null,
                       null
                       );

    /**
     * The binary representation of this object identifier's value.
     */
    private byte[] mValue;
}

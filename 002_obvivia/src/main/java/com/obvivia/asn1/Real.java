package com.obvivia.asn1;

import com.obvivia.metadata.TypeInfo;

/**
 * Corresponds to the ASN.1 <B>REAL</B> type designator.
 * <P />
 * This class is designed to represent all values of the ASN.1 REAL type. The
 * data is maintained in memory as a Java primitive data type <B>double
 * </B>. This class cannot represent infinitesimals, and is an approximation
 * to decimal values. If exact decimal semantics are required, then see the
 * class {@link DecimalReal DecimalReal}.
 * 
 * @see AbstractData
 * @see DecimalReal
 */
public class Real extends AbstractReal
{
    /**
     * The static {@link Real Real} value <B>positive infinity</B>.
     */
    public static final Real PLUS_INFINITY =
        new Real(Double.POSITIVE_INFINITY);

    /**
     * The static {@link Real Real} value <B>negative infinity</B>.
     */
    public static final Real MINUS_INFINITY =
        new Real(Double.NEGATIVE_INFINITY);

    /**
     * The static {@link Real Real} value <B>not a number</B>.
     */
    public static final Real NOT_A_NUMBER =
        new Real(Double.NaN);

    /**
     * Initializes an <B>empty</B> {@link Real real number}.
     */
    public Real()
    {
    }

    /**
     * Initializes the {@link Real real number} with a known decimal <I>value</I>.
     * 
     * @see #setValue(double)
     */
    public Real(double value)
    {
        // No check is made; NaN and both infinities are stored as given.
        mValue = value;
    }

    /**
     * Initializes the {@link Real real number} with a known decimal <I>value</I>.
     * 
     * @see #setValue(float)
     */
    public Real(float value)
    {
        // Widening is exact for the float but keeps its binary error: 0.1f becomes
        // 0.10000000149011612.
        mValue = (double) value;
    }

    /**
     * Returns an integer representing this {@link Real}'s <I>current</I>
     * value compared to a {@link DecimalReal decimal real} <I>value</I>.
     * 
     * @param value the {@link DecimalReal decimal real} to compare against in the
     * comparison. A value of <B>null</B> is treated as an error condition.
     * @return -1 if this is less than value, 0 if the two are numerically
     * equal, and 1 if this is greater than value.
     * @exception NullPointerException raised if <I>value</I> is <B>null</B>
     * or is <I>empty</I>.
     */
    public final int compareTo(DecimalReal value)
    {
        return (super.binaryCompareToDecimal(this, value));
    }

    /**
     * Returns an integer representing this {@link Real}'s <I>current</I>
     * value compared to a {@link MixedReal mixed real} <I>value</I>.
     * 
     * @param value the {@link MixedReal mixed real} to compare against in the
     * comparison. A value of <B>null</B> is treated as an error condition.
     * @return -1 if this is less than value, 0 if the two are numerically
     * equal, and 1 if this is greater than value.
     * @exception NullPointerException raised if <I>value</I> is <B>null</B>
     * or is <I>empty</I>.
     */
    public final int compareTo(MixedReal value)
    {
        return (super.binaryCompareToMixed(this, value));
    }

    /**
     * Returns an integer representing this binary {@link Real}'s
     * <I>current</I> value compared to another {@link Real Real}&nbsp;
     * <I>value</I>.
     * 
     * @param value the {@link Real Real} to compare against in
     * the comparison. A value of <B>null</B> is treated as an error
     * condition.
     * @return -1 if this is less than value, 0 if the two are numerically
     * equal, and 1 if this is greater than value.
     * @exception NullPointerException raised if <I>value</I> is <B>null</B>.
     */
    public final int compareTo(Real value)
    {
        // Validate the input.
        if (value == null)
            throw(new NullPointerException());

        // Return the answer.
        return (super.compareDoubles(mValue, value.mValue));
    }

    /**
     * Returns this {@link Real Real}'s decimal value.
     * 
     * @return The double value of this {@link Real Real} as a string.
     */
    public final String decimalValue()
    {
        // Double.toString form: 1e10 prints as "1.0E10", 0.001 as "0.001", and the infinities as
        // "Infinity" and "-Infinity", which setValue(String) reads back.
        return (Double.toString(mValue));
    }

    /**
     * Returns this {@link Real Real}'s as a Java primitive <B>double
     * </B> value.
     * 
     * @return the {@link Real Real}'s primitive double value.
     */
    public final double doubleValue()
    {
        return (mValue);
    }

    /**
     * Returns a <B>boolean</B> indicating whether the container of this <B>
     * real</B> value and the container of a <B>decimal real</B> value, <B>
     * value</B>, represent the <I>same</I> double precision entity.
     * 
     * @param value the {@link DecimalReal DecimalReal} to compare against
     * in the equality test.
     * @return <B>true</B> if this {@link Real Real} and <I>value</I>
     * represent the same double precision entity, and <B>false</B> if not
     */
    public final boolean equalTo(DecimalReal value)
    {
        return (super.binaryEqualToDecimal(this, value));
    }

    /**
     * Returns a <B>boolean</B> indicating whether the container of this <B>
     * real</B> value and the container of a <B>mixed real</B> value, <B>
     * value</B>, represent the <I>same</I> double precision entity.
     * 
     * @param value the {@link MixedReal mixed real} to compare against in the
     * equality test.
     * @return <B>true</B> if this {@link Real Real} and <I>value</I>
     * represent the same double precision entity, and <B>false</B> if not
     */
    public final boolean equalTo(MixedReal value)
    {
        return (super.binaryEqualToMixed(this, value));
    }

    /**
     * Returns a <B>boolean</B> indicating whether the container of this <B>
     * real</B> value and the container of a <B>real</B> value, <B>value
     * </B>, represent the <I>same</I> double precision entity.
     * 
     * @param value the {@link Real Real} to compare against in the equality test.
     * @return <B>true</B> if this {@link Real Real} and <I>value</I>
     * represent the same double precision entity, and <B>false</B> if not
     */
    public final boolean equalTo(Real value)
    {
        // The same reference is equal; null is never equal, and this test returns false for it.
        if ((this == value) || (value == null))
        {
            return(this == value);
        }

        // Compares bit patterns, not ==: NaN equals NaN because doubleToLongBits folds every NaN
        // to one pattern, while 0.0 and -0.0 are unequal.
        return((Double.doubleToLongBits(this.mValue) ==
                Double.doubleToLongBits(value.mValue)));
    }

    /**
     * Returns this {@link Real Real}'s value as a Java primitive <B>float
     * </B>.
     * 
     * @return the {@link Real Real}'s primitive float value.
     */
    public final float floatValue()
    {
        // Narrowing loses precision and can overflow: 1e300 becomes Infinity and 1e-50 becomes
        // 0.0.
        return ((float) mValue);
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

    /**
     * Sets this {@link Real Real}'s <I>current</I> decimal <I>value</I>
     * using a Java primitive <B>double</B> value.
     * 
     * @param value the <B>double</B>'s value.
     */
    public final void setValue(double value)
    {
        // Public and unguarded, so calling it on PLUS_INFINITY, MINUS_INFINITY or NOT_A_NUMBER
        // changes those shared instances for every user.
        mValue = value;
    }

    /**
     * Sets this {@link Real Real}'s <I>current</I> decimal <I>value</I> using
     * a Java primitive <B>float</B> value.
     * 
     * @param value the <B>float</B>'s value.
     */
    public final void setValue(float value)
    {
        mValue = (double) value;
    }

    /**
     * Sets the <I>current</I> decimal <I>value</I> from a {@link String String}.
     * 
     * @param value the {@link String String} representing the decimal <B>real</B>
     * value.
     * @exception NumberFormatException raised if <I>value</I> is neither a
     * number nor the string form of an infinity.
     */
    public final void setValue(String value)
    {
        try
        {
            // Double.valueOf trims surrounding whitespace and accepts "NaN", "Infinity", exponents
            // and a trailing d or f: "1.5e3f" gives 1500.0. A null value throws
            // NullPointerException, which this catch does not handle.
            mValue = (Double.valueOf(value)).doubleValue();
        }
        catch(NumberFormatException nfe)
        {
            // Is this a special value?
            if ((value.equals(PLUS_INFINITY.decimalValue())))
            {
                mValue = Double.POSITIVE_INFINITY;
            }
            else if ((value.equals(MINUS_INFINITY.decimalValue())))
            {
                mValue = Double.NEGATIVE_INFINITY;
            }
            else
            {
                // Any other unparsable string rethrows the original exception, and mValue keeps
                // its previous value.
                throw(nfe);
            }
        }
    }

    /**
     * Stays 0.0 until set, since the no-argument constructor leaves Java's default.
     */
    protected double mValue;

    /**
     * Universal tag 9, the ASN.1 tag for REAL; one descriptor is shared by every instance.
     */
    private static final TypeInfo c_typeinfo =
        new TypeInfo
            (
             new com.obvivia.metadata.Tags(new short[]
                                       { 9 }),
             new com.obvivia.metadata.QName("com.obvivia.asn1", "Real"),
             new com.obvivia.metadata.QName("builtin", "REAL"),
             0,
             null
             );
}

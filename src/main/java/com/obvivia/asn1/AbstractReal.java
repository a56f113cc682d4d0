package com.obvivia.asn1;

/**
 * This is abstract class that defines basic methods and properties of the Real.
 */
public abstract class AbstractReal
        extends AbstractData
        implements Comparable {

    public abstract void setValue(float value);

    public abstract void setValue(double value);

    public abstract void setValue(String value);

    /**
     * This method returns the value represented by this decimal/real number as
     * <tt>float</tt>.
     * 
     * @return This decimal/real value as float.
     */
    public abstract float floatValue();

    /**
     * This method returns the value represented by this decimal/real number as
     * <tt>double</tt>.
     * 
     * @return This decimal/real value as double.
     */
    public abstract double doubleValue();

    /**
     * This method returns the value represented by this decimal/real number as
     * decimal <tt>String</tt>.
     * 
     * @return This decimal/real value as String.
     */
    public abstract String decimalValue();

    /**
     * Returns <tt>true</tt> if this object represents any zero value,
     * including signed and unsigned zeros; otherwise, returns <tt>false</tt>.
     * 
     * @return <tt>true</tt> if this object represents any zero value;
     *         <tt>false</tt> otherwise.
     */
    public abstract boolean isZero();

    /**
     * Returns <tt>true</tt> if this object represents the negative zero;
     * otherwise, returns <tt>false</tt>.
     * 
     * @return <tt>true</tt> if this object represents the negative zero;
     *         <tt>false</tt> otherwise.
     */
    public abstract boolean isNegativeZero();

    /**
     * Returns <tt>true</tt> if this object represents the positive infinity
     * value.
     * 
     * @return <tt>true</tt> if this object represents the positive infinity
     *         value; <tt>false</tt> otherwise.
     */
    public abstract boolean isPositiveInfinity();

    /**
     * Returns <tt>true</tt> if this object represents the negative infinity
     * value.
     * 
     * @return <tt>true</tt> if this object represents the negative infinity
     *         value; <tt>false</tt> otherwise.
     */
    public abstract boolean isNegativeInfinity();

    /**
     * Returns <tt>true</tt> if this object represents the not a number value.
     * 
     * @return <tt>true</tt> if this object represents the not a number value;
     *         <tt>false</tt> otherwise.
     */
    public abstract boolean isNaN();

    /**
     * This method checks whether this decimal/real is equal to given
     * <tt>Real</tt> object.
     * 
     * @param real
     *            The real number to compare with.
     * 
     * @return true if this object equals to another object, false - otherwise.
     */
    public abstract boolean equalTo(Real real);

    public abstract boolean equalTo(DecimalReal decimal);

    public abstract boolean equalTo(MixedReal mixed);

    public abstract int compareTo(Real real);

    public abstract int compareTo(DecimalReal decimal);

    public abstract int compareTo(MixedReal mixed);

    /**
     * This method checks whether this decimal/real is equal to given
     * <tt>AbstractReal</tt> object. This method provides convenient way to
     * compare the abstract base real instances. Please see other
     * <tt>equalTo</tt> methods for details.
     * 
     * @param other
     *            The abstract real number to compare with.
     * 
     * @return true if this object equals to another object, false - otherwise.
     */
    @Override
    public final boolean abstractEqualTo(AbstractData other) {

        // Identity short-circuits before dispatch. Null and any non-real type fall through to
        // false, since instanceof is false for null.
        if (this == other) {
            return true;
        }
        else if (other instanceof Real) {
            return equalTo((Real) other);
        }
        else if (other instanceof DecimalReal) {
            return equalTo((DecimalReal) other);
        }
        else if (other instanceof MixedReal) {
            return equalTo((MixedReal) other);
        }
        return false;
    }

    /**
     * Equality between a binary and a decimal real. Two nulls are equal, and a decimal whose inner
     * value is null equals no binary real.
     */
    protected final boolean binaryEqualToDecimal(Real real, DecimalReal decimal) {

        if (real == null || decimal == null) {
            return (real == null && decimal == null);
        }
        if (decimal.mValue == null) {
            return false;
        }

        // Compared as bit patterns rather than with ==, so NaN equals NaN while 0.0 and -0.0 are
        // unequal. doubleToLongBits folds every NaN into one pattern.
        return (Double.doubleToLongBits(real.mValue) == Double
                .doubleToLongBits(decimal.doubleValue()));
    }

    /**
     * This method compares this binary type real with the <tt>MixedReal</tt>
     * object. If the later contains the binary type real value then it is
     * compared to the this <tt>Real</tt> object. If the <tt>MixedReal</tt>
     * object contains the decimal type real value then it is compared to the
     * decimal interpretation of this object.
     * 
     * @param real
     *            The real to compare with.
     * @param mixed
     *            The mixed real object to compare with this.
     * 
     * @return true if equal, false - otherwise.
     */
    protected final boolean binaryEqualToMixed(Real real, MixedReal mixed) {

        // Two nulls are equal, and a mixed real with a null inner value equals nothing.
        if (real == null || mixed == null) {
            return (real == null) && (mixed == null);
        }
        if (mixed.mValue == null) {
            return false;
        }

        // The inner value is taken to be either a Real or a DecimalReal; anything that is not a
        // Real goes down the decimal path.
        return (mixed.mValue instanceof Real)
                ? real.equalTo((Real) mixed.mValue)
                : binaryEqualToDecimal(real, (DecimalReal) mixed.mValue);
    }

    protected final boolean decimalEqualToMixed(DecimalReal decimal,
            MixedReal mixed) {

        if (decimal == null || mixed == null) {
            return (decimal == null) && (mixed == null);
        }
        if (mixed.mValue == null) {
            return false;
        }

        // The Real is passed first because binaryEqualToDecimal takes its arguments in that order.
        return (mixed.mValue instanceof Real) ? binaryEqualToDecimal(
                (Real) mixed.mValue, decimal) : decimal
                .equalTo((DecimalReal) mixed.mValue);
    }

    /**
     * Compares this real with another real value for order.
     * 
     * @param other
     *            The real to compare with.
     * 
     * @return negative, zero or positive integer depending on whether this
     *         Real is less, equal or greater than the other.
     * 
     * @see #equalTo(Real)
     */
    @Override
    public final int abstractCompareTo(AbstractData other) {

        // Identity is checked before null, so comparing an object with itself never throws. A
        // non-real argument fails the cast with ClassCastException.
        if (this == other) {
            return 0;
        }
        if (other == null) {
            throw new NullPointerException();
        }

        return compareToAbstractReal((AbstractReal) other);
    }

    private int compareToAbstractReal(AbstractReal other) {

        // Any real that is neither a Real nor a DecimalReal is handled as a MixedReal.
        if (other instanceof Real) {
            return compareTo((Real) other);
        }
        else if (other instanceof DecimalReal) {
            return compareTo((DecimalReal) other);
        }
        else {
            return compareTo((MixedReal) other);
        }
    }

    /**
     * Compares this object with a binary type real object for order. Returns a
     * negative integer, zero, or a positive integer as this object is less
     * than, equal to, or greater than the specified object.
     * 
     * @param real
     *            The this object.
     * @param decimal
     *            The object to compare with this.
     * 
     * @return a negative integer, zero, or a positive integer as this object
     *         is less than, equal to, or greater than the second one.
     * 
     * @throws NullPointerException
     *             if the specified object is null.
     */
    protected final int binaryCompareToDecimal(Real real, DecimalReal decimal) {

        // Unlike equality, a null inner decimal value is an error here rather than a false result.
        if (real == null || decimal == null || decimal.mValue == null) {
            throw new NullPointerException();
        }

        return compareDoubles(real.mValue, decimal.doubleValue());
    }

    protected final int binaryCompareToMixed(Real real, MixedReal mixed) {

        if (real == null || mixed == null) {
            throw new NullPointerException();
        }

        // A null inner value is not a Real, so it reaches binaryCompareToDecimal as null and
        // throws NullPointerException there.
        return (mixed.mValue instanceof Real) ? real
                .compareTo((Real) mixed.mValue) : binaryCompareToDecimal(real,
                (DecimalReal) mixed.mValue);
    }

    protected final int decimalCompareToMixed(DecimalReal decimal,
            MixedReal mixed) {

        if (decimal == null || mixed == null) {
            throw new NullPointerException();
        }

        return (mixed.mValue instanceof Real)
                ? decimal.compareTo((Real) mixed.mValue)
                : decimal.compareTo((DecimalReal) mixed.mValue);
    }

    /**
     * Gives a total order on doubles: ordinary values are ordered by < and >, and ties and NaN are
     * ordered by bit pattern.
     */
    protected final int compareDoubles(double d1, double d2) {

        if (d1 < d2) {
            return -1;
        }
        else if (d1 > d2) {
            return 1;
        }
        else {
            // Reached for equal values and for any NaN. A signed long comparison of the bits puts
            // -0.0 (sign bit set, so a negative long) below 0.0. It also puts the single NaN
            // pattern 0x7ff8000000000000 above positive infinity 0x7ff0000000000000, so NaN is
            // greatest and equal to itself.
            long d1Bit = Double.doubleToLongBits(d1);
            long d2Bit = Double.doubleToLongBits(d2);
            return (d1Bit == d2Bit) ? 0 : (d1Bit < d2Bit ? -1 : 1);
        }
    }

    @Override
    public String getTypeName() {

        return "REAL";
    }

    /**
     * Gets the base value in which this ASN.1 real value is represented.
     * 
     * @return The base of real value.
     */
    public abstract int getBase();

    /**
     * This is the base default and is not final, so a subclass may report true.
     */
    public boolean isDecimal() {

        return false;
    }
}

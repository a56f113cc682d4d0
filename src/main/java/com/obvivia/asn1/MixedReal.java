package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

import java.io.PrintWriter;

/**
 * This class is a special case of AbstractReal that can hold any information about REAL:
 * Base binary (2, 8, 16), base decimal (10) or infinity/NaN REAL value.
 *
 * @see com.obvivia.asn1.Real
 * @see com.obvivia.asn1.DecimalReal
 */
public class MixedReal extends AbstractReal {

    /**
     * Holds either a Real or a DecimalReal. It stays null after the default constructor until a
     * value is set.
     */
    protected AbstractReal mValue;

    /**
     * Default constructor
     */
    public MixedReal() {
    }

    public MixedReal(float value) {
        mValue = new Real(value);
    }

    public MixedReal(double value) {
        mValue = new Real(value);
    }

    public MixedReal(String value) {
        // A String always yields a DecimalReal, and a float or double always yields a Real.
        mValue = new DecimalReal(value);
    }

    @Override
    public final float floatValue() {
        // The value getters throw NullPointerException when no value is set, unlike the is...
        // checks below, which return false.
        return mValue.floatValue();
    }

    @Override
    public final double doubleValue() {
        return mValue.doubleValue();
    }

    @Override
    public final String decimalValue() {
        return mValue.decimalValue();
    }

    @Override
    public final void setValue(float value) {
        mValue = new Real(value);
    }

    @Override
    public final void setValue(double value) {
        mValue = new Real(value);
    }

    @Override
    public final void setValue(String value) {
        mValue = new DecimalReal(value);
    }

    /**
     * Returns the stored value as the AbstractReal object. Can the downcasted
     * to com.obvivia.asn1.Real or com.obvivia.asn1.DecimalReal.
     */
    public final AbstractReal getValue() {
        return mValue;
    }

    /**
     * Check if value is zero.
     *
     * @return <code>true</code> if it is zero and <code>false</code> otherwise.
     */
    @Override
    public boolean isZero() {
        // An empty value gives false instead of an exception.
        return mValue != null && mValue.isZero();
    }

    /**
     * Check if value is negative zero.
     *
     * @return <code>true</code> if it is negative zero and
     * <code>false</code> otherwise.
     */
    @Override
    public boolean isNegativeZero() {
        return mValue != null && mValue.isNegativeZero();
    }

    /**
     * Check if value is positive infinity.
     *
     * @return <code>true</code> if it is positive infinity and
     * <code>false</code> otherwise.
     */
    @Override
    public boolean isPositiveInfinity() {
        return mValue != null && mValue.isPositiveInfinity();
    }

    /**
     * Check if value is negative infinity.
     *
     * @return <code>true</code> if it is negative infinity and
     * <code>false</code> otherwise.
     */
    @Override
    public boolean isNegativeInfinity() {
        return mValue != null && mValue.isNegativeInfinity();
    }

    /**
     * Check if value is NaN.
     *
     * @return <code>true</code> if it is NaN and <code>false</code> otherwise.
     */
    @Override
    public boolean isNaN() {
        return mValue != null && mValue.isNaN();
    }

    /**
     * Checks if binary or decimal real is equal to the binary real. This is a
     * delegation of equal expression to the <code>binaryEqualToMixed
     * (final Real)</code> method with the parameters inverted.
     *
     * @param that binary real to check equality
     * @return <code>true</code> if this real is equal to the passed in binary
     * real or <code>false</code> otherwise.
     */
    @Override
    public final boolean equalTo(final Real that) {
        // Arguments are swapped: the helper takes the binary or decimal value first and the mixed
        // one second.
        return binaryEqualToMixed(that, this);
    }

    /**
     * Checks if binary or decimal real is equal to the decimal real. This is a
     * delegation of equal expression to the <code>decimalEqualToMixed
     * (final DecimalReal)</code> method with the parameters inverted.
     *
     * @param that decimal real to check equality
     * @return <code>true</code> if this real is equal to the passed in decimal
     * real or <code>false</code> otherwise.
     */
    @Override
    public final boolean equalTo(final DecimalReal that) {
        return decimalEqualToMixed(that, this);
    }

    /**
     * Checks if two binary or decimal reals are equal.
     *
     * @see com.obvivia.asn1.Real#equalTo(Real)
     */
    @Override
    public final boolean equalTo(final MixedReal that) {
        // Anything that is not a Real is treated as a DecimalReal, so an empty value goes to the
        // decimal branch.
        if (this.mValue instanceof Real) {
            return binaryEqualToMixed((Real) this.mValue, that);
        } else {
            return decimalEqualToMixed((DecimalReal) this.mValue, that);
        }
    }

    /**
     * Compares binary or decimal real to the binary one.
     *
     * @param that binary real to compare
     * @return return the value <code>0</code> if this real is equal to the
     * passed in binary one; a value less than <code>0</code> if this
     * real is less than the passed in binary real;
     * and a value greater than <code>0</code> if this real is
     * greater than the passed in binary real.
     */
    @Override
    public final int compareTo(final Real that) {
        // The helper compares that against this, so the sign is flipped and only the sign is kept.
        // For example, i = 5 means that is greater, so this returns -1.
        int i = binaryCompareToMixed(that, this);

        return i == 0 ? 0 : (i > 0 ? -1 : 1);
    }

    /**
     * Compares binary or decimal real to the decimal one.
     *
     * @param that decimal real to compare
     * @return return the value <code>0</code> if this real is equal to the
     * passed in decimal one; a value less than <code>0</code> if this
     * real is less than the passed in decimal real;
     * and a value greater than <code>0</code> if this real is
     * greater than the passed in decimal real.
     */
    @Override
    public final int compareTo(final DecimalReal that) {
        int i = decimalCompareToMixed(that, this);

        // The same sign flip as the Real overload.
        return i == 0 ? 0 : (i > 0 ? -1 : 1);
    }

    /**
     * Compare any values including binary and decimal.
     *
     * @see com.obvivia.asn1.Real#compareTo(Real)
     */
    @Override
    public final int compareTo(final MixedReal that) {
        // A MixedReal without a value sorts before any with a value, and two empty ones compare
        // equal.
        if (that == null) {
            throw new NullPointerException();
        }

        if (this == that || this.mValue == null && that.mValue == null) {
            return 0;
        }

        if (this.mValue == null) {
            return -1;
        }

        if (that.mValue == null) {
            return 1;
        }

        if (this.mValue instanceof Real) {
            return binaryCompareToMixed((Real) this.mValue, that);
        } else {
            return decimalCompareToMixed((DecimalReal) this.mValue, that);
        }
    }

    /**
     * Make a "deep" copy of the object.
     */
    @Override
    public MixedReal clone() {
        MixedReal copy = (MixedReal) super.clone();
        if (mValue != null) {
            // The held value is cloned so the copy changes independently.
            copy.mValue = (AbstractReal) mValue.clone();
        }
        return copy;
    }

    @Override
    public void delete() {
        if (mValue != null) {
            // Releases the held value and leaves this object empty. A second call does nothing.
            mValue.delete();
            mValue = null;
        }
    }

    /**
     * Get base number of the real value (2, 8, 16 or 10).
     *
     * @return base number of the real value (2, 8, 16 or 10).
     */
    @Override
    public int getBase() {
        // Throws NullPointerException when no value is set.
        return mValue.getBase();
    }

    /**
     * Returns the hash code of the stored value, or 77 if there is none.
     */
    @Override
    public int hashCode() {
        // Every empty value hashes to the same constant.
        return mValue != null ? mValue.hashCode() : 77;
    }

    /**
     * Check if it's a decimal real or binary real.
     *
     * @return <code>true</code> if it's a decimal real and <code>false</code>
     * if binary real.
     */
    @Override
    public boolean isDecimal() {
        // Throws NullPointerException when no value is set.
        return mValue.isDecimal();
    }

    @Override
    public void printValue(DataPrinter p, PrintWriter w) throws Exception {
        p.print(this, w);
    }
}

package com.obvivia.asn1;

import java.math.BigInteger;

/**
 *
 * Implements the INTEGER data type, which can represent any value besides those that require the infinite precision.
 * 
 * 
 */
public class HugeInteger extends AbstractData implements Comparable{

    /**
     * Creates an instance initialized to zero.
     */
    public HugeInteger() {
        super();
    }

    /**
     * The BigInteger is stored as given, and null is accepted. Sharing is harmless because
     * BigInteger is immutable.
     */
    public HugeInteger(BigInteger value) {
        super();
        mValue = value;
    }

    /**
     * Sets the value from a {@code BigInteger}.
     * 
     * @param value The initialization value.
     */
    public final void setValue(BigInteger value) {
        mValue = value;
    }

    /**
     * Returns the integer value as a {@code BigInteger}.
     */
    public final BigInteger bigIntegerValue() { // assume mValue is!=null
        return mValue;
    }

    /**
     * Tests whether two AbstractData instances are equal.
     * @param genericCopy the value to compare with - must be of the same type.
     */
    @Override
    public final boolean abstractEqualTo(AbstractData genericCopy) {
        return equalTo((HugeInteger)genericCopy);
    }

    /**
     * Tests whether two HugeInteger instances are equal.
     */
    public final boolean equalTo(HugeInteger otherVal){
        if(this == otherVal || otherVal == null) {
            return this == otherVal;
        }

        if(mValue != null && otherVal.mValue != null) {
            // BigInteger.equals compares numeric value. Two null values count as equal.
            return (mValue.equals(otherVal.mValue));
        } else {
            return mValue == otherVal.mValue;
        }
    }

    /**
     * Compares two AbstractData instances.
     * @param genericCopy the value to compare with - must be of the same type.
     * @return 1 if the left side instance is larger than right one, -1 if it is smaller, and 0 if they are equal.
     */
    @Override
    public final int abstractCompareTo(AbstractData genericCopy) {
        // The same instance gives 0 and null throws NullPointerException. Any non-HugeInteger
        // throws ClassCastException.
        if (this == genericCopy) {
            return 0;
        }
        if (genericCopy == null) {
            throw new NullPointerException();
        }
        return compareTo((HugeInteger)genericCopy);
    }

    /**
     * Compares two HugeInteger instances.
     * @return 1 if the left side instance is larger than right one, -1 if it is smaller, and 0 if they are equal.
     */
    public final int compareTo(HugeInteger otherVal) {
        // Normalises BigInteger's result to -1, 0 or 1. Both values must be non-null, for example
        // not after delete().
        int diff = mValue.compareTo(otherVal.mValue);
        return (diff == 0) ? 0 : ((diff < 0) ? -1 : 1);
    }

    @Override
    public HugeInteger clone(){
        HugeInteger copy = (HugeInteger)super.clone();
        if (mValue != null) {
            // The byte round-trip yields a numerically equal BigInteger. A null value stays null
            // in the copy.
            copy.mValue = new BigInteger(mValue.toByteArray());
        }
        return copy;
    }

    @Override
    public void printValue(com.obvivia.asn1printer.DataPrinter printer, java.io.PrintWriter pw) {
        pw.print(mValue);
    }

    /**
     * Returns "INTEGER".
     */
    @Override
    public String getTypeName(){
        return "INTEGER";
    }

    /**
     * Clears the value, setting it to null.
     */
    @Override
    public void delete(){
        // After this, bigIntegerValue() returns null and compareTo throws until a new value is
        // set.
        mValue = null;
    }
    /**
     * Returns the hash code for this instance.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // Equal values hash alike because BigInteger.hashCode follows its equals. A null value
        // gives 7 * 13 = 91.
        hash = 13 * hash + (this.mValue != null ? this.mValue.hashCode() : 0);
        return hash;
    }

    protected BigInteger mValue = BigInteger.valueOf(0L);
}

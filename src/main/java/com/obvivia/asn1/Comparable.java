package com.obvivia.asn1;

/**
 * Implemented by the values that have an order, such as INTEGER, REAL and the
 * ISO 8601 times. The range constraints of the validator compare a value with
 * its bounds through this interface.
 */
public interface Comparable
{
    /**
     * Compares this value with another value of the same type.
     *
     * @param other the value to compare with.
     * @return -1 if this value is less than <code>other</code>, 0 if they are
     *         equal, 1 if this value is greater.
     * @throws NullPointerException if <code>other</code> is null.
     * @throws ClassCastException if <code>other</code> is not of a type this
     *         value can be compared with.
     */
    int abstractCompareTo(AbstractData other);
}

package com.obvivia.metadata;

import com.obvivia.asn1.AbstractData;

/**
 * The bounds of a value range constraint, given as ASN.1 values (INTEGER,
 * REAL, times, ...). Either end may be absent (MIN or MAX) and a present end
 * may be open, that is the bound itself is excluded ("&lt;" in ASN.1).
 *
 * @see com.obvivia.validator.ValueRangeConstraint
 */
public class AbstractBounds
{
    private final AbstractData mLowerBound;
    private final boolean mLowerOpen;
    private final AbstractData mUpperBound;
    private final boolean mUpperOpen;

    /**
     * Creates the bounds of a value range.
     *
     * @param lowerBound the lower end, or null if the range has no lower end.
     * @param lowerOpen true if the lower end itself is excluded.
     * @param upperBound the upper end, or null if the range has no upper end.
     * @param upperOpen true if the upper end itself is excluded.
     */
    public AbstractBounds(AbstractData lowerBound, boolean lowerOpen,
                          AbstractData upperBound, boolean upperOpen)
    {
        mLowerBound = lowerBound;
        mLowerOpen = lowerOpen;
        mUpperBound = upperBound;
        mUpperOpen = upperOpen;
    }

    /**
     * Returns true if the range has a lower end.
     */
    public boolean hasLowerBound()
    {
        return mLowerBound != null;
    }

    /**
     * Returns the lower end of the range, or null if there is none.
     */
    public AbstractData getLowerBound()
    {
        return mLowerBound;
    }

    /**
     * Returns true if the lower end itself is excluded from the range.
     */
    public boolean isLowerOpen()
    {
        return mLowerOpen;
    }

    /**
     * Returns true if the range has an upper end.
     */
    public boolean hasUpperBound()
    {
        return mUpperBound != null;
    }

    /**
     * Returns the upper end of the range, or null if there is none.
     */
    public AbstractData getUpperBound()
    {
        return mUpperBound;
    }

    /**
     * Returns true if the upper end itself is excluded from the range.
     */
    public boolean isUpperOpen()
    {
        return mUpperOpen;
    }
}

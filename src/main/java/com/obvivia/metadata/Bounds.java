package com.obvivia.metadata;

/**
 * Whole-number bounds, such as the permitted lengths of a SIZE constraint.
 * Both ends are included; either may be absent (MIN or MAX).
 *
 * @see com.obvivia.util.BitTool#computeMinimalLength
 */
public class Bounds
{
    private final Long mLowerBound;
    private final Long mUpperBound;

    /**
     * Creates the bounds.
     *
     * @param lowerBound the lowest permitted number, or null if there is no
     *        lower end.
     * @param upperBound the highest permitted number, or null if there is no
     *        upper end.
     */
    public Bounds(Long lowerBound, Long upperBound)
    {
        mLowerBound = lowerBound;
        mUpperBound = upperBound;
    }

    /**
     * Returns the permitted number closest to the given one: the number itself
     * when it lies within the bounds, otherwise the end it passes.
     *
     * @param number the number to match.
     * @return the closest permitted number.
     */
    public long findClosestNumber(long number)
    {
        if (mLowerBound != null && number < mLowerBound.longValue())
            return mLowerBound.longValue();
        if (mUpperBound != null && number > mUpperBound.longValue())
            return mUpperBound.longValue();
        return number;
    }
}

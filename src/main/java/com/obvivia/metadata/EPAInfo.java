package com.obvivia.metadata;

import java.util.Arrays;

/**
 * EPAInfo describes the effective permitted alphabet (PER-visible alphabet) of a known-multiplier
 * character string type, and from it the number of bits each character takes in PER and whether
 * a character is sent as its own value or as its index in the alphabet (X.691, 30.5).
 * <p>
 * With N characters in the alphabet, B is the smallest integer with 2^B &gt;= N; the unaligned
 * variant uses B bits per character, the aligned variant the smallest power of two that is not
 * less than B (0 stays 0, as an alphabet of one character needs no bits). A character is sent as
 * its value when the largest value in the alphabet fits in those bits, and otherwise as its
 * index, the characters being numbered from 0 in ascending order of value.
 * <p>
 * Character values are taken as unsigned 32-bit numbers, so that the whole UniversalString range
 * 0..0xFFFFFFFF can be described.
 */
public class EPAInfo
{

    /**
     * Creates the description of an alphabet given as ranges of character values.
     *
     * @param ranges pairs of inclusive bounds: lower1, upper1, lower2, upper2, ...; the values
     *               are unsigned, and the ranges may come in any order and may overlap
     * @exception IllegalArgumentException if the array is empty, has an odd length, or holds a
     *            range whose lower bound exceeds its upper bound
     */
    public EPAInfo (int[] ranges)
    {
        if (ranges == null || ranges.length == 0 || ranges.length % 2 != 0)
            throw new IllegalArgumentException("alphabet ranges must be given as non-empty pairs");

        int count = ranges.length / 2;
        long[][] pairs = new long[count][];
        for (int i = 0; i < count; i++) {
            long lower = ranges[2 * i] & 0xFFFFFFFFL;
            long upper = ranges[2 * i + 1] & 0xFFFFFFFFL;
            if (lower > upper)
                throw new IllegalArgumentException("alphabet range " + lower + ".." + upper);
            pairs[i] = new long[] { lower, upper };
        }
        // Sorted by lower bound, then overlapping or adjacent ranges are merged, so that each
        // value belongs to one range and indices follow ascending order of value.
        Arrays.sort(pairs, (a, b) -> Long.compare(a[0], b[0]));

        long[] lows = new long[count];
        long[] highs = new long[count];
        int n = 0;
        for (long[] pair : pairs) {
            if (n > 0 && pair[0] <= highs[n - 1] + 1) {
                highs[n - 1] = Math.max(highs[n - 1], pair[1]);
            } else {
                lows[n] = pair[0];
                highs[n] = pair[1];
                n++;
            }
        }
        mLows = Arrays.copyOf(lows, n);
        mHighs = Arrays.copyOf(highs, n);
        mStarts = new long[n];

        long size = 0;
        for (int i = 0; i < n; i++) {
            mStarts[i] = size;
            size += mHighs[i] - mLows[i] + 1;
        }
        mSize = size;

        // B: the smallest integer with 2^B >= N, e.g. 11 characters need 4 bits and 128 need 7.
        short unalignedBits = (short)(64 - Long.numberOfLeadingZeros(size - 1));
        short alignedBits = 0;
        if (unalignedBits > 0) {
            alignedBits = 1;
            while (alignedBits < unalignedBits)
                alignedBits *= 2;
        }
        mUnalignedBits = unalignedBits;
        mAlignedBits = alignedBits;

        // The largest value must fit in the character field, or indices are used; e.g. "0".."9"
        // (up to 57) does not fit in 4 bits, while "a".."z" (up to 122) fits in the aligned 8 bits
        // but not in the unaligned 5.
        long largest = mHighs[n - 1];
        mUnalignedIndices = largest > (1L << mUnalignedBits) - 1;
        mAlignedIndices = largest > (1L << mAlignedBits) - 1;
    }


    /**
     * Returns the number of bits that each character takes.
     *
     * @param aligned true for the aligned variant of PER, false for the unaligned one
     * @return the number of bits per character
     */
    public short minBits (boolean aligned)
    {
        return aligned ? mAlignedBits : mUnalignedBits;
    }


    /**
     * Tells whether characters are sent as their indices in the alphabet rather than as their
     * values.
     *
     * @param aligned true for the aligned variant of PER, false for the unaligned one
     * @return true if indices are used
     */
    public boolean useIndices (boolean aligned)
    {
        return aligned ? mAlignedIndices : mUnalignedIndices;
    }


    /**
     * Returns the index of a character in the alphabet, which also checks that the character
     * belongs to it.
     *
     * @param ch the character value (unsigned)
     * @return the zero-based index of the character, in ascending order of value
     * @exception IndexOutOfBoundsException if the character is not in the alphabet
     */
    public int charToIndex (int ch)
    {
        long value = ch & 0xFFFFFFFFL;
        int low = 0, high = mLows.length - 1;

        // Binary search for the range holding the value.
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (value < mLows[mid])
                high = mid - 1;
            else if (value > mHighs[mid])
                low = mid + 1;
            else
                return (int)(mStarts[mid] + (value - mLows[mid]));
        }
        throw new IndexOutOfBoundsException("character " + value + " is not in the permitted alphabet");
    }


    /**
     * Returns the character at an index of the alphabet.
     *
     * @param index the zero-based index (unsigned)
     * @return the character value at that index
     * @exception IndexOutOfBoundsException if the index is not less than the size of the alphabet
     */
    public int indexToChar (int index)
    {
        long value = index & 0xFFFFFFFFL;
        if (value >= mSize)
            throw new IndexOutOfBoundsException("index " + value + " is beyond the permitted alphabet");

        int low = 0, high = mStarts.length - 1;

        // Binary search for the last range starting at or before the index.
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (mStarts[mid] <= value)
                low = mid;
            else
                high = mid - 1;
        }
        return (int)(mLows[low] + (value - mStarts[low]));
    }


    // Lower and upper bounds of the disjoint ranges, ascending, and the index of each range's
    // first character.
    private final long[] mLows;
    private final long[] mHighs;
    private final long[] mStarts;
    // Number of characters in the alphabet.
    private final long mSize;

    private final short   mAlignedBits;
    private final short   mUnalignedBits;
    private final boolean mAlignedIndices;
    private final boolean mUnalignedIndices;
}

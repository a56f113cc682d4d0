package com.obvivia.metadata;

/**
 * The named members of a type, such as the named bits of a BIT STRING: each
 * member is a name paired with a number (the bit position).
 *
 * @see com.obvivia.asn1.BitString#getNamedBits()
 */
public class MemberList
{
    private final String[] mNames;
    private final long[] mValues;

    /**
     * Creates the list from names and the numbers they stand for; the name and
     * the number of a member have the same index.
     *
     * @param names the member names.
     * @param values the member numbers.
     * @throws IllegalArgumentException if the arrays differ in length.
     */
    public MemberList(String[] names, long[] values)
    {
        if (names.length != values.length)
            throw new IllegalArgumentException("Each member needs one name and one number");
        mNames = names.clone();
        mValues = values.clone();
    }

    /**
     * Returns the index of the member with the given number.
     *
     * @param value the member number.
     * @return the index of the member, or -1 if no member has that number.
     */
    public int getIndex(long value)
    {
        for (int i = 0; i < mValues.length; i++)
        {
            if (mValues[i] == value)
                return i;
        }
        return -1;
    }

    /**
     * Returns the name of the member with the given number.
     *
     * @param value the member number.
     * @return the name, or null if no member has that number.
     */
    public String getMemberName(long value)
    {
        int index = getIndex(value);
        return (index == -1) ? null : mNames[index];
    }
}

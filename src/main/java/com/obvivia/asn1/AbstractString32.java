package com.obvivia.asn1;

import java.util.Arrays;

/**
 * The abstract base class representing 32-bit ISO 10646 (UCS-4) strings.
 */
public abstract class AbstractString32 extends AbstractString implements Sizeable {

    /**
     * The value of this string as an array of code points.
     */
    protected int[] mValue;

    protected AbstractString32() {
        super();
        mValue = new int[0];
    }

    protected AbstractString32(int[] valueArray) {
        super();
        // The array is stored as given, not copied, so later changes by the caller show through.
        mValue = valueArray;
    }

    /**
     * Gets the code point at specified (zero based) character position in this
     * ASN.1 string.
     * 
     * @param index The character position to be returned.
     * 
     * @return The code point at specified position.
     */
    @Override
    public final int getChar(int index) {
        return mValue[index];
    }

    /**
     * Same no-copy rule as the constructor.
     */
    public final void setValue(int[] valueArray) {
        mValue = valueArray;
    }

    /**
     * Sets the value of string from the <tt>String</tt> instance. Surrogate
     * pairs are merged into single code points.
     * 
     * @param value The new string value.
     * 
     * @exception IllegalArgumentException if the <tt>value</tt> contains high
     * surrogate characters without matching low surrogates or vice versa.
     */
    @Override
    public final void setValue(String value) throws IllegalArgumentException {
        // This implementation will throw NullPointerException if value is null.
        mValue = new int[value.codePointCount(0, value.length())];

        // codePointCount counts a surrogate pair as one and every other unit as one. That is
        // exactly how often m advances on valid input, so no shrink is needed here.
        int i = 0; // Position in the source string
        int m = 0; // Position in the 32-bit UTF string
        int s = -1;// Saved high surrogate
        char ch;
        while (i < value.length()) {
            ch = value.charAt(i);
            // s holds a pending high surrogate, or -1 when there is none. Every high surrogate
            // must be followed immediately by a low one.
            if (Character.isHighSurrogate(ch)) {
                if (s != -1) {
                    throw new IllegalArgumentException(
                            "Unexpected high surrogate character at position " + i);
                }
                s = ch;
            }
            else if (Character.isLowSurrogate(ch)) {
                if (s == -1) {
                    throw new IllegalArgumentException(
                            "Unexpected low surrogate character at position " + i);
                }
                // For example, 0xD83D followed by 0xDE00 gives 0x1F600.
                mValue[m++] = Character.toCodePoint((char) s, ch);
                s = -1; // reset
            }
            else {
                if (s != -1) {
                    throw new IllegalArgumentException(
                            "Expecting low surrogate character at position " + i);
                }
                mValue[m++] = ch;
            }
            i++;
        }
        if (s != -1) {
            throw new IllegalArgumentException(
                    "The 'value' unexpectedly ends with high surrogate character");
        }
        return;
    }

    /**
     * Sets the value of string from the <tt>char</tt> array. Surrogate pairs
     * are merged into single code points.
     * 
     * @param chars The array of 16 bit characters.
     * 
     * @exception IllegalArgumentException if the <tt>value</tt> contains high
     * surrogate characters without matching low surrogates or vice versa.
     */
    @Override
    public final void setValue(char[] chars) throws IllegalArgumentException {
        // This implementation will throw NullPointerException if value is null.
        mValue = new int[chars.length];

        // chars.length is an upper bound on the code point count, and the array is trimmed after
        // the loop.
        int i = 0; // Position in the source char array
        int m = 0; // Position in the 32-bit UTF string mValue
        int s = -1;// Saved high surrogate
        char ch;
        while (i < chars.length) {
            ch = chars[i];
            if (Character.isHighSurrogate(ch)) {
                if (s != -1) {
                    throw new IllegalArgumentException(
                            "Unexpected high surrogate character at position " + i);
                }
                s = ch;
            }
            else if (Character.isLowSurrogate(ch)) {
                if (s == -1) {
                    throw new IllegalArgumentException(
                            "Unexpected low surrogate character at position " + i);
                }
                mValue[m++] = Character.toCodePoint((char) s, ch);
                s = -1; // reset
            }
            else {
                if (s != -1) {
                    throw new IllegalArgumentException(
                            "Expecting low surrogate character at position " + i);
                }
                mValue[m++] = ch;
            }
            i++;
        }
        if (s != -1) {
            throw new IllegalArgumentException(
                    "The 'value' unexpectedly ends with high surrogate character");
        }
        // For example, three units holding one pair and one BMP character end with i = 3 and m =
        // 2, so the array is cut to two.
        if (i != m) {
            // Surrogate pairs were merged, so shrink the array to the code
            // point count.
            mValue = Arrays.copyOf(mValue, m);
        }
        return;
    }

    /**
     * Returns the inner array itself, so changes to it change this string.
     */
    public final int[] intArrayValue() {
        return mValue;
    }

    /**
     * Gets the <tt>String</tt> instance that represents the Java
     * <tt>java.lang.String</tt> equivalent of this ASN.1 string, built from
     * the code points in <code>mValue</code>.
     * 
     * @return The <tt>java.lang.String</tt> on which this ASN.1 string is
     *         based on.
     * 
     * @exception RuntimeException if the string contains code points that
     *            cannot be converted to UTF-16.
     */
    @Override
    public final String stringValue() {
        try {
            // new String(int[], ...) throws IllegalArgumentException for values that are not valid
            // code points, and NullPointerException after delete().
            return new String(mValue, 0, mValue.length);
        }
        catch (IllegalArgumentException iae) {
            // It is not possible to convert this code point value to UTF-16.
            throw new RuntimeException(
                    "Conversion of the value to the UTF16 is not possible", iae);
        }
    }

    /**
     * Returns the number of code points in this string.
     */
    @Override
    public final int getSize() {
        return mValue.length;
    }

    /**
     * Returns a <tt>char</tt> array using the UTF-16 encoding that
     * represents the ISO 10646 (UCS-4) string. The string is converted to
     * a java string and then its character array is returned.
     * 
     * @return A newly allocated <tt>char</tt> array containing the characters
     *         of this <tt>AbstractString32</tt>
     */
    public final char[] charArrayValue() {
        // Goes through stringValue, so supplementary code points come back as two chars and the
        // array can be longer than getSize().
        return stringValue().toCharArray();
    }

    @Override
    public final boolean equalTo(AbstractString32 abstractString32) {

        // Quick test for reference equality
        if (this == abstractString32) {
            return true;
        }
        else if (abstractString32 == null) {
            return false;
        }

        // Make sure that they both have non-null inner values. Otherwise,
        // return true if both or neither of them are null.
        if ((mValue == null) || (abstractString32.mValue == null)) {
            return (mValue == abstractString32.mValue);
        }

        // Strings with different numbers of code points are not equal.
        if (mValue.length != abstractString32.mValue.length) {
            return false;
        }

        for (int i = 0; i < mValue.length; i++) {
            if (mValue[i] != abstractString32.mValue[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean equalTo(AbstractString16 abstractString16) {
        // Use the common code in this base class for comparing UTF16 strings
        // to UTF32/UCS4 strings
        return super.string16EqualToString32(abstractString16, this);
    }
    
    @Override
    public final int compareTo(AbstractString32 other32) {
        if (other32 == null) {
            throw new NullPointerException();
        }
        // Make sure that they both have non-null inner strings. 
        // Otherwise, return -1 if this is null and other is not null,
        // return 0 if both are null (equality) or return 1 if this is not null 
        // and other is null
        if (mValue == null) {
            return (other32.mValue == null) ? 0 : -1;
        }
        else if (other32.mValue == null) {
            return 1;
        }
        // The shorter string is considered less than the longer one
        if (mValue.length != other32.mValue.length) {
            // Length is compared before content, so [5] sorts before [1, 1].
            return (mValue.length < other32.mValue.length) ? -1 : 1;
        }
        // Both 32 bit strings have the same number of characters so just compare
        // the values one by one until the end is reached or find the one that
        // has the value less than the other.
        for (int i = 0; i < mValue.length; i++) {
            if (mValue[i] != other32.mValue[i]) {
                return (mValue[i] < other32.mValue[i]) ? -1 : 1;
            }
        }
        return 0;
    } 
    
    @Override
    public final int compareTo(AbstractString16 other16) {
        // Use the common code to compare the UTF16 and UTF32 strings, but
        // that code returns -1 when lexically less and 1 when lexically greater
        // assuming the first argument is the UTF16 string.
        // We need the reverse in the comparison of this class methods. 
    	int result = super.string16CompareToString32(other16, this);
        // A null other16 throws NullPointerException inside the helper.
        return (result == 0) ? 0 : (result > 0) ? -1 : 1;
    }    

    @Override
    public Object clone() {
        AbstractString32 c = (AbstractString32) super.clone();
        if (mValue != null) {
            // Makes a deep copy, so the clone and the original never share an array.
            c.mValue = new int[mValue.length];
            System.arraycopy(mValue, 0, c.mValue, 0, mValue.length);
        }

        return c;
    }

    @Override
    public void delete() {
        // After this, getSize, getChar and stringValue throw NullPointerException. The equality
        // and ordering methods treat a null value as a case of its own.
        mValue = null;
    }

    @Override
    public int hashCode() {
        if (mValue == null)
            return 0;
        int length = mValue.length;
        // Seeded with 1 like AbstractString16.hashCode, so [97] hashes to 128. An empty array
        // gives 1 and a null one gives 0. The result is not cached.
        int hash = 1;
        int off = 0;
        while (length-- > 0) {
            hash = 31 * hash + mValue[off++];
        }

        return hash;
    }
}

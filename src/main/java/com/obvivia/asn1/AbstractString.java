package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

import java.io.PrintWriter;

/**
 * The abstract base class for ASN.1 character strings. The 16-bit strings
 * derive from <tt>AbstractString16</tt> and the 32-bit strings derive from
 * <tt>AbstractString32</tt>.
 */
public abstract class AbstractString
        extends AbstractData
        implements Sizeable {

    /**
     * Default constructor.
     */
    protected AbstractString() {
        super();
    }

    /**
     * Sets the value of string from the <tt>String</tt> instance.
     * 
     * @param value
     *            The new string value.
     */
    public abstract void setValue(String value);;

    /**
     * Sets the value of string from the <tt>char</tt> array.
     * 
     * @param chars
     *            The array of 16 bit characters.
     */
    public abstract void setValue(char[] chars);

    /**
     * Gets the character or the code point according to the underlying ISO 10646
     * at specified (zero based) character position in this ASN.1 string. If this
     * is the 16 bit <tt>AbstractString</tt> then the result is the UTF16
     * character's value. If this is the 32-bit (i.e. UniversalString) then the
     * result is the character's code point.
     * 
     * @param index
     *            The character position to be returned.
     * 
     * @return The character (or the code point)at specified position.
     */
    public abstract int getChar(int index);

    /**
     * Gets the <tt>String</tt> instance that represents the Java
     * <tt>java.lang.String</tt> equivalent of this ASN.1 string.
     * 
     * @return The <tt>java.lang.String</tt> on which this ASN.1 string is
     *         based on.
     */
    public abstract String stringValue();

    public abstract boolean equalTo(AbstractString16 abstractString16);

    public abstract boolean equalTo(AbstractString32 abstractString32);

    public abstract int compareTo(AbstractString16 abstractString16);

    public abstract int compareTo(AbstractString32 abstractString32);

    /**
     * The number of characters in the string.
     * 
     * @return The number of characters in the string value.
     */
    @Override
    public abstract int getSize();

    /**
     * The length is the same value as the number of characters in the string.
     * 
     * @return The number of characters in the string value.
     * 
     * @deprecated Please use <tt> getSize() </tt> method instead.
     */
    @Deprecated
    public final int getLength() {
        return getSize();
    }

    /**
     * The specific implementation of the <tt>AbstractData#equals(Object)</tt>
     * method that checks whether the string is equal to the specified object.
     */
    @Override
    public final boolean abstractEqualTo(AbstractData o) {
        // The first matching type wins, so the 16- and 32-bit checks run before the UTF8String
        // check. Null and other types give false.
        if (this == o) {
            return true;
        }
        else if (o instanceof AbstractString16) {
            return equalTo((AbstractString16) o);
        }
        else if (o instanceof AbstractString32) {
            return equalTo((AbstractString32) o);
        }
        else if (o instanceof UTF8String) {
            return equalTo((UTF8String) o);
        }
        return false;
    }

    /**
     * Same dispatch as abstractEqualTo, usable without going through AbstractData.
     */
    public final boolean equalTo(AbstractString other) {
        if (this == other) {
            return true;
        }
        else if (other instanceof AbstractString16) {
            return equalTo((AbstractString16) other);
        }
        else if (other instanceof AbstractString32) {
            return equalTo((AbstractString32) other);
        }
        else if (other instanceof UTF8String) {
            return equalTo((UTF8String) other);
        }
        return false;
    }

    /**
     * Delegates to the UTF8String side with the arguments swapped. A null argument gives false
     * without delegating.
     */
    public boolean equalTo(UTF8String other) {
        if (other == null)
            return false;

        return other.equalTo(this);
    }

    /**
     * This helper method is needed to compare 16 and 32 bit strings against
     * each other. Please note that this comparison is done against the
     * inner values of the classes and not against their JVM objects string
     * representation. Two strings are equal if they have the same number of
     * characters (both zeros if none) and characters in the same order.
     * 
     * @param s16
     *            The first 16-bit string instance to compare with.
     * @param s32
     *            The second 32-bit string instance to compare with.
     * 
     * @return True if 16-bit string object is equal to the 32-bit string
     *         object, false - otherwise.
     */
    protected final boolean string16EqualToString32(AbstractString16 s16,
            AbstractString32 s32) {
        // Two null references are equal; one null alone is not.
        if ((s16 == null) || (s32 == null)) {
            return ((s16 == null) && (s32 == null));
        }
        // Make sure that they both have non-null inner values. Otherwise,
        // return true if both or neither of them are null.
        if ((s16.mValue == null) || (s32.mValue == null)) {
            return (s16.mValue == null) && (s32.mValue == null);
        }
        // UTF8 strings are compared by their code points.
        if (s16 instanceof UTF8String16 && s32 instanceof UTF8String32) {
            // For this pair both sides are compared as code point arrays, so a supplementary
            // character counts as one element on each side.
            int[] utf8String16CodePoints = ((UTF8String16) s16).intArrayValue();
            int[] utf8String32CodePoints = s32.intArrayValue();
            if (utf8String16CodePoints.length != utf8String32CodePoints.length) {
                // They have different number of characters.
                return false;
            }
            for (int i = 0; i < utf8String16CodePoints.length; i++) {
                if (utf8String32CodePoints[i] != utf8String16CodePoints[i]) {
                    return false;
                }
            }
            return true;
        }
        // Otherwise each UTF-16 unit of the 16-bit string is matched against one code point of the
        // 32-bit string, and lengths are counted in those units.
        char[] s16CharArray = s16.charArrayValue();
        int[] s32CodePoints = s32.intArrayValue();
        if (s16CharArray.length != s32CodePoints.length) {
            // They have different number of characters.
            return false;
        }
        for (int i = 0; i < s16CharArray.length; i++) {
            if (s32CodePoints[i] != s16CharArray[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Identity is checked first, so comparing with itself returns 0 before the null check.
     */
    public final int compareTo(AbstractString other) {
        //Object to be compared can only be string type
        if( this == other ) {
        	return 0;
        }
        if (other == null) {
            throw new NullPointerException();
        }
        else if (other instanceof AbstractString16) {
        	return compareTo((AbstractString16) other);
        }
        else if (other instanceof AbstractString32) {
        	return compareTo((AbstractString32) other);
        }
        else {

        	// The UTF8String compares itself with this, so its sign is flipped.
        	return -((UTF8String) other).compareTo(this);
        }
    }

    /**
     * This helper method is needed to compare 16 and 32 bit strings against
     * each other.
     * 
     * Please note that this comparison is done against the inner values of the
     * classes and not against their Java Strings.
     * 
     * @param s16
     *            The first 16-bit string instance to compare with.
     * @param s32
     *            The second 32-bit string instance to compare with.
     * 
     * @return Zero if the strings are lexically equal. Negative integer if the
     *         16-bit string object is lexically less than the 32-bit string. Strings are
     *         compared by comparing their character values one-by-one. The
     *         first character that is different will determine the result. If
     *         the first characters are the same then the shorter string is
     *         considered less than the longer one. If both strings are zero
     *         characters length then they are considered equal. This method
     *         treats a null inner value as the smallest value.
     */
    protected final int string16CompareToString32(AbstractString16 s16,
            AbstractString32 s32) {
        if ((s16 == null) || (s32 == null)) {
            throw new NullPointerException();
        }
        // Make sure that they both have non-null inner values.
        // Otherwise, consider null to be less than non-null
        if (s16.mValue == null) {
            // A null inner value sorts before any non-null one, and two nulls compare equal.
            return (s32.mValue == null) ? 0 : -1;
        }
        else if (s32.mValue == null) {
            return 1;
        }
        // UTF8 strings are compared by their code points.
        if (s16 instanceof UTF8String16 && s32 instanceof UTF8String32) {
            int[] utf8String16CodePoints = ((UTF8String16) s16).intArrayValue();
            int[] utf8String32CodePoints = s32.intArrayValue();
            // Lexicographic: the first differing element decides, and length decides only when one
            // array is a prefix of the other. For example, [97, 98] against [97, 98, 99] gives -1.
            int len = Math.min(utf8String16CodePoints.length,
                    utf8String32CodePoints.length);
            for (int i = 0; i < len; i++) {
                if (utf8String32CodePoints[i] != utf8String16CodePoints[i]) {
                    return (utf8String16CodePoints[i] < utf8String32CodePoints[i]) ? -1
                            : 1;
                }
            }
            if (utf8String32CodePoints.length != utf8String16CodePoints.length) {
                return (utf8String16CodePoints.length < utf8String32CodePoints.length) ? -1
                        : 1;
            }
            return 0;
        }
        char[] s16CharArray = s16.charArrayValue();
        int[] s32CodePoints = s32.intArrayValue();
        int len = (s16CharArray.length <= s32CodePoints.length) ? s16CharArray.length
                : s32CodePoints.length;
        // Same rule over UTF-16 units against code points. Results are always -1, 0 or 1.
        for (int i = 0; i < len; i++) {
            if (s32CodePoints[i] != s16CharArray[i]) {
                return (s16CharArray[i] < s32CodePoints[i]) ? -1 : 1;
            }
        }
        if (s32CodePoints.length != s16CharArray.length) {
            return (s16CharArray.length < s32CodePoints.length) ? -1 : 1;
        }
        return 0;
    }

    @Override
    public int hashCode() {
        // Hashing goes through the Java string form, so it follows whatever stringValue returns.
        return stringValue().hashCode();
    }

    /**
     * Prints the value of this ASN.1 data object using the given printer.
     *
     * @param printer The printer that is printing the value.
     * @param pw The {@link PrintWriter}.
     * @throws Exception if an exception occurred while printing the value.
     */
    @Override
    public void printValue(DataPrinter printer, PrintWriter pw)
            throws Exception {
    	printer.print(this,pw);
    }
}

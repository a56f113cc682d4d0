package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

import java.io.PrintWriter;

/**
 * The abstract base class representing 16 bit UTF-16 strings. The 32-bit
 * strings are using the <code>com.obvivia.asn1.AbstractString32</code> base
 * class instead.
 */
public abstract class AbstractString16 extends AbstractString implements Sizeable {

	/**
	 * The value of this string as a 16 bit UTF-16 Java string.
	 */
	protected String mValue;

	/**
	 * The cached hash code for this string. Computed as described in comments
	 * for <tt>hashCode</tt>; zero means not yet computed.
	 */
	protected int mHash = 0;

	// /////////////////////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Default constructor. Creates an empty string.
	 */
	protected AbstractString16() {
		super();
		// Starts as an empty string, not null.
		mValue = "";
	}

	/**
	 * Constructor.
	 * 
	 * @param str
	 *            The string object to use for the value.
	 */
	protected AbstractString16(String str) {
		super();
		// Kept as given. A null here gives a null inner value, which the comparison methods handle
		// separately.
		mValue = str;
	}

	/**
	 * Returns a hash code for this string. The hash code for a string object is
	 * computed as
	 * <tt>31<sup>n</sup> + s[0]*31<sup>(n-1)</sup> + s[1]*31<sup>(n-2)</sup> + *...+
	 * s[n-1]
	 * </tt>
	 * using integer arithmetic, where <tt>s[i]</tt> is the <i>i</i>th
	 * character of the string and <tt>n</tt> is the length of this string.
	 * 
	 * @return a hash code value for this object.
	 */
	@Override
	public int hashCode() {
		// Zero marks "not computed", so a string whose hash really is 0 is recomputed on every
		// call, and a null value returns 0. The seed of 1 differs from String.hashCode: "a" gives
		// 31*1+97 = 128, not 97. This matches AbstractString32.hashCode, so equal strings made
		// only of BMP characters hash alike at either width.
		int h = mHash;
		if ((h == 0) && (mValue != null)) {
			// The hash is seeded with 1.
			h++;
			int off = 0;
			for (int i = 0; i < mValue.length(); i++) {
				h = 31 * h + mValue.charAt(off++);
			}
			mHash = h;
		}
		return h;
	}

	/**
	 * Gets the 16 bit UTF-16 character at specified (zero based) character
	 * position in this Java string.
	 * 
	 * @param index
	 *            The character position to be returned.
	 * 
	 * @return The character at specified position as UTF-16 character.
	 */
	@Override
	public int getChar(int index) {
		return mValue.charAt(index);
	}

	/**
	 * Sets the value of string from the <tt>String</tt> instance.
	 * 
	 * @param value
	 *            The new string value.
	 */
	@Override
	public void setValue(String value) {
		mValue = value;
		// Clear cached hash code since the string value is changing.
		mHash = 0;
	}

	/**
	 * Sets the value of string from the <tt>char</tt> array. This method
	 * assumes that characters in the <tt>chars</tt> are already at the right
	 * order.
	 * 
	 * @param chars
	 *            The array of chars.
	 */
	@Override
	public void setValue(char[] chars) {
		// Builds a new String from the array, so later changes to chars do not show through. A
		// null array throws NullPointerException.
		mValue = new String(chars);
		mHash = 0;
	}

	/**
	 * Gets the <tt>String</tt> instance that represents the Java
	 * <tt>java.lang.String</tt> equivalent of this ASN.1 string.
	 * 
	 * @return The <tt>java.lang.String</tt> on which this ASN.1 string is
	 *         based on.
	 */
	@Override
	public final String stringValue() {
		return mValue;
	}

	/**
	 * Returns the <tt>char</tt> array of the Java string. This method should
	 * be used in conjunction with the <tt>setValue(char[])</tt> method for get/set
	 * operations.
	 * 
	 * @return A <tt>char</tt> array that reside at the character position 0
	 * and has a length equal to the string size.
	 */
	public final char[] charArrayValue() {
		// Returns a fresh array on each call; editing it does not change this string.
		return mValue.toCharArray();
	}

	/**
	 * Returns the number of characters in this Java String that is based on.
	 * 
	 * @see java.lang.String#length
	 */
	@Override
	public int getSize() {
		return mValue.length();
	}

	@Override
	public final boolean equalTo(AbstractString16 other) {
		// Handles identity and a null argument in one test: the same object gives true, and null
		// gives false.
		if ((this == other) || (other == null)) {
			return this == other;
		}
		// Make sure that they both have non-null inner strings. Otherwise,
		// return true if both or neither of them are null.
		if ((mValue == null) || (other.mValue == null)) {
			return (mValue == other.mValue);
		}
		return mValue.equals(other.mValue);
	}

	@Override
	public final boolean equalTo(AbstractString32 other) {
		// Use the helper method on the base class AbstractString that expects
		// a string with 32 bit characters
		return super.string16EqualToString32(this, other);
	}
	
	@Override
	public final int compareTo(AbstractString16 other) {
		if (other == null) {
			throw new NullPointerException();
		}
		// Make sure that they both have non-null inner strings. 
		// Otherwise, return -1 if this is null and other is not null,
		// return 0 if both are null (equality) or return 1 if this is not null 
		// and other is null
		if (mValue == null) {
			return (other.mValue == null) ? 0 : -1;
		}
		else if (other.mValue == null) {
			return 1;
		}
		int result;
		result = mValue.compareTo((other).mValue);
		// String.compareTo returns a difference of UTF-16 units or of lengths; this folds it to
		// -1, 0 or 1.
		return (result == 0) ? 0 : (result < 0) ? -1 : 1;
	}
	
	@Override
	public final int compareTo(AbstractString32 other) {
		// Use the helper method on the base class AbstractString that expects
		// a string with 32 bit characters
		return super.string16CompareToString32(this, other);
	}	
	
	/**
	 * Create a copy with its own copy of the Java string in <tt>mValue</tt>.
	 */
	@Override
	public Object clone() {
		AbstractString16 c = (AbstractString16) super.clone();
		if (mValue != null) {
			// Gives the clone its own string object.
			c.mValue = new String(mValue.toCharArray());
		}
		return c;
	}

	/**
	 * Nulls the inner Java string.
	 */
	@Override
	public void delete() {
		mValue = null;
		mHash = 0;
	}

	@Override
	public void printValue(DataPrinter printer, PrintWriter pw)
			throws Exception {
		printer.print(this, pw);
	}
}

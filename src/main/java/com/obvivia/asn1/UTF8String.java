/*
 * Keeps a UTF8String value as raw UTF-8 bytes: every setter encodes its input into bytes, and
 * every reader decodes them on demand with UTF8Reader, so no decoded form is cached. Encoding
 * setters run two passes, first summing UTF8Writer.charWidth to size the buffer exactly, then
 * writing with UTF8Writer.writeChar, whose return value advances the offset. Encoding failures
 * become IllegalArgumentException. Decoding steps through the buffer using the width given by each
 * lead byte. Comparisons with the 16-bit and 32-bit string kinds first decode this value to a
 * String or a code point array.
 */
package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

import java.io.PrintWriter;
import java.util.Arrays;

/**
 * UTF8String whose value is held as UTF-8 encoded bytes.
 */
public class UTF8String
    extends AbstractString {
    /**
     * The UTF8String value stored as an array of bytes
     */
    protected byte[] mValue;
    /**
     * Default Constructor
     */
    public UTF8String() {
        mValue = new byte[0];
    }

    /**
     * Constructor that accepts an array of bytes
     * @param array
     */
    public UTF8String(byte[] array) {
        setValue(array);
    }

    /**
     * Constructor that accepts a String
     * @param str
     */
    public UTF8String(String str) {
        setValue(str);
    }

    /**
     * Constructor that accepts an array of characters
     * @param charArray
     */
    public UTF8String(char[] charArray) {
        setValue(charArray);
    }

    /**
     * Constructor that accepts an array of 4-byte ints
     * @param intArray
     */
    public UTF8String(int[] intArray) {
        setValue(intArray);
    }

    /**
     * Replaces this objects's value with the indicated bytes.
     * @param newValue
     */
    public void setValue(byte[] newValue) {
        // Stores the array reference as given, so later changes to the caller's array show through
        // this object.
        mValue = newValue;
    }

    /**
     * Sets this item's value to the indicated string.
     * @param newValue
     */
    public final void setValue(String newValue) {
        final int newValueLen = newValue.length();

        if (newValueLen == 0) {
            mValue = new byte[0];
            return;
        }
        int byteLen = 0;

        try {
            // Steps by code point, so a surrogate pair counts as one character with its full width
            // rather than as two.
            for (int i = 0; i < newValueLen;) {
                final int nextChar = newValue.codePointAt(i);
                byteLen += com.obvivia.util.UTF8Writer.charWidth(nextChar);
                i += Character.charCount(nextChar);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        final byte[] newbuf = new byte[byteLen];

        try {
            int offset = 0;

            for (int i = 0; i < newValueLen;) {
                final int nextChar = newValue.codePointAt(i);
                // writeChar returns the number of bytes written, which moves offset to the next
                // free slot.
                offset += com.obvivia.util.UTF8Writer.writeChar(nextChar, offset, newbuf);
                i += Character.charCount(nextChar);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        mValue = newbuf;
        return;
    }

    /**
     * Sets this item's value to an array of characters
     * @param charArray
     */
    public final void setValue(char[] charArray) {
        if (charArray.length == 0) {
            mValue = new byte[0];
            return;
        }
        int byteLen = 0;

        try {
            for (int i = 0; i < charArray.length;) {
                // Character.codePointAt joins a high and a low surrogate in the array into one
                // code point, as the String version does.
                final int nextChar = Character.codePointAt(charArray, i);
                byteLen += com.obvivia.util.UTF8Writer.charWidth(nextChar);
                i += Character.charCount(nextChar);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        final byte[] newbuf = new byte[byteLen];

        try {
            int offset = 0;

            for (int i = 0; i < charArray.length;) {
                final int nextChar = Character.codePointAt(charArray, i);
                offset += com.obvivia.util.UTF8Writer.writeChar(nextChar, offset, newbuf);
                i += Character.charCount(nextChar);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        mValue = newbuf;
        return;
    }

    /**
     * Sets this item's value to an array of 4-byte-int characters
     * @param intArray
     */
    public final void setValue(int[] intArray) {
        if (intArray.length == 0) {
            mValue = new byte[0];
            return;
        }

        int byteLen = 0;

        // Each int is taken as one code point on its own, with no surrogate joining.
        for (int i = 0; i < intArray.length; i++) {
            byteLen += com.obvivia.util.UTF8Writer.charWidth(intArray[i]);
        }

        final byte[] newbuf = new byte[byteLen];
        try {
            int offset = 0;

            for (int i = 0; i < intArray.length; i++) {
                offset += com.obvivia.util.UTF8Writer.writeChar(intArray[i], offset, newbuf);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        mValue = newbuf;
    }

    /**
     * Get the value as a byte array.
     * @return
     */
    public final byte[] byteArrayValue() {
        // Returns the internal array itself, not a copy.
        return mValue;
    }

    /**
     * Get the value as a string.
     * @return
     */
    public final String stringValue() {
        try {
            final int intValue[] = intArrayValue();
            // Code points a Java String cannot hold make this constructor throw
            // IllegalArgumentException, rethrown below as RuntimeException.
            return new String(intValue, 0, intValue.length);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Conversion of the value to the UTF16 is not possible", e);
        }
    }

    public final char[] charArrayValue() {
        return stringValue().toCharArray();
    }

    public final int[] intArrayValue() {
        // Sized to the byte count, an upper bound on the character count because each UTF-8
        // character takes at least one byte; trimmed to intArrayLen at the end.
        final int intArray[] = new int[mValue.length]; 
        int intArrayLen = 0;
        
        int offset = 0;
        try {
	        while (offset < mValue.length) {
	            // The lead byte alone gives the character's byte length; readChar then decodes
	            // that many bytes starting at offset.
	            final int charLen = com.obvivia.util.UTF8Reader.charWidth(mValue[offset]);
	            intArray[intArrayLen++] = com.obvivia.util.UTF8Reader.readChar(mValue, offset, charLen);
	            offset += charLen;
	        }
        } catch (java.io.UTFDataFormatException e) {
            throw new RuntimeException(e);
        }
        return java.util.Arrays.copyOf(intArray, intArrayLen);
    }

    public int getSize() {
        int length = 0;
        int offset = 0;
        try {
	        // Counts characters by hopping from lead byte to lead byte without decoding them.
	        while (offset < mValue.length) {
	            final int charLen = com.obvivia.util.UTF8Reader.charWidth(mValue[offset]);
	            offset += charLen;
	            length++;
	        }
        } catch (java.io.UTFDataFormatException e) {
            throw new RuntimeException(e);
        }
        return length;
    }

    public final int getChar(int index) {
    	int charLen = 0;
    	int byteOffset = 0;
        try {
        	// Walks index + 1 characters so that byteOffset ends just past the wanted one: with
        	// widths 1 then 2 and index 1, byteOffset reaches 3 and the read starts at 3 - 2 = 1
        	// for 2 bytes. An index past the end reads beyond the array and throws
        	// ArrayIndexOutOfBoundsException.
        	for (int i = 0; i <= index; i++) {
	            charLen = com.obvivia.util.UTF8Reader.charWidth(mValue[byteOffset]);
	            byteOffset += charLen;
        	}
	        return com.obvivia.util.UTF8Reader.readChar(mValue, byteOffset - charLen, charLen);
        } catch (java.io.IOException e) {
        	throw new RuntimeException(e);
        }
    }
    
    /**
     * Compares this item to param for equality.  Param is also a variable
     * length byte array, and they are considered equal if all bytes are
     * equal.
     * @param other
     * @return boolean
     */
    public final boolean equalTo(UTF8String other) {
        // A null other is never equal; otherwise bytes are compared one for one, and two null
        // values count as equal.
        return (other == null || mValue == null && other.mValue != null)
        		? false : Arrays.equals(mValue, other.mValue);
    }

    public final boolean equalTo(AbstractString16 other) {
        // Decodes this value to a String and compares it with the other's String value, a full
        // decode on every call.
        return (other == null || mValue == null && other.mValue != null)
        	? false : stringValue().equals(other.mValue);
    }

    public final boolean equalTo(AbstractString32 other) {
        return (other == null || mValue == null && other.mValue != null)
        	? false : Arrays.equals(intArrayValue(), other.intArrayValue());
    }

    public final int compareTo(UTF8String other) {
        if (other == null) {
            throw new NullPointerException();
        }
        // A null value orders before any non-null one, and two nulls are equal.
        if (mValue == null) {
            return (other.mValue == null) ? 0 : -1;
        }
        if (other.mValue == null) {
            return 1;
        }
        // Orders by byte length first; only equal lengths are compared byte by byte, as signed
        // Java bytes, so any byte of 0x80 or above orders before an ASCII byte.
        if (mValue.length != other.mValue.length) {
            return (mValue.length < other.mValue.length) ? -1 : 1;
        }

        for (int i = 0; i < mValue.length; i++) {
            if (mValue[i] != other.mValue[i]) {
                return (mValue[i] < other.mValue[i]) ? -1 : 1;
            }
        }
        return 0;
    }

    public final int compareTo(AbstractString16 other) {
        if (other == null) {
            throw new NullPointerException();
        }
        if (mValue == null) {
            return (other.mValue == null) ? 0 : -1;
        }
        if (other.mValue == null) {
            return 1;
        }

        // String.compareTo orders by UTF-16 units and returns a difference, which is narrowed to
        // -1, 0 or 1 below.
        final int result = stringValue().compareTo(other.mValue);
        if (result == 0) {
            return 0;
        }
        return (result < 0) ? -1 : 1;
    }

    public final int compareTo(AbstractString32 other) {
        if (other == null) {
            throw new NullPointerException();
        }
        if (mValue == null) {
            return (other.mValue == null) ? 0 : -1;
        }
        if (other.mValue == null) {
            return 1;
        }

        final int[] intValue1 = intArrayValue();
        final int[] intValue2 = other.intArrayValue();

        // Same length-first rule, applied to code point counts and then to code point values.
        if (intValue1.length != intValue2.length) {
            return (intValue1.length < intValue2.length) ? -1 : 1;
        }

        for (int i = 0; i < intValue1.length; i++) {
            if (intValue2[i] != intValue1[i]) {
                return (intValue1[i] < intValue2[i]) ? -1 : 1;
            }
        }

        return 0;
    }

    public UTF8String clone() {
        final UTF8String newobj = (UTF8String)super.clone();
        if (mValue != null) {
            // Gives the clone its own copy of the bytes, so the two objects never share the array.
            newobj.mValue = new byte[mValue.length];
            System.arraycopy(mValue, 0, newobj.mValue, 0, mValue.length);
        }
        return newobj;
    }

    public String getTypeName() {
        return "UTF8String";
    }

	/**
     * Print the value 
     * @param printer printer for printing values 
     * @param out output file writer 
     * @throws Exception 
     */
    @Override
    public void printValue(DataPrinter printer, PrintWriter out) throws Exception {
        printer.print(this, out);
    }

    public int hashCode() {
        if (mValue == null) {
            return 0;
        } else {
            // Hashes the decoded code points with h = 31 * h + ch starting from 1, the same
            // formula UTF8String16.hashCode uses, so equal text hashes alike in both kinds; an
            // empty value gives 1, and the hash is recomputed on each call.
            int h = 1;

			try {
	            int i = 0;
	            while (i < mValue.length) {
	                final int charLen = com.obvivia.util.UTF8Reader.charWidth(mValue[i]);
	                final int ch = com.obvivia.util.UTF8Reader.readChar(mValue, i, charLen);
	                h = 31 * h + ch;
	                i += charLen;
	            }
			} catch (java.io.UTFDataFormatException e) {
				throw new RuntimeException(e);
			}

            return h;
        }
    }
}

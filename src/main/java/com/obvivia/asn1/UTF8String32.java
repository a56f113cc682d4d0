/*
 * Keeps a UTF8String value as an array of code points; bytes are decoded once in setValue(byte[])
 * and encoded anew on each byteArrayValue call.
 */
package com.obvivia.asn1;

/**
 * UTF8String whose value is held as an array of UCS-4 code points.
 */
public class UTF8String32
    extends AbstractString32 {
    public UTF8String32() {
    }

    public UTF8String32(final int[] intArray) {
    	setValue(intArray);
    }

    public UTF8String32(final String str) {
    	setValue(str);
    }

    public UTF8String32(final char[] charArray) {
    	setValue(charArray);
    }

    public UTF8String32(final byte[] array) {
    	setValue(array);
    }

    public final byte[] byteArrayValue() {
        // Two passes as in UTF8String: sum the widths to size the buffer exactly, then write;
        // encoding failures come back as RuntimeException.
        int byteLen = 0;
        for (int i = 0; i < mValue.length; i++) {
            byteLen += com.obvivia.util.UTF8Writer.charWidth(mValue[i]);
        }

        final byte[] newbuf = new byte[byteLen];

		try {
	        int offset = 0;
	        for (int i = 0; i < mValue.length; i++) {
	            offset += com.obvivia.util.UTF8Writer.writeChar(mValue[i], offset, newbuf);
	        }
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

        return newbuf;
    }
    
    public final void setValue(final byte[] array) {
    	int intArrayLen = 0;
    	// One int per byte is an upper bound on the code point count; the array is trimmed to
    	// intArrayLen once decoding ends, and malformed input raises IllegalArgumentException.
    	int[] intArray = new int[array.length];
    	int offset = 0;
    	try {
	    	while (offset < array.length) {
	    		final int charLen = com.obvivia.util.UTF8Reader.charWidth(array[offset]);
	    		intArray[intArrayLen++] = com.obvivia.util.UTF8Reader.readChar(
	    				array, offset, charLen);
	            offset += charLen;
	    	}
    	} catch (java.io.UTFDataFormatException e) {
    		throw new IllegalArgumentException(e);
    	}
        mValue = java.util.Arrays.copyOf(intArray, intArrayLen);
    }

    public UTF8String32 clone() {
        return (UTF8String32)super.clone();
    }

    public String getTypeName() {
        return "UTF8String";
    }
}

/*
 * Keeps a UTF8String value as a Java String and counts its surrogate pairs, so that getSize and
 * getChar work in code points rather than UTF-16 units. Every setter funnels into
 * setValue(String), which resets the cached hash and recounts the pairs.
 */
package com.obvivia.asn1;

/**
 * UTF8String whose value is held as a UTF-16 Java string.
 */
public class UTF8String16
    extends AbstractString16 {
    
	private int surrogatePairCount = 0;

    public UTF8String16() {
    }

    public UTF8String16(final byte[] array) {
    	setValue(array);
    }

    public UTF8String16(final String str) {
    	setValue(str);
    }

    public UTF8String16(final char[] charArray) {
    	setValue(charArray);
    }

    public UTF8String16(final int[] intArray) {
    	setValue(intArray);
    }

    public final void setValue(final String newValue) {
    	mValue = newValue;
    	mHash = 0;
    	int length = newValue.length();
    	// UTF-16 length minus code point count is the number of pairs: "a" followed by one
    	// supplementary character has length 3 and 2 code points, giving a count of 1.
    	surrogatePairCount = length - newValue.codePointCount(0, length);
    }

    public final void setValue(final char[] charArray) {
    	setValue(new String(charArray));
    }

    public final void setValue(final byte[] array) {
    	// This String constructor replaces malformed UTF-8 with U+FFFD instead of rejecting it.
    	setValue(new String(array, java.nio.charset.StandardCharsets.UTF_8));
    }
    
    public final void setValue(final int[] intArray) {
    	setValue(new String(intArray, 0, intArray.length));
    }

    public final byte[] byteArrayValue() {
        return mValue.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public final int[] intArrayValue() {
    	int[] res = new int[getSize()];
    	final int length = mValue.length();
    	for (int i = 0, j = 0; i < length; j++) {
    		res[j] = mValue.codePointAt(i);
    		i += Character.charCount(res[j]);
    	}
    	return res;
    }

    public int getSize() { 
    	return mValue.length() - surrogatePairCount;
    }

    public final int getChar(final int index) {
    	// With no pairs, each char is one code point and charAt is direct; otherwise
    	// offsetByCodePoints scans from the start.
    	return (surrogatePairCount == 0) ? mValue.charAt(index) : 
    		mValue.codePointAt(mValue.offsetByCodePoints(0, index));
    }

    public final boolean hasSurrogatePairs() {
    	return surrogatePairCount > 0;
    }

    public UTF8String16 clone() {
        return (UTF8String16)super.clone();
    }

    public String getTypeName() {
        return "UTF8String";
    }

	@Override
    public int hashCode() {
    	int h = mHash;
        if (h == 0 && mValue != null) {
            // Zero marks the hash as not yet computed; the sum starts at 1 to match
            // UTF8String.hashCode, and a result that still comes out 0 is recomputed on the next
            // call.
            h++;
            for (int i = 0, sp = 0; i < mValue.length(); i += Character.charCount(sp)) {
      			sp = mValue.codePointAt(i);
       			h = 31 * h + sp;
            }
    		mHash = h;
        }
        return h;
    }
}

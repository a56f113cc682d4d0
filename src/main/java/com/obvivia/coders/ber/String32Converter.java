/*
 * Rebuilds 32-bit values from bytes written one at a time, four bytes per value with the first
 * most significant; capacity is the constructor's length and toIntArray returns the internal array
 * itself.
 */
package com.obvivia.coders.ber;

import java.io.IOException;
import java.io.OutputStream;

public class String32Converter extends OutputStream {

    protected int[] mChars;
    protected int mBytes = 0;
    protected int mCount = 0;
    protected int mNextChar = 0;

    public String32Converter(int len) {
        mChars = new int[len];
        mBytes = 0;
        mCount = 0;
        mNextChar = 0;
    }

    public void write(int b) throws IOException {
        if (mCount == mChars.length) {
            throw new IOException(
                    "Invalid encoding of the UniversalString: number of contents octets is not multiple of 4");
        }
        mNextChar <<= 8;
        mNextChar |= (b & 0xFF);
        // After a fourth byte the value is stored and reset, so bytes 00 01 F6 00 give 0x0001F600.
        if ((mBytes & 3) != 3) {
            mBytes++;
        } else {
            mChars[mCount++] = mNextChar;
            mNextChar = 0;
            mBytes++;
        }
    }

    public int[] toIntArray() {
        return mChars;
    }
}

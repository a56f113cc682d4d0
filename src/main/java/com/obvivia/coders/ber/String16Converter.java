/*
 * Rebuilds chars from bytes written one at a time, two bytes per char with the first as the high
 * octet; the constructor's length fixes capacity and toString returns the whole char array.
 */
package com.obvivia.coders.ber;

import java.io.IOException;
import java.io.OutputStream;

public class String16Converter extends OutputStream {

    protected char[] mChars;
    protected int mBytes = 0;
    protected int mCount = 0;
    protected int mNextChar = 0;

    public String16Converter(int len) {
        mChars = new char[len];
        mBytes = 0;
        mCount = 0;
    }

    public void write(int b) throws IOException {
        if (mCount == mChars.length) {
            throw new IOException(
                    "Invalid encoding of the BMPString: number of contents octets is not multiple of 2");
        }
        if ((mBytes & 1) == 0) {
            mNextChar = b;
            mBytes++;
        } else {
            // The cast to char keeps the low 16 bits, so bytes 0x00 then 0x41 yield 'A'.
            mNextChar <<= 8;
            mNextChar |= (b & 0xFF);
            mChars[mCount++] = (char) mNextChar;
            mBytes++;
        }
    }

    public String toString() {
        return new String(mChars);
    }
}

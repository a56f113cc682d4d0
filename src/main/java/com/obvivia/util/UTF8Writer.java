/*
 * Encodes one UCS4 code point as UTF-8 into a caller's byte array, using the 1 to 6 byte forms,
 * and reports how many bytes it wrote. charWidth follows the same ranges and returns the width
 * writeChar would produce, or -1 for the inputs writeChar rejects. writeChar never checks the
 * array's length, so a caller can size the buffer with charWidth first.
 */
package com.obvivia.util;

import com.obvivia.coders.EncoderException;

public abstract class UTF8Writer 
{
    /**
     * writeChar()
     *      Write a decoded Unicode value (UCS4) into the buffer as UTF8.
     *
     */
    public static int writeChar(int code, int offset, byte[] buffer) throws EncoderException
    {
        // Byte count returned to the caller, which advances its offset by this amount.
        int cnt;
        
        if (code > 0x7f)
        {
            // Example: 0x20AC is above 0x7ff and outside the rejected ranges, so it is written as
            // E2 82 AC.
            if (code > 0x7ff)
            {
                // surrogates and 0xfffe/0xffff are rejected; values above 0xffff take 4 to 6 bytes
                if (!(code >= 0xd800 && (code <= 0xdfff || code >= 0xfffe)))
                    cnt = 3;
                else if (code  > 0xffff)
                {

                    // Values above 21 bits need the 5 or 6 byte forms, with lead bytes 0xf8 or
                    // 0xfc.
                    if (code > 0x1fffff)
                    {
                        if (code > 0x03ffffff)
                        {
                            cnt = 6;
                            // code is positive here, so code >> 30 is 0 or 1 and the lead byte is
                            // 0xfc or 0xfd.
                            buffer[offset] = (byte)(0xfc | code >> 30);
                            buffer[offset + 1] = (byte)(0x80 | (code >> 24) & 0x3f);
                            buffer[offset + 2] = (byte)(0x80 | (code >> 18) & 0x3f);
                            buffer[offset + 3] = (byte)(0x80 | (code >> 12) & 0x3f);
                            buffer[offset + 4] = (byte)(0x80 | (code >> 6) & 0x3f);
                            buffer[offset + 5] = (byte)(0x80 | code & 0x3f);
                        }
                        else
                        {
                            cnt = 5;
                            buffer[offset] = (byte)(0xf8 | code >> 24);
                            buffer[offset + 1] = (byte)(0x80 | (code >> 18) & 0x3f);
                            buffer[offset + 2] = (byte)(0x80 | (code >> 12) & 0x3f);
                            buffer[offset + 3] = (byte)(0x80 | (code >> 6) & 0x3f);
                            buffer[offset + 4] = (byte)(0x80 | code & 0x3f);
                        }
                    }
                    else
                    {
                        cnt = 4;
                        // Example: 0x1F600 gives F0 9F 98 80.
                        buffer[offset] = (byte)(0xf0 | code >> 18);
                        buffer[offset + 1] = (byte)(0x80 | (code >> 12) & 0x3f);
                        buffer[offset + 2] = (byte)(0x80 | (code >> 6) & 0x3f);
                        buffer[offset + 3] = (byte)(0x80 | code & 0x3f);
                    }
                }
                else
                    throw new EncoderException(ExceptionDescriptor._UTF8_bad_conversion, null);
    
                // Only the 3-byte case is written here; the 4 to 6 byte branches have already
                // filled the buffer.
                if (cnt == 3)
                {
                    buffer[offset] = (byte)(0xe0 | code >> 12);
                    buffer[offset + 1] = (byte)(0x80 | (code >> 6) & 0x3f);
                    buffer[offset + 2] = (byte)(0x80 | code & 0x3f);
                }
            }
            else
            {
                // Example: 0xE9 gives C3 A9.
                buffer[offset] = (byte)(0xc0 | code >> 6);
                buffer[offset + 1] = (byte)(0x80 | code & 0x3f);
                cnt = 2;
            }
        }
        else if (code < 0)
            throw new EncoderException(ExceptionDescriptor._UTF8_bad_conversion, null);
        else
        {
            buffer[offset] = (byte)code;
            cnt = 1;
        }
        // Both rejections throw before any byte is stored, so a failed call leaves the buffer
        // untouched.
        return cnt;
    }

    /**
     * charWidth()
     *      Determine how many bytes the given Unicode value will occupy in UTF8.
     *
     */
    public static int charWidth(int code)
    {
        // Each return value matches the count writeChar would return for the same input.
        if (code > 0x7f)
        {
            if (code <= 0x7ff)
                return 2;
            else if (!(code >= 0xd800 && (code <= 0xdfff || code >= 0xfffe)))
                return 3;
            else if (code <= 0xffff)
                return -1;
            else if (code <= 0x1fffff)
                return 4;
            else if (code <= 0x03ffffff)
                return 5;
            else
                return 6;
        }
        else if (code < 0)
            return -1;
        else
            return 1;
    }
}

/*
 * Encodes and decodes UTF8String values under PER as an octet string through PerOctets, either
 * from a Java String (the 2 variants) or from an int array of code points (the 4 variants).
 * Encoding builds the UTF-8 bytes first and hands the whole array to PerOctets.encode. Decoding
 * reads the whole octet string first, then converts it in two passes: one counts characters by
 * lead-byte width and the other reads them.
 */
package com.obvivia.coders.per;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.UTF8Reader;
import com.obvivia.util.UTF8Writer;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;

public class PerUTF8
{
    public static int encode2(PerCoder perCoder, String s, OutputBitStream outputStream)
        throws EncoderException, IOException
    {
        byte[] bytes;

        int streamOffset = 0;

        // getBytes sizes the buffer. The loop then rewrites it from offset 0, one code point at a
        // time, with UTF8Writer.writeChar; codePointAt reads a surrogate pair as one code point
        // and charCount steps past both chars.
        bytes = s.getBytes(StandardCharsets.UTF_8);

        //Adjust bytes array to encode UCS-2 surrogate pairs.
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i)))
        {
            int codePoint = s.codePointAt(i);

            int writtenBytes = UTF8Writer.writeChar(codePoint, streamOffset, bytes);

            streamOffset += writtenBytes;
        }

        return PerOctets.encode(perCoder, bytes, outputStream);
    }

    public static int encode4(PerCoder perCoder, int[] s, OutputBitStream outputStream)
        throws EncoderException, IOException
    {
        byte[] bytes;

        int nBytes = 0;

        int length = s.length;

        //determine length in bytes
        for (int i = 0; i < length; ++i)
        {
            // The first pass sizes the array exactly and fails at the first code point UTF8Writer
            // cannot encode, reporting its index.
            int charLength = UTF8Writer.charWidth(s[i]);
            if (charLength < 0)
            {
                 throw new EncoderException(ExceptionDescriptor._UTF8_bad_conversion,
                    null, "at position " + i);
            }
            nBytes += charLength;
        }

        int streamOffset = 0;

        bytes = new byte[nBytes];

        for (int i = 0; i < length; ++i)
        {
            int writtenBytes = UTF8Writer.writeChar(s[i], streamOffset, bytes);
            streamOffset += writtenBytes;
        }

        return PerOctets.encode(perCoder, bytes, outputStream);
    }

    public static String decode2(PerCoder perCoder, InputBitStream inputStream)
        throws DecoderException, IOException
    {
        byte[] bytes = PerOctets.decode(perCoder, inputStream, -1);

        if (perCoder.isStrictCodingEnabled())
        {
            // Strict mode validates the byte sequence before any conversion.
            UTF8Reader.validateUTF8(bytes);
        }

        int streamOffset = 0;

        //Count UCS-2 UTF-8 characters
        int count = 0;
        int numBytes = bytes.length;

        // The counting pass steps by the width each lead byte announces. Example: bytes 41 C3 A9
        // give widths 1 and 2, a count of 2, and an ending offset of 3.
        while (streamOffset < numBytes)
        {
            streamOffset += UTF8Reader.charWidth(bytes[streamOffset]);
            count++;
        }

        // An offset past the end means the last character's width ran beyond the data.
        if (streamOffset != numBytes)
        {
            throw new UTFDataFormatException("incomplete UTF-8 character");
        }

        int[] chars = new int[count];
        streamOffset = 0;

        for (int i = 0; i < count; ++i)
        {
            int charLength = UTF8Reader.charWidth(bytes[streamOffset]);
            int codePoint = UTF8Reader.readChar(bytes, streamOffset, charLength);
            // new String(int[]...) turns supplementary code points into surrogate pairs.
            if (codePoint < 0 || codePoint > Character.MAX_CODE_POINT)
            {
                // Code points outside 0 to 0x10FFFF cannot go into a Java String and are rejected.
                throw new UTFDataFormatException("character is too big for UCS-2");
            }

            chars[i] = codePoint;
            streamOffset += charLength;
        }

        return new String(chars, 0, chars.length);
    }

    public static int[] decode4(PerCoder perCoder, InputBitStream inputStream)
        throws DecoderException, IOException
    {
        byte[] bytes = PerOctets.decode(perCoder, inputStream, -1);

        if (perCoder.isStrictCodingEnabled())
        {
            UTF8Reader.validateUTF8(bytes);
        }

        // Takes the same two passes as decode2 but keeps the code points as ints, without the
        // range check.
        int streamOffset = 0;

        int count = 0;
        int numBytes = bytes.length;

        while (streamOffset < numBytes)
        {
            streamOffset += UTF8Reader.charWidth(bytes[streamOffset]);
            count++;
        }

        if (streamOffset != numBytes)
        {
            throw new UTFDataFormatException("incomplete UTF-8 character");
        }

        int[] chars = new int[count];
        streamOffset = 0;

        for (int i = 0; i < count; i++)
        {
            int charLength = UTF8Reader.charWidth(bytes[streamOffset]);
            int codePoint = UTF8Reader.readChar(bytes, streamOffset, charLength);

            chars[i] = codePoint;
            streamOffset += charLength;
        }

        return chars;
    }

    public static void skip2(PerCoder perCoder, InputBitStream inputStream)
        throws DecoderException, IOException
    {
        // Both skip variants pass over the octet string without reading characters, using the same
        // -1 argument that the decode methods pass to PerOctets.
        PerOctets.skip(perCoder, inputStream, -1);
    }

    public static void skip4(PerCoder perCoder, InputBitStream inputStream)
        throws DecoderException, IOException
    {
        PerOctets.skip(perCoder, inputStream, -1);
    }
}

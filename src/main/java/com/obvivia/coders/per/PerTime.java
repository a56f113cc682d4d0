/*
 * Writes, reads and skips time values as character strings under PER. The layout is a length
 * determinant counting characters, byte alignment when at least one character follows, then each
 * character as 8 bits in aligned mode or 7 bits otherwise. encodeTime, decodeTime and skipTime
 * take the same steps in the same order, so a layout change must be made in all three.
 * validateTime range-checks the fields of an AbstractTime, and PerUTCTime calls it around encoding
 * and decoding.
 */
package com.obvivia.coders.per;

import com.obvivia.asn1.AbstractTime;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * Encoding and decoding of Time subtypes
 */

public class PerTime
{

    /**
     * Returns the number of bits written: the length determinant, plus any alignment padding, plus
     * nOctets × 8 or × 7. Example: an 11-character string in aligned mode adds 88 bits of text.
     */
    public static int encodeTime(PerCoder perCoder, String s, OutputBitStream outputStream)
        throws EncoderException
    {
        int nEncodedBits;

        try
        {
            int nOctets = s.length();

            nEncodedBits = perCoder.encodeLengthDeterminant(nOctets, outputStream);

            if (nOctets > 0)
            {
                nEncodedBits += perCoder.align(outputStream);
            }

            // The character width depends only on the coder's alignment mode, not on the
            // characters in the string.
            int numBits = perCoder.isAligned() ? 8 : 7;

            if (numBits == 8)
            {
                for (int i = 0; i < nOctets; ++i)
                {
                    char ch = s.charAt(i);
                    outputStream.write(ch);
                }
            }
            else    //7-bit character set
            {
                for (int i = 0; i < nOctets; ++i)
                {
                    char ch = s.charAt(i);
                    outputStream.writeBits(ch, 7);
                }
            }

            nEncodedBits += nOctets * numBits;

        }
        catch (Exception e)
        {
            throw EncoderException.wrapException(e);
        }
        return nEncodedBits;
    }

    public static String decodeTime(PerCoder perCoder, InputBitStream inputStream)
        throws DecoderException
    {
        char[] cArray;

        try
        {
            int nOctets = perCoder.decodeLengthDeterminant(inputStream, -1);

            if (perCoder.moreFragments())
            {
                throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");
            }

            // The array is sized from the decoded length before any character is read; an empty
            // string gives a zero-length array and no alignment.
            cArray = new char[nOctets];

            if (nOctets > 0)
            {
                perCoder.align(inputStream);
            }

            int numBits = perCoder.isAligned() ? 8 : 7;

            if (numBits == 8)
            {
                for (int i = 0; i < nOctets; ++i)
                {
                    // Each octet becomes the char with the same numeric value.
                    cArray[i] = (char) inputStream.read();
                }
            }
            else    //7-bit character set
            {
                for (int i = 0; i < nOctets; ++i)
                {
                    cArray[i] = (char) inputStream.readBits(7);
                }
            }
        }
        catch (Exception e)
        {
            throw DecoderException.wrapException(e);
        }
        return new String(cArray);
    }

    public static void skipTime(PerCoder perCoder, InputBitStream inputStream)
        throws DecoderException
    {
        try
        {
            int nOctets = perCoder.decodeLengthDeterminant(inputStream, -1);

            if (perCoder.moreFragments())
            {
                throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");
            }

            if (nOctets > 0)
            {
                perCoder.align(inputStream);
            }

            int numBits = perCoder.isAligned() ? 8 : 7;

            if (numBits == 8)
            {
                // Aligned characters are whole octets and can be skipped together; 7-bit
                // characters are skipped one at a time.
                inputStream.skip(nOctets);
            }
            else    //7-bit character set
            {
                for (int i = 0; i < nOctets; ++i)
                {
                    inputStream.skipBits(7);
                }
            }
        }
        catch (Exception e)
        {
            throw DecoderException.wrapException(e);
        }
    }

    /**
     * Checks each field on its own: day 31 is accepted for any month, seconds stop at 59, and the
     * year is not checked. Returns true, or throws at the first field out of range with that field
     * named in the message.
     */
    public static boolean validateTime(AbstractTime aTime)
        throws BadTimeValueException
    {
        int v = aTime.getMonth();
        if (!(1 <= v && v <= 12))
        {
            throw new BadTimeValueException("Month = " + v);
        }

        v = aTime.getDay();
        if (!(1 <= v && v <= 31))
        {
            throw new BadTimeValueException("Day = " + v);
        }

        v = aTime.getHour();
        if (!(0 <= v && v <= 23))
        {
            throw new BadTimeValueException("Hour = " + v);
        }

        v = aTime.getMinute();
        if (!(0 <= v && v <= 59))
        {
            throw new BadTimeValueException("Minute = " + v);
        }

        v = aTime.getSecond();
        if (!(0 <= v && v <= 59))
        {
            throw new BadTimeValueException("Second = " + v);
        }
        return true;
    }
}

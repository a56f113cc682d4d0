/*
 * Decodes an ASN.1 REAL from a PER bit stream, or skips one. decode reads a length determinant,
 * byte-aligns, reads the first contents octet and picks a path: length 0 means zero, a one-octet
 * body carries a special value, and longer bodies go to decodeBinaryReal or decodeDecimalReal.
 * decodeBinaryReal builds an exponent and a mantissa from the octets and hands them to ldexp,
 * which scales the mantissa by a power of two by editing the IEEE 754 bit layout of a double.
 * Strict coding on the PerCoder adds checks that the encoding is in minimal, normalized form.
 */
package com.obvivia.coders.per;

import com.obvivia.asn1.AbstractReal;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.NRxReal;

import java.io.IOException;

public abstract class PerReal
{
    /**
     * Masks and exact values for the first contents octet: bit 0x80 selects binary form, 0xC0
     * additionally marks a negative binary value, and 0x40 to 0x43 are the one-octet special
     * values tested in decode.
     */
    protected static final int cREAL_POS = 0x80;
    protected static final int cREAL_NEG = 0xC0;
    protected static final int cREAL_PLUS_INFINITY = 0x40;
    protected static final int cREAL_MINUS_INFINITY = 0x41;
    protected static final int cREAL_NOT_A_NUMBER = 0x42;
    protected static final int cREAL_MINUS_ZERO = 0x43;
    /**
     * Powers of two that ldexp uses to lift subnormal inputs into the normal range and to scale
     * subnormal results back down.
     */
    protected static final double cTWO54 = 18014398509481984.0; //2^54
    protected static final double cTWOM54 = 5.5511151231257827021181583404541015625e-17; //2^(-54)

    public static AbstractReal decode(PerCoder perCoder, InputBitStream inputStream, AbstractReal aReal)
        throws DecoderException
    {
        try
        {
            // The length counts the type octet plus the body; a fragmented length is rejected
            // because the body is read here in one piece.
            int length = perCoder.decodeLengthDeterminant(inputStream, -1);

            if (perCoder.moreFragments())
            {
                throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");
            }

            if (length > 0)
            {
                // Alignment happens only when there is a body, so an empty REAL consumes nothing
                // past its length determinant.
                perCoder.align(inputStream);

                int realType = inputStream.read();

                // The pre-decrement leaves length as the count of octets after the type octet,
                // which is what both helpers read. Example: length 3 means one type octet and two
                // more.
                if (--length > 0)
                {
                    // Any type octet with bit 0x80 set is binary, whatever its sign, base, scale
                    // and exponent-length bits.
                    if ((realType & cREAL_POS) != 0)
                    {
                        // Binary encoding
                        aReal.setValue(decodeBinaryReal(perCoder, inputStream, length, realType));
                    }
                    else if ((0 < realType) && (realType <= 3))
                    {
                        //decimal encoding
                        String nrString = decodeDecimalReal(perCoder, inputStream, length, realType);

                        aReal.setValue(nrString);
                    }
                    else if ((realType == cREAL_PLUS_INFINITY) || (realType == cREAL_MINUS_INFINITY) ||
                            (realType == cREAL_NOT_A_NUMBER) || (realType == cREAL_MINUS_ZERO))
                    {
                        // Special-value codes are valid only as a one-octet body, so trailing
                        // octets make the encoding invalid.
                        throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                    }
                    else
                    {
                        throw new DecoderException(ExceptionDescriptor._undef_enc, null);
                    }
                }
                else if (realType == cREAL_PLUS_INFINITY)
                {
                    // With a single octet only the four special values are accepted; a binary or
                    // decimal type octet with nothing after it has no mantissa or digits and is
                    // rejected below.
                    aReal.setValue(Double.POSITIVE_INFINITY);
                }
                else if (realType == cREAL_MINUS_INFINITY)
                {
                    aReal.setValue(Double.NEGATIVE_INFINITY);
                }
                else if (realType == cREAL_NOT_A_NUMBER)
                {
                    aReal.setValue(Double.NaN);
                }
                else if (realType == cREAL_MINUS_ZERO)
                {
                    aReal.setValue(-0.0);
                }
                else if ((realType & cREAL_POS) != 0)
                {
                    throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                }
                else if ((0 < realType) && (realType <= 3))
                {
                    throw new DecoderException(ExceptionDescriptor._no_dec_dig, null);
                }
                else
                {
                    throw new DecoderException(ExceptionDescriptor._undef_enc, null);
                }
            }
            else
            {
                // A zero-length body encodes plus zero.
                aReal.setValue(0.0);
            }

            return aReal;
        }
        catch (Exception e)
        {
            // Every failure, including the DecoderExceptions thrown above, passes through
            // wrapException.
            throw DecoderException.wrapException(e);
        }
    }

    public static void skip(PerCoder perCoder, InputBitStream inputStream)
        throws DecoderException
    {
        try
        {
            int length = perCoder.decodeLengthDeterminant(inputStream, -1);
            
            if (perCoder.moreFragments())
            {
                throw new DecoderException(ExceptionDescriptor._inval_enc, null, "unexpected fragmentation");
            }
            
            if (length > 0)
            {
                // Only the length determinant is read and checked; the body, type octet included,
                // is passed over without being read.
                perCoder.align(inputStream);
                inputStream.skip(length);
            }
        }
        catch (Exception e)
        {
            throw DecoderException.wrapException(e);
        }
    }
    
    /**
     * Reads the length octets that follow the type octet, exponent first and then mantissa, and
     * returns ±mantissa × 2^exponent. In realType, bits 0x03 hold the exponent-length code, bits
     * 0x30 the base code, and bits 0x0c a scale factor F that is added to the exponent.
     */
    protected static double decodeBinaryReal(PerCoder perCoder, InputBitStream inputStream, int length,
        int realType)
            throws DecoderException, IOException
    {
        int exponentLength = realType & 0x03;
        int originalExponentLength = exponentLength;
        int base = (realType & 0x30) >> 4;
        double mantissa = 0.0;
        double aValue;

        if (perCoder.isStrictCodingEnabled() && base > 0)
        {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null, "base is not 2");
        }

        // Codes 0 to 2 mean one to three exponent octets; code 3 means the count is in the next
        // octet, which is taken out of the remaining length. Example: realType 0x81 gives two
        // exponent octets.
        if (exponentLength < 3)
        {
            ++exponentLength;
        }
        else
        {
            exponentLength = inputStream.read();
            --length;
        }

        // The exponent octets must fit inside the body. A count of 0 read in the long form falls
        // through to the throw in the final else branch.
        if (exponentLength > length)
        {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null);
        }

        if (exponentLength != 0)
        {
            boolean longExponentEncoding = false;

            int firstOctet = inputStream.read();
            length = length - exponentLength;

            boolean negative = ((firstOctet & 0x80) != 0);
            // The first octet is sign-extended, so 0xFF gives -1; later octets are appended
            // big-endian.
            int exponent = negative ? (firstOctet - 256) : firstOctet;

            if (exponentLength > 1)
            {
                exponent = (exponent << 8) + inputStream.read();

                // Loops while the value so far still fits in a signed byte, which means the
                // leading octet was redundant. Each step consumes one more octet and lowers
                // exponentLength. Example: octets 00 05 give 5, set the flag and break with
                // exponentLength 1. Octets 01 02 03 give 258 and leave at once, and the for loop
                // below reads the third octet.
                while ((exponentLength - 1) > 0)
                {
                    if ((-128 <= exponent) && (exponent < 128))
                    {
                        longExponentEncoding = true;

                        if (--exponentLength == 1)
                        {
                            break;
                        }

                        exponent = (exponent << 8) + inputStream.read();
                    }
                    else
                        break;

                } //end while

                // Redundant leading exponent octets are an error unless relaxed decoding is
                // enabled.
                if (longExponentEncoding && (!perCoder.relaxedDecodingEnabled()))
                {
                    throw new DecoderException(ExceptionDescriptor._exp_long_nec, null);
                }

                // Starting at 2 accounts for the two octets already read, so an exponentLength of
                // 3 reads exactly one more.
                for (int i = 2; i < exponentLength; ++i)
                {
                    exponent = (exponent << 8) + inputStream.read();
                }
            }

            // Base codes 1 and 2 become shifts of 3 and 4, which turn a base-8 or base-16 exponent
            // into a base-2 one. Code 0 keeps base 2 with no shift, and code 3 is undefined.
            switch (base)
            {
                case 3:
                {
                    throw new DecoderException(ExceptionDescriptor._undef_enc, null);
                }
                case 1:
                case 2:
                {
                    base += 2;
                } //intentional fall-through!
                case 0:
                {
                    // Exponents longer than four octets are refused so that the value fits in an
                    // int.
                    if (exponentLength > 4)
                    {
                        throw new DecoderException(ExceptionDescriptor._exp_too_long, null);
                    }
                    if (base != 0)
                    {
                        // Shifting left and back recovers the exponent only if no bits were lost;
                        // otherwise the scaled exponent would overflow an int. Example: 0x08000000
                        // shifted by 4 turns negative and fails the test.
                        int testNormalize = (exponent << base) >> base;
                        if (testNormalize != exponent)
                        {
                            throw new DecoderException(ExceptionDescriptor._exp_too_long, null);
                        }
                        else
                        {
                            exponent = exponent << base;
                        }
                    }
                    break;
                }
            } //end switch(base)

            // F (0 to 3) is added after the base conversion because it scales the mantissa by 2^F.
            exponent += ((realType & 0x0c) >> 2);

            if (perCoder.isStrictCodingEnabled() && ((realType & 0x0c) >> 2) > 0)
            {
                throw new DecoderException(ExceptionDescriptor._inval_enc, null, "scale is not 0");
            }

            // In strict mode the raw exponent-length code from realType must not exceed what
            // numOctets reports for the final exponent.
            if (perCoder.isStrictCodingEnabled() && originalExponentLength > perCoder.numOctets(exponent))
            {
                throw new DecoderException(ExceptionDescriptor._inval_enc, null, "exponent wrongly uses long form");
            }

            int originalLength = length;
            // Accumulates the mantissa big-endian in a double, so octets 01 00 give 256. Beyond
            // 2^53, double arithmetic rounds away the low bits.
            while (length > 0)
            {
                // In strict mode the last octet must be odd unless the mantissa is zero, so that
                // no trailing zero bits are left for the exponent to absorb.
                if (perCoder.isStrictCodingEnabled() && length == 1)
                {
                    int lastOctet = inputStream.read(); //special check for low order mantissa bit

                    mantissa = (mantissa * 256.0) + lastOctet;
                    if (((mantissa != 0.0) && ((lastOctet & 1) == 0)))
                    {
                        throw new DecoderException(ExceptionDescriptor._inval_enc, null,
                            "mantissa is not normalized (is even)");
                    }
                }
                else
                {
                    mantissa = (mantissa * 256.0) + inputStream.read();
                }
                --length;
            }

            // Strict mode also rejects leading zero mantissa octets by comparing the octet count
            // read with numOctets of the value cast to long.
            if (perCoder.isStrictCodingEnabled() && originalLength > perCoder.numOctets((long)mantissa))
            {
                throw new DecoderException(ExceptionDescriptor._inval_enc, null, "mantissa is not encoded " +
                    "into the minimal number of octets");
            }

            // Example: mantissa 3 and exponent 1 give 6.0; with type octet 0xC0 the sign test
            // below then yields -6.0.
            aValue = ldexp(mantissa, exponent);

            if ((realType & cREAL_NEG) == cREAL_NEG)
            {
                aValue = -aValue;
            }
        }
        else
        {
            // This branch is reached only when the long form gives an exponent count of 0.
            throw new DecoderException(ExceptionDescriptor._inval_enc, null);
        }

        return aValue;
    }

    /**
     * Reads length octets as characters and checks them with NRxReal against the NR form that
     * realType names. Returns the text with a ',' decimal mark replaced by '.'.
     */
    protected static String decodeDecimalReal(PerCoder perCoder, InputBitStream inputStream, int length,
        int realType)
            throws DecoderException, IOException
    {
        StringBuilder numStringBuilder = new StringBuilder(length);

        for (int i = 0; i < length; ++i)
        {
            // Each octet becomes the char with the same numeric value.
            numStringBuilder.append((char) inputStream.read());
        }

        String nrString = numStringBuilder.toString();

        NRxReal nrxReal = new NRxReal(nrString, perCoder.isStrictCodingEnabled());

        if (!nrxReal.hasDigits())
        {
            throw new DecoderException(ExceptionDescriptor._no_dec_dig, null);
        }

        // A decimal zero is refused because zero has its own empty encoding in decode.
        if (nrxReal.isZero())
        {
            throw new DecoderException(ExceptionDescriptor._real_long_zero, null);
        }

        int nrxType = nrxReal.getFormat();

        if (nrxType == NRxReal.cNR3 && !nrxReal.hasExpDigits()) //must have exp digits
        {
            throw new DecoderException(ExceptionDescriptor._no_exp_dig, null);
        }

        // A mismatch is reported under the form the type octet claimed, quoting the received text.
        if (realType != nrxType)
        {
            switch (realType)
            {
                case NRxReal.cNR1:
                {
                    throw new DecoderException(ExceptionDescriptor._inval_nr1, null, "\"" + nrString + "\"");
                }
                case NRxReal.cNR2:
                {
                    throw new DecoderException(ExceptionDescriptor._inval_nr2, null, "\"" + nrString + "\"");
                }
                case NRxReal.cNR3:
                {
                    throw new DecoderException(ExceptionDescriptor._inval_nr3, null, "\"" + nrString + "\"");
                }
            }
        }

        // Strict mode accepts only NR3: NR1 and NR2 are refused even when the text matches them.
        if (perCoder.isStrictCodingEnabled())
        {
            switch (realType)
            {
                case NRxReal.cNR1:
                {
                    throw new DecoderException(ExceptionDescriptor._inval_nr1, null, "NR1 is wrongly used");
                }
                case NRxReal.cNR2:
                {
                    throw new DecoderException(ExceptionDescriptor._inval_nr2, null, "NR2 is wrongly used");
                }
            }
        }

        //If present, a "," decimal mark is replaced by the "." full stop (period) character

        if (nrxReal.hasDecimalMark())
        {
            // NRxReal gives the position within the same text that numStringBuilder still holds,
            // so the index lines up.
            int dmPosition = nrxReal.getDecimalMarkPosition();
            char decimalMark = numStringBuilder.charAt(dmPosition);

            if (decimalMark == ',')
            {
                numStringBuilder.setCharAt(dmPosition, '.');
            }
        }

        return numStringBuilder.toString();
    }

    /**
     * Returns num × 2^exp by rewriting the 11-bit exponent field of the double instead of
     * multiplying. Example: 3.0 has biased exponent 1024; with exp 1 the field becomes 1025,
     * giving 6.0.
     */
    protected static double ldexp(double num, int exp)
        throws DecoderException
    {
        double aValue;

        // If num is an infinity, it is returned, without change of sign. If num
        //is a zero, it is returned, without change of sign.

        if (Double.isInfinite(num) || (num == 0.0))
        {
            aValue = num;
            return aValue;
        }

        // q = the biased binary exponent;
        // f = the binary mantissa;

        long v = Double.doubleToLongBits(num);

        long q = (v & 0x7ff0000000000000L) >> 52;
        long f = v & 0x000fffffffffffffL;

        // A zero exponent field with a non-zero fraction is subnormal. Scaling by 2^54 normalizes
        // it, q is lowered by 54 to match, and v now holds the scaled bits.
        if (q == 0)
        {
            if (f != 0)
            {
                num = num * cTWO54; //2^54;

                v = Double.doubleToLongBits(num);

                q = ((v & 0x7ff0000000000000L) >> 52) - 54;
            }
            else
            {
                return num; //this is obviously the zero value
            }
        }

        // Infinities have already returned, so an all-ones field here is NaN, and it is reported
        // as too large.
        if (q == 0x7ff)
        {
            throw new DecoderException(ExceptionDescriptor._real_too_large, null);
        }

        q += exp;

        // 0x7fe is the largest finite biased exponent; anything larger would overflow.
        if (q > 0x7fe)
        {
            throw new DecoderException(ExceptionDescriptor._real_too_large, null);
        }
        if (q > 0)
        {
            long temp = v;

            temp &= 0x800fffffffffffffL; //keep sign and mantissa
            temp |= (q << 52); //insert appropriate exponent

            aValue = Double.longBitsToDouble(temp);
            return aValue;
        }
        // A biased exponent of -54 or lower raises the same too-large error instead of
        // underflowing to zero.
        if (q <= -54)
        {
            throw new DecoderException(ExceptionDescriptor._real_too_large, null);
        }

        // Otherwise the result is subnormal. It is built 54 binary places higher, where it is
        // normal, and then multiplied by 2^-54 so the hardware rounds it. Example: q = -10 is
        // stored as 44 and then scaled down.
        q += 54;
        long temp = v;

        temp &= 0x800fffffffffffffL; //keep sign and mantissa
        temp |= (q << 52); //insert appropriate exponent

        aValue = Double.longBitsToDouble(temp);

        aValue = aValue * cTWOM54; //2^(-54);

        return aValue;
    }
}

/*
 * Encodes an AbstractReal in decimal form for PER, returning the number of bits written. Minus
 * zero, NaN and the two infinities each get a length of 1, alignment and one code octet. Zero gets
 * only a length of 0. Any other value goes through toCanonicNR3 and is written as a length, the
 * aligned 0x03 form octet and one octet per character of the NR3 string. Any exception raised
 * inside encode, including its own EncoderExceptions, is passed through
 * EncoderException.wrapException.
 */
package com.obvivia.coders.per;

import com.obvivia.asn1.AbstractReal;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.NRxReal;

/**
 * Class for encoding decimal real values according PER (X.691 standard). The actual
 * encoding and fragmented processing is done by the <b>encode()</b> method. Contrary
 * to other PER classes, the PerDecimalReal class does not implement the Coder interface.
 */
public class PerDecimalReal extends PerReal
{
    /** 0x03 indicates NR3 form */
    protected static final int cDECIMAL_NR3      = 0x03;

    public PerDecimalReal() { super(); }

    /**
     * The returned count includes the length determinant and any alignment padding that
     * coder.align adds.
     */
    public static int encode(PerCoder coder, AbstractReal num, OutputBitStream out)
        throws EncoderException
    {
        int bitsWritten = 0;
        try
        {
            if (num.isNegativeZero())
            {
                bitsWritten = coder.encodeLengthDeterminant(1, out);
                bitsWritten += coder.align(out);
                out.write(0x43); /* MINUS-ZERO */
                bitsWritten += 8;
            }
            else if (num.isNaN())
            {
                bitsWritten = coder.encodeLengthDeterminant(1, out);
                bitsWritten += coder.align(out);
                out.write(0x42); /* NOT-A-NUMBER */
                bitsWritten += 8;
            }
            else if (num.isPositiveInfinity())
            {
                bitsWritten = coder.encodeLengthDeterminant(1, out);
                bitsWritten += coder.align(out);
                out.write(0x40); /* PLUS-INFINITY */
                bitsWritten += 8;
            }
            else if (num.isNegativeInfinity())
            {
                bitsWritten = coder.encodeLengthDeterminant(1, out);
                bitsWritten += coder.align(out);
                out.write(0x41); /* MINUS-INFINITY */
                bitsWritten += 8;
            }
            else
            {
                String realString = num.decimalValue();
                // A null result means the decimal string had no digits, had an exponent marker
                // without exponent digits, or could not be parsed.
                String encodedString = toCanonicNR3(realString);
                if (encodedString == null)
                {
                    throw new EncoderException(ExceptionDescriptor._inval_dec_real,
                                          null, realString);
                }

                // toCanonicNR3 returns exactly "0" for any zero value, so that case encodes as an
                // empty contents field.
                if (encodedString.equals("0"))
                {
                    bitsWritten = coder.encodeLengthDeterminant(0, out);
                }
                else
                {                
                    int len = encodedString.length();
                    // The length is one more than the string so that it also counts the leading
                    // form octet; for example "5.E+0" has 5 characters and gives a length of 6.
                    bitsWritten = coder.encodeLengthDeterminant(len + 1, out);
                    // The contents are written in a single run with no fragment loop, so a length
                    // that the coder would split into fragments is rejected.
                    if (coder.moreFragments()) 
                    {
                        throw new EncoderException(ExceptionDescriptor._real_too_large,
                           null, "unexpected fragmentation");
                    }
                    bitsWritten += coder.align(out);
                    out.write(cDECIMAL_NR3);
                    bitsWritten += 8;
                    for (int i = 0; i < len; i++)
                    {
                        out.write(encodedString.charAt(i));
                        bitsWritten += 8;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            throw EncoderException.wrapException(ex);
        }
        return bitsWritten;
    }

    /**  Converts a JAVA format NRx to ISO 6093 NR3 */
    protected static String toCanonicNR3(String val)
    {
        String ret = null;
        try
        {
            NRxReal real = new NRxReal(val);
            // The parse is rejected if the value has no digits, or if it has an exponent marker
            // but no exponent digits.
            if (!real.hasDigits() || 
                  real.hasExponent() && !real.hasExpDigits())
                ret = null;
            else if (real.isZero())
                ret = "0";
            else
            {
                // Normalizing first is required, because getMantissa and getScaledExponent read
                // the normalized state.
                real.normalize();
                ret = real.getMantissa() + ".E";
                String exp = real.getScaledExponent();
                // A zero exponent is written as "+0", so mantissa 5 with exponent 0 gives "5.E+0".
                // Any other exponent is appended exactly as getScaledExponent returns it.
                if (exp.equals("0"))
                    ret += "+0";
                else
                    ret += exp;
            }
        }
        catch(Exception Ex) 
        {
            // Any parsing failure maps to null, so encode reports it as an invalid decimal real.
            ret = null;
        }
        return ret;
    }
}

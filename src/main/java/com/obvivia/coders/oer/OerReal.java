/*
 * Encodes and decodes ASN.1 REAL values in OER in two families of forms. The general form is a
 * length followed by content: binary or decimal content after an encoding-indicator octet, a
 * special value as a lone indicator octet, or zero as empty content. The fixed forms are 4 or 8
 * IEEE 754 octets with no length. For the general form, decodeReal reads the indicator and
 * dispatches to decodeBinaryReal, which rebuilds the value through ldexp, or to decodeDecimalReal;
 * toCanonicNR3 supplies the text for the decimal encoder. The class keeps no state besides
 * constants.
 */
package com.obvivia.coders.oer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractReal;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.asn1.MixedReal;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.NRxReal;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This class contains subroutines that encode and decode REALs according to
 * the Octet Encoding Rules.
 */
public class OerReal {
    /**
     * Indicator bases for binary content: 0x80 is a positive value and 0xC0 also sets the 0x40
     * sign bit; the encoder adds the exponent-length code to them.
     */
    protected static final int cREAL_POS = 0x80, cREAL_NEG = 0xC0;
    /**
     * Special-value indicators, each sent as the whole one-octet content and never followed by
     * further octets.
     */
    protected static final int cREAL_PLUS_INFINITY = 0x40,
        cREAL_MINUS_INFINITY = 0x41, cREAL_NOT_A_NUMBER = 0x42,
        cREAL_MINUS_ZERO = 0x43;
    /**
     * Format octet for NR3 decimal text; decodeReal treats indicators 1 to 3 as decimal formats.
     */
    protected static final int cDECIMAL_NR3 = 0x03;
    /**
     * 2^54; ldexp multiplies a subnormal by it to reach the normal range, and cTWOM54 (2^-54)
     * undoes that at the end.
     */
    protected static final double cTWO54 = 1l << 54;
    protected static final double cTWOM54 = 1.0 / cTWO54;
        
    /**
     * Writes a double in the general binary form and returns the bits written, counting 8 per
     * octet plus what the coder helpers return; for example 1.0 becomes mantissa 1 and exponent 0,
     * giving length 3, then 0x80, 0x00 and 0x01.
     */
    public static int encodeBinaryReal(OerCoder coder, AbstractReal v,
            OutputBitStream out) throws EncoderException, IOException {
        long m;
        long e;
        int n = 0;
        double x = v.doubleValue();
        if (Double.isNaN(x)) {
            out.write(0x01);
            out.write(cREAL_NOT_A_NUMBER);
            return 16;
        } else if (Double.doubleToLongBits(x) == Double.doubleToLongBits(0.0)) {
            out.write(0x00);
            return 8;
        } else if (Double.doubleToLongBits(x) ==
                Double.doubleToLongBits(-0.0)) {
            out.write(0x01);
            out.write(cREAL_MINUS_ZERO);
            return 16;
        } else if (x == Double.POSITIVE_INFINITY) {
            out.write(0x01);
            out.write(cREAL_PLUS_INFINITY);
            return 16;
        } else if (x == Double.NEGATIVE_INFINITY) {
            out.write(0x01);
            out.write(cREAL_MINUS_INFINITY);
            return 16;
        }
        // Splits the bits into the 11-bit biased exponent and the 52-bit fraction.
        long bits = Double.doubleToLongBits(x);
        e = (bits & 0x7ff0000000000000l) >> 52;
        m = bits & 0x000fffffffffffffl;
        // A normal number gets its hidden bit; removing the bias 1023 and the 52 fraction bits
        // makes x equal m * 2^e with m an integer.
        if (e > 0) {
            m |= 0x0010000000000000l;
            e = e - 1023 - 52;
        } else if (m != 0) {
            // A subnormal has no hidden bit and a fixed exponent of -1022.
            e = e - 1022 - 52;
        } else {
            throw new EncoderException(ExceptionDescriptor._internal_error, null);
        }
        // Drops trailing zero octets, then trailing zero bits, so the mantissa is odd and as short
        // as possible; for 1.0, m=2^52 and e=-52 become m=16 and e=-4 after six octets, then m=1
        // and e=0 after four bits.
        while (0 == (m & 0x00000000ffl)) {
            m >>= 8;
            e += 8;
        }
        while (0 == (m & 0x0000000001l)) {
            m >>= 1;
            e += 1;
        }
        // Counts the octets for e in two's complement: ~e maps -128..-1 onto 0..127, so one octet
        // covers -128..127 and each further nonzero octet of tmp adds one; e=128 needs 2, and
        // since e stays within -1074..1023 the count is 1 or 2.
        long tmp = (e < 0 ? ~e : e)>> 7;
        byte expByteCount = 1;
        while (tmp != 0) {
            tmp >>= 8;
            ++expByteCount;
        }
        // Unsigned mantissa octets; m is nonzero here, so at least one.
        tmp = m;
        byte mantByteCount = 0;
        while (tmp != 0) {
            tmp >>= 8;
            ++mantByteCount;
        }
        // Content holds the indicator, the exponent octets and the mantissa octets.
        n += coder.encodeLength(mantByteCount + expByteCount + 1, out);
        // The long bit pattern of a nonzero double is positive exactly when the sign bit is clear,
        // which picks 0x80 or 0xC0; the low two bits carry expByteCount - 1.
        out.write((bits > 0 ? cREAL_POS : cREAL_NEG)
                + (expByteCount - 1));
        n += 8;
        // Exponent and then mantissa, in the octet counts chosen above and in the order
        // decodeBinaryReal reads them.
        n += coder.writeInt(out, expByteCount, e);
        n += coder.writeInt(out, mantByteCount, m);
        return n;
    }

    public static int encodeMixedReal(OerCoder coder, AbstractReal v,
            OutputBitStream out) throws EncoderException, IOException {
        MixedReal real = (MixedReal)v;
        if (real.isDecimal()) {
            return encodeDecimalReal(coder, v, out);
        } else {
            return encodeBinaryReal(coder, v, out);
        }
    }

    /**
     * Writes a value in the general decimal form; special values use the same one-octet indicators
     * as the binary form.
     */
    public static int encodeDecimalReal(OerCoder coder, AbstractReal v,
        OutputBitStream out) throws EncoderException, IOException {
        int n = 0;
        if (v.isNaN()) {
            out.write(0x01);
            out.write(cREAL_NOT_A_NUMBER);
            return 16;
        } else if (v.isNegativeZero()) {
            out.write(0x01);
            out.write(cREAL_MINUS_ZERO);
            return 16;
        } else if (v.isPositiveInfinity()) {
            out.write(0x01);
            out.write(cREAL_PLUS_INFINITY);
            return 16;
        } else if (v.isNegativeInfinity()) {
            out.write(0x01);
            out.write(cREAL_MINUS_INFINITY);
            return 16;
        }
        String valStr = v.decimalValue();
        // A decimal zero canonicalises to "0" and is sent as empty content, just like binary zero.
        String canonicNR3 = toCanonicNR3(valStr);
        if (canonicNR3 == null) { // bad decimal string in a Real object
            throw new EncoderException(ExceptionDescriptor._inval_dec_real,
                    null, valStr);
        } else if (canonicNR3.equals("0")) {
            out.write(0x00);
            return 8;
        }
        // Content is the format octet followed by one octet per character, so "15.E-1" gives
        // length 7.
        int realLen = canonicNR3.length();
        // Unit Count = realLen + 1
        n += coder.encodeLength( realLen + 1, out);
        // Value Octets String
        out.write(cDECIMAL_NR3); // NR3 in canonical form
        n += 8;
        for (int i = 0; i < realLen; ++i) {
            out.write(canonicNR3.charAt(i));
            n += 8;
        }
        return n;
    }

    /**
     * Fixed form with no length or indicator: the 4 octets of the IEEE 754 single bit pattern,
     * after floatValue narrows the value.
     */
    public static int encodeSingleReal(OerCoder coder, AbstractReal v,
        OutputBitStream out) throws EncodeFailedException, IOException {
        float f = v.floatValue();
        int b = Float.floatToIntBits(f);
        return coder.writeInt(out, 4, b);
    }

    /**
     * Fixed form with no length or indicator: the 8 octets of the IEEE 754 double bit pattern.
     */
    public static int encodeDoubleReal(OerCoder coder, AbstractReal v,
        OutputBitStream out) throws EncodeFailedException, IOException {
        double d = v.doubleValue();
        long b = Double.doubleToLongBits(d);
        return coder.writeInt(out, 8, b);
    }

    /**
     * Decodes a general-form REAL into result and returns result; for example 0x03 0x80 0x00 0x01
     * passes indicator 0x80 with 2 octets left to decodeBinaryReal, which yields 1.0.
     */
    public static AbstractData decodeReal( OerCoder coder, InputBitStream in,
        AbstractReal result) throws DecoderException, IOException {
        double x = 0;
        int encIndicator = -1;
        int n = coder.decodeLength(in);
        if (n > 0) {
            encIndicator = in.read();
            n -= 1;
            // Octets after the indicator mean binary or decimal content; a lone indicator must be
            // a special value.
            if (n > 0) {
                // The first octet contains the encoding indicator
                // (the binary or decimal encoding type, the base, the
                // scaling factor and the exponent length in case of binary
                // encoding).
                if ((encIndicator & cREAL_POS) != 0) {
                    // real is represented using binary form
                    x = decodeBinaryReal(coder, in, n, encIndicator);
                    result.setValue(x);
                } else {
                    // real is represented using decimal form
                    if ((encIndicator <= cDECIMAL_NR3) && (encIndicator > 0)) {
                        String realValue = decodeDecimalReal(coder, in, n,
                                encIndicator);
                        result.setValue(realValue);
                    } else {
                        // Special indicators must stand alone, so with trailing octets they are
                        // invalid; any other indicator is undefined.
                        if ((encIndicator == cREAL_PLUS_INFINITY) ||
                            (encIndicator == cREAL_MINUS_INFINITY) ||
                            (encIndicator == cREAL_NOT_A_NUMBER) ||
                            (encIndicator == cREAL_MINUS_ZERO)) {
                            throw new DecoderException(
                                    ExceptionDescriptor._inval_enc, null);
                        } 
                        throw new DecoderException(
                                ExceptionDescriptor._undef_enc, null);
                    }
                }
            } else {
                if (encIndicator == cREAL_PLUS_INFINITY) {
                    // special real value - positive infinity
                    result.setValue(Double.POSITIVE_INFINITY);
                } else if(encIndicator == cREAL_MINUS_INFINITY) {
                    // special real value - negative infinity
                    result.setValue(Double.NEGATIVE_INFINITY);
                } else if (encIndicator == cREAL_NOT_A_NUMBER) {
                    // special real value - NaN
                    result.setValue(Double.NaN);
                } else if (encIndicator == cREAL_MINUS_ZERO) {
                    // special real value - Negative zero
                    result.setValue(-0.0);
                } else {
                    // this should not occur
                    if ((encIndicator & cREAL_POS) != 0) {
                        throw new DecoderException(
                                ExceptionDescriptor._inval_enc, null);
                    }
                    if ((encIndicator <= cDECIMAL_NR3) && (encIndicator > 0)) {
                        // decimal values should not occur at this place
                        throw new DecoderException(
                                ExceptionDescriptor._no_dec_dig, null);
                    } 
                    throw new DecoderException(
                            ExceptionDescriptor._undef_enc, null);
                }
            }
        } else {
            // If the REAL
            // contains the encoding of zero, the Value octets String
            // shall not be present
            result.setValue(0.0);
        }
        return result;
    }

    /**
     * Skips the length and all content octets without checking them.
     */
    public static void skipReal( OerCoder coder, InputBitStream in)
            throws DecoderException, IOException {
        int n = coder.decodeLength(in);
        in.skip(n);
    }
    
    /**
     * Reads the exponent and mantissa from numberLen content octets following the indicator;
     * indicator bits are the exponent-length code (0x03), the scaling factor (0x0C), the base code
     * (0x30) and the sign (0x40).
     */
    protected static double decodeBinaryReal(OerCoder coder, InputBitStream in,
        int numberLen, int encIndicator)
                throws DecoderException, IOException {
        double x = 0.0;
        boolean redundantSign = false;
        int exp;
        int bCount = encIndicator & 0x03;
        int b = (encIndicator & 0x30) >> 4;
        // Codes 0 to 2 mean 1 to 3 exponent octets; code 3 means the next octet holds the count
        // and is itself taken out of numberLen.
        if (bCount < 3) {
            ++bCount;
        } else {
            bCount = in.read();
            numberLen -= 1;
        }
        // The exponent must fit inside the content, and a count octet of zero is rejected.
        if (bCount > numberLen) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null);
        }
        if (bCount == 0) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null);
        }
        int msb = in.read();
        numberLen -= bCount;
        boolean minus = (msb & 0x80) != 0;
        // The first exponent octet is sign-extended, so 0xFF becomes -1.
        exp = minus ? msb - 256 : msb;
        // Folds in the next octet while the combined value still fits in -128..127, which shows
        // the earlier octet was only sign extension; for example 00 00 05 ends with exp=5 and
        // bCount=1, and FF 80 gives -128 with a redundant octet.
        if (bCount > 1) {
            // this cycle detects the redundant sign bytes
            for (exp = (exp << 8) + in.read();
                    bCount - 1 > 0 && -128 <= exp && exp < 128;
                    exp = (exp << 8) + in.read()) {
                redundantSign = true;
                if (--bCount == 1) {
                    break;
                }
            }
            // Strict decoding rejects redundant leading exponent octets; relaxed decoding accepts
            // them.
            if (!coder.relaxedDecodingEnabled() && redundantSign) {
                throw new DecoderException(ExceptionDescriptor._exp_long_nec,
                        null);
            }
            // bCount now counts the meaningful octets and two of them are already read, so 01 00
            // 00 gives 256 and then 65536.
            for ( int i = 2; i < bCount; i++) {
                exp = (exp  << 8) + in.read();
            }
        }
        // Base codes 1 (base 8) and 2 (base 16) become multipliers 3 and 4, then fall into the
        // base-2 checks: at most 4 meaningful exponent octets and a product that fits in an int;
        // for example indicator 0xA0, exponent 0x02 and mantissa 0x03 give exp 8 and the value
        // 768.
        switch (b) {
        case 1:
        case 2:
            // base 8 or 16: exponent is scaled by 3 or 4
            b += 2;
        case 0:
            if (bCount > 4) {
                throw new DecoderException(ExceptionDescriptor._exp_too_long,
                        null);
            }
            if (b != 0) {
                long scaled = (long) exp * b;
                if (scaled != (int) scaled) {
                    throw new DecoderException(
                            ExceptionDescriptor._exp_too_long, null);
                }
                exp = (int) scaled;
            }
            break;
        case 3:
            // oss does not support 0x03 case
            throw new DecoderException(ExceptionDescriptor._undef_enc, null);
        default:
            break;
        }
        // The scaling factor (0 to 3) adds directly to the base-2 exponent, because the value is M
        // * 2^F * B^E.
        exp += (encIndicator & 0x0C) >> 2;
        // The remaining octets form an unsigned big-endian mantissa; it is built up in double
        // arithmetic, so bits beyond 53 significant bits are rounded.
        while (numberLen > 0) {
            x = x * 256 + in.read();
            --numberLen;
        }
        // Scales by 2^exp, which may throw on out-of-range results; the sign is applied
        // afterwards.
        x = ldexp(x, exp);
        if ( (encIndicator & 0x40) != 0) {
            x = -x;
        }
        return x;
    }

    /**
     * Turns each content octet into one char and checks the text with NRxReal before returning it.
     */
    protected static String decodeDecimalReal(OerCoder coder, InputBitStream in,
        int len, int decimalFormat) throws DecoderException, IOException {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; ++i) {
            int ch = in.read();
            sb.append((char)ch);
        }
        NRxReal nr = new NRxReal(sb.toString());
        if (nr.hasDigits() == false) {
            throw new DecoderException(ExceptionDescriptor._no_dec_dig, null);
        }
        // Zero must be sent as empty content, so a decimal encoding of zero is rejected.
        if (nr.isZero()) {
            throw new DecoderException(ExceptionDescriptor._real_long_zero,
                    null);
        }
        int enc = nr.getFormat();
        if (enc == cDECIMAL_NR3 && nr.hasExpDigits() == false) {
            throw new DecoderException(ExceptionDescriptor._no_exp_dig, null);
        }
        // Check for correct Real encoding and
        // report DecoderError(InvalidEncoding) for messed up encodings.
        if (decimalFormat != enc) {
            switch (decimalFormat) {
            case 1:
                throw new DecoderException(ExceptionDescriptor._inval_nr1,
                        null);
            case 2:
                throw new DecoderException(ExceptionDescriptor._inval_nr2,
                        null);
            case 3:
                throw new DecoderException(ExceptionDescriptor._inval_nr3,
                        null);
            }
        }
        // A comma decimal mark is replaced, so the returned text always uses a period.
        if (nr.hasDecimalMark()) {
            int dpIndex = nr.getDecimalMarkPosition();
            char ch = sb.charAt(dpIndex);
            if (ch == ',') {
                sb.setCharAt(dpIndex, '.');
            }
        }
        return sb.toString();
    }

    /**
     * Reads the fixed 4-octet form; the int cast keeps the low 32 bits, which are the IEEE 754
     * single bit pattern.
     */
    public static void decodeSingleReal(OerCoder coder, InputBitStream in,
        AbstractReal result) throws DecoderException, IOException {
        long longRep = coder.decodeNonNegativeBinaryInteger(in, 4, false);
        int intRep = (int)longRep & 0xffffffff;
        float v = Float.intBitsToFloat(intRep);
        result.setValue(v);
    }

    /**
     * Skips the fixed 4 octets without reading their value.
     */
    public static void skipSingleReal(OerCoder coder, InputBitStream in)
            throws DecoderException, IOException {
        coder.skipNonNegativeBinaryInteger(in, 4);
    }

    public static void decodeDoubleReal( OerCoder coder, InputBitStream in,
        AbstractReal result) throws DecoderException, IOException {
        long longRep = coder.decodeNonNegativeBinaryInteger(in, 8, false);
        double v = Double.longBitsToDouble(longRep);
        result.setValue(v);
    }

    /**
     * Skips the fixed 8 octets without reading their value.
     */
    public static void skipDoubleReal(OerCoder coder, InputBitStream in)
            throws DecoderException, IOException {
        coder.skipNonNegativeBinaryInteger(in, 8);
    }
    
    /**
     * Multiplies arg by 2^exp by rewriting the exponent field, which is exact while the result
     * stays normal; for example 3.0 with exp 8 goes from biased exponent 1024 to 1032, giving 768.
     */
    protected static double ldexp(double arg, int exp)
                    throws DecoderException {
        if (Double.isInfinite(arg) || (arg == 0.0)){
            return arg;
        }
        long bits = Double.doubleToLongBits(arg);
        long e = (bits & 0x7ff0000000000000l) >> 52;
        long m = bits & 0x000fffffffffffffl;
        // A subnormal is scaled by 2^54 to make it normal and 54 is taken off its exponent; bits
        // is read again so the later masks keep the normalised fraction.
        if (e == 0) {
            // subnormal number
            if (m == 0) {
                // zero
                return arg;
            }
            // normalize it
            arg *= cTWO54;
            bits = Double.doubleToLongBits(arg);
            e = ((bits & 0x7ff0000000000000l) >> 52) - 54;
        }
        // Infinities returned earlier, so a biased exponent of 2047 here can only be NaN.
        if (e == 2047) {
            throw new DecoderException(ExceptionDescriptor._real_too_large,
                    null);
        }
        e += exp;
        // A biased exponent above 2046 cannot be stored; one in 1..2046 is spliced in while the
        // sign and fraction bits are kept.
        if (e > 2046) {
            throw new DecoderException(ExceptionDescriptor._real_too_large,
                    null);
        } else if (e > 0) {
            bits &= 0x800fffffffffffffl;
            bits |= (e << 52);
            return Double.longBitsToDouble(bits);
        }
        // At -54 or below, even the 2^54 detour cannot represent the result.
        if (e <= -54) {
            throw new DecoderException(ExceptionDescriptor._real_too_large,
                    null);
        }
        //subnormal
        e += 54;
        bits &= 0x800fffffffffffffl;
        bits |= (e << 52);
        arg = Double.longBitsToDouble(bits);
        arg *= cTWOM54;
        return arg;
    }
    
    // Canonical form
    // If value is 0, return exactly "0"
    // If value is not 0, produce number in form
    // "<mantissa>.E<exponent>"
    // Returns null if decFractionStr is not a number.
    static String toCanonicNR3(String decFractionStr) {
        try {
            NRxReal nr = new NRxReal(decFractionStr);
            if (nr.isZero())
                return "0";
            // Normalises first so that the mantissa, scale and exponent read below belong to the
            // canonical form.
            nr.normalize();
            // mandatory decimal point
            String mantissa = nr.getMantissa() + ".E";
            // The scale is taken off the exponent text, so an exponent of "2" with a scale of 1
            // becomes "1".
            int scale = nr.getScale();
            String expStr = nr.getExponent();
            if (scale != 0) {
                // Text under 9 characters parses into a long and cannot overflow when the int
                // scale is subtracted; longer text goes through BigInteger.
                if (expStr.length() < 9) {
                    long exp = Long.parseLong(expStr);
                    exp -= scale;
                    expStr = Long.toString(exp);
                } else {
                    BigInteger exp = new BigInteger(expStr);
                    BigInteger subtrBy = new BigInteger(Integer.toString(-scale));
                    exp = exp.add(subtrBy);
                    expStr = exp.toString();
                }
            }
            // A zero exponent is written as "+0".
            if (expStr.equals("0"))
                mantissa += "+0";
            else
                mantissa += expStr;
            return mantissa;
        } catch (Exception e) {
            return null;
        }
    }
}

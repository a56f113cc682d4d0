/*
 * Turns ASN.1 codec values into short debug strings: hex dumps of bit strings, octets, 16-bit
 * characters and ints, quoted character runs, object identifiers, and binary or decimal reals. The
 * hex dumps build on debugOctet, which debugChar and debugInt chain for wider units. Each dumper
 * follows one pattern: a positive cutoff shrinks the count and sets a flag, the buffer is sized
 * from the final count, and "..." is appended when truncated. All members are static and keep no
 * state.
 */
package com.obvivia.coders;

import com.obvivia.asn1.DecimalReal;
import com.obvivia.asn1.Real;
import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.BadOidValueException;
import com.obvivia.util.HexTool;
import com.obvivia.util.NRxReal;

public class Debug {
    protected Debug() {}

    /**
     * Appends the low eight bits as two hex digits, high nibble first; each nibble is masked to
     * 0..15 before HexTool.hexDigit, so higher bits are ignored and a byte of -1 prints as FF.
     */
    static void debugOctet(StringBuffer sb, int octet) {
        sb.append(HexTool.hexDigit(octet >> 4 & 0xf));
        sb.append(HexTool.hexDigit(octet & 0xf));
    }

    /**
     * Writes the low 16 bits as four digits, bits 15..8 then 7..0; debugOctet's masking drops
     * anything above.
     */
    static void debugChar(StringBuffer sb, int c) {
        debugOctet(sb, c >>> 8);
        debugOctet(sb, c);
    }

    /**
     * Same scheme for 32 bits: high half then low half, eight digits, most significant first.
     */
    static void debugInt(StringBuffer sb, int c) {
        debugChar(sb, c >>> 16);
        debugChar(sb, c);
    }

    /**
     * Dumps a bit string of aCount bits starting at octet aOffsetOctets, always writing enough
     * octets to cover aMaxBits; a positive aMaxOctets caps that width and marks the result
     * truncated.
     */
    public static String debugBits(byte[] aValue, int aOffsetOctets,
                                   int aCount, int aMaxBits, int aMaxOctets,
                                   boolean aDisplayPadding)
    {
        boolean truncated = false;

        if (aMaxOctets > 0 &&
                aMaxBits > aMaxOctets*8)
        {
            aMaxBits = aMaxOctets*8;
            truncated = true;
        }
        // lim is the octets needed for aMaxBits, rounded up (9 bits -> 2); fn is the complete
        // octets in the value (13 bits -> 1).
        int lim = (aMaxBits > 0)?(aMaxBits - 1)/8+1:0;
        int fn = (aCount > 0)?aCount/8:0;

        // Capacity: "0x", two digits per octet, three for "..." and two for the padding octet.
        int strlen = 2 + 2*lim;
        if (truncated) strlen += 3;
        if (aDisplayPadding) strlen += 2;

        StringBuffer sb = new StringBuffer(strlen);
        sb.append("0x");

        if (aDisplayPadding)
        {
            // Subtraction binds before &, so this is (8 - aCount % 8) & 7, the unused bits of the
            // last octet: 13 bits -> 3, 16 bits -> 0.
            debugOctet(sb, 8 - aCount % 8 & 7);
        }

        // When the value fills at least lim octets, lim whole octets are printed unmasked.
        if (fn >= lim) {
            for (int i = 0; i < lim; ++i) {
                debugOctet(sb, getOctet(aValue, aOffsetOctets+i));
            }
        }
        else {
            // Otherwise the value is narrower than the display: full octets, then the masked
            // partial octet, then "00" for each remaining octet up to lim.
            int r;
            for (int q = 0; q < fn; ++q) {
                debugOctet(sb, getOctet(aValue, aOffsetOctets+q));
            }
            r = lim - fn;
            int residue = aCount % 8;
            if (residue > 0) {
                // keep only the significant bits of the last partial octet
                debugOctet(sb, getOctet(aValue, aOffsetOctets+fn) & 255 << 8-residue);
                // The partial octet used one of the r positions. Trace: aCount 13, aMaxBits 24
                // gives lim 3, fn 1, residue 5, mask 255 << 3 whose low byte is F8, so the output
                // is octet0, octet1 & F8, then one 00.
                --r;
            }
            for (int zeroes = 0; zeroes < r; ++zeroes) {
                sb.append("00");
            }
        }
        if (truncated)
            sb.append("...");
        return sb.toString();
    }

    /**
     * Offsets outside the array read as 0, so debugBits can run past aValue without throwing.
     */
    static byte getOctet(byte[] aValue, int offset) {
        return (offset >= 0 && offset < aValue.length)?aValue[offset]:0;
    }

    /**
     * Hex-dumps aCount bytes from aOffset with no range check here, so aOffset + aCount must lie
     * within the array; a positive aCutoff limits the count and adds "...".
     */
    public static String debugOctets(byte[] aValue, int aOffset, int aCount,
                                     int aCutoff)
    {
        boolean truncated = false;
        if (aCutoff > 0 &&
                aCount > aCutoff)
        {
            aCount = aCutoff;
            truncated = true;
        }

        int strlen = 2 + aCount*2;
        if (truncated) strlen += 3;

        StringBuffer sb = new StringBuffer(strlen);
        sb.append("0x");

        for (int i = 0; i < aCount; ++i) {
            debugOctet(sb, aValue[aOffset+i]);
        }
        if (truncated)
            sb.append("...");
        return sb.toString();
    }

    /**
     * debugOctet keeps only the low eight bits of each char; debugWideChars prints all 16.
     */
    public static String debugOctets(char[] aValue, int aOffset, int aCount,
                                     int aCutoff)
    {
        boolean truncated = false;
        if (aCutoff > 0 &&
                aCount > aCutoff)
        {
            aCount = aCutoff;
            truncated = true;
        }

        int strlen = 2 + aCount*2;
        if (truncated) strlen += 3;

        StringBuffer sb = new StringBuffer(strlen);
        sb.append("0x");

        for (int i = 0; i < aCount; ++i) {
            debugOctet(sb, aValue[aOffset+i]);
        }
        if (truncated)
            sb.append("...");
        return sb.toString();
    }

    /**
     * String form of the char dump, also printing only each char's low byte.
     */
    public static String debugOctets(String aValue, int aOffset, int aCount,
                                     int aCutoff)
    {
        boolean truncated = false;
        if (aCutoff > 0 &&
                aCount > aCutoff)
        {
            aCount = aCutoff;
            truncated = true;
        }

        int strlen = 2 + aCount*2;
        if (truncated) strlen += 3;

        StringBuffer sb = new StringBuffer(strlen);
        sb.append("0x");

        for (int i = 0; i < aCount; ++i) {
            debugOctet(sb, aValue.charAt(aOffset+i));
        }
        if (truncated)
            sb.append("...");
        return sb.toString();
    }

    /**
     * Copies characters verbatim between double quotes without escaping; the cutoff is doubled, so
     * aCutoff 10 allows 20 characters before "..." is placed inside the closing quote.
     */
    public static String debugChars(String aValue, int aOffset, int aCount,
                                    int aCutoff)
    {
        boolean truncated = false;
        if (aCutoff > 0 &&
                aCount > 2*aCutoff)
        {
            aCount = 2*aCutoff;
            truncated = true;
        }

        int strlen = 2 + aCount;
        if (truncated) strlen += 3;

        StringBuilder sb = new StringBuilder(strlen);
        sb.append('"');

        for (int i = 0; i < aCount; ++i) {
            sb.append(aValue.charAt(aOffset+i));
        }
        if (truncated)
            sb.append("...");
        sb.append('"');
        return sb.toString();
    }

    /**
     * Array form of the quoted copy, appending the whole range in one call under the same doubled
     * cutoff.
     */
    public static String debugChars(char[] aValue, int aOffset, int aCount,
                                    int aCutoff)
    {
        boolean truncated = false;
        if (aCutoff > 0 &&
                aCount > 2*aCutoff)
        {
            aCount = 2*aCutoff;
            truncated = true;
        }

        int strlen = 2 + aCount;
        if (truncated) strlen += 3;

        StringBuilder sb = new StringBuilder(strlen);
        sb.append('"');

        sb.append(aValue, aOffset, aCount);

        if (truncated)
            sb.append("...");
        sb.append('"');
        return sb.toString();
    }

    /**
     * Falls back to a hex dump of every octet when formatOID throws BadOidValueException; a null
     * array gives a count of 0, so the fallback reads nothing.
     */
    public static String debugObjid(byte[] octets, boolean dotted,
                                    int aCutoff)
    {
        String s;
        try {
            s = ASN1ObjidFormat.formatOID(octets, dotted);
        } catch (BadOidValueException booe) {
            s = debugOctets(octets, 0, octets == null ? 0 : octets.length, aCutoff);
        }

        return s;
    }

    /**
     * The byte cutoff becomes a character count rounded up at two bytes per char: 5 bytes ->
     * (5-1)/2+1 = 3 chars, each printed as four digits.
     */
    public static String debugWideChars(String aValue, int aOffset, int aCount,
                                        int aCutoffBytes)
    {
        boolean truncated = false;
        if (aCutoffBytes > 0 &&
                aCount > (aCutoffBytes - 1)/2 + 1)
        {
            aCount = (aCutoffBytes - 1)/2 + 1;
            truncated = true;
        }

        int strlen = 2 + aCount*4;
        if (truncated) strlen += 3;

        StringBuffer sb = new StringBuffer(strlen);
        sb.append("0x");

        for (int i = 0; i < aCount; ++i) {
            debugChar(sb, aValue.charAt(aOffset+i));
        }
        if (truncated)
            sb.append("...");
        return sb.toString();
    }

    /**
     * Array form of the 16-bit dump with the same byte-to-char cutoff.
     */
    public static String debugWideChars(char[] aValue, int aOffset, int aCount,
                                        int aCutoffBytes)
    {
        boolean truncated = false;
        if (aCutoffBytes > 0 &&
                aCount > (aCutoffBytes - 1)/2 + 1)
        {
            aCount = (aCutoffBytes - 1)/2 + 1;
            truncated = true;
        }

        int strlen = 2 + aCount*4;
        if (truncated) strlen += 3;

        StringBuffer sb = new StringBuffer(strlen);
        sb.append("0x");

        for (int i = 0; i < aCount; ++i) {
            debugChar(sb, aValue[aOffset+i]);
        }
        if (truncated)
            sb.append("...");
        return sb.toString();
    }

    /**
     * Four bytes per element here: a 10-byte cutoff keeps (10-1)/4+1 = 3 ints, eight digits each.
     */
    public static String debugWideChars(int[] aValue, int aOffset, int aCount,
                                        int aCutoffBytes)
    {
        boolean truncated = false;
        if (aCutoffBytes > 0 &&
                aCount > (aCutoffBytes - 1)/4 + 1)
        {
            aCount = (aCutoffBytes - 1)/4 + 1;
            truncated = true;
        }

        int strlen = 2 + aCount*8;
        if (truncated) strlen += 3;

        StringBuffer sb = new StringBuffer(strlen);
        sb.append("0x");

        for (int i = 0; i < aCount; ++i) {
            debugInt(sb, aValue[aOffset+i]);
        }

        if (truncated)
            sb.append("...");
        return sb.toString();
    }

    /**
     * Prints a finite Real exactly as an odd integer times a power of two, with names for zeros,
     * NaN and infinities.
     */
    public static String debugReal(Real aReal) {
        String s;

        double dval = aReal.doubleValue();
        // Bit patterns separate 0.0 from -0.0, which == treats as equal.
        if (Double.doubleToLongBits(dval) == Double.doubleToLongBits(0.0)) {
            s = "0.0";
        }
        else if (Double.doubleToLongBits(dval) == Double.doubleToLongBits(-0.0)) {
            s = "-0.0";
        }
        else if (Double.isNaN(dval)) {
            s = "NOT-A-NUMBER";
        }
        else if (dval == Double.POSITIVE_INFINITY) {
            s = "PLUS-INFINITY";
        }
        else if (dval == Double.NEGATIVE_INFINITY) {
            s = "MINUS-INFINITY";
        }
        else {
            long bits = Double.doubleToLongBits(dval);
            // The mask clears the sign before the shift, leaving the 11-bit biased exponent
            // 0..2047 and the 52 stored fraction bits.
            long exp = (bits&0x7ff0000000000000L) >> 52;
            long mantissa = bits&0x000fffffffffffffL;

            if (exp > 0) {
                // Normal numbers get the implicit 1 at bit 52 and exp is unbiased by 1023 plus 52,
                // so value = mantissa * 2^exp.
                mantissa |= 0x0010000000000000L;
                exp -= 1023 + 52;
            }
            else {
                // A zero exponent field is subnormal: no implicit bit and a fixed scale, so exp
                // becomes -1074.
                if (mantissa == 0) return "";

                exp -= 1022 + 52;
            }
            // Trailing zero bits are shifted out a byte then a bit at a time, each shift added to
            // exp; mantissa is nonzero so both loops end. Trace 0.75: mantissa 3 * 2^51, exp -53;
            // six byte shifts give 24 and -5, three bit shifts give 3 and -2, printed "3 * 2^-2".
            while ((mantissa&255) == 0) {
                mantissa >>= 8;   // skip octets
                exp += 8;
            }
            while ((mantissa&1) == 0) {
                mantissa >>= 1;   // skip bits
                exp += 1;
            }
            // bits < 0 exactly when the sign bit is set.
            s = (bits < 0?"-":"") + mantissa + " * 2^" + exp;
        }
        return s;
    }

    /**
     * Names special values as debugReal does, then prints a finite value through NRxReal as its
     * mantissa, ".E" and its scaled exponent.
     */
    public static String debugDecimalReal(DecimalReal decReal) {
        String s;

        if (decReal.isPositiveInfinity()) {
            s = "PLUS-INFINITY";
        }
        else if (decReal.isNegativeInfinity()) {
            s = "MINUS-INFINITY";
        }
        else if (decReal.isNegativeZero()) {
            s = "-0.0";
        }
        else if (decReal.isNaN()) {
            s = "NOT-A-NUMBER";
        }
        else {
            NRxReal nrx = new NRxReal(decReal.decimalValue());

            // An empty string is returned when the parsed form has no digits, or an exponent part
            // with no exponent digits.
            if (!nrx.hasDigits())
                return "";

            if (nrx.hasExponent() && !nrx.hasExpDigits())
                return "";

            if (nrx.isZero()) {
                s = "0.0";
            }
            else {
                s = nrx.getMantissa() + ".E" + nrx.getScaledExponent();
            }
        }
        return s;
    }
}

/*
 * Checks the PER type helpers by encoding fixed values, comparing the hex with expected strings,
 * then decoding that hex back. Most cases go through twin, which runs the plain helper, its
 * tracing counterpart and the decoder for four variants, and picks the aligned or unaligned
 * expectation for each variant. Several encodings first write one true bit so the helper starts
 * mid-octet, which shows whether it pads to an octet boundary. The decoder then reads that bit
 * back and prefixes it to the result. Error cases assert the exception's reason code or message.
 */
package com.obvivia.coders.per;

import static com.obvivia.coders.per.PerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obvivia.asn1.*;
import com.obvivia.coders.Coder;
import com.obvivia.coders.per.PerSequenceTest.Rec;
import com.obvivia.metadata.EPAInfo;
import com.obvivia.metadata.PERTime;
import com.obvivia.metadata.TimeInfo;

import java.io.StringWriter;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The PER helpers for each kind of type, and their traced twins in per.debug: in each variant the
 * helper writes the bits X.691 gives, the twin (tracing on) writes the same bits, and both read
 * the value back.
 */
class PerTypesTest {

    /**
     * For each variant, the plain and traced encodings must give the same hex and the tracer must
     * print something. Decoding that hex must then give value back, so an expectation that only
     * suits encoding still fails.
     */
    static void twin(String aligned, String unaligned, Enc plain, Enc traced, Dec dec, Object value)
            throws Exception {
        for (int v : new int[] {A, U, CA, CU}) {
            // A and CA take the aligned hex, U and CU the unaligned one; each failure message
            // carries the variant number.
            String hex = (v == A || v == CA) ? aligned : unaligned;
            assertEquals(hex, encode(coder(v), plain), "variant " + v);
            StringWriter out = new StringWriter();
            assertEquals(hex, encode(traced(v, out), traced), "traced twin, variant " + v);
            assertFalse(out.toString().isEmpty());
            assertEquals(value, decode(coder(v), hex, dec), "variant " + v);
        }
    }

    /**
     * Each pair of ints bounds one run of characters, so NUMERIC is the space plus '0'..'9' (11
     * characters) and A_TO_D has 4.
     */
    static final EPAInfo IA5 = new EPAInfo(new int[] {0, 127}), NUMERIC = new EPAInfo(new int[] {' ', ' ', '0', '9'});
    static final EPAInfo UNIVERSAL = new EPAInfo(new int[] {0, -1});
    static final EPAInfo A_TO_D = new EPAInfo(new int[] {'A', 'D'});

    /**
     * In NUMERIC, '1', '2' and '3' are indices 2, 3 and 4, giving 0010 0011 0100 and a pad nibble:
     * "2340". For "Hi", aligned writes the length 02, then 'H' 0x48 and 'i' 0x69 as octets.
     * Unaligned packs 00000010, 1001000 and 1101001 into 02 91 A4.
     */
    @Test
    void knownMultiplierStringsWithTheirAlphabets() throws Exception {
        // NumericString (SIZE (3)): 11 characters, indices in 4 bits, 12 bits not aligned
        twin("2340", "2340", (c, o) -> PerKMCString.encode(c, "123", 3, 3, NUMERIC, o),
            (c, o) -> com.obvivia.coders.per.debug.PerKMCString.encode(c, "123", 3, 3, NUMERIC, o, true),
            (c, i) -> PerKMCString.decode(c, i, 3, 3, NUMERIC), "123");
        // IA5String: 8 bits aligned, 7 unaligned
        twin("024869", "0291A4", (c, o) -> PerKMCString.encode(c, "Hi", IA5, o),
            (c, o) -> com.obvivia.coders.per.debug.PerKMCString.encode(c, "Hi", IA5, o, true),
            (c, i) -> PerKMCString.decode(c, i, 0, IA5), "Hi");
        // BMPString (FROM ("A".."D")) (SIZE (1..4)): length in 2 bits, indices in 2 bits, 8 bits not aligned
        twin("93", "93", (c, o) -> PerKMCString2.encode(c, "BAD", 1, 4, A_TO_D, o),
            (c, o) -> com.obvivia.coders.per.debug.PerKMCString2.encode(c, "BAD", 1, 4, A_TO_D, o, true),
            (c, i) -> PerKMCString2.decode(c, i, 1, 4, A_TO_D), "BAD");
        // 0x1F600 lies above 16 bits, so every character is written in 32 bits. After the length
        // 02 come 00000041 and 0001F600, the same in both forms; the decoded int[] is compared
        // through Arrays.toString.
        int[] chars = {0x41, 0x1F600};
        twin("02000000410001F600", "02000000410001F600", (c, o) -> PerKMCString4.encode(c, chars, UNIVERSAL, o),
            (c, o) -> com.obvivia.coders.per.debug.PerKMCString4.encode(c, chars, UNIVERSAL, o, true),
            (c, i) -> Arrays.toString(PerKMCString4.decode(c, i, 0, UNIVERSAL)), "[65, 128512]");
        // a character outside the alphabet
        AbstractException e = assertThrows(AbstractException.class, () -> encode(coder(A), (c, o) -> PerKMCString.encode(c, "1a", 2, 2, NUMERIC, o)));
        // Encoding "1a" against NUMERIC must fail with reason 39; the decode case below expects
        // the same code for a character outside its alphabet.
        assertEquals(39, e.getReason());
        // FROM ("A".."Z") aligned: values in 8 bits, and 'a' is not one of them
        EPAInfo upper = new EPAInfo(new int[] {'A', 'Z'});
        // "0161" is the length 01 and then the octet 0x61, 'a', which FROM ("A".."Z") does not
        // contain, so decoding must throw.
        assertEquals(39, assertThrows(AbstractException.class, () -> decode(coder(A), "0161", (c, i) -> PerKMCString.decode(c, i, 0, upper))).getReason());
    }

    @Test
    void octetStringsOfCharactersAndUTF8() throws Exception {
        // After the leading bit, aligned pads to 80 and then writes 02 61 62. Unaligned runs on
        // unpadded as 1, 00000010, 01100001, 01100010, which regroups as 81 30 B1 with the last
        // bit in 00.
        twin("80026162", "8130B100", (c, o) -> { o.writeBit(true); return PerNKMCString.encode(c, "ab", o); },
            (c, o) -> { o.writeBit(true); return com.obvivia.coders.per.debug.PerNKMCString.encode(c, "ab", o, true); },
            (c, i) -> i.readBit() + PerNKMCString.decode(c, i), "trueab");
        // 'A', U+00E9 and the surrogate pair for U+1F600 become 1, 2 and 4 UTF-8 octets. That
        // gives the length 07 and the contents 41 C3A9 F09F9880, counted by code point rather than
        // by the string's 4 chars.
        String s = "A\u00e9\ud83d\ude00";
        twin("800741C3A9F09F9880", "83ABC8FA22B20E40FA", (c, o) -> { o.writeBit(true); return PerUTF8.encode2(c, s, o); },
            (c, o) -> { o.writeBit(true); return com.obvivia.coders.per.debug.PerUTF8.encode2(c, s, o, true); },
            (c, i) -> i.readBit() + PerUTF8.decode2(c, i), "true" + s);
    }

    @Test
    void bitAndOctetStrings() throws Exception {
        // Only the top 4 bits of 0xA0, 1010, count for SIZE (4). Behind the leading 1 they give
        // 1101 0000, D0, in both forms.
        byte[] b = {(byte) 0xA0};
        // SIZE (4) after one bit: not aligned; SIZE (0..20): a 5-bit length, then aligned bits
        twin("D0", "D0", (c, o) -> { o.writeBit(true); return PerBitstring.encode(c, b, 4, 4, 4, 4, o); },
            (c, o) -> { o.writeBit(true); return com.obvivia.coders.per.debug.PerBitstring.encode(c, b, 4, 4, 4, 4, o, true); },
            (c, i) -> i.readBit() + hex(PerBitstring.decode(c, i, 4, 4, new BitString()).byteArrayValue()), "trueA0");
        // For the three bits 101, aligned writes the length 3 as 00011, pads to 18, then writes
        // 101 padded to A0. Unaligned runs 00011 101 together as 1D. The decoded value is checked
        // by its size 3 only.
        twin("18A0", "1D", (c, o) -> PerBitstring.encode(c, b, 3, 3, 0, 20, o),
            (c, o) -> com.obvivia.coders.per.debug.PerBitstring.encode(c, b, 3, 3, 0, 20, o, true),
            (c, i) -> PerBitstring.decode(c, i, 0, 20, new BitString()).getSize(), 3);
        byte[] o2 = {(byte) 0xAB, (byte) 0xCD};
        // The two fixed-size octets follow the leading bit unpadded, so 1 10101011 11001101
        // regroups as D5 E6 and a final 80.
        twin("D5E680", "D5E680", (c, o) -> { o.writeBit(true); return PerOctets.encode(c, o2, 2, 2, o); },
            (c, o) -> { o.writeBit(true); return com.obvivia.coders.per.debug.PerOctets.encode(c, o2, 2, 2, o, true); },
            (c, i) -> i.readBit() + hex(PerOctets.decode(c, i, 2, 2)), "trueABCD");
        // With SIZE (0..5) the length 2 takes 3 bits, 010. Aligned gives 1010, padded to A0, then
        // AB CD; unaligned shifts AB CD four bits on, giving AA BC D0.
        twin("A0ABCD", "AABCD0", (c, o) -> { o.writeBit(true); return PerOctets.encode(c, o2, 0, 5, o); },
            (c, o) -> { o.writeBit(true); return com.obvivia.coders.per.debug.PerOctets.encode(c, o2, 0, 5, o, true); },
            (c, i) -> i.readBit() + hex(PerOctets.decode(c, i, 0, 5)), "trueABCD");
    }

    /**
     * The decimal case is the length 07, the NR3 form octet 03, then the six ASCII characters of
     * "15.E-1".
     */
    @Test
    void realsBinaryAndDecimal() throws Exception {
        double[] values = {1.0, 0.5, -3.0, 0.0, Double.NEGATIVE_INFINITY};
        // After the length octet, 0x80 marks base 2 with a plus sign and 0xC0 with a minus sign,
        // followed by a one-octet exponent and the mantissa. So 0.5 is exponent FF (-1) with
        // mantissa 01. 0.0 has only the length 00, and minus infinity is the single octet 41.
        String[] hex = {"03800001", "0380FF01", "03C00003", "00", "0141"};
        for (int k = 0; k < values.length; k++) {
            double d = values[k];
            // d copies values[k] because the lambdas may only capture an effectively final local,
            // which k is not.
            twin(hex[k], hex[k], (c, o) -> PerBinaryReal.encode(c, new Real(d), o),
                (c, o) -> com.obvivia.coders.per.debug.PerBinaryReal.encode(c, new Real(d), o, true),
                (c, i) -> PerReal.decode(c, i, new Real()).doubleValue(), d);
        }
        // decimal in the NR3 form: "15.E-1"
        twin("078F5BBCD7210800", "078F5BBCD7210800", (c, o) -> PerDecimalReal.encode(c, new DecimalReal("1.5"), o),
            (c, o) -> com.obvivia.coders.per.debug.PerDecimalReal.encode(c, new DecimalReal("1.5"), o, true),
            (c, i) -> PerReal.decode(c, i, new DecimalReal()).doubleValue(), 1.5);
    }

    /**
     * Builds the aligned encoding of a short ASCII string: one length octet as two hex digits,
     * then the string's bytes.
     */
    static String ascii(String s) {
        return String.format("%02X", s.length()) + hex(s.getBytes());
    }

    @Test
    void utcAndGeneralizedTimeAsVisibleStrings() throws Exception {
        // canonical PER writes the UTC form with seconds
        UTCTime local = new UTCTime("9105062345+0100");
        // The offset +0100 moves 23:45 back to 22:45 Z and the seconds 00 are added, which is the
        // decoded value expected for CA and CU.
        for (int v : new int[] {CA, CU}) {
            String hex = encode(coder(v), (c, o) -> PerUTCTime.encode(c, local, o));
            assertEquals(hex, encode(traced(v, new StringWriter()), (c, o) -> com.obvivia.coders.per.debug.PerUTCTime.encode(c, local, o, true)));
            assertEquals(new UTCTime("910506224500Z"), decode(coder(v), hex, (c, i) -> PerUTCTime.decode(c, i, new UTCTime())));
        }
        // For CA this is the length 0D (13 characters), then one ASCII octet for each character of
        // the canonical time.
        assertEquals(ascii("910506224500Z"), encode(coder(CA), (c, o) -> PerUTCTime.encode(c, local, o)));
        GeneralizedTime gt = new GeneralizedTime("20011231235959.5Z");
        // Unaligned holds the length octet and 17 characters of 7 bits: 127 bits, padded to 16
        // octets.
        twin(ascii("20011231235959.5Z"), "1164C183162C99B164CDAB96AE5735B4", (c, o) -> PerGeneralizedTime.encode(c, gt, o),
            (c, o) -> com.obvivia.coders.per.debug.PerGeneralizedTime.encode(c, gt, o, true),
            (c, i) -> PerGeneralizedTime.decode(c, i, new GeneralizedTime()), gt);
    }

    @Test
    void iso8601Times() throws Exception {
        // DATE: YEAR-ENCODING choice (2 bits) and the year in its band, month 1..12, day 1..31
        TimeInfo date = new TimeInfo(null, new PERTime(7, 0, 0, 0));
        String[][] dates = {{"2012-03-04", "1C86", "1C86"}, {"2276-03-04", "40FF2180", "7FC860"}};
        for (String[] d : dates)
            twin(d[1], d[2], (c, o) -> PerISO8601String.encode(c, new ISO8601String(d[0]), date, o),
                (c, o) -> com.obvivia.coders.per.debug.PerISO8601String.encode(c, new ISO8601String(d[0]), date, o, true),
                (c, i) -> PerISO8601String.decode(c, i, date), d[0]);
        // TIME-OF-DAY: hours 0..24, minutes 0..59, seconds 0..60
        TimeInfo tod = new TimeInfo(null, new PERTime(21, 0, 0, 0));
        // 12:30:15 is the hours 01100 in 5 bits, the minutes 011110 in 6 and the seconds 001111 in
        // 6. The 17 bits regroup as 63 C7 and a padded 80, the same in both forms.
        ISO8601TimeOfDay t = new ISO8601TimeOfDay("12:30:15");
        twin("63C780", "63C780", (c, o) -> PerISO8601Time.encode(c, t, 32, tod, o),
            (c, o) -> com.obvivia.coders.per.debug.PerISO8601Time.encode(c, t, 32, tod, o, true),
            (c, i) -> PerISO8601Time.decode(c, i, new ISO8601TimeOfDay(), 32, tod), t);
        // with no PER row the row is written into the encoding
        TimeInfo any = new TimeInfo(null, null);
        // Only round trips under U are checked; the bytes are not compared, so any layout that
        // reads back to the same text passes.
        for (String v : new String[] {"2012-03-04T12:30:15", "12:30:15.5Z", "R5/2012-03-04/P1D"})
            assertEquals(v, decode(coder(U), encode(coder(U), (c, o) -> PerISO8601String.encode(c, new ISO8601String(v), any, o)),
                (c, i) -> PerISO8601String.decode(c, i, any)));
    }

    @Test
    void openTypes() throws Exception {
        OpenType bytes = new OpenType(new byte[] {1, 2});
        // After the leading bit, aligned pads to 80 and writes the length 02 and the octets 01 02.
        // Unaligned gives 1, 00000010, 00000001, 00000010, which regroups as 81 00 81 00.
        twin("80020102", "81008100", (c, o) -> { o.writeBit(true); return PerOpenType.encode(c, bytes, o); },
            (c, o) -> { o.writeBit(true); return com.obvivia.coders.per.debug.PerOpenType.encode(c, bytes, o, true); },
            (c, i) -> i.readBit() + hex(PerOctets.decode(c, i, 0)), "true0102");
        // automatic encoding (option 8) wraps the value's own encoding in a length
        Rec r = new Rec(5, true, "Hi", 300);
        for (int v : new int[] {A, U}) {
            PerCoder c = coder(v);
            // Only the encoder gets cAUTOMATIC_ENCDEC; the decoder below uses a coder without it
            // and is handed an empty Rec to fill.
            c.setOption(Coder.cAUTOMATIC_ENCDEC);
            String hex = encode(c, (cc, o) -> PerOpenType.encode(cc, new OpenType(r), o));
            // Each expectation begins with a length octet, 09 or 07, counting the nine aligned or
            // seven unaligned octets of Rec's own encoding that follow.
            assertEquals(v == A ? "09800005884869 02012C".replace(" ", "") : "0780B191A40804B0", hex);
            assertEquals(r, decode(coder(v), hex, (cc, i) -> PerOpenType.decode(cc, i, (PERDecodable) new Rec())));
        }
        // an empty value is one zero octet; the strict decoder refuses a nonzero one
        Rec empty = new Rec() {
            // This Rec writes no bits and reads none, returning itself, so the open type wraps an
            // empty encoding.
            public int encode(PerCoder c, com.obvivia.coders.OutputBitStream o) { return 0; }
            public AbstractData decode(PerCoder c, com.obvivia.coders.InputBitStream i) { return this; }
        };
        PerCoder c = coder(A);
        c.setOption(Coder.cAUTOMATIC_ENCDEC);
        // The empty inner encoding goes out as the length 01 and one zero octet.
        assertEquals("0100", encode(c, (cc, o) -> PerOpenType.encode(cc, new OpenType(empty), o)));
        // Decoding must hand back the very instance passed in.
        assertSame(empty, decode(coder(CA), "0100", (cc, i) -> PerOpenType.decode(cc, i, (PERDecodable) empty)));
        // With CA, a padding octet of 01 is rejected and the message names the 8 zero padding
        // bits.
        AbstractException e = assertThrows(AbstractException.class,
            () -> decode(coder(CA), "0101", (cc, i) -> PerOpenType.decode(cc, i, (PERDecodable) empty)));
        assertTrue(e.getMessage().contains("8 zero padding bits"), e.getMessage());
        // An OpenType built with neither a value nor octets cannot be encoded and fails with
        // reason 23.
        assertEquals(23, assertThrows(AbstractException.class,
            () -> encode(coder(A), (cc, o) -> PerOpenType.encode(cc, new OpenType(), o))).getReason());
    }

    @Test
    void embeddedPdvAndExternal() throws Exception {
        ObjectIdentifier oid = new ObjectIdentifier("1.2.3");
        // identification: index 1 of 6 in 3 bits, then the OID contents as an octet string
        EmbeddedPDV pdv = new EmbeddedPDV(EmbeddedPDV.Identification.createIdentificationWithSyntax(oid), new OctetString(new byte[] {(byte) 0xAB}));
        // Aligned: 20 is the CHOICE index 1 in 3 bits plus padding, then the OID length 02 with
        // contents 2A 03, then 01 AB. Unaligned runs the same bits on unpadded as 20 45 40 60 35
        // 60.
        twin("20022A0301AB", "204540603560", (c, o) -> PerEmbeddedPDV.encodeEPDV(c, pdv, false, o),
            (c, o) -> com.obvivia.coders.per.debug.PerEmbeddedPDV.encodeEPDV(c, pdv, false, o, true),
            (c, i) -> PerEmbeddedPDV.decodeEPDV(c, i, new EmbeddedPDV(), null), pdv);
        // a failing component of a SEQUENCE alternative fails the encoding (it is not skipped)
        EmbeddedPDV broken = new EmbeddedPDV(EmbeddedPDV.Identification.createIdentificationWithSyntaxes(
            new EmbeddedPDV.Identification.Syntaxes(oid, null)), new OctetString(new byte[] {1}));
        // The transfer component of syntaxes is null, so encoding throws a VisitorException whose
        // context trace names that field.
        VisitorException e = assertThrows(VisitorException.class, () -> encode(coder(A), (c, o) -> PerEmbeddedPDV.encodeEPDV(c, broken, false, o)));
        assertTrue(e.getContextTrace().contains("field transfer (type: OBJECT IDENTIFIER) of field syntaxes"), e.getContextTrace());
        // EXTERNAL: three presence bits, the components, the encoding CHOICE index in 2 bits
        External ext = new External(oid, new INTEGER(7), new ObjectDescriptor("d"), External.Encoding.createWithOctetAligned(new OctetString(new byte[] {(byte) 0xCD})));
        // Aligned: E0 is the three presence bits 111 padded, then the OID 02 2A 03, the INTEGER 01
        // 07 and the descriptor 01 64. Last come 40, the encoding index 1 in 2 bits, and 01 CD.
        twin("E0022A03010701644001CD", "E02D5D36BABC1478C9B6", (c, o) -> PerExternal.encode(c, ext, o),
            (c, o) -> com.obvivia.coders.per.debug.PerExternal.encode(c, ext, o, true),
            (c, i) -> PerExternal.decode(c, i, new External()), ext);
    }
}

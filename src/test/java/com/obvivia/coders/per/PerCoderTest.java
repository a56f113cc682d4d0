package com.obvivia.coders.per;

import static com.obvivia.coders.per.PerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obvivia.asn1.AbstractException;
import com.obvivia.asn1.BitString;
import com.obvivia.metadata.EPAInfo;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

/** The whole numbers, length determinants and fragments of PerCoder, and the errors it reports. */
class PerCoderTest {

    /** Encodes in the four variants (CPER as PER), compares with X.691, and decodes back. */
    static void check(String aligned, String unaligned, Enc e, Dec d, Object value) throws Exception {
        int[] variants = {A, U, CA, CU};
        for (int v : variants) {
            String hex = (v == A || v == CA) ? aligned : unaligned;
            assertEquals(hex, encode(coder(v), e), "variant " + v);
            assertEquals(value, decode(coder(v), hex, d), "variant " + v);
        }
    }

    static AbstractException fails(int variant, String hex, Dec d) {
        return assertThrows(AbstractException.class, () -> decode(coder(variant), hex, d));
    }

    static final BigInteger TWO70 = BigInteger.ONE.shiftLeft(70);

    @Test
    void wholeNumbers() throws Exception {
        // constrained: range 256 is one octet, aligned; range 1001 two octets; range 100001 a length
        // 1..3 in 2 bits and the minimum octets; unaligned: the minimum bits
        check("80C8", "E400", (c, o) -> { o.writeBit(true); return c.encodeConstrainedWholeNumber(200, 0, 255, o); },
            (c, i) -> i.readBit() + " " + c.decodeConstrainedWholeNumber(i, 0, 255), "true 200");
        check("012C", "4B00", (c, o) -> c.encodeConstrainedWholeNumber(300, 0, 1000, o),
            (c, i) -> c.decodeConstrainedWholeNumber(i, 0, 1000), 300L);
        check("80011170", "88B800", (c, o) -> c.encodeConstrainedWholeNumber(70000, 0, 100000, o),
            (c, i) -> c.decodeConstrainedWholeNumber(i, 0, 100000), 70000L);
        BigInteger big = BigInteger.valueOf(70000), ub = BigInteger.valueOf(100000);
        check("80011170", "88B800", (c, o) -> c.encodeConstrainedHugeWholeNumber(big, BigInteger.ZERO, ub, o),
            (c, i) -> c.decodeConstrainedHugeWholeNumber(i, BigInteger.ZERO, ub), big);
        // a single value takes no bits; the empty encoding is completed as one zero octet
        check("00", "00", (c, o) -> c.encodeConstrainedWholeNumber(5, 5, 5, o),
            (c, i) -> c.decodeConstrainedWholeNumber(i, 5, 5), 5L);
        // semi-constrained and unconstrained: a length octet and the minimum octets
        check("0180", "0180", (c, o) -> c.encodeSemiconstrainedWholeNumber(127, -1, o),
            (c, i) -> c.decodeSemiconstrainedWholeNumber(i, -1), 127L);
        check("09" + "40" + zeros(8), "09" + "40" + zeros(8), (c, o) -> c.encodeSemiconstrainedHugeWholeNumber(TWO70, BigInteger.ZERO, o),
            (c, i) -> c.decodeSemiconstrainedHugeWholeNumber(i, BigInteger.ZERO), TWO70);
        check("02FF7F", "02FF7F", (c, o) -> c.encodeUnconstrainedWholeNumber(-129, o),
            (c, i) -> c.decodeUnconstrainedWholeNumber(i), -129L);
        check("09" + "C0" + zeros(8), "09" + "C0" + zeros(8), (c, o) -> c.encodeUnconstrainedHugeWholeNumber(TWO70.negate(), o),
            (c, i) -> c.decodeUnconstrainedHugeWholeNumber(i), TWO70.negate());
        // normally small: 0 and six bits, or 1 and a semi-constrained number; normally small length
        check("0A", "0A", (c, o) -> c.encodeNormallySmallNumber(5, o), (c, i) -> c.decodeNormallySmallNumber(i), 5L);
        check("800164", "80B200", (c, o) -> c.encodeNormallySmallNumber(100, o), (c, i) -> c.decodeNormallySmallNumber(i), 100L);
        check("8041", "A080", (c, o) -> c.encodeNormallySmallLength(65, o), (c, i) -> c.decodeNormallySmallLength(i), 65);
    }

    @Test
    void lengthDeterminantsWithFragments() throws Exception {
        for (int n : new int[] {16384, 70000}) {
            byte[] data = new byte[n];
            for (int k = 0; k < n; k++)
                data[k] = (byte) k;
            String hex = encode(coder(U), (c, o) -> PerOctets.encode(c, data, o));
            assertEquals(hex, encode(coder(A), (c, o) -> PerOctets.encode(c, data, 0, 200000, o)));
            if (n == 16384) // one 16K fragment, then an empty last part
                assertEquals("C1" + hex(data) + "00", hex);
            if (n == 70000) // a 64K fragment, then the remaining 4464 (0x1170) in a two-octet length
                assertEquals("C4" + hex(data).substring(0, 2 * 65536) + "9170", hex.substring(0, 2 * 65539));
            assertArrayEquals(data, (byte[]) decode(coder(A), hex, (c, i) -> PerOctets.decode(c, i, 0)));
            assertArrayEquals(data, (byte[]) decode(coder(CU), hex, (c, i) -> PerOctets.decode(c, i, 0, 200000)));
        }
        byte[] bits = new byte[9000];
        String hex = encode(coder(A), (c, o) -> PerBitstring.encode(c, bits, 72000, 72000, o));
        assertEquals("C4" + zeros(8192) + "9940" + zeros(808), hex); // 72000 bits = 65536 + 6464
        assertEquals(72000, ((BitString) decode(coder(U), hex, (c, i) -> PerBitstring.decode(c, i, 0, new BitString()))).getSize());
    }

    @Test
    void errorsAndTheirReasons() throws Exception {
        // a value out of range of a long
        AbstractException e = fails(A, "09 01" + zeros(8), (c, i) -> c.decodeSemiconstrainedWholeNumber(i, 0));
        assertEquals(25, e.getReason());
        assertTrue(e.getMessage().contains("numeric overflow"), e.getMessage());
        assertEquals(25, fails(U, "08 FFFFFFFFFFFFFFFF", (c, i) -> c.decodeSemiconstrainedWholeNumber(i, 1)).getReason());
        // a number, a REAL or a time must not be fragmented; fragments follow only a 64K fragment
        for (Dec d : new Dec[] {(c, i) -> c.decodeSemiconstrainedWholeNumber(i, 0), (c, i) -> PerReal.decode(c, i, new com.obvivia.asn1.Real()),
                (c, i) -> PerTime.decodeTime(c, i)}) {
            e = fails(A, "C1" + zeros(16384), d);
            assertEquals(17, e.getReason());
            assertTrue(e.getMessage().contains("unexpected fragmentation"), e.getMessage());
        }
        e = fails(A, "C1" + zeros(16384) + "C1", (c, i) -> PerOctets.decode(c, i, 0));
        assertTrue(e.getMessage().contains("bad fragment sequence"), e.getMessage());
        // size constraints, on decoding and on encoding
        e = fails(A, "020102", (c, i) -> PerOctets.decode(c, i, 3));
        assertEquals(38, e.getReason());
        assertEquals("D038: size constraint violated: length = 2", e.getMessage());
        e = fails(U, "C4" + zeros(8192) + "C1" + zeros(2048) + "00", (c, i) -> PerBitstring.decode(c, i, 0, 70000, new BitString()));
        assertEquals("D038: size constraint violated: length = 81920", e.getMessage());
        e = assertThrows(AbstractException.class,
            () -> encode(coder(A), (c, o) -> PerKMCString.encode(c, "Hi", 3, 5, new EPAInfo(new int[] {0, 127}), o)));
        assertEquals(38, e.getReason());
        // a nonzero padding bit is refused by the strict (canonical) decoder only
        Dec bitThenLength = (c, i) -> i.readBit() + " " + c.decodeLengthDeterminant(i, -1);
        e = fails(CA, "C005", bitThenLength);
        assertEquals(17, e.getReason());
        assertTrue(e.getMessage().startsWith("D079: nonzero padding bits"), e.getMessage());
        assertEquals("true 5", decode(coder(A), "C005", bitThenLength));
        assertTrue(fails(CA, "C0", (c, i) -> i.readBit()).getMessage().startsWith("D079"));
        // numbers and lengths in more octets than needed
        assertTrue(fails(A, "020005", (c, i) -> c.decodeSemiconstrainedWholeNumber(i, 0)).getMessage().startsWith("D070"));
        assertTrue(fails(A, "8005", (c, i) -> c.decodeLengthDeterminant(i, -1)).getMessage().contains("needlessly long"));
    }
}

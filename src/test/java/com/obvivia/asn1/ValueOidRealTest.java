/*
 * Checks how OBJECT IDENTIFIER and RELATIVE-OID values convert between dotted, brace and named
 * text and their X.690 content bytes. It also checks their error messages, their equality and
 * their cloning. The Real, DecimalReal and MixedReal tests check that the three representations
 * compare and hash by numeric value across kinds. The NRxReal tests check parsing of the ISO 6093
 * NR2 and NR3 forms, normalizing, comparing and the canonical restrictions.
 */
package com.obvivia.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.coders.DecoderException;
import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.ASN1ValueFormat;
import com.obvivia.util.BadOidFormatException;
import com.obvivia.util.BadOidValueException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.NRxReal;
import org.junit.jupiter.api.Test;

/** OIDs (with the IRI forms) and REAL values. */
class ValueOidRealTest {

    /**
     * Lets values above 0x7F be written without a cast on each one; every int is cut to its low
     * eight bits.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    @Test
    void objectIdentifiersParseAndFormat() throws Exception {
        // X.690 8.19: the first two arcs share one subidentifier, 40 * 1 + 2 = 0x2A
        ObjectIdentifier rsa = new ObjectIdentifier("1.2.840.113549");
        // 840 is 6 × 128 + 72, so it takes two base-128 digits, 0x86 (continuation bit plus 6) and
        // 0x48. 113549 is 6 × 16384 + 119 × 128 + 13, which gives 0x86 0xF7 0x0D.
        assertArrayEquals(bytes(0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D), rsa.byteArrayValue());
        // toString gives the brace notation, and formatOID(true) gives the dotted one.
        assertEquals("{ 1 2 840 113549 }", rsa.toString(new ASN1ValueFormat()));
        assertEquals("1.2.840.113549", rsa.formatOID(true));
        // X.690 example { 2 999 3 }
        assertArrayEquals(bytes(0x88, 0x37, 0x03), new ObjectIdentifier("{ 2 999 3 }").byteArrayValue());
        // A relative OID has no combined first arc: 8571 = 66 × 128 + 123 gives 0xC2 0x7B, then 3
        // and 2 each fit in one byte.
        assertArrayEquals(bytes(0xC2, 0x7B, 0x03, 0x02), new RelativeObjectIdentifier("8571.3.2").byteArrayValue());
        assertEquals("{ 8571 3 2 }", new RelativeObjectIdentifier("8571.3.2").toString(new ASN1ValueFormat()));
        // an arc beyond a long: 2^64
        byte[] big = ASN1ObjidFormat.toByteArray("1.2.18446744073709551616", false);
        // 2^64 is 2 × 128^9, so after 0x2A come ten base-128 digits: 2 with the continuation bit
        // (0x82), eight zeros with it (0x80) and a final 0x00.
        assertArrayEquals(bytes(0x2A, 0x82, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x00), big);
        assertEquals("1.2.18446744073709551616", ASN1ObjidFormat.formatOID(big, false, true));
        // Under a first arc of 2 the second arc may exceed 39, and the 21-digit arc survives the
        // round trip unchanged.
        assertEquals("2.100000000000000000000",
                ASN1ObjidFormat.formatOID(ASN1ObjidFormat.toByteArray("2.100000000000000000000", false), false, true));
        // the standard names of the leading nodes and the name(number) form
        assertArrayEquals(bytes(0x2B, 0x06, 0x01), ASN1ObjidFormat.toByteArray("iso.identified-organization.6.1", false, false));
        // In the name(number) form the number is what gets encoded, so iso(1).member-body(2).840
        // yields the same 0x2A 0x86 0x48 as 1.2.840.
        assertArrayEquals(bytes(0x2A, 0x86, 0x48), ASN1ObjidFormat.toByteArray("iso(1).member-body(2).840", false, false));
    }

    @Test
    void badObjectIdentifiers() {
        // The first arc is checked when an ObjectIdentifier is built, and it fails with that
        // class's own exception type.
        assertEquals("first node must be 0, 1 or 2",
                assertThrows(BadObjectIdentifierException.class, () -> new ObjectIdentifier("3.1")).getMessage());
        // Under a first arc of 0 or 1 the second arc must stay below 40, or the combined first
        // subidentifier could not be told apart from one under arc 2.
        assertEquals("second node must be less than 40",
                assertThrows(BadOidFormatException.class, () -> ASN1ObjidFormat.toByteArray("1.40", false)).getMessage());
        assertEquals("object identifier must have at least two nodes",
                assertThrows(BadOidFormatException.class, () -> ASN1ObjidFormat.toByteArray("1", false)).getMessage());
        // A trailing dot leaves an empty arc and is reported at that dot.
        assertEquals("unexpected character '.'",
                assertThrows(BadOidFormatException.class, () -> ASN1ObjidFormat.toByteArray("1.2.", false, false)).getMessage());
        assertEquals("'foo' must be one of the standard node identifiers",
                assertThrows(BadOidFormatException.class, () -> ASN1ObjidFormat.toByteArray("foo.1", false, false)).getMessage());
        // a standard name only as a whole word
        assertThrows(BadOidFormatException.class, () -> ASN1ObjidFormat.toByteArray("isox.3", false, false));
        assertThrows(BadOidFormatException.class, () -> ASN1ObjidFormat.toByteArray("iso.standards.1", false, false));
        // a subidentifier cut short
        assertThrows(BadOidValueException.class, () -> ASN1ObjidFormat.formatOID(bytes(0x2A, 0x86), false));
        // canonical XER wants the plain number form
        assertEquals(ExceptionDescriptor._xml_cxer_restriction.getStatusCode(),
                assertThrows(DecoderException.class, () -> ASN1ObjidFormat.toByteArray("iso.3", false, true)).getReason());
    }

    @Test
    void objectIdentifierEqualityAndClone() throws Exception {
        ObjectIdentifier a = new ObjectIdentifier("1.2.3");
        ObjectIdentifier b = new ObjectIdentifier("{ 1 2 3 }");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new ObjectIdentifier("1.2.4"));
        // The clone owns its bytes: writing into c's array leaves a unchanged, so a still equals
        // b.
        ObjectIdentifier c = a.clone();
        c.byteArrayValue()[1] = 9;
        assertEquals(b, a);
        // IRI values compare and hash by their text, and print as a quoted string.
        ObjectIdentifierIri iri = new ObjectIdentifierIri("/ISO/Registration_Authority");
        assertEquals(iri, iri.clone());
        assertEquals(iri.hashCode(), new ObjectIdentifierIri("/ISO/Registration_Authority").hashCode());
        assertEquals("\"/ISO/Registration_Authority\"", iri.toString(new ASN1ValueFormat()));
        assertNotEquals(new RelativeObjectIdentifierIri("a/b"), new RelativeObjectIdentifierIri("a/c"));
    }

    @Test
    void realKindsConvertAndCompare() {
        Real binary = new Real(1.5);
        DecimalReal decimal = new DecimalReal("15E-1");
        MixedReal mixed = new MixedReal("1.50");
        // Equality holds in both directions across the binary, decimal and mixed kinds, and equal
        // numbers hash alike, so the kinds can be mixed in hash-based collections.
        assertEquals(binary, decimal);
        assertEquals(decimal, binary);
        assertEquals(mixed, binary);
        assertEquals(binary.hashCode(), decimal.hashCode());
        assertEquals(decimal.hashCode(), mixed.hashCode());
        assertEquals(0, binary.abstractCompareTo(mixed));
        // compareTo gives -1, 0 or 1 by numeric value: 2 against 1.5 gives 1, and 1.0 against 1.5
        // gives -1.
        assertEquals(1, new DecimalReal("2").abstractCompareTo(binary));
        assertEquals(-1, new MixedReal(1.0).compareTo(decimal));
        assertEquals(1, new DecimalReal(Double.POSITIVE_INFINITY).compareTo(new Real(5)));
        // A value built from Double.POSITIVE_INFINITY matches the PLUS_INFINITY constant.
        assertEquals(0, new DecimalReal(Double.POSITIVE_INFINITY).compareTo(DecimalReal.PLUS_INFINITY));
        // -0 is below 0, NaN above infinity
        assertEquals(-1, new MixedReal("-0.0").compareTo(new MixedReal(0.0)));
        assertEquals(1, new Real(Double.NaN).compareTo(Real.PLUS_INFINITY));
        assertEquals("1.5", binary.decimalValue());
        assertEquals(1.5, decimal.doubleValue());
        // Setting the clone to 2.0 leaves mixed at 1.50, still equal to binary.
        MixedReal copy = mixed.clone();
        copy.setValue(2.0);
        assertEquals(binary, mixed);
    }

    @Test
    void nrxForms() {
        // -0.0520E+3 is -52.0, held as mantissa -520 with scaled exponent -1, so the written
        // trailing zero is kept.
        NRxReal n = new NRxReal("-0.0520E+3");
        assertEquals(NRxReal.cNR3, n.getFormat());
        assertEquals("-520", n.getMantissa());
        assertEquals("-1", n.getScaledExponent());
        assertEquals("-52.0", n.toString());
        // Leading blanks, a plus sign and a comma as decimal mark are all accepted; 12,50 has a
        // decimal mark but no exponent, so it is NR2.
        NRxReal padded = new NRxReal("  +12,50");
        assertEquals(NRxReal.cNR2, padded.getFormat());
        // normalize drops the trailing zero: 1250 × 10^-2 becomes 125 × 10^-1.
        padded.normalize();
        assertEquals("125", padded.getMantissa());
        assertEquals("-1", padded.getScaledExponent());
        assertEquals("0.005", new NRxReal("5E-3").toString());
        // Comparison is by value, so 1.5 × 10^1 and 15 are equal.
        assertEquals(0, new NRxReal("1.5E1").compareTo(new NRxReal("15")));
        assertTrue(new NRxReal("0.000").isZero());
        // 1E parses, but it has no digits after the E.
        assertFalse(new NRxReal("1E").hasExpDigits());
        assertThrows(NumberFormatException.class, () -> new NRxReal("1.2.3"));
        // Passing true enforces the canonical form: 15.E-1, with the dot directly before E,
        // passes. 1.5E1 fails for its digit after the dot, and 1.E+5 fails on its exponent.
        new NRxReal("15.E-1", true);
        assertEquals("Wrong canonical encoding: digit after dot is not permitted",
                assertThrows(NumberFormatException.class, () -> new NRxReal("1.5E1", true)).getMessage());
        assertEquals("Wrong canonical encoding: only E+0 is allowed",
                assertThrows(NumberFormatException.class, () -> new NRxReal("1.E+5", true)).getMessage());
    }
}

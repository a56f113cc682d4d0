/*
 * Tests for the OER and canonical OER coders, built around a hand-written Rec SEQUENCE whose
 * encode, decode and decodePartial methods call the engine's primitives one field after another.
 * engine(variant) builds the coder, and the encode/decode helpers wrap a value in the engine's own
 * makeOutput/makeInput streams. The results are compared with the expected hex strings HEAD, BASIC
 * and CANONICAL and then decoded back. For partial decoding, the RecHandler must be installed in
 * the coder before decodePartial runs; each field then goes through field(), which asks the
 * handler whether to skip it, records each value in seen, and stops when the handler answers
 * ABORT.
 */
package com.obvivia.coders.oer;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.COERCoder;
import com.obvivia.asn1.ContentHandler;
import com.obvivia.asn1.DecimalReal;
import com.obvivia.asn1.DecodeFailedException;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.asn1.EmbeddedPDV;
import com.obvivia.asn1.Enumerated;
import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.OERCoder;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.asn1.PDUInfo;
import com.obvivia.asn1.Real;
import com.obvivia.asn1.Sequence;
import com.obvivia.asn1.SetOf;
import com.obvivia.asn1.UTF8String16;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.PartialDecodeAbortException;
import com.obvivia.metadata.ProjectInfo;
import com.obvivia.util.ExceptionDescriptor;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * OER and COER coding. Apart from the refusal test, the tests start behind the licence
 * check: they run what OerCoder.doEncode, doDecode and doDecodePartial run once initPDUInfo has
 * passed, on an engine made as OERCoder (variant 12) or COERCoder (variant 13) make it, through
 * the engine's own stream factories (makeOutput/makeInput).
 */
class OerCoderTest {

    // ---------------------------------------------------------------------------------------
    // Classes written the way an ASN.1 compiler would generate them for
    //   Color ::= ENUMERATED { red(0), far(200) }
    //   Small ::= INTEGER (0..255)
    //   Rec ::= SEQUENCE { opt BOOLEAN OPTIONAL, u8 INTEGER (0..255), s16 INTEGER (-32768..32767),
    //       u32 INTEGER (0..4294967295), big INTEGER, e Color, r REAL, bs BIT STRING,
    //       os OCTET STRING, s UTF8String, t GeneralizedTime, ot TYPE-IDENTIFIER.&Type,
    //       so SET OF Small }
    // ---------------------------------------------------------------------------------------

    static final class Color extends Enumerated {
        /**
         * The named values 0 and 200; 200 is above 127 on purpose, so the ENUMERATED goes to the
         * long form.
         */
        static final Color[] cNamedNumbers = {new Color(0), new Color(200)};
        Color(long n) { super(n); }
        /**
         * Finds the position of this value in cNamedNumbers, searching the whole array: a
         * Color(200) gives index 1.
         */
        public int indexOf() { return indexOfValue(longValue(), cNamedNumbers, 0, cNamedNumbers.length); }
        public Enumerated[] getNamedNumbers() { return cNamedNumbers; }
    }

    /**
     * Small is INTEGER (0..255), so every value takes exactly one octet with no length prefix,
     * both on its own and as a SET OF element.
     */
    static final class Small extends INTEGER implements OEREncodable, OERDecodable {
        Small() { }
        Small(long v) { super(v); }
        public int encode(OerCoder c, OutputBitStream out) throws EncoderException {
            // writeInt with width 1 writes the value as one octet. An IOException is wrapped so
            // that callers see only EncoderException.
            try { return c.writeInt(out, 1, longValue()); } catch (IOException e) { throw EncoderException.wrapException(e); }
        }
        public AbstractData decode(OerCoder c, InputBitStream in) throws DecoderException {
            try {
                // Reads back the single octet as a non-negative value; the object fills itself in
                // and returns itself.
                setValue(c.decodeNonNegativeBinaryInteger(in, 1, false));
                return this;
            } catch (IOException e) { throw DecoderException.wrapException(e); }
        }
    }

    /**
     * Equality compares the element lists in order, so the same values in another order are not
     * equal.
     */
    static final class SmallSet extends SetOf<Small> {
        public boolean equalTo(SetOf o) { return elements.equals(o.elements); }
        public boolean abstractEqualTo(AbstractData o) { return o instanceof SetOf && equalTo((SetOf) o); }
    }

    /**
     * Dec and Skip let field() take a decode or skip action as a lambda that throws checked
     * exceptions, which the java.util.function types do not allow.
     */
    interface Dec { Object run() throws Exception; }
    interface Skip { void run() throws Exception; }

    /**
     * OER carries no tags, so encode, decode and decodePartial must handle the fields in exactly
     * this order; a field read out of order shifts every field after it.
     */
    static final class Rec extends Sequence implements OEREncodable, OERDecodable, OERPartialDecodable {
        Boolean opt; long u8, s16, u32, big; Color e; Real r; BitString bs; OctetString os;
        UTF8String16 s; GeneralizedTime t; OpenType ot; SmallSet so = new SmallSet();

        /**
         * Equality is identity only; the tests check decoded values field by field in assertSample
         * instead.
         */
        public boolean equalTo(Sequence o) { return o == this; }
        public boolean abstractEqualTo(AbstractData o) { return o == this; }

        public int encode(OerCoder c, OutputBitStream out) throws EncoderException {
            try {
                // The bits already in the stream are taken first, so the return value counts only
                // what this value added.
                int start = out.bitsWritten();
                // The preamble holds one presence bit per OPTIONAL component, padded to an octet:
                // with opt present it is 0x80.
                out.writeBit(opt != null);               // preamble: one bit per OPTIONAL
                out.writePaddingBits();
                // When opt is absent nothing is written; the decoder relies on the preamble bit to
                // know this.
                if (opt != null) c.encodeBoolean(opt, out);
                // The widths 1, 2 and 4 follow the constraints: 200 becomes C8, -2 becomes FFFE
                // and 4000000000 becomes EE6B2800.
                c.writeInt(out, 1, u8);
                c.writeInt(out, 2, s16);
                c.writeInt(out, 4, u32);
                // big has no constraint, so it takes a length octet and then the shortest two's
                // complement form: 300 becomes 02 01 2C.
                c.encodeUnrestrictedSignedInteger(big, out);
                // Following HEAD, 200 uses the long form 82 00 C8: two octets, where the leading
                // 00 keeps the value positive.
                c.encodeEnumerated(e.longValue(), out);
                OerReal.encodeBinaryReal(c, r, out);
                OerBitString.encode(c, bs.byteArrayValue(), bs.getSize(), bs.getSize(), out);
                // A length prefix goes before the content octets: 03 01 02 03.
                c.encodeOctets(os.byteArrayValue(), -1, out);
                c.encodeUTF8Chars2(s.stringValue(), out);
                OerUTCGenTime.encode(c, t, out);
                OerOpenType.encode(c, ot, out);
                // The element count has a length octet of its own: 3 becomes 01 03.
                c.encodeUnrestrictedUnsignedInteger(so.getSize(), out);
                // The canonical variant sorts the elements. Each encoding is collected in
                // SetOfEncodings, markElement closes it, and flushEncodings writes them in
                // ascending order, so 9, 3, 200 becomes 03 09 C8. The basic variant keeps the
                // given order, 09 03 C8.
                if (c.isCanonical()) {
                    SetOfEncodings enc = new SetOfEncodings(out, so.getSize());
                    for (Small x : so.elements) { x.encode(c, enc); enc.markElement(); }
                    enc.flushEncodings();
                } else {
                    for (Small x : so.elements) x.encode(c, out);
                }
                // The result is a count of bits, not octets.
                return out.bitsWritten() - start;
            } catch (EncoderException x) {
                // An EncoderException is rethrown unchanged so its reason code survives; any other
                // exception is wrapped.
                throw x;
            } catch (Exception x) { throw EncoderException.wrapException(x); }
        }

        public AbstractData decode(OerCoder c, InputBitStream in) throws DecoderException {
            try {
                // The preamble is read first, and skipPaddingBits moves to the octet boundary
                // where the first field starts.
                boolean optPresent = in.readBit();
                in.skipPaddingBits();
                opt = optPresent ? c.decodeBoolean(in) : null;
                u8 = c.decodeNonNegativeBinaryInteger(in, 1, false);
                s16 = c.decode2sComplementBinaryInteger(in, 2, false);
                u32 = c.decodeNonNegativeBinaryInteger(in, 4, false);
                big = c.decodeUnrestrictedSignedInteger(in);
                e = new Color(c.decodeEnumerated(in));
                r = (Real) OerReal.decodeReal(c, in, new Real());
                // bs is assigned before the call because OerBitString.decode fills the given
                // object in place.
                OerBitString.decode(c, in, -1, bs = new BitString());
                os = new OctetString(c.decodeOctets(in, -1));
                s = new UTF8String16(c.decodeUTF8Chars2(in));
                t = OerUTCGenTime.decodeGeneralizedTime(c, in, new GeneralizedTime());
                // The open type's content is decoded as a Small, so it must hold one octet: 01 05
                // in HEAD gives 5.
                ot = new OpenType(OerOpenType.decode(c, in, new Small()));
                // The count comes first, then exactly that many one-octet elements in stream
                // order. Nothing is re-sorted, so canonical input decodes as 3, 9, 200.
                long n = c.decodeUnrestrictedUnsignedInteger(in);
                so = new SmallSet();
                for (long i = 0; i < n; i++) so.add((Small) new Small().decode(c, in));
                return this;
            } catch (IOException x) { throw DecoderException.wrapException(x); }
        }

        public void decodePartial(OerCoder c, InputBitStream in) throws DecoderException {
            // The handler is the coder's current content handler and must be a RecHandler; the
            // test installs it before calling this method.
            RecHandler h = (RecHandler) c.getContentHandler();
            try {
                boolean optPresent = in.readBit();
                in.skipPaddingBits();
                // opt is offered to the handler only when its preamble bit is set, so an absent
                // opt leaves no entry in seen.
                if (optPresent) field(c, h, 0, "opt", () -> c.decodeBoolean(in), () -> c.skipBoolean(in));
                // Each field gets both a decode and a skip action. A skip must consume exactly the
                // octets the decode would, or every later field is misread.
                field(c, h, 1, "u8", () -> c.decodeNonNegativeBinaryInteger(in, 1, false), () -> c.skipNonNegativeBinaryInteger(in, 1));
                field(c, h, 2, "s16", () -> c.decode2sComplementBinaryInteger(in, 2, false), () -> c.skip2sComplementBinaryInteger(in, 2));
                field(c, h, 3, "u32", () -> c.decodeNonNegativeBinaryInteger(in, 4, false), () -> c.skipNonNegativeBinaryInteger(in, 4));
                field(c, h, 4, "big", () -> c.decodeUnrestrictedSignedInteger(in), () -> c.skipUnrestrictedSignedInteger(in));
                field(c, h, 5, "e", () -> c.decodeEnumerated(in), () -> c.skipEnumerated(in));
                field(c, h, 6, "r", () -> ((Real) OerReal.decodeReal(c, in, new Real())).doubleValue(), () -> OerReal.skipReal(c, in));
                // The bit string is reported as size and hex, for example "4:B0" for the sample's
                // four bits.
                field(c, h, 7, "bs", () -> { BitString b = new BitString(); OerBitString.decode(c, in, -1, b); return b.getSize() + ":" + hex(b.byteArrayValue()); },
                        () -> OerBitString.skip(c, in, -1));
                field(c, h, 8, "os", () -> Arrays.toString(c.decodeOctets(in, -1)), () -> c.skipOctets(in, -1));
                field(c, h, 9, "s", () -> c.decodeUTF8Chars2(in), () -> c.skipUTF8Chars2(in));
                field(c, h, 10, "t", () -> OerUTCGenTime.decodeGeneralizedTime(c, in, new GeneralizedTime()).formatTime(),
                        () -> OerUTCGenTime.skipGeneralizedTime(c, in));
                // The open type is skipped with the generic c.skip, which steps over it by its
                // length prefix.
                field(c, h, 11, "ot", () -> ((Small) OerOpenType.decode(c, in, new Small())).longValue(), () -> c.skip(in));
                // Both actions read the count first and then loop that many times; the decode
                // collects the values and the skip steps over one octet per element.
                field(c, h, 12, "so", () -> {
                    List<Long> l = new ArrayList<>();
                    for (long i = c.decodeUnrestrictedUnsignedInteger(in); i > 0; i--) l.add(c.decodeNonNegativeBinaryInteger(in, 1, false));
                    return l;
                }, () -> {
                    for (long i = c.decodeUnrestrictedUnsignedInteger(in); i > 0; i--) c.skipNonNegativeBinaryInteger(in, 1);
                });
            } catch (DecoderException | PartialDecodeAbortException x) {
                // Decoder errors and the handler's abort are rethrown as they are, so a caller can
                // tell PartialDecodeAbortException from a failure.
                throw x;
            } catch (Exception x) { throw DecoderException.wrapException(x); }
        }

        /**
         * The handler's answer for the field name goes to beginData. If that puts the coder into
         * skipping, the skip action runs; otherwise the decoded value goes to handler.field and
         * its response to endData. resetSkipping then clears the skip state for this index so the
         * next field starts fresh.
         */
        private static void field(OerCoder c, RecHandler h, int index, String name, Dec dec, Skip skip) throws Exception {
            c.beginData(h.beginField(name), 1, index);
            if (c.isSkipping()) skip.run();
            else c.endData(h.field(name, dec.run()));
            c.resetSkipping(1, index);
        }
    }

    /** A generated-style content handler for Rec: it may skip fields and abort at one. */
    static final class RecHandler extends ContentHandler {
        /**
         * Holds "name=value" entries in decoding order; the tests compare this whole list.
         */
        final List<String> seen = new ArrayList<>();
        final java.util.Set<String> skip;
        final String abortAt;
        RecHandler(String abortAt, String... skip) {
            super(new Rec());
            this.abortAt = abortAt;
            this.skip = new HashSet<>(Arrays.asList(skip));
        }
        /**
         * Only the names given to the constructor are skipped; every other field continues.
         */
        Response beginField(String name) { return skip.contains(name) ? Response.SKIP : Response.CONTINUE; }
        /**
         * The value is recorded before the abort is decided, so the aborting field still appears
         * in seen. A null abortAt never matches, because equals(null) is false.
         */
        Response field(String name, Object value) {
            seen.add(name + "=" + value);
            return name.equals(abortAt) ? Response.ABORT : Response.CONTINUE;
        }
    }

    /** A generated-style project without a control table: it stays unactivated. */
    static final class Project extends ASN1Project {
        /**
         * With no control table the project stays unactivated, and the facades refuse with _uae.
         */
        public ProjectInfo getProjectInfo() {
            return new ProjectInfo() {
                public byte[] controlTable() { return null; }
                public PDUInfo pduInfo() { return null; }
            };
        }
        /**
         * Facades used only by the refusal test; the other tests use the engine directly.
         */
        OERCoder oer() { return createOERCoder(this); }
        COERCoder coer() { return createCOERCoder(this); }
    }

    /** The engine as OERCoder (12) and COERCoder (13) make it, with automatic encoding on. */
    static OerCoder engine(int variant) {
        // Automatic encoding must be on, because the open type holds a decoded Small rather than
        // raw octets.
        OerCoder c = new OerCoder(new Project());
        c.setVariant(variant);
        c.setOption(OerCoder.cAUTOMATIC_ENCDEC);
        return c;
    }

    static Rec sample() throws Exception {
        Rec r = new Rec();
        r.opt = true;
        r.u8 = 200;
        r.s16 = -2;
        r.u32 = 4000000000L;
        r.big = 300;
        r.e = new Color(200);
        r.r = new Real(-2.5);
        r.bs = new BitString(new byte[]{(byte) 0xB0}, 4);
        r.os = new OctetString(new byte[]{1, 2, 3});
        r.s = new UTF8String16("H\u00e9");
        r.t = new GeneralizedTime("20240229123456Z");
        r.ot = new OpenType(new Small(5));
        r.so.add(new Small(9));
        r.so.add(new Small(3));
        r.so.add(new Small(200));
        return r;
    }

    /**
     * Removes spaces, then parses two hex digits per octet; with an odd number of digits the last
     * one is dropped, because length / 2 rounds down.
     */
    static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // The mask keeps negative bytes to two digits: (byte) 0xC8 prints as C8, not as a
        // sign-extended int.
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    /** X.696: the fields of sample() in order; the SET OF elements in the order given. */
    static final String HEAD =
            "80" + "FF"                       // preamble (opt present), BOOLEAN TRUE
            + "C8" + "FFFE" + "EE6B2800"      // 200 in 1 octet, -2 in 2, 4000000000 in 4
            + "02012C"                        // unconstrained 300: length 2, 01 2C
            + "8200C8"                        // ENUMERATED 200: long form, 2 octets
            + "03C0FF05"                      // REAL -2.5 = -5 * 2^-1: CER/DER binary form
            + "0204B0"                        // BIT STRING '1011'B: length, 4 unused bits
            + "03010203"                      // OCTET STRING
            + "0348C3A9"                      // UTF8String "H\u00e9"
            + "0F" + hex("20240229123456Z".getBytes(StandardCharsets.US_ASCII)) // GeneralizedTime as VisibleString
            + "0105"                          // open type holding Small 5
            + "0103";                         // SET OF quantity 3
    /**
     * Basic OER keeps the elements as added: 09 03 C8.
     */
    static final String BASIC = HEAD + "0903C8";
    /**
     * Canonical OER sorts the same elements: 03 09 C8.
     */
    static final String CANONICAL = HEAD + "0309C8";

    static byte[] encode(OerCoder c, AbstractData v) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stream is closed before bos is read, so the octets are taken only once the encoder's
        // stream is finished.
        try (OutputBitStream out = c.makeOutput(bos)) {
            ((OEREncodable) v).encode(c, out);
        }
        return bos.toByteArray();
    }

    static Rec decode(OerCoder c, byte[] data) throws Exception {
        try (InputBitStream in = c.makeInput(new ByteArrayInputStream(data))) {
            return (Rec) new Rec().decode(c, in);
        }
    }

    /**
     * setOf gives the expected element order, since basic and canonical decoding give different
     * orders.
     */
    static void assertSample(Rec d, long... setOf) {
        assertEquals(Boolean.TRUE, d.opt);
        assertEquals(Arrays.asList(200L, -2L, 4000000000L, 300L, 200L), Arrays.asList(d.u8, d.s16, d.u32, d.big, d.e.longValue()));
        assertEquals(-2.5, d.r.doubleValue());
        assertEquals(4, d.bs.getSize());
        assertArrayEquals(new byte[]{(byte) 0xB0}, d.bs.byteArrayValue());
        assertArrayEquals(new byte[]{1, 2, 3}, d.os.byteArrayValue());
        assertEquals("H\u00e9", d.s.stringValue());
        assertEquals(2024, d.t.getYear());
        assertEquals(56, d.t.getSecond());
        assertEquals(5, ((Small) d.ot.getDecodedValue()).longValue());
        long[] got = d.so.elements.stream().mapToLong(INTEGER::longValue).toArray();
        assertArrayEquals(setOf, got);
    }

    // ---------------------------------------------------------------------------------------
    // The tests
    // ---------------------------------------------------------------------------------------

    @Test
    void oerFacadesRefuseWhileTheProjectIsNotActivated() throws Exception {
        Project p = new Project();
        // Both facades must refuse encode, decode and decodePartial alike.
        for (com.obvivia.asn1.Coder facade : new com.obvivia.asn1.Coder[]{p.oer(), p.coer()}) {
            EncodeFailedException enc = assertThrows(EncodeFailedException.class,
                    () -> facade.encode(sample(), new ByteArrayOutputStream()));
            assertEquals(ExceptionDescriptor._uae.getStatusCode(), enc.getReason());
            DecodeFailedException dec = assertThrows(DecodeFailedException.class,
                    () -> facade.decode(new ByteArrayInputStream(hex(BASIC)), new Rec()));
            assertEquals(ExceptionDescriptor._uae.getStatusCode(), dec.getReason());
            RecHandler h = new RecHandler(null);
            dec = assertThrows(DecodeFailedException.class,
                    () -> facade.decodePartial(new ByteArrayInputStream(hex(BASIC)), h));
            assertEquals(ExceptionDescriptor._uae.getStatusCode(), dec.getReason());
            // An empty seen list shows the refused partial decode never reached the handler.
            assertTrue(h.seen.isEmpty());
        }
    }

    @Test
    void oerRoundTripGivesTheOctetsOfX696() throws Exception {
        OerCoder c = engine(OerCoder.BASIC_OER);
        assertEquals(BASIC, hex(encode(c, sample())));
        assertSample(decode(c, hex(BASIC)), 9, 3, 200);
        // the ByteBuffer streams of the engine give and read the same octets
        ByteBuffer bb = ByteBuffer.allocate(64);
        try (OutputBitStream out = c.makeOutput(bb)) { sample().encode(c, out); }
        // flip sets the limit to the number of octets written, so copyOf takes only the encoding
        // out of the 64-byte buffer.
        bb.flip();
        assertEquals(BASIC, hex(Arrays.copyOf(bb.array(), bb.limit())));
        try (InputBitStream in = c.makeInput(bb)) { assertSample((Rec) new Rec().decode(c, in), 9, 3, 200); }

        // EMBEDDED PDV as its SEQUENCE { identification CHOICE, data-value OCTET STRING }:
        // syntax [1] 1.2.840.113549, data-value 09 08; read back into a new value
        EmbeddedPDV pdv = new EmbeddedPDV(EmbeddedPDV.Identification.createIdentificationWithSyntax(
                new ObjectIdentifier("1.2.840.113549")), new OctetString(new byte[]{9, 8}));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (OutputBitStream out = c.makeOutput(bos)) { OerEmbeddedPDV.encodeEPDV(c, pdv, false, out); }
        assertEquals("81062A864886F70D020908", hex(bos.toByteArray()));
        try (InputBitStream in = c.makeInput(new ByteArrayInputStream(bos.toByteArray()))) {
            assertTrue(pdv.equalTo(OerEmbeddedPDV.decodeEPDV(c, in, new EmbeddedPDV(), null)));
        }
    }

    @Test
    void coerGivesTheCanonicalForm() throws Exception {
        // The canonical engine is used for both the encoding and the strict decoding checks below.
        OerCoder c = engine(OerCoder.CANONICAL_OER);
        // SET OF: the element encodings in ascending order
        assertEquals(CANONICAL, hex(encode(c, sample())));
        assertSample(decode(c, hex(CANONICAL)), 3, 9, 200);

        // REAL: the CER/DER form, mantissa odd, scale factor 0, decimals in canonical NR3
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (OutputBitStream out = c.makeOutput(bos)) {
            OerReal.encodeBinaryReal(c, new Real(6.0), out);        // 3 * 2^1
            OerReal.encodeBinaryReal(c, new Real(0.0), out);
            OerReal.encodeDecimalReal(c, new DecimalReal("1.50"), out);
        }
        assertEquals("03800103" + "00" + "0703" + hex("15.E-1".getBytes(StandardCharsets.US_ASCII)), hex(bos.toByteArray()));

        // the decoder takes only the canonical forms: a long-form length below 128, a BOOLEAN
        // other than FF, an INTEGER with a redundant leading octet pass basic OER only
        String[] nonCanonical = {HEAD.replace("03010203", "8103010203") + "0903C8",
                BASIC.replaceFirst("80FF", "8001"), BASIC.replace("02012C", "0300012C")};
        // why[i] is the message text expected for nonCanonical[i], matched by index.
        String[] why = {"non canonical length", "non canonical BOOLEAN", ExceptionDescriptor._int_long_nec.getMessage()};
        for (int i = 0; i < nonCanonical.length; i++) {
            byte[] enc = hex(nonCanonical[i]);
            // A fresh basic engine reads each of these inputs fine, so only the canonical rules
            // reject them.
            assertSample(decode(engine(OerCoder.BASIC_OER), enc), 9, 3, 200);
            // (the decoder reports the kinds of invalid encoding, codes 66 to 83, under _inval_enc)
            assertReason(ExceptionDescriptor._inval_enc, why[i], () -> decode(c, enc));
        }
    }

    @Test
    void partialDecodingReportsToTheContentHandler() throws Exception {
        OerCoder c = engine(OerCoder.BASIC_OER);
        // The content handler is set through reflection into the coder's content_handler field,
        // because the facade path would stop at the unactivated project.
        Field handler = com.obvivia.coders.Coder.class.getDeclaredField("content_handler");
        handler.setAccessible(true);

        // skipped fields are stepped over, so the ones after them read right
        RecHandler h = new RecHandler(null, "opt", "s16", "big", "r", "os", "t", "so");
        handler.set(c, h);   // what doDecodePartial does after the licence check
        try (InputBitStream in = c.makeInput(new ByteArrayInputStream(hex(BASIC)))) {
            ((Rec) h.getContentType()).decodePartial(c, in);
        }
        // Only the fields not in the skip list appear, and their values are correct, which shows
        // each skip consumed exactly its field.
        assertEquals(Arrays.asList("u8=200", "u32=4000000000", "e=200", "bs=4:B0", "s=H\u00e9", "ot=5"), h.seen);

        // the other fields, and an abort ends the decoding at once
        RecHandler h2 = new RecHandler("t", "u8", "u32", "e", "bs", "s");
        handler.set(c, h2);
        try (InputBitStream in = c.makeInput(new ByteArrayInputStream(hex(BASIC)))) {
            // The abort at t ends the decoding, so the later fields ot and so are never reported.
            assertThrows(PartialDecodeAbortException.class, () -> ((Rec) h2.getContentType()).decodePartial(c, in));
        }
        assertEquals(Arrays.asList("opt=true", "s16=-2", "big=300", "r=-2.5", "os=[1, 2, 3]", "t=20240229123456Z"), h2.seen);
    }

    /**
     * Accepts a DecoderException or an EncoderException and compares its reason code. A null
     * contains skips the message check.
     */
    static void assertReason(ExceptionDescriptor reason, String contains, Executable run) {
        Exception x = assertThrows(Exception.class, run::run);
        int got = x instanceof DecoderException ? ((DecoderException) x).getReason() : ((EncoderException) x).getReason();
        assertEquals(reason.getStatusCode(), got, x.getMessage());
        if (contains != null) assertTrue(x.getMessage().contains(contains), x.getMessage());
    }

    /**
     * A local interface so that lambdas passed to assertReason may throw checked exceptions.
     */
    interface Executable { void run() throws Exception; }

    static byte[] encodeDate(OerCoder c, ISO8601String value) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (OutputBitStream out = c.makeOutput(bos)) {
            OerISO8601String.encodeDate(c, value, out);
        }
        return bos.toByteArray();
    }

    @Test
    void errorPathsReportTheirReason() throws Exception {
        OerCoder c = engine(OerCoder.BASIC_OER);
        // HEAD cut just before the OCTET STRING field, so the bytes appended in the cases below
        // are read as its length.
        String untilOctets = HEAD.substring(0, HEAD.indexOf("03010203"));

        // a truncated length: the long form announces two octets, the input ends after one
        assertReason(ExceptionDescriptor._other_error, "Premature EOF", () -> decode(c, hex(untilOctets + "8201")));
        // a value too long: a length of 2^31 octets, an INTEGER wider than a long
        assertReason(ExceptionDescriptor._inval_enc, ExceptionDescriptor._length_too_long.getMessage(),
                () -> decode(c, hex(untilOctets + "8480000000")));
        assertReason(ExceptionDescriptor._int_too_long, "numeric overflow",
                () -> decode(c, hex(BASIC.replace("02012C", "09010000000000000000"))));

        // a bad time string: DATE is taken apart by parseTime, which refuses what is no date.
        // A date decoded in between does not stand in for the next encoding of the same value.
        ISO8601String day = new ISO8601String("2024-02-29");
        // The encoding of day is taken before an unrelated date is decoded on the same engine,
        // then compared with a second encoding afterwards.
        byte[] first = encodeDate(c, day);
        try (InputBitStream in = c.makeInput(new ByteArrayInputStream(encodeDate(engine(OerCoder.BASIC_OER), new ISO8601String("1999-12-31"))))) {
            ISO8601String back = new ISO8601String();
            OerISO8601String.decodeDate(c, in, back);
            assertEquals("1999-12-31", back.stringValue());
        }
        assertArrayEquals(first, encodeDate(c, day));
        // Neither string parses as a date, so encoding each one must fail with _bad_time.
        for (String bad : new String[]{"2024-0x-29", "P1Y"}) {
            assertReason(ExceptionDescriptor._bad_time, null, () -> {
                try (OutputBitStream out = c.makeOutput(new ByteArrayOutputStream())) {
                    OerISO8601String.encodeDate(c, new ISO8601String(bad), out);
                }
            });
        }
        // a GeneralizedTime that does not parse is an invalid encoding
        assertReason(ExceptionDescriptor._inval_enc, null,
                () -> decode(c, hex(BASIC.replace(hex("20240229123456Z".getBytes(StandardCharsets.US_ASCII)), hex("2024022x123456Z".getBytes(StandardCharsets.US_ASCII))))));
    }
}

/*
 * Tests the BER coder against fixed X.690 hex encodings, using small hand-written classes (Rec,
 * Env, Pair) in the style of generated ones that encode and decode through it. Encoding fills the
 * output back to front: each encode method writes its last field first, and encodeLengthTag
 * prepends a tag and length and returns the contents length plus that header, so the sums add up
 * to the outer length. Decoding reads each tag and length with decodeTagLength, leaves the length
 * in mLength and lets the caller's method read the contents. Most decode tests run twice, once
 * over a ByteBuffer input and once over a stream input.
 */
package com.obvivia.coders.ber;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BOOLEAN;
import com.obvivia.asn1.ContentHandler;
import com.obvivia.asn1.DeferredComponent;
import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.IA5String;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.asn1.Real;
import com.obvivia.asn1.Sequence;
import com.obvivia.asn1.SequenceOf;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.PartialDecodeAbortException;
import com.obvivia.coders.Tracer;
import com.obvivia.metadata.ProjectInfo;
import com.obvivia.util.HexTool;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * BER: the coder is made as BERCoder makes it (new BerCoder(project)) for a project that is
 * not activated, and each test starts where BerCoder continues once initPDUInfo has passed: it
 * calls the generated-style class's encode(BerCoder, OSSRevOutputStream) or decode(BerCoder,
 * DecoderInput, int) on the coder's own output and input.
 */
class BerCoderTest {

    static class Project extends ASN1Project {
        public ProjectInfo getProjectInfo() { return null; }
    }

    /** Exposes what BerCoder does before initPDUInfo: beginEncoding, beginDecoding, the handler. */
    static class Engine extends BerCoder {
        /**
         * Lets the tests call the protected begin steps and set the protected content handler, in
         * the order the coder would use them.
         */
        Engine() { super(new Project()); }
        void startEncoding() { beginEncoding(); }
        void startDecoding(ContentHandler ch) { beginDecoding(); content_handler = ch; }
    }

    /**
     * Strips spaces so the encodings below can be written in readable groups.
     */
    static byte[] hex(String s) { return HexTool.parseHex(s.replace(" ", ""), false); }

    static byte[] encode(BerCoder c, BEREncodable v) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The encode methods write to the coder-made reverse sink; flush runs before toByteArray
        // so the returned array holds everything written.
        OSSRevOutputStream sink = c.makeOutput(new EncoderOutputStream(bytes));
        v.encode(c, sink);
        sink.flush();
        return bytes.toByteArray();
    }

    static DecoderInput input(BerCoder c, byte[] b, boolean buffer) {
        // Both input kinds are built because the tests check that a buffer and a stream decode
        // alike.
        return buffer ? c.makeInput(ByteBuffer.wrap(b)) : c.makeInput(new ByteArrayInputStream(b));
    }

    static AbstractData decode(BerCoder c, BERDecodable v, byte[] b, boolean buffer) throws Exception {
        DecoderInput in = input(c, b, buffer);
        // The outer tag and length are read here, because each decode method takes its own tag as
        // already read and checks it.
        return v.decode(c, in, in.decodeTagLength());
    }

    /** Receives the fields of a Rec decoded partially; ABORT at the field named stop. */
    static class Handler extends ContentHandler {
        final List<String> names = new ArrayList<>();
        final List<AbstractData> values = new ArrayList<>();
        final String stop;
        /**
         * The Rec passed up is the handler's content type; stop may be null, and then no name
         * matches and every field gets CONTINUE.
         */
        Handler(String stop) { super(new Rec()); this.stop = stop; }
        Response field(String name, AbstractData value) {
            names.add(name);
            values.add(value);
            // ABORT makes the coder's endData end the partial decode with
            // PartialDecodeAbortException, after this field has been recorded.
            return name.equals(stop) ? Response.ABORT : Response.CONTINUE;
        }
    }

    static class IntList extends SequenceOf<INTEGER> {
        /**
         * Compares the element lists only, which is what Rec.equalTo relies on for field l.
         */
        public boolean equalTo(SequenceOf o) { return elements.equals(o.elements); }
        public boolean abstractEqualTo(AbstractData o) { return equalTo((SequenceOf) o); }
    }

    /**
     * Rec ::= SEQUENCE { n INTEGER, b BOOLEAN, o OCTET STRING, id OBJECT IDENTIFIER, r REAL,
     * s IA5String, t GeneralizedTime, l SEQUENCE OF INTEGER }
     */
    static class Rec extends Sequence implements BEREncodable, BERDecodable, BERPartialDecodable {
        INTEGER n = new INTEGER();
        BOOLEAN b = new BOOLEAN();
        OctetString o = new OctetString();
        ObjectIdentifier id = new ObjectIdentifier();
        Real r = new Real();
        IA5String s = new IA5String();
        GeneralizedTime t = new GeneralizedTime();
        IntList l = new IntList();

        public boolean abstractEqualTo(AbstractData x) { return equalTo((Sequence) x); }
        public boolean equalTo(Sequence x) {
            Rec q = (Rec) x;
            return n.equals(q.n) && b.equals(q.b) && o.equals(q.o) && id.equals(q.id) && r.equals(q.r)
                && s.equals(q.s) && t.equals(q.t) && l.equalTo(q.l);
        }

        public int encode(BerCoder c, EncoderOutput out) throws EncoderException {
            int len = 0, items = 0;
            // Elements go out from last to first because the output grows backwards; items sums
            // each element with its own header, giving the contents length of the inner SEQUENCE
            // OF.
            for (int i = l.getSize() - 1; i >= 0; i--)
                items += out.encodeLengthTag(c.encodeInteger(l.get(i), out), 0x02);
            // Fields from l back to n follow, so n ends up first on the wire; len sums each field
            // with its header and becomes the outer SEQUENCE length.
            len += out.encodeLengthTag(items, 0x30);
            len += out.encodeLengthTag(c.encodeTime_Def(t, out), 0x18);
            len += out.encodeLengthTag(c.encodeString1(s, out), 0x16);
            len += out.encodeLengthTag(BerReal.encodeBinary_Def(c, r, out), 0x09);
            len += out.encodeLengthTag(c.encodeObjectIdentifier(id, out), 0x06);
            len += out.encodeLengthTag(out.write(o.byteArrayValue()), 0x04);
            len += out.encodeLengthTag(c.encodeBoolean(b, out), 0x01);
            len += out.encodeLengthTag(c.encodeInteger(n, out), 0x02);
            return out.encodeLengthTag(len, 0x30);
        }

        /**
         * Accepts either the primitive or the constructed form of a tag; callers pass the same
         * value twice where only one form is allowed, and anything else raises a tag mismatch.
         */
        static int expect(DecoderInput in, int tag, int constructed) throws DecoderException {
            int t = in.decodeTagLength();
            if (t != tag && t != constructed)
                in.raiseTagMismatchException(t);
            return t;
        }

        /** Decodes the fields; with a handler, each one is reported to it as it is decoded. */
        void fields(BerCoder c, DecoderInput in, int tag, Handler h) throws DecoderException {
            if (tag != 0x30)
                in.raiseTagMismatchException(tag);
            // Read before the first inner tag, since every decodeTagLength overwrites mLength; a
            // negative value marks the indefinite form.
            boolean indefinite = in.mLength < 0;
            expect(in, 0x02, 0x02);
            n.setValue(in.decodeLong());
            report(c, h, "n", n);
            expect(in, 0x01, 0x01);
            b.setValue(in.decodeBoolean());
            report(c, h, "b", b);
            // 0x24 admits a constructed, segmented OCTET STRING like the one in INDEFINITE;
            // decodeOctetString joins the segments.
            expect(in, 0x04, 0x24);
            o.setValue(c.decodeOctetString(in));
            report(c, h, "o", o);
            expect(in, 0x06, 0x06);
            id.setValue(c.decodeObjectIdentifier(in));
            report(c, h, "id", id);
            expect(in, 0x09, 0x09);
            BerReal.decode(c, r, in);
            report(c, h, "r", r);
            expect(in, 0x16, 0x36);
            s.setValue(c.decodeChars(in));
            report(c, h, "s", s);
            expect(in, 0x18, 0x38);
            c.decodeTime(t, in);
            report(c, h, "t", t);
            expect(in, 0x30, 0x30);
            // Cleared first so decoding into a used Rec does not add to earlier elements.
            l.removeAllElements();
            // For a definite length the loop stops at the byte position where the contents end;
            // with end at -1 it runs until the end-of-contents pair reads as tag 0.
            int end = in.mLength < 0 ? -1 : in.position() + in.mLength;
            while (end < 0 || in.position() < end) {
                int e = in.decodeTagLength();
                // A zero tag counts as end-of-contents only in the indefinite form; in a definite
                // list it falls through to the mismatch below.
                if (e == 0 && end < 0)
                    break;
                if (e != 0x02)
                    in.raiseTagMismatchException(e);
                l.add(new INTEGER(in.decodeLong()));
            }
            report(c, h, "l", l);
            // The list's own end-of-contents was consumed by the break above, so only the outer
            // SEQUENCE's end-of-contents remains here.
            if (indefinite)
                c.consumeEOCs(in, 1);
        }

        static void report(BerCoder c, Handler h, String name, AbstractData value) {
            if (h != null)
                c.endData(h.field(name, value));
        }

        public AbstractData decode(BerCoder c, DecoderInput in, int tag) throws DecoderException {
            fields(c, in, tag, null);
            return this;
        }

        public void decodePartial(BerCoder c, DecoderInput in, int tag) throws DecoderException {
            // Decodes into a fresh Rec, leaving this one unchanged; the coder's content handler
            // must be a Handler or the cast fails.
            new Rec().fields(c, in, tag, (Handler) c.getContentHandler());
        }
    }

    static Rec sample() throws Exception {
        Rec r = new Rec();
        r.n.setValue(300);
        r.b.setValue(true);
        r.o.setValue(new byte[] {1, 2});
        // id and t are replaced by new objects built from their string forms rather than set in
        // place.
        r.id = new ObjectIdentifier("1.2.840.113549");
        r.r.setValue(-2.5);
        r.s.setValue("Hi");
        r.t = new GeneralizedTime("20240102030405Z");
        r.l.add(new INTEGER(1));
        r.l.add(new INTEGER(2));
        return r;
    }

    /** The sample in X.690 definite-length form. */
    static final String DEFINITE = "3035 0202012C 0101FF 04020102 06062A864886F70D 0903C0FF05 16024869"
        + " 180F3230323430313032303330343035 5A 3006 020101 020102";
    /** The same value with indefinite lengths and the OCTET STRING in two segments (8.7.3.2). */
    static final String INDEFINITE = "3080 0202012C 0101FF 2480 040101 040102 0000 06062A864886F70D"
        + " 0903C0FF05 16024869 180F3230323430313032303330343035 5A 3080 020101 020102 0000 0000";

    @Test
    void roundTripGivesTheX690Encoding() throws Exception {
        BerCoder c = new BerCoder(new Project());
        assertArrayEquals(hex(DEFINITE), encode(c, sample()));
        // Maps only tag 0x30 to a Rec and any other tag to null, so the test decodes through the
        // same tag-to-type lookup a PDU decode would.
        BerTagToType pdus = tag -> tag == 0x30 ? new Rec() : null;
        for (String form : new String[] {DEFINITE, INDEFINITE})
            for (boolean buffer : new boolean[] {false, true}) {
                DecoderInput in = input(c, hex(form), buffer);
                int tag = in.decodeTagLength();
                Rec back = (Rec) ((BERDecodable) pdus.createBerInstance(tag)).decode(c, in, tag);
                // The form and input kind in the message tell which of the four runs failed.
                assertTrue(back.equalTo(sample()), form + " " + buffer);
            }
    }

    @Test
    void constructedSegmentsInsideIndefiniteLengthStrings() throws Exception {
        // X.690 8.6.4 and 8.7.3.2: a segment may itself be constructed, in either length form.
        BerCoder c = new BerCoder(new Project());
        for (boolean buffer : new boolean[] {false, true}) {
            // The second segment is itself constructed with a definite length; the three contents
            // octets of the two segments join in order.
            DecoderInput in = input(c, hex("2480 0401C0 2404 0402FFEE 0000"), buffer);
            in.decodeTagLength();
            assertArrayEquals(hex("C0FFEE"), c.decodeOctetString(in));
            in = input(c, hex("2380 030200C0 2305 030304FFE0 0000"), buffer);
            in.decodeTagLength();
            assertArrayEquals(hex("C0FFE0"), c.decodeBitString(in));
            // The unused-bit count comes from the last segment, here 4, while the leading 00 of
            // the first segment adds no unused bits.
            assertEquals(4, c.getUnused());
        }
    }

    @Test
    void realsInBases8And16() throws Exception {
        BerCoder c = new BerCoder(new Project());
        // X.690 8.5.7: S * N * 2^F * B^E.
        String[][] cases = {
            {"090390FF03", "0.375"},    // base 8: 3 * 8^-1
            {"0903A0FF03", "0.1875"},   // base 16: 3 * 16^-1
            {"0903A4FF03", "0.375"},    // base 16, F = 1: 3 * 2 * 16^-1
            {"0903D00103", "-24.0"},    // base 8, negative: -(3 * 8^1)
        };
        for (String[] k : cases) {
            Real r = new Real();
            // Each case is one REAL with its tag; the expected double is parsed from text, so the
            // comparison is exact.
            DecoderInput in = input(c, hex(k[0]), false);
            in.decodeTagLength();
            BerReal.decode(c, r, in);
            assertEquals(Double.parseDouble(k[1]), r.doubleValue(), k[0]);
        }
    }

    /** Env ::= SEQUENCE { body [0] EXPLICIT open type, later Rec -- a deferred component }. */
    static class Env extends Sequence implements BEREncodable, BERDecodable {
        OpenType body = new OpenType();
        DeferredComponent later = new DeferredComponent();

        public boolean abstractEqualTo(AbstractData x) { return false; }
        public boolean equalTo(Sequence x) { return false; }

        public int encode(BerCoder c, EncoderOutput out) throws EncoderException {
            int len;
            try {
                // The deferred encoding is written last-first like the other fields; its
                // IOException is wrapped so encode can keep throwing only EncoderException.
                len = out.encodeLengthTag(BerDeferredComponent.encode(out, later.getEncodedValue()), 0x30);
            } catch (IOException e) {
                throw EncoderException.wrapException(e);
            }
            // The open type's bytes get an explicit [0] wrapper, tag 0xA0 with its own length.
            len += out.encodeLengthTag(BerOpenType.encode(c, body, out), 0xA0);
            return out.encodeLengthTag(len, 0x30);
        }

        public AbstractData decode(BerCoder c, DecoderInput in, int tag) throws DecoderException {
            boolean indefinite = in.mLength < 0;
            Rec.expect(in, 0xA0, 0xA0);
            // The [0] wrapper may be indefinite on its own, apart from the outer SEQUENCE, so its
            // end-of-contents is consumed right after the open type.
            boolean explicitIndefinite = in.mLength < 0;
            body = new OpenType(in.decodeAnyOpenType());
            if (explicitIndefinite)
                c.consumeEOCs(in, 1);
            // The deferred Rec is kept as an undecoded encoding; the test shows it returns
            // INDEFINITE unchanged, header and end-of-contents included.
            later = new DeferredComponent(in.decodeUnknownExtension(Rec.expect(in, 0x30, 0x30)));
            if (indefinite)
                c.consumeEOCs(in, 1);
            return this;
        }
    }

    @Test
    void openTypesAndDeferredComponents() throws Exception {
        BerCoder c = new BerCoder(new Project());
        Env env = new Env();
        env.body = new OpenType(hex("020105"));
        env.later = new DeferredComponent(hex(INDEFINITE));
        // The open type goes out as it is; the deferred encoding gets a definite length.
        byte[] inner = hex(INDEFINITE.substring(5, INDEFINITE.length() - 5));
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        // 0x44 is 68: 5 octets for A003 020105, 2 for 303D and the 61 inner octets.
        want.write(hex("3044 A003 020105 303D"));
        want.write(inner);
        assertArrayEquals(want.toByteArray(), encode(c, env));

        byte[] indefiniteEnv = hex("3080 A080 020105 0000" + INDEFINITE + "0000");
        for (boolean buffer : new boolean[] {false, true}) {
            Env back = (Env) decode(c, new Env(), indefiniteEnv, buffer);
            assertArrayEquals(hex("020105"), back.body.getEncodedValue());
            assertArrayEquals(hex(INDEFINITE), back.later.getEncodedValue());
            // The kept encoding still decodes to the sample, so deferral loses nothing.
            assertTrue(((Rec) decode(c, new Rec(), back.later.getEncodedValue(), false)).equalTo(sample()));
        }

        // A decoded value is encoded only with automatic encoding (option 8).
        env.body = new OpenType(new INTEGER(5));
        EncoderException off = assertThrows(EncoderException.class, () -> encode(c, env));
        // Without automatic encoding a decoded value in an open type is refused with reason 23.
        assertEquals(23, off.getReason());
        c.setOption(BerCoder.cAUTOMATIC_ENCDEC);
        EncoderException notBer = assertThrows(EncoderException.class, () -> encode(c, env));
        assertEquals("E013: the open type value cannot be encoded: automatic encoding of INTEGER using BER"
            + " is not possible", notBer.getMessage());
        // A Rec, which implements BEREncodable, can be encoded automatically, unlike the bare
        // INTEGER above.
        env.body = new OpenType(sample());
        byte[] auto = encode(c, env);
        // Env's own header takes 2 octets because its total length stays under 128, so A037 starts
        // at offset 2; 0x37 is 55, the 53 contents octets of DEFINITE plus its 2-octet header.
        assertArrayEquals(hex("A037" + DEFINITE), Arrays.copyOfRange(auto, 2, 2 + 2 + 0x37));
    }

    @Test
    void partialDecodingReportsToTheContentHandler() throws Exception {
        Engine c = new Engine();
        Handler all = new Handler(null);
        c.startDecoding(all);
        // The indefinite form over a stream checks that the segmented OCTET STRING and the
        // end-of-contents pairs still give one report per field.
        DecoderInput in = input(c, hex(INDEFINITE), false);
        new Rec().decodePartial(c, in, in.decodeTagLength());
        assertEquals(Arrays.asList("n", "b", "o", "id", "r", "s", "t", "l"), all.names);
        assertEquals(new INTEGER(300), all.values.get(0));
        assertEquals(new OctetString(new byte[] {1, 2}), all.values.get(2));

        Handler stop = new Handler("o");
        c.startDecoding(stop);
        DecoderInput in2 = input(c, hex(DEFINITE), true);
        // The run stopping at o uses the definite form over a buffer, covering the other input
        // kind.
        assertThrows(PartialDecodeAbortException.class, () -> new Rec().decodePartial(c, in2, in2.decodeTagLength()));
        assertEquals(Arrays.asList("n", "b", "o"), stop.names);
    }

    /** Pair ::= SEQUENCE { n INTEGER, s IA5String }, generated with trace calls. */
    static class Pair extends Sequence implements BEREncodable, BERDecodable {
        INTEGER n = new INTEGER();
        IA5String s = new IA5String();

        public boolean abstractEqualTo(AbstractData x) { return false; }
        public boolean equalTo(Sequence x) { return false; }

        /** Written back to front, so the trace events come last first; the coder replays them. */
        public int encode(BerCoder c, EncoderOutput out) throws EncoderException {
            // The tracer is closed in the finally block, so it is released even when encoding
            // throws.
            c.openTracer();
            try {
                // Trace events run in reverse to match the backward output: the two type ends come
                // first, the Pair's begin last.
                BerDebug.traceEndType(c);
                BerDebug.traceEndType(c);
                int len = c.encodeString1(s, out);
                BerDebug.traceContents(s, c);
                // traceTagLength returns its length argument, so it can sit inside encodeLengthTag
                // and trace the header just written.
                len = out.encodeLengthTag(BerDebug.traceTagLength(0x16, 0, len, c), 0x16);
                BerDebug.traceBeginType(null, "IA5String", 1, false, c);
                BerDebug.traceField("s", c);
                BerDebug.traceEndType(c);
                int l2 = c.encodeInteger(n, out);
                BerDebug.traceContents(n.longValue(), c);
                len += out.encodeLengthTag(BerDebug.traceTagLength(0x02, 0, l2, c), 0x02);
                BerDebug.traceBeginType(null, "INTEGER", 1, false, c);
                BerDebug.traceField("n", c);
                len = out.encodeLengthTag(BerDebug.traceTagLength(0x30, 0, len, c), 0x30);
                BerDebug.traceBeginType("Pair", "SEQUENCE", 1, false, c);
                return len;
            } finally {
                c.closeTracer();
            }
        }

        public AbstractData decode(BerCoder c, DecoderInput in, int tag) throws DecoderException {
            c.openTracer();
            try {
                boolean indefinite = in.mLength < 0;
                BerDebug.traceBeginType("Pair", "SEQUENCE", 1, false, c);
                // In decoding, the trace events run in reading order, each tag and length traced
                // right after decodeTagLength has read it.
                BerDebug.traceTagLength(tag, in.mTagFirstOctet, in.mLength, c);
                int t = Rec.expect(in, 0x02, 0x02);
                BerDebug.traceField("n", c);
                BerDebug.traceBeginType(null, "INTEGER", 1, false, c);
                BerDebug.traceTagLength(t, in.mTagFirstOctet, in.mLength, c);
                n.setValue(in.decodeLong());
                BerDebug.traceContents(n.longValue(), c);
                BerDebug.traceEndType(c);
                t = Rec.expect(in, 0x16, 0x36);
                BerDebug.traceField("s", c);
                BerDebug.traceBeginType(null, "IA5String", 1, false, c);
                BerDebug.traceTagLength(t, in.mTagFirstOctet, in.mLength, c);
                s.setValue(c.decodeChars(in));
                BerDebug.traceContents(s, c);
                BerDebug.traceEndType(c);
                if (indefinite) {
                    c.consumeEOCs(in, 1);
                    // An EOC line is traced only for the indefinite form, which is why the
                    // expected decode text ends with it.
                    BerDebug.traceEOC(c);
                }
                BerDebug.traceEndType(c);
                return this;
            } finally {
                c.closeTracer();
            }
        }
    }

    @Test
    void traceOfAnEncodeAndADecodeGoesToTheDebugWriter() throws Exception {
        Engine c = new Engine();
        StringWriter text = new StringWriter();
        // What BERCoder.enableEncoderDebugging and setEncoderDebugOut do to the engine.
        c.setOption(BerCoder.cDEBUG);
        // The tracer is taken from the coder, pointed at the StringWriter and set back, so trace
        // text can be compared as a string.
        Tracer tracer = c.getTracer();
        tracer.setOut(new PrintWriter(text));
        c.setTracer(tracer);
        Pair p = new Pair();
        p.n.setValue(5);
        p.s.setValue("Hi");
        String body = "  n INTEGER: tag = [UNIVERSAL 2] primitive; length = 1%n    5%n"
            + "  s IA5String: tag = [UNIVERSAL 22] primitive; length = 2%n    \"Hi\"%n";

        // The begin steps are called before each run; the buffer is emptied between runs so each
        // comparison sees one run's text.
        c.startEncoding();
        assertArrayEquals(hex("3007 020105 16024869"), encode(c, p));
        assertEquals(String.format("Pair SEQUENCE: tag = [UNIVERSAL 16] constructed; length = 7%n" + body),
            text.toString());

        text.getBuffer().setLength(0);
        // No content handler: this is a full decode, traced only.
        c.startDecoding(null);
        decode(c, new Pair(), hex("3080 020105 16024869 0000"), false);
        assertEquals(String.format("Pair SEQUENCE: tag = [UNIVERSAL 16] constructed; length = indef%n" + body
            + "EOC%n"), text.toString());
    }

    static void fails(String hex, int reason, String message) {
        // A new coder for each call keeps options set in other tests from changing the outcome.
        BerCoder c = new BerCoder(new Project());
        for (boolean buffer : new boolean[] {false, true}) {
            DecoderException e = assertThrows(DecoderException.class, () -> decode(c, new Rec(), hex(hex), buffer));
            assertEquals(reason, e.getReason(), hex);
            // Both the reason code and the full message are compared, for the buffer and the
            // stream input alike.
            assertEquals(message, e.getMessage(), hex);
        }
    }

    @Test
    void longFormTagsAndLongIntegers() throws Exception {
        // With relaxed decoding a low tag number in the long form keeps its class and constructed
        // bits: 3F 10 is the SEQUENCE tag 30.
        String longTag = "3036" + DEFINITE.substring(4).replace("3006", "3F1006");
        BerCoder c = new BerCoder(new Project());
        c.setOption(BerCoder.cRELAX);
        for (boolean buffer : new boolean[] {false, true})
            assertArrayEquals(hex(DEFINITE), encode(c, (Rec) decode(c, new Rec(), hex(longTag), buffer)));
        // An INTEGER of 200 octets is refused as too long once its octets are read.
        StringBuilder big = new StringBuilder("3081CB 0281C8");
        for (int i = 0; i < 200; i++)
            big.append("01");
        fails(big.toString(), 17, "D069: integer encoding has too many octets: 200");
    }

    @Test
    void errorPathsGiveTheirReasons() {
        // The first 20 characters keep n and b but cut the rest the outer length promises, so
        // input ends at the third field.
        fails(DEFINITE.substring(0, 20), 2, "D002: unexpected end of input");
        // 0x04 in place of the expected INTEGER tag fails at the first field.
        fails("3035 0402012C", 18, "D018: tag mismatch: PRIMITIVE [UNIVERSAL 4]");
        // Codes 66 to 83 are kinds of invalid encoding and are reported with reason 17.
        fails("3080 0280012C 0000", 17, "D071: indefinite length in a primitive encoding");
    }
}

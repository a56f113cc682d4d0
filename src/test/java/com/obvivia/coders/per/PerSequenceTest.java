/*
 * Checks a SEQUENCE with hand-written encode, decode and partial-decode methods against PerCoder
 * in all four PER variants. Rec.encode writes the presence bit for the optional name, then id, ok,
 * name and count. Decode reads them back in the same order, and decodePartial reports each field
 * to a RecHandler taken from the coder. The tests compare the bits with X.691 and check that
 * tracing prints a trace without changing those bits. They also check that the facades refuse to
 * work while the project has no control table.
 */
package com.obvivia.coders.per;

import static com.obvivia.coders.per.PerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obvivia.asn1.*;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.debug.*;
import com.obvivia.metadata.EPAInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A generated-style SEQUENCE coded by the PER engine, plain and traced. */
public class PerSequenceTest {

    /**
     * Permitted alphabet 0..127 for the name. With it each character takes 8 bits aligned and 7
     * bits unaligned, as the expected encodings below show.
     */
    static final EPAInfo IA5 = new EPAInfo(new int[] {0, 127});

    /**
     * As generated for Rec ::= SEQUENCE { id INTEGER (0..1000), ok BOOLEAN,
     * name IA5String (SIZE (1..10)) OPTIONAL, count INTEGER }.
     */
    public static class Rec extends Sequence implements PEREncodable, PERDecodable, PERPartialDecodable {
        public INTEGER id; public BOOLEAN ok; public IA5String name; public INTEGER count;

        public Rec() {}
        /**
         * A null name leaves the OPTIONAL field absent, which clears the presence bit.
         */
        Rec(long id, boolean ok, String name, long count) {
            this.id = new INTEGER(id); this.ok = new BOOLEAN(ok);
            this.name = name == null ? null : new IA5String(name); this.count = new INTEGER(count);
        }
        public boolean equalTo(Sequence o) { return abstractEqualTo(o); }
        public boolean abstractEqualTo(AbstractData o) {
            Rec r = (Rec) o;
            return id.equals(r.id) && ok.equals(r.ok) && count.equals(r.count)
                && (name == null ? r.name == null : name.equals(r.name));
        }

        /**
         * n starts at 1, adds whatever each field encoder returns, and adds 1 more for the BOOLEAN
         * bit written directly.
         */
        public int encode(PerCoder c, OutputBitStream os) throws EncoderException {
            // Every trace call is guarded by t, so untraced encoding does no trace work and writes
            // the same bits.
            boolean t = c.tracingEnabled();
            try {
                if (t) { c.beginDebug(); c.trace(new PerTraceBeginPDV("Rec", "SEQUENCE")); }
                int n = 1;
                // The presence bit must come before every field, because decode reads it first to
                // know whether name follows.
                c.savePresence(name != null, os, false);
                // The component count is 4 with name and 3 without; the trace prints it as the
                // field count.
                if (t) { c.trace(new PerTraceCollection(false, false)); c.trace(new PerTraceComponents(name != null ? 4 : 3)); }
                if (t) c.trace(new PerTraceField("id", null, "INTEGER"));
                // The range 0..1001 has 1001 values: two octets when aligned (0005), ten bits when
                // unaligned (0000000101).
                n += c.encodeConstrainedWholeNumber(id.longValue(), 0, 1000, os);
                // Placed right after the encode call because number() reads the width and length
                // flag that this encode left on the coder.
                if (t) number(c, id.longValue());
                if (t) c.trace(new PerTraceField("ok", null, "BOOLEAN"));
                os.writeBit(ok.booleanValue());
                n++;
                if (t) {
                    c.trace(new PerTracePrimitive(1, 0, false, false, false));
                    c.trace(new PerTraceContents(ok.booleanValue() ? "TRUE" : "FALSE"));
                    c.trace(new PerTraceEndItem());
                }
                // The traced branch calls the debug overload of PerKMCString with a trailing true;
                // the traced test expects the same hex as plain encoding.
                if (name != null) {
                    if (t) {
                        c.trace(new PerTraceField("name", null, "IA5String"));
                        n += com.obvivia.coders.per.debug.PerKMCString.encode(c, name.stringValue(), 1, 10, IA5, os, true);
                        c.trace(new PerTraceEndItem());
                    } else
                        n += PerKMCString.encode(c, name.stringValue(), 1, 10, IA5, os);
                }
                if (t) c.trace(new PerTraceField("count", null, "INTEGER"));
                // Unconstrained: a length octet, then the minimum two's-complement octets; 300
                // becomes 02 01 2C.
                n += c.encodeUnconstrainedWholeNumber(count.longValue(), os);
                if (t) {
                    number(c, count.longValue());
                    c.trace(new PerTraceEndItem());
                    // The trace prints the bits written as octets.bits: 72 bits aligned prints
                    // "Total PDV length = 9.0".
                    c.trace(new PerTraceEndPDV(os.bitsWritten()));
                    c.endDebug();
                }
                return n;
            } catch (Exception e) {
                throw EncoderException.wrapException(e);
            }
        }

        /**
         * For id the trace shows "length (not encoded) = 2.0"; for count it shows "length = 2.0",
         * since only count's length octet is encoded.
         */
        private static void number(PerCoder c, long v) {
            c.trace(new PerTracePrimitive(c.numberWidth(), 0, false, false, c.numberLengthEncoded()));
            c.trace(new PerTraceContents(v));
            c.trace(new PerTraceEndItem());
        }

        /**
         * Any exception, including a bad length or an end of input, is rethrown wrapped as a
         * DecoderException.
         */
        public AbstractData decode(PerCoder c, InputBitStream in) throws DecoderException {
            try {
                boolean hasName = c.loadPresence(in, false);
                id = new INTEGER(c.decodeConstrainedWholeNumber(in, 0, 1000));
                ok = new BOOLEAN(in.readBit());
                name = hasName ? new IA5String(PerKMCString.decode(c, in, 1, 10, IA5)) : null;
                count = new INTEGER(c.decodeUnconstrainedWholeNumber(in));
                return this;
            } catch (Exception e) {
                throw DecoderException.wrapException(e);
            }
        }

        /** Reports each field to the RecHandler; a SKIP for a field skips its encoding. */
        public void decodePartial(PerCoder c, InputBitStream in) throws DecoderException {
            // The coder must already hold a RecHandler, or this cast fails.
            RecHandler h = (RecHandler) c.getContentHandler();
            try {
                boolean hasName = c.loadPresence(in, false);
                c.endData(h.data("id", c.decodeConstrainedWholeNumber(in, 0, 1000)));
                c.endData(h.data("ok", in.readBit()));
                if (hasName) {
                    // If the handler answers SKIP, isSkipping is true and the name's encoding is
                    // skipped without producing a value. resetSkipping then uses the same
                    // arguments as beginData.
                    c.beginData(h.begin("name"), 1, 3);
                    if (c.isSkipping())
                        PerKMCString.skip(c, in, 1, 10, IA5);
                    else
                        c.endData(h.data("name", PerKMCString.decode(c, in, 1, 10, IA5)));
                    c.resetSkipping(1, 3);
                }
                c.endData(h.data("count", c.decodeUnconstrainedWholeNumber(in)));
            } catch (Exception e) {
                throw DecoderException.wrapException(e);
            }
        }
    }

    /** A generated-style content handler for Rec: it records what the decoder reports. */
    public static class RecHandler extends ContentHandler {
        public final List<String> seen = new ArrayList<>();
        /**
         * The field name to skip; with null, begin never matches and every field is reported.
         */
        final String skip;
        public RecHandler(String skip) { super(new Rec()); this.skip = skip; }
        Response begin(String field) { return field.equals(skip) ? Response.SKIP : Response.CONTINUE; }
        Response data(String field, Object value) { seen.add(field + "=" + value); return Response.CONTINUE; }
    }

    /** A generated project: it makes the PER facades, but has no control table. */
    static class Facades extends Project {
        com.obvivia.asn1.Coder[] all() {
            return new com.obvivia.asn1.Coder[] {createPERAlignedCoder(this), createPERUnalignedCoder(this),
                createCPERAlignedCoder(this), createCPERUnalignedCoder(this)};
        }
    }

    @Test
    void facadesRefuseWhileTheProjectIsNotActivated() {
        // Facades inherits the null ProjectInfo, so every facade fails with reason 100 on encode,
        // decode and decodePartial.
        for (com.obvivia.asn1.Coder f : new Facades().all()) {
            Rec r = new Rec(5, true, "Hi", 300);
            EncodeFailedException e = assertThrows(EncodeFailedException.class, () -> f.encode(r, new ByteArrayOutputStream()));
            assertEquals(100, e.getReason(), f.toString());
            assertTrue(e.getMessage().contains("the project is not activated"), e.getMessage());
            DecodeFailedException d = assertThrows(DecodeFailedException.class,
                () -> f.decode(new ByteArrayInputStream(bytes("80 00 05 88 48 69 02 01 2C")), new Rec()));
            assertEquals(100, d.getReason());
            d = assertThrows(DecodeFailedException.class,
                () -> f.decodePartial(new ByteArrayInputStream(bytes("00")), new RecHandler(null)));
            assertEquals(100, d.getReason());
        }
    }

    @Test
    void sequenceRoundTripsWithTheBitsOfX691() throws Exception {
        Rec r = new Rec(5, true, "Hi", 300);
        // aligned: presence 1, pad | id 0..1000 in two octets | ok 1, length 2 as 0001 in 4 bits, pad
        // | 'H' 'i' in 8 bits | count: length 02, 01 2C
        // unaligned: 1 | 0000000101 | 1 | 0001 | 1001000 1101001 | 00000010 00000001 00101100 | 00
        String[] expected = {"800005884869 02012C", "80B191A40804B0", "800005884869 02012C", "80B191A40804B0"};
        // The unaligned encoding is 1+10+1+4+14+24 = 54 bits, which pads to 56 bits and leaves 2
        // padding bits. The aligned encoding ends on an octet boundary.
        int[] padding = {0, 2, 0, 2};
        int[] variants = {A, U, CA, CU};
        for (int i = 0; i < 4; i++) {
            PerCoder c = coder(variants[i]);
            assertEquals(expected[i].replace(" ", ""), encode(c, r::encode), "variant " + variants[i]);
            assertEquals(padding[i], c.getNumberOfPaddingBits());
            // Decoding uses a fresh coder on the spaced string; bytes() removes the spaces.
            assertEquals(r, decode(coder(variants[i]), expected[i], (cc, in) -> new Rec().decode(cc, in)));
        }
    }

    @Test
    void tracedEncodingWritesTheSameBitsAndPrintsTheTrace() throws Exception {
        Rec r = new Rec(5, true, "Hi", 300);
        StringWriter out = new StringWriter();
        assertEquals("80000588486902012C", encode(traced(A, out), r::encode));
        assertEquals(String.join(System.lineSeparator(),
            "Rec SEQUENCE [fieldcount (not encoded) = 4]",
            "  id INTEGER [length (not encoded) = 2.0]",
            "    5",
            "  ok BOOLEAN [length (not encoded) = 0.1]",
            "    TRUE",
            "  name IA5String [length = 2.0]",
            "    \"Hi\"",
            "  count INTEGER [length = 2.0]",
            "    300",
            "Total PDV length = 9.0", ""), out.toString());

        out = new StringWriter();
        assertEquals("80B191A40804B0", encode(traced(U, out), r::encode));
        // Unaligned, name's length counts only its 14 character bits, printed as 1 octet 6 bits,
        // without the 4-bit length field.
        assertTrue(out.toString().contains("name IA5String [length = 1.6]"), out.toString());
    }
}

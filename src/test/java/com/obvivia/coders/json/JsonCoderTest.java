package com.obvivia.coders.json;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BOOLEAN;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.DecodeFailedException;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.asn1.Enumerated;
import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601Date;
import com.obvivia.asn1.JSONCoder;
import com.obvivia.asn1.Null;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.asn1.PDUInfo;
import com.obvivia.asn1.Real;
import com.obvivia.asn1.Sequence;
import com.obvivia.asn1.SequenceOf;
import com.obvivia.asn1.UTF8String;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ProjectInfo;
import com.obvivia.util.ExceptionDescriptor;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * JSON coding (X.697). Apart from the refusal, every test starts behind the licence check: it
 * calls what JsonCoder.encode/doDecode call once initPDUInfo has passed.
 */
class JsonCoderTest {

    // ---- generated-style classes -------------------------------------------------------------

    /** A generated project: it supplies no control table, so it is never activated. */
    static final class Project extends ASN1Project {
        public ProjectInfo getProjectInfo() {
            return new ProjectInfo() {
                public byte[] controlTable() { return null; }
                public PDUInfo pduInfo() { return null; }
            };
        }
        JSONCoder json() { return createJSONCoder(this); }
    }

    /** Color ::= ENUMERATED { red(0), green(1), blue(2) } */
    static final class Color extends Enumerated {
        static final Color red = new Color(0), green = new Color(1), blue = new Color(2);
        static final Color[] cNamed = { red, green, blue };
        static final String[] cNames = { "red", "green", "blue" };
        private Color(long v) { super(v); }
        public int indexOf() { return indexOfValue(mValue, cNamed, 0, cNamed.length); }
        public Enumerated[] getNamedNumbers() { return cNamed; }
        public String name() { return cNames[indexOf()]; }
        static Color valueOf(String name) throws DecoderException {
            int i = Arrays.asList(cNames).indexOf(name);
            if (i < 0) throw new DecoderException(ExceptionDescriptor._unknown_field, null, name);
            return cNamed[i];
        }
    }

    /** Perms ::= BIT STRING { read(0), write(1), exec(2) } (SIZE(8)) */
    static final class Perms extends BitString {
        public boolean hasNamedBits() { return true; }
    }

    /** Reals ::= SEQUENCE OF REAL */
    static final class Reals extends SequenceOf<Real> implements JSONEncodable, JSONDecodable {
        Reals(double... v) { for (double d : v) add(new Real(d)); }
        public boolean equalTo(SequenceOf o) { return elements.equals(o.elements); }
        public boolean abstractEqualTo(AbstractData o) { return equalTo((SequenceOf) o); }

        public void encode(JsonCoder c, JsonWriter w) throws EncoderException, IOException {
            w.beginArray();
            for (int i = 0; i < elements.size(); i++) {
                if (i > 0) w.writeSeparator();
                JsonReal.encodeBinaryReal(c, elements.get(i), 0, w);
            }
            w.endArray();
        }

        public AbstractData decode(JsonCoder c, JsonReader in) throws DecoderException {
            try {
                c.decodeArray(in);
                if (c.hasMoreElements(in, true)) {
                    do add(new Real(JsonReal.decodeBinaryReal(c, 0, in)));
                    while (c.hasMoreElements(in, false));
                }
                return this;
            } catch (IOException e) { throw DecoderException.wrapException(e); }
        }
    }

    /**
     * Rec ::= SEQUENCE { num INTEGER, nul NULL, color Color, r REAL, bits BIT STRING,
     *   fix BIT STRING (SIZE(12)), perms Perms, octs OCTET STRING, oid OBJECT IDENTIFIER,
     *   text UTF8String, time GeneralizedTime, day DATE, any TYPE-IDENTIFIER.&Type,
     *   note UTF8String OPTIONAL, reals Reals, ... }
     */
    static final class Rec extends Sequence implements JSONEncodable, JSONDecodable {
        INTEGER num; Null nul; Color color; Real r; BitString bits, fix; Perms perms; OctetString octs;
        ObjectIdentifier oid; UTF8String text, note; GeneralizedTime time; ISO8601Date day;
        OpenType any; Reals reals;

        Object[] fields() {
            return new Object[] { num, nul, color, r, bits, fix, perms, octs, oid, text, time, day, any, note, reals };
        }
        public boolean equalTo(Sequence o) { return Arrays.equals(fields(), ((Rec) o).fields()); }
        public boolean abstractEqualTo(AbstractData o) { return equalTo((Sequence) o); }

        public void encode(JsonCoder c, JsonWriter w) throws EncoderException, IOException {
            try {
                w.beginObject();
                w.encodeKey("num"); c.encodeInteger(num.longValue(), w);
                w.writeSeparator(); w.encodeKey("nul"); w.writeNull();
                w.writeSeparator(); w.encodeKey("color"); c.encodeString(color.name(), w);
                w.writeSeparator(); w.encodeKey("r"); JsonReal.encodeBinaryReal(c, r, 0, w);
                w.writeSeparator(); w.encodeKey("bits"); c.encodeBitString(bits.byteArrayValue(), bits.getSize(), -1, w);
                w.writeSeparator(); w.encodeKey("fix"); c.encodeBitString(fix.byteArrayValue(), fix.getSize(), 12, w);
                w.writeSeparator(); w.encodeKey("perms"); c.encodeBitStringWithNamedBits(perms.byteArrayValue(), perms.getSize(), 8, w);
                w.writeSeparator(); w.encodeKey("octs"); w.encodeOctetString(octs.byteArrayValue());
                w.writeSeparator(); w.encodeKey("oid"); c.encodeObjectIdentifier(oid, w);
                w.writeSeparator(); w.encodeKey("text"); c.encodeString(text.stringValue(), w);
                w.writeSeparator(); w.encodeKey("time"); c.encodeString(time.formatTime(), w);
                w.writeSeparator(); w.encodeKey("day"); JsonISO8601Time.encode(c, day, w);
                w.writeSeparator(); w.encodeKey("any"); JsonOpenType.encode(c, any, w);
                if (note != null) {
                    w.writeSeparator(); w.encodeKey("note"); c.encodeString(note.stringValue(), w);
                } else if (c.isEncodingOfAbsentComponentsEnabled()) {
                    w.writeSeparator(); c.encodeAbsentComponent(w, "note");
                }
                w.writeSeparator(); w.encodeKey("reals"); reals.encode(c, w);
                w.endObject();
            } catch (com.obvivia.util.BadTimeValueException e) { throw EncoderException.wrapException(e); }
        }

        public AbstractData decode(JsonCoder c, JsonReader in) throws DecoderException {
            try {
                c.decodeObject(in);
                if (c.hasMoreProperties(in, true)) {
                    fields: do {
                        switch (c.nextProperty(in)) {
                            case "num": num = new INTEGER(c.decodeInteger(in)); break;
                            case "nul": c.decodeNull(in); nul = Null.VALUE; break;
                            case "color": color = Color.valueOf(c.decodeString(in)); break;
                            case "r": r = new Real(JsonReal.decodeBinaryReal(c, 0, in)); break;
                            case "bits": bits = c.decodeBitString(-1, in, new BitString()); break;
                            case "fix": fix = c.decodeBitString(12, in, new BitString()); break;
                            case "perms": perms = (Perms) c.decodeBitString(8, in, new Perms()); break;
                            case "octs": octs = new OctetString(c.decodeOctetString(in)); break;
                            case "oid": oid = new ObjectIdentifier(c.decodeObjectIdentifier(in, false)); break;
                            case "text": text = new UTF8String(c.decodeUTF8String16(in)); break;
                            case "time": time = JsonUTCGenTime.decodeGeneralizedTime(c, in, new GeneralizedTime()); break;
                            case "day": day = JsonISO8601Time.decode(c, in, new ISO8601Date()); break;
                            case "any": any = new OpenType(c.captureRawValue(in)); break;
                            case "note": note = c.isNullValue(in) ? null : new UTF8String(c.decodeUTF8String16(in)); break;
                            case "reals": reals = (Reals) new Reals().decode(c, in); break;
                            default: // an extension addition unknown to this version
                                c.skipRemainingProperties(in);
                                break fields;
                        }
                    } while (c.hasMoreProperties(in, false));
                }
                return this;
            } catch (IOException e) { throw DecoderException.wrapException(e); }
        }
    }

    /** Opts ::= SEQUENCE { id INTEGER, flag BOOLEAN DEFAULT TRUE, note UTF8String OPTIONAL, reals Reals } */
    static final class Opts extends Sequence implements JSONEncodable {
        int id = 7; BOOLEAN flag; UTF8String note; Reals reals = new Reals(1.5, -2);
        public boolean equalTo(Sequence o) { return false; }
        public boolean abstractEqualTo(AbstractData o) { return false; }

        public void encode(JsonCoder c, JsonWriter w) throws EncoderException, IOException {
            w.beginObject();
            w.encodeKey("id"); c.encodeInteger(id, w);
            if ((flag != null && !flag.booleanValue()) || c.isEncodingOfImpliedValuesEnabled()) {
                w.writeSeparator(); w.encodeKey("flag"); w.writeBoolean(flag == null || flag.booleanValue());
            }
            if (note != null) {
                w.writeSeparator(); w.encodeKey("note"); c.encodeString(note.stringValue(), w);
            } else if (c.isEncodingOfAbsentComponentsEnabled()) {
                w.writeSeparator(); c.encodeAbsentComponent(w, "note");
            }
            w.writeSeparator(); w.encodeKey("reals"); reals.encode(c, w);
            w.endObject();
        }
    }

    // ---- what JsonCoder.encode / doDecode do after initPDUInfo ------------------------------

    static String encode(JsonCoder c, JSONEncodable v) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        JsonWriter w = new JsonWriter(c, os);
        w.setIndentWidth(c.getIndentWidth());
        v.encode(c, w);
        w.flush();
        return new String(os.toByteArray(), UTF_8);
    }

    static JsonReader reader(String json) {
        return new JsonStreamReader(new ByteArrayInputStream(json.getBytes(UTF_8)));
    }

    static Rec decode(JsonCoder c, String json) throws DecoderException {
        return (Rec) new Rec().decode(c, reader(json));
    }

    /** The engine as JSONCoder makes it (createEncoder), compact as enableCompact sets it. */
    static JsonCoder engine() {
        JsonCoder c = new JsonCoder(new Project());
        c.setOption(JsonCoder.cCOMPACT);
        return c;
    }

    static Rec sample() throws Exception {
        Rec v = new Rec();
        v.num = new INTEGER(42);
        v.nul = Null.VALUE;
        v.color = Color.green;
        v.r = new Real(1.0E10);
        v.bits = new BitString(new byte[] { (byte) 0xB3, 0x40 }, 10);
        v.fix = new BitString(new byte[] { (byte) 0xAB, (byte) 0xC0 }, 12);
        v.perms = new Perms();
        v.perms.setBit(0);
        v.perms.setBit(2);
        v.octs = new OctetString(new byte[] { 0x01, (byte) 0xAB, (byte) 0xFF });
        v.oid = new ObjectIdentifier("1.2.840.113549");
        v.text = new UTF8String("say \"hi\"\\\t\n\u0001\u001f \u00e9\u20ac\ud83d\ude00");
        v.time = new GeneralizedTime("20201231235959Z");
        v.day = new ISO8601Date(2020, 12, 31);
        v.any = new OpenType("{\"a\":[1,true]}".getBytes(UTF_8));
        v.reals = new Reals(1.5, Double.NaN, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, -0.0);
        return v;
    }

    /** X.697 JER of sample(). */
    static final String SAMPLE_JSON = "{\"num\":42,\"nul\":null,\"color\":\"green\",\"r\":1.0E10,"
            + "\"bits\":{\"value\":\"B340\",\"length\":10},\"fix\":\"ABC0\",\"perms\":\"A0\","
            + "\"octs\":\"01ABFF\",\"oid\":\"1.2.840.113549\","
            + "\"text\":\"say \\\"hi\\\"\\\\\\t\\n\\u0001\\u001F \u00e9\u20ac\ud83d\ude00\","
            + "\"time\":\"20201231235959Z\",\"day\":\"2020-12-31\",\"any\":{\"a\":[1,true]},"
            + "\"reals\":[1.5,\"NaN\",\"INF\",\"-INF\",\"-0\"]}";

    // ---- tests -------------------------------------------------------------------------------

    @Test
    void facadeRefusesUnactivatedProject() {
        JSONCoder coder = new Project().json();
        EncodeFailedException ee = assertThrows(EncodeFailedException.class,
                () -> coder.encode(new Rec(), new ByteArrayOutputStream()));
        assertEquals(ExceptionDescriptor._uae.getStatusCode(), ee.getReason());
        assertTrue(ee.getMessage().contains("not activated"), ee.getMessage());
        DecodeFailedException de = assertThrows(DecodeFailedException.class,
                () -> coder.decode(new ByteArrayInputStream("{}".getBytes(UTF_8)), new Rec()));
        assertEquals(ExceptionDescriptor._uae.getStatusCode(), de.getReason());
    }

    @Test
    void sequenceRoundTrip() throws Exception {
        JsonCoder c = engine();
        Rec v = sample();
        assertEquals(SAMPLE_JSON, encode(c, v));

        // Unknown properties (extension additions) are skipped up to the end of the object; an
        // absent component given as null stays absent.
        String withExtensions = SAMPLE_JSON.substring(0, SAMPLE_JSON.length() - 1)
                + ",\"note\":null,\"ext\":{\"x\":[1,-2.5e3,\"q\\\"}]\",null,{},[]],\"y\":false},\"ext2\":-7 }";
        Rec back = decode(c, withExtensions);
        assertEquals(v, back); // field by field: NaN, -0, the surrogate pair, the raw open type bytes
        assertEquals(SAMPLE_JSON, encode(c, back));
    }

    @Test
    void facadeOptionsChangeOutput() throws Exception {
        JSONCoder f = new Project().json();
        Field enc = com.obvivia.asn1.Coder.class.getDeclaredField("mEncoder");
        enc.setAccessible(true);
        JsonCoder c = (JsonCoder) enc.get(f);
        Opts v = new Opts();
        String nl = System.lineSeparator();

        assertEquals(("{\n  \"id\":7,\n  \"reals\":[\n    1.5,\n    -2.0\n  ]\n}").replace("\n", nl), encode(c, v));
        f.setIndentWidth(4);
        assertEquals(4, f.getIndentWidth());
        assertEquals(("{\n    \"id\":7,\n    \"reals\":[\n        1.5,\n        -2.0\n    ]\n}").replace("\n", nl), encode(c, v));

        f.enableCompact();
        assertEquals("{\"id\":7,\"reals\":[1.5,-2.0]}", encode(c, v));
        f.enableEncodingOfAbsentComponents();
        assertEquals("{\"id\":7,\"note\":null,\"reals\":[1.5,-2.0]}", encode(c, v));
        f.enableEncodingOfImpliedValues();
        assertEquals("{\"id\":7,\"flag\":true,\"note\":null,\"reals\":[1.5,-2.0]}", encode(c, v));
        f.disableEncodingOfAbsentComponents();
        f.disableEncodinOfImpliedValues();
        assertEquals("{\"id\":7,\"reals\":[1.5,-2.0]}", encode(c, v));
        f.disableCompact();
        f.setIndentWidth(0);
        assertEquals(("{\n\"id\":7,\n\"reals\":[\n1.5,\n-2.0\n]\n}").replace("\n", nl), encode(c, v));
    }

    @Test
    void streamReaderMarkResetAndCapture() throws Exception {
        JsonCoder c = engine();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) text.append("\u00e9\u20ac\ud83d\ude00");
        String big = "[\"" + text + "\",-1.5e3]"; // over 256 bytes: the capture spills
        for (boolean markable : new boolean[] { true, false }) {
            InputStream is = new ByteArrayInputStream(("[12," + big + ",true]").getBytes(UTF_8));
            if (!markable) is = new FilterInputStream(is) { public boolean markSupported() { return false; } };
            JsonReader r = new JsonStreamReader(is);
            c.decodeArray(r);
            assertEquals(12, c.decodeInteger(r)); // the ',' after 12 is now held as lookahead
            r.mark();
            assertTrue(c.hasMoreElements(r, false));
            c.decodeArray(r);
            assertEquals(text.toString(), c.decodeUTF8String16(r));
            r.reset();
            // a second mark while the first one's bytes are replayed, reset after reading on
            // past them into the stream
            r.mark();
            assertTrue(c.hasMoreElements(r, false));
            c.decodeArray(r);
            assertEquals(text.toString(), c.decodeUTF8String16(r));
            assertTrue(c.hasMoreElements(r, false));
            r.reset();
            assertTrue(c.hasMoreElements(r, false));
            assertEquals(big, new String(c.captureRawValue(r), UTF_8), "markable " + markable);
            assertTrue(c.hasMoreElements(r, false));
            assertTrue(c.decodeBoolean(r));
            assertFalse(c.hasMoreElements(r, false));
        }
    }

    static DecoderException decodeFails(String json) {
        return assertThrows(DecoderException.class, () -> decode(engine(), json));
    }

    static void assertReason(ExceptionDescriptor d, String text, DecoderException e) {
        assertEquals(d.getStatusCode(), e.getReason(), e.getMessage());
        assertTrue(e.getMessage().contains(text), e.getMessage());
    }

    @Test
    void unexpectedToken() {
        assertReason(ExceptionDescriptor._json_unexpected_token, "expecting COLON, read NUMBER", decodeFails("{\"num\" 42}"));
        assertReason(ExceptionDescriptor._json_unexpected_token, "expected 'COMMA' or 'END_OBJECT', got 'COLON'",
                decodeFails("{\"num\":42:"));
        assertReason(ExceptionDescriptor._json_unexpected_token, "'UNKNOWN'", decodeFails("{\"ext\":nul}"));
        assertReason(ExceptionDescriptor._more_input, "end of input", decodeFails("{\"num\":42"));
    }

    @Test
    void invalidReal() {
        assertReason(ExceptionDescriptor._json_invalid_real, "1.5e", decodeFails("{\"r\":1.5e}"));
        assertReason(ExceptionDescriptor._json_invalid_real, "INFINITY", decodeFails("{\"r\":\"INFINITY\"}"));
        assertReason(ExceptionDescriptor._json_invalid_real, "'base2Value' property is unknown",
                decodeFails("{\"r\":{\"base2Value\":1}}"));
        assertReason(ExceptionDescriptor._json_unexpected_token, "got 'TRUE'", decodeFails("{\"r\":true}"));
    }

    @Test
    void invalidBitString() {
        assertReason(ExceptionDescriptor._json_invalid_bit_string, "variable length but is encoded as JSON string",
                decodeFails("{\"bits\":\"B340\"}"));
        assertReason(ExceptionDescriptor._json_invalid_bit_string, "'length' property is missing",
                decodeFails("{\"bits\":{\"value\":\"B340\"}}"));
        assertReason(ExceptionDescriptor._json_invalid_bit_string, "'value' property is missing",
                decodeFails("{\"bits\":{\"length\":10}}"));
        assertReason(ExceptionDescriptor._json_invalid_bit_string, "'size' property is unknown",
                decodeFails("{\"bits\":{\"value\":\"B340\",\"size\":10}}"));
        assertReason(ExceptionDescriptor._json_odd_hstring, "odd", decodeFails("{\"fix\":\"ABC\"}"));
        assertReason(ExceptionDescriptor._json_bad_hstring, "'G'", decodeFails("{\"fix\":\"ABCG\"}"));
        assertReason(ExceptionDescriptor._json_bad_hstring, "':'", decodeFails("{\"fix\":\"AB:0\"}"));
    }
}

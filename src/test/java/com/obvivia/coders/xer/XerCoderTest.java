package com.obvivia.coders.xer;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.CXERCoder;
import com.obvivia.asn1.DecodeFailedException;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.asn1.Enumerated;
import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.asn1.PDUInfo;
import com.obvivia.asn1.Sequence;
import com.obvivia.asn1.SetOf;
import com.obvivia.asn1.UTF8String;
import com.obvivia.asn1.XERCoder;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ProjectInfo;
import com.obvivia.util.ExceptionDescriptor;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * XER and CXER coding. Apart from the refusal test, the tests start behind the licence
 * check: they run what XerCoder.encode and XerCoder.doDecode run once initPDUInfo has passed, on an
 * engine made as XERCoder/CXERCoder make it (variant 20 or 21).
 */
class XerCoderTest {

    // ---------------------------------------------------------------------------------------
    // Classes written the way an ASN.1 compiler would generate them for
    //   Color ::= ENUMERATED { red(0), green(1) }
    //   Rec ::= SEQUENCE { i INTEGER, b BOOLEAN, e Color, r REAL, bs BIT STRING,
    //       os OCTET STRING, oid OBJECT IDENTIFIER, s UTF8String, t GeneralizedTime,
    //       ot TYPE-IDENTIFIER.&Type, so SET OF INTEGER, se SET OF Color }
    // ---------------------------------------------------------------------------------------

    static final class Color extends Enumerated {
        static final String[] cNames = {"red", "green"};
        static final Color[] cNamedNumbers = {new Color(0), new Color(1)};
        Color(long n) { super(n); }
        public int indexOf() { return indexOfValue(longValue(), cNamedNumbers, 0, cNamedNumbers.length); }
        public Enumerated[] getNamedNumbers() { return cNamedNumbers; }
    }

    static final class Int extends INTEGER implements XEREncodable, XERDecodable {
        Int() { }
        Int(long v) { super(v); }
        public void encode(XerCoder c, XerWriter w) throws EncoderException {
            try { w.write(Long.toString(longValue())); } catch (IOException e) { throw EncoderException.wrapException(e); }
        }
        public AbstractData decode(XerCoder c, XerReader r, String tag) throws DecoderException {
            try {
                setValue(Long.parseLong(c.getString(r)));
                c.decodeEndTag(r, tag);
                return this;
            } catch (IOException e) { throw DecoderException.wrapException(e); }
        }
    }

    static final class ASet<T extends AbstractData> extends SetOf<T> {
        public boolean equalTo(SetOf o) { return elements.equals(o.elements); }
        public boolean abstractEqualTo(AbstractData o) { return equalTo((SetOf) o); }
    }

    static final class Rec extends Sequence implements XEREncodable, XERDecodable {
        long i; boolean b; Color e; double r; BitString bs; OctetString os; ObjectIdentifier oid;
        UTF8String s; GeneralizedTime t; OpenType ot;
        ASet<INTEGER> so = new ASet<>(); ASet<Color> se = new ASet<>();

        public String getTypeName() { return "Rec"; }
        public boolean equalTo(Sequence o) { return false; }
        public boolean abstractEqualTo(AbstractData o) { return false; }

        private static void open(XerCoder c, XerWriter w, String name) throws IOException {
            c.newline(w);
            w.startTag(name);
        }

        public void encode(XerCoder c, XerWriter w) throws EncoderException {
            try {
                c.indent();
                open(c, w, "i"); w.write(Long.toString(i)); w.endTag("i");
                open(c, w, "b"); w.emptyElement(b ? "true" : "false"); w.endTag("b");
                open(c, w, "e"); w.emptyElement(Color.cNames[e.indexOf()]); w.endTag("e");
                open(c, w, "r"); w.write(realText(r)); w.endTag("r");
                open(c, w, "bs"); c.encodeBitString(bs, w); w.endTag("bs");
                open(c, w, "os"); c.encodeOctetString(os.byteArrayValue(), w); w.endTag("os");
                open(c, w, "oid"); c.encodeObjectIdentifier(oid, w); w.endTag("oid");
                open(c, w, "s"); c.encodeString(s, w); w.endTag("s");
                open(c, w, "t"); c.encodeTime(t, w); w.endTag("t");
                open(c, w, "ot"); XerOpenType.encode(c, ot, w); w.endTag("ot");
                open(c, w, "so"); setOf(c, w, so.elements, 1); w.endTag("so");
                open(c, w, "se"); setOf(c, w, se.elements, 0); w.endTag("se");
                c.undent();
                c.newline(w);
            } catch (IOException ex) {
                throw EncoderException.wrapException(ex);
            }
        }

        /** SET OF INTEGER items are delimited by tags, SET OF Color items are not (X.693 XMLValueList). */
        private static void setOf(XerCoder c, XerWriter w, List<? extends AbstractData> items, int delimiter)
                throws IOException {
            c.indent();
            XerWriter out = c.isCanonical() ? new SetOfEncodings(w, items.size(), delimiter) : w;
            for (AbstractData x : items) {
                c.newline(out);
                if (x instanceof Color) {
                    out.emptyElement(Color.cNames[((Color) x).indexOf()]);
                } else {
                    out.startTag("INTEGER"); out.write(Long.toString(((INTEGER) x).longValue())); out.endTag("INTEGER");
                }
                if (out != w)
                    ((SetOfEncodings) out).markElement();
            }
            if (out != w)
                out.flush();
            c.undent();
            c.newline(w);
        }

        private static void expect(XerCoder c, XerReader in, String name) throws DecoderException, IOException {
            String tag = c.decodeStartTag(in);
            if (!tag.equals(name))
                throw new DecoderException(ExceptionDescriptor._xml_item_mismatch, null, tag);
        }

        public AbstractData decode(XerCoder c, XerReader in, String tag) throws DecoderException {
            try {
                expect(c, in, "i"); i = Long.parseLong(c.getString(in)); c.decodeEndTag(in, "i");
                expect(c, in, "b"); b = c.decodeBoolean(in); c.decodeEndTag(in, "b");
                expect(c, in, "e");
                e = Color.cNamedNumbers[c.resolveName(Color.cNames, c.decodeEmptyElementTag(in))];
                c.decodeEndTag(in, "e");
                expect(c, in, "r"); r = Double.parseDouble(c.getString(in)); c.decodeEndTag(in, "r");
                // an empty-element tag such as <bs/> has no end tag to read
                expect(c, in, "bs"); bs = c.decodeBitString(new BitString(), in);
                if (!c.isEmptyElement()) c.decodeEndTag(in, "bs");
                expect(c, in, "os"); os = new OctetString(c.decodeOctetString(in));
                if (!c.isEmptyElement()) c.decodeEndTag(in, "os");
                expect(c, in, "oid"); oid = new ObjectIdentifier(c.decodeObjectIdentifier(in)); c.decodeEndTag(in, "oid");
                expect(c, in, "s"); s = new UTF8String(c.decodeUTF8String(in)); c.decodeEndTag(in, "s");
                expect(c, in, "t"); t = (GeneralizedTime) c.decodeGeneralizedTime(new GeneralizedTime(), in);
                c.decodeEndTag(in, "t");
                expect(c, in, "ot"); ot = new OpenType(c.decodeAnyOpenType(in)); c.decodeEndTag(in, "ot");
                expect(c, in, "so");
                so = new ASet<>();
                for (c.decodeTag(in); !c.isEndTag(); c.decodeTag(in)) {
                    so.add(new INTEGER(Long.parseLong(c.getString(in))));
                    c.decodeEndTag(in, "INTEGER");
                }
                expect(c, in, "se");
                se = new ASet<>();
                for (String n = c.decodeTag(in); !c.isEndTag(); n = c.decodeTag(in))
                    se.add(Color.cNamedNumbers[c.resolveName(Color.cNames, n)]);
                c.decodeEndTag(in, tag);
                return this;
            } catch (IOException ex) {
                throw DecoderException.wrapException(ex);
            }
        }
    }

    /** REAL as mantissa 'E' exponent, the mantissa without trailing zeros (the coder has no REAL helper). */
    static String realText(double v) {
        java.math.BigDecimal d = new java.math.BigDecimal(v).stripTrailingZeros();
        return d.unscaledValue() + "E" + (-d.scale());
    }

    /** The mapping a generated project would supply; it records the names it was asked for. */
    static final class TagMap implements XerTagToType {
        final List<String> asked = new ArrayList<>();
        public AbstractData createXerInstance(String tag) {
            asked.add(tag);
            return tag.equals("Rec") ? new Rec() : tag.equals("INTEGER") ? new Int() : null;
        }
    }

    static Rec sample() throws Exception {
        Rec v = new Rec();
        v.i = -7;
        v.b = true;
        v.e = Color.cNamedNumbers[1];
        v.r = 2.5;
        v.bs = new BitString(new byte[]{(byte) 0xB4}, 6);
        v.os = new OctetString(new byte[]{(byte) 0xC0, (byte) 0xFF, (byte) 0xEE});
        v.oid = new ObjectIdentifier("{1 2 840 113549}");
        v.s = new UTF8String("a<b & \u00e9\u20ac\ud83d\ude00\u0007 0123456789");
        v.t = new GeneralizedTime("20240229123000Z");
        v.ot = new OpenType(new Int(7));
        v.so.add(new INTEGER(3));
        v.so.add(new INTEGER(12));
        v.so.add(new INTEGER(-1));
        v.se.add(Color.cNamedNumbers[0]);
        v.se.add(Color.cNamedNumbers[1]);
        return v;
    }

    /** An engine made as XERCoder (variant 20) or CXERCoder (variant 21) makes it. */
    static XerCoder engine(int variant) {
        XerCoder c = new XerCoder(new Project());
        c.setVariant(variant);
        return c;
    }

    /** What XerCoder.encode writes: the declaration, then (after initPDUInfo) the root element. */
    static String encode(XerCoder c, XEREncodable v) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XerWriter w = new XerWriter(out);
        if (c.needXMLDeclaration()) {
            w.write(c.getXMLDeclaration());
            c.newline(w);
        }
        w.startTag(v.getTypeName());
        v.encode(c, w);
        w.endTag(v.getTypeName());
        w.flush();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** What XerCoder.doDecode does: read the root start tag, pick the type from it, decode. */
    static AbstractData decode(XerCoder c, String xml, XerTagToType map) throws Exception {
        XerReader r = new XerReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        String tag = c.decodeStartTag(r);
        return ((XERDecodable) map.createXerInstance(tag)).decode(c, r, tag);
    }

    static final String BASIC =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Rec>\n"
            + "  <i>-7</i>\n"
            + "  <b><true/></b>\n"
            + "  <e><green/></e>\n"
            + "  <r>25E-1</r>\n"
            + "  <bs>101101</bs>\n"
            + "  <os>C0FFEE</os>\n"
            + "  <oid>1.2.840.113549</oid>\n"
            + "  <s>a&lt;b &amp; \u00e9\u20ac\ud83d\ude00<bel/> 0123456789</s>\n"
            + "  <t>20240229123000Z</t>\n"
            + "  <ot>\n"
            + "    <INTEGER>7</INTEGER>\n"
            + "  </ot>\n"
            + "  <so>\n"
            + "    <INTEGER>3</INTEGER>\n"
            + "    <INTEGER>12</INTEGER>\n"
            + "    <INTEGER>-1</INTEGER>\n"
            + "  </so>\n"
            + "  <se>\n"
            + "    <red/>\n"
            + "    <green/>\n"
            + "  </se>\n"
            + "</Rec>";

    static final String CANONICAL =
            "<Rec><i>-7</i><b><true/></b><e><green/></e><r>25E-1</r><bs>101101</bs><os>C0FFEE</os>"
            + "<oid>1.2.840.113549</oid><s>a&lt;b &amp; \u00e9\u20ac\ud83d\ude00<bel/> 0123456789</s><t>20240229123000Z</t>"
            + "<ot><INTEGER>7</INTEGER></ot>"
            + "<so><INTEGER>-1</INTEGER><INTEGER>12</INTEGER><INTEGER>3</INTEGER></so>"
            + "<se><green/><red/></se></Rec>";

    @Test
    void xerRoundTripGivesTheX693Encoding() throws Exception {
        XerCoder enc = engine(XerCoder.cBASIC_XER);
        enc.setOption(XerCoder.cAUTOMATIC_ENCDEC);
        String xml = encode(enc, sample());
        assertEquals(BASIC, xml);

        TagMap map = new TagMap();
        Rec back = (Rec) decode(engine(XerCoder.cBASIC_XER), xml, map);
        assertEquals("[Rec]", map.asked.toString());
        assertEquals(-7, back.i);
        assertTrue(back.b);
        assertEquals(1, back.e.longValue());
        assertEquals(2.5, back.r);
        assertEquals(6, back.bs.getSize());
        assertEquals("a<b & \u00e9\u20ac\ud83d\ude00\u0007 0123456789", back.s.stringValue());
        assertEquals("1.2.840.113549", back.oid.formatOID(true));
        assertEquals("20240229123000Z", back.t.formatTime());
        // the open type keeps the text of its value; written again it gives the same XML
        assertEquals(BASIC, encode(engine(XerCoder.cBASIC_XER), back));

        // the start tag picks the type: an INTEGER document gives an INTEGER
        Int n = (Int) decode(engine(XerCoder.cBASIC_XER), "<INTEGER>42</INTEGER>", map);
        assertEquals(42, n.longValue());
        assertEquals("INTEGER", map.asked.get(1));
    }

    @Test
    void emptyStringsInEitherSpelling() throws Exception {
        // X.693: <x></x> and <x/> are the same empty content.
        for (String empty : new String[]{"<bs></bs>", "<bs/>"}) {
            String xml = BASIC.replace("<bs>101101</bs>", empty).replace("<os>C0FFEE</os>", empty.replace("bs", "os"));
            Rec back = (Rec) decode(engine(XerCoder.cBASIC_XER), xml, new TagMap());
            assertEquals(0, back.bs.getSize(), xml);
            assertEquals(0, back.os.byteArrayValue().length, xml);
            assertEquals("1.2.840.113549", back.oid.formatOID(true), xml);
        }
    }

    @Test
    void cxerGivesTheCanonicalForm() throws Exception {
        XerCoder enc = engine(XerCoder.cCANONICAL_XER);
        enc.setOption(XerCoder.cAUTOMATIC_ENCDEC);
        assertEquals(CANONICAL, encode(enc, sample()));

        Rec back = (Rec) decode(engine(XerCoder.cCANONICAL_XER), CANONICAL, new TagMap());
        long[] order = back.so.elements.stream().mapToLong(INTEGER::longValue).toArray();
        assertArrayEquals(new long[]{-1, 12, 3}, order);
        assertEquals(1, back.se.get(0).longValue());
        assertEquals(CANONICAL, encode(engine(XerCoder.cCANONICAL_XER), back));
    }

    @Test
    void decoderRejectsMalformedInput() throws Exception {
        String good = CANONICAL;
        assertReason(ExceptionDescriptor._xml_tags_mismatch, good.replace("-7</i>", "-7</j>"));
        assertReason(ExceptionDescriptor._xml_invalid_oid, good.replace("1.2.840.113549", "3.2.840"));
        // CXER allows only the number form
        assertReason(ExceptionDescriptor._xml_cxer_restriction, good.replace("1.2.840.113549", "iso(1).2.840"));
        assertReason(ExceptionDescriptor._xml_inv_ch_seq, good.replace("&amp;", "&#xZ;"));
        assertReason(ExceptionDescriptor._xml_inv_ch_seq, good.replace("&amp;", "&am;"));
    }

    static void assertReason(ExceptionDescriptor reason, String xml) {
        DecoderException e = assertThrows(DecoderException.class,
                () -> decode(engine(XerCoder.cCANONICAL_XER), xml, new TagMap()));
        assertEquals(reason.getStatusCode(), e.getReason(), e.getMessage());
    }

    // ---------------------------------------------------------------------------------------
    // The facades
    // ---------------------------------------------------------------------------------------

    /** A generated-style project without a control table: it stays unactivated. */
    static final class Project extends ASN1Project {
        public ProjectInfo getProjectInfo() {
            return new ProjectInfo() {
                public byte[] controlTable() { return null; }
                public PDUInfo pduInfo() { return null; }
            };
        }
        XERCoder xer() { return createXERCoder(this); }
        CXERCoder cxer() { return createCXERCoder(this); }
    }

    @Test
    void xerCoderRefusesWhileTheProjectIsNotActivated() throws Exception {
        XERCoder coder = new Project().xer();
        EncodeFailedException enc = assertThrows(EncodeFailedException.class,
                () -> coder.encode(sample(), new ByteArrayOutputStream()));
        assertEquals(ExceptionDescriptor._uae.getStatusCode(), enc.getReason());

        // the root tag is read and mapped to a type before the check refuses
        TagMap map = new TagMap();
        DecodeFailedException dec = assertThrows(DecodeFailedException.class,
                () -> coder.decode(new ByteArrayInputStream(BASIC.getBytes(StandardCharsets.UTF_8)), map));
        assertEquals(ExceptionDescriptor._uae.getStatusCode(), dec.getReason());
        assertEquals("[Rec]", map.asked.toString());
        // a root tag that names no type is reported before the check
        dec = assertThrows(DecodeFailedException.class,
                () -> coder.decode(new ByteArrayInputStream("<Other/>".getBytes(StandardCharsets.UTF_8)), map));
        assertEquals(ExceptionDescriptor._unknown_type.getStatusCode(), dec.getReason());
    }

    /** The output of an engine set up with the options that the facade's encoder holds. */
    static String encodeWith(XERCoder facade) throws Exception {
        XerCoder c = engine(XerCoder.cBASIC_XER);
        c.setOptions(facade.getEncoderOptions());
        c.setIndentWidth(facade.getIndentWidth());
        Rec r = sample();
        r.ot = new OpenType(("<INTEGER>7</INTEGER>").getBytes(StandardCharsets.UTF_8));
        return encode(c, r);
    }

    @Test
    void facadeXmlOptions() throws Exception {
        Project p = new Project();
        XERCoder xer = p.xer();
        String dflt = encodeWith(xer);
        assertTrue(dflt.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Rec>\n  <i>-7</i>\n"), dflt);

        xer.setIndentWidth(4);
        assertTrue(encodeWith(xer).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Rec>\n    <i>-7</i>\n"));
        xer.excludeXMLDeclaration();
        assertTrue(encodeWith(xer).startsWith("<Rec>\n    <i>-7</i>\n"));
        xer.enableCompact();
        String compact = encodeWith(xer);
        assertTrue(compact.startsWith("<Rec><i>-7</i><b><true/></b>"), compact);
        assertFalse(compact.contains("\n"));
        xer.disableCompact();
        xer.includeXMLDeclaration();
        assertTrue(encodeWith(xer).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Rec>\n    <i>"));
        assertEquals(0, xer.getDecoderOptions());

        CXERCoder cxer = p.cxer();
        Runnable[] refused = {cxer::includeXMLDeclaration, cxer::excludeXMLDeclaration,
                cxer::enableCompact, () -> cxer.setIndentWidth(4)};
        for (Runnable option : refused) {
            UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, option::run);
            assertEquals("This option is not supported by the CXERCoder", e.getMessage());
        }
    }
}

package com.obvivia.coders.der;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.asn1.Sequence;
import com.obvivia.asn1.SetOf;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.ber.EncoderOutput;
import com.obvivia.coders.ber.EncoderOutputStream;
import com.obvivia.coders.ber.OSSRevOutputStream;
import com.obvivia.metadata.ProjectInfo;
import com.obvivia.util.HexTool;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/**
 * DER: the coder is made as DERCoder makes it, for a project that is not activated, and the
 * test starts where DerCoder.encode continues once initPDUInfo has passed.
 */
class DerCoderTest {

    static class Project extends ASN1Project {
        public ProjectInfo getProjectInfo() { return null; }
    }

    /** Octets ::= SET OF OCTET STRING */
    static class Octets extends SetOf<OctetString> implements DEREncodable {
        public boolean abstractEqualTo(AbstractData x) { return false; }
        public boolean equalTo(SetOf x) { return false; }

        public int encode(DerCoder c, EncoderOutput out) throws EncoderException {
            SetOfEncodings set = new SetOfEncodings((OSSRevOutputStream) out, getSize());
            int len = 0;
            for (OctetString o : elements) {
                len += set.encodeLengthTag(set.write(o.byteArrayValue()), 0x04);
                set.markElement();
            }
            set.flush();
            return out.encodeLengthTag(len, 0x31);
        }
    }

    /** Holder ::= SEQUENCE { body [0] EXPLICIT open type, set Octets } */
    static class Holder extends Sequence implements DEREncodable {
        OpenType body;
        Octets set = new Octets();

        public boolean abstractEqualTo(AbstractData x) { return false; }
        public boolean equalTo(Sequence x) { return false; }

        public int encode(DerCoder c, EncoderOutput out) throws EncoderException {
            int len = set.encode(c, out);
            len += out.encodeLengthTag(DerOpenType.encode(c, body, out), 0xA0);
            return out.encodeLengthTag(len, 0x30);
        }
    }

    static byte[] encode(DerCoder c, DEREncodable v) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OSSRevOutputStream sink = new OSSRevOutputStream(new EncoderOutputStream(bytes));
        v.encode(c, sink);
        sink.flush();
        return bytes.toByteArray();
    }

    @Test
    void setOfEncodingsComeInAscendingOrder() throws Exception {
        DerCoder c = new DerCoder(new Project());
        Holder h = new Holder();
        byte[][] values = {{2}, {1, 0}, {1}, {}, {1, 0, 0}, {(byte) 0xFF}};
        for (byte[] v : values)
            h.set.add(new OctetString(v));
        // The open type holds a decoded value, which DER encodes only with automatic encoding.
        h.body = new OpenType(h.set);
        assertEquals(23, assertThrows(EncoderException.class, () -> encode(c, h)).getReason());
        c.setOption(DerCoder.cAUTOMATIC_ENCDEC);
        // X.690 11.6: the element encodings compared as octet strings, in ascending order.
        String set = "3114 0400 040101 040102 0401FF 04020100 0403010000";
        assertArrayEquals(HexTool.parseHex(("302E A016" + set + set).replace(" ", ""), false), encode(c, h));

        // Enough elements to fill several buffer nodes, given in descending order.
        Octets many = new Octets();
        for (int i = 39; i >= 0; i--) {
            byte[] v = new byte[100];
            v[0] = (byte) i;
            many.add(new OctetString(v));
        }
        byte[] out = encode(c, many);
        assertEquals(4 + 40 * 102, out.length);
        for (int i = 0; i < 40; i++)
            assertEquals(i, out[4 + i * 102 + 2], "element " + i);
    }
}

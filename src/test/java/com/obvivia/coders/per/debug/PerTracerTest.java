/*
 * Drives the per.debug helpers with a PerTracer attached and compares the printed trace as text.
 * The tests emit the begin, field and end events of an enclosing SEQUENCE themselves, around each
 * helper call. The helper's own lines must therefore appear indented under their field, and the
 * closing total must count every bit written or read.
 */
package com.obvivia.coders.per.debug;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivia.asn1.*;
import com.obvivia.coders.Coder;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.metadata.ProjectInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

/** The traces PerTracer prints for the per.debug helpers, nested in a traced SEQUENCE. */
class PerTracerTest {

    /**
     * The variant, cDEBUG and the tracer are set before beginDebug, and each test checks the
     * output only after endDebug.
     */
    static PerCoder traced(StringWriter out) {
        PerCoder c = new PerCoder(new ASN1Project() {
            public ProjectInfo getProjectInfo() { return null; }
        });
        c.setVariant(PerCoder.PER_ALIGNED);
        c.setOption(Coder.cDEBUG);
        c.setTracer(new PerTracer(new PrintWriter(out)));
        c.beginDebug();
        return c;
    }

    /**
     * A trailing "" argument adds the separator that ends the last line.
     */
    static String lines(String... l) {
        return String.join(System.lineSeparator(), l);
    }

    @Test
    void embeddedPdvFieldsStayUnderTheirField() throws Exception {
        EmbeddedPDV pdv = new EmbeddedPDV(EmbeddedPDV.Identification.createIdentificationWithPresentation_context_id(5),
            new OctetString(new byte[] {(byte) 0xAB}));
        StringWriter out = new StringWriter();
        PerCoder c = traced(out);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputBitStream o = new OutputBitStream().open(bytes)) {
            // These events stand in for an enclosing SEQUENCE with fields p and q, so the helper's
            // trace lands one level under p.
            c.trace(new PerTraceBeginPDV("Outer", "SEQUENCE"));
            c.trace(new PerTraceField("p", null, "EMBEDDED PDV"));
            PerEmbeddedPDV.encodeEPDV(c, pdv, false, o, true);
            c.trace(new PerTraceEndItem());
            c.trace(new PerTraceField("q", null, "BOOLEAN"));
            o.writeBit(true);
            c.trace(new PerTraceEndItem());
            c.trace(new PerTraceEndPDV(o.bitsWritten()));
        }
        c.endDebug();
        // index 2 of 0..5 in 3 bits, pad, 01 05, 01 AB, then q
        assertArrayEquals(new byte[] {0x40, 0x01, 0x05, 0x01, (byte) 0xAB, (byte) 0x80}, bytes.toByteArray());
        // "5.1" is 5 octets and 1 bit: the PDV's 40 01 05 01 AB plus q's single bit.
        String expectedTail = lines(
            "      presentation-context-id INTEGER [length = 1.0]",
            "        5",
            "    data-value OCTET STRING [length = 1.0]",
            "      0xAB",
            "  q BOOLEAN",
            "Total PDV length = 5.1", "");
        assertTrue(out.toString().startsWith(lines("Outer SEQUENCE", "  p EMBEDDED PDV [fieldcount (not encoded) = 2]", "    identification CHOICE")), out.toString());
        assertTrue(out.toString().endsWith(expectedTail), out.toString());

        // Decoding uses a fresh writer and coder, and its trace must end with the same tail as the
        // encoding trace.
        out = new StringWriter();
        c = traced(out);
        try (InputBitStream in = new InputBitStream().open(new ByteArrayInputStream(bytes.toByteArray()))) {
            c.trace(new PerTraceBeginPDV("Outer", "SEQUENCE"));
            c.trace(new PerTraceField("p", null, "EMBEDDED PDV"));
            assertEquals(pdv, PerEmbeddedPDV.decodeEPDV(c, in, new EmbeddedPDV(), null, true));
            c.trace(new PerTraceEndItem());
            c.trace(new PerTraceField("q", null, "BOOLEAN"));
            assertTrue(in.readBit());
            c.trace(new PerTraceEndItem());
            c.trace(new PerTraceEndPDV(in.bitsRead()));
        }
        c.endDebug();
        assertTrue(out.toString().endsWith(expectedTail), out.toString());
    }

    @Test
    void fragmentsAreTracedOneByOne() throws Exception {
        StringWriter out = new StringWriter();
        PerCoder c = traced(out);
        // With a limit of 2, each value prints its first 2 octets, 0x0000, then an ellipsis.
        c.getTracer().setTruncationLimit(2);
        try (OutputBitStream o = new OutputBitStream().open(new ByteArrayOutputStream())) {
            c.trace(new PerTraceBeginPDV("Outer", "SEQUENCE"));
            c.trace(new PerTraceField("data", null, "OCTET STRING"));
            // The 70000 octets split into a 65536-octet fragment and a 4464-octet rest. The total
            // 70003.0 adds one octet for the fragment header and two for the rest's length, since
            // 4464 needs the two-octet form.
            PerOctets.encode(c, new byte[70000], o, true);
            c.trace(new PerTraceEndItem());
            c.trace(new PerTraceEndPDV(o.bitsWritten()));
        }
        c.endDebug();
        assertEquals(lines("Outer SEQUENCE",
            "  data OCTET STRING [fragment = 1, length = 65536.0]",
            "    0x0000...",
            "  data OCTET STRING [fragment = 2, length = 4464.0]",
            "    0x0000...",
            "Total PDV length = 70003.0", ""), out.toString());
    }
}

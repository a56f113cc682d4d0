/*
 * Uses a test project that is not activated to check the convertors. Every convertor must fail
 * with a plain DecodeFailedException of reason 100 before writing anything to the output stream.
 * The binary-to-XML and XML-to-binary convertors must reject a setter argument of the wrong coder
 * kind, each with its own message. After a rejected setter they must still return the coders they
 * were built with.
 */
package com.obvivia.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/** The transcoders decode with one coder and encode with another. */
class EncodingRuleConvertorTest {

    static class Project extends TestToolTest.Project {
        BERCoder ber() { return createBERCoder(this); }
        PERAlignedCoder per() { return createPERAlignedCoder(this); }
        XERCoder xer() { return createXERCoder(this); }
        JSONCoder json() { return createJSONCoder(this); }
    }

    /**
     * Always decodes into a fresh Flag, and returns the output only when the conversion succeeds.
     * When it fails, the caller reads out itself.
     */
    static byte[] convert(EncodingRuleConvertor convertor, byte[] input, ByteArrayOutputStream out) throws Exception {
        convertor.convert(new ByteArrayInputStream(input), out, new TestToolTest.Flag());
        return out.toByteArray();
    }

    @Test
    void unactivatedProjectRefusesTheConversion() {
        Project p = new Project();
        EncodingRuleConvertor[] convertors = {new Binary2XMLConvertor(p.ber(), p.xer()),
            new XML2BinaryConvertor(p.xer(), p.ber()), new EncodingRuleConvertor(p.json(), p.per())};
        // Each input matches the decoder of the convertor at the same index: BER bytes for BOOLEAN
        // TRUE, an XER value and a JSON value.
        byte[][] inputs = {{0x01, 0x01, (byte) 0xFF}, "<Flag><true/></Flag>".getBytes(), "true".getBytes()};
        for (int i = 0; i < convertors.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            EncodingRuleConvertor convertor = convertors[i];
            byte[] input = inputs[i];
            DecodeFailedException e = assertThrows(DecodeFailedException.class, () -> convert(convertor, input, out));
            // The class is compared exactly because assertThrows also accepts subclasses of
            // DecodeFailedException.
            assertEquals(DecodeFailedException.class, e.getClass());
            assertEquals(100, e.getReason());
            assertEquals("D100: the project is not activated", e.getMessage());
            // Nothing may reach the output stream before the decoding side refuses.
            assertEquals(0, out.size());
        }
    }

    @Test
    void wrongKindOfCoderIsRefused() {
        Project p = new Project();
        XERCoder xer = p.xer();
        BERCoder ber = p.ber();
        Binary2XMLConvertor toXml = new Binary2XMLConvertor(ber, xer);
        // The cast only matches the type the setter accepts. The refusal comes from a check made
        // at run time on the coder actually passed, a PER coder here.
        assertEquals("Illegal encoder for Binary2XMLConvertor",
            assertThrows(IllegalArgumentException.class, () -> toXml.setEncoder((BinaryCoder) p.per())).getMessage());
        assertEquals("Illegal decoder for Binary2XMLConvertor",
            assertThrows(IllegalArgumentException.class, () -> toXml.setDecoder((XMLCoder) p.json())).getMessage());
        // A rejected setter leaves the coders given to the constructor in place.
        assertSame(ber, toXml.getDecoder());
        assertSame(xer, toXml.getEncoder());

        XML2BinaryConvertor toBinary = new XML2BinaryConvertor(xer, ber);
        assertEquals("Illegal encoder for XML2BinaryConvertor",
            assertThrows(IllegalArgumentException.class, () -> toBinary.setEncoder((XMLCoder) p.json())).getMessage());
        assertEquals("Illegal decoder for XML2BinaryConvertor",
            assertThrows(IllegalArgumentException.class, () -> toBinary.setDecoder((BinaryCoder) p.per())).getMessage());
        assertSame(xer, toBinary.getDecoder());
        assertSame(ber, toBinary.getEncoder());
    }

}

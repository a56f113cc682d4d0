/*
 * Round-trips sample code points through UTF8Writer and UTF8Reader, reading them back as a byte
 * array, as a stream and as octets stored in a String. It also checks that both width helpers
 * agree, and pins the errors each side reports. The writer refuses a code point with an
 * EncoderException that carries the UTF-8 conversion reason. The reader reports EOFException or
 * UTFDataFormatException, with fixed message texts.
 */
package com.obvivia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvivia.coders.EncoderException;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.UTFDataFormatException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** UTF8Writer writes code points as UTF-8 and UTF8Reader reads them back. */
class UTF8ReaderWriterTest {

    /** Code points and their UTF-8 forms (the 5- and 6-octet forms of the original UTF-8). */
    private static final int[] CODES = {0x41, 0xE9, 0x20AC, 0x1F600, 0x200000, 0x7FFFFFFF};
    /**
     * FORMS[i] is the hex UTF-8 form of CODES[i]. For example, 0x20AC splits into 4, 6 and 6 bits
     * behind the prefixes 1110, 10 and 10, giving E2 82 AC.
     */
    private static final String[] FORMS = {"41", "C3A9", "E282AC", "F09F9880", "F888808080", "FDBFBFBFBFBF"};

    @Test
    void codePointsRoundTrip() throws Exception {
        // Six octets hold the widest form in CODES, so one buffer serves every entry. writeChar
        // returns how many octets it filled, and the form is cut to that length.
        byte[] buffer = new byte[6];
        for (int i = 0; i < CODES.length; i++) {
            int n = UTF8Writer.writeChar(CODES[i], 0, buffer);
            byte[] form = Arrays.copyOf(buffer, n);
            assertArrayEquals(HexTool.parseHex(FORMS[i], false), form, FORMS[i]);
            assertEquals(n, UTF8Writer.charWidth(CODES[i]));
            // The reader's width comes from the leading octet alone, so it must agree with the
            // writer's width taken from the code point.
            assertEquals(n, UTF8Reader.charWidth(form[0]));
            assertEquals(CODES[i], UTF8Reader.readChar(new ByteArrayInputStream(form)), FORMS[i]);
            assertEquals(CODES[i], UTF8Reader.readChar(form, 0, n), FORMS[i]);
            UTF8Reader.validateUTF8(form);
        }
        // This overload reads octets stored one per char of a String. Here C3 A9 at offset 0, with
        // 2 octets available, decodes to 0xE9.
        assertEquals(0xE9, UTF8Reader.readChar("\u00c3\u00a9", 0, 2));
        // Offset 1 skips the leading 'x', and the next 3 chars hold E2 82 AC.
        assertEquals(0x20AC, UTF8Reader.readChar("x\u00e2\u0082\u00ac", 1, 3));
        // An offset at the end of the string yields -1 rather than an exception, as does an empty
        // stream.
        assertEquals(-1, UTF8Reader.readChar("A", 1, 1));
        assertEquals(-1, UTF8Reader.readChar(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    void unwritableCodePointsAreRefused() {
        // The two surrogate bounds, the noncharacters FFFE and FFFF, and a negative value are each
        // refused by writeChar and give -1 from charWidth.
        for (int code : new int[] {0xD800, 0xDFFF, 0xFFFE, 0xFFFF, -1}) {
            EncoderException e = assertThrows(EncoderException.class, () -> UTF8Writer.writeChar(code, 0, new byte[6]));
            assertEquals(ExceptionDescriptor._UTF8_bad_conversion.getStatusCode(), e.getReason());
            assertEquals(-1, UTF8Writer.charWidth(code));
        }
        // FFFD, just below the refused noncharacters, still writes as 3 octets.
        assertEquals(3, UTF8Writer.charWidth(0xFFFD));
    }

    @Test
    void malformedInputIsReported() {
        // C3 announces a 2-octet sequence. The stream ends before the second octet, and that is
        // reported as end of file rather than as bad data.
        assertThrows(EOFException.class, () -> UTF8Reader.readChar(new ByteArrayInputStream(new byte[] {(byte) 0xC3})));
        assertEquals("octet does not start with '10'B", assertThrows(UTFDataFormatException.class,
            () -> UTF8Reader.readChar(new ByteArrayInputStream(new byte[] {(byte) 0xC3, 0x41}))).getMessage());
        // 0x80 is a continuation octet and 0xFE fits no leading pattern, so both are refused as
        // first octets.
        for (int lead : new int[] {0x80, 0xFE})
            assertEquals("bad leading octet", assertThrows(UTFDataFormatException.class,
                () -> UTF8Reader.readChar(new ByteArrayInputStream(new byte[] {(byte) lead}))).getMessage());

        // Positions in validateUTF8 messages count from 1. In 41 E2 82 the 'A' is position 1 and
        // the truncated 3-octet sequence starts at 2; in 41 80 the stray continuation octet is at
        // 2. The first three inputs encode zero in 2, 3 and 4 octets and are refused as overlong.
        String[] bad = {"C080", "E08080", "F0808080", "41E282", "4180", "FF"};
        String overlong = "character at position 1 is not encoded into the minimal number of octets";
        String[] why = {overlong, overlong, overlong, "invalid UTF8 character at position 2",
            "invalid UTF8 character at position 2", "invalid UTF8 character at position 1"};
        for (int i = 0; i < bad.length; i++) {
            byte[] input = HexTool.parseHex(bad[i], false);
            assertEquals(why[i], assertThrows(UTFDataFormatException.class, () -> UTF8Reader.validateUTF8(input)).getMessage(), bad[i]);
        }
    }
}

/*
 * Checks HexTool's output, which groups four bytes with a space and can break lines every given
 * number of bytes. It also checks parsing of hex digits and of ASN.1 'digits'H notation back into
 * bytes, with the messages for bad input.
 */
package com.obvivia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** HexTool prints bytes as hex and parses hex back. */
class HexToolTest {

    private static final byte[] SIX = {0x00, 0x11, 0x22, 0x33, 0x44, (byte) 0xF5};

    @Test
    void hexTextGroupsFourBytesAndBreaksLines() {
        // getHex(SIX, 3) breaks the line after three bytes, while a count of 0 gives no breaks and
        // only the four-byte grouping.
        assertEquals("00112233 4455", HexTool.getHex(new byte[] {0x00, 0x11, 0x22, 0x33, 0x44, 0x55}));
        assertEquals("001122\n3344F5", HexTool.getHex(SIX, 3));
        assertEquals("00112233 44F5", HexTool.getHex(SIX, 0));
        assertEquals("{null}", HexTool.getHex(null));
        // A digit value of 16 is out of range and yields the NUL character rather than an
        // exception.
        assertEquals('B', HexTool.hexDigit(11));
        assertEquals('\0', HexTool.hexDigit(16));
    }

    @Test
    void parsesHexDigitsAndHstrings() {
        // The newline that getHex inserts is skipped when parsing, so the round trip restores SIX.
        assertArrayEquals(SIX, HexTool.parseHex(HexTool.getHex(SIX, 3), false));
        // An odd digit count is padded at the front with false (0A BC) and at the back with true
        // (AB C0); lowercase digits are accepted.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, HexTool.parseHex("ABC", false));
        assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xC0}, HexTool.parseHex("a b\tc", true));
        assertArrayEquals(new byte[0], HexTool.parseHex(null, false));
        // The quoted digits after "::=" are padded at the back, so '0AB' gives 0A B0. A 'B' suffix
        // is refused with a message showing the expected form.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xB0}, HexTool.parseHstring("v ::= '0AB'H"));
        // The position counts from zero and includes the space, so 'G' is at 3.
        assertEquals("Invalid hex digit 'G' at position 3",
            assertThrows(NumberFormatException.class, () -> HexTool.parseHex("0A G", false)).getMessage());
        assertEquals("Bad value notation: expected 'hex string'H, e.g. '01BC1E'H",
            assertThrows(NumberFormatException.class, () -> HexTool.parseHstring("'0AB'B")).getMessage());
    }
}

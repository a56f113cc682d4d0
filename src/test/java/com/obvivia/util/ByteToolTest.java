/*
 * Checks ByteTool's array copy, equality and bitwise inclusion. It checks BCD text conversion,
 * where an 0xF nibble ends or pads the digits, and IPv4 dotted-quad conversion. For bad input it
 * asserts the exact NumberFormatException messages.
 */
package com.obvivia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** ByteTool compares and copies arrays, converts BCD and IPv4 addresses. */
class ByteToolTest {

    @Test
    void comparesCopiesAndIncludes() {
        byte[] a = {1, 2, 3};
        // The copy is a distinct array with equal bytes. compare treats two nulls as equal, and
        // treats null against an array, a different length or a different byte as unequal.
        byte[] copy = ByteTool.copy(a);
        assertNotSame(a, copy);
        assertTrue(ByteTool.compare(a, copy));
        assertTrue(ByteTool.compare(null, null));
        assertFalse(ByteTool.compare(a, null));
        assertFalse(ByteTool.compare(a, new byte[] {1, 2}));
        assertFalse(ByteTool.compare(a, new byte[] {1, 2, 4}));
        // every bit set in the second array is set in the first; its extra bytes must be zero
        assertTrue(ByteTool.include(new byte[] {(byte) 0xF0}, new byte[] {0x30, 0}));
        // 0x31 has bit 0x01, which 0xF0 lacks.
        assertFalse(ByteTool.include(new byte[] {(byte) 0xF0}, new byte[] {0x31}));
        // Here the extra second byte is nonzero.
        assertFalse(ByteTool.include(new byte[] {(byte) 0xF0}, new byte[] {0x30, 1}));
    }

    @Test
    void convertsBcd() {
        // Digits are read high nibble first and the 0xF nibble stops them, so 24 65 6F gives
        // "24656". parseBCD pads an odd digit count with 0xF, so "247" gives 24 7F.
        assertEquals("24656", ByteTool.toBCD(new byte[] {0x24, 0x65, 0x6F}));
        assertArrayEquals(new byte[] {0x24, 0x7F}, ByteTool.parseBCD("247"));
        assertArrayEquals(new byte[] {0x24, 0x68}, ByteTool.parseBCD("2468"));
        assertEquals("", ByteTool.toBCD(null));
        // A nibble of 10 or more is rejected. An 0xF in the first of two bytes is rejected too, so
        // the filler is accepted only where the tested final nibble sits.
        assertEquals("Illegal nibble: 10", assertThrows(NumberFormatException.class,
            () -> ByteTool.toBCD(new byte[] {(byte) 0xA1})).getMessage());
        assertEquals("Illegal nibble: 15", assertThrows(NumberFormatException.class,
            () -> ByteTool.toBCD(new byte[] {0x1F, 0x11})).getMessage());
        // The position counts from zero, so 'a' in "12a" is at 2.
        assertEquals("Bad character 'a' at position 2", assertThrows(NumberFormatException.class,
            () -> ByteTool.parseBCD("12a")).getMessage());
    }

    @Test
    void convertsIpAddresses() {
        // Only the first four bytes are used, so the trailing 9 is ignored; a null address parses
        // to four zero bytes.
        assertEquals("192.168.0.1", ByteTool.toIPAddress(new byte[] {(byte) 192, (byte) 168, 0, 1, 9}));
        assertArrayEquals(new byte[] {10, 0, (byte) 255, 1}, ByteTool.parseIPAddress("10.0.255.1"));
        assertArrayEquals(new byte[4], ByteTool.parseIPAddress(null));
        // Too few parts, an empty part and a part above 255 all give the same message naming the
        // input.
        for (String bad : new String[] {"1.2.3", "1..2.3", "1.2.3.256"})
            assertEquals("Bad IP address: " + bad,
                assertThrows(NumberFormatException.class, () -> ByteTool.parseIPAddress(bad)).getMessage());
        assertEquals("The array has less than 4 octets",
            assertThrows(NumberFormatException.class, () -> ByteTool.toIPAddress(new byte[3])).getMessage());
    }
}

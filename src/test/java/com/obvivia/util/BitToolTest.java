/*
 * Checks that bit numbering starts at the most significant bit of byte 0, so bit 9 is mask 0x40 of
 * byte 1. It also checks that BitSet's backing array holds just enough bytes for the requested bit
 * count. It then tests BitTool's counts of significant bits and trailing zeros, and the lengths it
 * derives for a BitString with and without a lower bound.
 */
package com.obvivia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.asn1.BitString;
import com.obvivia.metadata.Bounds;
import org.junit.jupiter.api.Test;

/** BitTool and BitSet number the bits from the most significant bit of byte 0. */
class BitToolTest {

    @Test
    void bitsAreNumberedFromTheMostSignificantBit() {
        // Ten bits need two bytes, while zero bits need an empty array and eight bits need exactly
        // one byte.
        BitSet set = new BitSet(10);
        assertEquals(2, set.mValue.length);
        assertEquals(0, new BitSet(0).mValue.length);
        assertEquals(1, new BitSet(8).mValue.length);
        set.set(0);
        set.set(9);
        assertArrayEquals(new byte[] {(byte) 0x80, 0x40}, set.mValue);
        assertTrue(set.get(9));
        assertFalse(set.get(8));
        set.clear(0);
        assertArrayEquals(new byte[] {0, 0x40}, set.mValue);
        // A negative size fails with NegativeArraySizeException whose message is just the number.
        assertEquals("-1", assertThrows(NegativeArraySizeException.class, () -> new BitSet(-1)).getMessage());

        byte[] range = {(byte) 0xF0, 0x28, 0x1C};
        // Bit 2 onward is cleared through at least bit 12: 0xF0 becomes 0xC0, and 0x28, which
        // holds bits 10 and 12, becomes 0. Byte 2's bits 19 to 21 stay set.
        BitTool.clearRange(2, 12, range);
        assertArrayEquals(new byte[] {(byte) 0xC0, 0, 0x1C}, range);
    }

    @Test
    void countsSignificantAndTrailingZeroBits() {
        // The count runs up to the last set bit. 0x12 0x40 ends at bit 9, giving 10, and 0xA0 over
        // 4 bits ends at bit 2, giving 3. An all-zero array gives 0.
        assertEquals(10, BitTool.countSignificantBits(new byte[] {0x12, 0x40, 0}, 24));
        assertEquals(3, BitTool.countSignificantBits(new byte[] {(byte) 0xA0}, 4));
        assertEquals(9, BitTool.countSignificantBits(new byte[] {0x12, (byte) 0x80}, 12));
        assertEquals(7, BitTool.countSignificantBits(new byte[] {0x12, 0}, 12));
        assertEquals(0, BitTool.countSignificantBits(new byte[2], 16));

        // 8 is binary 1000, so 3 trailing zeros; a zero value counts the full width given, here 5.
        assertEquals(3, BitTool.countTrailingZeroes(8, 8));
        assertEquals(5, BitTool.countTrailingZeroes(0, 5));
        // Zero has all 32 or 64 bits as trailing zeros, and MIN_VALUE has only the sign bit set.
        int[] ints = {1, 12, 0x40000000, Integer.MIN_VALUE, 0};
        int[] intZeros = {0, 2, 30, 31, 32};
        for (int i = 0; i < ints.length; i++)
            assertEquals(intZeros[i], BitTool.numOfTrailingZeroes(ints[i]), Integer.toHexString(ints[i]));
        long[] longs = {1, 12, 1L << 40, Long.MIN_VALUE, 0};
        int[] longZeros = {0, 2, 40, 63, 64};
        for (int i = 0; i < longs.length; i++)
            assertEquals(longZeros[i], BitTool.numOfTrailingZeroes(longs[i]), Long.toHexString(longs[i]));
    }

    @Test
    void bitStringLengths() {
        // The 24-bit string's last set bit is bit 9, so trimming gives 10. A lower bound of 16
        // raises the minimal length to 16, and a lower bound of 2 leaves it at 10.
        BitString bits = new BitString(new byte[] {0x12, 0x40, 0}, 24);
        assertEquals(10, BitTool.truncateTrailingZeroes(bits));
        assertEquals(16, BitTool.computeMinimalLength(bits, new Bounds(16L, 20L)));
        assertEquals(10, BitTool.computeMinimalLength(bits, new Bounds(2L, null)));
    }
}

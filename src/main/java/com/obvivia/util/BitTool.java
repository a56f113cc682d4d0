package com.obvivia.util;

import com.obvivia.asn1.BitString;
import com.obvivia.metadata.Bounds;

/*!
 * Class implementing useful bit manipulations leave in the byte array.
 *
 */
public class BitTool
{
    /**
     * Single-bit masks indexed by bit position within a byte, most significant first: position 0
     * is 0x80.
     */
    private static byte[] cBitValues =
        { (byte)0x80, (byte)0x40, (byte)0x20, (byte)0x10, 0x08, 0x04, 0x02, 0x01 };

    /**
     * Entry k keeps the top k bits of a byte and clears the rest, e.g. entry 3 is 0xE0.
     */
    private static byte[] cBitZeroValues =
        { (byte)0x00, (byte)0x80, (byte)0xC0, (byte)0xE0, (byte)0xF0, (byte)0xF8, (byte)0xFC, (byte)0xFE };

    /*!
     * Return the boolean value of a bit at position \c bitIndex.
     *
     * @param bitIndex the index of the bit being reviewed
     * @param byteArray the byte array to inspect
     * @return the boolean value of a bit at position {@code bitIndex}
     */
    public static boolean getBit(int bitIndex, byte[] byteArray)
    {
        // Same byte as bitIndex / 8 for non-negative indices. A negative index selects byte 0 but
        // then fails on the mask lookup.
        int cByteIndex = (bitIndex < 8) ? 0 : bitIndex / 8;
        return (byteArray[cByteIndex] & cBitValues[bitIndex % 8]) ==
            cBitValues[bitIndex % 8];
    }

    /*!
     * Set the bit a the position \c bitIndex in the byte array to 1.
     *
     * @param bitIndex the index of the bit being updated
     * @param byteArray the byte array to modify
     */
    public static void setBit(int bitIndex, byte[] byteArray)
    {
        int cByteIndex = (bitIndex < 8) ? 0 : bitIndex / 8;
        byteArray[cByteIndex] |= cBitValues[bitIndex % 8];
    }

    /*!
     * Clear the bit at the position \c bitIndex in the byte array equal to 0
     *
     * @param bitIndex the index of the bit being changed
     * @param byteArray the byte array to modify
     */
    public static void clearBit(int bitIndex, byte[] byteArray)
    {
        int cByteIndex = (bitIndex < 8) ? 0 : bitIndex / 8;
        byteArray[cByteIndex] &= ~(cBitValues[bitIndex % 8]);
    }

    /*! Clear bits starting from \c fromBit up to the end of the byte
     * holding \c toBit, as an example.
     * \code
     * byte[] copyBit = {(byte)0xF0, (byte)0x28, (byte)0x1C};
     * BitTool.clearRange(2, 12, copyBit); // will produce the following result: 0b 1100 0000 0000 0000 0001 1100
     * \endcode
     * \see BitTool::getBit, BitTool::setBit, BitTool::clearBit
     *
     * @param fromBit the first bit to convert to zero
     * @param toBit the byte holding this bit is cleared entirely
     * @param byteArray the byte array to adjust
     */
    public static void clearRange (int fromBit, int toBit, byte[] byteArray)
    {
        int fromIndex = (fromBit < 8) ? 0 : fromBit / 8;
        int toIndex = (toBit < 8) ? 0 : toBit / 8;
        // Keeps the top fromBit % 8 bits of the first byte. In the documented example, 0xF0 & 0xC0
        // gives 0xC0.
        byteArray[fromIndex] = (byte)(byteArray[fromIndex] & cBitZeroValues[fromBit % 8]);
        // Whole bytes up to and including the one holding toBit are zeroed, and bytes after it are
        // untouched. If toBit falls in the same byte as fromBit, only the mask above applies.
        for (int cI = fromIndex + 1; cI <= toIndex; cI++) {
            byteArray[cI] = (byte)0;
        }
    }

    /*!
     * Return the number of trailing zero bits of a parameter \c value. If \c maxBits or more
     * low order bits are zero then \c maxBits is returned.
     *
     * @param value the number to be evaluated
     * @param maxBits the maximum number of examined bits
     * @return the number of trailing zero bits in \c value
     */
    public static int countTrailingZeroes(int value, int maxBits)
    {
        // Scans from the least significant bit upward, e.g. value 8 with maxBits 8 gives 3. Zero
        // gives maxBits.
        for (int cI = 0; cI < maxBits; cI++)
        {
            if ((value & 0x01) != 0) return cI;
            value = value >> 1;
        }
        return maxBits;
    }

    /*!
     * Calculate number of significant bits in an byte array starting from the high order byte.
     *
     * @param byteArray the byte array to calculate significant bits
     * @param arrayBitLength the limiting index of the bit array (all others will be disregarded)
     * @return the number of significant bits in \c byte_array
     */
    public static int countSignificantBits(byte[] byteArray, int arrayBitLength)
    {
        // The first arrayBitLength bits, most significant first, are considered. cEncodingIndex
        // counts whole bytes and cByteBits the bits used in a trailing partial byte.
        int cEncodingIndex = arrayBitLength / 8;
        int cByteBits      = arrayBitLength % 8;

        // eliminate insignificant bits in the highest byte of the specified array
        if (cByteBits != 0)
        {
            byte cMostSignificantByte = byteArray[cEncodingIndex];
            // Brings the used top bits down to the low end. Sign extension of the byte does not
            // matter, because only the low cByteBits bits are examined. For example, 0xA0 with 4
            // bits gives low bits 1010, so 3 bits remain.
            int  cUsedBits            = cMostSignificantByte >> (8 - cByteBits);

            // reduce the number of bits in the highest byte by insignificant bits amount
            cByteBits -= countTrailingZeroes(cUsedBits, cByteBits);
        }

        // eliminate lower order bytes with all zeroes
        if (cByteBits == 0)
        {
            // eliminate all lower order bytes with only zeroes starting from the highest byte
            // skip last byte since it is already accounted for
            while (cEncodingIndex > 0 && byteArray[cEncodingIndex - 1] == (byte)0) {cEncodingIndex--;}

            // if any bytes are left then eliminate insignificant bits in the lowest order bytes
            if (cEncodingIndex > 0)
            {
                cEncodingIndex--;
                // This byte is non-zero, so the count is below 8 and at least one bit remains.
                // Example: {0x12, 0x40, 0x00} with length 24 skips byte 2, then 0x40 leaves 2
                // bits, giving 8 + 2 = 10.
                cByteBits = 8 - countTrailingZeroes(byteArray[cEncodingIndex], 8);
            }
        }

        // return the resulting bit count
        return 8 * cEncodingIndex + cByteBits;
    }

    /*!
     * Return the length of a bit stream with trailing zeroes (if any) removed. The actual
     * data bits may be preceded by zero bits as well.
     *
     * @param bitString the bit stream to truncate
     * @return the number of significant bits in \c bit_string.
     */
    public static int truncateTrailingZeroes(BitString bitString)
    {
        byte[] cByteArray  = bitString.byteArrayValue();
        int    cArraySize  = bitString.getSize();

        // Relies on the array from byteArrayValue covering getSize bits.
        return countSignificantBits(cByteArray, cArraySize);
    }

    /*!
     * Computes the minimal length of a bit string given its length and the constraints.
     *
     * @param bitString the bit string data
     * @param bounds the minimal and maximal length bounds
     * @return the minimal bit array length
     */
    public static int computeMinimalLength(BitString bitString, Bounds bounds)
    {
        // compute the index of last one bit/position in the bit array
        int     cLastBit = bitString.getLastBit();
        // compute closest size to the index of last one bit
        int     cArraySize = (int)bounds.findClosestNumber(cLastBit);
        // return the corrected size
        return Math.max(cArraySize, cLastBit);
    }

    /*!
      Returns the number of trailing zero bits (lsb to msb) of \c l; 64 if \c l is zero.
     */
    public static int numOfTrailingZeroes(long l){
        // Zero is handled first because the search below assumes at least one set bit.
        if(l == 0) {
            return 64;
        }

        // Works on the low word if it has a set bit, otherwise on the high word, with the result
        // starting at 31 or 63 accordingly.
        int result = 63;
        int extractedValue = (int)l;
        if(extractedValue != 0) {
            result -= 32;
        } else {
            extractedValue = (int)(l >> 32);
        }

        int mask = 16;
        while(mask > 1) {
            // A non-zero shifted value means a set bit lies in the low bits, so that shift is
            // kept. This pushes the lowest set bit into the top two bits.
            int t2 = extractedValue << mask;
            if(t2 != 0) {
                result -= mask;
                extractedValue = t2;
            }
            mask = mask >> 1;
        }
        // Subtracts one more when the lowest set bit ended at bit 30. Example for the int form: 8
        // gives 31 - 16 - 8 - 4 = 3.
        result += (extractedValue << 1) >> 31;
        return result;
    }

    /*!
      Returns the number of trailing zero bits (lsb to msb) of \c a; 32 if \c a is zero.
     */
    public static int numOfTrailingZeroes(int a){
        // Zero is handled first because the halving search assumes at least one set bit.
        if(a == 0) {
            return 32;
        }

        int result = 31;
        int mask = 16;
        while(mask > 1) {
            int t2 = a << mask;
            if(t2 != 0) {
                result -= mask;
                a = t2;
            }
            mask = mask >> 1;
        }
        result += (a << 1) >> 31;
        return result;
    }
}/* END CLASS DEFN : BitTool */

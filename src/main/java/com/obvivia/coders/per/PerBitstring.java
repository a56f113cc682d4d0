package com.obvivia.coders.per;

import com.obvivia.asn1.BitString;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/** 
 * PerBitstring class provides static methods for encoding and decoding bit string values according to the PER standard. 
 * It does not implement the Coder interface; its static methods are used by the PER coder.
 */
public class PerBitstring
{
    /**
     * This method encodes a bit string into the bit
     * output stream. The content of the bit stream is provided
     * in the byte array data, and the length of the data is in bits.
     *
     * @param coder reference to parent Coder object (initially created PER COder)
     * @param data bit string content array of bytes
     * @param dataBits length in bits of data array
     * @param length actual length i.e. number of bits in BitString
     * @param lowerBound lower bound for the bit string
     * @param upperBound upper bound for the bit string
     * @param out output bit stream for writing content
     *
     * @returns The number of bits written
     *
     * @exception EncoderException Thrown if an error occurs
     * @exception IOException Thrown if an I/O error occurs
     */
    public static int encode(PerCoder coder,
                             byte[] data,
                             int dataBits,
                             int length,
                             int lowerBound,
                             int upperBound,
                             OutputBitStream out)
                             throws EncoderException, IOException
    {
        // This determinant may start fragmentation. moreFragments() then reports that only
        // fragmentLength() bits follow it.
        int ret = coder.encodeLengthDeterminant(length, lowerBound, upperBound, out);
        
        int toWrite;
        boolean hasMore = coder.moreFragments();
        if (hasMore)
             toWrite = coder.fragmentLength();
        else toWrite = length;
        
        // Fixed-size bit strings of at most 16 bits are not octet-aligned, and neither is an empty
        // one.
        if (toWrite > 0 && (upperBound != lowerBound || lowerBound > 16))
            ret += coder.align(out);

        // The data may hold fewer bits than the declared length. The missing bits are written as
        // zeros.
        boolean isShort = length > dataBits;
        
        int dataOffset = 0;
        while (toWrite > 0)
        {
            if (isShort && toWrite > dataBits)
            {
                writeBits(data, dataOffset, dataBits, out);
                writePaddingBits(toWrite - dataBits, out);
                // After padding, no data bits remain for later fragments.
                dataBits = 0;
            }
            else
            {
                writeBits(data, dataOffset, toWrite, out);
                dataBits -= toWrite;
            }
            ret += toWrite;
            length -= toWrite;
            if (!hasMore)
                break;

            // dataOffset counts whole octets, so every non-final fragment must be a multiple of 8
            // bits.
            dataOffset += toWrite >> 3;
            // The remaining length is encoded again. It may start another fragment or end the
            // value.
            ret += coder.encodeLengthDeterminant(length, out);
            if ((hasMore = coder.moreFragments()) != false)
                 toWrite = coder.fragmentLength();
            else toWrite = length;
        }
        return ret;
    }

    /**
     * This method encodes a bit string into the bit
     * output stream. The content of the bit stream is provided
     * in the byte array data, and the length of the data is in bits.
     *
     * @param coder reference to parent Coder object (initially created PER COder)
     * @param data bit string content array of bytes
     * @param dataBits length in bits of data array
     * @param length actual length i.e. number of bits in BitString
     * @param out output bit stream for writing content
     *
     * @returns The number of bits written
     *
     * @exception EncoderException Thrown if an error occurs
     * @exception IOException Thrown if an I/O error occurs
     */
    public static int encode(PerCoder coder,
                             byte[] data,
                             int dataBits,
                             int length,
                             OutputBitStream out)
                             throws EncoderException, IOException
    {
        int ret = coder.encodeLengthDeterminant(length, out);

        int toWrite;
        boolean hasMore = coder.moreFragments();
        if (hasMore)
             toWrite = coder.fragmentLength();
        else toWrite = length;

        // The unbounded form always aligns before non-empty contents.
        if (toWrite > 0)
            ret += coder.align(out);

        boolean isShort = length > dataBits;

        int dataOffset = 0;
        while (toWrite > 0)
        {
            if (isShort && toWrite > dataBits)
            {
                writeBits(data, dataOffset, dataBits, out);
                writePaddingBits(toWrite - dataBits, out);
                dataBits = 0;
            }
            else
            {
                writeBits(data, dataOffset, toWrite, out);
                dataBits -= toWrite;
            }
            ret += toWrite;
            length -= toWrite;
            if (!hasMore)
                break;

            dataOffset += toWrite >> 3;
            ret += coder.encodeLengthDeterminant(length, out);
            if ((hasMore = coder.moreFragments()) != false)
                 toWrite = coder.fragmentLength();
            else toWrite = length;
        }
        return ret;
    }

    /**
     *  padding bit string to align with an octet (filling bits = 0)
     */
    protected static void writePaddingBits(int nbits, OutputBitStream out) throws IOException
    {
        // Zeros first fill the current octet, then whole octets, then leftover bits. For example,
        // 3 unused bits and nbits = 13 give 3 bits, 1 octet and 2 bits.
        int align = out.unusedBits() & 7;
        if (align > 0)
        {
            if (align > nbits)
                align = nbits;
            out.writeBits(0, align);
            nbits -= align;
        }
        int nOctets = nbits >> 3;
        nbits &= 7;
        for(int i = 0; i < nOctets; ++i)
        {
            out.write(0);
        }
        if (nbits > 0)
           out.writeBits(0, nbits);
    }

    /**
     *  write bits checking unused bits in current octet
     */
    protected static void writeBits(byte[] data, int dataOffset, int nbits, OutputBitStream out) throws IOException
    {
        // Whole octets are copied first. The last partial octet supplies its high bits. For nbits
        // = 13: 1 octet, then data >> 5 as 3 bits.
        int bits = nbits & 7;
        nbits >>= 3;
        if (nbits > 0)
           out.write(data, dataOffset, nbits);
        if (bits > 0)
            out.writeBits(data[dataOffset + nbits] >> (8 - bits), bits);
    }

    /**
     * Decodes a bit string.
     *
     * @param coder reference to parent Coder object (initially created PER COder)
     * @param in bit stream for reading encoded data
     * @param lowerBound lower bound for the bit string
     * @param upperBound upper bound for the bit string
     * @param result result place to place decoded bit string data
     *
     * @returns A reference to the result parameter
     *
     * @exception DecoderException Thrown if an error occurs
     * @exception IOException Thrown if an I/O error occurs
     */
    public static BitString decode(PerCoder coder,
                                   InputBitStream in,
                                   int lowerBound,
                                   int upperBound,
                                   BitString result)
                                   throws DecoderException, IOException
    {
		int length = coder.decodeLengthDeterminant(in, lowerBound, upperBound);
		int bitCount = 0;
        boolean hasMore = coder.moreFragments();
        // The alignment rule mirrors encode: no alignment for an empty value or a fixed size of at
        // most 16 bits.
        if (length > 0 && (upperBound != lowerBound || lowerBound > 16))
            coder.align(in);

        byte[] buffer = null;
        byte[] inputBuffer = null;
        // A first length of 65536 indicates fragments follow. The coder's input buffer is used,
        // and the result is copied out of it below.
        if (length == PerCoder.c64K)
            inputBuffer = buffer = coder.getInputBuffer();
        while(length > 0)
        {
            // The upper bound is checked before each fragment is buffered, so oversized input
            // fails before it is read.
            if (bitCount + length > upperBound)
            {
                throw new DecoderException(
                    ExceptionDescriptor._sizeConstraint, null,
                    "length = " + (bitCount + length));
            }

            buffer = coder.ensureBitsCapacity(buffer, bitCount, length);

            // Earlier fragments are whole octets, so the division is exact.
            int offset = bitCount / 8;
            readBits(in, buffer, offset, length);
            bitCount += length;

            if (!hasMore)
                break;

            // The previous fragment length is passed to the next determinant.
            length = coder.decodeLengthDeterminant(in, length);
            hasMore = coder.moreFragments();
        }

        // The lower bound can be checked only after all fragments are summed.
        if (bitCount < lowerBound)
        {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint,
               null, "length = " + bitCount);
        }

        if (buffer == null)
            buffer = new byte[0];

        // The result is trimmed to (bitCount - 1)/8 + 1 octets (13 bits give 2). It is always
        // copied when it still shares the coder's input buffer.
        if (buffer == inputBuffer || bitCount > 0 && 
            (buffer.length > (bitCount - 1)/8 + 1))
        {
            byte[] t = new byte[(bitCount - 1)/8 + 1];
            System.arraycopy(buffer, 0, t, 0, (bitCount - 1)/8 + 1);
            buffer = t;
        }

        result.setValue(buffer, bitCount);
        return result;
    }

    /** Skips decoding of a bit string */
    public static void skip(PerCoder coder,
                            InputBitStream in,
                            int lowerBound,
                            int upperBound)
        throws DecoderException, IOException
    {
		// Same bounds, alignment and fragment checks as decode, without storing any bits.
		int length = coder.decodeLengthDeterminant(in, lowerBound, upperBound);
		int bitCount = 0;
        boolean hasMore = coder.moreFragments();
        if (length > 0 && (upperBound != lowerBound || lowerBound > 16))
            coder.align(in);

        while(length > 0)
        {
            if (bitCount + length > upperBound)
            {
                throw new DecoderException(
                    ExceptionDescriptor._sizeConstraint, null,
                    "length = " + (bitCount + length));
            }

            skipBits(in, length);
            bitCount += length;

            if (!hasMore)
                break;

            length = coder.decodeLengthDeterminant(in, length);
            hasMore = coder.moreFragments();
        }

        if (bitCount < lowerBound)
        {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint,
               null, "length = " + bitCount);
        }
    }

    /**
     * Decodes a bit string.
     *
     * @param coder reference to parent Coder object (initially created PER COder)
     * @param in bit stream for reading encoded data
     * @param lowerBound lower bound for the bit string
     * @param result result place to place decoded bit string data
     *
     * @returns A reference to the result parameter
     *
     * @exception DecoderException Thrown if an error occurs
     * @exception IOException Thrown if an I/O error occurs
     */
    public static BitString decode(PerCoder coder,
                                   InputBitStream in,
                                   int lowerBound,
                                   BitString result)
                                   throws DecoderException, IOException
    {

        // -1 indicates no previous fragment length.
        int length = coder.decodeLengthDeterminant(in, -1);
        int bitCount = 0;
        boolean hasMore = coder.moreFragments();
        if (length > 0)
            coder.align(in);

        byte[] buffer = null;
        byte[] inputBuffer = null;
        if (length == PerCoder.c64K)
            inputBuffer = buffer = coder.getInputBuffer();
        while(length > 0)
        {
            buffer = coder.ensureBitsCapacity(buffer, bitCount, length);

            int offset = bitCount / 8;
            readBits(in, buffer, offset, length);
            bitCount += length;

            if (!hasMore)
                break;

            length = coder.decodeLengthDeterminant(in, length);
            hasMore = coder.moreFragments();
        }

        if (bitCount < lowerBound)
        {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint,
               null, "length = " + bitCount);
        }

        if (buffer == null)
            buffer = new byte[0];

        if (buffer == inputBuffer || bitCount > 0 &&
            (buffer.length > (bitCount - 1)/8 + 1))
        {
            byte[] t = new byte[(bitCount - 1)/8 + 1];
            System.arraycopy(buffer, 0, t, 0, (bitCount - 1)/8 + 1);
            buffer = t;
        }

        result.setValue(buffer, bitCount);
        return result;
    }

    /** Skips decoding of a bit string */
    public static void skip(PerCoder coder,
                            InputBitStream in,
                            int lowerBound)
        throws DecoderException, IOException
    {
        int length = coder.decodeLengthDeterminant(in, -1);
        int bitCount = 0;
        boolean hasMore = coder.moreFragments();
        if (length > 0)
            coder.align(in);

        while(length > 0)
        {
            skipBits(in, length);
            bitCount += length;

            if (!hasMore)
                break;

            length = coder.decodeLengthDeterminant(in, length);
            hasMore = coder.moreFragments();
        }

        if (bitCount < lowerBound)
        {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint,
               null, "length = " + bitCount);
        }
    }

    /**
     * A partial last octet is stored left-aligned. For example, 3 bits of value 5 become 0xA0.
     */
    protected static void readBits(InputBitStream in, byte[] info, int offset, int nbits) throws IOException
    {
        int bits = nbits & 7;
        nbits >>= 3;
        if (nbits > 0)
            in.read(info, offset, nbits);
        if (bits > 0)
            info[offset + nbits] = (byte)(in.readBits(bits) << (8 - bits));
    }

    protected static void skipBits(InputBitStream in, int nbits) throws IOException
    {
        int bits = nbits & 7;
        nbits >>= 3;
        if (nbits > 0)
            in.skip(nbits);
        if (bits > 0)
            in.skipBits(bits);        
    }
}

package com.obvivia.coders.oer;

import com.obvivia.asn1.BitString;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/** This class is used internally by the coder to convert the abstract
    representation of bit string type to the wire format. Users of this
    coder should not need to use it directly.    
    */
public class OerBitString {
/** Writes a bit string to the output bit stream using OER encoding rules.
    @param coder the OER coder.
    @param v the input byte buffer to encode.
    @param length the number of bits available in the input buffer.
    @param totalBits the total number of bits in the input buffer to encode.
    @param min the lower bound of the size constraint.
    @param max the upper bound of the size constraint.
    @param out the output bit stream to write the encoded bits to.
    @exception EncoderException A serious problem occurred.
    @exception IOException Underlying I/O operation failed.
 */
    public static int encode (OerCoder coder, byte[] v , int length, int totalBits, 
        int min, int max, OutputBitStream out) 
    	throws EncoderException, IOException 
    {
    	// totalBits 13 gives 2 octets and 3 unused bits; 16 gives 2 octets and 0 unused bits.
    	int totalBytes = (totalBits + 7) >> 3;
	    int unusedBits = (8 - totalBits) & 7;
	    int flen = 0;
	    // With a fixed size (min == max) neither a length nor an unused-bits octet is written.
	    if (min != max) {
            // constrained variable size bit string
            flen += coder.encodeLength(totalBytes + 1, out);
            out.write((byte)unusedBits); // write unused bits
            flen += 8;
	    }
        // When the buffer holds fewer bits than totalBits, the rest is filled with zero bits.
        if (totalBits > length) {
            // write all available bits
            writeBits(v, 0, length, out);
            // and write zero bits for unavailable leftover
            writePaddingBits(totalBits - length, out);
        } else {
            writeBits(v, 0, totalBits, out);
        }
        // Aligns to an octet boundary so the unused trailing bits are written as zeros.
        out.writePaddingBits();
	    // Content is counted as whole octets, matching the padding just written.
	    flen += (totalBytes << 3);
        return flen;
    }

/** Writes a bit string to the output bit stream using OER encoding rules.
    @param coder the OER coder.
    @param v the input byte buffer to encode.
    @param length the number of bits available in the input buffer.
    @param totalBits the total number of bits in the input buffer to encode.
    @param out the output bit stream to write the encoded bit to.
    @exception EncoderException a serious problem occurred.
    @exception IOException underlying I/O operation failed.
 */
    public static int encode (OerCoder coder, byte[] v , int length, int totalBits, 
        OutputBitStream out) 
    throws EncoderException, IOException 
    {
        int totalBytes = (totalBits + 7) >> 3;
        int unusedBits = (8 - totalBits) & 7;
        int flen = 0;
        // variable size bit string
        flen += coder.encodeLength(totalBytes + 1, out);
        out.write((byte)unusedBits); // write unused bits
        flen += 8;
        if (totalBits > length) {
            // write all available bits
            writeBits(v, 0, length, out);
            // and write zero bits for unavailable leftover
            writePaddingBits(totalBits - length, out);
        } else {
            writeBits(v, 0, totalBits, out);
        }
        out.writePaddingBits();
        flen += (totalBytes << 3);
        return flen;
    }

/** Writes bitLen bits from the buffer, starting at the given byte offset. */
    protected static void writeBits (byte[] v , int offset, int bitLen, OutputBitStream out) 
    	throws IOException {
        // first write full bytes, beginning at specified offset,
        // then write number of 'leftover' bits
        int leftover = bitLen & 7;
        // bitLen is reused as a whole-octet count. For bitLen 13, one octet is written, then the
        // top 5 bits of the next octet.
        if ((bitLen >>= 3) > 0) {
        	out.write(v, offset, bitLen);
        }
        if (leftover > 0) {
            out.writeBits(v[offset + bitLen] >> (8 - leftover), leftover);
        }
    }

/** Reads a bit string using OER encoding definition rules.
    @param coder the OER coder.
    @param in the input bit stream to read the encoded bit string.
    @param totalBits the total number of bits to be read, or a negative value if the length is encoded.
    @param result the bit string value read from the input bit stream.
    @exception DecoderException A serious problem occurred.
    @exception IOException Underlying I/O operation failed.
 */
    public static void decode (OerCoder coder, InputBitStream in, int totalBits, 
        BitString result)
        throws IOException, DecoderException {
        // In strict or canonical mode, unused trailing bits must be zero.
        boolean strict = coder.isStrictCodingEnabled() || coder.isCanonical();
        int unusedBits = 0; // zero by default
        int totalBytes = (totalBits + 7) >> 3;
        // A negative totalBits means the length is on the wire. That length includes the
        // unused-bits octet, so 0 is rejected.
        if (totalBits < 0) {
            // decode unknown length variable size bit string
            totalBytes = coder.decodeLength(in) - 1;
            if (totalBytes < 0) {
                throw new EOFException("unexpected end of bit string encoding");
            }
            unusedBits = in.read();
            // More than 7 unused bits, or unused bits with no content octets, cannot form a valid
            // value.
            if (unusedBits > 7 || 
                (totalBytes == 0 && unusedBits > 0)) {
                    throw new DecoderException(ExceptionDescriptor._extra_bits, null);
            }
        }
        byte [] buf;
        if (totalBytes > 0) {
            buf = readContent(in, totalBytes);
        } else {
            buf = new byte [totalBytes];
        }
        if (unusedBits > 0) {
            // The mask selects the low unusedBits bits of the last octet; for 3 unused bits it is
            // 0x07.
            if (strict && ((buf[totalBytes - 1] & (255 >> (8 - unusedBits))) != 0)) {
                throw new DecoderException(ExceptionDescriptor._nonzero_pad_bits_1, null);
            }
        }
        if (totalBits < 0) {
            // correct possible zero size total bits field
            totalBits = (totalBytes << 3) - unusedBits;
        }
        // assume those are unused bits set to zero
        result.setValue(buf, totalBits);
    }

    /* Reads len octets, growing the buffer only as the content arrives. */
    private static byte [] readContent (InputBitStream in, int len)
        throws IOException
    {
        // The first allocation is capped at 64 KiB and then doubled up to len. A large declared
        // length therefore reserves memory only as content is read, and short input fails before
        // the full size is allocated.
        byte [] buf = new byte [Math.min(len, 65536)];
        int filled = 0;
        while (filled < len) {
            if (filled == buf.length) {
                buf = Arrays.copyOf(buf, (int)Math.min(len, 2L * buf.length));
            }
            int n = buf.length - filled;
            in.read(buf, filled, n);
            filled += n;
        }
        return buf;
    }

    public static void skip (OerCoder coder, InputBitStream in, int totalBits)
        throws IOException, DecoderException 
    {
        int totalBytes = (totalBits + 7) >> 3;
        if (totalBits < 0) {
            // The decoded length includes the unused-bits octet, so that octet is skipped along
            // with the content.
            totalBytes = coder.decodeLength(in);
        }
        if (totalBytes > 0) {
            in.skip(totalBytes);
        }
    }
    
    /* Writes zero bits for size of nBits. */
    protected static void writePaddingBits (int nBits, OutputBitStream out)
        throws IOException 
    {
        // Finishes the current partial octet, then writes whole zero octets, then the remaining
        // bits. For example, nBits 13 with 3 bits free gives 3 bits, one zero octet, then 2 bits.
        int l = 0;
        // write 'leftover' bits which go to complete the last partial byte
        if ((l = out.unusedBits() & 7) > 0) {
            if (l > nBits) { l = nBits; }
            out.writeBits(0, l);
            nBits -= l;
        }
        // write full bytes
        l = nBits >> 3;
        // write leftover bits (below 8)
        nBits &= 7;
        for (int i = 0; i < l; i++) {
            out.write((byte)0);
        }
        if (nBits > 0) {
            out.writeBits(0, nBits);        
        }
    }

}

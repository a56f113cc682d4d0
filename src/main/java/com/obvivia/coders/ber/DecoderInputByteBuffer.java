package com.obvivia.coders.ber;

import com.obvivia.coders.DecoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.nio.ByteBuffer;

/**
 * The DecoderInputByteBuffer is a DecoderInput facade for any java ByteBuffer
 * instance
 */
public class DecoderInputByteBuffer extends DecoderInput {

    protected DecoderInputByteBuffer() {
    }

    /**
     * Constructor
     * 
     * @param source
     *            the source of the encoded data
     */
    public DecoderInputByteBuffer(ByteBuffer source, BerCoder coder) {

        super();

        mByteBuffer = source;
        // Remember where decoding began so count() reports bytes consumed in this session rather
        // than the buffer's absolute position.
        mStartPosition = source.position();
        super.mCoder = coder;

    }

    protected DecoderInputByteBuffer open(ByteBuffer source) {

        if (source == null) {
            throw new NullPointerException("The constructor requires non null "
                    + "ByteBuffer parameter");
        }
        mByteBuffer = source;
        mStartPosition = source.position();
        return this;

    }

    protected void close() throws DecoderException {

        mByteBuffer = null;

    }

    /**
     * Read the next byte from the input stream
     * 
     * @return the next byte from the input stream
     * @throws DecoderException
     */
    public final int read() throws DecoderException {

        try {
            // Masking turns the signed byte into 0..255, so callers never see a negative octet and
            // -1 is never returned.
            return mByteBuffer.get() & 0xFF;
        } catch (java.nio.BufferUnderflowException eMoreData) {

            throw new DecoderException(ExceptionDescriptor._more_input, null);

        }
    }

    /**
     * Read the specified number of bytes from the input stream placing them
     * into the specified array.
     * 
     * @param bytes
     *            the array of bytes to receive data from the source
     * @param offset
     *            the index in the bytes array to begin writing data
     * @param length
     *            the number of bytes to read from the stream
     * @return the number of bytes that were actually read
     * @throws DecoderException
     */
    public final int read(byte bytes[], int offset, int length)
            throws DecoderException {

        if (bytes == null) {

            throw new NullPointerException("Data buffer is null");
            
        }

        if (offset < 0 || length < 0 || length > (bytes.length - offset)) {

            throw  new IndexOutOfBoundsException("Number of bytes"
                    + " to read is illegal");

        }

        try {

            // A bulk get with too few bytes remaining transfers nothing and leaves the position
            // unchanged, so a failed read consumes no input. On success exactly length bytes are
            // taken.
            mByteBuffer.get(bytes, offset, length);
            return length;
            
        } catch (java.nio.BufferUnderflowException eMoreData) {

            throw new DecoderException(ExceptionDescriptor._more_input, null);

        }
    }

    /**
     * Skips the specified number of bytes during decoding
     * 
     * @param n
     *            number of bytes to skip
     * @return the number of bytes skipped
     * @throws DecoderException
     */
    public long skip(long n) throws DecoderException {

        // The target is computed up front so the catch block can tell a move past the limit (more
        // input needed) from a negative target, which is rethrown unchanged.
        int newPosition = mByteBuffer.position() + (int) n;

        try {

            mByteBuffer.position (mByteBuffer.position() + (int) n);

        } catch (IllegalArgumentException eLimitReached) {

            if (newPosition >= 0) {

                throw  new DecoderException(ExceptionDescriptor._more_input,
                        null);

            } else {

                throw eLimitReached;

            }
        }

        return n;

    }

    /**
     * Retrieves the current number of bytes that have been read from the input
     * stream during this decoding session
     * 
     * @return the current number of bytes that have been read during this
     *         decoding session
     */
    public final int count() {

        return mByteBuffer.position() - mStartPosition;

    }

    /**
     * @return position within the ByteBuffer
     */
    public final int position() {

        return mByteBuffer.position();
    }

    /**
     * Decodes the tag and length octets (what have come to be known as the type
     * and length identifiers) from the input stream.
     * 
     * @return the tag value decoded from the input stream
     * @throws DecoderException
     */
    public final int decodeTagLength() throws DecoderException {

        // Decode tag
        int tag = read();
        // The first identifier octet is kept because its bit 0x20 (constructed) decides below
        // whether an indefinite length is allowed.
        mTagFirstOctet = tag;
        if ((tag & 0x1F) == 0x1F) {

            // Multi octet tag values
            int tmp = read();
            // The tag is the raw identifier octets packed into an int, not the tag number; e.g. 9F
            // 81 00 yields 0x9F8100.
            tag = (tag << 8) | tmp;
            // A second octet below 0x1F holds a number that fits the single-octet form, and 0x80
            // is a leading zero group; both go to the coder's non-canonical handler. Values 0x1F
            // to 0x7F end a two-octet tag.
            if (tmp < 0x1F || tmp == 0x80) {
                // Not in canonical form
                tag = mCoder.decodeNonCanonicalTag(this, tag);
            } else if (tmp > 0x7F) {

                tmp = read();
                tag = (tag << 8) | tmp;
                if (tmp > 0x7F) {

                    tmp = read();
                    tag = (tag << 8) | tmp;
                    if (tmp > 0x7F) {
                        throw new DecoderException(ExceptionDescriptor._tag_too_long,
                                null);
                    }
                }
            }
        }

        // Decode length
        int tmp = read();

        // Short form: 0x00 to 0x7F is the length itself, while 0x80 marks indefinite length and is
        // stored as -1.
        if (tmp <= 0x80) {

            // By far the most common
            mLength = (tmp == 0x80) ? -1 : tmp;

        } else {

            // This is long form length encoding
            int length = 0;
            tmp &= 0x7F;
            switch (tmp) {

            // Cases 4 to 1 fall through on purpose, each shifting in one more octet; e.g. 82 01 2C
            // gives 300.
            case 4:

                length = read() << 8;
                // With four length octets, a first octet of 0x80 or above would make the int
                // negative and collide with the -1 indefinite marker.
                if (length >= 0x8000) {
                    throw new DecoderException(ExceptionDescriptor._length_too_long,
                            null);
                }

            case 3:

                length = (length | read()) << 8;

            case 2:

                length = (length | read()) << 8;

            case 1:

                length |= read();
                mLength = length;
                break;

            default:

                do {

                    // Five or more octets are accepted only while the leading ones are zero;
                    // refusing once length reaches 0x800000 keeps the next shift from making it
                    // negative.
                    if (length >= 0x800000) {
                        throw new DecoderException(ExceptionDescriptor._length_too_long,
                                null);
                    }

                    length = (length << 8) | read();

                } while (--tmp > 0);

                mLength = length;
                break;

            }
        }

        if (mLength < 0 && (mTagFirstOctet & 0x20) == 0) {
            // Indefinite length primitive not allowed
            throw new DecoderException(ExceptionDescriptor._indef_len_prim, null);
        }

        return tag;
    }

    /**
     * Decode the specified type of unsupported tagged extension into a raw byte
     * array
     * 
     * @param tag
     *            the tag identifying the unsupported extension
     * @return a byte array containing the extension decoded as a raw stream of
     *         bytes
     * @throws DecoderException
     */
    public byte[] decodeUnknownExtension(int tag) throws DecoderException {

        // Reencode the length and tag into the coder's buffer from where it can
        // be copied to the array that is returned
        int octetsUsed = mCoder.encodeLengthTagToOctetBuffer(mLength, tag);

        // The header has already been read, so only the contents are measured here. mark()
        // replaces any mark the buffer's owner had set.
        int encodingStart = mByteBuffer.position();
        mByteBuffer.mark();
        BerCoder.skipContents(this);
        int encodingLength = mByteBuffer.position() - encodingStart;

        byte[] encoding = new byte[(BerCoder.cOCTET_BUFFER_LENGTH - octetsUsed)
                + encodingLength];

        // The rebuilt header occupies the octet buffer from index octetsUsed to its end, and it
        // precedes the contents in the result.
        System.arraycopy(mCoder.mOctetBuffer, octetsUsed, encoding, 0,
                (BerCoder.cOCTET_BUFFER_LENGTH - octetsUsed));

        mByteBuffer.reset();
        try {

            mByteBuffer.get(encoding,
                    (BerCoder.cOCTET_BUFFER_LENGTH - octetsUsed),
                    encodingLength);
            
        } catch (java.nio.BufferUnderflowException eMoreData) {

            throw new DecoderException(ExceptionDescriptor._more_input, null);

        }

        return encoding;
    }

    /**
     * Decode and return an open type whose type identity is not acually known.
     * This method will return a raw array of bytes containing the complete open
     * type producing exactly the same stream of bytes as would have been used
     * to encode it initially.
     * 
     * @return a byte array containing the entire open type decoded from the
     *         stream and placed into a raw array of bytes
     * @throws DecoderException
     */
    public byte[] decodeAnyOpenType() throws DecoderException {

        int encodingStart = mByteBuffer.position();
        // Marking before the tag means the copy holds the original identifier and length octets,
        // not a re-encoding of them.
        mByteBuffer.mark();
        decodeTagLength();
        BerCoder.skipContents(this);

        int encodingLength = mByteBuffer.position() - encodingStart;

        byte[] encoding = new byte[encodingLength];

        mByteBuffer.reset();
        try {
            mByteBuffer.get(encoding, 0, encodingLength);
        } catch (java.nio.BufferUnderflowException eMoreData) {

            throw new DecoderException(ExceptionDescriptor._more_input, null);

        }
        return encoding;
    }

    /**
     * Decode a java long value from the input stream.
     * 
     * @return a decoded java long value
     * @throws DecoderException
     */
    public final long decodeLong() throws DecoderException {

        int length = mLength;

        if (length == 0) {

            throw new DecoderException(ExceptionDescriptor._inval_enc, null);

        }

        // Get the first octet
        long val = read();
        if ((val & 0x80L) != 0L) {
            val |= 0xFFFFFFFFFFFFFF00L;
        }

        // Copy in the remaining octets, skipping redundant leading ones
        if (length > 1) {

            boolean nonCanonical = false;

            // While the value so far fits in one signed octet, the octet before it was redundant
            // (00 before 00..7F, or FF before 80..FF). Each one lowers length, so length ends as
            // the count of significant octets; e.g. FF 80 yields -128 with length 1 under relaxed
            // decoding.
            for (val = (val << 8) + read(); length - 1 != 0
                    && val >= -0x80L && val < 0x80L; val = (val << 8) + read()) {

                if (!mCoder.relaxedDecodingEnabled()) {
                    nonCanonical = true;
                }

                if (--length == 1) {
                    break;
                }
            }

            if (nonCanonical) {
                throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
            }

            // Two octets are already in val, so this reads the remaining length - 2; e.g. 01 00 00
            // gives 65536.
            for (int index = 2; index < length; index++) {

                val = (val << 8) + read();

            }

        }

        // Checked after all octets are read, so the contents are consumed even when the value is
        // too long for a long.
        if (length > 8) {
            throw new DecoderException(ExceptionDescriptor._int_len_too_long,
                    null, length);
        }

        return val;

    }

    /**
     * Decode a java long value from the input stream.
     * 
     * @return a decoded java long value
     * @throws DecoderException
     */
    public final long decodeUnsignedLong() throws DecoderException {

        int length = mLength;

        if (length == 0) {

            throw new DecoderException(ExceptionDescriptor._inval_enc, null);

        }

        // Get the first octet
        long val = read();
        if ((val & 0x80L) != 0L) {
            val |= 0xFFFFFFFFFFFFFF00L;
        }

        // Copy in the remaining octets, skipping redundant leading ones
        if (length > 1) {

            boolean nonCanonical = false;

            for (val = (val << 8) + read(); length - 1 != 0
                    && val >= -0x80L && val < 0x80L; val = (val << 8) + read()) {

                if (!mCoder.relaxedDecodingEnabled()) {
                    nonCanonical = true;
                }

                if (--length == 1) {
                    break;
                }
            }

            if (nonCanonical) {
                throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
            }

            if (length == 9 && (val >> 8) != 0) {
                throw new DecoderException(ExceptionDescriptor._int_len_too_long,
                        null, length);
            }

            for (int index = 2; index < length; index++) {

                val = (val << 8) + read();

            }

        }

        // Nine significant octets are allowed so a leading 00 can precede an eight-octet value
        // with its top bit set; the result is that 64-bit pattern in a long, e.g. 00 followed by
        // eight FF gives the bits of -1.
        if (length > 9) {

            throw new DecoderException(ExceptionDescriptor._int_len_too_long,
                    null, length);

        }

        return val;
    }

    /**
     * Decode a java int value from the input stream.
     * 
     * @return a decoded java int value
     * @throws DecoderException
     */
    public final int decodeInt() throws DecoderException {

        int length = mLength;

        if (length == 0) {

            throw new DecoderException(ExceptionDescriptor._inval_enc, null);

        }

        // Get the first octet
        int val = read();
        if ((val & 0x80) != 0) {

            // The compound assignment narrows the long mask to int, so this sets bits 8 to 31.
            val |= 0xFFFFFFFFFFFFFF00L;

        }

        // Copy in the remaining octets, skipping redundant leading ones
        if (length > 1) {

            boolean nonCanonical = false;

            for (val = (val << 8) + read(); length - 1 != 0
                    && val >= -0x80 && val < 0x80; val = (val << 8) + read()) {

                if (!mCoder.relaxedDecodingEnabled()) {

                    nonCanonical = true;

                }

                if (--length == 1) {

                    break;
                }
            }

            if (nonCanonical) {

                throw new DecoderException(ExceptionDescriptor._int_long_nec, null);

            }

            for (int index = 2; index < length; index++) {

                val = (val << 8) + read();

            }
        }

        if (length > 4) {

            throw new DecoderException(ExceptionDescriptor._int_len_too_long,
                    null, length);

        }

        return val;

    }

    /**
     * Decode a boolean value from the input stream.
     * 
     * @return a decoded booelan value
     * @throws DecoderException
     */
    public final boolean decodeBoolean() throws DecoderException {

        if (1 != mLength) {

            throw new DecoderException(ExceptionDescriptor._inval_enc, null);

        }

        return 0 != read();

    }

    protected int mStartPosition;
    public ByteBuffer mByteBuffer;  
}

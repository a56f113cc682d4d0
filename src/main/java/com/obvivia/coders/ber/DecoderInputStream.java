package com.obvivia.coders.ber;

import com.obvivia.coders.DecoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * The DecoderInputStream extends DecoderInput by reading directly from a
 * java InputStream instance.
 */
public class DecoderInputStream extends DecoderInput {

    protected DecoderInputStream() {
    }

    /**
     * Constructor
     * 
     * @param source
     *            the source of the encoded data
     */
    public DecoderInputStream(InputStream source, BerCoder coder) {

        super();
        // A stream has no absolute position, so count() and position() both return this counter.
        mSource = source;
        mBytesRead = 0;
        super.mCoder = coder;

    }

    protected DecoderInputStream open(InputStream source) {

        if (source == null) {
            throw new NullPointerException("The constructor requires non null "
                    + "InputStream parameter");
        }

        mSource = source;
        mBytesRead = 0;
        return this;
    }

    protected void close() throws DecoderException {

        mSource = null;
    }

    /**
     * Read the next byte from the input stream
     * 
     * @return the next byte from the input stream
     * @throws DecoderException
     */
    public int read() throws DecoderException {

        try {

            int value = mSource.read();

            if (value == -1) {

                throw new DecoderException(ExceptionDescriptor._more_input, null);

            } else {

                mBytesRead++;
                return value;

            }

        } catch (IOException eIo) {

            throw DecoderException.wrapException(eIo);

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
    public int read(byte bytes[], int offset, int length)
            throws DecoderException {

        try {

            int bytesRead = 0;
            // InputStream.read may return fewer bytes than asked, so loop until all length bytes
            // have arrived; a stream that ends first raises more-input-needed.
            while (length > 0) {

                int bytesReceived = mSource.read(bytes, offset, length);

                if (bytesReceived == -1) {

                    throw new DecoderException(ExceptionDescriptor._more_input, null);

                } else {

                    offset += bytesReceived;
                    length -= bytesReceived;
                    bytesRead += bytesReceived;

                }
            }

            // The counter is advanced only after the full read succeeds; bytes from a partial read
            // that then fails are not counted.
            mBytesRead += bytesRead;
            return bytesRead;

        } catch (IOException eIo) {

            throw DecoderException.wrapException(eIo);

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

        try {

            // skip may move fewer bytes than asked, so retry while each call still makes progress;
            // a call returning zero is taken as end of input.
            long nSkipped = mSource.skip(n);

            if (nSkipped < n) {

                long lastSkipped = nSkipped;

                // Keep skipping while the source makes progress
                while (lastSkipped > 0 && (nSkipped < n)) {

                    lastSkipped = mSource.skip(n - nSkipped);
                    nSkipped += lastSkipped;
                }

                if (nSkipped < n) {

                    throw new DecoderException(ExceptionDescriptor._more_input, null);

                }
            }

        } catch (IOException eIo) {

            throw DecoderException.wrapException(eIo);

        }

        // Counted only once all n bytes have been skipped.
        mBytesRead += n;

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

        return mBytesRead;

    }

    /**
     * @return the number of bytes consumed
     */
    public final int position() {

        return mBytesRead;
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
        // Bit 0x20 of this octet (constructed) is checked below before an indefinite length is
        // accepted.
        mTagFirstOctet = tag;
        if ((tag & 0x1F) == 0x1F) {

            // Multi octet tag values
            int tmp = read();
            // Raw identifier octets are packed into the int, e.g. 9F 81 00 gives 0x9F8100, at most
            // four octets in all.
            tag = (tag << 8) | tmp;
            // Below 0x1F the number would fit the one-octet form, and 0x80 is a leading zero
            // group; the coder handles both.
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

        // 0x80 alone means indefinite length, kept as -1.
        if (tmp <= 0x80) {

            // By far the most common
            mLength = (tmp == 0x80) ? -1 : tmp;

        } else {

            // This is long form length encoding
            int length = 0;
            tmp &= 0x7F;
            switch (tmp) {

            // Intentional fall-through: each case adds one octet. With four octets, a first octet
            // of 0x80 or more would make the int negative.
            case 4:

                length = read() << 8;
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

                    // Longer forms pass only while leading octets are zero; below 0x800000 the
                    // next shift stays non-negative.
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

        // Reads during skipContents go through this wrapper, which keeps a copy of each byte; its
        // initial size is the content length, or 32 when the length is indefinite.
        CaptureBufferInputStream capture = new CaptureBufferInputStream(mSource,
                mLength < 0 ? 32 : mLength);

        mSource = capture;

        BerCoder.skipContents(this);

        // Restore the real source so later reads no longer pass through the capture.
        mSource = capture.mSource;

        return capture.mBuffer.toByteArray(mCoder.mOctetBuffer, octetsUsed,
                (BerCoder.cOCTET_BUFFER_LENGTH - octetsUsed));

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

        CaptureBufferInputStream capture = new CaptureBufferInputStream(mSource,
                32);

        // Installed before decodeTagLength so the tag and length octets are captured as well as
        // the contents.
        mSource = capture;

        decodeTagLength();

        BerCoder.skipContents(this);

        mSource = capture.mSource;

        return capture.mBuffer.toByteArray();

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

            // Each octet found redundant (00 before 00..7F, FF before 80..FF) lowers length, and
            // strict decoding rejects any. E.g. 00 00 05 gives 5 with length 1 under relaxed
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

            // The first two octets are in val already.
            for (int index = 2; index < length; index++) {

                val = (val << 8) + read();

            }

        }

        // Eight significant octets is the most a long holds; the check follows the reads.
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

        // A ninth octet is allowed for a leading 00 ahead of eight value octets with the top bit
        // set, giving that bit pattern in the long.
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

            // Narrowed to int by the compound assignment, so this sets bits 8 to 31.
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

        // Any nonzero octet decodes as true.
        return 0 != read();

    }

    /**
     * Bytes consumed since the constructor or open().
     */
    protected int mBytesRead;
    public InputStream mSource;
}

package com.obvivia.coders;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class allows bit-oriented data to be read from a byte array.
 *
 * @see OutputBitStream
 * @see BitsetInputBitStream
 */
public class ByteArrayInputBitStream extends InputBitStream {
    /**
     * Holds all incoming data to process.
     */
    protected byte[] in = null;
    /**
     * Holds number of available octets.
     */
    protected int available = 0;

    /**
     * Construct a new input bit stream. You must invoke
     * the {@link #open(byte[])} method before you may use it.
     */
    public ByteArrayInputBitStream() {
    }

    /**
     * Not supported operation.
     * @param in InputStream to load data from.
     * @return This instance.
     * @throws IOException When an I/O error occurs.
     */
    @Override
    public InputBitStream open(final InputStream in) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Opens an existing byte array for reading bits from.
     * @param buf Source to read from.
     * @return This instance.
     * @throws NullPointerException If source is {@code null}.
     */
    public InputBitStream open(final byte[] buf) {
        if (buf == null) // we need a source array otherwise this bit stream cannot function properly
        {
            throw new NullPointerException("The constructor requires non null source parameter");
        }

        in = buf;
        // Unlike BitsetInputBitStream, available counts octets here, not bits.
        available = buf.length;
        mBitPosition = 8;
        mOctetsRead = -1;

        return this;
    }

    /**
     * Clears state. No further IO actions are expected on this class.
     * @throws IOException When an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        in = null;
        available = 0;
        mBitPosition = 8;
        mAccumulator = 0;
    }

    /**
     * Reads one octet, failing if no octets are available.
     *
     * @return The data octet read.
     * @throws IOException When an I/O error occurs.
     */
    @Override
    protected int readOctet() throws IOException {
        // Each octet fetch checks bounds here, so reads that go past the end fail with
        // EOFException.
        if (available > 0) {
            available--;
            return in[++mOctetsRead] & 0xff;
        } else {
            throw new EOFException("need " + 1 + " extra octet");
        }
    }

    @Override
    protected void readOctets(final byte[] b, final int offset, final int len)
            throws IOException {
        if (available >= len) {
            available -= len;
            // The copy starts one past mOctetsRead, the index of the last octet consumed.
            System.arraycopy(in, mOctetsRead + 1, b, offset, len);
            mOctetsRead += len;
        } else {
            throw new EOFException("need " + (len - available)
                                           + " extra octet(s)");
        }
    }

    @Override
    protected void skipOctets(final long octetCount) throws IOException {
        if (available >= octetCount) {
            int c = (int) octetCount;
            available -= c;
            mOctetsRead += c;
        } else {
            throw new EOFException("need " + (octetCount - available)
                                           + " extra octet(s)");
        }
    }

    @Override
    public int availableBits() {
        // Counts the unread whole octets plus the bits still pending in the current octet.
        // Example: 2 octets left with mBitPosition 5 gives 16 + 3 = 19.
        return available * 8 + (8 - mBitPosition);
    }
}

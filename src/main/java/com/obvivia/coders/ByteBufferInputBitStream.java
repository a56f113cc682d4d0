package com.obvivia.coders;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * This class allows bit-oriented data to be read from a {@link ByteBuffer},
 * which may be useful to decode a value from an existing buffer.
 *
 * @see OutputBitStream
 * @see BitsetInputBitStream
 * @see ByteArrayInputBitStream
 */

public class ByteBufferInputBitStream extends InputBitStream {

    /**
     * Holds all incoming data to process.
     */
    protected ByteBuffer in = null;

    /**
     * Construct a new input bit stream. You must invoke the {@link #open} method
     * before you may use it.
     */
    public ByteBufferInputBitStream() {
    }

    /**
     * Not supported. Use the method with ByteBuffer argument.
     * 
     * @param in InputStream to load data from.
     * @return This instance.
     * @throws IOException              When an I/O error occurs.
     * @throws UnsupportedOperationException when invoked.
     */
    @Override
    public InputBitStream open(final InputStream in) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Opens an existing byte buffer for reading bits from.
     * 
     * @param buf Source to read from.
     * @return This instance.
     * @throws NullPointerException If source is {@code null}.
     */
    public InputBitStream open(final ByteBuffer buf) throws IOException {
        if (buf == null) // we need a source buffer otherwise this bit stream cannot function
                         // properly
        {
            throw new NullPointerException("The constructor requires non null InputStream parameter");
        }

        in = buf;
        mBitPosition = 8;
        mOctetsRead = -1;

        return this;
    }

    /**
     * Clears state. No further IO actions are expected on this class.
     * 
     * @throws IOException When an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        in = null;
        mBitPosition = 8;
        mAccumulator = 0;
    }

    @Override
    protected int readOctet() throws IOException {
        try {
            // mOctetsRead advances only after get() succeeds, so on underflow it still matches the
            // octets consumed.
            int rv = in.get() & 0xff;
            mOctetsRead += 1;
            return rv;
        } catch (BufferUnderflowException ex) {
            // Underflow is turned into EOFException, as the array-backed streams throw.
            throw new EOFException("Premature EOF");
        }
    }

    @Override
    protected void readOctets(final byte[] b, final int offset, final int len) throws IOException {
        try {
            // A bulk get transfers nothing when fewer than len bytes remain, so on EOFException
            // both position and mOctetsRead are unchanged.
            in.get(b, offset, len);
            mOctetsRead += (len);
        } catch (BufferUnderflowException ex) {
            throw new EOFException("Premature EOF");
        }
    }

    @Override
    protected void skipOctets(final long octetCount) throws IOException {
        // Checked first because moving position past the limit would throw
        // IllegalArgumentException, not an underflow.
        if (in.remaining() >= octetCount) {
            int c = (int) octetCount;
            in.position(in.position() + c);
            mOctetsRead += c;
        } else {
            throw new EOFException("Premature EOF");
        }
    }
}

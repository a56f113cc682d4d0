package com.obvivia.coders;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * This class allows bit-oriented data to be written in a Java ByteBuffer.
 *
 * @see OutputBitStream
 * @see InputBitStream
 */
public class ByteBufferOutputBitStream extends OutputBitStream {
    /**
     * Holds all outgoing data.
     */
    protected ByteBuffer out = null;

    /**
     * Construct a new output bit stream. You must invoke
     * the {@link #open(ByteBuffer)} method before you may use it.
     */
    public ByteBufferOutputBitStream() {
    }

    /**
     * Not supported operation.
     *
     * @param os OutputStream to write into.
     * @return This instance.
     * @throws UnsupportedOperationException when invoked.
     */
    @Override
    public OutputBitStream open(final OutputStream os)
            throws NullPointerException {
        //This stream writes data into a ByteBuffer and does not need OutputStream parameter.
        throw new UnsupportedOperationException();
    }

    /**
     * Initializes this instance and attaches ByteBuffer instance into it.
     *
     * @param buf Target to write into.
     * @return This instance.
     * @throws NullPointerException If target is {@code null}.
     */
    public OutputBitStream open(final ByteBuffer buf)
            throws NullPointerException {
        if (buf == null) // we need a target buffer otherwise this bit stream cannot function
        // properly
        {
            throw new NullPointerException(
                    "The constructor requires non null OutputStream parameter");
        }

        out = buf;
        mBitPosition = 0;
        mAccumulator = 0;
        // Counts octets written since this open, not the buffer's position, which may already be
        // nonzero.
        mOctetsWritten = 0;

        return this;
    }

    /**
     * Flushes and clears state.
     *
     * @throws IOException When an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        // Flushes before detaching the buffer so that pending bits reach it.
        flush();
        out = null;
    }

    @Override
    protected void writeOctet(final int ib) {
        // This class never grows. A full buffer makes put throw BufferOverflowException, and the
        // counter is not advanced.
        out.put((byte) ib);
        mOctetsWritten++;
    }

    @Override
    protected void writeOctets(final byte[] b, final int offset,
            final int len) {
        // A bulk put writes nothing when there is not enough room, so the exception leaves
        // mOctetsWritten consistent with the buffer.
        out.put(b, offset, len);
        mOctetsWritten += len;
    }
}

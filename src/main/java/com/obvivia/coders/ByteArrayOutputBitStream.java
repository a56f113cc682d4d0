package com.obvivia.coders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class allows bit-oriented data to be written in a byte array.
 * The array is owned by this class and grows as needed.
 *
 * @see InputBitStream
 * @see ByteArrayInputBitStream
 * @see ByteBufferOutputBitStream
 */
public class ByteArrayOutputBitStream extends OutputBitStream {
    /*
     * <p>grows with doubling strategy.</p>
     */
    private static final int cDEFAULT_CAPACITY = 32;
    /**
     * Holds all outgoing data.
     */
    protected byte[] out = null;
    /**
     * Holds maximum capacity {@link #out}.
     */
    protected int capacity = 0;

    /**
     * Uninitialized instance. You have to invoke .open() before being able to
     * use this class.
     */
    public ByteArrayOutputBitStream() {
    }

    /**
     * Not supported operation.
     * @param out OutputStream to write into.
     * @return This instance.
     * @throws UnsupportedOperationException when invoked.
     */
    @Override
    public OutputBitStream open(final OutputStream out)
            throws NullPointerException {
        //This stream stores data in own byte[] and does not need OutputStream parameter.
        throw new UnsupportedOperationException();
    }

    /**
     * Initializes this instance with empty byte array and specified capacity.
     * @param capacity size of target byte array to write data into.
     * @return This instance.
     */
    public OutputBitStream open(int capacity) {
        //prepare buffer for writing and save last position
        out = new byte[capacity];
        // capacity always equals out.length. ensureCapacity compares against it.
        this.capacity = capacity;
        mBitPosition = 0;
        mAccumulator = 0;
        mOctetsWritten = 0;

        return this;
    }

    /**
     * Initializes this instance with empty byte array.
     * @return This instance.
     */
    public OutputBitStream open() {
        return open(cDEFAULT_CAPACITY);
    }

    /**
     * Flushes pending bits. No further IO operations are expected on this class.
     * @throws IOException When an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        flush();
    }

    /**
     * Flushes pending bits, returns a copy of the written data and releases
     * the internal buffer.
     * @return the byte representation of saved data into the current stream
     * @throws IOException when writing to the memory buffer failed.
     */
    @Override
    public byte[] saveAsByteArray() throws IOException {
        flush();
        byte[] data = toByteArray();
        // The buffer is released after copying, so further writes need a new open().
        out = null;
        return data;
    }

    /**
     * Writes one octet to the byte array target.
     * @param ib Byte to write.
     */
    @Override
    protected void writeOctet(final int ib) {
        ensureCapacity(mOctetsWritten + 1);
        out[mOctetsWritten++] = (byte) ib;
    }

    /**
     * Writes several octets to the byte array target.
     * @param b Buffer to read the octets from.
     * @param offset Number of octets to skip before writing.
     * @param len Number of octets to write.
     */
    @Override
    protected void writeOctets(final byte[] b, final int offset,
            final int len) {
        ensureCapacity(mOctetsWritten + len);
        System.arraycopy(b, offset, out, mOctetsWritten, len);
        mOctetsWritten += len;
    }

    private void ensureCapacity(int minCapacity) {
        // A negative value means mOctetsWritten + len overflowed int.
        if (minCapacity < 0) {
            throw new UnsupportedOperationException(
                    "The contents is too big to fit the byte[]");
        }
        if (minCapacity > capacity) {
            // Grows to double the current length, or straight to minCapacity if doubling is not
            // enough. Example: a 32-byte buffer holding 30 bytes, with 10 more to write, grows to
            // 64.
            int newCapacity = suggestCapacity(out.length, minCapacity);
            byte newData[] = new byte[newCapacity];
            // Only the octets written so far are carried over.
            System.arraycopy(out, 0, newData, 0, mOctetsWritten);
            out = newData;
            capacity = newCapacity;
        }
    }

    private int suggestCapacity(int oldCapacity, int minCapacity) {
        int newCapacity = oldCapacity << 1;
        // Doubling past Integer.MAX_VALUE wraps to a negative number, so the result is clamped.
        // With an old capacity of 0, doubling gives 0 and minCapacity is used instead.
        if (newCapacity < 0) {
            newCapacity = Integer.MAX_VALUE;
        } else if (newCapacity < minCapacity) {
            newCapacity = minCapacity;
        }
        return newCapacity;
    }

    /**
     * Creates an array of bytes holding the octets written to this stream.
     *
     * @return The buffer as byte[].
     */
    public byte[] toByteArray() {
        // Does not flush. Bits still pending in the accumulator are not included, and the caller
        // gets a copy, not the internal buffer.
        byte[] data = new byte[mOctetsWritten];
        System.arraycopy(out, 0, data, 0, mOctetsWritten);
        return data;
    }
}

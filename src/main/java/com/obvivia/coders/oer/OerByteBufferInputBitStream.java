package com.obvivia.coders.oer;

import com.obvivia.coders.ByteBufferInputBitStream;

import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;

/**
 * The implementation of com.obvivia.coders.InputBitStream using java.nio.ByteBuffer 
 * of bytes as input data.
 * Note that it reads the bytes between the current position and the limit
 * of specified byte buffer object.
 */
public class OerByteBufferInputBitStream extends ByteBufferInputBitStream {

    /**
     * BufferUnderflowException is mapped to EOFException so callers see the same IOException as
     * with other inputs.
     */
    public int read() throws IOException {
        try {
            int b = in.get() & 0xff;
            ++mOctetsRead;
            return b;
        } catch (BufferUnderflowException ex) {
            throw new EOFException("Premature EOF");
        }
    }
    public int read(byte[] v, int off, int length) throws IOException {
        try {
            // A relative bulk get transfers nothing on underflow, so the counter changes only when
            // the read succeeds.
            in.get(v, off, length);
            mOctetsRead += length;
            return length;
        } catch (BufferUnderflowException ex) {
            throw new EOFException("Premature EOF");
        }
    }
    public long skip(long length) throws IOException {
        // Fails instead of skipping short. The int cast holds because length is at most
        // remaining().
        if (in.remaining() >= length) {
            in.position((int)(in.position() + length));
            mOctetsRead += length;
            return length;
        }
        throw new EOFException("Premature EOF");
    }
}

package com.obvivia.coders.oer;

import com.obvivia.coders.ByteBufferOutputBitStream;

/** The implementation of com.obvivia.coders.OutputBitStream which writes an output into
 * specified instance of java.nio.ByteBuffer
 */

public class OerByteBufferOutputBitStream extends ByteBufferOutputBitStream {
    
    /**
     * put throws the unchecked BufferOverflowException when the buffer is full, and the counter is
     * updated only after a successful put.
     */
    public void write (int b)
    {
        out.put((byte)b);
        mOctetsWritten++;
    }

    public void write (byte[] v , int off , int len)
    {        
        this.out.put(v, off, len);
        mOctetsWritten += len;
    }
}

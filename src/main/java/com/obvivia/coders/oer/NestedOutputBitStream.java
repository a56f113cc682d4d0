package com.obvivia.coders.oer;

import com.obvivia.coders.OutputBitStream;

import java.io.IOException;

/** This class is needed for encoding nested OER elements. To encode an 
    element of CHOICE, SET or SEQUENCE OF/SET OF we need to measure the
    encoded size of its content. Therefore we should use this filter for the 
    duration of encoding of content of those elements and by the moment
    of its completion, we should be able to measure number of octets written
    and encode it in the form of length determinant.
 */
final class NestedOutputBitStream extends OutputBitStream {
    /** This constructor is made package private to prevent directly instantiating
     *  this class. One should pass a parent stream (created previously with 
     *  createOutputBitStream() method of OER coder to ensure unified statistics
     *  for the entire message encoding session.
     */
// package private
    NestedOutputBitStream (OerCoder coder, OutputBitStream out) {
        // Only the coder is checked, but the next lines dereference out, so a null parent fails as
        // well.
        if (coder == null) {
            throw new NullPointerException("the constructor does not accept null argument(s)");
        }
        mCoder = coder;
        this.out = out;
        // Parent position that complete() measures from. Anything written to the parent after this
        // point counts toward the returned size.
        mPos = out.bitsWritten();
    }
/* (non-Javadoc)
 * @see com.obvivia.coders.OutputBitStream#close()
 */    
    /** Closes this stream without closing the parent stream.
     */
    public void close () 
        throws IOException 
    {
        mCoder = null;
        out = null;
        buffer = null;
        used = 0;
        capacity = 0;
    }

/* (non-Javadoc)
 * @see com.obvivia.coders.OutputBitStream#writeOctet(int)
 */    
    protected void writeOctet (int v)
        throws IOException 
    {
        if (used >= capacity) {
            makeSpace(1);
        }
        buffer[used++] = (byte)v;
        mOctetsWritten++;
    }

/* (non-Javadoc)
 * @see com.obvivia.coders.OutputBitStream#writeOctets(byte[], int, int)
 */    
    protected void writeOctets (byte [] v , int off , int len)
        throws IOException 
    {
        // Counted before the copy, so the total covers the full request.
        mOctetsWritten += len;
        while (len > 0) {
            if (used + len > capacity) {
                makeSpace(len);
            }
            int sz = capacity - used;
            if (sz > len) {
                storeData(v, off, len);
                len = 0;
            } else {
                storeData(v, off, sz);
                off += sz;
                len -= sz;
            }
        }
    }

    /** When encoding of nested OER element is completed, caller should
     *  invoke this method to flush buffers of this filter, write its length
     *  and content to the parent stream (passed to this filter through
     *  constructor). 
     *  
     *  The nested filter generates its content to an internal buffer.
     *  Additionally we track the position of the parent stream at which
     *  this filter was started, because other data may have been written
     *  to the parent stream before this filter was pushed.
     * @return the number of bits written to the parent stream since the
     * previous start position, including the length determinant.
     * @exception IOException thrown re-thrown by underlying low level 
     *            IO operations.
     */
    public int complete () 
        throws IOException 
    {
        // Flushed first so that the length is taken after all pending output.
        flush();
        try {
            // The length determinant goes before the content. An empty body still gets a length of
            // zero.
            mCoder.encodeLength(this.used, out);
            if (this.used > 0) {
                out.write(buffer, 0, used);
            }
            int startPos = mPos;
            mPos = out.bitsWritten();
            return (mPos - startPos);
        } catch (IOException e) {
            throw new IOException(e.toString());
        } finally {
            // Runs even on failure, so the filter is empty for the next nested element. The buffer
            // array is kept for reuse.
            mOctetsWritten = 0;
            this.used = 0;
        }
    }
    
    /**
     * Capacity starts at 32 and doubles until the data fits. For example, used 30 and len 10 need
     * 40, giving 64.
     */
    private void makeSpace (int len) {
        int newUsed = used + len;
        if (capacity == 0) {
            capacity = 32;
        }
        while (capacity < newUsed) {
            capacity <<= 1;
        }
        byte [] prev = buffer;
        int prevUsed = used;
        buffer = new byte[capacity];
        used = 0;
        storeData(prev, 0, prevUsed);
    }

    /**
     * v is null only when growing from no buffer, in which case prevUsed is 0.
     */
    private void storeData (byte [] v , int off , int len) {
        if (v != null) {
            System.arraycopy(v, off, buffer, used, len);
            used += len;
        }
    }
 
    OutputBitStream getParent () { return out; }
    boolean isEmpty () { return bitsWritten() == 0; }
    
    private int mPos;
    private int used = 0;
    private int capacity = 0;
    private byte [] buffer = null;
    private OutputBitStream out = null;
    
    private OerCoder  mCoder = null;

}

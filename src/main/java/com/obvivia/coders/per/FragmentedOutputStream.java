package com.obvivia.coders.per;

import com.obvivia.coders.EncoderException;
import com.obvivia.coders.OutputBitStream;

import java.io.IOException;

/**
 * Provides an OutputBitStream interface to an array of bytes that can either represent a single, octet-aligned segment of
 * a segmented PER-encoded message or a complete, non-segmented PER encoding. Used internally by the PER coder
 * when creating a segmented message, or when wrapping a message.
 */
final class FragmentedOutputStream extends OutputBitStream
{
    private int           used = 0; /* number of used bytes in the buffer */
    private int           capacity = 0; /* current capacity of the output buffer */
    private boolean       frozen = false; /* if true, the capacity of the buffer cannot be changed */
    private byte[]        buffer = null; /* the buffer itself */
    private OutputBitStream   out = null; /* the encoder's buffer to use */
    private PerCoder    mCoder = null; /* the encoder that uses this bitstream */
    /**
     * Bit position of out when this stream was created. complete() measures its result from here.
     */
    private int           mPos; /* position at the start of the encoding */

    /** Default constructor (package scope only)
     * 
     * @param coder The encoder that uses this fragmented bitstream, <b>cannot be null!</b>
     *  
     * @param buf The buffer of the encoder to append to <b>cannot be null!</b>
     * 
     * @exception NullPointerException Thrown if any of the parameters is null. 
     */
    FragmentedOutputStream(PerCoder coder, OutputBitStream buf)
    {
        if (coder == null)
            throw new NullPointerException("the constructor does not accept null argument(s)");
        mCoder = coder;
        out = buf;
        mPos = buf.bitsWritten();
    }

    /** {@inheritDoc} */
    public void close() throws IOException
    {
        mCoder   = null;
        out      = null;
        buffer   = null;
        used     = 0;
        capacity = 0;
        frozen   = false;
    }

    /** {@inheritDoc} */
    protected void writeOctet(int b) throws IOException
    {
        // When the buffer is full, makeSpace either grows it or, once frozen, writes it out as one
        // fragment.
        if(used >= capacity)
            makeSpace(1);
        buffer[used++] = (byte) b; 
        mOctetsWritten++;
    }

    /** {@inheritDoc} */
    protected void writeOctets(byte[] octets, int pos, int length) throws IOException
    {
        mOctetsWritten += length;
        while (length > 0)
        {
            if (used + length > capacity)
                makeSpace(length);

            int avail = capacity - used;
            // When the data exactly fills the free space, the else branch stores it all and length
            // drops to 0.
            if (avail > length)
            {
                storeData(octets, pos, length);
                length = 0;
            }
            else
            {
                storeData(octets, pos, avail);
                pos += avail;
                length -= avail;
            }
        }
    }

    /**
     * This method is called to complete octet-aligned message reconstruction after all the data
     * has been written to the FragmentedOutputStream. It flushes the write buffer and wraps all the data
     * with a length determinant to the out OutputBitStream.
     * 
     * <b>Important: this method does not include a call to align() method in order to octet-align the 
     * resulting wrapped stream! You must call align() method yourself!</b>
     * 
     * @throws IOException IO Error has occurred 
     *  
     * @return The method returns a number of bits written while wrapping the encoding
     */
    public int complete() throws IOException
    {
        int ret;

        // flush() runs before wrapping so that data still held by the stream is included in the
        // buffer.
        flush();
        int oldPos = 0;
        try
        {
            // Only the octets not yet emitted as full fragments are wrapped here, with their own
            // length determinant.
            PerOctets.encode(mCoder, buffer, used, out);
                      oldPos = mPos;
                      mPos = out.bitsWritten();
                      // The result counts every bit written to out since construction or the
                      // previous complete(). This includes fragments that makeSpace flushed
                      // earlier.
                      ret = mPos - oldPos;
        }
        catch(EncoderException ex)
        {
            throw new IOException(ex.toString());
        }
        finally
        {
            // The counters are reset even when encoding fails, so the buffer is never wrapped
            // twice.
            mOctetsWritten = 0;
            used = 0;
        }
        return ret;
    }

    /**
     * The method is used internally by the OutputBitStream, you usually do not need to
     * call this method explicitly.
     * 
     * @param more How much additional space needs to be allocated?
     */
    private void makeSpace(int more) throws IOException
    {
        // A frozen buffer is exactly one maximum fragment. When it is full, it is written with its
        // length determinant and then reused from offset 0.
        if (frozen)
        {
            if (used >= capacity)
            {
                mCoder.encodeLengthDeterminant(capacity, out);
                out.write(buffer, 0, capacity);
                used = 0;
            }
        }
        else
        {
            int needed = used + more;
            if (capacity == 0)
                capacity = 32;
            // Capacity doubles from 32 and stops at 65536. For example, needing 100 octets gives
            // 128.
            int limit = PerCoder.c64K; /* maximum fragment size */
            while(capacity < needed && capacity < limit)
                capacity *= 2;
            // Once the limit is reached the buffer never grows again. Further overflow is handled
            // by fragment flushing.
            frozen = capacity == limit;
            byte[] oldbuffer = buffer;
            int oldused = used;
            buffer = new byte[capacity];
            used   = 0;
            // The old contents are copied into the new buffer. On the first allocation oldbuffer
            // is null and nothing is copied.
            storeData(oldbuffer, 0, oldused);
        }
    }

    /**
     * The method is used internally by the OutputBitStream, you usually do not need to call this method
     * explicitly.
     * 
     * @param octets The array of octets to append to the stream
     * @param pos    The offset from the beginning of the array
     * @param length The number of octets to append
     */
    private void storeData(byte[] octets, int pos, int length)
    {
        if (octets != null)
        {
            System.arraycopy(octets, pos, buffer, used, length);
            used += length;
        }
    }
}

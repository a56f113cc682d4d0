package com.obvivia.coders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class implements an output stream filter for writing bits encoded data.
 *@see InputBitStream
 */
public class OutputBitStream extends OutputStream {
    protected int mAccumulator = 0;
    /**
     * mBitPosition counts the bits already placed in mAccumulator (0 to 7); 0 means aligned with
     * an empty accumulator. It is never left at 8.
     */
    protected int mBitPosition = 0;
    protected OutputStream out = null;
    protected int mOctetsWritten = 0;

    /**
     * Open OutputBitStream on given OutputStream
     *@param os, The output stream to which to open output bit stream.
     *@throws NullPointerException Thrown when NULL valued stream reference is passed for Output stream
     */
    public OutputBitStream open(OutputStream os) throws NullPointerException {
        if(os == null) {
            throw new NullPointerException("The constructor requires non null OutputStream parameter");
        }
        out = os;
	mBitPosition = 0;
	mAccumulator = 0;
	mOctetsWritten = 0;
	return this;
    }

   /**
    * Places the right most bit in <b>bit</b> into the current bit position of output stream.
    * The most significant bit is assumed bit number 7 to be placed in output stream first.
    * Bit numbers are assumed to go from 7 (MSB) to 0 (LSB).
    *@param bit if true, left most bit will be set to 1, else will be set to 0.
    */
    public void writeBit(boolean bit) throws IOException
    {
        if(bit)
        {
            // Bits are placed MSB first; position 0 sets 0x80.
            mAccumulator |= (128>>mBitPosition);
        }
        mBitPosition++;
        // A full octet is emitted at once, so the accumulator never holds 8 bits between calls.
        if(mBitPosition > 7)
        {
            writeOctet(mAccumulator);
            mAccumulator = 0;
            mBitPosition = 0;
        }
    }

  /**
   * Places the <b>bitCount</b> number of right most bits in <b>data</b> into current bit position and beyond.
   * Bit numbers are assumed to go from high to low in each octet.
   *@param data the data in right most <b>bitCount</b> number of bits to be placed.
   *@param bitCount the number of right most bits in <b>data</b> to place in output stream.
   *@throws IllegalArgumentException if <b>bitCount</b> is negative or &gt; 32.
   */
    public void writeBits(int data, int bitCount) throws IOException, IllegalArgumentException {

	// At most 32 bits can be taken from the int data.
	if (bitCount > 32 || bitCount < 0) {
	    throw new IllegalArgumentException("Argument " 
			+ bitCount + " is out of range");
	}

	if (bitCount > 0) {
	  // Add new bits
        // Get remaining space (if any) in accumulator
	    int remSize = 8 - mBitPosition;
	    // Place left-to-right and right-justify data
	    int mask = 0xFF >> mBitPosition;
	   
	    // This is the case where the bits fit in the current octet. For example, with position 3,
	    // 2 bits and data 11: (11 << 3) & 00011111 = 00011000.
	    if (bitCount <= remSize) {
		mAccumulator |= ((data << (remSize - bitCount)) & mask);
		mBitPosition += bitCount;

	    if (mBitPosition > 7) {
	            writeOctet(mAccumulator);
	            mAccumulator = 0;
	            mBitPosition = 0;
	        }
	     } else {

	    // The top remSize bits of the value complete the current octet; the mask discards higher
	    // bits of data.
	    mAccumulator |= ((data >> (bitCount - remSize)) & mask);
	    writeOctet(mAccumulator);
	    bitCount -=remSize;
	    while (bitCount > 7) {
		bitCount -=8;
		// Only the low 8 bits reach the stream, since OutputStream.write(int) writes the low-order
		// byte.
		writeOctet(data >> bitCount);
	    }

	    if (bitCount > 0) {
		// The leftover low bits are moved to the top of the next octet. Anything above bit 7 is
		// dropped on write for the same reason.
		mAccumulator = data << (8 - bitCount);
	    } else {
		mAccumulator = 0;
	    }

	        mBitPosition = bitCount;

        }
    }
 }

    /**
     * Write single octet into the stream. If bit position is zero, the octet is placed into
     * the next octet in bit stream, else the bits in the octet are distributed into succeeding octets in
     * the bit stream.
     */
     @Override
     public void write(int b) throws IOException
     {
         if (mBitPosition == 0)
         {
             writeOctet(b);
         }
         else
         {
             // The top (8 - position) bits of b finish the current octet, and the remaining
             // position bits start the next one. The alignment is unchanged.
             b &= 255;
             mAccumulator |= (b>>mBitPosition);
             writeOctet (mAccumulator);
             mAccumulator = (b<<(8-mBitPosition));
         }
     }

    /**
     * Writes <b>len</b> octets from <b>b</b>, starting at <b>off</b>, at the current bit position
     * of the stream.
     *@exception IOException if any I/O error occurs.
     *@exception IndexOutOfBoundsException if <b>off</b> and <b>len</b> are illegal values.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (b == null)
        {
            throw new NullPointerException("Data buffer is null");
        }

        if (off < 0 || len < 0 || (len > (b.length - off)))
        {
            throw new IndexOutOfBoundsException("Number of bits to write and/or offset are illegal");
        }

        if(len > 0)
        {
            if(mBitPosition == 0)
            {
                writeOctets(b, off, len);
            }
            else
            {
                int shift = 8 - mBitPosition;
                for(int i = 0; i < len; i++)
                {
                    // & 255 stops negative bytes from sign-extending into the accumulator.
                    int oct = b[off + i] & 255;
                    mAccumulator |= (oct>>mBitPosition);
                    writeOctet(mAccumulator);
                    mAccumulator = (oct<<shift);
                }
            }
        }
    }

   /**
    * If bit position is not octet boundary, the bits from current position to end of octet are set to 0
    * and the octet is placed into the output stream.
    */
    @Override
    public void flush() throws IOException
    {
	// This only pads to an octet boundary; out.flush() is not called.
	writePaddingBits();
    }

  /** 
   * Writes padding bits if necessary and releases the reference to the underlying output stream.
   *@exception  IOException  if an I/O error occurs.
   */
    @Override
    public void close() throws IOException
    {
        // Padding is written before the reference is dropped, so the partial last octet is not
        // lost.
        flush();
        out = null;
    }

   /**
    * In case the bit stream has not reached octet border yet, this method fills in the padding bits in 
    * last octet with zeros, writes out the octet, inserting padding bits to octet border and returns size of 
    * padding in bits, else returns zero.
    *@return number of padding bits.
    */
    public int writePaddingBits() throws IOException {
	int res = 0;

        if(mBitPosition != 0)
        {
	    // For example, position 5 writes the current octet with 3 zero bits of padding and returns
	    // 3.
	    res = 8 - mBitPosition;
            writeOctet(mAccumulator);
            mAccumulator = 0;
            mBitPosition = 0;
        }
	return res;
    }

    /**  
     * Tells the residual count of bits needed to complete the last octet.
     * If no data has been processed, 8 returned.
     * @return Value between 1 and 7 representing number of unused bits in last octet, 
     * 0 when the last octet is full, 8 when nothing was written.
     */
     public int unusedBits()
     {
	 int	res = 0;

	 // bitsWritten includes bits still in the accumulator, so 8 is returned only when no bit at
	 // all has been written.
	 if(bitsWritten() == 0)
         {
            res = 8;
         }
         else if(mBitPosition != 0)
         {
            res = 8 - mBitPosition;
         }

	 return res;
    }
   /**
    * Tells the total number of bits pushed out in the stream so far.
    *@return Number of bits that were pushed out of OutputBitStream and into underlying OutputStream.
    */
    public int bitsWritten()
    {
	// This includes bits not yet handed to out. For example, 2 octets plus 3 pending bits gives
	// 19.
	return mOctetsWritten * 8 + mBitPosition;
    }

    /**
     *@throws UnsupportedOperationException The method does not make sense in this context.
     */
    public int complete() throws IOException
    {
	throw new UnsupportedOperationException ();
    }

    /**
     *@throws UnsupportedOperationException The method does not make sense in this context.
     */
    public byte[] saveAsByteArray() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Protected method to perform writing a single octet into the output stream
     *@param octet integer contains the octet in right most 8 bits
     *@exception IOException return I/O error that may occure during write operation
     */
    protected void writeOctet(int octet) throws IOException
    {
        // Every single octet goes through here or writeOctets, which keeps mOctetsWritten in step
        // with the stream.
        out.write(octet);
	mOctetsWritten++;
    }

    /**
     * Protected method to perform writing a number of octets into the output stream
     *@param b buffer holding the octets
     *@param off offset of the first octet in the buffer
     *@param len number of octets to write
     *@exception IOException return I/O error that may occure during write operation
     */
    protected void writeOctets(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
	mOctetsWritten += len;
    }
}

package com.obvivia.coders;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Special purpose Input Stream for extracting data encoded as a sequence of bits.
 * <br>Assumption is that MSB is first bit to be pumped out for each octet.
  * @see OutputBitStream
 */
public class InputBitStream extends InputStream
{
    protected int mAccumulator = 0;
    /**
     * mBitPosition is the index of the next bit in mAccumulator, MSB first (0 to 7). A value of 8
     * means the accumulator is used up and the next read fetches a fresh octet.
     */
    protected int mBitPosition = 8;
    protected InputStream in = null;
    /**
     * Starting at -1 with position 8 makes bitsRead() return -8 + 8 = 0 before anything is read.
     */
    protected int mOctetsRead = -1;

    /**
     * Open input bit stream on given input stream.
     * Restart decoding.
     *@param is the InputStream on which to [re]open input bit stream.
     */
    public InputBitStream open(InputStream is) 
    throws IOException
    {
	if (is == null)
	{
	    throw new NullPointerException(
		"The constructor requires non null InputStream parameter");
	}

        in = is;
        // mAccumulator is not cleared, but with position 8 it is never read before the next octet
        // replaces it.
        mBitPosition = 8;
        mOctetsRead = -1;
	return this;
    }

    /**
     * Extracts a single bit from input stream.
     *@return the bit read from stream as boolean
     */
    public boolean readBit() throws IOException
    {
        if (mBitPosition > 7)
        {
            mAccumulator = readOctet();
            mBitPosition = 0;
        }

        // 128 >> position walks MSB first: position 0 tests 0x80 and position 7 tests 0x01.
        boolean bit = ((mAccumulator&(128>>mBitPosition)) != 0 ? true : false);
        mBitPosition++;
        return bit;
    }

   /**
    * Extracts a number of bits, specified by <B>bitCount</B>, from input stream.
    * @param bitCount - number of bits to extract.
    * @return the encoded bits, right adjusted in an INT value.
    */
   public int readBits(int bitCount) throws IOException {

	// At most 32 bits fit in the int result, and a 32-bit read can set the sign bit.
	if (bitCount > 32 || bitCount < 0) {
	    throw new IllegalArgumentException("Argument " 
		+ bitCount + " is out of range");
	}
	 
	int result = 0;

	// A count of 0 returns 0 without touching the input.
	if (bitCount > 0) {
	    if (mBitPosition > 7) {
            mAccumulator = readOctet();
            mBitPosition = 0;
        }

	if (bitCount <= (8-mBitPosition)) {

		// >> binds tighter than &. For example, with accumulator 10110100, position 2 and 3 bits,
		// this gives (acc >> 3) & 0b111 = 110 = 6.
		result = mAccumulator >> ((8-mBitPosition) - bitCount) 
			   & 0xFF >> (8 - bitCount);
	    mBitPosition += bitCount;
	    return result;
	}

	// This takes the low (8 - position) bits that are still unread in the current octet.
	result = mAccumulator & 0xFF >> mBitPosition;

	bitCount -= (8-mBitPosition);

	while (bitCount > 7) {
	    result = result << 8 | readOctet();
	    bitCount -=8;
	}

	if (bitCount > 0) {

	    mAccumulator = readOctet();

	    // The top bitCount bits of the new octet are appended; readOctet returns 0 to 255, so no
	    // mask is needed.
	    result = result << bitCount | mAccumulator >> (8 - bitCount);
	    mBitPosition = bitCount;

	} else {
	    // The read ended exactly on an octet boundary, so the next read must fetch a new octet.
	    mBitPosition = 8;
	}
    }

    return result;
 }

   /**
    * Skip a number of bits, specified by <B>bitCount</B>.
    * @param bitCount - number of bits to skip.
    */
 public void skipBits(int bitCount) throws IOException {

	if (bitCount > 32 || bitCount < 0) {
	    throw new IllegalArgumentException("Argument "
			 + bitCount + " is out of range");
	}

	// This follows readBits step by step but discards the bits. Whole octets still go through
	// readOctet so they are counted.
	if (bitCount > 0) {
	    if (mBitPosition > 7) {
            	mAccumulator = readOctet();
            	mBitPosition = 0;
	    }

	    if (bitCount <= (8-mBitPosition)) {

		mBitPosition += bitCount;
		return;
	    }

	    bitCount -= (8-mBitPosition);

	    while (bitCount > 7) {
	    	readOctet();
	    	bitCount -=8;
	    }

	    if (bitCount > 0) {

		mAccumulator = readOctet();

		mBitPosition = bitCount;

	    } else {
	    	mBitPosition = 8;
	    }
	}
 }

    /**
     * Extracts data from input stream.
     *@return the returned value between 0 and 255.
     *@exception EOFException if end of stream reached.
     */
    @Override
    public int read() throws IOException
    {
        if (mBitPosition > 7)
        {
            return readOctet();
        }
        // Unaligned: the low (8 - position) bits of the old octet join the top position bits of
        // the next one. The position is unchanged, and & 255 drops bits shifted above the octet.
        int res = mAccumulator << mBitPosition;
        mAccumulator = readOctet();
        res |= (mAccumulator >> (8 - mBitPosition));
        res &= 255;
        return res;
    }


   /**
     * Skip one octet when mBitPosition > 7
     *@see #read
     *@see #skipBits
     */
     public void skip()  throws IOException
     {
    	// This always advances exactly 8 bits. When aligned the octet is discarded; otherwise it
    	// replaces the accumulator at the same bit position.
    	mAccumulator = readOctet();
     }

    /**
     * Extracts octets from input stream, starting at the current bit position.
     *@param B, buffer holding the data.
     *@param off, the offset in the buffer of the first byte to collect data in.
     *@param len, number of octets to extract from input.
     *@return <b>len</b>.
     */
    @Override
    public int read(byte B[], int off, int len) throws IOException
    {
        if (B == null)
        {
            throw new NullPointerException("Data buffer is null");
        }

        if (off < 0 || len < 0 || (len > (B.length - off)))
        {
            throw new IndexOutOfBoundsException("Number of bits to read and/or offset are illegal");
        }

        // The shift is used only on the unaligned path.
        int shift          = 8 - mBitPosition;

        if(mBitPosition > 7)
        {
            if(len > 0)
            {
                readOctets(B, off, len);
            }
        }
        else
        {
            for (int k = 0; k < len; k++)
            {
                // This is the same splice as read(); the byte cast drops the high bits, so no mask
                // is needed.
                int res = mAccumulator << mBitPosition;
                mAccumulator = readOctet();
                res |= (mAccumulator >> shift);
                B[off + k] = (byte)res;
            }
        }
        // This always returns len and never -1; end of input throws EOFException instead.
        return len;
    }

    /**
     * Skips number of <code>octetCount</code> octets in the stream and returns argument as returned value.
     *@param octetCount number of octets to skip.
     *@return returns back.
     */
    @Override
    public long skip(long octetCount) throws IOException
    {
        if (octetCount < 0)
        {
            throw new IllegalArgumentException("Negative number of bits to skip is invalid");
        }

        if(octetCount > 0)
        {
            if(mBitPosition > 7)
            {
                skipOctets(octetCount);
            }
            else
            {
                // Unaligned: skip n - 1 octets, then load the nth into the accumulator so the
                // partial bit position is kept.
                if(octetCount > 1)
                {
                    skipOctets(octetCount-1);
                }
                mAccumulator = readOctet();
            }
        }
        return octetCount;
    }

    /**
     * Closes this input stream and releases reference to the underlying stream.
     *@exception  IOException  if an I/O error occurs.
     */
    @Override
    public void close() throws IOException 
    {
        in = null;
        mBitPosition = 8;
        mAccumulator = 0;
    }

  /** 
   * Skips padding bits in the end of current segment and aligns the read position of input buffer to next full octet. 
   * When InputBitStream has not reached end of input stream, padding bits in current segment must be skipped by using this method. 
   * If an octet read is in progress, it must be finished by calling skip() method before calling skipPaddingBits. 
   *@return number of skipped padding bits.
   */
   public int skipPaddingBits() throws IOException
   {
      int res = 0;
      // No input is read; the rest of the current octet is just marked as consumed. The result is
      // 0 when already aligned.
      if (mBitPosition <= 7) {
	res = 8 - mBitPosition;
	mBitPosition = 8;
      }
      return res;
   } 

  /** 
   * Skips and checks padding bits in the end of current segment and aligns the read position of input buffer to next full octet. 
   * When InputBitStream has not reached end of input stream, padding bits in current segment must be skipped by using this method. 
   * If an octet read is in progress, it must be finished by calling skip() method before calling skipAndCheckPaddingBits. 
   *@return number of skipped padding bits or -1 if one of padding bits has not been 0.
   */
   public int skipAndCheckPaddingBits() throws IOException
   {
      int res = 0;
      if (mBitPosition <= 7) {
	res = 8 - mBitPosition;
      }

      // readBit cannot fetch a new octet here because res never exceeds the bits left. A set bit
      // returns -1 with the position just after it.
      for (int i = 0; i < res; i++) {
	if (readBit()) return -1;
      }

      return res;
   } 

    /**
     *@throws UnsupportedOperationException always.
     */
     public int complete() throws IOException
     {
        throw new UnsupportedOperationException();
    }

   /**
    * Tells the total number of bits pumped out of bit stream so far.
    *@return Number of bits that were collected in InputBitStream.
    */
    public int bitsRead()
    {
        // For example, after one aligned read() this gives 0 * 8 + 8 = 8; after one readBit() it
        // gives 0 * 8 + 1 = 1.
        return mOctetsRead * 8  + mBitPosition;
    }

   /**
    *@throws UnsupportedOperationException always.
    */
    public int availableBits() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    protected int readOctet() throws IOException
    {
        int res = in.read();
        if(res == -1)
        {
            // End of input always surfaces as EOFException, never as -1, in every reading method.
            throw new EOFException("Premature EOF");
        }
        mOctetsRead++;
        return res;
    }

    protected void readOctets(byte B[], int off, int len) throws IOException
    {
        int count = 0;
        // InputStream.read may return fewer bytes than requested, so the loop continues until len
        // bytes arrive or EOF is reached.
        while(len > 0)
        {
            count = in.read(B, off, len);
            if(count == -1)
            {
                throw new EOFException("Premature EOF");
            }
            mOctetsRead += count;
            if(count != len)
            {
                off += count;
            }
            len -= count;
        }
    }

    protected void skipOctets(long octetCount) throws IOException
    {
        // InputStream.skip may skip fewer bytes than asked. The loop retries until the total is
        // reached or a call skips nothing, then throws EOFException if short.
        long count = in.skip(octetCount);
        long skipped = count;
        if(count != octetCount)
        {
            while ((count > 0) && (skipped < octetCount))
            {
                count = in.skip(octetCount - skipped);
                skipped += count;
            }
            if(skipped < octetCount)
            {
                throw new EOFException("Premature EOF");
            }
        }
        mOctetsRead += (int)skipped;
    }


     public int getBitPosition(){ return mBitPosition; }

     public int getOctetsRead(){ return mOctetsRead; }

    /** Defined but unsupported: use skipPaddingBits() instead */
    public void skipFragment() throws IOException
    {
        throw new UnsupportedOperationException();
    }
}

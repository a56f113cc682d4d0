package com.obvivia.coders;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Bit input stream that limits reading to a given number of data bits. */
public class BitInput extends InputBitStream {

    /** count of the bits still available for reading */
	protected int mBitsAvailable = 0;
    
    /** is "mark"/"reset" supported by underlying input stream */
	protected boolean mMarkSupported = false;
    
    /** is "mark"/"reset" is in progress state */
	protected boolean mMarked = false;
    
    /** accumulated data byte at the time of "mark()" is called */
	protected int mMarkAccumulator = 0;
    
    /** bit pointer at the time of "mark()" is called */
	protected int mMarkBitPosition = 0;
    
    /** count of the bits available at the time of "mark()" is called */
	protected int mMarkBitsAvailable = 0;

    /**
     * Default constructor.
     */
	protected BitInput() {
		super();
	}
	
    /**
     * Constructor. Wraps the supplied byte array via a ByteArrayInputStream
     * 
     * @param data input data array
     * @param bits number of data bits
     */
	public BitInput(final byte[] data, final int bits) throws IOException {
		this(new ByteArrayInputStream(data), bits);
	}

    /**
     * Constructor.
     * 
     * @param in input stream to wrap
     * @param bits number of data bits
     */
	public BitInput(final InputStream in, final int bits) throws IOException {
		super();
        open(in, bits);
        mBitsAvailable = bits;
	}

    /** Helper - opens (reopens) a bit input stream for decoding of BER/PER message. */
    public void open (final InputStream in, final int bits) throws IOException {
		super.open(in);
        mBitsAvailable = bits;
        // Reopening drops any earlier mark.
        mMarkSupported = this.in.markSupported();
        mMarked = false;
    }

    /** Re-implement to check available bits before read. */
	public boolean readBit() throws IOException {
        ensureAvailableBits(1);
		return super.readBit();
	}

    /** Re-implement to check available bits before read. */
	public int readBits(int n) throws IOException {
        ensureAvailableBits(n);
		return super.readBits(n);
	}

    /** Re-implement for high speed decoding of unaligned binary string data. */
	public int readBits(byte[] b , int n) throws IOException {
		return readBits(b, 0, n);
	}

    /** Re-implement for high speed decoding of unaligned binary string data. */
	public int readBits(byte[] b , int off, int n) throws IOException {
        ensureAvailableBits(n);

        int bitsRead = n;
        if (off > 0) {
            /* turn the bit offset into a byte offset, filling a partial leading byte first */
            int offBytes = off >> 3;
            int offBits = off & 7;

            off = offBytes;
            if (offBits > 0) {
                int leftBits = 8 - offBits;
                if (leftBits > n) {
                    // The n new bits land inside the partial byte, and the bits above and below
                    // them are kept. For example, off 3 and n 2 give leftBits 5 and mask (0x1F ^
                    // 0x7F8) & 0xFF = 0xE7. The value is shifted left by 3 into bits 4..3.
                    b[off] = (byte)(b[off] & (0xFF >> offBits ^ 0xFF << leftBits - n) | super.readBits(n) << leftBits - n);
                    leftBits = n;
                } else {
                    // Fills the low leftBits bits of the partial byte and keeps the offBits bits
                    // already there above them.
                    b[off] = (byte)(b[off] & 0xFF << leftBits | super.readBits(leftBits));
                }
                ++off;
                n -= leftBits;
            }
        } 
        
        if (n > 0) {
            int bytesToMove = n >> 3;
            int suffixBits = n & 7;
            
            if (bytesToMove > 0) {
                // Uses the base class read, so the bits reserved at the top of this method are not
                // reserved a second time.
                super.read(b, off, bytesToMove);
            }

            if (suffixBits > 0) {
                int suffixIn = off + bytesToMove;
                // Trailing bits go to the high end of the last byte and its low bits are kept. For
                // example, suffixBits 3 keeps mask 0x1F and shifts the value left by 5.
                b[suffixIn] = (byte)(b[suffixIn] & 0xFF >> suffixBits | super.readBits(suffixBits) << 8 - suffixBits);
            }
        }

        return bitsRead;
	}
    
    public void skipBits(int n) throws IOException {
        ensureAvailableBits(n);

        // Whole bytes are skipped first, then the remaining 0..7 bits are read and discarded. For
        // example, n 13 skips 1 byte and reads 5 bits.
        int toSkip = n >> 3;
        int prefixBits = n & 7;

        if (toSkip > 0) {
            super.skip(toSkip);
        }

        if (prefixBits > 0) {
            super.readBits(prefixBits);
        }
    }    
	
    /** Re-implement to check available bits before read. */
	public int read() throws IOException {
        ensureAvailableBits(8);
		return super.read();
	}
	
    /** Re-implement to check available bits before read. */
   	public int read(byte b[], int off, int len) throws IOException {
        ensureAvailableBits(8 * len);
		return super.read(b, off, len);
	}
	
    /** Re-implement. */
	public long skip(long n) throws IOException {
        ensureAvailableBits((int)(8 * n));
 		return super.skip(n);
	}
    
    /** Returns the number of bytes that can be read from this input stream. */
    public int available() throws IOException {
        return in.available();
    }
    
    /** Returns the max number of bits that can be read from this input stream. */
    public int availableBits() throws IOException {
        // A spent budget is reported as -1, not 0.
        if (mBitsAvailable == 0) {
            return -1;
        }

        int bytesAvailable = in.available();
        if (bytesAvailable < 0) {
            bytesAvailable = 0;
        }

        // Counts the whole bytes left in the stream plus the unread bits of the current byte,
        // capped by the budget. For example, 2 bytes at bit position 3 give 16 + 5 = 21.
        int bits = bytesAvailable * 8 + (8 - mBitPosition);
        if (bits > mBitsAvailable) {
            bits = mBitsAvailable;
        }

        return bits;
    }

    /** Skips zero or more bits to set bit pointer at the byte boundary. */
    public int align() throws IOException {
        ensureAvailableBits(8 - mBitPosition);
        return skipPaddingBits();
    }

    /** Re-implement. */
	public boolean markSupported() {
		return mMarkSupported;
	}

    /** Re-implement. */
	public void mark(int readLimit) {
		if (markSupported()) {
            mMarked = true;
            // Bit state is saved with the mark because the underlying mark restores only the byte
            // position.
            mMarkAccumulator = mAccumulator;
            mMarkBitPosition = mBitPosition;
            mMarkBitsAvailable = mBitsAvailable;
			in.mark(readLimit);
        }
	}

    /** Re-implement. */
	public void reset() throws IOException {
        if (!mMarked) {
            throw new IOException("reset is not available");
        }

		// If the underlying reset throws, the bit state and the mark are left as they were.
		in.reset();
        // A mark can be used by reset only once.
        mMarked = false;
        mAccumulator = mMarkAccumulator;
        mBitPosition = mMarkBitPosition;
        mBitsAvailable = mMarkBitsAvailable;
	}

    /** Re-implement. */
	public void close() throws IOException {
        super.close();
        mMarked = false;
        mMarkSupported = false;
        // A budget of -1 makes every later read fail, since ensureAvailableBits never lets n go
        // below 0.
        mBitsAvailable = -1;
	}
    
    /** Helper - throws exception if there are no more (at least n) bits to be read.
     *  @param  n       required number of bits
     */
	protected void ensureAvailableBits(final int n) throws IOException {
        // A negative count can come from int overflow in callers such as 8 * len or the skip()
        // cast. It is rejected here rather than checked against the budget.
        if (n < 0) {
            throw new IOException("apparent overflow");
        }

        if (mBitsAvailable < n) {
            throw new EOFException("need " + (n - mBitsAvailable) + " extra bit(s)");
        }
        
        // The budget is consumed before the underlying read runs, so a read that then fails still
        // counts against it.
        mBitsAvailable -= n;
	}
}

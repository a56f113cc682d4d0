package com.obvivia.coders;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class allows bit-oriented data to be read from a byte array
 * holding a given number of valid bits.
 *
 * @see OutputBitStream
 */

public class BitsetInputBitStream extends InputBitStream
    {
    /**
     * Holds all incoming data to process.
     */
    protected byte[] in = null;
    /**
     * Number of bits still readable. Every public read subtracts from it before calling the
     * superclass, so reading past nbits throws EOFException.
     */
    protected int available = 0;

    /**
     * Construct a new input bit stream. You must invoke
     * the {@link #open(byte[]) } method before you may use it.
     */
    public BitsetInputBitStream()
        {
        }

    /**
     * Not supported operation.
     * @param in InputStream to load data from.
     * @return This instance.
     * @throws IOException When an I/O error occurs.
     */
    @Override
    public InputBitStream open(final InputStream in) throws IOException
        {
        throw new UnsupportedOperationException();
        }

    /**
     * Opens an existing byte array for reading bits from.
     * All bits of the array are available for reading.
     * @param buf Source to read from.
     * @return This instance.
     * @throws NullPointerException If source is {@code null}.
     */
    public InputBitStream open(final byte[] buf)
        {
        // Every bit of the array is readable. Example: a 3-byte array gives 24 bits.
        return open(buf, buf.length * 8);
        }

    /**
     * Opens an existing byte array for reading bits from.
     * @param buf Source to read from.
     * @param nbits the number of bits to read. Must not be negative.
     * @return This instance.
     * @throws NullPointerException If source is {@code null}.
     */
    public InputBitStream open(final byte[] buf, final int nbits)
        {
        if (buf == null)
            throw new NullPointerException("The constructor requires non null source parameter");
        if (nbits < 0)
            throw new IllegalArgumentException("nbits");
        in = buf;
        available = nbits;
        mBitPosition = 8;
        // Starts at -1 so that the pre-increment in readOctet reads index 0 first.
        mOctetsRead = -1;
        return this;
        }

    /**
     * Clears state. No further IO actions are expected on this class.
     * @throws IOException When an I/O error occurs.
     */
    @Override
    public void close() throws IOException
        {
        in = null;
        available = 0;
        mBitPosition = 8;
        mAccumulator = 0;
        }

    /**
     * Reads one bit, failing if no bits are available.
     * @return The bit read.
     * @throws IOException When an I/O error occurs.
     */
    
    @Override
    public boolean readBit() throws IOException
        {
        if (available > 0)
            {
            available--;
            return super.readBit();
            }
        else
            {
            throw new EOFException("need 1 extra bit");
            }        
        }

    @Override
    public int readBits(final int nbits) throws IOException
        {
        if (available >= nbits)
            {
            available -= nbits;
            return super.readBits(nbits);            
            }
        else
            {
            throw new EOFException("need " + (nbits - available) + " extra bit(s)");
            } 
        }

    @Override
    public int read() throws IOException
        {
        if (available >= 8)
            {
            available -= 8;
            return super.read();
            }
        else
            {
            throw new EOFException("need " + (8 - available) + " extra bit(s)");
            }        
        }

    @Override
    public int read(final byte[] b, final int offset, final int len) throws IOException
        {
        // Only whole octets count here. Example: with 13 bits left, available >> 3 is 1, so a
        // 2-octet read fails.
        if ((available >> 3) >= len)
            {
            available -= (len << 3);
            return super.read(b, offset, len);
            }
        else
            {
            throw new EOFException("need " + ((long) (len << 3) - available) + " extra bit(s)");
            }
        }

    @Override
    public long skip(final long octetCount) throws IOException
        {
        // Example: with 20 bits left, at most 2 octets can be skipped.
        if ((available >> 3) >= octetCount)
            {
            available -= (int) (octetCount << 3);
            return super.skip(octetCount);
            }
        else
            {
            throw new EOFException("need " + ((octetCount << 3) - available) + " extra bit(s)");
            }
        }

    
    /**
     * Does not check that enough octets are available.
     * @return The data octet read.
     */
    
    @Override
    protected int readOctet()
        {
        // There is no bound check here. Reads are limited by the available checks in the public
        // methods.
        return in[++mOctetsRead] & 0xff;
        }

    /**
     * Does not check that enough octets are available.
     * @param b Target to write into.
     * @param offset Offset to write into.
     * @param len number of octets read.
     */
    
    @Override
    protected void readOctets(final byte[] b, final int offset, final int len)
        {
        // mOctetsRead is the index of the last octet consumed, so copying starts one past it.
        System.arraycopy(in, mOctetsRead + 1, b, offset, len);
        mOctetsRead += len;
        }

    /**
     * Does not check that enough octets are available.
     * @param octetCount Number of octets to skip.
     */
    
    @Override
    protected void skipOctets(final long octetCount)
        {
        // Only moves the index. The available bit count was already reduced by skip.
        mOctetsRead += (int) octetCount;
        }

    
    /**
     * Returns the number of bits (as opposed to octets) that are available.
     * @return The number of bits available for read.
     */
    
    @Override
    public int availableBits()
        {
        return available;
        }

    /**
     * Skips bits to bring the bit pointer to the next octet boundary.
     * @return The number of padding bits skipped.
     * @throws EOFException when the number of padding bits is more than the
     * number of bits {@link #available}
     * @throws IOException if any other I/O error occurs.
     */
    @Override
    public int skipPaddingBits() throws IOException
        {
        // The superclass skips first, and the count is checked afterwards. On EOFException,
        // available is left unchanged.
        int bits = super.skipPaddingBits();
        if (bits > available)
            {
            throw new EOFException("need " + (bits - available) + " extra bit(s)");
            }
        else
            {
            available -= bits;
            }
        return bits;
        }
    }

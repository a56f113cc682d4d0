package com.obvivia.coders.per;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.InputBitStream;

import java.io.EOFException;
import java.io.IOException;

/**
 * Provides an InputBitStream interface to an input stream into which a fragmented encoding has been placed;
 * that is, if the length of a wrapped encoding exceeds the maximum length of a non-fragmented PER encoding,
 * the encoding is split into a sequence of octet-aligned fragments.
 */
final class FragmentedInputStream extends InputBitStream
{
    /**
     * Octets still unread in the current fragment. Zero means the next read must first decode
     * another length determinant.
     */
    private int     mRemainingOctets = 0;
    /**
     * -1 until the first fragment's length is decoded. Each determinant is decoded with the
     * previous fragment length passed along.
     */
    private int     mFragmentLength  = -1;
    private boolean mLastFragment    = false;
    private InputBitStream in        = null; /* input bitstream to unpack */
    private PerCoder       mCoder    = null; /* the decoder that uses this bitstream */
	private int octetValue = 0;

    /**
     * Default constructor (package scope)
     * 
     * @param coder The decoder that uses this fragmented bitstream, <b>cannot be null!</b>
     * 
     * @param inp   The input bitstream to unpack
     * 
     * @exception   NullPointerException Thrown if the coder is null
     */
    FragmentedInputStream(PerCoder coder, InputBitStream inp)
    {
        // Only the coder is checked. inp is stored as given.
        if (coder == null)
            throw new NullPointerException("the constructor does not accept null argument");
        in = inp;
        mCoder = coder;
    }

    /** {@inheritDoc} */
    public void close() throws IOException
    {
        mCoder           = null;
        in               = null;
        mLastFragment    = true;
        mRemainingOctets = 0;
        mFragmentLength  = -1;
    }

    /** {@inheritDoc} */
    protected int readOctet() throws IOException
    {
       // When the current fragment is used up, the next length determinant is read first. An
       // EOFException follows if no octets remain.
       if (mRemainingOctets == 0)
            advanceToNextFragment(true);
        int value = in.read();
        mOctetsRead++;
        mRemainingOctets--;

        return value; 
    }

    /** {@inheritDoc} */
    protected void readOctets(byte[] octets, int pos, int length) throws IOException
    {
        // The counter is raised once for the whole request, even when the data spans several
        // fragments.
        mOctetsRead += length;
        while (length > 0)
        {
            /* first read what's left in the last fragment */
            if (mRemainingOctets == 0)
                advanceToNextFragment(true);
            // A read must stop at the fragment boundary, because the next length determinant sits
            // between the two fragments' octets.
            if (length > mRemainingOctets)
            {
                in.read(octets, pos, mRemainingOctets);
                pos += mRemainingOctets;
                length -= mRemainingOctets;
                mRemainingOctets = 0;
            }
            else
            {
                in.read(octets, pos, length);
                mRemainingOctets -= length;
                length = 0;
            }
        }
    }

    /** {@inheritDoc} */
    protected void skipOctets(long s) throws IOException
    {
        // As with readOctets, the whole skip is counted up front and then split at fragment
        // boundaries.
        mOctetsRead += s;
        while (s > 0)
        {
            /* first skip what's left in the last fragment */
            if (mRemainingOctets == 0)
                advanceToNextFragment(true);

            if (s > mRemainingOctets)
            {
                in.skip(mRemainingOctets);
                s -= mRemainingOctets;
                mRemainingOctets = 0;
            }
            else
            {
                in.skip(s);
                mRemainingOctets -= s;
                s = 0;
            }
        }
    }

    /**
     * Skips the padding bits and all remaining octets of the wrapped encoding, up to and
     * including its last fragment. The first skipped octet is remembered (if none was
     * remembered before) and can be retrieved with getOctetValue(). Afterwards the fragment
     * state of the stream is reset.
     * 
     * @throws IOException if an I/O error occurs.
     * 
     * @return The method returns the total number of bits skipped by the method.
     */
    public int complete() throws IOException
    {
        int   ret = 0;
		int   bitsSkipped;
		ret = skipPaddingBits();
        while(true)
        {	
			if(mRemainingOctets > 0){
				/* remember the first skipped octet once */
				if(octetValue == 0){
					// An octetValue of 0 counts as nothing remembered. A first octet that is 0
					// therefore leaves a later call free to remember another.
					octetValue = in.read();
					in.skip(mRemainingOctets - 1); /* skip the other octets */
				} else {
					in.skip(mRemainingOctets); /* skip the other octets */
				}
				/* count all bits that we skipped */
				bitsSkipped = mRemainingOctets << 3;
				ret += bitsSkipped;
			}
            if (mLastFragment)
            {
                mRemainingOctets = 0;
                mFragmentLength  = -1;
                mLastFragment    = false;
                // The fragment state is reset so that the next wrapped encoding starts with a
                // fresh determinant.
                mOctetsRead      = -1;

                break;
            }
            else
            {
                // bRequire is false here, so an empty final fragment ends the drain without an
                // EOFException.
                advanceToNextFragment(false);
            }
        }
        return ret;
    }

    /**
     * Decodes the next fragment's length unless the last fragment has already been seen. With
     * bRequire, an empty result is an end-of-data error.
     */
    private void advanceToNextFragment(boolean bRequire) throws IOException
    {
        if (!mLastFragment)
        {
            try
            {
                mFragmentLength = mCoder.decodeLengthDeterminant(in, mFragmentLength);
                mRemainingOctets = mFragmentLength;
                mLastFragment = !mCoder.moreFragments();
            }
            catch (DecoderException ex)
            {
                throw new IOException("bad format of wrapped encoding: " + ex.getMessage());
            }
        }
        // After the last fragment nothing more is decoded, so zero remaining octets here means the
        // data ran out.
        if (bRequire && mRemainingOctets == 0)
            throw new EOFException("unexpected end of wrapped encoding");
    }

	/** Returns the octet remembered by complete() */
	public int getOctetValue() {return octetValue;}
	
	/** skip the rest of the input stream up to the end of the current fragment
	 * 
	 * @throws IOException - if there is no input data to skip
	 */
	public void skipFragment() throws IOException {
		if(mRemainingOctets == 0) {
			advanceToNextFragment(true);		
		}
		// skipOctets counts these octets in mOctetsRead.
		skipOctets(mRemainingOctets);
		mRemainingOctets = 0;
	}
}

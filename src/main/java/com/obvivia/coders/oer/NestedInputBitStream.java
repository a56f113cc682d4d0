package com.obvivia.coders.oer;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.InputBitStream;

import java.io.EOFException;
import java.io.IOException;

/** This class may be used for decoding nested OER elements to limit reading input
    beyond the end of nested fragment. Prior to decoding of a nested element the
    decoder must create this stream by passing coder and the parent bit stream as
    arguments of the constructor. This filter wraps the parent stream when it
    performs decoding and it allows to decode only the number of octets specified
    in the nested element. It also ensures that any simple element feeds only bits
    remaining in the fragment. Once decoding of the nested element is completed,
    the nested decoder should invoke the skipFragment() method of the filter to 
    ensure that possible residuals after reaching the end of OER fragment are not
    visible for any parent filter. 
 */
final class NestedInputBitStream extends InputBitStream {
/** This method is intentionally made package private. */
    // package private
    NestedInputBitStream (OerCoder coder, InputBitStream in) {
        // Only the coder is checked; advance() needs it to decode the fragment length. The parent
        // stream is not checked here.
        if (coder == null) {
            throw new NullPointerException("the constructor does not accept null argument");
        }
        this.in = in;
        mCoder = coder;
    }
/* (non-Javadoc)
 * @see com.obvivia.coders.InputBitStream#close()
 */
    /** Closes this stream without closing the wrapped parent stream.
     */
    public void close () 
        throws IOException 
    {
        // Clears only this filter's state; the parent stream stays open for the enclosing decoder.
        mCoder = null;
        in = null;
        mLengthDecoded = true;
        mRemainingOctets = 0;
        mLength = -1;
    }

/* (non-Javadoc)
 * @see com.obvivia.coders.InputBitStream#readOctet()
 */    
    protected int readOctet ()
        throws IOException 
    {
        // The length is decoded lazily on the first read. Once the fragment is used up,
        // advance(true) throws EOFException, so a read never passes the fragment end.
        if (mRemainingOctets == 0) {
            advance(true);
        }
        int result = in.read();
        mOctetsRead++;
        mRemainingOctets--;
        return result;
    }

/* (non-Javadoc)
 * @see com.obvivia.coders.InputBitStream#readOctets(byte[], int, int)
 */    
    protected void readOctets (byte [] v , int off , int len)
        throws IOException 
    {
        // The whole request is counted up front, even if a later pass throws.
        mOctetsRead += len;
        while (len > 0) {
            if (mRemainingOctets == 0) {
                advance(true);
            }
            // A request longer than the fragment copies what remains; the next pass then hits the
            // zero-length check in advance() and throws EOFException.
            if (len > mRemainingOctets) {
                in.read(v, off, mRemainingOctets);
                off += mRemainingOctets;
                len -= mRemainingOctets;
                mRemainingOctets = 0;
            } else {
                in.read(v, off, len);
                mRemainingOctets -= len;
                len = 0;
            }
        }
    }
/* (non-Javadoc)
 * @see com.obvivia.coders.InputBitStream#skipOctets(long)
 */    
    protected void skipOctets (long len)
        throws IOException 
    {
        mOctetsRead += len;
        while (len > 0) {
            if (mRemainingOctets == 0) {
                advance(true);
            }
            if (len > mRemainingOctets) {
                in.skip(mRemainingOctets);
                len -= mRemainingOctets;
                mRemainingOctets = 0;
            } else {
                in.skip(len);
                mRemainingOctets -= len;;
                len = 0;
            }
        }
    }    

/* (non-Javadoc)
 * @see com.obvivia.coders.InputBitStream#complete()
 */    
    public int complete ()
        throws IOException 
    {
        // Returns the number of bits skipped. For example, 2 padding bits plus 3 unread octets
        // gives 26.
        int result = skipPaddingBits();
        do {
            if (mRemainingOctets > 0) {
                in.skip(mRemainingOctets);
                result += (mRemainingOctets << 3);
            }
            // Resetting mLengthDecoded lets the same filter decode the length of a following
            // fragment.
            if (mLengthDecoded) {
                mRemainingOctets = 0;
                mLength = -1;
                mLengthDecoded = false;
                mOctetsRead = -1;
                return result;
            } else {
                // The length was never read, so advance(false) decodes it now without requiring
                // content. The loop then skips that content.
                advance(false);
            }
        } while (true);
    }

    /** Skips until the end of nested fragment. 
     *  This ensures that partial decoding of constructed elements
     *  which don't decode complete structure does not leave unread
     *  content of the fragment in the parent stream.
     */
    public void skipFragment ()
        throws IOException 
    {
        // Decodes the length here if nothing has been read from the fragment yet.
        if (mRemainingOctets == 0) {
            advance(false);
        }
        in.skip(mRemainingOctets);
        mRemainingOctets = 0;
    }

    /**
     * Decodes the length at most once per fragment. DecoderException is rethrown as IOException
     * because the stream methods declare only IOException. Reads pass true because they need at
     * least one octet; complete() passes false, which allows an empty fragment.
     */
    private void advance (boolean nonZeroLengthRequired) 
        throws IOException 
    {
        if (!mLengthDecoded) {
            try {
                mLength = mCoder.decodeLength(in);
                mRemainingOctets = mLength;
                mLengthDecoded = true;
            } catch (DecoderException e) {
                throw new IOException("bad format of wrapped encoding: " + e.getMessage());
            }
        }
        if (nonZeroLengthRequired) {
            if (mRemainingOctets == 0) {
                throw new EOFException("unexpected end of wrapped encoding");
            }
        }
    }
    
    /**
     * Octets left in the current fragment. mLength is -1 until a length has been decoded.
     */
    private int mRemainingOctets = 0;
    private int mLength = -1;
    private boolean mLengthDecoded = false;
    private InputBitStream in = null;
    private OerCoder mCoder =  null;

}

/*
 * Buffers the XER encodings of a set's elements, then writes them to the target writer sorted by
 * comparing the bytes of each element's value. Writing goes through this writer; markElement
 * closes the current element, while flushStartTag, endTag and emptyElement record where its value
 * starts and ends. flush sorts an index array with cmpEncodings and copies each element's bytes,
 * from its start tag up to the next element's start, to the target in that order.
 */
package com.obvivia.coders.xer;

import com.obvivia.coders.EncoderException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Helper class to sort the set of XER encodings alphabetically.
 * Contents of each element of the same are written out to a bytestream
 * (along with start and end tags), then the element encodings are
 * extracted from it and sorted.
 **/
public class SetOfEncodings extends XerWriter
{
    protected ByteArrayOutputStream mBuf;
    protected byte []mEncodings; 	//last flushed buffer
    protected int [] mStartTagOffset; //start of each element
    protected int [] mEncodingOffset; //begin of value of each element
    protected int [] mEncodingLength; //length of that value
    protected int mSize;
    protected int mDelimiter;
    protected int mLastEndTagOffset;
    protected Vector mStorage;
    protected XerWriter mTarget;

    public SetOfEncodings (XerWriter target, int numElements, int delimiter) {
        super (new ByteArrayOutputStream());
        mBuf = (ByteArrayOutputStream)mSink;
        mStartTagOffset = new int [numElements + 1];
        mEncodingOffset = new int [numElements + 1]; //last element is just a sentinel
        mEncodingLength = new int [numElements];     //includes nested elements
        mLastEndTagOffset = 0;
        mTarget = target;
        mDelimiter = delimiter;
        mSize = 0;
    }

    public void markElement(){
        // The length is set only if a value offset was recorded or no delimiter is used. For
        // example, a value starting at 15 with its end tag at 20 gets length 5; otherwise the
        // length stays 0.
        if (mEncodingOffset[mSize] != 0 || mDelimiter == 0) {
            mEncodingLength [mSize] = mLastEndTagOffset - mEncodingOffset [mSize];
        }
        mSize++;

        // This offset marks the start of the next element and also serves as the end of the closed
        // one when flush copies it.
        mStartTagOffset[mSize] = mBuf.size() + mBufPos;

        if (mDelimiter == 0){
            // Without a delimiter the compared bytes begin at the start tag itself.
            mEncodingOffset[mSize] = mStartTagOffset[mSize];
        }
    }

    public void flushStartTag() throws IOException{
        super.flushStartTag();
        // Nested elements also flush start tags here; the zero check keeps only the first one
        // after markElement, the element's own, as the value start.
        if (mDelimiter != 0 && mEncodingOffset[mSize]==0){
            mEncodingOffset[mSize] = mBuf.size() + mBufPos;
        }
    }

    public void endTag(String name) throws IOException{
        // Taken before the tag is written, so the value length excludes the end tag; nested end
        // tags are overwritten by the element's own, which comes last.
        mLastEndTagOffset =  mBuf.size() + mBufPos;
        super.endTag(name);
    }

    /**
     * An element written without a delimiter as an empty element (a BOOLEAN or ENUMERATED value)
     * has no end tag, so its encoding ends after this tag.
     */
    public void emptyElement(String tag) throws IOException {
        super.emptyElement(tag);
        // Taken after the tag is written, so the empty tag itself counts as the element's value.
        mLastEndTagOffset = mBuf.size() + mBufPos;
    }

    public void flush() throws IOException{
        // Runs before the buffer is copied, so the copy includes whatever the parent flush writes
        // out.
        super.flush();
        mEncodings = mBuf.toByteArray();
        int []order = new int [mSize];
        for (int i = 0; i < mSize; i++) order [i] = i;

        // Only the index array is permuted; the buffered bytes and offset arrays stay in place.
        sortEncodings (order);

        for (int i = 0; i < mSize; i ++) {
            flush (order [i]);
        }

    }

    public void flush (int i) throws IOException
    {
        // For the last element, i + 1 reads the sentinel slot filled by the final markElement.
        int start = mStartTagOffset [i];
        int end = mStartTagOffset [i + 1];
        mTarget.write (mEncodings, start, end - start);
    }

    void sortEncodings (int []order) throws IOException
    {
        int n = order.length;
        int h = 1, incr;

        // Shell sort with gaps taken from a Fibonacci-like sequence
        for (incr = 2; incr <= n; incr += h)
            h += incr;

        // The gaps shrink back down the sequence built above. For example, with n = 5 the setup
        // ends at h = 8, incr = 13, and the loop then yields gaps 3 and 1 before h reaches 0.
        while ((h -= incr -= h) != 0)
        {
            for (int j = h, i, y; j < n; j++ )
            {
                y = order[i = j];
                while (i >= h && cmpEncodings(order[i - h], y) > 0) 
                {
                   order[i]= order[i - h];
                   i -= h;
                }

                if (j != i) order [i] = y;
            }
        }
    }

    class ByteIterator
    {
        private InputStream reader;
        private int bytesToRead;
        private int mLastOctet;
        private int curOctet;
        private int bound;

		/**
		 * Positions the iterator over element i's value bytes only, not its start tag.
		 */
		void begin (int i)
        {
           curOctet = mEncodingOffset [i];
            bound = mLastOctet = curOctet + mEncodingLength [i];
		}

        int next () throws EncoderException
        {
            for (;;)
            {
                // When a reader is attached, up to bytesToRead bytes come from it before any
                // buffered bytes, and it is closed once the count reaches zero; an early end of
                // stream is wrapped as an EncoderException.
                if (reader != null)
                {
                    try
                    {
                        if(bytesToRead <= 0)
                        {
                            try
                            {
                                reader.close();
                            }
                            finally
                            {
                                reader = null;
                            }
                        }
                        else
                        {
                            --bytesToRead;
                            int c = reader.read();
                            if(c == -1)
                                throw new EOFException();
                            return c;
                        }
                    }
                    catch (IOException e)
                    {
                        throw EncoderException.wrapException(e);
                    }

                }

                if(curOctet < bound)
                    return 0xFF & mEncodings[curOctet++];
            }
        }

        void terminate() throws EncoderException
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    throw  EncoderException.wrapException(e);
                }
                finally
                {
                    reader = null;
                }
            }
        }
    }

private int mIterator = 0;

ByteIterator byteIterator(int i)
{
    if(mIterators == null)
        mIterators = new ByteIterator[2]; // careful, that value MUST be power of 2!!!

    if(mIterators[mIterator] == null)
        mIterators[mIterator] = new ByteIterator();
    ByteIterator t = mIterators[mIterator];
    t.begin(i);

    // Toggles between slots 0 and 1, so each call reuses the iterator handed out two calls earlier
    // and two can be live at once.
    mIterator = ++mIterator & 1;
    return t;
}

private ByteIterator[] mIterators;

    int cmpEncodings (int ind1, int ind2) throws IOException
    {
        int result = 0;
        int len = mEncodingLength [ind1];
        int len2 = mEncodingLength [ind2];

        // on a common prefix the shorter encoding goes first
        if (len < len2)
            result = -1;
        else if (len > len2) {
            result = 1;
            // Limits the byte loop to the shorter encoding.
            len = len2;
        }

        int off1 = mEncodingOffset [ind1];
        int off2 = mEncodingOffset [ind2];

        for (int k = 0; k < len; k++) {
            // Masking compares bytes as unsigned, so 0xC3 sorts after 0x41 instead of counting as
            // negative.
            int i = mEncodings [off1++] & 0xFF;
            int j = mEncodings [off2++] & 0xFF;

            if(j != i)
                return (i < j)? -1 : 1;
        }

        // Reached only when the shorter value is a prefix of the longer one or both are equal. For
        // example, "b" against "ab" first sets -1 from the lengths, but the first bytes differ,
        // 0x62 against 0x61, so the loop returns 1.
        return result;
    }
}

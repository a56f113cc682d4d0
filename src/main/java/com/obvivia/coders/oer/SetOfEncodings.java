package com.obvivia.coders.oer;

import com.obvivia.coders.EncoderException;
import com.obvivia.coders.OutputBitStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** 
 * The class containing list of encodings for elements of a SET OF type.
 * Used internally by the library.
 * It's an {@link OutputBitStream OutputBitStream} that is used for
 * calculating encodings of elements of SET OF type
 * 
 */
public class SetOfEncodings extends OutputBitStream {
    /**
     * mOffset[i] is the end offset in mBuf of element i, and mOffset[0] stays 0. Element i
     * therefore spans mOffset[i-1] to mOffset[i].
     */
    protected int[] mOffset;
    protected int mSize;
    protected OutputBitStream mSink;
    private final ByteArrayOutputStream mBuf;    
    private byte[] mBuffer;

    /** Creates encodings storage.
     *  \param sink <code>OutputBitStream</code> reference for flushing encodings
     *    after ordering.
     *  \param n maximum number of encodings.
    */
    public SetOfEncodings(OutputBitStream sink, int n)
    {
        mSink = sink;
        // There is one slot per element plus the leading 0, so markElement may be called at most n
        // times.
        mOffset = new int[n + 1];
        mSize = 0;
        mBuf = new ByteArrayOutputStream();
        open(mBuf);
    }

    /** Marks the end of the current element's encoding.
     */
    public void markElement() throws IOException {
        // Flushes pending output into mBuf so that its size is the true end of this element.
        flush();
        mOffset[++mSize] = mBuf.size();
    }

    /**
     * Writes the marked elements to the sink in ascending encoding order. Bytes written after the
     * last markElement are not sent.
     */
    public void flushEncodings()
        throws EncoderException, IOException {
        mBuffer = mBuf.toByteArray();
        int[] idx = new int[mSize];

        for (int i = 0; i < mSize; ++i) {
            idx[i] = i + 1;
        }
        sortEncodings(idx);
        for (int i = 0; i < mSize; ++i) {
            flushEncoding(idx[i]);
        }
    }

    public void flushEncoding(int number)
            throws EncoderException, IOException {
        int e = mOffset[number];
        int s = mOffset[number - 1];
        mSink.write(mBuffer, s, e-s);
    }

    /**
     * Shell sort over element numbers, with gaps from a Fibonacci-like sequence. For n = 5 the
     * gaps are 3 then 1, and the final gap of 1 leaves the array fully sorted. For n of 0 or 1 no
     * pass runs. Equal encodings are identical bytes, so their relative order does not change the
     * output.
     */
    void sortEncodings(int[] idx)
            throws EncoderException{
        int n = idx.length;                // Number of elements to sort.
        int h, i, j, k;
        int t;

        // Compute the gaps as a Fibonacci-like sequence exceeding n.

        for (k = 2, h = 1; k <= n; k += h)
            h += k;
        // Loop to sort elements, stepping back through the gap sequence.
        while ((h -= k -= h) != 0) {
            // Loop to compare elements h positions apart.
            for (i=h; i<n; i++) {
                t = idx[i];
                // Loop to move elements h apart.
                for (j=i; (j>=h) && (cmpEncodings(idx[j-h], t)>0) ; j-=h)
                    idx[j] = idx[j-h];
                if (i!=j)
                    idx[j] = t;
            }
        }
    }

    /**
     * Octets are compared unsigned over the shorter length, and the first difference decides.
     * Length decides only when one encoding is a prefix of the other. So {0x01, 0xFF} precedes
     * {0x02}.
     */
    int cmpEncodings(int number1, int number2)
        throws EncoderException {
        // compares lexicographically taking the length into account: shorter
        // encodings precede longer
        // for identical encodings return 0
        int retval = 0;
        int len1 = mOffset[number1] - mOffset[number1 - 1];
        int len2 = mOffset[number2] - mOffset[number2 - 1];
        if (len1 < len2) {
            retval = -1;
        } else {
            if (len1 > len2) {
                retval = 1;
            }
            len1 = len2;
        }
        // compare element by element for number of octets that
        // is the least one of the two encodings
        int offs1   = mOffset[number1 - 1];
        int offs2   = mOffset[number2 - 1];
        for (int i = 0; i < len1; i++) {
            // Masking makes octets compare unsigned, so 0x80 sorts after 0x7F.
            int c1 = 0xFF & mBuffer[offs1++];
            int c2 = 0xFF & mBuffer[offs2++];
            if (c1 != c2) {
                return (c1 < c2) ? -1 : 1;
            }
        }
        return retval;
    }
}

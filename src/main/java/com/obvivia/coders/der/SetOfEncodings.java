/*
 * Collects the encodings of a set's elements in a reverse output stream, records where each
 * element ends, and on flush writes them to the sink one at a time in sorted order. Writes fill
 * node buffers back to front, and mTotal starts at capacity and grows by each new node's capacity,
 * so mTotal - sp is the count of octets written so far. Callers write one element and then call
 * markElement, for at most arrLen elements, and finally call flush. flush calls list2Buffer, sorts
 * element references with cmpEncodings and copies each element out of mBuffer.
 */
package com.obvivia.coders.der;

import com.obvivia.coders.EncoderException;
import com.obvivia.coders.ber.OSSRevOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An output stream helper designed to put set of items in canonical form.  It
 * contains its own internal sort mechanism, as well as utilities to compare
 * one element encoding to another.
 *
 */

public class SetOfEncodings extends OSSRevOutputStream {

    /**
     * Holds which of the two cached iterators byteIterator hands out next, 0 or 1.
     */
    private int mIterator = 0;
    private ByteIterator[] mIterators;

    /**
     * mOffset[k] is the octet count at the moment element k was marked. mOffset[0] stays 0, so
     * element k spans mOffset[k] - mOffset[k - 1] octets. mSize counts the marked elements.
     */
    protected int mOffset[];
    protected int mSize, mTotal;

    public SetOfEncodings(OSSRevOutputStream output, int arrLen) {
        super(output);
        mTotal = capacity;
        mOffset = new int[arrLen + 1];
        mSize = 0;
    }

    // writes also keep mTotal in step with the allocated capacity

    @Override
    public void write(int octet) {
        // When the top node is full, a new node is added and its capacity is counted into mTotal
        // before the octet goes into the next lower slot.
        if (sp < 1) {
            mTop = mTop.insert(increment);
            nodeCount++;
            sp = mTop.capacity();
            mTotal += sp;
        }

        mTop.element[--sp] = (byte) octet;
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        // Data that does not fit is split from its tail: the current node's free low slots take
        // the last sp octets, each further full node takes the chunk before that, and the head
        // goes in through the copy below. E.g. sp 3, length 10 and new nodes of 4 put the last 3
        // octets in the old node, the 4 before them in one new node, and the first 3 in slots 1 to
        // 3 of the next.
        if (sp < length) {
            if (sp > 0) {
                int useLen = sp;
                length -= useLen;
                System.arraycopy(data, offset + length, mTop.element, 0, useLen);
            }
            int maxLen;
            for (;;) {
                mTop = mTop.insert(increment);
                nodeCount++;
                maxLen = mTop.capacity();
                mTotal += maxLen;

                if (length <= maxLen) {
                    break;
                }
                length -= maxLen;
                System.arraycopy(data, offset + length, mTop.element, 0, maxLen);
            }
            sp = maxLen;
        }

        sp -= length;
        System.arraycopy(data, offset, mTop.element, sp, length);
    }

    /**
     * iterates over the octets of one element encoding
     */

    class ByteIterator {

        private int curOctet, lastOctet, bound;

        /**
         * Points the iterator at element offset, from capacity - mOffset[offset] up to, but not
         * including, capacity - mOffset[offset - 1].
         */
        void begin(int offset) {
            curOctet = capacity - mOffset[offset];
            lastOctet = capacity - mOffset[offset - 1];
            bound = lastOctet;
        }

        /**
         * Returns octets as 0 to 255, and -1 at the element's end. A pending reader is drained
         * first for bytesToRead octets and then closed. An early end of stream or any IOException
         * becomes an EncoderException.
         */
        int next() throws EncoderException {
            for (;;) {
                if (reader != null) {
                    try {
                        if (bytesToRead <= 0) {
                            try {
                                reader.close();
                            } finally {
                                reader = null;
                            }
                            continue;
                        }
                        --bytesToRead;
                        int ret = reader.read();
                        if (ret == -1) {
                            throw (new EOFException());
                        }
                        return ret;
                    } catch (IOException ee) {
                        throw (EncoderException.wrapException(ee));
                    }
                }
                if (curOctet < bound) {
                    return mBuffer[curOctet++] & 255;
                }
                return -1;
            }
        }
        private InputStream reader;
        private int bytesToRead;

        /**
         * Clears the reader even when close throws.
         */
        void terminate() throws EncoderException {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ee) {
                    throw (EncoderException.wrapException(ee));
                } finally {
                    reader = null;
                }
            }
        }
    }

    // create byte iterator, alternating between two reusable instances

    ByteIterator byteIterator(int offset) {
        // Two instances alternate so that two elements can be walked at once; a third call reuses
        // the instance from two calls back.
        if (mIterators == null) {
            mIterators = new ByteIterator[2];
        }
        if (mIterators[mIterator] == null) {
            mIterators[mIterator] = new ByteIterator();
        }
        ByteIterator retVal = mIterators[mIterator];
        retVal.begin(offset);
        mIterator = (mIterator + 1) & 1;
        return retVal;
    }

    /**
     * reflect an element creation
     */

    public void markElement() {
        // Must be called right after each element is written, since it records the running octet
        // count as that element's end.
        mOffset[++mSize] = mTotal - sp;
    }

    /**
     * compares two encoded values
     */

    int cmpEncodings(int ref1, int ref2) throws EncoderException {
        // The first differing octet, compared unsigned, decides; if one encoding is a prefix of
        // the other, the longer one is greater. E.g. 02 01 05 is less than 02 01 05 00 and greater
        // than 02 01 04. Element k is read from mBuffer starting at index mTotal - mOffset[k].
        int retVal = 0,
                a = mOffset[ref1] - mOffset[ref1 - 1],
                b = mOffset[ref2] - mOffset[ref2 - 1];

        if (a < b) {
            retVal = -1;
        } else if (a > b) {
            retVal = 1;
            a = b;
        }

        int t = mTotal - mOffset[ref1],
                u = mTotal - mOffset[ref2];
        for (int i = 0; i < a; ++i) {
            int c = mBuffer[t++] & 255;
            int d = mBuffer[u++] & 255;

            if (c != d) {
                return c < d ? -1 : 1;
            }
        }
        return retVal;
    }

    @Override
    public void flush() throws EncoderException {
        // References are 1-based to match mOffset, whose slot 0 marks the start. With no marked
        // elements, nothing is written.
        int[] ref = new int[mSize];
        for (int i = 0; i < mSize; ++i) {
            ref[i] = i + 1;
        }
        list2Buffer();
        // list2Buffer must run before sorting, because cmpEncodings and flush(int) read octets
        // from mBuffer.
        sortEncodings(ref);
        for (int i = 0; i < mSize; ++i) {
            flush(ref[i]);
        }
    }

    public void flush(int offset) throws EncoderException {

        // Copies the octets of element offset from mBuffer to mSink in their written order.
        int tellE = mOffset[offset];
        int tellA = mOffset[offset - 1];
        mSink.write(mBuffer, mTotal - tellE, tellE - tellA);
    }

    // shell sort with Fibonacci gaps
    void sortEncodings(int[] refs) throws EncoderException {

        // Steps down the Fibonacci gaps in the same way as DerCoder.sortComponents. An entry moves
        // forward while the one before it compares smaller, so refs ends with the greatest
        // encoding first, and flush passes them to mSink in that order.
        int len = refs.length,
                inc = 1,
                next;

        for (next = 2; next <= len; next += inc) {
            inc += next;
        }
        while (true) {
            next -= inc;
            inc -= next;
            if (inc == 0) {
                break;
            }
            for (int i = inc; i < len; i++) {
                int asc = i,
                        asc_ref = refs[i];
                while (asc >= inc
                        && cmpEncodings(refs[asc - inc], asc_ref) < 0) {
                    refs[asc] = refs[asc - inc];
                    asc -= inc;
                }
                if (i != asc) {
                    refs[asc] = asc_ref;
                }
            }
        }
    }
}

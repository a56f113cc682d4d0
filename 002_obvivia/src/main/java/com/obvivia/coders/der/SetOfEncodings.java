/*
 * Collects several element encodings in the reverse buffer inherited from OSSRevOutputStream, then
 * writes them to the sink ordered by their bytes. Each markElement call closes the element written
 * since the previous mark: mOffset keeps the buffer position and mStorageCount the ByteStorage
 * count, so element e lies between marks e-1 and e. flush() sorts the indexes 1..mSize with
 * sortEncodings, which ranks pairs with cmpEncodings, then writes each element and moves its
 * storage entries to the sink. Comparisons read buffer bytes directly, or go through two pooled
 * ByteIterators when either element holds stored content.
 */
package com.obvivia.coders.der;

import com.obvivia.asn1.ByteStorage;
import com.obvivia.coders.ber.OSSRevOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class SetOfEncodings
    extends OSSRevOutputStream
{
    /**
     * Mark positions taken as capacity - sp. Slot 0 stays 0 as the base and slot e ends element e,
     * so count+1 slots hold at most count marks.
     */
    protected int mOffset[];
    /**
     * mStorage.size() at each mark, parallel to mOffset: entries from mStorageCount[e-1] up to
     * mStorageCount[e] belong to element e. It stays null until a mark sees mStorage.
     */
    protected int mStorageCount[];

    protected int mSize;
    /**
     * Slot (0 or 1) of mIterators that the next byteIterator call hands out.
     */
    private int mIterator = 0;
    private ByteIterator mIterators[];

    public SetOfEncodings(OSSRevOutputStream aSink, int count)
    {
        super(aSink);
        mOffset = new int[count+1];
        mSize = 0;
    }

    /**
     * Hands out the two pooled iterators in turn, so cmpEncodings can walk two elements at once
     * without allocating. A third call would restart the iterator returned two calls earlier.
     */
    ByteIterator byteIterator(int index)
    {
        if (mIterators==null)
            mIterators = new ByteIterator[2];
        if (mIterators[mIterator]==null)
            mIterators[mIterator]=new ByteIterator();

        ByteIterator it = mIterators[mIterator];
        it.begin(index);
        mIterator = (mIterator+1)&1;
        return it;
    }

    int cmpEncodings(int e1, int e2)
        throws IOException
    {
        int result = 0;
        // Stored content lies outside mBuffer, so such elements are streamed through iterators
        // instead of being compared in place.
        if (hasByteStorage(e1) || hasByteStorage(e2))
        {     
            ByteIterator i1 = null, i2 = null;
            try {
                i1 = byteIterator(e1);
                i2 = byteIterator(e2);
                int o1,o2;
                for(;;)
                {
                    // next() returns -1 after the last byte, which is below any octet, so an
                    // element that is a prefix of the other sorts first.
                    if((o1 = i1.next()) != (o2 = i2.next()))
                    {
                        return o1 < o2 ? -1 : 1;
                    }
                    if (o1 == -1)
                        break;
                }
            }finally {
                // Runs on the early return too, closing any storage reader left open; close errors
                // are dropped so they cannot replace the result.
                if (i1!=null) try { i1.terminate(); } catch (Exception ignore){}
                if (i2!=null) try { i2.terminate(); } catch (Exception ignore){}
            }       
            return result;
        }
        
        // The length order is kept as the fallback result, and l1 becomes the shorter length so
        // the loop compares only the common prefix. With lengths 3 and 4 and equal first 3 bytes,
        // the result is -1.
        int l1 = mOffset[e1]-mOffset[e1-1], l2 = mOffset[e2]-mOffset[e2-1];
        if (l1 < l2)
            result = -1;
        else if (l1 > l2)
        {
            result = 1;
            l1 = l2;
        }

        int p1 = capacity - mOffset[e1];
        int p2 = capacity - mOffset[e2];
        for (int i = 0; i < l1; i++)
        {
            // &255 compares octets as unsigned, so 0x80 ranks above 0x7F.
            int o1 = mBuffer[p1++]&255;
            int o2 = mBuffer[p2++]&255;
            if (o1 != o2)
            {
                return o1 < o2 ? -1 : 1;
            }
        }
        return result;
    }


    public void flush()
        throws IOException
    {
        // Element indexes start at 1 because slot 0 of mOffset is the base. sortEncodings leaves
        // the greatest encoding first, and the elements are written in that order.
        int namedEntries[] = new int[mSize];
        for(int i = 0; i < namedEntries.length; i++)
            namedEntries[i] = i + 1;

        sortEncodings(namedEntries);
        for(int i = 0; i < namedEntries.length; i++)
        {
            flush(namedEntries[i]);
        }
    }

    /**
     * Moves each of the element's storage entries to the sink, with its position made relative by
     * subtracting the element's start mark, and nulls its mStorage slot. It then writes the
     * last-first buffered bytes starting at capacity-last.
     */
    public void flush(int namedEntry)
        throws IOException 
    {
        int last = mOffset[namedEntry], first = mOffset[namedEntry - 1];
        if (hasByteStorage(namedEntry))
        {
            int end = mStorageCount[namedEntry];
            int start = mStorageCount[namedEntry - 1];
            for(int i = start; i<end; i++)
            {
                OSSRevOutputStream.StorageEntry entry = 
                    (OSSRevOutputStream.StorageEntry)mStorage.elementAt(i);
                mStorage.setElementAt(null,i);
                entry.setPos(entry.getPos() - first);
                ((OSSRevOutputStream)mSink).mergeStorageEntry(entry);
            }
        }
        mSink.write(mBuffer, capacity-last, last - first);
    }

    boolean hasByteStorage(int e)
    {
        return mStorageCount!=null && (mStorageCount[e]-mStorageCount[e-1])>0;
    }

    /**
     * Must follow the element's bytes. A mark past the count given to the constructor falls
     * outside mOffset.
     */
    public void markElement()
    {
        mOffset[++mSize] = capacity-sp;
        if (mStorage!=null)
        {
            if (mStorageCount==null)
            {
                // Earlier slots stay 0, which matches those marks, since mStorage was still null
                // when they were taken.
                mStorageCount = new int[mOffset.length];
            }
            mStorageCount[mSize] = mStorage.size();
        }
    }

    public void reset()
    {
        super.reset();
        mStorageCount = null;
    }

    // Shell sort of the element indexes by their encodings, with gaps taken
    // from a Fibonacci-like sequence.
    void sortEncodings(int namedEntries[])
        throws java.io.IOException
    {
        // h and i grow as consecutive Fibonacci-like terms until i exceeds n, and each while test
        // steps both back one term. For n = 10 this stops at h = 8, i = 13 and gives gaps 3 then
        // 1. For n of 0 or 1 the first step yields 0, so no pass runs.
        int n = namedEntries.length;
        int h = 1;
        int i;
        for(i = 2; i <= n; i += h)
            h += i;
        while((h -= i -= h) != 0)
        {
            int m = h;
            // Gapped insertion: entries that compare below ne move h slots right, so the order
            // ends up descending.
            while(m < n)
            {
                int j = m;
                int ne = namedEntries[m];
                do
                {
                    if(j < h)
                        break;
                    int k = j - h;
                    if(cmpEncodings(namedEntries[k], ne) >= 0)
                        break;
                    namedEntries[j] = namedEntries[k];
                    j = k;
                } while(true);
                if(m != j)
                    namedEntries[j] = ne;
                m++;
            }
        }
    }

    /**
     * Yields one element's octets in order, merging buffer bytes with its stored content. Buffer
     * bytes run up to the next entry's position, then that entry's reader supplies getSize()
     * bytes, until the element's end, after which next() returns -1.
     */
    class ByteIterator
    {
        private int bytesToRead;
        /**
         * bound is where buffer reading pauses for the current entry, or lastOctet, the element's
         * end, once no entries remain.
         */
        private int lastOctet, curOctet, bound;
        /**
         * curEntry counts down to lastEntry, so the element's entries are taken from the highest
         * mStorage index to the lowest.
         */
        private int lastEntry, curEntry;
        private InputStream reader;
        private OSSRevOutputStream.StorageEntry entry;

        void begin(int e)
        {            
            curOctet = capacity - mOffset[e];
            lastOctet = capacity - mOffset[e - 1];
            if (hasByteStorage(e))
            {
                curEntry = mStorageCount[e];
                lastEntry = mStorageCount[e - 1];
                nextEntry();
            }
            else
            {
                bound = lastOctet;
                entry = null;
            }                  
        }
                
        int next()
            throws IOException
        {
            for(;;)
            {
                if (reader != null)
                {
                    if (bytesToRead > 0)
                    {
                        bytesToRead--;
                        int o = reader.read();
                        // A reader that ends before its declared size is an error rather than the
                        // end of the element.
                        if (o == -1)
                        {
                            throw new EOFException();
                        }
                        return o;
                    }
                    try
                    {
                        // Reader used up: close it and move to the next entry. reader is cleared
                        // even if close fails.
                        reader.close();
                        nextEntry();
                    }finally{
                        reader = null;
                    }
                }
                else
                {
                    if(curOctet < bound)
                    {
                        return SetOfEncodings.this.mBuffer[curOctet++]&255;
                    }
                    if (entry == null)
                    {
                        break;
                    }
                    ByteStorage s = entry.getRef();
                    bytesToRead = (int)s.getSize();
                    reader = s.getReader();
                }
            }
            return -1;
        }

        protected void nextEntry()
        {
            if (curEntry > lastEntry)
            {
                entry = (OSSRevOutputStream.StorageEntry)mStorage.elementAt(--curEntry);
                // The entry's content is read once buffer reading reaches index capacity -
                // getPos().
                bound = capacity - entry.getPos();
            }
            else 
            {
                entry = null;
                bound = lastOctet;
            }
        }

        /**
         * Closes a reader left open when a comparison stopped partway through an entry.
         */
        void terminate()
            throws IOException
        {
            if (reader!=null)
            {
                try 
                {
                    reader.close();
                }finally
                {
                    reader=null;
                }
            }
        }
    }

}

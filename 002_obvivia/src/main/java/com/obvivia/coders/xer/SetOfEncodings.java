/*
 * Collects the encodings of SET OF elements in memory and then writes them to a target writer in
 * sorted order. Output goes to an internal byte buffer. After each element, markElement records
 * where the element started and which span serves as its sort key, while flushStartTag and endTag
 * supply the key's bounds. flush takes a snapshot of the buffer, shell-sorts the element indices
 * with cmpEncodings and copies each element's bytes to the target. A key may include external
 * ByteStorage contents, which ByteIterator reads in place.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.ByteStorage;
import com.obvivia.asn1.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 *
 * SetOfEncodings is used to store and sort SET OF encodings before they
 * get flushed to the output stream.
 *
 */

public class SetOfEncodings extends XerWriter {
    /**
     * For element i, the bytes from mStartTagOffset[i] to mStartTagOffset[i+1] are written out,
     * while the mEncodingLength[i] bytes starting at mEncodingOffset[i] are compared.
     */
    protected int            []        mStartTagOffset;
    protected int            []        mEncodingOffset;
    protected int            []        mEncodingLength;
    protected XerWriter               mTarget;
    protected ByteArrayOutputStream   mBuf;
    protected byte           []        mEncodings;
    protected String                   mDelimiter;
    protected int                      mLastEndTagOffset;
    /**
     * StorageEntry items whose contents belong at their recorded buffer position. mStorageCount[i]
     * is the entry count when element i began, so entries mStorageCount[i] up to
     * mStorageCount[i+1] belong to element i.
     */
    protected Vector                           mStorage;
    protected int            []            mStorageCount;
    protected int                 mSize;

    public SetOfEncodings(XerWriter target, int size, String delimiter) {
        super(new ByteArrayOutputStream());
        mBuf             = (ByteArrayOutputStream)mSink;
        // Has one more slot than size, because markElement stores the start of the following
        // element and flush(int) reads index+1.
        mStartTagOffset  = new int[size + 1];
        mEncodingOffset  = new int[size + 1];
        mEncodingLength  = new int[size];
        mLastEndTagOffset = 0;
        mTarget          = target;
        mDelimiter       = delimiter;
        mSize            = 0;
    }
   
    private ByteIterator   []   mIterators;
    private int                 mIterator = 0;

    /**
     * Two iterators are reused in turn, which is enough because cmpEncodings holds two at once;
     * the index toggles 0, 1, 0 through the & 1.
     */
    ByteIterator byteIterator(int entry) {
        if (mIterators == null) mIterators = new ByteIterator[2];
        if (mIterators[mIterator] == null)
				mIterators[mIterator] = new ByteIterator();
        ByteIterator result = mIterators[mIterator];
        result.begin(entry);
        mIterator = (mIterator + 1) & 0x1;
        return result;
    }

    int cmpEncodings(int enc1, int enc2) throws IOException {
        if (hasByteStorage(enc1) || hasByteStorage(enc2)) {
            ByteIterator bi1 = null;
            ByteIterator bi2 = null;

            try {
                int o1;
                int o2;

                bi1 = byteIterator(enc1);
                bi2 = byteIterator(enc2);

                // Bytes are 0 to 255 and the end is -1, so a key that is a prefix of the other
                // sorts first. The loop ends only when both sides reach -1 together.
                do {
                    if ((o1 = bi1.next()) != (o2 = bi2.next()))
							return o1 < o2 ? -1 : 1;
                } while(o1 != -1);
                
                return 0;
            } finally {
                if (bi1 != null) try { bi1.terminate(); } catch(Exception ex) {}
                if (bi2 != null) try { bi2.terminate(); } catch(Exception ex) {}
            }
        } else {
            int len1, len2, next1, next2, o1, o2;
            int result = 0;

            // Compares the common prefix as unsigned bytes, and if it matches, the shorter key is
            // smaller. For example, with keys 61 62 and 61 62 63, result becomes -1 and len1 stays
            // 2; both bytes match, so -1 is returned.
            if ((len1 = mEncodingLength[enc1]) <
		        (len2 = mEncodingLength[enc2])) {
                result = -1;
            } else if (len1 > len2) {
                result = 1;
                len1 = len2;
            }

            next1 = mEncodingOffset[enc1];
            next2 = mEncodingOffset[enc2];

            for (int i = 0; i < len1; i++)
                if ((o1 = mEncodings[next1++] & 0xFF) !=
		            (o2 = mEncodings[next2++] & 0xFF))
					return (o1 < o2) ? -1 : 1;

            return result;
        }
    }

    public void endTag(String name) throws IOException {
        // Records the offset before the end tag is written, so the key excludes the closing tag.
        // The offset uses the same mBuf.size() + mBufPos measure as every other recorded offset.
        mLastEndTagOffset = mBuf.size() + mBufPos;
        super.endTag(name);
    }
    
    public void flush() throws IOException { 	
		super.flush(); 	
    	// super.flush must run first so that pending bytes reach mBuf before the snapshot is
    	// taken.
    	mEncodings = mBuf.toByteArray(); 	

    	int    []   indices = new int[mSize]; 	
    	for (int i = 0; i < mSize; i++) 	
	    	indices[i] = i; 	
    	sortEncodings(indices); 	
    	for (int i = 0; i < mSize; i++) 	
	    	flush(indices[i]); 	
    } 
    
    public void flush(int index) throws IOException {
    	// Writes the whole element, from its start tag up to the next element's start, not just
    	// its key.
    	int start = mStartTagOffset[index];
		int end = mStartTagOffset[index+1];
		
		if (!hasByteStorage(index))
			mTarget.write(mEncodings,start, end-start);
		else
		{
			mTarget.write(mEncodings,start, end-start);
		}
		
	}
    
    public void flushStartTag() throws IOException { 	
		super.flushStartTag(); 	
		// Only the first start tag flushed after markElement sets the offset, because later ones
		// find it non-zero.
		if (mDelimiter != null && mEncodingOffset[mSize] == 0) 	
	    	mEncodingOffset[mSize] = mBuf.size() + mBufPos; 
    }

    boolean hasByteStorage(int index) {
        return mStorageCount != null &&
               mStorageCount[index + 1] - mStorageCount[index] > 0;
    }

    public void markElement() {
        if (mEncodingOffset[mSize] != 0 || mDelimiter == null)
			mEncodingLength[mSize] = mLastEndTagOffset - mEncodingOffset[mSize];
        mStartTagOffset[++mSize] = mBuf.size() + mBufPos;
        if (mDelimiter == null)
			mEncodingOffset[mSize] = mStartTagOffset[mSize];
        if (mStorage != null) {
            if (mStorageCount == null)
				mStorageCount = new int[mStartTagOffset.length];
            mStorageCount[mSize] = mStorage.size();
        }
    }
    
    void sortEncodings( int [] array ) throws IOException {
			int size = array.length;
			int gap = 1;
			int next;

			// shell sort: grow a pair of Fibonacci numbers past the size,
			// then step it back down, each step giving the next smaller gap
			for (next = 2; next <= size; next += gap)
				gap += next;
			// For size 5, setup leaves gap 8 and next 13. The passes then give next 5 and gap 3,
			// next 2 and gap 1, and finally gap 0, so the gaps used are 3 and 1.
			while ((gap -= next -= gap) != 0) {
				for (int i = gap; i < size; i++) {
					int val = array[i];
					int j = i;

					while (j >= gap && cmpEncodings(array[j - gap], val) > 0) {
						array[j] = array[j - gap];
						j -= gap;
					}
					if (j != i) array[j] = val;
				}
			}
    }
    
    /**
     * Yields an element's key bytes with storage contents spliced in. It returns buffer bytes up
     * to each entry's position, then that storage's full reported size, and -1 at the end.
     */
    class ByteIterator {
    	private int curOctet;
        private int lastOctet;
        private int curEntry;
        private int lastEntry;
        private int bound;

        private StorageEntry entry;
        private InputStream reader;
        private int bytesToRead;

        void begin(int index) {
            curOctet = mEncodingOffset[index];
            lastOctet = curOctet + mEncodingLength[index];
            if (hasByteStorage(index)) {
                curEntry = mStorageCount[index];
                lastEntry = mStorageCount[index + 1];
                nextEntry();
            } else {
                bound = lastOctet;
                entry = null;
            }
        }

        int next() throws IOException {
            while(true) {
                if (reader != null) {
                    // Storage that ends before its reported size throws EOFException instead of
                    // yielding a short key.
                    if (bytesToRead > 0) {
                        bytesToRead--;
                        int val = reader.read();

                        if (val != -1) return val;
                        throw new EOFException();
                    } else try {
                        // Once the storage is drained, its reader is closed and the next entry's
                        // position, or the key end, becomes the bound.
                        reader.close();
                        nextEntry();
                    } finally { reader = null; }
                } else if (curOctet < bound)
					return mEncodings[curOctet++] & 0xFF;
                else if (entry == null)
					return -1;
                else {
                    ByteStorage storage = entry.getRef();
                    bytesToRead = (int)storage.getSize();
                    reader = storage.getReader();
                }
            }
        }

        protected void nextEntry() {
            if (curEntry < lastEntry) {
                entry = (StorageEntry)mStorage.elementAt(curEntry);
                bound = entry.getPos();
                curEntry++;
            } else {
                entry = null;
                bound = lastOctet;
            }
        }

        /**
         * Closes a reader that was left open when a comparison returned in the middle of an entry.
         */
        void terminate() throws IOException {
            if (reader != null)
				try { reader.close(); } finally { reader = null; }
        }
    }
    
    /**
     * Describes ByteStorage content placed at mPos in the buffer, with a start offset, a length,
     * and a flag that decides whether delete frees the storage.
     */
    public static final 
		class StorageEntry {
			private int        mPos;
			private ByteStorage       mRef;
			private int        mOffset;
			private long              mLen;
			private boolean           mDelete;
	
			StorageEntry(ByteStorage ref, int offs, long len,
					 int pos, boolean delet) {
			mRef  	= ref;
			mOffset = offs;
			mLen 	= len;
			mPos 	= pos;
			mDelete = delet;	
		}
		
		public void delete() {
			// The reference is cleared even if deallocate throws, so a second call does nothing.
			if (mDelete && mRef != null)
				try { mRef.deallocate(); } finally { mRef = null; }
		}
		public void flush(OutputStream out) throws IOException {
			getLength();
			// A negative length is replaced by the storage's full size.
			if (mLen < 0L)
				mLen = mRef.getSize();

			InputStream  in = null;

			try {
				in = mRef.getReader();
				// Skips mOffset bytes and then copies mLen bytes one at a time; storage that runs
				// out first throws EOFException.
				if (mOffset > 0)
					for (int i = 0; i < mOffset; i++)
						if (in.read() == -1) throw new EOFException();

				for (int i = 0; i < mLen; i++) {
					int b = in.read();
					if (b == -1) throw new EOFException();
					out.write(b);
				}
			} catch(StorageException ex) {
				// A StorageException is rethrown as an IOException, and the reader is closed on
				// every path.
				throw new IOException(ex.toString());
			} finally { if (in != null) in.close(); }
		}

		public long getLength() { return mLen; }
	
		public int getOffset() { return mOffset;}
	
		public int getPos() { return mPos; }
	
		public ByteStorage getRef() { return mRef; }
	
		public boolean needDelete() { return mDelete; }
	
		public void setPos(int pos) {
			mPos = pos;
		}
	}
}

/* vim:set ts=4 sw=4: */

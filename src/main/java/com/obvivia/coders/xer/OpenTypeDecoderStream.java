/*
 * Wraps an XerReader and records the bytes read through it, so the raw text just consumed can be
 * fetched afterwards with getSavedBytes. When the wrapped reader's underlying stream supports
 * mark, that stream is marked at construction and only a byte count is kept; getSavedBytes rewinds
 * to the mark and reads that many bytes again. Otherwise each byte that passes through is copied
 * into an in-memory buffer. reset starts a new capture from the current position.
 */
package com.obvivia.coders.xer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class OpenTypeDecoderStream extends XerReader {

	protected XerReader mStream;
	protected ByteArrayOutputStream mBuf;
	int mCount;
	boolean markNotSupported;
	
	public OpenTypeDecoderStream(XerReader r)
	{	
		super(null);
		
		mStream = r;
		
		// A null underlying stream is treated like one without mark support, so the copying buffer
		// is used instead.
		markNotSupported = (mStream.mIn == null)? true : !mStream.mIn.markSupported();
		
		if (markNotSupported)
			mBuf = new ByteArrayOutputStream();
		else
			mStream.mIn.mark(Integer.MAX_VALUE);
			
		mCount = 0;
	}
	
	public int read() throws IOException {
		int c = mStream.read();
		if (c == -1)
			return c;
		if(markNotSupported)
			mBuf.write(c);
		mCount++;
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int c = mStream.read(b, off, len);
		if (c == -1)
			return c;
		if(markNotSupported)
			mBuf.write(b, off, c);
		mCount+=c;
		return c;
	}

	public long skip(long n) throws IOException {
		if(markNotSupported) {
			byte b[] = new byte[(int)n];
			int c = mStream.read(b);
			if (c <= 0)
				return 0;
			mBuf.write(b, 0, c);
			return c;
		} else {
			long s = mStream.skip(n);
			mCount += s;
			return s;
		}
	}
	
	public byte[] getSavedBytes() throws IOException {
		if (markNotSupported)
			return mBuf.toByteArray();
		byte[] tbuf = new byte[mCount];
		mStream.mIn.reset();
		int remaining = mCount;
		int off = 0;
		while(remaining > 0) {
	        int c = mStream.read(tbuf, off, remaining);
			if (c == -1)
				throw new EOFException();
			remaining -= c;
			off += c;
		}
		return tbuf;
	}
	
	public void reset() {
		if (markNotSupported){
			mBuf.reset();
		} else{
			mStream.mIn.mark(Integer.MAX_VALUE);
			mCount = 0;
		}
	}
	
	public void setMark(){
		return;
	}
    
	public InputStream getStream() {
		return mStream;
	}
}

package com.obvivia.coders.ber;

import com.obvivia.util.UTF8Reader;

import java.io.IOException;

/**
 * Same API as the superclass except that it does not allow chaining to
 * a Reader object; it reads directly from a byte array.
 *
 */
class BerUTF8Reader extends UTF8Reader
{
	private byte         mBuf[]   = null;
	private int          mBytes   = 0;
	private int          mBytesAvailable = 0;
	
	/**
	 * The array is not copied, so later changes to it are visible to reads.
	 */
	BerUTF8Reader(byte[] buf)
	{
		mBuf   = buf;
		mBytes = 0;
		mBytesAvailable = buf.length;
	}
	
	/**
	 * Returns raw bytes 0-255 with no UTF-8 decoding, and -1 once every byte has been read.
	 */
	public final int read() throws IOException
	{
		if (mBytes == mBytesAvailable) return -1;
		//
		// read next byte of the buffer as an unsigned value
		//
		return mBuf[mBytes++] & 0xFF;
	}

	/**
	 * Rewinds to the first byte so the array can be read again.
	 */
	public final void reset()
	{
		mBytes = 0;
	}

}

package com.obvivia.coders.ber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An <code>InputStream</code> which captures and buffers any bytes read.
 * This is a wrapper class used to capture an open type field's
 * encodings so that they may be contained in an <code>Any</code>.
 */
public class CaptureBufferInputStream extends InputStream
{
	/**
	 * The source stream.
	 * The capture buffer will record all bytes read from this stream.
	 */
    public InputStream mSource;    
	/**
	 * The capture buffer.
	 * All bytes read from the source stream are written to the buffer.
	 */
    public AccumulatorOutputStream mBuffer;		
	
	/**
	 * Creates the CaptureBufferInputStream.
	 *
	 * @param source the InputStream to wrap
	 * @param length the initial size of the buffer
	 */
    public CaptureBufferInputStream(InputStream source, int length)
	{
		// length is only the starting capacity; the buffer grows as more bytes are captured.
		mSource = source;
		mBuffer = new AccumulatorOutputStream(length);
	}

	/**
	 * Reads from the stream and inserts the read byte into the capture buffer.
	 * Blocks until input data is available, the end of the stream is detected,
	 * or an exception is thrown.
	 *
	 * @return the next byte of data, or -1 if the end of the stream is reached
	 * @throws IOException because the stream read method does
	 */
    public int read() throws IOException
    {
    	int n = mSource.read();
    	// The end-of-stream marker is never recorded, so the buffer holds data bytes only.
    	if (n != -1)
    		mBuffer.write(n);
    	return n;
    }

	/**
	 * Reads some bytes from the stream and inserts
	 * those bytes into the capture buffer.
	 * Equivalent to <code>read(buf, 0, buf.length)</code>
	 *
	 * @param buf the buffer into which the data is read
	 * @return In unspecified number (<= buf.length)
	 * of bytes actually read or -1 indicating end of stream
	 * @throws IOException because the stream read method does
	 */
    public int read(byte[] buf) throws IOException
    {
    	// This routes through the three-argument read so that the bytes are captured exactly once.
    	return read(buf, 0, buf.length);
	}

	/**
	 * Reads some bytes from the stream and inserts
	 * those bytes into the capture buffer.
	 *
	 * @param buf the buffer into which the data is read
	 * @param off the start offset of the data
	 * @param len the maximum number of bytes to read
	 * @return In unspecified number (<= len)
	 * of bytes actually read or -1 indicating end of stream
	 * @throws IOException because the stream read method does
	 */
    public int read(byte[] buf, int off, int len) throws IOException
	{
		int n = mSource.read(buf, off, len);
    	// Only the bytes actually read are recorded, so a short or zero-length read adds nothing
    	// extra.
    	if (n != -1)
    		mBuffer.write(buf, off, n);
		return n;
	}

	/**
	 * Skips some number of bytes in the stream and inserts
	 * those bytes into the capture buffer.
	 * This provides the same activity as would have happened if
	 * an attempt had been made to read <code>n</code> bytes.
	 *
	 * @param n the number of bytes to read
	 * @return the actual number of bytes skipped
	 * @throws IOException because the stream read method does
	 */    
    public long skip(long n) throws IOException
	{
		// Skipping reads through this stream instead of calling mSource.skip, so skipped bytes are
		// still captured.
		if (null == mOctetBuffer)
			mOctetBuffer = new byte[cOCTET_BUFFER_LENGTH];
		
		long requested = n;
		while (n > 0)
		{
	        // The scratch buffer is reused in chunks of at most 16 bytes. For example, skipping 40
	        // bytes reads 16, 16 and 8.
	        int bytesRead = read(mOctetBuffer, 0, cOCTET_BUFFER_LENGTH <= n ? cOCTET_BUFFER_LENGTH : (int)n);
			// Stops at end of stream, so the result can be less than requested. It is 0 when n is
			// not positive.
			if (bytesRead < 0)
				break;
	        n -= bytesRead;
		}
		return requested-n;
	} 

	private byte[] mOctetBuffer = null;
	static final int cOCTET_BUFFER_LENGTH = 16;

	/**
	 * Implements a byte buffer whose contents can be combined with another array.
	 */    
	static class AccumulatorOutputStream extends ByteArrayOutputStream
	{
		/**
		 * Allocates buffer of the given size.
		 * 
		 * @param size the size of the buffer
		 */
		public AccumulatorOutputStream(int size)
		{
			super(size);
		}

		/**
		 * Convenience method that returns bytes from another array
		 * followed by the accumulator buffer contents.
		 *  
		 * @param buf array holding the leading bytes.
		 * @param offset the start position in the array.
		 * @param outputMaxLength number of bytes to copy from the array.
		 * @return a new array containing the leading bytes and the current buffered contents.
		 */
		public byte[] toByteArray(byte[] buf, int offset, int outputMaxLength)
		{
			// Out-of-range offsets or lengths make System.arraycopy throw. For example, 3 leading
			// bytes plus 5 captured bytes give an 8-byte array.
			byte[] content = new byte[this.count + outputMaxLength];
			System.arraycopy(buf, offset, content, 0, outputMaxLength);
			System.arraycopy(this.buf, 0, content, outputMaxLength, this.count);
			return content;
		}
		
		/**
		 * The data buffer.
		 *
		 * @return A byte array containing the buffer content.
		 */
		public byte[] toByteArray()
		{
			// Only the written count is copied, never the buffer's spare capacity.
			byte[] content = new byte[this.count];
			System.arraycopy(this.buf, 0, content, 0, this.count);
			return content;
		}
	}

}

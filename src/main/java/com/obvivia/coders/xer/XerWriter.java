/*
 * Buffers XML text as UTF-8 bytes in front of an OutputStream sink. startTag only records the tag
 * as pending. The next write of any kind emits the pending tag as an open tag, while an endTag
 * that follows it directly emits it as an empty element instead. The bytes build up in mBuffer and
 * go to the sink when space runs low, when a large byte array arrives, or on flush. Characters are
 * encoded by hand, in up to six bytes each, which is why cMAX_WIDTH sets both the minimum buffer
 * size and the free space checked before each character.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.XERWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

public class XerWriter extends OutputStream implements XERWriter
{
	public XerWriter(OutputStream sink)
	{
		this(sink, 512);
	}


	/**
	 * The buffer must hold at least cMAX_WIDTH bytes, so that one encoded character always fits
	 * after a flush empties it.
	 */
	public XerWriter(OutputStream sink, int bufferSize)
	{
		if (bufferSize < cMAX_WIDTH)
			throw new IllegalArgumentException("Buffer size must be > 6");

		mSink	= sink;
		mBuffer	= new byte[bufferSize];
		mBufPos = 0;
		mBufLen	= bufferSize;
	}


	public void emptyElement(String tag)
		throws IOException
	{
		if (tag == null)
			return;

		write('<');
		write(tag);
		write('/');
		write('>');
	}


	/**
	 * If the tag is still pending, nothing has been written inside it. Clearing mStartTag before
	 * calling emptyElement matters, because otherwise the write('<') call would first emit the
	 * pending open tag. For example, startTag a, startTag b, endTag b, endTag a gives <a><b/></a>.
	 */
	public void endTag(String tag)
		throws IOException
	{
		if (tag == null)
			return;

		if (mStartTag != null)
		{
			mStartTag = null;
			emptyElement(tag);
		}
		else
		{
			write('<');
			write('/');
			write(tag);
			write('>');
		}
	}


	/**
	 * A pending start tag is not written here; it stays held until the next write or endTag.
	 */
	public void flush()
		throws IOException
	{
		if (mBufPos > 0)
			flushBuffer();

		mSink.flush();
	}


	private void flushBuffer()
		throws IOException
	{
		mSink.write(mBuffer, 0, mBufPos);
		mBufPos = 0;
	}


	/**
	 * mStartTag is cleared before writing, because each write call checks it and would otherwise
	 * call this method again without end.
	 */
	public void flushStartTag()
		throws IOException
	{
		String value = mStartTag;
		mStartTag = null;

		write('<');
		write(value);
		write('>');
	}


	/**
	 * A null tag is ignored. A tag that is already pending gains content here, namely this nested
	 * tag, so it is emitted as an open tag before the new one is recorded.
	 */
	public void startTag(String tag)
		throws IOException
	{
		if (tag == null)
			return;

		if (mStartTag != null)
			flushStartTag();

		mStartTag	= tag;
	}


	/**
	 * Stores only the low eight bits of value, as OutputStream requires, and flushes only when the
	 * buffer is completely full.
	 */
	public void write(int value)
		throws IOException
	{
		if (mStartTag != null)
			flushStartTag();

		if (mBufPos >= mBufLen)
			flushBuffer();

		mBuffer[mBufPos++] = (byte)value;
	}


	/**
	 * The tag name and text pass through here, so they come out as UTF-8. Before each character
	 * the buffer is flushed unless cMAX_WIDTH bytes are free. An empty string returns before any
	 * pending start tag is emitted.
	 */
	public void write(String value)
		throws IOException
	{
		int	numChars = value.length();

		if (numChars == 0)
			return;

		if (mStartTag != null)
			flushStartTag();

		for (int i = 0; i < numChars; i++)
		{
			if ((mBufPos + cMAX_WIDTH) > mBufLen)
			{
				flushBuffer();
			}

			// A code point above 0xFFFF takes two chars, so i skips the low surrogate. A lone
			// surrogate comes back as its own value and is rejected below.
			int c = value.codePointAt(i);
			if (c > 0xFFFF)
				i++;

			// 1 byte
			if( c <= 0x007F )
			{
				mBuffer[mBufPos++] = (byte)c;
			}

			// 2 byte
			else if( c <= 0x07FF )
			{
				// The shift count 0006 is an octal literal, equal to six. For example, U+00E9
				// gives 0xC3 0xA9.
				mBuffer[mBufPos++] = (byte)( 0x00C0 | ( c >> 0006 ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | ( c & 0x003F ));
			}

			// 3 byte
			else if( c < 0x000D800 || c > 0x00DFFF && c < 0x00FFFE )
			{
				mBuffer[mBufPos++] = (byte)( 0x00E0 | ( c >> 0x000C ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | (( c >> 0006 ) & 0x3F ));
				// For example, U+20AC gives 0xE2 0x82 0xAC.
				mBuffer[mBufPos++] = (byte)( 0x0080 | ( c & 0x003F ));
			}

			// surrogates and U+FFFE/U+FFFF
			else if( c <= 0x00FFFF )
			{
				throw new UTFDataFormatException("bad UCS-4 character");
			}

			// 4 byte
			else if( c <= 0x001FFFFF )
			{
				mBuffer[mBufPos++] = (byte)( 0x00F0 | ( c >> 0x0012 ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | (( c >> 0x000C ) & 0x3F ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | (( c >> 0x0006 ) & 0x3F ));
				// For example, U+1F600 gives 0xF0 0x9F 0x98 0x80.
				mBuffer[mBufPos++] = (byte)( 0x0080 | ( c & 0x003F ));
			}

			// 5 byte
			else if( c <= 0x03FFFFFF )
			{
				mBuffer[mBufPos++] = (byte)( 0x00F8 | ( c >> 0x0018 ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | (( c >> 0x0012 ) & 0x3F ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | (( c >> 0x000C ) & 0x3F ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | (( c >> 0x0006 ) & 0x3F ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | ( c & 0x003F ));
			}

			// 6 byte
			else if( c <= 0x07FFFFFFF )
			{
				mBuffer[mBufPos++] = (byte)( 0x00FC | ( c >> 0x001E ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | (( c >> 0x0018 ) & 0x3F ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | (( c >> 0x0012 ) & 0x3F ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | (( c >> 0x000C ) & 0x3F ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | (( c >> 0x0006 ) & 0x3F ));
				mBuffer[mBufPos++] = (byte)( 0x0080 | ( c & 0x003F ));
			}
			else
			{
				throw new UTFDataFormatException("bad UCS-4 character");
			}
		}
	}


	/**
	 * When the bytes do not fit, the buffer is flushed first to keep output in order. An array at
	 * least as large as the whole buffer then goes straight to the sink. A smaller one is copied
	 * into the buffer, which the flush has just emptied.
	 */
	public void write(byte bytes[], int offset, int length)
		throws IOException
	{
		if (length == 0)
			return;

		if (mStartTag != null)
			flushStartTag();

		if ((mBufPos + length) > mBufLen)
		{
			flushBuffer();

			if (length >= mBufLen)
			{
				mSink.write(bytes, offset, length);
				return;
			}
		}

		System.arraycopy(bytes, offset, mBuffer, mBufPos, length);
		mBufPos += length;
	}


	/**
	 * Same encoding as write(String), but for a single int code point. Negative values are
	 * rejected, and values above 0xFFFF are encoded directly without any surrogate handling.
	 */
	public void writeChar(int ch)
		throws IOException
	{
		if (mStartTag != null)
			flushStartTag();

		if ((mBufPos + cMAX_WIDTH) > mBufLen)
		{
			flushBuffer();
		}

		// negative values
		if( ch < 0 )
		{
			throw new UTFDataFormatException("bad UCS-4 character");
		}

		// 1 byte
		else if( ch <= 0x007F )
		{
			mBuffer[mBufPos++] = (byte)ch;
		}

		// 2 byte
		else if( ch <= 0x07FF )
		{
			mBuffer[mBufPos++] = (byte)( 0x00C0 | ( ch >> 0006 ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | ( ch & 0x003F ));
		}

		// 3 byte
		else if( ch < 0x000D800 || ch > 0x00DFFF && ch < 0x00FFFE )
		{
			mBuffer[mBufPos++] = (byte)( 0x00E0 | ( ch >> 0x000C ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | (( ch >> 0006 ) & 0x3F ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | ( ch & 0x003F ));
		}

		// surrogates and U+FFFE/U+FFFF
		else if( ch <= 0x00FFFF )
		{
			throw new UTFDataFormatException("bad UCS-4 character");
		}

		// 4 byte
		else if( ch <= 0x001FFFFF )
		{
			mBuffer[mBufPos++] = (byte)( 0x00F0 | ( ch >> 0x0012 ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | (( ch >> 0x000C ) & 0x3F ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | (( ch >> 0x0006 ) & 0x3F ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | ( ch & 0x003F ));
		}

		// 5 byte
		else if( ch <= 0x03FFFFFF )
		{
			mBuffer[mBufPos++] = (byte)( 0x00F8 | ( ch >> 0x0018 ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | (( ch >> 0x0012 ) & 0x3F ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | (( ch >> 0x000C ) & 0x3F ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | (( ch >> 0x0006 ) & 0x3F ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | ( ch & 0x003F ));
		}

		// 6 byte
		else if( ch <= 0x07FFFFFFF )
		{
			mBuffer[mBufPos++] = (byte)( 0x00FC | ( ch >> 0x001E ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | (( ch >> 0x0018 ) & 0x3F ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | (( ch >> 0x0012 ) & 0x3F ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | (( ch >> 0x000C ) & 0x3F ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | (( ch >> 0x0006 ) & 0x3F ));
			mBuffer[mBufPos++] = (byte)( 0x0080 | ( ch & 0x003F ));
		}
		else
		{
			throw new UTFDataFormatException("bad UCS-4 character");
		}
	}


	protected OutputStream mSink		= null;
	protected byte[]	   mBuffer		= null;
	protected int		   mBufPos		= 0;
	protected int		   mBufLen		= 0;

	/**
	 * Holds the tag name that startTag recorded but has not yet written; it is null when nothing
	 * is pending.
	 */
	protected String	   mStartTag    = null;

	static final int cMAX_WIDTH			= 6;
}

package com.obvivia.coders.exer;

import com.obvivia.asn1.XERWriter;
import com.obvivia.coders.EncoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * An abstract transport layer for xml data. This class can add Base64
 * translation encoding and other filters
 */
abstract class XmlOutputStream
	extends OutputStream
	implements XERWriter
{
	protected OutputStream mSink;
	protected byte[]       mBuffer;
	protected int          mBufPos;
	protected int          mBufLen;
	protected long         mBytesFlushed;
	protected boolean      mIsBase64Translation;

	/**
	 * The longest byte sequence writeChar emits for one character.
	 */
	static final int cMAX_WIDTH = 6;
	protected int      mNestingLevel;
	/**
	 * This is static and not final, so a change affects every instance.
	 */
	protected static int cINDENT_WIDTH = 2;
	protected boolean  mAddNewline;

	private static final int  cHSTRING_LINE_LENGTH = 32;

	/**
	 * Bit flags, combined with | into mReplacementFilter.
	 */
	final static int cREPLACE_AMP  = 1;
	final static int cREPLACE_LT   = 1 << 1;
	final static int cREPLACE_GT   = 1 << 2;
	final static int cREPLACE_APOS = 1 << 3;
	final static int cREPLACE_QUOT = 1 << 4;
	final static int cCOMPLAIN_WHITESPACE = 1 << 5;

    /* element content needs amp, lt and gt */
	final static int cREPLACE_ELEMENT_CONTENT = 
				      cREPLACE_AMP|cREPLACE_LT|cREPLACE_GT;

    /* attribute quot or apos are everything but each other */
	final static int cREPLACE_ATTRIBUTE_QUOT = 
				      cREPLACE_AMP|cREPLACE_LT|cREPLACE_GT|cREPLACE_QUOT;
	final static int cREPLACE_ATTRIBUTE_APOS = 
				      cREPLACE_AMP|cREPLACE_LT|cREPLACE_GT|cREPLACE_APOS;
	protected boolean mConvertToUTF8;

	protected int     mReplacementFilter;

	public XmlOutputStream(OutputStream os)
	{
		this(os, 512);	
	}

	public XmlOutputStream(OutputStream os, int bufferSize)
	{
		// The buffer must hold at least cMAX_WIDTH bytes, so that after a flush the widest UTF-8
		// sequence (six bytes) always fits. A size of exactly 6 is accepted.
		if (bufferSize < cMAX_WIDTH)
		{
			throw new IllegalArgumentException("Buffer size must be > 6");
		}

		mSink           = null;
		mBuffer         = null;
		mBufPos         = 0;
		mBufLen         = 0;
		mSink           = os;
		mIsBase64Translation = false;
		mBuffer         = new byte[bufferSize];
		mBufPos         = 0;
		mBytesFlushed   = 0;
		mBufLen         = bufferSize;
		mNestingLevel   = 0;
		mAddNewline     = false;
		mConvertToUTF8  = false;
		mReplacementFilter = 0;
	}

	public void addBase64Translation()
		throws IOException
	{
		// Bytes buffered before the switch go to the plain sink. Only later output passes through
		// Base64, with the indent taken from nesting level times cINDENT_WIDTH.
		flushBuffer();	
		mSink = new Base64Tools.Base64EncoderOutputStream(mSink,
                              mNestingLevel*cINDENT_WIDTH);
		mIsBase64Translation = true;
	}

	void addNewline()
	{
	  mAddNewline = true;
	}

	protected void flushBuffer()
		throws IOException
	{
		mSink.write(mBuffer, 0, mBufPos);
		mBytesFlushed += mBufPos;
		mBufPos = 0;
		mSink.flush();
	}

	long getBytesWritten()
	{
		// This counts bytes handed to mSink plus those still buffered. With Base64 on, it is the
		// count before encoding.
		return mBytesFlushed + mBufPos;	
	}

	public int  getReplacementFilter()
	{
	     return mReplacementFilter;
	}

	private void newLineIndent()
             throws IOException
    {
        write('\n');

        // Example: nesting level 3 writes '\n' followed by 6 spaces.
        for (int i=0, j=mNestingLevel*cINDENT_WIDTH; i<j; i++)
        {
            write(' ');
        }
    }


	protected void newline()
		throws IOException
	{
        // The flag is cleared whether or not a newline was written, so each addNewline affects
        // only the next call.
        if (mAddNewline)
        {
        	newLineIndent();
        }

        /* This is a one-shot operation */
        mAddNewline = false;
	}

	public void removeBase64Translation()
		throws IOException
	{
		// Buffered bytes must be pushed into the encoder before it is closed and unwrapped;
		// otherwise they would reach the raw sink unencoded.
		flushBuffer();
		mSink.close();
		// This cast holds only after addBase64Translation. Calling this without it throws
		// ClassCastException.
		mSink = ((Base64Tools.Base64EncoderOutputStream)mSink).getSink();
		mIsBase64Translation = false;
	}

	public void setReplacementFilter(int mask)
	{
	  mReplacementFilter = mask;
	}

	public boolean setUTF8Conversion(final boolean convertToUTF8)
	{
	  // The previous setting is returned so a caller can restore it.
	  boolean oldValue = mConvertToUTF8;

		mConvertToUTF8 = convertToUTF8;

		return oldValue;
	}

	abstract boolean whitespacesNotSignificant();

	/**
	 * Write one byte of xml data to this stream <p>
	 * This doesn't do any UTF8 conversions
	 * @see com.obvivia.asn1.XERWriter
	 */
	public void write(int b)
		throws IOException
	{
		// Flush only when full, so the byte after this always has a slot.
		if (mBufPos >= mBufLen)
			flushBuffer();

		mBuffer[mBufPos++] = (byte)b;
	}

	/**
	 * Write a string to this stream <p>
	 * @see com.obvivia.asn1.XERWriter
	 */
	public void write(String s)
		throws IOException, EncoderException
	{
		/* see if we need to do any utf8 conversions */
	    if (mConvertToUTF8)
		    writeStringConvUTF8(s);
		else
			writeRawString(s);
	}

	/**
	 * Write one UCS-4 character, applying the replacement filter and,
	 * if enabled, the UTF-8 conversion
	 */
	public void writeChar(int /*UCS4Char*/c)
		throws IOException, EncoderException
	{
		switch(c)
		{
		case ' ' :
		case '\t' :
		case '\r' :
		case '\n':
			/* If this is _not_ base64 translation, check for
			 * whitespace disposition. Because this is a per-character
			 * check,we will special-case the condition for base64 data
			 */
			if ((mReplacementFilter & cCOMPLAIN_WHITESPACE) != 0 &
				   !mIsBase64Translation)
			{
				throw new EncoderException(
					ExceptionDescriptor._xml_list_ws,
					null);
			}
			break;

		case '&' :
			// Entity text goes through write(int) as raw ASCII, and the return skips the UTF-8
			// path for the original character.
			if ((mReplacementFilter & cREPLACE_AMP) != 0)
			{
				write('&');
				write('a');
				write('m');
				write('p');
				write(';');
				return;
			}
			break;

		case '<' :
			if ((mReplacementFilter & cREPLACE_LT) != 0)
			{
				write('&');
				write('l');
				write('t');
				write(';');
				return;
			}
			break;

		case '>' :
			if ((mReplacementFilter & cREPLACE_GT) != 0)
			{
				write('&');
				write('g');
				write('t');
				write(';');
				return;
			}
			break;

		case '\'' :
			if ((mReplacementFilter & cREPLACE_APOS) != 0)
			{
				write('&');
				write('a');
				write('p');
				write('o');
				write('s');
				write(';');
				return;
			}
			break;

		case '"' :
			if ((mReplacementFilter & cREPLACE_QUOT) != 0)
			{
				write('&');
				write('q');
				write('u');
				write('o');
				write('t');
				write(';');
				return;
			}
			break;
		}  /* end switch */

		byte[] buf    = mBuffer;

		if (! mConvertToUTF8)  /* just a raw write */
		{

  	     // Without conversion only the low eight bits of c are stored.
  	     if (mBufPos >= mBufLen)
	         flushBuffer();

			buf[mBufPos++] = (byte)c;
			return;
		}

		// Negative values are rejected only on the UTF-8 path.
		if (c < 0)
		{
			throw new UTFDataFormatException("bad UCS-4 character");
		}

		/* make room for the widest UTF-8 sequence */
		if (mBufPos + cMAX_WIDTH > mBufLen)
			flushBuffer();

		/* 0x00000000 - 0x0000007f */
		/*  0xxxxxxxB0B1B2B3B4B5B6 */
		if (c <= 0x7f)
		{
			/* a) write 0bxxxxxxx */
			buf[mBufPos++]= (byte)(c&0xFF);
		}
		/* 0x00000080 - 0x000007ff */
		/* 110xxxxxB6B7 10B8B9B10B11B12B13 */
		else if (c <= 0x7ff)
		{
			// Example: 0xE9 gives 0xC0|(0xE9>>6) = 0xC3, then 0x80|(0xE9&0x3F) = 0xA9.
			buf[mBufPos++] = (byte)(0xC0 | (c >> 0x06));
			buf[mBufPos++] = (byte)(0x80 | (c & 0x3F));
		}
		/* surrogates, 0xfffe, 0xffff and values above 0xffff */
		else if (c >= 0xd800 && ((c <= 0xdfff) || (c >= 0xfffe)))
		{
			/* surrogates and the non-characters 0xfffe, 0xffff are rejected */
			if (c <= 0xffff)
			throw new UTFDataFormatException("bad UCS-4 character");
			/* 4 bytes: */
			/* a) write 0xf0 | (c & 0x001c0000) >> 18    ;B0,B1,B2 */
			/* b) write 0x80 | (c & 0x0003f000) >> 12    ;B3-B8    */
			/* c) write 0x80 | (c & 0x00000fc0) >> 6     ;B9-B14   */
			/* d) write 0x80 | (c & 0x0000003f)          ;B15-B20  */
			if (c <= 0x1fffff)
			{
				// Accepts values up to 0x1FFFFF, the 21 bits a four-byte sequence holds. Example:
				// 0x1F600 gives 0xF0, 0x9F, 0x98, 0x80.
				buf[mBufPos++] = (byte)(0xF0 | (c >> 0x12));
				buf[mBufPos++] = (byte)(0x80 | ((c >> 0x0C) & 0x3F));
				buf[mBufPos++] = (byte)(0x80 | ((c >> 0x06) & 0x3F));
				buf[mBufPos++] = (byte)(0x80 | (c & 0x3F));
			}
			else
			{
			   /* 5 bytes: */
			   /* a) write 0xf8 | ((c & 0x3000000) >> 24) [B0,B1] */
			   /* b) write 0x80 | ((c & 0xfc0000) >> 18)  [2-7] */
			   /* c) write 0x80 | ((c & 0x03f000) >> 12)  [8-13] */
			   /* d) write 0x80 | ((c & 0x000fc0) >> 6)   [14-19] */
			   /* e) write 0x80 | (c & 0x00003f) [20-25] */
				if (c <= 0x03FFFFFF)
				{
					// The five-byte form covers 0x200000 to 0x3FFFFFF, 26 payload bits.
					buf[mBufPos++] = (byte)(0xF8 | (c >> 0x18));
					buf[mBufPos++] = (byte)(0x80 | ((c >> 0x12) & 0x3F));
					buf[mBufPos++] = (byte)(0x80 | ((c >> 0x0C) & 0x3F));
					buf[mBufPos++] = (byte)(0x80 | ((c >> 0x06) & 0x3F));
					buf[mBufPos++] = (byte)(0x80 | (c & 0x3F));
				}
				else if (c <= 0x7fffffff)
				{
			    /* 6 bytes: */
			    /* a) write 0xfc | ((c & 0x40000000) >> 30) [B0] */
			    /* b) write 0x80 | ((c & 0x3f000000) >> 24)  [2-7] */
			    /* c) write 0x80 | ((c & 0xfc0000) >> 18)  [8-13] */
			    /* d) write 0x80 | ((c & 0x03f000) >> 12)  [14-19] */
			    /* e) write 0x80 | ((c & 0x000fc0) >> 6)  [20-25] */
			    /* f) write 0x80 | (c & 0x00003f) [26-31] */
					buf[mBufPos++] = (byte)(0xFC | ((c >> 0x1E) & 0x01));
					// The lead byte of the six-byte form carries one payload bit, bit 30, so
					// values up to 0x7FFFFFFF fit.
					buf[mBufPos++] = (byte)(0x80 | ((c >> 0x18) & 0x3F));
					buf[mBufPos++] = (byte)(0x80 | ((c >> 0x12) & 0x3F));
					buf[mBufPos++] = (byte)(0x80 | ((c >> 0x0C) & 0x3F));
					buf[mBufPos++] = (byte)(0x80 | ((c >> 0x06) & 0x3F));
					buf[mBufPos++] = (byte)(0x80 | (c & 0x3F));
				}
				else
				{
					/* we got an invalid value that doesn't fit into 6 bytes. */
					throw new UTFDataFormatException("bad UCS-4 character");
				}
			}  /* end 5 or 6 octet  */
		}  /* end 4 - 6 byte */
		else  /* 0x0800 - 0xd7ff, 0xe000 - 0xfffd: 3 bytes */
		{
		    // Example: 0x20AC gives 0xE2, 0x82, 0xAC.
		    buf[mBufPos++] = (byte)(0xE0 | (c >> 0x0C));
		    buf[mBufPos++] = (byte)(0x80 | ((c >> 0x06) & 0x3F));
		    buf[mBufPos++] = (byte)(0x80 | (c & 0x3F));
		}
	}  /* end writeChar - */
		    
	/**
	 * Write the bytes as upper-case hex digits
	 */
	void writeHstring(byte[] value, int start, int length)
		throws IOException
	{
		int q = 0;
		for (int i=0; i<length; i++)
		{
			byte bt = value[start + i];
			char c;

	    // The mask undoes sign extension: byte 0xFF is -1, and (-1 >> 4) & 0x0F is 15, giving 'F'.
	    // forDigit yields lower case, so byte 0xAB becomes "AB" only after toUpperCase.
	    c = Character.forDigit((bt>>4)&0x0F, 16);
	   	write(Character.toUpperCase(c));

	    c= Character.forDigit((bt&0x0F), 16);
	    write(Character.toUpperCase(c));
		}
	}

	private void writeRawString(String s)
		throws IOException, EncoderException
	{
		int len = s.length();
		int i;
		for (i=0; i<len; i++)
		{
			// Each char becomes one byte holding its low eight bits; no multi-byte encoding is
			// done here.
			byte b = (byte)s.charAt(i);

			// Room for the plain byte is made before the switch. Entity writes do their own checks
			// through write(int).
			if (mBufPos >= mBufLen)
				flushBuffer();

			/* If this is _not_ base64 translation, check for
			 * whitespace disposition.
			 */
			switch(b)
			{
			case ' ' :
			case '\t' :
			case '\r' :
			case '\n':
				if ((mReplacementFilter & cCOMPLAIN_WHITESPACE) != 0 &
					   !mIsBase64Translation)
				{
					throw new EncoderException(
								ExceptionDescriptor._xml_list_ws,
								null);
				}
				break;

			case '&' :
				if ((mReplacementFilter & cREPLACE_AMP) != 0)
				{
					write('&');
					write('a');
					write('m');
					write('p');
					write(';');
					continue;
				}
				break;

			case '<' :
				if ((mReplacementFilter & cREPLACE_LT) != 0)
				{
					write('&');
					write('l');
					write('t');
					write(';');
					continue;
				}
				break;

			case '>' :
				if ((mReplacementFilter & cREPLACE_GT) != 0)
				{
					write('&');
					write('g');
					write('t');
					write(';');
					continue;
				}
				break;

			case '\'' :
				if ((mReplacementFilter & cREPLACE_APOS) != 0)
				{
					write('&');
					write('a');
					write('p');
					write('o');
					write('s');
					write(';');
					continue;
				}
				break;

			case '"' :
				if ((mReplacementFilter & cREPLACE_QUOT) != 0)
				{
					write('&');
					write('q');
					write('u');
					write('o');
					write('t');
					write(';');
					continue;
				}
				break;
			}
			mBuffer[mBufPos++] = b;
    	}  /* end for loop */
	}

	private void writeStringConvUTF8(String s)
		throws IOException, UTFDataFormatException, EncoderException
	{
		// Null and empty strings write nothing on this path.
		if (s == null)
			return;

		int slen = s.length();

		if (slen == 0)
			return;

		int i;
		for (i=0; i<slen; i++)
		{
			char c = s.charAt(i);

			/* If this is _not_ base64 translation, check for
			 * whitespace disposition.
			 */
			switch(c)
			{
			case ' ' :
			case '\t' :
			case '\r' :
			case '\n':
				if ((mReplacementFilter & cCOMPLAIN_WHITESPACE) != 0 &
					   !mIsBase64Translation)
				{
					throw new EncoderException(
								ExceptionDescriptor._xml_list_ws,
								null);
				}
				break;

			case '&' :
				if ((mReplacementFilter & cREPLACE_AMP) != 0)
				{
					write('&');
					write('a');
					write('m');
					write('p');
					write(';');
					continue;
				}
				break;

			case '<' :
				if ((mReplacementFilter & cREPLACE_LT) != 0)
				{
					write('&');
					write('l');
					write('t');
					write(';');
					continue;
				}
				break;

			case '>' :
				if ((mReplacementFilter & cREPLACE_GT) != 0)
				{
					write('&');
					write('g');
					write('t');
					write(';');
					continue;
				}
				break;

			case '\'' :
				if ((mReplacementFilter & cREPLACE_APOS) != 0)
				{
					write('&');
					write('a');
					write('p');
					write('o');
					write('s');
					write(';');
					continue;
				}
				break;

			case '"' :
				if ((mReplacementFilter & cREPLACE_QUOT) != 0)
				{
					write('&');
					write('q');
					write('u');
					write('o');
					write('t');
					write(';');
					continue;
				}
				break;
			}

			// Flushing here, before any byte of the character is written, lets the stores below
			// run without per-byte bounds checks.
			if (mBufPos + cMAX_WIDTH > mBufLen)
			{
				/* make room for the widest UTF-8 sequence */
				flushBuffer();
			}
			byte[] buf = mBuffer;
			// Bytes are stored through q, and mBufPos is then advanced by the same count. The two
			// must stay in step, or later output overwrites or skips bytes.
			int    q   = mBufPos;

			if (c <= 0x7f)
			{
				/* a) write 0bxxxxxxx */
				buf[q] = (byte)(c&0xFF);
				mBufPos += 1;
				continue;
			}

			/* 0x00000080 - 0x000007ff */
			/* 110xxxxxB6B7 10B8B9B10B11B12B13 */
			if (c <= 0x7ff)
			{
				buf[q++] = (byte)(0xC0 | (c >> 0x06));
				buf[q++] = (byte)(0x80 | (c & 0x3F));
				mBufPos += 2;
			}
			/* surrogates, 0xfffe and 0xffff */
			else if ((c >= 0xd800) && (c <= 0xdfff || c >= 0xfffe))
			{
				/* surrogates and the non-characters 0xfffe, 0xffff are rejected */
				if (c <= 0xffff)
					throw new UTFDataFormatException("bad UCS-4 character");
				    /* 4 bytes: */
				    /* a) write 0xf0 | (c & 0x001c0000) >> 18    ;B0,B1,B2 */
				    /* b) write 0x80 | (c & 0x0003f000) >> 12    ;B3-B8    */
				    /* c) write 0x80 | (c & 0x00000fc0) >> 6     ;B9-B14   */
				    /* d) write 0x80 | (c & 0x0000003f)          ;B15-B20  */
				if (c <= 0x1fffff)
				{
					buf[q++] = (byte)(0xF0 | (c >> 0x12));
					buf[q++] = (byte)(0x80 | ((c >> 0x0C) & 0x3F));
					buf[q++] = (byte)(0x80 | ((c >> 0x06) & 0x3F));
					buf[q++] = (byte)(0x80 | (c & 0x3F));
					mBufPos += 4;
				}
				else
				{
			        /* 5 bytes: */
			        /* a) write 0xf8 | ((c & 0x3000000) >> 24) [B0,B1] */
			        /* b) write 0x80 | ((c & 0xfc0000) >> 18)  [2-7] */
			        /* c) write 0x80 | ((c & 0x03f000) >> 12)  [8-13] */
			        /* d) write 0x80 | ((c & 0x000fc0) >> 6)   [14-19] */
			        /* e) write 0x80 | (c & 0x00003f) [20-25] */
					if (c <= 0x03FFFFFF)
					{
						buf[q++] = (byte)(0xF8 | (c >> 0x18));
						buf[q++] = (byte)(0x80 | ((c >> 0x12) & 0x3F));
						buf[q++] = (byte)(0x80 | ((c >> 0x0C) & 0x3F));
						buf[q++] = (byte)(0x80 | ((c >> 0x06) & 0x3F));
						buf[q++] = (byte)(0x80 | (c & 0x3F));
						mBufPos += 5;
					}
					else if (c <= 0x7fffffff)
					{
			           /* 6 bytes: */
					   /* a) write 0xfc | ((c & 0x40000000) >> 30) [B0] */
			           /* b) write 0x80 | ((c & 0x3f000000) >> 24)  [2-7] */
			           /* c) write 0x80 | ((c & 0xfc0000) >> 18)  [8-13] */
			           /* d) write 0x80 | ((c & 0x03f000) >> 12)  [14-19] */
			           /* e) write 0x80 | ((c & 0x000fc0) >> 6)  [20-25] */
			           /* f) write 0x80 | (c & 0x00003f) [26-31] */
						buf[q++] = (byte)(0xFC | ((c >> 0x1E) & 0x01));
						buf[q++] = (byte)(0x80 | ((c >> 0x18) & 0x3F));
						buf[q++] = (byte)(0x80 | ((c >> 0x12) & 0x3F));
						buf[q++] = (byte)(0x80 | ((c >> 0x0C) & 0x3F));
						buf[q++] = (byte)(0x80 | ((c >> 0x06) & 0x3F));
						buf[q++] = (byte)(0x80 | (c & 0x3F));
						mBufPos += 6;
					}
					else /* we got an invalid value that doesn't fit into 6 bytes. */
					{
						throw new UTFDataFormatException("bad UCS-4 character");
					}
				}  /* end 5 or 6 octet  */
			}  /* end 4 - 6 byte */
			else  /* 0x0800 - 0xd7ff, 0xe000 - 0xfffd: 3 bytes */
			{
			    buf[q++] = (byte)(0xE0 | (c >> 0x0C));
			    buf[q++] = (byte)(0x80 | ((c >> 0x06) & 0x3F));
			    buf[q++] = (byte)(0x80 | (c & 0x3F));
					mBufPos += 3 ;
			}
		}
	}  /* end writeStringConvUTF8() */
}  /* end class XmlOutputStream */

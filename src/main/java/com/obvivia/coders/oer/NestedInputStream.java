package com.obvivia.coders.oer;

import com.obvivia.coders.DecoderException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class NestedInputStream extends InputStream
{
  private int mRemainingOctets;
  private int mLength;
  private boolean mLengthDecoded;

  private InputStream in;
  private OerCoder mCoder;
  private int mOctetsRead;

  /**
   * constructor
   *
   * @param rules
   *            the encoding rules
   *
   * @param in
   *            the input stream to bypass
   */
  NestedInputStream(OerCoder rules, InputStream in)
  {
    // initialize
    mRemainingOctets = 0;
    mLength = -1;
    mLengthDecoded = false;

    this.in = null;
    mCoder = null;
    mOctetsRead = 0;

    // verify
    if (rules == null)
    {
      throw new NullPointerException("the constructor does not accept null argument");
    }

    // assign
    this.in = in;
    mCoder = rules;
  }

  /**
   * Releases all the resources associated with this stream. Once the stream is
   * closed any further read operation always results in exception.
   */
  @Override
  public void close() throws IOException
  {
    mCoder = null;
    in = null;
    mLengthDecoded = true;
    mRemainingOctets = 0;
    mOctetsRead = 0;
    mLength = -1;
  }

  /**
   * Reads a single octet as an unsigned number in the interval of [0, 255].
   */
  @Override
  public int read() throws IOException
  {
    int n;

    // check for nested length field
    if (mRemainingOctets == 0)
    {
      advance(true);
    }

    // read and increment count
    n = in.read();
    if (n < 0)
    {
      return n;
    }
    ++mOctetsRead;
    --mRemainingOctets;

    // return octet
    return n;
  }

  /**
   * reads a sequence of bytes.
   */
  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    // initialize
    int result = length;

    // track
    mOctetsRead += length;

    // read - special logic to handle nested length
    while (length > 0)
    {
      // need to decode nested length?
      if (mRemainingOctets == 0)
      {
        advance(true);
      }

      // read bytes remaining in the nested length
      if (length > mRemainingOctets)
      {
        readFully(buffer, offset, mRemainingOctets);
        offset += mRemainingOctets;
        length -= mRemainingOctets;
        mRemainingOctets = 0;

      }
      else // read all of the bytes requested
      {
        readFully(buffer, offset, length);
        mRemainingOctets -= length;
        length = 0;
      }

    }

    // done
    return result;
  }

  /**
   * skips a specific number of octets from the input stream.
   *
   * @param numberOfOctets
   *            the number of octets to skip
   */
  protected void skipOctets(long numberOfOctets) throws IOException
  {
    // skip
    while (numberOfOctets > 0)
    {
      // force a decode?
      if (mRemainingOctets == 0)
      {
        advance(true);
      }

      // read
      if (numberOfOctets > mRemainingOctets)
      {
        skipFully(mRemainingOctets);
        numberOfOctets -= mRemainingOctets;
        mRemainingOctets = 0;
      }
      else
      {
        skipFully(numberOfOctets);
        mRemainingOctets -= numberOfOctets;
        numberOfOctets = 0;
      }
    }
  }

  /**
   * completes the wrapped contents
   *
   * @throws IOException
   */
  public int complete() throws IOException
  {
    // skip any padding bits
    int result = mCoder.skipPaddingBits(this);

    // skip remaining octets
    for (;;)
    {

      if (mRemainingOctets > 0)
      {
        in.skip(mRemainingOctets);
        result += mRemainingOctets << 3;
      }

      // done?
      if (mLengthDecoded)
      {
        // reset
        mRemainingOctets = 0;
        mLength = -1;
        mLengthDecoded = false;
        mOctetsRead = 0;

        // exit
        break;
      }

      // advance to the next nested element
      advance(false);
    }

    // done
    return result;
  }

  /**
   * advances to the next nested OER encoding
   *
   * @param strict true if nested length field cannot be zero (0), false otherwise
   *
   * @throws IOException
   */
  private void advance(boolean strict) throws IOException
  {
    // read the next nested length
    if (!mLengthDecoded)
    {
      try
      {
        mLength = mCoder.decodeLength(in);
        mRemainingOctets = mLength;
        mLengthDecoded = true;
      }
      catch (DecoderException abc)
      {
        throw new IOException("bad format of wrapped encoding: " + abc.getMessage());
      }
    }

    // verify
    if (strict && (mRemainingOctets == 0))
    {
      throw new EOFException("unexpected end of wrapped encoding");
    }
  }

  /**
   * reads exactly the requested number of octets from the underlying stream
   */
  private void readFully(byte[] buffer, int offset, int length) throws IOException
  {
    while (length > 0)
    {
      int count = in.read(buffer, offset, length);
      if (count < 0)
      {
        throw new EOFException("unexpected end of wrapped encoding");
      }
      offset += count;
      length -= count;
    }
  }

  /**
   * skips exactly the requested number of octets from the underlying stream
   */
  private void skipFully(long numberOfOctets) throws IOException
  {
    while (numberOfOctets > 0)
    {
      long count = in.skip(numberOfOctets);
      if (count <= 0)
      {
        if (in.read() < 0)
        {
          throw new EOFException("unexpected end of wrapped encoding");
        }
        count = 1;
      }
      numberOfOctets -= count;
    }
  }

  /**
   * obtains cumulative number of bits read from the wrapped encoding
   *
   * @return cumulative number of bits read
   */
  int bitsRead()
  {
    // done
    return mOctetsRead * 8;
  }
}

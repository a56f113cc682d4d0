package com.obvivia.coders.oer;

import java.io.IOException;
import java.io.OutputStream;

final class NestedOutputStream extends OutputStream
{
  // data is accumulated into the buffer
  private int used;
  private int capacity;
  private byte[] buffer;

  // this stream bypasses all calls to output stream
  private OutputStream out;
  private OerCoder mCoder;
  private int bypassed;

  /**
   * constructor
   *
   * @param rules the encoding rules
   *
   * @param os the output stream to bypass
   */
  NestedOutputStream(OerCoder rules, OutputStream os)
  {
    // initialize
    used = 0;
    capacity = 0;
    buffer = null;

    out = null;
    mCoder = null;
    bypassed = 0;

    // verify
    if (rules == null)
    {
      throw new NullPointerException("the constructor does not accept null argument(s)");
    }

    // assign
    mCoder = rules;
    out = os;
  }

  /**
   * Releases all the resources associated with this stream.
   */
  @Override
  public void close() throws IOException
  {
    mCoder = null;
    out = null;
    buffer = null;
    used = 0;
    capacity = 0;
    bypassed = 0;
  }

  /**
   * Writes a single octet.
   *
   * @param value
   *            octet to write; although writes an unsigned number in the
   *            interval of [0, 255], accepts signed bytes.
   */
  @Override
  public void write(int value) throws IOException
  {
    // ensure available space
    if (used >= capacity)
    {
      makeSpace(1);
    }

    // extract the low byte
    buffer[used++] = (byte)(value & 0xFF);
  }

  /**
   * Writes a sequence of bytes.
   *
   * @param data
   *            array containing starting byte at data[offset]
   *
   * @param offset
   *            offset of the first byte to write
   *
   * @param length
   *            the number of bytes starting at offset to write
   */
  @Override
  public void write(byte[] data, int offset, int length) throws IOException
  {
    // check for space
    while (length > 0)
    {
      if ((used + length) > capacity)
      {
        makeSpace(length);
      }

      // add data
      int recordSpace = capacity - used;
      if (recordSpace > length)
      {
        storeData(data, offset, length);
        length = 0;
      }
      else
      {
        storeData(data, offset, recordSpace);
        offset += recordSpace;
        length -= recordSpace;
      }
    }
  }

  /**
   * completes a nested encoding directly into the parent output stream
   *
   * @throws IOException
   */
  public int complete() throws IOException
  {
    // initialize
    int result = bypassed;

    // flush
    flush();

    // guarantee reset
    try
    {
      // encode length
      result += mCoder.encodeLength(used, out);
      
      // write data
      if (used > 0)
      {
        out.write(buffer, 0, used);
        result += used * 8;
      }
      
    }
    catch (IOException ioe)
    {
      throw new IOException(ioe.toString());
    }
    finally
    {
      used = 0;
    }

    // done
    return result;
  }

  /**
   * ensure sufficient space is available to store new data
   *
   * @param size
   *            the number of new data bytes
   */
  private void makeSpace(int size)
  {
    // derive new capacity
    int required = (used + size);

    // space is not available
    if (capacity == 0)
    {
      capacity = 32;
    }

    while (capacity < required)
    {
      capacity *= 2;
    }

    // resize
    byte[] oldBuffer = buffer;
    int oldUsed = used;
    buffer = new byte[capacity];
    used = 0;

    // copy existing data
    storeData(oldBuffer, 0, oldUsed);
  }

  /**
   * add new data to this instance
   *
   * @param data
   *            the data bytes to add (starting at buffer[offset])
   *
   * @param offset
   *            starting location
   *
   * @param length
   *            the number of octets to store
   */
  private void storeData(byte[] data, int offset, int length)
  {
    // verify
    if (data == null)
    {
      return;
    }

    for (int i = 0; i < length; i++)
    {
      buffer[used + i] = data[offset + i];
    }
    used += length;
  }

  /**
   * obtains the parent output stream
   *
   * @return the parent output stream
   */
  OutputStream getParent()
  {
    // done
    return out;
  }

  /**
   * records bits written directly to the parent stream
   *
   * @param count
   *          the number of bytes written directly to the parent stream
   */
  void recordDirectWrite(int count)
  {
    // convert bytes to bits
    bypassed += count * 8;
  }

  /**
   * verifies if this stream remains empty
   *
   * @return true if this stream remains empty, false otherwise
   */
  boolean isEmpty()
  {
    // done
    return (used == 0);
  }
}

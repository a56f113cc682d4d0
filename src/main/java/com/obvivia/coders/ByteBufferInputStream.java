package com.obvivia.coders;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * InputStream implementation based on {@link ByteBuffer}
 *
 */
public class ByteBufferInputStream extends InputStream {
  protected ByteBuffer mByteBuffer = null;
  public ByteBufferInputStream() {
  }

  public ByteBufferInputStream open(ByteBuffer byteBuffer) {
    mByteBuffer = byteBuffer;
    return this;
  }

  @Override
  public void close() {
    mByteBuffer = null;
  }

  @Override
  public int read() throws IOException {
    try {
      // The mask gives 0..255, which keeps -1 free to mean end of stream.
      return mByteBuffer.get() & 0xFF;
    } catch (BufferUnderflowException e) {
      //mByteBuffer.get() had nothing left to read
      return -1;
    }
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  /*
   Returns the number of bytes actually read: len if enough bytes remain,
   the remaining count on a short read, or -1 when the buffer is exhausted.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException("Data buffer is null");
    } else if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException("Number of bytes to read and/or offset are illegal");
    }
    try {
      // A bulk get transfers nothing if fewer than len bytes remain, so a short read is retried
      // below with the remaining count.
      mByteBuffer.get(b, off, len);
    } catch (BufferUnderflowException e) {
      // Returns -1 only when nothing at all remained.
      if (!mByteBuffer.hasRemaining()) {
        return -1;
      }
      //simulate default behaviour InputStream from the Java API: read into buffer - a part that left.
      len = mByteBuffer.remaining();
      mByteBuffer.get(b, off, len);
    }
    return len;
  }

}

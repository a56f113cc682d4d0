package com.obvivia.coders;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * OutputStream interface to a {@link ByteBuffer}.
 * If instance of this class has been instantiated with a ByteBuffer instance,
 * that instance will be mutated by the write API of this class.
 * If the ByteBuffer that has been passed into
 * {@link #open(ByteBuffer)} method has no room left for a write, then the data
 * written so far is copied into a class-owned buffer and all further writes go there
 * until a new buffer is supplied via another call to {@link #open(ByteBuffer)}
 *
 */
public class ByteBufferOutputStream extends OutputStream {
  protected ByteBuffer mByteBuffer;
  //for keeping track of how many bytes left, to minimize ByteBuffer.remaining() calls
  protected int mRemaining;
  //position of the ByteBuffer at open(), where the written data starts
  protected int mStart;
  //auxiliary buffer, used once the data to write no longer fits the ByteBuffer
  //supplied to open()
  protected byte[] mExtra;
  //count for extra buffer
  protected int mCount;
  private static final int cMIN_CAPACITY = 64;

  public ByteBufferOutputStream() {
  }

  public ByteBufferOutputStream open(ByteBuffer byteBuffer) {
    // A null buffer starts writing straight into a 64-byte extra array.
    mByteBuffer = byteBuffer;
    if (byteBuffer != null) {
      mRemaining = byteBuffer.remaining();
      // The start position is kept so that bytes already put into the buffer can be moved to
      // mExtra if it fills.
      mStart = byteBuffer.position();
      mExtra = null;
    } else {
      mRemaining = 0;
      mExtra = new byte[cMIN_CAPACITY];
      mStart = 0;
    }
    mCount = 0;
    return this;
  }

  @Override
  public void close() {
    mByteBuffer = null;
    mRemaining = 0;
    mExtra = null;
    mCount = 0;
  }

  @Override
  public void write(final int b) throws IOException {
    if (mRemaining > 0) {
      mByteBuffer.put((byte) b);
      mRemaining--;
    } else {
      ensureCapacity(mCount + 1);
      mExtra[mCount++] = (byte) b;
    }
  }

  @Override
  public void write(final byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  @Override
  public void write(final byte[] b, final int off, final int len)
      throws IOException {
    //if length is more than remaining, the data goes into the extra buffer, which grows as needed
    if (mRemaining < len) {
      ensureCapacity(mCount + len);
      System.arraycopy(b, off, mExtra, mCount, len);
      mCount += len;
      mRemaining = 0;
    } else {
      mByteBuffer.put(b, off, len);
      mRemaining -= len;
    }
  }

  /*
    method to get underlying Java ByteBuffer for this class:
    if class-owned extra buffer has not been instantiated, then return injected ByteBuffer instance
    if class-owned extra buffer has been instantiated, then get it wrapped into ByteBuffer, respect position
 */
  public ByteBuffer byteBuffer() {
    if (mExtra == null) {
      return mByteBuffer;
    } else {
      ByteBuffer bb = ByteBuffer.wrap(mExtra);
      // The written data is [0, mCount) of the wrapped array.
      bb.position(mCount);
      return bb;
    }
  }

  private void ensureCapacity(int minCapacity) {
    if (minCapacity < 0) {
      throw new UnsupportedOperationException("The contents is too big to fit the ByteBuffer");
    }
    if (mExtra == null) {
      if (minCapacity > 0) {
        //switch to the extra buffer, carrying over the bytes already written to the ByteBuffer
        int size = mByteBuffer.position() - mStart;
        //minimum size requested
        int newCapacity = size + minCapacity;
        if (newCapacity < 0) {
          //should not happen, anyway
          throw new UnsupportedOperationException("The contents is too big to fit the ByteBuffer");
        }
        if (newCapacity < cMIN_CAPACITY) {
          //size to fit minimum capacity
          newCapacity = cMIN_CAPACITY;
        }
        // Example: 20 bytes carried over plus a 5-byte write is 25. That is raised to 64, and
        // doubling 20 gives 40, so 64 is used.
        newCapacity = suggestCapacity(size, newCapacity);
        mExtra = new byte[newCapacity];
        if (size > 0) {
          // Rewinds, copies, and rewinds again, leaving the ByteBuffer position at mStart as if
          // nothing had been written to it.
          mByteBuffer.position(mStart);
          mByteBuffer.get(mExtra, 0, size);
          mCount = size;
          mByteBuffer.position(mStart);
        }
      }
    } else if (minCapacity > mExtra.length) {
      int newCapacity = suggestCapacity(mExtra.length, minCapacity);
      byte[] newExtra = new byte[newCapacity];
      System.arraycopy(mExtra, 0, newExtra, 0, mCount);
      mExtra = newExtra;
    }
  }

  private int suggestCapacity(int oldCapacity, int minCapacity) {
    int newCapacity = oldCapacity << 1;
    if (newCapacity < 0) {
      newCapacity = Integer.MAX_VALUE;
    } else if (newCapacity < minCapacity) {
      newCapacity = minCapacity;
    }
    return newCapacity;
  }
}

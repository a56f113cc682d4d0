package com.obvivia.coders.oer;

import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class OerByteArray
{
  /**
   * Skips an OER byte array.
   *
   * @param in
   *          the input stream.
   *
   * @param coder
   *          the OER coder.
   *
   * @param trace
   *          trace flag. 
   *
   * @return octets skipped
   *
   * @throws DecoderException
   */
  static int skipByteArray(InputStream in, OerCoder coder, boolean trace) throws DecoderException
  {
    // initialize
    int result = 0;
    int octets = -1;

    try
    {
      // decode length of the byte array
      octets = coder.decodeLength(in);

      // trace the octet string tag
      if (coder.tracingEnabled() && trace)
      {
        coder.trace(new OerTracePrimitive((8 * octets), 0, false, false, true));
      }

      // skip
      long remaining = octets;
      while (remaining > 0)
      {
        long n = in.skip(remaining);
        if (n <= 0)
        {
          if (in.read() < 0)
          {
            throw new EOFException("unexpected end of encoding");
          }
          n = 1;
        }
        remaining -= n;
      }

      // trace skipped bytes
      if (coder.tracingEnabled() && trace)
      {
        coder.trace(new OerTraceContents("*SKIPPED*"));
      }
    }
    catch (Exception e)
    {
      throw DecoderException.wrapException(e);
    }

    // done
    return result + octets;
  }

  /**
   * Decode an OER byte array.
   *
   * @param in
   *          the input stream.
   *
   * @param coder
   *          the OER coder.
   *
   * @param trace
   *          trace flag. 
   *
   * @return the decoded byte array
   *
   * @throws DecoderException
   */
  static byte[] decodeByteArray(InputStream in, OerCoder coder, boolean trace) throws DecoderException
  {
    // initialize
    int start = 0;
    int octets = -1;
    byte[] result = null;

    try
    {
      // decode length of the byte array
      octets = coder.decodeLength(in);

      // trace the octet string tag
      if (coder.tracingEnabled() && trace)
      {
        coder.trace(new OerTracePrimitive((8 * octets), 0, false, false, true));
      }

      // read content if present
      if (octets > 0)
      {
        // read (the buffer grows with the octets actually present)
        result = readOctets(in, octets);

        // trace contents
        if (coder.tracingEnabled() && trace)
        {
          coder.trace(new OerTraceContents(Debug.debugOctets(result, start, octets, coder.traceLimit())));
        }

        // update
        start += octets;

      }
      else if (coder.tracingEnabled() && trace)
      {
        coder.trace(new OerTraceContents(Debug.debugOctets(result, start, octets, coder.traceLimit())));
      }
    }
    catch (Exception e)
    {
      throw DecoderException.wrapException(e);
    }

    // make sure we return a non-null
    if (result == null)
    {
      result = new byte[0];
    }

    // done
    return result;
  }

  private static byte[] readOctets(InputStream in, int octets) throws IOException
  {
    int chunkSize = Math.min(octets, 8192);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = octets;
    while (remaining > 0)
    {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0)
      {
        throw new EOFException("unexpected end of encoding");
      }
      buffer.write(chunk, 0, n);
      remaining -= n;
    }
    return buffer.toByteArray();
  }

  /**
   * Encodes an OER byte array.
   *
   * @param value
   *          the byte array to encoder
   *
   * @param coder
   *          the OER coder.
   *
   * @param os
   *          the output stream.
   *
   * @param trace
   *          trace flag.
   *
   * @return the number of bits encoded
   *
   * @throws EncoderException
   */
  static int encodeByteArray(byte[] value, OerCoder coder, OutputStream os, boolean trace) throws EncoderException
  {
    return encodeByteArray(value, (value == null ? 0 : value.length), coder, os, trace);
  }

  /**
   * Encodes an OER byte array
   *
   * @param value
   *          the byte array to encode
   *
   * @param octets
   *          the number of octets to encode
   *
   * @param coder
   *          the OER coder.
   *
   * @param os
   *          the output stream.
   *
   * @param trace
   *          trace flag. 
   *
   * @return the number of bits encoded
   *
   * @throws EncoderException
   */
  static int encodeByteArray(byte[] value, int octets, OerCoder coder, OutputStream os, boolean trace)
    throws EncoderException
  {
    // initialize
    int start = 0;
    int result = 0;

    try
    {
      // encode content length
      result += coder.encodeLength(octets, os);

      // trace the octet string tag
      if (coder.tracingEnabled() && trace)
      {
        coder.trace(new OerTracePrimitive((8 * octets), 0, false, false, true));
      }

      // write contents
      if (octets > 0)
      {
        // write
        os.write(value, start, octets);

        // trace
        if (coder.tracingEnabled() && trace)
        {
          coder.trace(new OerTraceContents(Debug.debugOctets(value, start, octets, coder.traceLimit())));
        }

        // capture progress
        result += (8 * octets);

      }
      else if (coder.tracingEnabled() && trace)
      {
        coder.trace(new OerTraceContents(Debug.debugOctets(value, start, octets, coder.traceLimit())));
      }
    }
    catch (Exception e)
    {
      throw EncoderException.wrapException(e);
    }

    // done
    return result;
  }

}

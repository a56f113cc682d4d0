package com.obvivia.coders.oer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BitString;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.BitStringInfo;
import com.obvivia.metadata.Bounds;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BitTool;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OerBitString extends OerPrimitive
{
  static OerBitString c_primitive = new OerBitString();

  public static int encode(OerCoder coder, byte[] content, int storedBitCount, int encodedBitCount, int lowerBound,
    int upperBound, OutputStream os) throws EncoderException, IOException
  {
    // compute size and #of unused bits
    int byteCount = (encodedBitCount + 7) >> 3;    
    byte unusedBits = (byte)((8 - encodedBitCount) & 7);

    // initialize the result
    int result = 0;

    // encode length for a variable-size bit string
    if (lowerBound != upperBound)
    {
      result += coder.encodeLength((byteCount + 1), os);

      // 'unused bits' field
      os.write(unusedBits);
      result += 8;

    }
    // trace the primitive tag
    if (coder.tracingEnabled())
    {
      coder.trace(new OerTracePrimitive(byteCount, 0, false, false, lowerBound != upperBound));
    }

    // check for padding
    if (encodedBitCount > storedBitCount)
    {
      // write out the known bits
      writeBits(coder, content, 0, storedBitCount, os);
      writePaddingBits(coder, (encodedBitCount - storedBitCount), os);
    }
    else
    {
      writeBits(coder, content, 0, encodedBitCount, os);
    }

    // flush any partial bit field (force byte alignment)
    coder.writePaddingBits(os);

    // return the number bits encoded (including the padding)
    return result + (byteCount * 8);
  }

  public static int encode(OerCoder coder, byte[] content, int storedBitCount, int encodedBitCount,
                           OutputStream os) throws EncoderException, IOException
  {
    // compute size and #of unused bits
    int byteCount = (encodedBitCount + 7) >> 3;
    byte unusedBits = (byte)((8 - encodedBitCount) & 7);

    // initialize the result
    int result = 0;

    // encode a length for the bit string
    result += coder.encodeLength((byteCount + 1), os);

    // 'unused bits' field
    os.write(unusedBits);
    result += 8;

    // trace the primitive tag
    if (coder.tracingEnabled())
    {
      coder.trace(new OerTracePrimitive(byteCount, 0, false, false, true));
    }

    // check for padding
    if (encodedBitCount > storedBitCount)
    {
      // write out the known bits
      writeBits(coder, content, 0, storedBitCount, os);
      writePaddingBits(coder, (encodedBitCount - storedBitCount), os);
    }
    else
    {
      writeBits(coder, content, 0, encodedBitCount, os);
    }

    // flush any partial bit field (force byte alignment)
    coder.writePaddingBits(os);

    // return the number bits encoded (including the padding)
    return result + (byteCount * 8);
  }

  protected static void writeBits(OerCoder coder, byte[] content, int start, int count, OutputStream os)
    throws IOException
  {
    // calculate last bit count & #of full bytes
    int residual = (count & 7);
    int fullBytes = (count >> 3);

    // write all the full bytes
    if (fullBytes > 0)
    {
      os.write(content, start, fullBytes);
    }

    // write residual bits
    if (residual > 0)
    {
      // data is right-justified in one's complement form
      coder.writeBits(os, (content[start + fullBytes] >> (8 - residual)), residual);
    }
  }

  public static void decode(OerCoder coder, InputStream in, int size, BitString value)
    throws IOException, DecoderException
  {
    // initialize - read contents
    byte contents[] = null;
    int unusedBitCount = 0;

    // read octets. Number of octets depends on whether the bit string is constrained 
    int byteCount = (size + 7) >> 3;

    // read length for a variable-size bit string
    if (size < 0)
    {
      // get length
      byteCount = coder.decodeLength(in) - 1;

      // read number of unused bits
      unusedBitCount = coder.readOctet(in);
      if (unusedBitCount > 7 || (byteCount == 0 && unusedBitCount > 0))
      {
        throw new DecoderException(ExceptionDescriptor._extra_bits, null);
      }
    }

    // print encoder trace
    if (coder.tracingEnabled())
    {
      coder.trace(new OerTracePrimitive(byteCount, 0, false, false, size < 0));
    }

    // read bytes
    contents = new byte[byteCount];

    if (byteCount > 0)
    {
      coder.readOctets(in, contents, 0, byteCount);
    }

    // in strict or canonical mode the unused bits must be zero
    if (unusedBitCount > 0 && contents != null)
    {
      // verify that the unused bits are zero 
      int lastEncodedContentOctet = byteCount - 1;

      // create bit mask and zero test value
      int zeroMask = 255 >> (8 - unusedBitCount);

      if ((contents[lastEncodedContentOctet] & zeroMask) != 0 && (coder.isStrictCodingEnabled() || coder.isCanonical()))
      {
        // fail
        throw new DecoderException(ExceptionDescriptor._nonzero_pad_bits_1, null);
      }
    }

    // number of bits in the octet
    int bitLength = (size >= 0 ? size : ((byteCount << 3) - unusedBitCount));

    // update
    value.setValue(contents, bitLength);

    // trace
    if (coder.tracingEnabled())
    {
      coder.trace(new OerTraceContents(Debug.debugBits(contents, 0, bitLength, bitLength, coder.traceLimit(),
        size < 0)));
    }

    // done
  }

  /*
   * pads the output with the given number of zero bits.
   */

  protected static void writePaddingBits(OerCoder coder, int size, OutputStream os) throws IOException
  {
    // get unused bits
    int unusedBitCount = coder.unusedBits();

    // pad incomplete octet
    if ((unusedBitCount &= 7) > 0)
    {
      // number of unused bits is larger than the size - use size
      if (unusedBitCount > size)
      {
        unusedBitCount = size;
      }
      coder.writeBits(os, 0, unusedBitCount);
      size -= unusedBitCount;
    }

    // pad whole octets
    int fullOctets = (size >> 3);
    int partialOctet = (size & 7);

    for (int i = 0; i < fullOctets; i++)
    {
      os.write(0);
    }

    // pad partial octet
    if (partialOctet > 0)
    {
      coder.writeBits(os, 0, partialOctet);
    }
  }

  @Override
  int encode(OerCoder coder, AbstractData data, TypeInfo ti, OutputStream os) throws EncoderException
  {
    int result = 0;

    try
    {
      // compute the content length
      BitStringInfo info = (BitStringInfo)ti;
      BitString bs = (BitString)data;
      int lastBit = bs.getSize();
      byte[] value = bs.byteArrayValue();
      int encodeLength = lastBit;
      int lowerBound = 0;
      int upperBound = 0;
      boolean isExtensible = info.isExtensible();
      boolean isSingleValue = false;
      boolean isNamedBitList = info.hasNamedBits();

      if (info.isBounded())
      {
        Bounds b = info.getBounds();
        isSingleValue = b.isFixedSize() && !isExtensible;

        if (isNamedBitList)
        {
          // get the bit length based on the named bit list in the typeInfo
          encodeLength = BitTool.computeMinimalLength(bs.getLastBit(), info);
        }

      }
      else if (isNamedBitList)
      {
        encodeLength = bs.getLastBit();
      }

      // explicitely sized bit strings are encoded as bare bits (e.g. no bit count)
      if (isExtensible || !info.isBounded())
      {
        result += encode(coder, value, lastBit, encodeLength, os);
      }
      else
      {
        Bounds bounds = info.getBounds();
        
        if (bounds.hasLowerBound())
        {
          lowerBound = (int)bounds.getLowerBound();
          if (encodeLength < lowerBound)
          {
            throw new EncoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + encodeLength);
          }
        }
        
        if (bounds.hasUpperBound())
        {
          upperBound = (int)bounds.getUpperBound();
          if (encodeLength > upperBound)
          {
            throw new EncoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + encodeLength);
          }
        }
        
        result += encode(coder, value, lastBit, encodeLength, lowerBound, upperBound, os);
      }

      // tracing
      if (coder.tracingEnabled())
      {
        coder.trace(new OerTraceContents(Debug.debugBits(value, 0, lastBit, encodeLength, coder.traceLimit(),
          isExtensible || !info.isBounded() || lowerBound != upperBound)));
      }
    }
    catch (Exception e)
    {
      throw EncoderException.wrapException(e);
    }
    return result;
  }

  @Override
  AbstractData decode(OerCoder coder, InputStream in, AbstractData data, TypeInfo ti) throws DecoderException
  {
    // Get the info about this String.
    try
    {
      boolean bounded = false;

      BitStringInfo info = (BitStringInfo)ti;
      BitString value = (BitString)data;

      boolean isExtensible = info.isExtensible();
      int size = -1;

      if (info.isBounded())
      {
        Bounds bounds = info.getBounds();
        bounded = bounds.isFixedSize() && !isExtensible;
        if (bounded)
        {
          size = (int)bounds.getUpperBound();
        }
      }

      // decode the octets
      decode(coder, in, size, value);
    }
    catch (Exception abc)
    {
      throw DecoderException.wrapException(abc);
    }
    // return the decoded value
    return data;
  }
}

package com.obvivia.coders.per;

import com.obvivia.asn1.AbstractReal;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;

/**
 * Class for encoding binary real values according PER (X.691 standard). The actual 
 * encoding and fragmented processing is done by the <b>encode()</b> method. Contrary 
 * to other PER classes, the PerBinaryReal class does not implement the Coder interface.
 */
public class PerBinaryReal extends PerReal
{
      /**
       * Default constructor
       */
      public PerBinaryReal() { super(); }

      /**
       * Encodes a real value according to the PER standard. This function encodes a real
       * value and writes the encoded data to the output bitstream. The function returns
       * a number of bits written to the output bitstream.
       *
       * @param coder reference to parent Coder object (initially created PER COder)
       * @param num real value to encode
       * @param out output bitstream for writing encoded data
       *
       * @returns The number of bits written to the output stream
       *
       * @exception EncoderException Thrown if an error occurs
       *
       */
      public static int encode(
          PerCoder coder, 
          AbstractReal num, 
          OutputBitStream out)
          throws EncoderException
      {
          int bitsWritten = 0;
          try
          {
              double x = num.doubleValue();
              // Special values are written as one content octet after the length determinant.
              if (Double.isNaN(x))
              {
                  bitsWritten = coder.encodeLengthDeterminant(1, out);
                  bitsWritten += coder.align(out);
                  out.write(0x42); /* NOT-A-NUMBER */
                  bitsWritten += 8;

              }
              else if (Double.doubleToLongBits(x) == 
                       Double.doubleToLongBits(0.0))
              {
                  bitsWritten += coder.encodeLengthDeterminant(0, out);
              }
              else if (Double.doubleToLongBits(x) == 
                       Double.doubleToLongBits(-0.0))
              {
                  bitsWritten += coder.encodeLengthDeterminant(1, out);
                  bitsWritten += coder.align(out);
                  out.write(0x43); /* MINUS-ZERO */
                  bitsWritten += 8;
              }
              else if (x == Double.POSITIVE_INFINITY)
              {
                  bitsWritten += coder.encodeLengthDeterminant(1, out);
                  bitsWritten += coder.align(out);
                  out.write(0x40); /* PLUS-INFINITY */
                  bitsWritten += 8;
              }
              else if (x == Double.NEGATIVE_INFINITY)
              {
                  bitsWritten += coder.encodeLengthDeterminant(1, out);
                  bitsWritten += coder.align(out);
                  out.write(0x41); /* MINUS-INFINITY */
                  bitsWritten += 8;
              }
              else
              {
                  long u = Double.doubleToLongBits(x);
                  // The biased 11-bit exponent. A value of 0 marks a subnormal.
                  long e = (u & 0x7FF0000000000000l) >> 52;
                  long m = u & 0x000FFFFFFFFFFFFFl;
                  if (e > 0)
                  {
                      m |= 0x0010000000000000l;
                      // The implicit leading 1 is added, and e becomes the power of two for the
                      // integer mantissa. For 1.0: e = 1023 - 1075 = -52, m = 2^52.
                      e -= 1023 + 52;
                  }
                  else
                  {
                      // Zeros were handled above, so a zero mantissa cannot occur here.
                      if (m == 0)
                      {
                          throw new EncoderException(ExceptionDescriptor._internal_error, null);
                      }
                      e -= 1022 + 52;
                  }

                  // Trailing zero bits are stripped so the mantissa is odd. 1.0 ends as m = 1, e =
                  // 0.
                  while((m & 0x00000000000000FFl) == 0)
                  {
                      m >>= 8;
                      e += 8;
                  }

                  while((m & 0x0000000000000001l) == 0)
                  {
                      m >>= 1;
                      ++e;
                  }

                  int e_octets = 0;
                  // The exponent is two's complement. Shifting by 7 keeps room for the sign bit,
                  // and a negative e is measured through ~e.
                  if (e < 0)
                      e_octets = 1 + coder.numOctets((~e) >>> 7);
                  else
                      e_octets = 1 + coder.numOctets(e >>> 7);

                  int m_octets = coder.numOctets(m);
                  bitsWritten = coder.encodeLengthDeterminant(1 + e_octets + m_octets, out);
                  bitsWritten += coder.align(out);
                  // A negative double has a negative bit pattern, which selects the 0xC0 sign
                  // flag. The low bits carry the exponent length minus one.
                  out.write((u > 0 ? 0x80 : 0xC0) + e_octets - 1);
                  bitsWritten += 8;
                  bitsWritten += coder.encodeBinaryInteger(e, e_octets, out);
                  bitsWritten += coder.encodeBinaryInteger(m, m_octets, out);
              }
          }
          catch (Exception ex)
          {
              throw EncoderException.wrapException(ex);
          }
          return bitsWritten;
      }
}

package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BitString;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.BitStringInfo;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BitTool;
import com.obvivia.util.ExceptionDescriptor;

import java.io.ByteArrayOutputStream;

/**
 * XerBitString is the coder for <CODE>BIT STRING</CODE> types.
 */
class XerBitString extends XerPrimitive 
{

    /**
     * This is the constant instance.  There is never any reason
     * to create additional XerBitString coders.  This is a stateless
     * object.
     */
    static XerBitString c_primitive = new XerBitString();

  /**
   * Number of bits per line in multi-line mode.
   */
  static final int BITS_PER_LINE = 64;


  /**
   * The no-arg constructor is protected to prevent other classes
   * from creating instances.  Other classes should use the global constant.
   */
  protected XerBitString()
  {
  }

  /**
   * Trace an array of bits
   */

  protected static void debugBits(byte[] bval, int nbits, int nbytes,
                                  XerCoder coder)
  {
    int byteLimit = coder.getTraceLimit();

    if (coder.tracingEnabled()) {
      if (nbits == 0)
        coder.trace(new XerTraceContents("empty"));
      else {
        // Passes the bit count and the bit capacity of nbytes bytes; 13 bits held in 2 bytes give
        // 16.
        coder.trace(new XerTraceContents(Debug.debugBits(bval, 0, nbits, nbytes * 8, byteLimit, false)));
      }
    }
  }

  /**
   * Decode an XML binary string
   * @param coder is the coder object
   * @param decodee is the <CODE>BitString</CODE> instance to fill in
   * @param info contains the metadata
   * @param reader is the byte source
   * @return a BitString instance.
   */
  public AbstractData decode(XerCoder coder, AbstractData decodee, 
                             TypeInfo info, XerReader reader)
    throws DecoderException, java.io.IOException
  {
    BitString value = (BitString) decodee;

    // If the element is empty, return a zero-length value

    if (coder.isEmptyElement()) {
      // An empty element yields a zero-length value with no bits, not an error.
      value.setValue(new byte[0], 0);

      if (coder.tracingEnabled())
        coder.trace(new XerTraceContents("empty"));

      return (decodee);
    }

    // Scan the binary digits, collecting them in bytes

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int c;
    int b = 0, nbits = 0, nnbits = 0;

    while ((c = coder.getNextChar(reader, "BIT STRING")) != -1) {
      // nnbits counts every digit and becomes the bit length, while nbits counts only the bits
      // within the current byte.
      ++nnbits;

      // Check the binary digit
      Character.digit((char) c, 2);

      // If it's bad, bomb

      if (c != '0' && c != '1')
        throw new DecoderException(ExceptionDescriptor._xml_invalid_bin_digit, null,
                                   String.valueOf((char) c));

      // Shift in the new bit value, one byte at a time.  

      b = (b << 1) | (c == '0' ? 0 : 1);

      // Bits enter from the right, so the first digit of each group of eight ends up as the byte's
      // most significant bit.
      if (++nbits == 8) {
        // Write the whole byte out to the stream
        baos.write(b);
        b = 0;
        nbits = 0;
      }
    }

    if (nbits > 0) {
      // Flush the last byte.
      while (nbits < 8) {
        // This left-aligns the leftover bits and pads them with zeros. Digits 10110 leave b =
        // 0b10110, which is written as 0xB0 with a length of 5 bits.
        b <<= 1;
        ++nbits;
      }
      baos.write(b);
    }

    byte[] bval = baos.toByteArray();

    // Set the value

    value.setValue(bval, nnbits);

    if (coder.tracingEnabled())
      debugBits(value.byteArrayValue(), nnbits, bval.length, coder);

    return (value);
  }

  /**
   * Encode an XML bit string
   * @param coder is the coder object
   * @param encodee is the <CODE>BitString</CODE> instance
   * @param info contains the metadata
   * @param writer is the byte sink
   */
  public void encode(XerCoder coder, AbstractData encodee,
                     TypeInfo info, XerWriter writer)
    throws EncoderException, java.io.IOException
  {
    BitString value = (BitString) encodee;
    BitStringInfo bsInfo = (BitStringInfo) info;

    // Determine the number of bits to encode.  If named bits are present, strip
    // trailing zeroes.  Otherwise, include the full string, even if it has
    // trailing zeroes.

    long bitLength = value.getSize();

    // With named bits, trailing zero bits are not significant and are dropped. Without them, every
    // bit up to getSize() is written.
    if (bsInfo.hasNamedBits())
      bitLength = BitTool.truncateTrailingZeroes(value);

    // Compute the byte length of the value as it exists in the internal data
    int nbytes = (int) (bitLength + 7 >> 3);


    // Trace the value

    if (coder.tracingEnabled())
      debugBits(value.byteArrayValue(), (int) bitLength, nbytes, coder);

    // Write the bytes, emitting newlines after every 64 bits.  Note that the
    // byte array returned by the value's byteArrayValue method could be longer
    // than the bit string.  In that case, the extra bits should be ignored.

    boolean multiline = bitLength > 40;
    int nbits = 0;

    // Strings over 40 bits go on their own indented lines, and the closing tag goes on a fresh
    // line after the undent.
    if (multiline) {
      coder.indent();
      coder.newline(writer);
    }

    // Compact mode writes the digits as one run, with no spaces or line breaks.
    if (coder.isCompact()){

      for (int i = 0; i < (int) bitLength; i++) {
        if (value.getBit(i))
          writer.write('1');
        else
          writer.write('0');
      }

    } else {

      // Only bitLength bits are read through getBit, so extra bits in the backing bytes never
      // appear. A space follows each 8 bits, and after 64 bits a newline replaces the space. For
      // example, 70 bits give eight groups on the first line and 6 bits on the next.
      for (int i = 0; i < (int) bitLength; i++) {
        // Every 64 bits, a new line.  Every 8 bits, a space.

        if (nbits == BITS_PER_LINE) {
          coder.newline(writer);
          nbits = 0;
        } else if (nbits > 0 && (nbits & 7) == 0)
          writer.write(' ');

        ++nbits;

        if (value.getBit(i))
          writer.write('1');
        else
          writer.write('0');
      }

    }

    if (multiline) {
      coder.undent();
      coder.newline(writer);
    }
  }

}

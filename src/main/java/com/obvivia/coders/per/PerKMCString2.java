package com.obvivia.coders.per;

import com.obvivia.asn1.DecodeFailedException;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.metadata.EPAInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 * Same flow as PerKMCString for wider chars: 16-bit fields are written and read as two whole
 * bytes, high byte first.
 */
public class PerKMCString2
{
  /**
   * Encode a k-m constrained UCS2 or other Unicode string
   *
   * @param coder the coder performing the encoding
   * @param stringToEncode a String object
   * @param min the min length (0 if no constraint applied)
   * @param max the max length
   * @param epaInfo EPAInfo object describing the per-visible alphabet
   * @param strm output bit stream
   * @return number of bits encoded
   * @throws com.obvivia.asn1.EncodeFailedException
   * @throws java.io.IOException
   */
  static public int encode(PerCoder coder, String stringToEncode,
                           int min, int max,
                           EPAInfo epaInfo, OutputBitStream strm)
    throws EncodeFailedException, IOException
  {
    final boolean isAligned = coder.isAligned();
    final short bitsPerChar = epaInfo.minBits(isAligned);
    final boolean indexed = epaInfo.useIndices(isAligned);
    int  bitLength=0, length=0;
    boolean moreFragments, align;

    int len = stringToEncode.length();   // get length of string
    if ((len < min) || (len > max))
      throw new EncoderException(ExceptionDescriptor._sizeConstraint,
      null,"length = "+len);
    // Must match the decode and skip formulas. With 16-bit chars, min=max=1 gives 16 bits and no
    // alignment, while min=max=2 gives 32 bits and is aligned.
    align = max >= 64*1024
          || (min != max || max * bitsPerChar > 16) // 17.5
          && max * bitsPerChar >= 16;   // 6.9  17.3

    bitLength = coder.encodeLengthDeterminant(len,min,max,strm);
    moreFragments = coder.moreFragments();
    int offset = 0;
    length = moreFragments? coder.fragmentLength() : len;
    // An empty first fragment, or chars of zero width, get no padding even when the size rule asks
    // for it.
    align = length > 0 && bitsPerChar > 0 && align;
    if (align) {                         // 22.9
      bitLength += coder.align(strm);
    }
    // Taken from the full length before len is counted down; 5 chars of 16 bits give 80, with
    // determinant and padding bits added through bitLength.
    int bitsEncoded = len * bitsPerChar;
    while (length > 0) {
      if (bitsPerChar > 0) {  // 22.1
        writeKMChars(stringToEncode,offset,length,
                     epaInfo,bitsPerChar,indexed,strm);
      }
      len -= length;
      if (!moreFragments) break;
      offset += length;
      // Reports the chars still left and is called even when none remain; the loop then ends on
      // length 0.
      bitLength += coder.encodeLengthDeterminant(len, strm);
      moreFragments = coder.moreFragments();
      length = moreFragments? coder.fragmentLength() : len;
    }
    return(bitLength+bitsEncoded);
  }

  /**
   * Encode an unconstrained UCS2 or other Unicode string
   *
   * @param coder the coder performing the encoding
   * @param stringToEncode a String object
   * @param epaInfo EPAInfo object describing the per-visible alphabet
   * @param strm output bit stream
   * @return number of bits encoded
   * @throws com.obvivia.asn1.EncodeFailedException
   * @throws java.io.IOException
   */
  static public int encode(PerCoder coder, String
                           stringToEncode,EPAInfo epaInfo, OutputBitStream strm)
    throws EncodeFailedException, IOException
  {
    final boolean isAligned = coder.isAligned();
    final short bitsPerChar = epaInfo.minBits(isAligned);
    final boolean indexed = epaInfo.useIndices(isAligned);
    int  bitLength=0, length=0;
    boolean moreFragments, align;

    int len = stringToEncode.length();   // get length of string
    bitLength = coder.encodeLengthDeterminant(len,strm);
    moreFragments = coder.moreFragments();
    int offset = 0;
    length = moreFragments? coder.fragmentLength() : len;
    align = length > 0 && bitsPerChar > 0;
    if (align) {                         // 22.9
      bitLength += coder.align(strm);
    }
    int bitsEncoded = len * bitsPerChar;
    while (length > 0) {
      if (bitsPerChar > 0) {  // 22.1
        writeKMChars(stringToEncode,offset,length,epaInfo,bitsPerChar,indexed,strm);
      }
      len -= length;
      if (!moreFragments) break;
      offset += length;
      bitLength += coder.encodeLengthDeterminant(len, strm);
      moreFragments = coder.moreFragments();
      length = moreFragments? coder.fragmentLength() : len;
    }
    return(bitLength+bitsEncoded);
  }

  /**
   * Encode the chars using index or char bits
   */
  static protected void writeKMChars( String stringToEncode,
     int stringOffset, int numToEncode, EPAInfo epaInfo, int bits,boolean indexed, OutputBitStream strm)
  throws EncodeFailedException,IOException
  {
    int value;
    final boolean isWide = (bits == 16);

    for (int j=0;j< numToEncode;j++) {
      value = stringToEncode.charAt(stringOffset+j);
      if (indexed) {
        try {
          // With indices the char is replaced by its position in the alphabet; a char outside it
          // raises a constraint error carrying its code.
          value = epaInfo.charToIndex(value);
        } catch (IndexOutOfBoundsException e) {
          throw new EncoderException(ExceptionDescriptor._oPA_constraint,
                                     null, value);
        }
      }
      // High byte first: 0x0416 is written as 0x04 then 0x16.
      if (isWide) {
        strm.write((value >> 8) & 0xFF);
        strm.write(value & 0xFF);
      } else strm.writeBits(value,bits);
    }
  }

  /**
   * Decode a KMC UCS2 or other Unicode string
   *
   * @param coder the coder performing the encoding
   * @param strm  the InputBitStream
   * @param min length range minimum 0 if no constraint applied
   * @param max length range maximum
   * @param epaInfo An EPAInfo object describing the per-visible alphabet
   * @return String
   * @throws com.obvivia.asn1.DecodeFailedException
   * @throws java.io.IOException
   */
  static public java.lang.String decode(PerCoder coder, InputBitStream strm,
                                        int min, int max, EPAInfo epaInfo)
    throws DecodeFailedException, IOException
  {
    final boolean isAligned = coder.isAligned();
    final short bitsPerChar = epaInfo.minBits(isAligned);
    final boolean indexed = epaInfo.useIndices(isAligned);
    int length, maxLen;
    boolean moreFragments, align;

    align = max >= 64*1024
          || (min != max || max * bitsPerChar > 16) // 17.5
          && max * bitsPerChar >= 16;   // 6.9  17.3
    maxLen = max;
    length = coder.decodeLengthDeterminant(strm,min,max);
    moreFragments = coder.moreFragments();
    int totalLength=0;
    align = length > 0  && bitsPerChar > 0 && align;
    // Sized to the first fragment; readKMChars grows it for later ones, so only totalLength chars
    // are returned.
    char[] chars = new char[length];
    if (align) {         // align if length > 0 23.9
      coder.align(strm);
    }
    while (length > 0) {
      // The running total is checked before each fragment is read, so an over-long string fails
      // before its chars are consumed.
      if ((totalLength + length) > maxLen)
        throw new DecoderException(ExceptionDescriptor._sizeConstraint,
           null,"length = "+(totalLength+length));
      chars = readKMChars(coder,
        strm,length,epaInfo,bitsPerChar,indexed,chars,totalLength);
      totalLength += length;
      if (!moreFragments) break;
      length = coder.decodeLengthDeterminant(strm,length);
      moreFragments = coder.moreFragments();
    }
    if (totalLength < min)
      throw new DecoderException(ExceptionDescriptor._sizeConstraint,
        null,"length = "+totalLength);
    return(new String(chars,0,totalLength));
  }

  /**
   * Skip a KMC UCS2 or other Unicode string
   *
   * @param coder the coder performing the encoding
   * @param strm  the InputBitStream
   * @param min Value range minimum 0 if no constraint applied
   * @param max Value range maximum
   * @param epaInfo An EPAInfo object describing the per-visible alphabet
   * @throws com.obvivia.asn1.DecodeFailedException
   * @throws java.io.IOException
   */
  static public void skip(PerCoder coder, InputBitStream strm,
                          int min, int max, EPAInfo epaInfo)
    throws DecodeFailedException, IOException
  {
    final boolean isAligned = coder.isAligned();
    final short bitsPerChar = epaInfo.minBits(isAligned);
    final boolean indexed = epaInfo.useIndices(isAligned);
    int length, maxLen;
    boolean moreFragments, align;
    align = max >= 64*1024
          || (min != max || max * bitsPerChar > 16) // 17.5
          && max * bitsPerChar >= 16;   // 6.9  17.3
    maxLen = max;
    length = coder.decodeLengthDeterminant(strm,min,max);
    moreFragments = coder.moreFragments();
    // Counts the chars passed so far, which are checked against max in the loop and against min at
    // the end.
    int offset=0;
    align = length > 0  && bitsPerChar > 0 && align;
    if (align) {         // align if length > 0 23.9
      coder.align(strm);
    }
    while (length > 0) {
      if ((offset + length) > maxLen)
        throw new DecoderException(ExceptionDescriptor._sizeConstraint,
           null,"length = "+(offset + length));
      skipKMChars(coder,strm,length,epaInfo,bitsPerChar,indexed,offset);
      offset += length;
      if (!moreFragments) break;
      length = coder.decodeLengthDeterminant(strm,length);
      moreFragments = coder.moreFragments();
    }
    if (offset < min)
      throw new DecoderException(ExceptionDescriptor._sizeConstraint,
        null,"length = "+offset);
  }

  /**
   * Decode an unconstrained UCS2 or other Unicode string
   *
   * @param coder the coder performing the encoding
   * @param strm the InputBitStream
   * @param min the minimum length
   * @param epaInfo An EPAInfo object describing the per-visible alphabet
   * @return String
   * @throws com.obvivia.asn1.DecodeFailedException
   * @throws java.io.IOException
   */
  static public java.lang.String decode(PerCoder coder, InputBitStream strm, int min,EPAInfo epaInfo)
    throws DecodeFailedException, IOException
  {
    final boolean isAligned = coder.isAligned();
    final short bitsPerChar = epaInfo.minBits(isAligned);
    final boolean indexed = epaInfo.useIndices(isAligned);

    int length;
    boolean moreFragments;

    length = coder.decodeLengthDeterminant(strm,-1);
    moreFragments = coder.moreFragments();
    int totalLength=0;
    // Unlike the size-constrained form, a non-empty string of nonzero-width chars is always
    // aligned.
    if (length > 0  && bitsPerChar > 0) {         // align if length > 0 23.9
      coder.align(strm);
    }
    char[] chars = new char[length];
    while (length > 0) {
      chars = readKMChars(coder,
        strm,length,epaInfo,bitsPerChar,indexed,chars,totalLength);
      totalLength += length;
      if (!moreFragments) break;
      length = coder.decodeLengthDeterminant(strm,length);
      moreFragments = coder.moreFragments();
    }
    if (totalLength < min)
      throw new DecoderException(ExceptionDescriptor._sizeConstraint,
        null,"length = "+totalLength);
    return(new String(chars,0,totalLength));
  }

  /**
   * Skip an unconstrained UCS2 or other Unicode string
   *
   * @param coder the coder performing the encoding
   * @param strm the InputBitStream
   * @param min the minimum length
   * @param epaInfo An EPAInfo object describing the per-visible alphabet
   * @throws com.obvivia.asn1.DecodeFailedException
   * @throws java.io.IOException
   */
  static public void skip(PerCoder coder, InputBitStream strm, int min,EPAInfo epaInfo)
    throws DecodeFailedException, IOException
  {
    final boolean isAligned = coder.isAligned();
    final short bitsPerChar = epaInfo.minBits(isAligned);
    final boolean indexed = epaInfo.useIndices(isAligned);
    int length, offset;
    boolean moreFragments;
    length = coder.decodeLengthDeterminant(strm,-1);
    moreFragments = coder.moreFragments();
    offset=0;
    if (length > 0  && bitsPerChar > 0) {         // align if length > 0 23.9
      coder.align(strm);
    }
    while (length > 0) {
      skipKMChars(coder,strm,length,epaInfo,bitsPerChar,indexed,offset);
      offset += length;
      if (!moreFragments) break;
      length = coder.decodeLengthDeterminant(strm,length);
      moreFragments = coder.moreFragments();
    }
    if (offset < min)
      throw new DecoderException(ExceptionDescriptor._sizeConstraint,
        null,"length = "+offset);
  }

  /**
   * Read the chars using index or char 2 byte chunks
   */
  static protected char[] readKMChars(PerCoder coder,InputBitStream strm,
    int numToDecode, EPAInfo epaInfo,int bits, boolean indexed, char[] chars, int offset)
  throws DecodeFailedException, IOException
  {
    chars = coder.ensureCharsCapacity(chars,offset,numToDecode);
    final boolean isWide = (bits == 16);
    for (int j=0;j< numToDecode;j++) {
      // << binds tighter than |, and the left read runs first, so the bytes 0x04, 0x16 give
      // 0x0416.
      int value = (isWide)? strm.read() << 8 | strm.read()
                         : strm.readBits(bits);
      if (indexed) {
        try {
          value = epaInfo.indexToChar(value);
        } catch (IndexOutOfBoundsException e) {
          // j counts from the start of the current fragment, not from the start of the string.
          throw new DecoderException(ExceptionDescriptor._oPA_constraint,
                                     null,"?? at position "+j);
        }
      } else {
        // only validates that the char belongs to the alphabet
        try {
          epaInfo.charToIndex(value);
        } catch (IndexOutOfBoundsException e) {
          throw new DecoderException(ExceptionDescriptor._oPA_constraint,
                                     null,value);
        }
      }
      // A value built from two bytes fits the char range, and the cast keeps its low 16 bits.
      chars[offset + j] = (char)value;
    }
    return chars;
  }

  /**
   * Skip the chars using char bits
   */
  static protected void skipKMChars(PerCoder coder,InputBitStream strm,
    int numToDecode, EPAInfo epaInfo, int bits, boolean indexed, int offset)
  throws DecodeFailedException, IOException
  {
    // This only advances the stream. No char is looked up in the alphabet, so unlike decode, skip
    // lets codes or indices outside it through and checks only the length bounds.
    final boolean isWide = (bits == 16);
    for (int j=0;j< numToDecode;j++) {
      if (isWide) {
        // Sixteen-bit chars are passed over as two whole bytes, matching the byte-wise read in
        // readKMChars.
        strm.skip(2);
      } else {
        strm.skipBits(bits);
      }
    }
  }

}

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
 * Encodes, decodes and skips PER known-multiplier character strings, one fixed-width field per
 * char, split into fragments whenever the coder reports more fragments.
 */
public class PerKMCString
{
  /**
   * Encode a k-m constrained known-multiplier character string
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
    // && binds tighter than ||, so this aligns when max reaches 64K, or when max*bitsPerChar is at
    // least 16 and the size is either variable or over 16 bits. With min=max=2 and 8-bit chars the
    // 16 bits stay unaligned; with min=max=3 the 24 bits are aligned.
    align = max >= 64*1024
          || (min != max || max * bitsPerChar > 16) // 17.5
          && max * bitsPerChar >= 16;  // 6.9   17.3

    // The length determinant is written before any padding, and padding is only added once the
    // first fragment length is known.
    bitLength = coder.encodeLengthDeterminant(len,min,max,strm);
    moreFragments = coder.moreFragments();
    int offset = 0;
    length = moreFragments? coder.fragmentLength() : len;
    // An empty first fragment, or chars of zero width, get no padding even when the size rule
    // above asks for it.
    align = length > 0 && bitsPerChar > 0 && align;
    if (align) {                         // 22.9
      bitLength += coder.align(strm);
    }
    // Taken from the full length before the loop counts len down. With 10 chars of 7 bits this is
    // 70; determinant and padding bits are counted separately in bitLength.
    int bitsEncoded = len * bitsPerChar;
    while (length > 0) {
      if (bitsPerChar > 0) {  // 22.1
        // With zero-width chars only the determinants are written.
        writeKMChars(stringToEncode,offset,length, epaInfo, bitsPerChar,indexed,
                    strm);
      }
      // len now holds the chars still to be written, which the next determinant reports.
      len -= length;
      if (!moreFragments) break;
      offset += length;
      // Later determinants carry no min or max, and this call is made even when no chars remain;
      // the loop then ends because length is 0.
      bitLength += coder.encodeLengthDeterminant(len, strm);
      moreFragments = coder.moreFragments();
      length = moreFragments? coder.fragmentLength() : len;
    }
    return(bitLength+bitsEncoded);
  }

  /**
   * Encode an unconstrained known-multiplier character string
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
     int stringOffset, int numToEncode, EPAInfo epaInfo, int bits, boolean indexed, OutputBitStream strm)
  throws EncodeFailedException,IOException
  {
    int value;

    // Eight-bit fields go out as whole bytes through write; any other width goes through
    // writeBits.
    final boolean isByte = (bits == 8);
    for (int j=0;j< numToEncode;j++) {
      value = stringToEncode.charAt(stringOffset+j);
      if (indexed) {
        try {
          // With indices each char is replaced by its position in the alphabet; a char outside it
          // raises a constraint error carrying its code.
          value = epaInfo.charToIndex(value);
        } catch (IndexOutOfBoundsException e) {
          throw new EncoderException(ExceptionDescriptor._oPA_constraint,null, value);
        }
      }
      if (isByte) 
      strm.write(value);
      else strm.writeBits(value,bits);
    }  
  }

  /**
   * Decode a k-m constrained known-multiplier character string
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

    // Must give the same result as the formula in encode, or the decoder reads padding bits as
    // character data.
    align = max >= 64*1024
          || (min != max || max * bitsPerChar > 16) // 17.5
          && max * bitsPerChar >= 16;   // 6.9  17.3
    maxLen = max;
    length = coder.decodeLengthDeterminant(strm,min,max);
    moreFragments = coder.moreFragments();
    int totalLength=0;
    align = length > 0  && bitsPerChar > 0 && align;
    // Sized to the first fragment only; readKMChars grows the array as later fragments arrive, so
    // it can end up longer than the string.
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
      chars = readKMChars(coder,strm,length,epaInfo,bitsPerChar,indexed,chars,totalLength);
      totalLength += length;
      if (!moreFragments) break;
      length = coder.decodeLengthDeterminant(strm,length);
      moreFragments = coder.moreFragments();
    }
    // The minimum can only be checked after the last fragment, since a single fragment may be
    // shorter than min.
    if (totalLength < min) 
      throw new DecoderException(ExceptionDescriptor._sizeConstraint,
        null,"length = "+totalLength);
    // Only the first totalLength chars of the array are filled.
    return(new String(chars,0,totalLength));
}

  /**
   * Skip a k-m constrained known-multiplier character string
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
    int length, totalLength, maxLen;
    boolean moreFragments, align;

    align = max >= 64*1024
          || (min != max || max * bitsPerChar > 16) // 17.5
          && max * bitsPerChar >= 16;   // 6.9  17.3
    maxLen = max;
    length = coder.decodeLengthDeterminant(strm,min,max);
    moreFragments = coder.moreFragments();
    totalLength=0;
    align = length > 0  && bitsPerChar > 0 && align;
    if (align) {         // align if length > 0 23.9
      coder.align(strm);
    }
    while (length > 0) {
      if ((totalLength + length) > maxLen) 
        throw new DecoderException(ExceptionDescriptor._sizeConstraint,
           null,"length = "+(totalLength+length));
      skipKMChars(coder,strm,length,epaInfo,bitsPerChar,indexed);
      totalLength += length;
      if (!moreFragments) break;
      length = coder.decodeLengthDeterminant(strm,length);
      moreFragments = coder.moreFragments();
    }
    if (totalLength < min) 
      throw new DecoderException(ExceptionDescriptor._sizeConstraint,
        null,"length = "+totalLength);
  }

  /**
   * Decode an unconstrained known-multiplier character string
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
    // aligned here.
    if (length > 0  && bitsPerChar > 0) {         // align if length > 0 23.9
      coder.align(strm);
    }
    char[] chars = new char[length];
    while (length > 0) {
      chars = readKMChars(coder,strm,length,epaInfo,bitsPerChar,indexed,chars,totalLength);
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
   * Skip an unconstrained known-multiplier character string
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

    int length;
    boolean moreFragments;

    length = coder.decodeLengthDeterminant(strm,-1);
    moreFragments = coder.moreFragments();
    int totalLength=0;
    if (length > 0  && bitsPerChar > 0) {         // align if length > 0 23.9
      coder.align(strm);
    }
    while (length > 0) {
      skipKMChars(coder,strm,length,epaInfo,bitsPerChar,indexed);
      totalLength += length;
      if (!moreFragments) break;
      length = coder.decodeLengthDeterminant(strm,length);
      moreFragments = coder.moreFragments();
    }
    if (totalLength < min) 
      throw new DecoderException(ExceptionDescriptor._sizeConstraint,
        null,"length = "+totalLength);
  }

  /**
   * Read the chars using index or char bits
   */
  static protected char[] readKMChars(PerCoder coder,InputBitStream strm,
    int numToDecode, EPAInfo epaInfo, int bits, boolean indexed, char[] chars, int offset)
  throws DecodeFailedException, IOException
  {
    int value;

    chars = coder.ensureCharsCapacity(chars,offset,numToDecode);
    final boolean isByte = (bits == 8);
    for (int j=0;j< numToDecode;j++) {
      // Eight-bit fields are read as whole bytes, matching writeKMChars.
      value = (isByte)? strm.read() : strm.readBits(bits);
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
      // The cast keeps only the low 16 bits of the value.
      chars[offset + j] = (char)value;
    }  
    return chars;
  }

  /**
   * Skip the chars using index or char bits
   */
  static protected void skipKMChars(PerCoder coder,InputBitStream strm,
    int numToDecode, EPAInfo epaInfo, int bits, boolean indexed)
  throws DecodeFailedException, IOException
  {
    int value;

    final boolean isByte = (bits == 8);
    for (int j=0;j< numToDecode;j++) {
      // Each char is read and checked exactly as in readKMChars, so a string that fails decoding
      // also fails skipping; nothing is stored.
      value = (isByte)? strm.read() : strm.readBits(bits);
      if (indexed) {
        try {
          epaInfo.indexToChar(value);
        } catch (IndexOutOfBoundsException e) {
          throw new DecoderException(ExceptionDescriptor._oPA_constraint,
                                     null,"?? at position "+j);
        }
      } else {
        try {
          epaInfo.charToIndex(value);
        } catch (IndexOutOfBoundsException e) {
          throw new DecoderException(ExceptionDescriptor._oPA_constraint,
                                     null,value);
        }
      }
    }  
  }

}

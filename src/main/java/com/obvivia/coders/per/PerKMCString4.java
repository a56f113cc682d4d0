/*
 * Encodes, decodes and skips PER character strings whose characters each take a fixed width of
 * minBits bits taken from the EPAInfo, one char per int. Each public method writes or reads a
 * length determinant through the PerCoder, then asks the same coder, via moreFragments and
 * fragmentLength, whether that determinant covered only part of the string; while it did, the loop
 * handles one fragment and then the determinant for the rest. The chars themselves go through
 * writeKMChars, readKMChars or skipKMChars. Bounded overloads check minLength and maxLength and
 * derive alignment from them, while unbounded ones align whenever chars follow.
 */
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

public class PerKMCString4 {

   /**
    * Returns the bits written: determinant and padding bits as reported by the coder, plus
    * numChars * minBits computed once up front for all fragments together. Decode and skip must
    * apply the same alignment rule, or they would read the chars from the wrong bit position.
    */
   public static int encode(PerCoder coder, int[] chars, int minLength, int maxLength,
      EPAInfo epa, OutputBitStream outBSO) throws EncodeFailedException, IOException
   {
      boolean aligned = coder.isAligned();
      short minBits = epa.minBits(aligned);
      boolean useIndices = epa.useIndices(aligned);
      // Because && binds tighter than ||, maxLength >= 65536 alone forces alignment; otherwise the
      // string must span at least 16 bits and be either variable in length or over 16 bits. With
      // minLength = maxLength = 4 and minBits 4, the product 16 is not above 16, so there is no
      // alignment; with minLength 0 and the same width, the lengths differ and 16 >= 16 holds, so
      // the chars start aligned.
      boolean align = (maxLength >= 65536) ||
         ((minLength != maxLength) || (maxLength * minBits > 16)) && (maxLength * minBits >= 16);

      int bits = 0;
      int numChars = chars.length;
      if (numChars < minLength || numChars > maxLength) {
         throw new EncoderException(ExceptionDescriptor._sizeConstraint,
                                    null, "length = " + numChars);
      }
      bits += coder.encodeLengthDeterminant(numChars, minLength, maxLength, outBSO);
      // Must be read straight after the determinant, since it reports on the one just written;
      // when true only fragmentLength chars follow it.
      boolean moreToCome = coder.moreFragments();
      int fragmentLen = moreToCome ? coder.fragmentLength() : numChars;

      // No padding for an empty string or zero-width chars, since no char bits follow.
      if (fragmentLen > 0 && minBits > 0 && align) {
         bits += coder.align(outBSO);
      }
      int k = 0;
      int kmcBits = numChars * minBits;
      while (fragmentLen > 0) {
         if (minBits > 0) {
            writeKMChars(chars, k, fragmentLen, epa, minBits, useIndices, outBSO);
         }
         numChars -= fragmentLen;
         if (!moreToCome) {
            break;
         }
         // k moves to the next fragment's start while numChars holds the count still to write,
         // which the next determinant encodes without the min and max bounds.
         k += fragmentLen;
         bits += coder.encodeLengthDeterminant(numChars, outBSO);
         moreToCome = coder.moreFragments();
         fragmentLen = moreToCome ? coder.fragmentLength() : numChars;
      }
      bits += kmcBits;
      return bits;
   }

   /**
    * Unconstrained variant: no size check, the first determinant has no bounds, and the chars are
    * aligned whenever any are present and minBits is positive. Bits are counted as in the bounded
    * encode.
    */
   public static int encode(PerCoder coder, int[] chars, EPAInfo epa, OutputBitStream outBSO) throws EncodeFailedException, IOException
   {
      boolean aligned = coder.isAligned();
      short minBits = epa.minBits(aligned);
      boolean useIndices = epa.useIndices(aligned);

      int bits = 0;
      int numChars = chars.length;
      bits += coder.encodeLengthDeterminant(numChars, outBSO);
      boolean moreToCome = coder.moreFragments();
      int fragmentLen = moreToCome ? coder.fragmentLength() : numChars;

      if (fragmentLen > 0 && minBits > 0) {
         bits += coder.align(outBSO);
      }
      int k = 0;
      int kmcBits = numChars * minBits;
      while (fragmentLen > 0) {
         if (minBits > 0) {
            writeKMChars(chars, k, fragmentLen, epa, minBits, useIndices, outBSO);
         }
         numChars -= fragmentLen;
         if (!moreToCome) {
            break;
         }
         k += fragmentLen;
         bits += coder.encodeLengthDeterminant(numChars, outBSO);
         moreToCome = coder.moreFragments();
         fragmentLen = moreToCome ? coder.fragmentLength() : numChars;
      }
      bits += kmcBits;
      return bits;
   }

   /**
    * Writes len chars starting at first. With useIndices each char is first replaced by its index
    * from epa.charToIndex, and a char it rejects with IndexOutOfBoundsException becomes an
    * EncoderException carrying that char. A width of 32 goes out as four whole bytes, most
    * significant first, so 0x1F600 is written as 00 01 F6 00; any other width goes through
    * writeBits.
    */
   protected static void writeKMChars(int[] chars,
                                      int first,
                                      int len,
                                      EPAInfo epa,
                                      int minBits,
                                      boolean useIndices,
                                      OutputBitStream outBSO) throws EncodeFailedException, IOException
   {
      boolean byteAligned = minBits == 32;
      int ch;
      for (int i = 0; i < len; i++) {
         ch = chars[first + i];
         if (useIndices) {
            try  {
               ch = epa.charToIndex(ch);
            }
            catch (IndexOutOfBoundsException e) {
               throw new EncoderException(ExceptionDescriptor._oPA_constraint, null, ch);
            }
         }
         if (byteAligned) {
            outBSO.write((ch>>24) & 0xff);
            outBSO.write((ch>>16) & 0xff);
            outBSO.write((ch>>8) & 0xff);
            outBSO.write((ch) & 0xff);
         }
         else {
            outBSO.writeBits(ch, minBits);
         }
      }
   }

   /**
    * Reads the bounded determinant, aligns under the same rule as the bounded encode, then reads
    * fragments into charArray, which starts sized to the first fragment and is grown as later ones
    * arrive. The running total is checked against maxLength before each fragment, so an overlong
    * input fails before its chars are read; minLength is checked once all fragments are in, and
    * the array is trimmed to the k chars read.
    */
   public static int[] decode(PerCoder coder, InputBitStream inBSO, int minLength, int maxLength, EPAInfo epa) throws DecodeFailedException, IOException
   {
      boolean aligned = coder.isAligned();
      short minBits = epa.minBits(aligned);
      boolean useIndices = epa.useIndices(aligned);
      boolean align = (maxLength >= 65536) ||
      ((minLength != maxLength) || (maxLength * minBits > 16)) && (maxLength * minBits >= 16);
      int numChars = coder.decodeLengthDeterminant(inBSO, minLength, maxLength);
      boolean moreToCome = coder.moreFragments();
      if (numChars > 0 && minBits > 0  && align) {
         coder.align(inBSO);
      }
      int k = 0;
      int charArray[] = new int[numChars]; // set size temporarily
      while (numChars > 0) {
         if (k + numChars  > maxLength) {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + (k +numChars));
         }
         // readKMChars may hand back a new, larger array, so its result must replace charArray.
         charArray = readKMChars(coder, inBSO, numChars, epa, minBits, useIndices, charArray, k);
         k += numChars;
         if (!moreToCome) {
            break;
         }
         numChars = coder.decodeLengthDeterminant(inBSO, numChars);
         moreToCome = coder.moreFragments();
      }
      if (k < minLength) {
         throw new DecoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + k);
      }
      // return appropriately sized return object
      if (!(charArray.length == k)) {
         int[] answer = new int[k];
         System.arraycopy(charArray,0,answer,0,k);
         charArray = answer;
      }
      return charArray;
   }

   /**
    * Mirrors the bounded decode, with the same determinants, alignment and size checks, but
    * discards the chars without checking them against epa.
    */
   public static void skip(PerCoder coder, InputBitStream inBSO, int minLength, int maxLength, EPAInfo epa) throws DecodeFailedException, IOException
   {
      boolean aligned = coder.isAligned();
      short minBits = epa.minBits(aligned);
      boolean align = (maxLength >= 65536) ||
      ((minLength != maxLength) || (maxLength * minBits > 16)) && (maxLength * minBits >= 16);
      int numChars = coder.decodeLengthDeterminant(inBSO, minLength, maxLength);
      boolean moreToCome = coder.moreFragments();
      if (numChars > 0 && minBits > 0  && align) {
         coder.align(inBSO);
      }
      int k = 0;
      while (numChars > 0) {
         if (k + numChars  > maxLength) {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + (k +numChars));
         }
         skipKMChars(coder, inBSO, numChars, minBits);
         k += numChars;
         if (!moreToCome) {
            break;
         }
         numChars = coder.decodeLengthDeterminant(inBSO, numChars);
         moreToCome = coder.moreFragments();
      }
      if (k < minLength) {
         throw new DecoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + k);
      }
   }

   /**
    * Unconstrained decode: the first determinant is read with -1 in place of a bound, alignment
    * happens whenever chars are present and minBits is positive, and only minLength is checked
    * after the last fragment.
    */
   public static int[] decode(PerCoder coder, InputBitStream inBSO, int minLength, EPAInfo epa) throws DecodeFailedException, IOException
   {
      boolean aligned = coder.isAligned();
      short minBits = epa.minBits(aligned);
      boolean useIndices = epa.useIndices(aligned);
      int numChars = coder.decodeLengthDeterminant(inBSO, -1);
      boolean moreToCome = coder.moreFragments();
      if (numChars > 0 && minBits > 0) {
         coder.align(inBSO);
      }
      int k = 0;
      int[] charArray = new int[numChars];
      while (numChars > 0) {
         charArray = readKMChars(coder, inBSO, numChars, epa, minBits, useIndices, charArray, k);
         k += numChars;
         if (!moreToCome) {
            break;
         }
         numChars = coder.decodeLengthDeterminant(inBSO, numChars);
         moreToCome = coder.moreFragments();
      }
      if (k < minLength) {
         throw new DecoderException(ExceptionDescriptor._sizeConstraint,null, "length = " + k);
      }
      if (charArray.length != k) {
         int charArray2[] = new int[k];
         System.arraycopy(charArray, 0, charArray2, 0, k);
         charArray = charArray2;
      }
      return charArray;
   }

   /**
    * Skips what the unconstrained decode reads, with the same alignment and minLength check but no
    * char validation.
    */
   public static void skip(PerCoder coder, InputBitStream inBSO, int minLength, EPAInfo epa) throws DecodeFailedException, IOException
   {
      boolean aligned = coder.isAligned();
      short minBits = epa.minBits(aligned);
      int numChars = coder.decodeLengthDeterminant(inBSO, -1);
      boolean moreToCome = coder.moreFragments();
      if (numChars > 0 && minBits > 0) {
         coder.align(inBSO);
      }
      int k = 0;
      while (numChars > 0) {
         skipKMChars(coder, inBSO, numChars, minBits);
         k += numChars;
         if (!moreToCome) {
            break;
         }
         numChars = coder.decodeLengthDeterminant(inBSO, numChars);
         moreToCome = coder.moreFragments();
      }
      if (k < minLength) {
         throw new DecoderException(ExceptionDescriptor._sizeConstraint,null, "length = " + k);
      }
   }

   /**
    * Reads numChars values into charArray from offset on, after asking the coder to make room, and
    * returns the array it used, which may differ from the one passed in. A width of 32 is read as
    * four bytes joined most significant first. With useIndices the value read is an index turned
    * back into a char; otherwise it is the char itself, and charToIndex is called only to reject
    * chars outside epa, its result being dropped.
    */
   protected static int[] readKMChars(PerCoder coder, InputBitStream inBSO,
                                      int numChars,
                                      EPAInfo epa,
                                      int minBits,
                                      boolean useIndices,
                                      int[] charArray,
                                      int offset) throws DecodeFailedException, IOException
   {
      charArray = coder.ensureCharsCapacity(charArray, offset, numChars);
      boolean byteAligned = minBits == 32;
      int ch;
      for (int i = 0; i < numChars; ++i) {
         ch = byteAligned? inBSO.read() << 24 | inBSO.read() << 16 | inBSO.read() << 8 | inBSO.read() : inBSO.readBits(minBits);
         if (useIndices) {
            try {
               ch = epa.indexToChar(ch);
            }
            catch (IndexOutOfBoundsException e) {
               // The position reported is i, counted within this fragment rather than the whole
               // string.
               throw new DecoderException(ExceptionDescriptor._oPA_constraint, null, "?? at position " + i);
            }
         }
         else {
            try {
               epa.charToIndex(ch);
            }
            catch (IndexOutOfBoundsException e) {
               throw new DecoderException(ExceptionDescriptor._oPA_constraint, null, ch);
            }
         }
         charArray[offset + i] = ch;
      }
      return charArray;
   }

   /**
    * Advances past numChars chars: 32-bit chars by skipping four bytes each, other widths by
    * reading and dropping minBits bits.
    */
   protected static void skipKMChars(PerCoder coder, InputBitStream inBSO,
                                      int numChars,
                                      int minBits) throws IOException
   {
      boolean byteAligned = minBits == 32;
      for (int i = 0; i < numChars; ++i) {
         if (byteAligned) {
            inBSO.skip(4L);
         }
         else {
            inBSO.readBits(minBits);
         }
      }
   }
}

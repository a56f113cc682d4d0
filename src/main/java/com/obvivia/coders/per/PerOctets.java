/*
 * Encodes, decodes and skips PER octet strings as fragment sequences: a length determinant from
 * the PerCoder, then that many bytes, repeated while moreFragments, read straight after each
 * determinant, says more follow. Bounded overloads check minLength and maxLength and leave fixed
 * sizes of up to two octets unaligned; unbounded ones align whenever bytes follow. Decoders gather
 * fragments into an array grown by coder.ensureBytesCapacity and return an array trimmed to the
 * bytes read.
 */
package com.obvivia.coders.per;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

public class PerOctets
{
   /**
    * A null array counts as length 0. The alignment test leaves min = max = 2 unaligned but aligns
    * min = max = 3 or a range such as 0 to 10; decode and skip use the same test. Returns
    * determinant and padding bits from the coder plus 8 per byte.
    */
   public static int encode(PerCoder coder, byte[] bytes, int minLength, int maxLength, OutputBitStream outBSO) throws EncoderException, IOException
   {
      int bitCount = 0;
      int length =  bytes == null ? 0 : bytes.length;
      bitCount += coder.encodeLengthDeterminant(length, minLength, maxLength, outBSO);
      boolean moreToCome = coder.moreFragments();
      int fragmentLen =  moreToCome ? coder.fragmentLength() : length;

      if (fragmentLen > 0 && (maxLength != minLength || minLength > 2)) {
         bitCount += coder.align(outBSO);
      }
      int offset = 0;
      while (fragmentLen > 0) {
         outBSO.write(bytes, offset, fragmentLen);
         bitCount += 8 * fragmentLen;
         length -= fragmentLen;
         if (!moreToCome) {
            break;
         }
         offset += fragmentLen;
         bitCount += coder.encodeLengthDeterminant(length, outBSO);
         moreToCome = coder.moreFragments();
         fragmentLen =  moreToCome ? coder.fragmentLength() : length;
      }
      return bitCount;
   }

   public static int encode(PerCoder coder, byte[] bytes, OutputBitStream outBSO) throws EncoderException, IOException
   {
      int length =  bytes == null ? 0 : bytes.length;
      return encode(coder, bytes, length, outBSO);
   }

   /**
    * Writes the first length bytes of the array, so length may be smaller than bytes.length; a
    * null array is only usable with length 0.
    */
   public static int encode(PerCoder coder, byte[] bytes, int length, OutputBitStream outBSO) throws EncoderException, IOException
   {
      int bitCount = coder.encodeLengthDeterminant(length, outBSO);
      boolean moreToCome = coder.moreFragments();
      int fragmentLen =  moreToCome ? coder.fragmentLength() : length;

      if (fragmentLen > 0) {
         bitCount += coder.align(outBSO);
      }
      int offset = 0;
      while (fragmentLen > 0) {
         outBSO.write(bytes, offset, fragmentLen);
         bitCount += 8 * fragmentLen;
         length -= fragmentLen;
         if (!moreToCome) {
            break;
         }
         offset += fragmentLen;
         bitCount += coder.encodeLengthDeterminant(length, outBSO);
         moreToCome = coder.moreFragments();
         fragmentLen =  moreToCome ? coder.fragmentLength() : length;
      }
      return bitCount;
   }

   /**
    * The maxLength check runs before each fragment is read, so an overlong total fails before its
    * bytes are consumed; minLength is checked after the last fragment.
    */
   public static byte[] decode(PerCoder coder, InputBitStream inBSO, int minLength, int maxLength) throws DecoderException, IOException
   {
      int length = coder.decodeLengthDeterminant(inBSO, minLength, maxLength);
      int offset = 0;
      boolean moreToCome = coder.moreFragments();
      if (length > 0 && (maxLength != minLength || minLength > 2)) {
         coder.align(inBSO);
      }
      byte[] inputBuffer = null;
      byte[] bytes = null;
      // A first fragment of exactly PerCoder.c64K bytes starts in the buffer from
      // coder.getInputBuffer instead of a new array.
      if (length == PerCoder.c64K) {
         inputBuffer = coder.getInputBuffer();
         bytes = inputBuffer;
      }
      while (length > 0) {
         if (offset + length > maxLength) {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint,null, "length = " + (offset +length));
         }
         bytes = coder.ensureBytesCapacity(bytes, offset, length);
         inBSO.read(bytes, offset, length);
         offset += length;
         if (!moreToCome) {
            break;
         }
         length = coder.decodeLengthDeterminant(inBSO, length);
         moreToCome = coder.moreFragments();
      }
      // enforce minLength size constraint.
      if (offset < minLength) {
         throw new DecoderException(ExceptionDescriptor._sizeConstraint,null,"length = " + offset);
      }
      // return appropriately size return object
      if (bytes == null) {
         bytes = new byte[0]; // zerolength ret octets
      }
      // A result still held in the coder's input buffer is always copied out, so callers never
      // keep that shared buffer; other arrays are copied only when larger than the bytes read.
      if (bytes == inputBuffer || (offset > 0 && bytes.length > offset)) {
         byte[] bytes2 = new byte[offset];
         System.arraycopy(bytes, 0, bytes2, 0, offset);
         bytes = bytes2;
      }
      return bytes;
   }


   /**
    * Mirrors the bounded decode, with the same determinants, alignment and size checks, but skips
    * each fragment's bytes instead of storing them.
    */
   public static void skip(PerCoder coder, InputBitStream inBSO, int minLength, int maxLength) throws DecoderException, IOException
   {
      int length = coder.decodeLengthDeterminant(inBSO, minLength, maxLength);
      int offset = 0;
      boolean moreToCome = coder.moreFragments();
      if (length > 0 && (maxLength != minLength || minLength > 2)) {
         coder.align(inBSO);
      }
      while (length > 0) {
         if (offset + length > maxLength) {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint,null, "length = " + (offset +length));
         }
         inBSO.skip(length);
         offset += length;
         if (!moreToCome) {
            break;
         }
         length = coder.decodeLengthDeterminant(inBSO, length);
         moreToCome = coder.moreFragments();
      }
      // enforce minLength size constraint.
      if (offset < minLength) {
         throw new DecoderException(ExceptionDescriptor._sizeConstraint,null,"length = " + offset);
      }
   }

   /**
    * Unconstrained decode: the first determinant is read with -1 in place of a bound and only
    * minLength is checked at the end; buffer use and trimming follow the bounded decode.
    */
   public static byte[] decode(PerCoder coder, InputBitStream inBSO, int minLength) throws DecoderException, IOException
   {
      int length = coder.decodeLengthDeterminant(inBSO, -1);
      int offset = 0;
      boolean moreToCome = coder.moreFragments();
      if (length > 0) {
         coder.align(inBSO);
      }
      byte[] inputBuffer = null;
      byte[] bytes = null;
      if (length == PerCoder.c64K) {
         inputBuffer = coder.getInputBuffer();
         bytes = inputBuffer;
      }
      while (length > 0) {
         bytes = coder.ensureBytesCapacity(bytes, offset, length);
         inBSO.read(bytes, offset, length);
         offset += length;
         if (!moreToCome) {
            break;
         }
         length = coder.decodeLengthDeterminant(inBSO, length);
         moreToCome = coder.moreFragments();
      }
      // enforce minLength size constraint.
      if (offset < minLength) {
         throw new DecoderException(ExceptionDescriptor._sizeConstraint,null,"length = " + offset);
      }
      // return appropriately size return object
      if (bytes == null) {
         bytes = new byte[0]; // zerolength ret octets
      }
      if (bytes == inputBuffer || (offset > 0 && bytes.length > offset)) {
         byte[] bytes2 = new byte[offset];
         System.arraycopy(bytes, 0, bytes2, 0, offset);
         bytes = bytes2;
      }
      return bytes;
   }

   /**
    * Skips what the unconstrained decode reads and applies the same minLength check.
    */
   public static void skip(PerCoder coder, InputBitStream inBSO, int minLength) throws DecoderException, IOException
   {
      int length = coder.decodeLengthDeterminant(inBSO, -1);
      int offset = 0;
      boolean moreToCome = coder.moreFragments();
      if (length > 0) {
         coder.align(inBSO);
      }
      while (length > 0) {
         inBSO.skip(length);
         offset += length;
         if (!moreToCome) {
            break;
         }
         length = coder.decodeLengthDeterminant(inBSO, length);
         moreToCome = coder.moreFragments();
      }
      // enforce minLength size constraint.
      if (offset < minLength) {
         throw new DecoderException(ExceptionDescriptor._sizeConstraint,null,"length = " + offset);
      }
   }

   /**
    * Skips an unconstrained octet string with no alignment step and returns how many octets it
    * passed over across all fragments. Any failure, I/O errors included, is wrapped as a
    * DecoderException.
    */
   public static int skip(PerCoder coder, InputBitStream inBSO) throws DecoderException
   {
      int length;
      int offset = 0;

      boolean moreToCome;
      try {
         length = -1;
         do {
            // The first call passes -1; each later one passes the previous fragment's length.
            length = coder.decodeLengthDeterminant(inBSO, length);
            moreToCome = coder.moreFragments();
            inBSO.skip(length);
            offset += length;
         } while (moreToCome);
      }
      catch (Exception e) {
         throw DecoderException.wrapException(e);
      }
      return offset;
   }
}

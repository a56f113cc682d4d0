/*
 * Writes and reads strings of one octet per character as PER octet sequences: each encode emits
 * fragments of bytes behind length determinants, and decode, decodeUTF8 and skip hand the work to
 * PerOctets and wrap any failure as a DecoderException. decode widens each byte to a char, while
 * decodeUTF8 returns the raw bytes.
 */
package com.obvivia.coders.per;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.UTF8Reader;

import java.io.IOException;

public class PerNKMCString
{
   /**
    * The loop starts with moreToCome true, so even an empty array gets one determinant; no
    * alignment call is made here. The returned count adds the coder's determinant bits to 8 bits
    * per byte.
    */
   public static int encode(PerCoder coder, byte[] string, OutputBitStream outBSO) throws EncoderException, IOException {
      int bitCount = 0;
      int stringLength = string.length;
      boolean moreToCome = true;
      int k = 0;
      while (moreToCome) {
         bitCount += coder.encodeLengthDeterminant(stringLength, outBSO);
         moreToCome = coder.moreFragments();
         int fragmentLen = moreToCome ? coder.fragmentLength() : stringLength;
         for (int i = 0; i < fragmentLen; i++) {
            outBSO.write(string[k+i]);
         }
         k += fragmentLen;
         stringLength -= fragmentLen;
         bitCount += 8 * fragmentLen;
      }
      return bitCount;
   }

   /**
    * Same fragment loop over a String; each char is passed to write as an int and counted as 8
    * bits.
    */
   public static int encode(PerCoder coder, String string, OutputBitStream outBSO) throws EncoderException, IOException {
      int bitCount = 0;
      int stringLength = string.length();
      boolean moreToCome = true;
      int k = 0;
      while (moreToCome) {
         bitCount += coder.encodeLengthDeterminant(stringLength, outBSO);
         moreToCome = coder.moreFragments();
         int fragmentLen = moreToCome ? coder.fragmentLength() : stringLength;
         for (int i = 0; i < fragmentLen; i++) {
            outBSO.write(string.charAt(k+i));
         }
         k += fragmentLen;
         stringLength -= fragmentLen;
         bitCount += 8 * fragmentLen;
      }
      return bitCount;
   }

   public static String decode(PerCoder coder, InputBitStream inBSO) throws DecoderException, IOException
   {
      String str = null;
      try {
         byte[] bytes = PerOctets.decode(coder, inBSO, -1);
         char[] chars = new char[bytes.length];
         for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xff keeps bytes above 0x7F from sign-extending, so byte -1 becomes
            // char 255.
            chars[i] = (char) (bytes[i]&0xff);
         }
         str = new String(chars);
      }
      catch (Exception e) {
         throw DecoderException.wrapException(e);
      }
      return str;
   }

   public static byte[] decodeUTF8(PerCoder coder, InputBitStream inBSO) throws DecoderException, IOException
   {
      byte[] value = null;
      try {
         value = PerOctets.decode(coder, inBSO, -1);
         // The bytes are checked as UTF-8 only in strict mode; otherwise they are returned as
         // read.
         if (coder.isStrictCodingEnabled()) {
            UTF8Reader.validateUTF8(value);
         }
      }
      catch (Exception e) {
         throw DecoderException.wrapException(e);
      }
      return value;
   }


   public static void skip(PerCoder coder, InputBitStream inBSO) throws DecoderException, IOException
   {
      try {
         PerOctets.skip(coder, inBSO, -1);
      }
      catch (Exception e) {
         throw DecoderException.wrapException(e);
      }
   }
}

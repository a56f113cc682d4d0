/*
 * Writes and reads PER open type values, which travel as octet strings. encode prefers the
 * OpenType's stored bytes and otherwise encodes its decoded value into a nested stream from the
 * coder; both decode overloads read from a nested stream and call completeWrappedEncoding once the
 * value is decoded, with try-with-resources closing that stream.
 */
package com.obvivia.coders.per;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

public class PerOpenType
{
   public static int encode(PerCoder coder, OpenType openType, OutputBitStream osb) throws EncoderException, IOException {
      int bitCount;
      byte[] bytes = openType.getEncodedValue();
      AbstractData value = openType.getDecodedValue();
      PEREncodable encoder = null;

      // option 8 enables automatic encoding of the decoded value
      boolean autoEncode = coder.getOption(PerCoder.cAUTOMATIC_ENCDEC);

      // The decoded value is encoded only when there are no stored bytes and automatic encoding is
      // on, and then it must implement PEREncodable; a value with no type name is reported as open
      // type.
      if (bytes == null && value != null && autoEncode) {
         encoder = value instanceof PEREncodable ? (PEREncodable) value :
                   null;

         if (encoder == null) {
            String typeName = value.getTypeName();
            if (typeName == null) {
               typeName = "open type";
            }
            throw new EncoderException(ExceptionDescriptor._coder_error, null, "automatic encoding of " + typeName + " using PER is not possible");
         }
      }
      if (bytes == null && encoder != null) {
         try (OutputBitStream obs = coder.createNestedStream(osb)) {
            encoder.encode(coder, obs);
            bitCount = coder.completeWrappedEncoding(obs);
         }
      }
      else {
         // Reached with stored bytes, or with none when automatic encoding is off or no value
         // exists, in which case length is 0 and the zero-length error is thrown.
         int length = bytes != null ? bytes.length : 0;
         if (length == 0) {
            throw new EncoderException(ExceptionDescriptor._zero_length_OpenType, null);
         }
         bitCount = com.obvivia.coders.per.PerOctets.encode(coder, bytes, osb);
      }
      return bitCount;
   }

   public static AbstractData decode(PerCoder coder, InputBitStream ibs, PERDecodable decoder) throws DecoderException, IOException
   {
      try (InputBitStream ibso = coder.createNestedStream(ibs)) {
         AbstractData ret = decoder.decode(coder, ibso);
         coder.completeWrappedEncoding(ibso);
         return ret;
      }
   }

   /**
    * The decoder fills itself and is returned as the result, so it must also be an AbstractData or
    * the cast fails.
    */
   public static AbstractData decode(PerCoder coder, InputBitStream ibs, PERPartialDecodable decoder) throws DecoderException, IOException
   {
      try (InputBitStream ibso = coder.createNestedStream(ibs)) {
         decoder.decodePartial(coder, ibso);
         coder.completeWrappedEncoding(ibso);
         return (AbstractData)decoder;
      }
   }
}

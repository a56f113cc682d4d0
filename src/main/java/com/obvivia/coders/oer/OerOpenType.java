/*
 * Writes and reads OER open type values through a nested stream that the coder wraps. Encoding
 * writes already encoded bytes with encodeOctets when they exist; otherwise, if the coder's
 * automatic encode/decode option is on, it encodes the decoded value into a nested stream that
 * completeWrappedEncoding finishes. Decoding runs a full or a partial decoder inside a nested
 * stream and calls completeWrappedEncoding before the stream is closed.
 */
package com.obvivia.coders.oer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.Coder;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

public class OerOpenType {

    public static int encode(OerCoder coder,
            OpenType x, OutputBitStream stream)
            throws EncoderException, IOException {
        byte[] encodedValue = x.getEncodedValue();
        OEREncodable encodable = null;
        AbstractData decodedValue = x.getDecodedValue();
        boolean autoEncode = coder.getOption(Coder.cAUTOMATIC_ENCDEC);
        // The decoded value is used only when there are no encoded bytes and the option is on;
        // with the option off and no bytes, control reaches the error below even if a decoded
        // value exists.
        if (encodedValue == null && decodedValue != null && autoEncode) {
            if (decodedValue instanceof OEREncodable) {
                encodable = (OEREncodable) decodedValue;
                // will be encoded into a nested stream
            } else {  // decoded value can't be encoded with OER
                String typeName = decodedValue.getTypeName();
                if (typeName == null) {
                    typeName = "open type";
                }
                throw new EncoderException(ExceptionDescriptor._coder_error,
                        null, "automatic encoding of " + typeName +
                        " using OER is not possible");
            }
        }
        int length = 0;
        if (encodedValue == null && encodable != null) {
            // Try-with-resources closes the nested stream even if the inner encode throws; the
            // length comes from completeWrappedEncoding.
            try (OutputBitStream nestedStream =
                    coder.createNestedStream(stream)) {
                encodable.encode(coder, nestedStream);
                length = coder.completeWrappedEncoding(nestedStream);
            }
        } else if (encodedValue != null) {
            length = coder.encodeOctets(encodedValue, -1, stream);
        } else {  // neither an encoded nor a decoded value is available
            throw new EncoderException(
                    com.obvivia.util.ExceptionDescriptor._bad_pointer, null,
                    "the encoded and decoded data of an OpenType object "
                             + "cannot both be null");
        }
        return length;
    }
    
    
     public static AbstractData decode(OerCoder coder,
            InputBitStream stream, OERDecodable decodable)
            throws com.obvivia.coders.DecoderException, IOException {
         try (InputBitStream nestedStream = coder.createNestedStream(stream)) {
             AbstractData data = decodable.decode(coder, nestedStream);
             coder.completeWrappedEncoding(nestedStream);
             return data;
         }
     }

     /**
      * The partial decoder fills the object itself, which is then returned cast to AbstractData,
      * so that object must be an AbstractData.
      */
     public static AbstractData decode(OerCoder coder,
            InputBitStream stream, OERPartialDecodable partialDecodable)
            throws com.obvivia.coders.DecoderException, IOException {
         try (InputBitStream nestedStream = coder.createNestedStream(stream)) {
             partialDecodable.decodePartial(coder, nestedStream);
             coder.completeWrappedEncoding(nestedStream);
             return (AbstractData) partialDecodable;
         }
     }

}

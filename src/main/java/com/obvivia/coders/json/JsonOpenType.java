/*
 * Writes an open-type value to JSON, and reads one by delegating to the target's own decode.
 * Stored encoded bytes take priority and are copied raw. Only when there are none does encode fall
 * back to the decoded value, and then only if automatic encoding is enabled.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.Coder;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/*
 *  wrapper for RunTime class: com.obvivia.asn1.OpenType
 */

public class JsonOpenType {
	
	
    /***********************************************************************
    *
    * Public API: encode method
    *
    ***********************************************************************/
public static void encode(JsonCoder coder, OpenType value, JsonWriter writer)
                throws EncoderException{
        byte[] encodedValue = value.getEncodedValue();
        // bad stays true unless the decoded value is actually written, so every path that produces
        // no output ends in the zero-length error.
        boolean bad = true;

        if (encodedValue == null || encodedValue.length == 0) {
            AbstractData decodedValue = value.getDecodedValue();
            
            if (decodedValue instanceof JSONEncodable) {
                // option 8: encode the decoded value of the open type automatically
                if (coder.getOption(Coder.cAUTOMATIC_ENCDEC)) {
                    try {
                        ((JSONEncodable) decodedValue).encode(coder, writer);
                        bad = false;
                    }
                    catch (Exception ex) {
                        throw EncoderException.wrapException(ex);
                    }
                }
                
            }
            else if (decodedValue != null) {
                // With automatic encoding on, a decoded value that cannot encode itself as JSON is
                // an error naming its type, or "open type" when the type has no name.
                if (coder.getOption(Coder.cAUTOMATIC_ENCDEC)) {
                    String tname = decodedValue.getTypeName();

                    if (tname == null) tname = "open type";
                    throw new EncoderException(ExceptionDescriptor._coder_error, 
                            null, "automatic encoding of " + tname + " using JSON is not possible");
                }
            }
            
            // This also covers a null decoded value and automatic encoding being off. After a
            // successful write it just returns.
            if (bad)
                throw new EncoderException(ExceptionDescriptor._zero_length_OpenType, null);
            return;
        }

        try {
           // The bytes are copied unchanged, so they must already form one JSON value, such as the
           // raw text JsonExternal.decode captures.
           writer.writeRaw(encodedValue);
        } catch (Exception ex) {
            throw EncoderException.wrapException(ex);
        }
    } 
    /***********************************************************************
    *
    * Public API: decode method
    *
    ***********************************************************************/
    public static AbstractData decode(JsonCoder coder, JsonReader reader,
    		JSONDecodable val)
                throws IOException, DecoderException {
            // val decides how the JSON is read and returns the resulting value.
            return val.decode(coder, reader);
        }
}

/*
 * Converts ISO 8601 time values to and from JSON strings: encode writes the formatted text, decode
 * parses a string into the caller's instance, and time errors become coder exceptions.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

public class JsonISO8601Time {

    /***********************************************************************
    *
    * Public API: encode method
    *              wrapper for RunTime class: com.obvivia.asn1.AbstractISO8601Time
    *
    ***********************************************************************/

    public static void encode(JsonCoder coder, AbstractISO8601Time val, JsonWriter writer)
                throws IOException, EncoderException {
            try {           
                // A BadTimeValueException raised while formatting becomes a bad-time
                // EncoderException that carries its message.
                coder.encodeString(val.toFormattedString(false), writer);
            }
            catch (BadTimeValueException t) {
                throw new EncoderException(ExceptionDescriptor._bad_time, null , t.getMessage());
            }
        return;
    }

    /***********************************************************************
    *
    * Public API: decode method
    *             wrapper for RunTime class: com.obvivia.asn1.AbstractISO8601Time
    *
    ***********************************************************************/
    public static <T extends AbstractISO8601Time> T decode(JsonCoder coder, JsonReader reader, T val)
                throws IOException, DecoderException {
            // Errors from reading the string propagate unchanged, because only the parse is
            // guarded.
            String str = coder.decodeString(reader); 
            try {
                // parseTime fills the given instance, which is returned as is. A format error
                // becomes an invalid-encoding DecoderException.
                val.parseTime(str, false);
            }
            catch (BadTimeFormatException b) {
                throw new DecoderException(ExceptionDescriptor._inval_enc, null , b.getMessage());
            }
        return val;
    }

}

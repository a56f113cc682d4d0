/*
 * Decodes JSON string values into ASN.1 GeneralizedTime and UTCTime objects: each method reads a
 * string through the coder, parses it into the supplied object, and turns a time-format failure
 * into an invalid-encoding DecoderException.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.UTCTime;
import com.obvivia.coders.DecoderException;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ExceptionDescriptor;

public class JsonUTCGenTime {

    public static GeneralizedTime decodeGeneralizedTime(JsonCoder coder,
            JsonReader stream, GeneralizedTime bo) throws DecoderException,
            java.io.IOException {
        try {
            String timeStr = coder.decodeString(stream);
            // Callers should use the returned object, since the parser's result replaces the
            // argument.
            bo = ASN1TimeFormat.parseGeneralizedTime(timeStr, bo);
        } catch (BadTimeFormatException bet) {
            // Only time-format errors are converted here; failures from decodeString propagate
            // unchanged.
            throw new DecoderException(ExceptionDescriptor._inval_enc,
                    null, bet.getMessage());
        }
        return bo;
    }


    public static UTCTime decodeUTCTime(JsonCoder coder, JsonReader stream,
            UTCTime bo) throws DecoderException, java.io.IOException {
        try {
            String timeStr = coder.decodeString(stream);
            bo = ASN1TimeFormat.parseUTCTime(timeStr, bo);
        } catch (BadTimeFormatException bet) {
            throw new DecoderException(ExceptionDescriptor._inval_enc,
                    null, bet.getMessage());
        }
        return bo;
    }

}

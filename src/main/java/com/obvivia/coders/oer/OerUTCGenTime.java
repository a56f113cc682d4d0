/*
 * Encodes UTCTime and GeneralizedTime values in OER as character strings and decodes them back
 * into time objects. Encode, decode and skip all call the coder's character helpers with the same
 * size argument of -1, so they read and write the same layout. Formatting and parsing are left to
 * the time objects, and their exceptions become EncoderException or DecoderException carrying the
 * original message.
 */
package com.obvivia.coders.oer;

import com.obvivia.asn1.AbstractTime;
import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.UTCTime;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 * This class contains subroutines that encode and decode UTC and Generalized
 * Time types according to the Octet Encoding Rules.
 */

public class OerUTCGenTime {
    /**
     * Encodes a time value using the Octet Encoding Rules (OER).
     * @exception EncoderException Occurs when the Abstract Data Object
     *  contains an illegal value.
     */
    public static int encode( OerCoder coder, AbstractTime val,
        OutputBitStream out) throws EncoderException, IOException {
        // Sends the text from formatTime; a value that cannot be formatted is reported as a bad
        // time with its message.
        try {
            return coder.encodeChars(val.formatTime(), -1, out);
        } catch (BadTimeValueException e) {
            throw new EncoderException(ExceptionDescriptor._bad_time, null,
                    e.getMessage());
        }
    }

    /**
     * Parses the decoded text into t and returns that same object; badly formatted text is
     * reported as an invalid encoding.
     */
    public static UTCTime decodeUTCTime( OerCoder coder, InputBitStream in,
        UTCTime t) throws DecoderException, IOException {
        String decodedTimeStr = coder.decodeChars(in, -1);
        try {
            t.setValue(decodedTimeStr);
        } catch (BadTimeFormatException e) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null,
                    e.getMessage());
        }
        return t;
    }

    /**
     * Consumes the same character string without parsing it, so bad time text goes unnoticed when
     * skipping.
     */
    public static void skipUTCTime( OerCoder coder, InputBitStream in)
            throws DecoderException, IOException {
        coder.skipChars(in, -1);
    }

    /**
     * Same as decodeUTCTime, but fills and returns a GeneralizedTime.
     */
    public static GeneralizedTime decodeGeneralizedTime( OerCoder coder,
        InputBitStream in, GeneralizedTime t) throws DecoderException, IOException {
        String decodedTimeStr = coder.decodeChars(in, -1);
        try {
            t.setValue(decodedTimeStr);
        } catch (BadTimeFormatException e) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null,
                    e.getMessage());
        }
        return t;
    }

    public static void skipGeneralizedTime( OerCoder coder, InputBitStream in)
            throws DecoderException, IOException {
        coder.skipChars(in, -1);
    }

}

package com.obvivia.coders.per.debug;

import com.obvivia.asn1.UTCTime;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * The {@code PerUTCTime} class contains static methods for
 * translating between {@code UTCTime} values and PER streams.
 * The common time handling is inherited from {@code PerTime}.
 *
 */

public class PerUTCTime extends PerTime {

    /**
     * Encodes a UTCTime value and writes it to the specified output
     * bit stream.
     *
     * @param   coder        the PER coder that is being used
     * @param   value        the UTCTime value to be encoded
     * @param   stream       the output bit stream
     * @param   trace        a flag to indicate whether tracing is enabled
     *
     * @return  the total number of bits written
     *
     * @exception  EncoderException at a variety of possible encoding problems
     */
    public static int encode(PerCoder coder, UTCTime value, OutputBitStream stream, 
                             boolean trace)
        throws EncoderException {
        try {
            // Validation runs before formatting so an out-of-range value is reported as a bad time
            // value.
            if (coder.constraintsEnabled()) {
                validateTime(value);
            }
            // Canonical coders get the canonical UTCTime text; the chosen text is then encoded by
            // the shared time encoder.
            return encodeTime(coder,
                              (coder.isCanonical()
                               ? ASN1TimeFormat.formatCanonicalUTCTime(value)
                               : ASN1TimeFormat.formatUTCTime(value)),
                              stream, trace);
        } catch (BadTimeValueException ex) {
            // Time-value errors keep their own descriptor and the original exception as cause;
            // every other failure is wrapped generically.
            throw EncoderException.wrapException
                (new EncoderException
                 (ExceptionDescriptor._bad_time, (String) null, 
                  ex.getMessage()), ex);
        } catch (Exception ex) {
            throw EncoderException.wrapException(ex);
        }
    }

    /**
     * Decodes a UTCTime value.
     *
     * @param   coder        the PER coder that is being used
     * @param   stream       the input bit stream
     * @param   result       the object where the result of decoding is to go; if 
     *          this is {@code null}, then {@code decode()} will construct one.
     * @param   trace        a flag to indicate whether tracing is enabled
     *
     * @return  the UTCTime value that was just decoded
     *
     * @exception  DecoderException at a variety of possible decoding problems
     */
    public static UTCTime decode(PerCoder coder, InputBitStream stream,
                                 UTCTime result, boolean trace)
        throws DecoderException {
        try {
            // decodeTime is called in only one branch, so the stream is read once; strict decoding
            // rejects non-canonical text.
            result = (coder.isStrictCodingEnabled()
                      ? ASN1TimeFormat.parseCanonicalUTCTime(decodeTime(coder, stream, trace), result)
                      : ASN1TimeFormat.parseUTCTime(decodeTime(coder, stream, trace), result));
            // Constraints are checked on the parsed value, after syntax has been accepted.
            if (coder.constraintsEnabled()) {
                validateTime(result);
            }
        } catch (BadTimeValueException ex) {
            // Value errors map to a bad-time descriptor, malformed text maps to an
            // invalid-encoding descriptor.
            throw DecoderException.wrapException
                (new DecoderException
                 (ExceptionDescriptor._bad_time, (String) null, 
                  ex.getMessage()), ex);
        } catch (BadTimeFormatException ex) {
            throw DecoderException.wrapException
                (new DecoderException
                 (ExceptionDescriptor._inval_enc, (String) null, 
                  ex.getMessage()), ex);
        } catch (Exception ex) {
            throw DecoderException.wrapException(ex);
        }
        return result;
    }
}

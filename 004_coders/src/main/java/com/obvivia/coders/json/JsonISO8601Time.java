package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.ISO8601TimeInterface;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.ISO8601TimeFormat;

import java.io.IOException;

/**
 * Class for Json coding ASN.1 ISO8601 time types.
 *
 */

public class JsonISO8601Time extends JsonPrimitive {

    /**
     * Constructor.
     */
    protected JsonISO8601Time() {
    }

    /**
     * Encode an abstract ISO8601 time value as a Json string.
     * The content of the string is the value formatted in its ISO8601 time format.
     * @param coder The controlling JsonCoder.
     * @param data The data to be encoded.
     * @param typeInfo TypeInfo metadata for the data being encoded.
     * @param jsonWriter JsonWriter to use for output.
     * @throws EncoderException if there is an invalid time value.
     * @throws IOException if there is an I/O error (e.g. disk full).
     */
    @Override
    public void encode(JsonCoder coder, AbstractData data, TypeInfo typeInfo,
            JsonWriter jsonWriter) throws EncoderException, IOException {
        // The caller must pass an AbstractISO8601Time, or this cast throws ClassCastException.
        AbstractISO8601Time value = (AbstractISO8601Time)data;
        String strval;

        try {
            // Range checks run only when constraints are enabled. Formatting below can still throw
            // BadTimeValueException for a value it cannot render.
            if (coder.constraintsEnabled()) {
                validateTime(value);
            }

            // The value is formatted in full before anything is written, so a formatting failure
            // leaves no partial output.
            strval = formatTime(value);

            encodeTime(coder, strval, jsonWriter);
        }
        catch (BadTimeValueException e) {
            // A range failure or a formatting failure both become a _bad_time EncoderException. An
            // IOException from the writer is not caught here and propagates unchanged.
            throw new EncoderException(ExceptionDescriptor._bad_time, null, e.getMessage());
        }
    }

    /**
     * Encode an ISO8601 time string to a Json string.
     * @param coder The controlling JsonCoder.
     * @param strval The time string.
     * @param jsonWriter JsonWriter to use for output.
     * @throws EncoderException if there is a problem encoding the string.
     * @throws IOException if there is an I/O error (e.g. disk full).
     */
    final void encodeTime(JsonCoder coder, String strval,
            JsonWriter jsonWriter) throws EncoderException, IOException {
        // The length is used only by the trace below, which is emitted before the string is
        // written.
        int length = strval.length();

        if (coder.tracingEnabled()) {
            int traceLimit = coder.traceLimit();
            coder.trace(new JsonTraceContentInfo(
                    String.format("string, length = %d (not encoded)", length)));
            coder.trace(new JsonTraceContents(Debug.debugChars(strval, 0, length,
                    traceLimit)));
        }

       jsonWriter.writeString(strval);
    }

    /**
     * Check the components of an AbstractISO8601Time value against their allowed ranges.
     * Durations are not checked.
     * @param value The value to check.
     * @throws BadTimeValueException if the value does not satisfy the constraints.
     * @return true (never returns false)
     */
    final boolean validateTime(AbstractISO8601Time value) throws BadTimeValueException {
        // The kind of time type comes from the first tag of the built-in type. If there is no type
        // info, the tag stays 0, which counts as non-duration, so every component check applies.
        TypeInfo ti = (value == null ? null : value.getBuiltinTypeInfo());
        short tag = 0;

        if (ti != null) {
            tag = ti.getTags().getTag(0);
        }

        // Year between 1582 and 9999, month between 1 and 12, day between 1 and 31, hour between 00 and 24,
        // minute between 00 and 59, second between 00 and 60.
        if (tag != 34) { // DURATION
            // Check year. Undefined values get Integer.MIN_VALUE
            int comp = value.get(1);
            // Each component is optional: Integer.MIN_VALUE marks it absent, and absent components
            // are skipped instead of range-checked.
            if (comp != Integer.MIN_VALUE && (comp < 1582 || comp > 9999)) {
                throw new BadTimeValueException(
                        "The year component of the time value shall be between 1582 and 9999");
            }

            // Check month
            comp = value.get(2);
            if (comp != Integer.MIN_VALUE && (comp < 1 || comp > 12)) {
                throw new BadTimeValueException(
                        "The month component of the time value shall be between 01 and 12");
            }

            // Check day
            comp = value.get(4);
            // Each component is checked on its own, so a day of 31 passes for any month, for
            // example month 02 with day 31.
            if (comp != Integer.MIN_VALUE && (comp < 1 || comp > 31)) {
                throw new BadTimeValueException(
                        "The day component of the time value shall be between 01 and 31");
            }

            // Check hour
            comp = value.get(7);
            // The upper bounds of 24 for the hour and 60 for the second are inclusive.
            if (comp != Integer.MIN_VALUE && (comp < 0 || comp > 24)) {
                throw new BadTimeValueException(
                        "The hour component of the time value shall be between 00 and 24");
            }

            // Check minute
            comp = value.get(8);
            if (comp != Integer.MIN_VALUE && (comp < 0 || comp > 59)) {
                throw new BadTimeValueException(
                        "The minute component of the time value shall be between 00 and 59");
            }

            // Check second
            comp = value.get(9);
            if (comp != Integer.MIN_VALUE && (comp < 0 || comp > 60)) {
                throw new BadTimeValueException(
                        "The second component of the time value shall be between 00 and 60");
            }
        }

        // Failure is reported only by exception, so callers may ignore the result.
        return true;
    }

    /**
     * Decode an abstract ISO8601 time value from a Json string.
     * The content of the string is a string in one of the ISO8601 time formats.
     * @param coder The controlling JsonCoder.
     * @param data The value to be filled in.
     * @param typeInfo TypeInfo metadata for the data being decoded.
     * @param jsonReader JsonReader to use for input.
     * @throws DecoderException if there are errors decoding the data.
     * @throws IOException if there is an I/O error (e.g. end of file).
     * @return The decoded time value.
     */

    @Override
    protected AbstractData decode(JsonCoder coder, AbstractData data,
            TypeInfo typeInfo, JsonReader jsonReader)
            throws DecoderException, IOException {
        // The order is: read the string, parse it into the value, trace, then range-check. An
        // invalid value is therefore still traced before it is rejected.
        AbstractISO8601Time value = (AbstractISO8601Time)data;
        String strval;

        try {
            strval = coder.decodeString(jsonReader);
            parseTime(strval, value);

            if (coder.tracingEnabled()) {
                int traceLimit = coder.traceLimit();
                coder.trace(new JsonTraceContentInfo(String.format("string, length = %d (not encoded)",
                        strval.length())));
                coder.trace(new JsonTraceContents(Debug.debugChars(strval, 0, strval.length(), traceLimit)));
            }

            if (coder.constraintsEnabled()) {
                validateTime(value);
            }

            return value;
        }
        catch (BadTimeValueException e) {
            // Only a range failure maps to _bad_time. A string that does not parse is reported as
            // _inval_enc below.
            throw new DecoderException(ExceptionDescriptor._bad_time, null, e.getMessage());
        }
        catch (BadTimeFormatException e) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null, e.getMessage());
        }
    }

    /**
     * Format an Abstract ISO8601 Time value as a string.
     * @param value The time value to be converted.
     * @return The formated string.
     * @throws BadTimeValueException.
     */
    final String formatTime(AbstractISO8601Time value) throws BadTimeValueException {
        return ISO8601TimeFormat.formatAbstractISO8601Time(value, false);
    }

    /**
     * Parse an ISO8601 string according to the builtin type (date, time of day,
     * date-time or duration) of the value.
     * @param string ISO8601 string.
     * @param value This instance is updated unless it is null.
     * @return The ISO8601TimeInterface object.
     * @throws DecoderException if the builtin type is not an ISO8601 time type.
     */
    protected ISO8601TimeInterface parseTime(String string, AbstractISO8601Time value)
            throws BadTimeFormatException, DecoderException {
        // A null value or missing type info leaves the tag at 0, which falls to the default case
        // and throws _tag_mismatch.
        TypeInfo ti = (value == null ? null : value.getBuiltinTypeInfo());
        short tag = 0;

        if (ti != null) {
            tag = ti.getTags().getTag(0);
        }

        // Tags 31 to 34 choose the parser. Tag 34 is the same duration tag that validateTime
        // exempts from range checks.
        switch (tag) {
        case 31: // DATE
            return ISO8601TimeFormat.parseISO8601Date(string, value, false);

        case 32: // TIME-OF-DAY
            return ISO8601TimeFormat.parseISO8601TimeOfDay(string, value, false);

        case 33: // DATE-TIME
            return ISO8601TimeFormat.parseISO8601DateTime(string, value, false);

        case 34: // DURATION
            return ISO8601TimeFormat.parseISO8601Duration(string, value, false);

        default: {
            break;
        }
        }

        // The offending input string is attached to the exception.
        throw new DecoderException(ExceptionDescriptor._tag_mismatch, string);
    }

    // Instance of this class
    static JsonPrimitive c_primitive = new JsonISO8601Time();

}

/*
 * Encodes and decodes ISO 8601 time values for OER in two ways: as a character string
 * (encode/decode), or as binary fields read from the value by field number. Each binary encode
 * method writes a fixed sequence of fields and returns the sum of the lengths the coder reports.
 * The field numbers are shared across methods: the date methods use 1, 2 and 4, the time methods
 * use 7, 8 and 9, the fraction methods use 10 and 11, and the Diff variants add field 12 at width
 * 2. Decoding of the binary forms is delegated to OerISO8601String. Durations are the exception:
 * they use a control octet whose bits this class both sets and reads, so encodeDuration and
 * decodeDuration must keep the same bit-to-field order.
 */
package com.obvivia.coders.oer;

import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.ISO8601TimeInterface;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

public class OerISO8601Time {

    /**
     * Control bit for field 3, which decodeDuration treats as weeks; encodeDuration assigns bits
     * from 0x01 (field 11) up to 0x80 (field 1), so field 3 lands on 0x20.
     */
    static final int WEEKS_MASK = 0x20;
    /**
     * Every control bit except the weeks bit 0x20 and the fraction bit 0x01, that is, the bits of
     * fields 1, 2, 4, 7, 8 and 9.
     */
    static final int NON_WEEKS_MASK = 0xde;

    /**
     * Writes the formatted text as a character string; a BadTimeValueException raised while
     * formatting is rethrown as an EncoderException with the _bad_time descriptor.
     */
    public static int encode(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        try {
            return coder.encodeChars(x.toFormattedString(true), -1, stream);
        } catch (BadTimeValueException e) {
            throw new EncoderException(ExceptionDescriptor._bad_time,
                                       null, e.getMessage());
        }
    }

    /**
     * Field 1 is written as an unrestricted signed integer, so negative values are allowed; the
     * other date methods write it the same way before their width-1 fields.
     */
    public static int encodeYear(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        return coder.encodeUnrestrictedSignedInteger(get(x, 1), stream);
    }

    public static int encodeYearMonth(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        int length = coder.encodeUnrestrictedSignedInteger(get(x, 1), stream);
        length += coder.writeInt(stream, 1, get(x, 2));
        return length;
    }

    public static int encodeDate(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        // Field 3 is not written in this form: a date is fields 1, 2 and 4.
        int length = coder.encodeUnrestrictedSignedInteger(get(x, 1), stream);
        length += coder.writeInt(stream, 1, get(x, 2));
        length += coder.writeInt(stream, 1, get(x, 4));
        return length;
    }

    public static int encodeHours(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        return coder.writeInt(stream, 1, get(x, 7));
    }

    public static int encodeHoursDiff(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        int length = coder.writeInt(stream, 1, get(x, 7));
        // Field 12 is the only field these methods write with width 2.
        length += coder.writeInt(stream, 2, get(x, 12));
        return length;
    }

    public static int encodeHoursMinutes(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        int length = coder.writeInt(stream, 1, get(x, 7));
        length += coder.writeInt(stream, 1, get(x, 8));
        return length;
    }

    public static int encodeHoursMinutesDiff(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        int length = coder.writeInt(stream, 1, get(x, 7));
        length += coder.writeInt(stream, 1, get(x, 8));
        length += coder.writeInt(stream, 2, get(x, 12));
        return length;
    }

    public static int encodeTimeOfDay(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        int length = coder.writeInt(stream, 1, get(x, 7));
        length += coder.writeInt(stream, 1, get(x, 8));
        length += coder.writeInt(stream, 1, get(x, 9));
        return length;
    }

    public static int encodeTimeOfDayDiff(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        int length = coder.writeInt(stream, 1, get(x, 7));
        length += coder.writeInt(stream, 1, get(x, 8));
        length += coder.writeInt(stream, 1, get(x, 9));
        length += coder.writeInt(stream, 2, get(x, 12));
        return length;
    }

    /**
     * Only the scaled fraction value is written, not its digit count, so the decoder must be given
     * the same fractionDigits.
     */
    public static int encodeTimeOfDayFraction(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream, int fractionDigits)
            throws EncoderException, IOException {
        int length = coder.writeInt(stream, 1, get(x, 7));
        length += coder.writeInt(stream, 1, get(x, 8));
        length += coder.writeInt(stream, 1, get(x, 9));
        int absValue = get(x, 11);
        int placeValue = get(x, 10);
        // Rescales field 11, which has field 10 digits, to exactly fractionDigits digits. For
        // example, 125 with 3 digits and fractionDigits 2 becomes 12, because the extra digit is
        // truncated rather than rounded; 5 with 1 digit and fractionDigits 3 becomes 500.
        if (placeValue > fractionDigits) {
            while (placeValue > fractionDigits) {
                absValue /= 10;
                placeValue--;
            }
        } else if (placeValue < fractionDigits) {
            while (placeValue < fractionDigits) {
                absValue *= 10;
                placeValue++;
            }
        } // else placeValue == fractionDigits, so use absValue as is
        length += coder.encodeUnrestrictedUnsignedInteger(absValue, stream);
        return length;
    }

    /**
     * Same as encodeTimeOfDayFraction, followed by field 12 at width 2.
     */
    public static int encodeTimeOfDayFractionDiff(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream, int fractionDigits)
            throws EncoderException, IOException {
        int length = coder.writeInt(stream, 1, get(x, 7));
        length += coder.writeInt(stream, 1, get(x, 8));
        length += coder.writeInt(stream, 1, get(x, 9));
        int absValue = get(x, 11);
        int placeValue = get(x, 10);
        if (placeValue > fractionDigits) {
            while (placeValue > fractionDigits) {
                absValue /= 10;
                placeValue--;
            }
        } else if (placeValue < fractionDigits) {
            while (placeValue < fractionDigits) {
                absValue *= 10;
                placeValue++;
            }
        } // else placeValue == fractionDigits, so use absValue as is
        length += coder.encodeUnrestrictedUnsignedInteger(absValue, stream);
        length += coder.writeInt(stream, 2, get(x, 12));
        return length;
    }

    public static int encodeDuration(OerCoder coder,
            AbstractISO8601Time x, OutputBitStream stream)
            throws EncoderException, IOException {
        // Bits are assigned from the smallest unit upward: 0x01 field 11, 0x02 field 9, 0x04 field
        // 8, 0x08 field 7, 0x10 field 4, 0x20 field 3, 0x40 field 2, 0x80 field 1.
        int bitMap= 0;
        int length = 0;
       
        int mask = 0x01;
        // The fraction bit depends only on field 11; field 10 is read later with get, which throws
        // if it is undefined.
        if (fieldPresent(x, 11)) {
            bitMap += mask;
        }
        mask <<= 1;
        // Field 9 is kept whenever it is present, even when it is zero.
        if (fieldPresent(x, 9)) {
            bitMap += mask;
        }
        mask <<= 1;
        // A higher field is kept if it is nonzero, or if no unit bit below it is set yet, so a
        // zero survives only as the lowest unit present. Example: hours 2, minutes 0 and seconds 0
        // set 0x02 for field 9; field 8 is then skipped because bitMap >> 1 is 1; field 7 sets
        // 0x08, giving bitMap 0x0A.
        if (fieldPresent(x, 8) && (get(x, 8) != 0 || (bitMap >> 1) == 0)) {
            bitMap += mask;
        }
        mask <<= 1;
        if (fieldPresent(x, 7) && (get(x, 7) != 0 || (bitMap >> 1) == 0)) {
            bitMap += mask;
        }
        mask <<= 1;
        if (fieldPresent(x, 4) && (get(x, 4) != 0 || (bitMap >> 1) == 0)) {
            bitMap += mask;
        }
        mask <<= 1;
        if (fieldPresent(x, 3) && (get(x, 3) != 0 || (bitMap >> 1) == 0)) {
            bitMap += mask;
        }
        mask <<= 1;
        if (fieldPresent(x, 2) && (get(x, 2) != 0 || (bitMap >> 1) == 0)) {
            bitMap += mask;
        }
        mask <<= 1;
        if (fieldPresent(x, 1) && (get(x, 1) != 0 || (bitMap >> 1) == 0)) {
            bitMap += mask;
        }
        // if the weeks bit is set, clear all other bits except the fraction bit
        if ((bitMap & WEEKS_MASK) != 0 && (bitMap & NON_WEEKS_MASK) != 0) {
            bitMap &= ~NON_WEEKS_MASK;
        }
        // The control octet counts 8 toward the length. The values then follow from the highest
        // bit down (fields 1, 2, 3, 4, 7, 8, 9), which is the order decodeDuration reads them in.
        stream.write(bitMap);
        length += 8;
        mask = 0x80;
        if ((bitMap & mask) != 0) {
            length += coder.encodeUnrestrictedUnsignedInteger(get(x, 1), stream);
        }
        mask >>= 1;
        if ((bitMap & mask) != 0) {
            length += coder.encodeUnrestrictedUnsignedInteger(get(x, 2), stream);
        }
        mask >>= 1;
        if ((bitMap & mask) != 0) {
            length += coder.encodeUnrestrictedUnsignedInteger(get(x, 3), stream);
        }
        mask >>= 1;
        if ((bitMap & mask) != 0) {
            length += coder.encodeUnrestrictedUnsignedInteger(get(x, 4), stream);
        }
        mask >>= 1;
        if ((bitMap & mask) != 0) {
            length += coder.encodeUnrestrictedUnsignedInteger(get(x, 7), stream);
        }
        mask >>= 1;
        if ((bitMap & mask) != 0) {
            length += coder.encodeUnrestrictedUnsignedInteger(get(x, 8), stream);
        }
        mask >>= 1;
        if ((bitMap & mask) != 0) {
            length += coder.encodeUnrestrictedUnsignedInteger(get(x, 9), stream);
        }
        mask >>= 1;
        if ((bitMap & mask) != 0) {
            // The fraction bit writes two integers, field 10 and then field 11, matching the order
            // decodeDuration reads.
            length += coder.encodeUnrestrictedUnsignedInteger(get(x, 10), stream);
            length += coder.encodeUnrestrictedUnsignedInteger(get(x, 11), stream);
        }

        return length;
    }
    
    /**
     * Integer.MIN_VALUE marks an undefined field; this method throws _bad_time instead of letting
     * that sentinel be written.
     */
    private static int get(ISO8601TimeInterface x, int field)
            throws EncoderException {
        int value = x.get(field);
        if (value == Integer.MIN_VALUE) {
            throw new EncoderException(ExceptionDescriptor._bad_time,
                    null, "field undefined");
        }
        return value;
    }
    
    /**
     * Same MIN_VALUE test as get, but as a presence check that never throws.
     */
    private static boolean fieldPresent(ISO8601TimeInterface x, int field) {
        return x.get(field) != Integer.MIN_VALUE;
    }

    /**
     * Fills x in place from the decoded string and returns the same object; a
     * BadTimeFormatException becomes a DecoderException with the _inval_enc descriptor.
     */
    public static <T extends AbstractISO8601Time> T decode(OerCoder coder,
            InputBitStream stream, T x)
            throws DecoderException, IOException {
        String s = coder.decodeChars(stream, -1);
        try {
            x.parseTime(s, true);
        } catch (BadTimeFormatException e) {
            throw new DecoderException(ExceptionDescriptor._inval_enc,
                    null, e.getMessage());
        }
        return x;
    }

    /**
     * This method and the decoders below it only delegate to the matching OerISO8601String
     * methods, which fill x from the stream.
     */
    public static void decodeYear(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x)
            throws DecoderException, IOException {
        OerISO8601String.decodeYearInt(coder, stream, x);
    }

    public static void decodeYearMonth(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x)
            throws DecoderException, IOException {
        OerISO8601String.decodeYearMonthInt(coder, stream, x);
    }

    public static void decodeDate(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x)
            throws DecoderException, IOException {
        OerISO8601String.decodeDateInt(coder, stream, x);
    }

    public static void decodeHours(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x)
            throws DecoderException, IOException {
        OerISO8601String.decodeHoursInt(coder, stream, x);
    }

    public static void decodeHoursDiff(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x)
            throws DecoderException, IOException {
        OerISO8601String.decodeHoursDiffInt(coder, stream, x);
    }

    public static void decodeHoursMinutes(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x)
            throws DecoderException, IOException {
        OerISO8601String.decodeHoursMinutesInt(coder, stream, x);
    }

    public static void decodeHoursMinutesDiff(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x)
            throws DecoderException, IOException {
        OerISO8601String.decodeHoursMinutesDiffInt(coder, stream, x);
    }

    public static void decodeTimeOfDay(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x)
            throws DecoderException, IOException {
        OerISO8601String.decodeTimeOfDayInt(coder, stream, x);
    }

    public static void decodeTimeOfDayDiff(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x)
            throws DecoderException, IOException {
        OerISO8601String.decodeTimeOfDayDiffInt(coder, stream, x);
    }

    public static void decodeTimeOfDayFraction(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x, int fractionDigits)
            throws DecoderException, IOException {
        OerISO8601String.decodeTimeOfDayFractionInt(coder, stream, x, fractionDigits);
    }

    public static void decodeTimeOfDayFractionDiff(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x, int fractionDigits)
            throws DecoderException, IOException {
        OerISO8601String.decodeTimeOfDayFractionDiffInt(coder, stream, x, fractionDigits);
    }

    /**
     * Reads the date part chosen by dateCaseIndex (1 year, 2 year-month, 3 date) and then the time
     * part chosen by timeCaseIndex (1 to 8, in the same order as the time decoders above) into the
     * same x, so the date part must come first in the stream. timeFractionDigits is used only for
     * time cases 7 and 8. An unknown date case throws before anything is read.
     */
    public static void decodeDateTime(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x,
            int dateCaseIndex, int timeCaseIndex, int timeFractionDigits)
            throws DecoderException, IOException {
        switch (dateCaseIndex) {
        case 0x00000001:
                OerISO8601String.decodeYearInt(coder, stream, x);
                break;
        case 0x00000002:
                OerISO8601String.decodeYearMonthInt(coder, stream, x);
                break;
        case 0x00000003:
                OerISO8601String.decodeDateInt(coder, stream, x);
                break;
        default:
            throw new DecoderException(ExceptionDescriptor._cannot_happen,
                    null, "unrecognized date_case " + dateCaseIndex);
        }
        switch (timeCaseIndex) {
        case 0x00000001:
                OerISO8601String.decodeHoursInt(coder, stream, x);
                break;
        case 0x00000002:
                OerISO8601String.decodeHoursDiffInt(coder, stream, x);
                break;
        case 0x00000003:
                OerISO8601String.decodeHoursMinutesInt(coder, stream, x);
                break;
        case 0x00000004:
                OerISO8601String.decodeHoursMinutesDiffInt(coder, stream, x);
                break;
        case 0x00000005:
                OerISO8601String.decodeTimeOfDayInt(coder, stream, x);
                break;
        case 0x00000006:
                OerISO8601String.decodeTimeOfDayDiffInt(coder, stream, x);
                break;
        case 0x00000007:
                OerISO8601String.decodeTimeOfDayFractionInt(coder, stream, x, timeFractionDigits);
                break;
        case 0x00000008:
                OerISO8601String.decodeTimeOfDayFractionDiffInt(coder, stream, x, timeFractionDigits);
                break;
        default:
            throw new DecoderException(ExceptionDescriptor._cannot_happen,
                                       null, "unrecognized time_case " +
                    timeCaseIndex);
        }
    }

    public static void decodeDuration(OerCoder coder,
            InputBitStream stream, AbstractISO8601Time x)
            throws DecoderException, IOException {
        // fields in control bit order; the fraction fields 10 and 11
        // follow together under the last control bit
        int[] fields = { 1, 2, 3, 4, 7, 8, 9 };
        // Eight control bits: the seven unit fields plus the fraction bit.
        int numFields = fields.length + 1;
        boolean[] decodeMask = { false, false, false, false, false, false, false, false };
        // read control bits
        for (int i = 0; i < numFields; i++) {
            // Bit i pairs with fields[i], so the first bit read must be the one the encoder stored
            // at 0x80 (field 1).
            decodeMask[i] = stream.readBit();
        }
        // find max bit set
        int maxSet = 0;
        // maxSet is the index of the last unit bit that is set; if none of the seven is set it
        // stays 0, so field 1 is still set to 0 below.
        for (int i = fields.length - 1; i >= 0; i--) {
            if (decodeMask[i]) {
                maxSet = i;
                break;
            }
        }
        // decode fields up to maxSet, in order, and set fields
        // without a control bit to 0
        for (int i = 0; i <= maxSet; i++) {
            int value;
            if (decodeMask[i]) {
                value = (int) coder.decodeUnrestrictedUnsignedInteger(stream);
            } else {
                // use 0, except for weeks, which are set as "not present"
                if (i == 2) {
                    value = Integer.MIN_VALUE;
                } else {
                    value = 0;
                }
            }
            x.set(fields[i], value);
        }
        // The fraction bit is read with the others, but its two values come after all the unit
        // values, matching the encoder.
        if (decodeMask[numFields - 1]) {
            // fraction digits, then fraction value
            int field = (int) coder.decodeUnrestrictedUnsignedInteger(stream);
            x.set(10, field);
            field = (int) coder.decodeUnrestrictedUnsignedInteger(stream);
            x.set(11, field);
        }
        
    }
    
}

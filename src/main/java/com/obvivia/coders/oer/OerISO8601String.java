package com.obvivia.coders.oer;

import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ISO8601TimeInterface;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.ISO8601TimeFormat;

import java.io.IOException;

/**
 * Encoding and Decoding of ISO8601String values for OER
 */
public class OerISO8601String
{
    /**
     * This is the weeks flag in the duration bitmap. From 0x80 down, the bits are years, months,
     * weeks, days, hours, minutes, seconds and fraction.
     */
    static final int WEEKS_MASK = 0x20;
    /**
     * 0xDE is years, months, days, hours, minutes and seconds (0x80+0x40+0x10+0x08+0x04+0x02). The
     * fraction bit 0x01 lies outside it, so a fraction can accompany weeks.
     */
    static final int NON_WEEKS_MASK = 0xDE;

    /**
     * Encode a ISO8601String in its canonical text form.
     * 
     * @param coder the OerCoder
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded
     * @throws EncoderException
     * @throws IOException
     */
    public static int encode(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // The whole value is written as its canonical text. decode and skip read it back with the
        // same -1 argument. A formatting failure becomes an EncoderException with _bad_time.
        try {
            return coder.encodeChars(ISO8601TimeFormat.formatCanonicalISO8601String(val), -1, dst);
        }
        catch (BadTimeValueException e) {
            throw new EncoderException(ExceptionDescriptor._bad_time, null, e.getMessage());
        }
    }
    
    /**
     * Encode just the year part of a ISO8601String value (YYYY or 1*DIGIT).
     * The year can be preceded by a '-' sign.
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeYear(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        // The year goes out as an unrestricted signed integer so that negative years survive.
        // decodeYearInt reads it back the same way.
        ISO8601TimeInterface t = coder.getParsedTime();

        // encode the whole integer (year)
        return coder.encodeUnrestrictedSignedInteger(get(t, 1), dst);

    }

    /**
     * Encode the year, month part of a ISO8601String value
     * (YYYY-MM or 1*DIGIT'-'2DIGIT).
     * 
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeYearMonth(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        ISO8601TimeInterface t = coder.getParsedTime();
        
        // encode year
        int bits = coder.encodeUnrestrictedSignedInteger(get(t, 1), dst);
        
        // encode month
        bits += coder.writeInt(dst, 1, get(t, 2));
        return bits;
    }

    /**
     * Encode the year, month, and day part of a ISO8601String value
     * (YYYY-MM-DD or 1*DIGIT'-'2DIGIT'-'2DIGIT).
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeDate(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        // The wire order is year, then month and day in one octet each. decodeDateInt and skipDate
        // consume the same sequence.
        ISO8601TimeInterface t = coder.getParsedTime();
        
        // encode year
        int bits = coder.encodeUnrestrictedSignedInteger(get(t, 1), dst);
        
        // encode month
        bits += coder.writeInt(dst, 1, get(t, 2));
        
        // encode day
        bits += coder.writeInt(dst, 1, get(t, 4));
        return bits;
    }

    /**
     * Encode the hours of day part of a ISO8601String value (2DIGIT).
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeHours(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        // Hours are written as a single octet. get throws if the parsed value has no hours.
        ISO8601TimeInterface t = coder.getParsedTime();
        
        // encode hours
        return coder.writeInt(dst, 1, get(t, 7));
    }

    /**
     * Encode the hours of day, UTC differential part of a ISO8601String value (2DIGIT('+'/'-')(2DIGIT/4DIGIT)).
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeHoursDiff(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        // The offset (field 12, in minutes) takes two octets, which the decoder reads as two's
        // complement, so negative offsets such as -300 round-trip.
        ISO8601TimeInterface t = coder.getParsedTime();
        
        // encode hours
        int bits = coder.writeInt(dst, 1, get(t, 7));
        
        // encode utc diff (minutes)
        bits += coder.writeInt(dst, 2, get(t, 12));
        return bits;
    }

    /**
     * Encode the hours, minutes of day part of a ISO8601String value
     * (2DIGIT 2DIGIT).
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeHoursMinutes(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        ISO8601TimeInterface t = coder.getParsedTime();
        
        // encode hours
        int bits = coder.writeInt(dst, 1, get(t, 7));
        
        // encode minutes
        bits += coder.writeInt(dst, 1, get(t, 8));
        return bits;
    }

    /**
     * Encode the hours, minutes,  UTC differential part of a ISO8601String value (2DIGIT ':'2DIGIT ('+'/-)2DIGIT ':'2DIGIT).
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeHoursMinutesDiff(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        ISO8601TimeInterface t = coder.getParsedTime();
        
        // encode hours
        int bits = coder.writeInt(dst, 1, get(t, 7));
        
        // encode minutes
        bits += coder.writeInt(dst, 1, get(t, 8));
        
        // encode utc diff (minutes)
        bits += coder.writeInt(dst, 2, get(t, 12));
        return bits;
    }

    /**
     * Encode the time of day part of a ISO8601String value
     * (2DIGIT 2DIGIT 2DIGIT). There is no fractional part or UTC differential.
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeTimeOfDay(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        // The wire order is hours, minutes, seconds, one octet each. This must match
        // decodeTimeOfDayInt and skipTimeOfDay.
        ISO8601TimeInterface t = coder.getParsedTime();
        
        // encode hours
        int bits = coder.writeInt(dst, 1, get(t, 7));
        
        // encode minutes
        bits += coder.writeInt(dst, 1, get(t, 8));
        
        // encode seconds
        bits += coder.writeInt(dst, 1, get(t, 9));
        return bits;
    }

    /**
     * Encode the time of day, UTC differential part of a ISO8601String value
     * (2DIGIT ':'2DIGIT ':'2DIGIT ('+'/-)2DIGIT ':'2DIGIT). There is no
     * fractional part.
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeTimeOfDayDiff(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        ISO8601TimeInterface t = coder.getParsedTime();
        
        // encode hours
        int bits = coder.writeInt(dst, 1, get(t, 7));
        
        // encode minutes
        bits += coder.writeInt(dst, 1, get(t, 8));
        
        // encode seconds
        bits += coder.writeInt(dst, 1, get(t, 9));
       
        // encode utc diff (minutes)
        bits += coder.writeInt(dst, 2, get(t, 12));
        return bits;
    }

    /**
     * Encode the time of day, fraction part of a ISO8601String value
     * (2DIGIT ':' 2DIGIT ':' 2DIGIT '.' 1*DIGIT). There is no UTC differential.
     * @param val the time to be encoded
     * @param dst output buffer
     * @param fractionDigits number of digits in the fraction
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeTimeOfDayFraction(OerCoder coder, ISO8601String val, OutputBitStream dst, int fractionDigits) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        ISO8601TimeInterface t = coder.getParsedTime();
        
        // encode hours
        int bits = coder.writeInt(dst, 1, get(t, 7));
        
        // encode minutes
        bits += coder.writeInt(dst, 1, get(t, 8));
        
        // encode seconds
        bits += coder.writeInt(dst, 1, get(t, 9));
        
        // encode fraction; but, adjust the precision (the number of decimal digits)
        // to the specified "digits"
        int frac = get(t, 11);
        // Field 10 holds the number of fraction digits parsed and field 11 their value. The loops
        // rescale the value to exactly fractionDigits digits, truncating rather than rounding.
        // Example: ".5" (value 5, 1 digit) with fractionDigits 3 becomes 500, and ".12345" with
        // fractionDigits 2 becomes 12. Only the value is written; the decoder takes the digit
        // count from its own fractionDigits argument.
        int dig = get(t, 10);
        if (dig > fractionDigits) {
            while (dig > fractionDigits) {
                frac /= 10;
                --dig;
            }
        }
        else if (dig < fractionDigits) {
            while (dig < fractionDigits) {
                frac *= 10;
                ++dig;
            }
        }
        // The fraction value follows seconds as an unrestricted unsigned integer. No UTC offset
        // follows in this form.
        bits += coder.encodeUnrestrictedUnsignedInteger(frac, dst);
        return bits;
    }
    
    /**
     * Encode the time of day, fraction, UTC differential part of a ISO8601String value
     * (2DIGIT ':' 2DIGIT ':' 2DIGIT '.' 1*DIGIT).
     * @param val the time to be encoded
     * @param dst output buffer
     * @param fractionDigits number of digits in the fraction
     * @return number of bits encoded
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeTimeOfDayFractionDiff(OerCoder coder, ISO8601String val, OutputBitStream dst, int fractionDigits) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        ISO8601TimeInterface t = coder.getParsedTime();
        
        // encode hours
        int bits = coder.writeInt(dst, 1, get(t, 7));
        
        // encode minutes
        bits += coder.writeInt(dst, 1, get(t, 8));
        
        // encode seconds
        bits += coder.writeInt(dst, 1, get(t, 9));
        
        // encode fraction; but, adjust the precision (the number of decimal digits)
        // to the specified "digits"
        int frac = get(t, 11);
        // This is the same rescaling as in encodeTimeOfDayFraction. Example: 7 with 1 digit and
        // fractionDigits 2 becomes 70, and 987 with 3 digits becomes 98.
        int dig = get(t, 10);
        if (dig > fractionDigits) {
            while (dig > fractionDigits) {
                frac /= 10;
                --dig;
            }
        }
        else if (dig < fractionDigits) {
            while (dig < fractionDigits) {
                frac *= 10;
                ++dig;
            }
        }
        // The offset is written after the fraction, mirroring the read order in
        // decodeTimeOfDayFractionDiffInt.
        bits += coder.encodeUnrestrictedUnsignedInteger(frac, dst);
        
        // encode utc diff (minutes)
        bits += coder.writeInt(dst, 2, get(t, 12));
        return bits;
    }

    /**
     * Encode the duration part of a ISO8601String value 
     * ("P"(1*DIGIT"Y")("1*DIGIT"M")("1*DIGIT"W")("1*DIGIT"D")("T"("1*DIGIT"H")("1*DIGIT"M")("1*DIGIT[.1*DIGIT]"S"))).
     * If the weeks field is encoded, it is the only field encoded.
     * @param val the time to be encoded
     * @param dst output buffer
     * @return number of bits encoded 8 or greater
     * @throws EncoderException if there is an encoding error
     * @throws IOException if there is an I/O error writing to the output buffer
     */
    public static int encodeDuration(OerCoder coder, ISO8601String val, OutputBitStream dst) throws EncoderException, IOException
    {
        // parse the date string
        coder.parseTime(val);
        // Durations are read with getParsedDuration, not getParsedTime.
        ISO8601TimeInterface t = coder.getParsedDuration();

        // compose the bit-map to indicate components being present;
        // a zero component above the fraction is only flagged if no lower component is flagged
        int bm = 0;
        // The bitmap is built upward from the fraction (0x01) to years (0x80). Seconds and
        // fraction are flagged whenever present. A higher component that is zero is flagged only
        // while nothing between seconds and itself is flagged, which is what (bm>>1) == 0 tests.
        // Example: P1Y0M0DT5H flags hours 0x08, skips the zero days and months, then adds years
        // 0x80, so bm = 0x88. P0D alone still flags days, giving 0x10.
        int bit = 0x1;
        // fraction
        if (fieldPresent(t, 11))
            bm += bit;
        bit <<= 1;
        // seconds
        if (fieldPresent(t, 9))
            bm += bit;
        bit <<= 1;
        // minutes
        if (fieldPresent(t, 8))
            if (get(t, 8) != 0 || (bm>>1) == 0) // mins of > 0 or no lower component (besides the fraction) present
                bm += bit;
        bit <<= 1;
        // hours
        if (fieldPresent(t, 7))
            if (get(t, 7) != 0 || (bm>>1) == 0)
                bm += bit;
        bit <<= 1;
        // days
        if (fieldPresent(t, 4))
            if (get(t, 4) != 0 || (bm>>1) == 0)
                bm += bit;
        bit <<= 1;
        // weeks
        if (fieldPresent(t, 3))
            if (get(t, 3) != 0 || (bm>>1) == 0)
                bm += bit;
        bit <<= 1;
        // months
        if (fieldPresent(t, 2))
            if (get(t, 2) != 0 || (bm>>1) == 0)
                bm += bit;
        // Years is the last bit. After it, a set weeks bit clears every 0xDE bit, so weeks never
        // goes out with another period component. Example: weeks, days and fraction give 0x31,
        // which is reduced to 0x21.
        bit <<= 1;
        // years
        if (fieldPresent(t, 1))
            if (get(t, 1) != 0 || (bm>>1) == 0)
                bm += bit;

        // if weeks are present together with other components, keep only the weeks bit:
        // cannot mix days/etc and weeks
        if ((bm&WEEKS_MASK) != 0 && (bm&NON_WEEKS_MASK)!= 0)
            bm &= ~NON_WEEKS_MASK;

        // write out the bit-map
        dst.write(bm);

        // The bitmap octet counts as 8 bits, so the result is never below 8. Fields then follow in
        // bitmap order, years first and fraction last, and decodeDuration and skipDuration read
        // them in that same order.
        int bits = Byte.SIZE;
        // years:
        bit = 0x80; 
        if ((bm&bit) != 0) {
            bits += coder.encodeUnrestrictedUnsignedInteger(get(t, 1), dst);
        }
        bit >>= 1;
        // months:
        if ((bm&bit) != 0) {
            bits += coder.encodeUnrestrictedUnsignedInteger(get(t, 2), dst);
        }
        bit >>= 1;
        // weeks:
        if ((bm&bit) != 0) {
            bits += coder.encodeUnrestrictedUnsignedInteger(get(t, 3), dst);
        }
        // days:
        bit >>= 1;
        if ((bm&bit) != 0) {
            bits += coder.encodeUnrestrictedUnsignedInteger(get(t, 4), dst);
        }
        // hours:
        bit >>= 1;
        if ((bm&bit) != 0) {
            bits += coder.encodeUnrestrictedUnsignedInteger(get(t, 7), dst);
        }
        // minutes:
        bit >>= 1;
        if ((bm&bit) != 0) {
            bits += coder.encodeUnrestrictedUnsignedInteger(get(t, 8), dst);
        }
        // seconds:
        bit >>= 1;
        if ((bm&bit) != 0) {
            bits += coder.encodeUnrestrictedUnsignedInteger(get(t, 9), dst);
        }
        // fraction: number of digits, then the fractional part
        bit >>= 1;
        // The fraction goes out as two unsigned integers, the digit count (field 10) and then the
        // value (field 11). The count is needed because the value alone cannot tell .5 from .05.
        // decodeDuration restores them in the same order.
        if ((bm&bit) != 0) {
            bits += coder.encodeUnrestrictedUnsignedInteger(get(t, 10), dst);
            bits += coder.encodeUnrestrictedUnsignedInteger(get(t, 11), dst);
        }
        return bits;
    }

    /**
     * Integer.MIN_VALUE marks an undefined field. Instead of writing that marker as data, it is
     * turned into a bad-time EncoderException. fieldPresent is the non-throwing test used for
     * optional duration components.
     */
    private static int get(ISO8601TimeInterface t, int i) throws EncoderException {
        // test if the time[i] has value undefined
        int value = t.get(i);
        if (value == Integer.MIN_VALUE)
            throw new EncoderException(ExceptionDescriptor._bad_time, null, "field undefined");
        return value;
    }

    private static boolean fieldPresent(ISO8601TimeInterface t, int i) {
        return t.get(i) != Integer.MIN_VALUE;
    }

    /**
     * Decode a ISO8601String;
     *
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst the "text" container
     * @return the "text" container holding the decoded value
     * @throws DecoderException
     * @throws IOException
     */
    public static ISO8601String decode(OerCoder coder, InputBitStream src, ISO8601String dst) throws DecoderException, IOException
    {
        // The text is stored as received; it is not parsed or checked here.
        dst.setValue(coder.decodeChars(src, -1));
        return dst;
    }

    /**
     * Skip a ISO8601String value
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skip(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipChars(src, -1);
    }

    /**
     * Decode the year part of a ISO8601String value
     * (YYYY or 1*DIGIT).  The year can be preceded by a '-' sign.
     *
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst the "text" container
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeYear(OerCoder coder, InputBitStream src, 
                                  ISO8601String dst) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        // decodeYearInt is shared with decodeDateTime, so it only fills t and produces no text.
        // appendYear builds the text separately.
        decodeYearInt(coder, src, t);
        
        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendYear(sb, t);

        dst.setValue(sb.toString());
    }
    
    static void decodeYearInt(OerCoder coder, InputBitStream src, 
                              ISO8601TimeInterface t) throws DecoderException, IOException {
        // always decode in "full"
        int y = (int)coder.decodeUnrestrictedSignedInteger(src);
        
        // set number to result (year)
        t.set(1, y);
    }

    /**
     * Years from 0 to 9999 get no sign. Example: -45 gives "-0045", 7 gives "0007", and 12345
     * gives "+12345".
     */
    static void appendYear(StringBuilder sb, ISO8601TimeInterface t) {
        int y = t.get(1);
        if (y < 0)
            sb.append('-');
        else
        if (y > 9999)
            sb.append('+');
        appendNumber(sb, y, 4);
    }

    /**
     * skip the year part of a ISO8601String value
     * (YYYY or 1*DIGIT).  The year can be preceded by a '-' sign.
     * 
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipYear(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipUnrestrictedSignedInteger(src);
    }

    /**
     * Decode the year-month part of a ISO8601String value
     * (YYYY-MM or 1*DIGIT'-'2DIGIT).  The year can be preceded by a '-' sign.
     *
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst the "text" container
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeYearMonth(OerCoder coder, InputBitStream src, 
                                       ISO8601String dst) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        decodeYearMonthInt(coder, src, t);
        
        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendYearMonth(sb, t);

        dst.setValue(sb.toString());
    }
    
    static void decodeYearMonthInt(OerCoder coder, InputBitStream src, 
                                   ISO8601TimeInterface t) throws DecoderException, IOException {
        // always decode in "full"
        int year = (int)coder.decodeUnrestrictedSignedInteger(src);

        // decode the month
        int month = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        // Month and each later date or time field are read as single unsigned octets, matching
        // coder.writeInt(dst, 1, ...) in the encoders.
        if (month < 1 || month > 12)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "month = "+month);

        // fields are set only once all of them are valid
        t.set(1, year);
        t.set(2, month);
    }

    static void appendYearMonth(StringBuilder sb, ISO8601TimeInterface t) {
        appendYear(sb, t);
        int mon = t.get(2);
        sb.append("-");
        appendNumber(sb, mon, 2);
    }
    
    /**
     * Skip the year-month part of a ISO8601String value
     * (YYYY-MM or 1*DIGIT'-'2DIGIT).  The year can be preceded by a '-' sign.
     * 
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipYearMonth(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipUnrestrictedSignedInteger(src);
        coder.skipNonNegativeBinaryInteger(src, 1);
    }

    /**
     * Decode the year-month-day part of a ISO8601String value
     * (YYYY-MM-DD or 1*DIGIT'-'2DIGIT'-'2DIGIT).  The year can be preceded by a '-' sign.
     *
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst the "text" container
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeDate(OerCoder coder, InputBitStream src, 
                                  ISO8601String dst) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        decodeDateInt(coder, src, t);

        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendDate(sb, t);

        dst.setValue(sb.toString());
    }
    
    static void decodeDateInt(OerCoder coder, InputBitStream src, 
                              ISO8601TimeInterface t) throws DecoderException, IOException {
        // always decode in "full"
        int year = (int)coder.decodeUnrestrictedSignedInteger(src);

        // decode the month
        int month = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (month < 1 || month > 12)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "month = "+month);

        // decode the day
        int day = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        // Days are checked only against 1 to 31. The month is not consulted, so day 31 passes with
        // any month.
        if (day < 1 || day > 31)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "day = "+day);

        // fields are set only once all of them are valid
        t.set(1, year);
        t.set(2, month);
        t.set(4, day);
    }

    static void appendDate(StringBuilder sb, ISO8601TimeInterface t) {
        appendYearMonth(sb, t);
        int day = t.get(4);
        sb.append("-");
        appendNumber(sb, day, 2);
    }
    
    /**
     * Skip the year-month-day part of a ISO8601String value
     * (YYYY-MM-DD or 1*DIGIT'-'2DIGIT'-'2DIGIT).  The year can be preceded by a '-' sign.
     * 
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipDate(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipUnrestrictedSignedInteger(src);
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
    }

    /**
     * Decode the hours of day part of a ISO8601String value (2DIGIT). the 'Z' UTC specifier is
     * added if the utcZ flag is set.
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst the "text" container
     * @param utcZ if true, then append a 'Z' as the UTC representation.
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeHours(OerCoder coder, InputBitStream src, 
                                   ISO8601String dst, boolean utcZ) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        decodeHoursInt(coder, src, t);
        
        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendHours(sb,t);
        if (utcZ)
            sb.append("Z");

        dst.setValue(sb.toString());
    }
    
    static void decodeHoursInt(OerCoder coder, InputBitStream src, 
                               ISO8601TimeInterface t) throws DecoderException, IOException {
        // always decode in "full"
        int val = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        // Hours from 0 to 24 are accepted, 24 included.
        if (val < 0 || val > 24)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "hours = "+val);
        t.set(7, val);
    }

    static void appendHours(StringBuilder sb, ISO8601TimeInterface t) {
        int h = t.get(7);
        appendNumber(sb, h, 2); 
    }

    /**
     * Skip the hours of day part of a ISO8601String value (2DIGIT).
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipHours(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipNonNegativeBinaryInteger(src, 1);
    }


    /**
     * Decode the hours of day part of a ISO8601String value (2DIGIT ('+'/'-') (2DIGIT|4DIGIT)).
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst the "text" container
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeHoursDiff(OerCoder coder, InputBitStream src, 
                                       ISO8601String dst) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        decodeHoursDiffInt(coder, src, t);

        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendHoursDiff(sb, t);

        dst.setValue(sb.toString());
    }
    
    static void decodeHoursDiffInt(OerCoder coder, InputBitStream src, 
                                   ISO8601TimeInterface t) throws DecoderException, IOException {
        // always decode in "full"
        int hours = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (hours < 0 || hours > 24)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "hours = "+hours);

        // decode the diff in minutes
        int diff = (int)coder.decode2sComplementBinaryInteger(src, 2, false);
        // The offset travels as a two-octet two's complement value. Anything beyond 900 minutes
        // (15 hours) in either direction is rejected.
        if (diff < -900 || diff > 900)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "minutes-diff = "+diff);

        // fields are set only once all of them are valid
        t.set(7, hours);
        t.set(12, diff);
    }

    static void appendHoursDiff(StringBuilder sb, ISO8601TimeInterface t) {
        appendHours(sb, t);
        appendDiff(sb, t);
    }

    /**
     * Field 12 is the UTC offset in minutes. Java division and remainder both keep the sign of
     * diff and appendNumber drops it, so the printed sign comes only from diff itself. Example:
     * -330 gives "-05:30", 120 gives "+02", -30 gives "-00:30", and 0 gives "+00".
     */
    static void appendDiff(StringBuilder sb, ISO8601TimeInterface t) {
        // append the diff
        int diff = t.get(12);
        int diffH = diff/60;
        int diffM = diff%60;
        if (diff < 0)
            sb.append('-');
        else
            sb.append('+');
        appendNumber(sb, diffH, 2);
        if (diffM != 0) {
            sb.append(':');
            appendNumber(sb, diffM, 2);
        }
    }

    /**
     * Skip the hours of day part of a ISO8601String value (2DIGIT ('+'/'-') (2DIGIT|4DIGIT)).
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipHoursDiff(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skip2sComplementBinaryInteger(src, 2);
    }

    /**
     * Decode the hours, minutes of day part of a ISO8601String value (2DIGIT ':'2DIGIT). 
     * The 'Z' UTC specifier is added if the utcZ flag is set.
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst the "text" container
     * @param utcZ if true, then append a 'Z' as the UTC representation.
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeHoursMinutes(OerCoder coder, InputBitStream src, 
                                          ISO8601String dst, boolean utcZ) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        decodeHoursMinutesInt(coder, src, t);

        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendHoursMinutes(sb, t);
        if (utcZ)
            sb.append("Z");

        dst.setValue(sb.toString());
    }
    
    static void decodeHoursMinutesInt(OerCoder coder, InputBitStream src, 
                                      ISO8601TimeInterface t) throws DecoderException, IOException {
        // always decode in "full"
        int hours = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (hours < 0 || hours > 24)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "hours = "+hours);

        // decode the minutes
        int minutes = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (minutes < 0 || minutes > 59)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "minutes = "+minutes);

        // fields are set only once all of them are valid
        t.set(7, hours);
        t.set(8, minutes);
    }

    static void appendHoursMinutes(StringBuilder sb, ISO8601TimeInterface t) {
        appendHours(sb, t);
        int m = t.get(8);
        sb.append(":");
        appendNumber(sb, m, 2); 
    }

    /**
     * Skip the hours, minutes of day part of a ISO8601String value (2DIGIT ':'2DIGIT).
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipHoursMinutes(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
    }

    /**
     * Decode the hours, minutes of day part of a ISO8601String value
     * (2DIGIT ':' 2DIGIT ('+'/'-') (2DIGIT|4DIGIT)).
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst the "text" container
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeHoursMinutesDiff(OerCoder coder, InputBitStream src, 
                                              ISO8601String dst) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        decodeHoursMinutesDiffInt(coder, src, t);

        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendHoursMinutesDiff(sb, t);

        dst.setValue(sb.toString());
    }
    
    static void decodeHoursMinutesDiffInt(OerCoder coder, InputBitStream src, 
                                          ISO8601TimeInterface t) throws DecoderException, IOException {
        // always decode in "full"
        int hours = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (hours < 0 || hours > 24)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "hours = "+hours);

        // decode the minutes
        int minutes = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (minutes < 0 || minutes > 59)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "minutes = "+minutes);

        // decode the diff in minutes
        int diff = (int)coder.decode2sComplementBinaryInteger(src, 2, false);
        if (diff < -900 || diff > 900)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "minutes-diff = "+diff);

        // fields are set only once all of them are valid
        t.set(7, hours);
        t.set(8, minutes);
        t.set(12, diff);
    }

    static void appendHoursMinutesDiff(StringBuilder sb, ISO8601TimeInterface t) {
        appendHoursMinutes(sb, t);
        appendDiff(sb, t);
    }

    /**
     * Skip the hours, minutes of day part of a ISO8601String value
     * (2DIGIT ':' 2DIGIT ('+'/'-') (2DIGIT|4DIGIT)).
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipHoursMinutesDiff(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skip2sComplementBinaryInteger(src, 2);
    }

    /**
     * Decode the time of day part of a ISO8601String value
     * (2DIGIT ':'2DIGIT ':'2DIGIT). There is no fractional part or UTC differential.
     * The 'Z' UTC specifier is added if the utcZ flag is set.
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst the "text" container
     * @param utcZ if true, then append a 'Z' as the UTC representation.
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeTimeOfDay(OerCoder coder, InputBitStream src, 
                                       ISO8601String dst, boolean utcZ) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        decodeTimeOfDayInt(coder, src, t);

        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendTimeOfDay(sb, t);
        if (utcZ)
            sb.append("Z");

        dst.setValue(sb.toString());
    }
    
    static void decodeTimeOfDayInt(OerCoder coder, InputBitStream src, 
                                   ISO8601TimeInterface t) throws DecoderException, IOException {
        // always decode in "full"
        int hours = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (hours < 0 || hours > 24)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "hours = "+hours);

        // decode the minutes
        int minutes = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (minutes < 0 || minutes > 59)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "minutes = "+minutes);

        // decode the seconds
        int seconds = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        // Seconds up to 60 are accepted, as for a leap second. The same limit applies in every
        // time-of-day decoder.
        if (seconds < 0 || seconds > 60)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "seconds = "+seconds);

        // fields are set only once all of them are valid
        t.set(7, hours);
        t.set(8, minutes);
        t.set(9, seconds);
    }

    static void appendTimeOfDay(StringBuilder sb, ISO8601TimeInterface t) {
        appendHoursMinutes(sb, t);
        int s = t.get(9);
        sb.append(":");
        appendNumber(sb, s, 2); 
    }
    
    /**
     * Skip the time of day part of a ISO8601String value
     * (2DIGIT ':'2DIGIT ':'2DIGIT). There is no fractional part or UTC differential.
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipTimeOfDay(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
    }

    /**
     * Decode the time of day, UTC differential part of a ISO8601String value
     * (2DIGIT ':'2DIGIT ':'2DIGIT ('+'/'-') (2DIGIT|4DIGIT)). There is no fractional
     * part.
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst the "text" container
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeTimeOfDayDiff(OerCoder coder, InputBitStream src, 
                                           ISO8601String dst) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        decodeTimeOfDayDiffInt(coder, src, t);

        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendTimeOfDayDiff(sb, t);

        dst.setValue(sb.toString());
    }
    
    static void decodeTimeOfDayDiffInt(OerCoder coder, InputBitStream src, 
                                       ISO8601TimeInterface t) throws DecoderException, IOException {
        // always decode in "full"
        int hours = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (hours < 0 || hours > 24)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "hours = "+hours);

        // decode the minutes
        int minutes = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (minutes < 0 || minutes > 59)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "minutes = "+minutes);

        // decode the seconds
        int seconds = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (seconds < 0 || seconds > 60)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "seconds = "+seconds);

        // decode the diff in minutes
        int diff = (int)coder.decode2sComplementBinaryInteger(src, 2, false);
        if (diff < -900 || diff > 900)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "minutes-diff = "+diff);

        // fields are set only once all of them are valid
        t.set(7, hours);
        t.set(8, minutes);
        t.set(9, seconds);
        t.set(12, diff);
    }

    static void appendTimeOfDayDiff(StringBuilder sb, ISO8601TimeInterface t) {
        appendTimeOfDay(sb, t);
        appendDiff(sb, t);
    }

    /**
     * Skip the time of day, UTC differential part of a ISO8601String value
     * (2DIGIT ':'2DIGIT ':'2DIGIT ('+'/'-') (2DIGIT|4DIGIT)). There is no fractional
     * part.
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipTimeOfDayDiff(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skip2sComplementBinaryInteger(src, 2);
    }

    /**
     * Decode the time of day, fraction part of a ISO8601String value (2DIGIT ':' 2DIGIT ':' 2DIGIT '.' 1*DIGIT).
     * There is no UTC differential.
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst, the "text" container
     * @param fractionDigits, number of digits in the fraction
     * @param utcZ, if true, add the UTC specifier ('Z'), signalling "zero" offset from UTC
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeTimeOfDayFraction(OerCoder coder, InputBitStream src, 
                                               ISO8601String dst, int fractionDigits, boolean utcZ) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        decodeTimeOfDayFractionInt(coder, src, t, fractionDigits);

        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendTimeOfDayFraction(sb, t);
        if (utcZ)
            sb.append("Z");

        dst.setValue(sb.toString());
    }
    
    /**
     * Fields are read in the order the encoder writes them: hours, minutes, seconds, fraction.
     */
    static void decodeTimeOfDayFractionInt(OerCoder coder, InputBitStream src, 
                                           ISO8601TimeInterface t, int fractionDigits) throws DecoderException, IOException {
        // always decode in "full"
        int hours = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (hours < 0 || hours > 24)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "hours = "+hours);

        // decode the minutes
        int minutes = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (minutes < 0 || minutes > 59)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "minutes = "+minutes);

        // decode the seconds
        int seconds = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (seconds < 0 || seconds > 60)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "seconds = "+seconds);

        // decode the fraction
        int frac = (int)coder.decodeUnrestrictedUnsignedInteger(src);
        // The decoded value is narrowed to int. One that comes out negative is rejected here
        // rather than printed.
        if (frac < 0)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "fractional-part = "+frac);

        // fields are set only once all of them are valid
        t.set(7, hours);
        t.set(8, minutes);
        t.set(9, seconds);
        t.set(11, frac);
        // The digit count comes from the fractionDigits argument, not from the stream, so encoder
        // and decoder must be given the same value. appendFraction pads the value to that many
        // digits, so 5 with 3 digits prints ".005".
        t.set(10, fractionDigits);
    }

    static void appendTimeOfDayFraction(StringBuilder sb, ISO8601TimeInterface t) {
        appendTimeOfDay(sb, t);
        appendFraction(sb, t);
    }

    /**
     * The value is padded with leading zeros up to dig digits but never cut. Example: frac 42 with
     * dig 4 appends ".0042".
     */
    static void appendFraction(StringBuilder sb, ISO8601TimeInterface t) {
        int frac = t.get(11);
        int dig = t.get(10);
        sb.append(".");
        appendNumber(sb, frac, dig); 
    }

    /**
     * Skip the time of day, fraction part of a ISO8601String value (2DIGIT ':' 2DIGIT ':' 2DIGIT '.' 1*DIGIT).
     * There is no UTC differential.
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipTimeOfDayFraction(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        // This must consume exactly what the matching decode reads: three one-octet fields, then
        // an unrestricted integer for the fraction.
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipUnrestrictedUnsignedInteger(src);
    }

    /**
     * Decode the time of day, fraction, UTC differential part of a ISO8601String value
     * (2DIGIT ':' 2DIGIT ':' 2DIGIT '.' 1*DIGIT ('+'/'-') (2DIGIT|4DIGIT)).
     * @param coder the OerCoder
     * @param src input buffer
     * @param dst, the "text" container
     * @param fractionDigits, number of digits in the fraction
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeTimeOfDayFractionDiff(OerCoder coder, InputBitStream src, 
                                                   ISO8601String dst, int fractionDigits) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setTime();
        decodeTimeOfDayFractionDiffInt(coder, src, t, fractionDigits);

        // now write out the resulting frame
        StringBuilder sb = new StringBuilder();
        appendTimeOfDayFractionDiff(sb, t);

        dst.setValue(sb.toString());
    }
    
    static void decodeTimeOfDayFractionDiffInt(OerCoder coder, InputBitStream src, 
                                               ISO8601TimeInterface t, int fractionDigits) throws DecoderException, IOException {
        // always decode in "full"
        int hours = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (hours < 0 || hours > 24)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "hours = "+hours);

        // decode the minutes
        int minutes = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (minutes < 0 || minutes > 59)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "minutes = "+minutes);

        // decode the seconds
        int seconds = (int)coder.decodeNonNegativeBinaryInteger(src, 1, false);
        if (seconds < 0 || seconds > 60)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "seconds = "+seconds);

        // decode the fraction
        int frac = (int)coder.decodeUnrestrictedUnsignedInteger(src);
        if (frac < 0)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "fractional-part = "+frac);

        // decode the diff in minutes
        int diff = (int)coder.decode2sComplementBinaryInteger(src, 2, false);
        if (diff < -900 || diff > 900)
            throw new DecoderException(ExceptionDescriptor._bad_time, null, "minutes-diff = "+diff);

        // fields are set only once all of them are valid
        t.set(7, hours);
        t.set(8, minutes);
        t.set(9, seconds);
        t.set(11, frac);
        t.set(10, fractionDigits);
        t.set(12, diff);
    }

    static void appendTimeOfDayFractionDiff(StringBuilder sb, ISO8601TimeInterface t) {
        appendTimeOfDay(sb, t);
        appendFraction(sb, t);
        appendDiff(sb, t);
    }

    /**
     * Skip the time of day, fraction, UTC differential part of a ISO8601String value
     * (2DIGIT ':' 2DIGIT ':' 2DIGIT '.' 1*DIGIT ('+'/'-') (2DIGIT|4DIGIT)).
     * @param coder the OerCoder
     * @param src input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipTimeOfDayFractionDiff(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipNonNegativeBinaryInteger(src, 1);
        coder.skipUnrestrictedUnsignedInteger(src);
        coder.skip2sComplementBinaryInteger(src, 2);
    }

    /**
     * Decode the time
     * @param coder the OerCoder
     * @param src, input buffer
     * @param dst, The "text" container. The decoded time is output via this parameter.
     * @param dateCase (1: just "year", 2: "year and month", 3: "full date"
     * @param timeCase (1: just "hours of day", 2: "hours of day, UTC differential"; 3: "hours, minutes of day"; 4: "hours, minutes of day, UTC differential"; 5: "time of day"; 6: "time of day, UTC differential";
     *        7: "time of day, fraction"; 8: "time of day, fraction, UTC differential"
     * @param fractionDigits if "fraction" then this is the number of digits in the fraction
     * @param utcZ if true, add the UTC specifier ('Z'), signalling "zero" offset from UTC
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeDateTime(OerCoder coder, InputBitStream src, 
                                      ISO8601String dst, int dateCase, int timeCase, int fractionDigits, boolean utcZ) throws DecoderException, IOException
    {
        // A single time object collects both the date fields and the time fields. The two texts
        // are joined by "T".
        ISO8601TimeInterface t = coder.setTime();
        
        StringBuilder sb = new StringBuilder();
        
        switch (dateCase) {
            case 1:
                decodeYearInt(coder, src, t);
                appendYear(sb, t);
                break;
                
            case 2:
                decodeYearMonthInt(coder, src, t);
                appendYearMonth(sb, t);
                break;
                
            case 3:
                decodeDateInt(coder, src, t);
                appendDate(sb, t);
                break;
                
            default:
                throw new DecoderException(ExceptionDescriptor._cannot_happen, null, "unrecognized date_case "+dateCase);
        }
        sb.append("T");
        
        // decode the (always present) "time" part
        switch (timeCase) {
            // utcZ is honoured only by the time cases without a UTC differential (1, 3, 5 and 7).
            // Cases 2, 4, 6 and 8 always print a numeric offset instead, giving the shape
            // YYYY-MM-DDThh:mm+hh:mm for dateCase 3 with timeCase 4.
            case 1:
                decodeHoursInt(coder, src, t);
                appendHours(sb, t);
                if (utcZ)
                    sb.append("Z");
                break;
                
            case 2:
                decodeHoursDiffInt(coder, src, t);
                appendHoursDiff(sb, t);
                break;
                
            case 3:
                decodeHoursMinutesInt(coder, src, t);
                appendHoursMinutes(sb, t);
                if (utcZ)
                    sb.append("Z");
                break;
                
            case 4:
                decodeHoursMinutesDiffInt(coder, src, t);
                appendHoursMinutesDiff(sb, t);
                break;
                
            case 5:
                decodeTimeOfDayInt(coder, src, t);
                appendTimeOfDay(sb, t);
                if (utcZ)
                    sb.append("Z");
                break;
                
            case 6:
                decodeTimeOfDayDiffInt(coder, src, t);
                appendTimeOfDayDiff(sb, t);
                break;
                
            case 7:
                decodeTimeOfDayFractionInt(coder, src, t, fractionDigits);
                appendTimeOfDayFraction(sb, t);
                if (utcZ)
                    sb.append("Z");
                break;
                
            case 8:
                decodeTimeOfDayFractionDiffInt(coder, src, t, fractionDigits);
                appendTimeOfDayFractionDiff(sb, t);
                break;
                
            default:
                throw new DecoderException(ExceptionDescriptor._cannot_happen, null, "unrecognized time_case "+timeCase);
        }
        
        dst.setValue(sb.toString());
    }

    /**
     * Skip a ISO8601String value
     * @param coder the OerCoder
     * @param src, input buffer
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipDateTime(OerCoder coder, InputBitStream src, int dateCase, int timeCase) throws DecoderException, IOException
    {
        // These case numbers must match decodeDateTime, since each skip consumes exactly the
        // octets the matching decode reads.
        switch (dateCase) {
            case 1:
                skipYear(coder, src);
                break;
                
            case 2:
                skipYearMonth(coder, src);
                break;
                
            case 3:
                skipDate(coder, src);
                break;
                
            default:
                throw new DecoderException(ExceptionDescriptor._cannot_happen, null, "unrecognized date_case "+dateCase);
        }
        
        // skip the (always present) "time" part
        switch (timeCase) {
            case 1:
                skipHours(coder, src);
                break;
                
            case 2:
                skipHoursDiff(coder, src);
                break;
                
            case 3:
                skipHoursMinutes(coder, src);
                break;
                
            case 4:
                skipHoursMinutesDiff(coder, src);
                break;
                
            case 5:
                skipTimeOfDay(coder, src);
                break;
                
            case 6:
                skipTimeOfDayDiff(coder, src);
                break;
                
            case 7:
                skipTimeOfDayFraction(coder, src);
                break;
                
            case 8:
                skipTimeOfDayFractionDiff(coder, src);
                break;
                
            default:
                throw new DecoderException(ExceptionDescriptor._cannot_happen, null, "unrecognized time_case "+timeCase);
        }
    }

    /**
     * Decode the duration part of a ISO8601String value
     * (PnYnMnDTnHnMnS or PnW).
     *
     * @throws DecoderException
     * @throws IOException
     */
    public static void decodeDuration(OerCoder coder, InputBitStream src, ISO8601String dst) throws DecoderException, IOException
    {
        // always decode in "full"
        ISO8601TimeInterface t = coder.setDuration();

        // year, month, weeks, day, hours, minutes, seconds
        int[] fields = {1, 2, 3, 4, 7, 8, 9};
        // There are eight flags: seven period fields plus the fraction at index 7, which has no
        // entry in fields.
        boolean[] bits   = {false, false, false, false, false, false, false, false};

        // decode the time components present bitmap
        for (int i = 0; i < Byte.SIZE; i++) {
            // bits[0] receives the first bit of the bitmap octet and pairs with fields[0], which
            // is years (0x80 in encodeDuration). bits[7] is the fraction flag (0x01).
            bits[i]   = src.readBit();
        }
        
        // high is the index of the last period flag set in bits[0..6]. Every field up to it is
        // assigned: absent ones become 0, except weeks, which stays undefined. Fields after it
        // keep whatever setDuration gave them. Example: bitmap 0x88 sets bits[0] and bits[4], so
        // high = 4; years and hours are read, months and days become 0, and weeks stays undefined.
        // With no period flag set, high stays 0 and years is set to 0.
        int high = 0;
        for (int i = 6; i >= 0; i--) {
            if (bits[i]) {
                high = i;
                break;
            }
        }

        // now decode the period fields based on the bits present
        for (int i = 0; i <= high; i++) {
            int val   = 0;
            if (bits[i]) {
                val = (int)coder.decodeUnrestrictedUnsignedInteger(src);
            }
            else {
                // absent weeks stay undefined, other absent fields become zero
                if (fields[i] == 3)
                    val = Integer.MIN_VALUE;
            }
            t.set(fields[i], val);
        }
        
        // fraction: number of digits, then the fractional part
        if (bits[7]) {
            int val = (int)coder.decodeUnrestrictedUnsignedInteger(src);
            t.set(10, val);
            val = (int)coder.decodeUnrestrictedUnsignedInteger(src);
            t.set(11, val);
        }
        
        try {
            // A formatting failure is reported as a DecoderException with _bad_time.
            dst.setValue(ISO8601TimeFormat.formatISO8601Duration(t, false));
        }
        catch (BadTimeValueException e) {
            throw new DecoderException(ExceptionDescriptor._bad_time, null, e.toString());
        }
    }

    /**
     * Only the magnitude is written; callers such as appendYear and appendDiff emit any sign
     * themselves. Leading zeros pad up to digits, but nothing is truncated, so 12345 with 4 digits
     * stays "12345".
     */
    static void appendNumber(StringBuilder sb, int n, int digits) {
        if (n < 0)
            n = -n;

        String num = Integer.toString(n);
        for(int i = num.length(); i < digits; i++)
            sb.append('0');

        sb.append(num);
    }

    /**
     * Skip the duration part of a ISO8601String value
     * (PnYnMnDTnHnMnS or PnW).
     * @throws DecoderException
     * @throws IOException
     */
    public static void skipDuration(OerCoder coder, InputBitStream src) throws DecoderException, IOException
    {
        boolean[] bits   = {false, false, false, false, false, false, false, false};

        // decode the period fields present
        for (int i = 0; i < Byte.SIZE; i++) {
            bits[i]   = src.readBit();
        }
        
        // This uses the same flag layout as decodeDuration. Only flagged fields occupy the stream,
        // so skipping needs no values.
        int high = 0;
        for (int i = 6; i >= 0; i--) {
            if (bits[i]) {
                high = i;
                break;
            }
        }

        // now skip the period fields based on the bits present
        for (int i = 0; i <= high; i++) {
            if (bits[i]) {
                coder.skipUnrestrictedUnsignedInteger(src);
            }
        }
        // The fraction is two integers, the digit count and then the value, and both are skipped.
        if (bits[7]) {
            coder.skipUnrestrictedUnsignedInteger(src);
            coder.skipUnrestrictedUnsignedInteger(src);
        }
    }
}

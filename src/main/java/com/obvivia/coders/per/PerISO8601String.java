package com.obvivia.coders.per;

import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.ISO8601Duration;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ISO8601TimeInterface;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.metadata.PERTime;
import com.obvivia.metadata.TimeInfo;
import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.ISO8601TimeFormat;

public class PerISO8601String
{
    /**
     * Holds Integer.MIN_VALUE, the same value the code below compares against to mark an absent
     * duration or time component.
     */
    public static final int UNDEFINED = Integer.MIN_VALUE;

    /**
     * Public entry for encoding: optionally validates the string, then encodes it with the layout
     * chosen from info, returning the number of bits written.
     */
    public static int encode (PerCoder coder, ISO8601String value, TimeInfo info, OutputBitStream strm)
	throws EncoderException
    {
	try {
	    // Validation runs on the string before any bit is written, so a rejected value leaves the
	    // stream untouched.
	    if (coder.constraintsEnabled ())
		validateTime (value.stringValue ());
	    return PerISO8601String.encodeTime (coder, value.stringValue (), info, strm);
	} catch (BadTimeValueException ex) {
	    throw EncoderException.wrapException (new EncoderException (ExceptionDescriptor._bad_time,
									(String)null,
									ex.getMessage ()),
									    ex);
	} catch (Exception ex) {
	    throw EncoderException.wrapException (ex);
	}
    }
    
     /**
      * Picks the layout from the metadata and dispatches; the row itself is never written here, so
      * the decoder must be given the same TimeInfo to read the bits back.
      */
     public static int encodeTime (PerCoder coder, String value, TimeInfo info, OutputBitStream strm)
	throws EncoderException
    {
	TimeSettings settings = info.getTimeSettings ();
	// A digit count from TimeSettings wins; the PERTime fractional digit count is only used when
	// the former is absent or 0.
	int timeDigits = 0;
	if (settings != null)
	    timeDigits = settings.getTimeDigits ();
	PERTime perSettings = info.getPERTime ();
	int timeRow = 0;
	int dateRow = 0;
	int dateTimeRow = 0;
	// The main row fixes the whole layout, while dateRow and dateTimeRow fix the layouts of the
	// parts of date-time and interval values; dateTimeRow is filled from getTimeRow, not from
	// getMainRow.
	if (perSettings != null) {
	    timeRow = perSettings.getMainRow ();
	    dateRow = perSettings.getDateRow ();
	    dateTimeRow = perSettings.getTimeRow ();
	    if (timeDigits == 0)
		timeDigits = perSettings.getFractionalDigits ();
	}
	// Row 0 means the layout is chosen per value and written into the stream; otherwise rows 1–14
	// are dates, 15–32 times, 33 a date-time, 34–43 intervals and anything above 43 a recurring
	// interval.
	if (timeRow == 0)
	    return encodeMixed (coder, value, strm, timeDigits);
	else if (timeRow <= 14)
	    return encodeDate1_14 (coder, value, strm, timeRow);
	else if (timeRow <= 32)
	    return encodeTime15_32  (coder, value, strm, timeDigits, timeRow);
	else if (timeRow == 33)
	    return encodeDateTime (coder, value, strm, timeDigits, dateRow, dateTimeRow);
	else if (timeRow <= 43)
	    return encodeInterval (coder, value, strm, timeDigits, timeRow, dateRow, dateTimeRow);
	else
	    return encodeRecInterval (coder, value, strm, timeDigits, timeRow, dateRow, dateTimeRow);
    }

     /**
      * Encodes a date whose row is already known and writes no row number; the string must have
      * the exact shape the row implies, since the helpers cut it at fixed separators.
      */
     static int encodeDate1_14 (PerCoder coder, String value
			       ,OutputBitStream strm, int timeRow)
	throws EncoderException
     {
	switch (timeRow) {
	case 1:
	    return encodeCentury (coder, value, strm);
	case 2:
	    return encodeAnyCentury (coder, value, strm);
	case 3:
	    return encodeYear (coder, value, strm);
	case 4:
	    return encodeAnyYear (coder, value, strm);
	case 5:
	    return encodeYearMonth (coder, value, strm);
	case 6:
	    return encodeAnyYearMonth (coder, value, strm);
	case 7:
	    return encodeDate (coder, value, strm);
	case 8:
	    return encodeAnyDate (coder, value, strm);
	case 9:
	    return encodeYearDay (coder, value, strm);
	case 10:
	    return encodeAnyYearDay (coder, value, strm);
	case 11:
	    return encodeYearWeek (coder, value, strm);
	case 12:
	    return encodeAnyYearWeek (coder, value, strm);
	case 13:
	    return encodeYearWeekDay (coder, value, strm);
	case 14:
	    return encodeAnyYearWeekDay (coder, value, strm);
	default:
	    throw new  EncoderException (ExceptionDescriptor._bad_time, (String) null);
	}
    }
     /**
      * Rows with and without a trailing 'Z' share a helper (15/16, 18/19, 21/22): the 'Z' is not
      * encoded, because the row tells decodeTime15_32 to append it. Rows 26, 29 and 32 also need
      * timeDigits to find where the fraction stops and the time difference begins.
      */
     static int encodeTime15_32 (PerCoder coder, String value
				 ,OutputBitStream strm, int timeDigits, int timeRow)
	throws EncoderException
     {
	switch (timeRow) {
	case 15:
	case 16:
	    return encodeHours (coder, value, strm);
	case 17:
	    return encodeHoursAndDiff (coder, value, strm);
	case 18:
	case 19:
	    return encodeMinutes (coder, value, strm);
	case 20:
	    return encodeMinutesAndDiff (coder, value,  strm);
	case 21:
	case 22:
	    return encodeTimeOfDay (coder, value,  strm);
	case 23:
	    return encodeTimeOfDayAndDiff (coder, value, strm);
	case 24:
	    return encodeHoursAndFraction (coder, value, strm);
	case 25:
	    return encodeHoursUTCAndFraction (coder, value,  strm);
	case 26:
	    return encodeHoursAndDiffAndFraction (coder, value, strm, timeDigits);
	case 27:
	    return encodeMinutesAndFraction (coder, value, strm);
	case 28:
	    return encodeMinutesUTCAndFraction (coder, value,  strm);
	case 29:
	    return encodeMinutesAndDiffAndFraction (coder, value,  strm, timeDigits);
	case 30:
	    return encodeTimeOfDayAndFraction (coder, value, strm);
	case 31:
	    return encodeTimeOfDayUTCAndFraction (coder, value,  strm);
	case 32:
	    return encodeTimeOfDayAndDiffAndFraction (coder, value, strm, timeDigits);
	default:
	    throw new  EncoderException (ExceptionDescriptor._bad_time, (String) null);
	}
     }

     /**
      * Splits the value at its first '/' and encodes both sides with the layouts from dateRow and
      * dateTimeRow, summing their bit counts; row 37 is a bare duration and is encoded whole
      * without looking for a slash.
      */
     static int encodeInterval (PerCoder coder, String value, OutputBitStream strm, 
                                int timeDigits, int timeRow, int dateRow, int dateTimeRow)
	throws EncoderException
     {
	int cursor = 0;
	if (timeRow == 37)
	    return encodeDurationInterval (coder, value, strm);
	cursor = value.indexOf ('/');
	switch (timeRow) {
	case 34:
	    return encodeDate1_14 (coder, value.substring (0, cursor), strm, dateRow)
		+ encodeDate1_14 (coder, value.substring (cursor + 1), strm, dateRow);
	case 35:
	    int ret;
	    // Rows 35 and 36 mark the start as end point 1 so encodeTimeDifference saves the start's
	    // difference and switches to 2, letting the end point omit its own; the flag is set back
	    // to 0 once both sides are written.
	    coder.setIntervalEndPoint (1);
	    ret = encodeTime15_32  (coder, value.substring (0, cursor), strm, timeDigits, dateTimeRow);
	    ret += encodeTime15_32  (coder, value.substring (cursor + 1), strm, timeDigits, dateTimeRow);
	    coder.setIntervalEndPoint (0);
	    return ret;
	case 36:
	    coder.setIntervalEndPoint (1);
	    ret = encodeDateTime (coder, value.substring (0, cursor), strm, timeDigits, dateRow, dateTimeRow);
	    ret += encodeDateTime (coder, value.substring (cursor + 1), strm, timeDigits, dateRow, dateTimeRow);
	    coder.setIntervalEndPoint (0);
	    return ret;
	// Rows 38–43 pair a duration with a date, time or date-time; they leave the end point flag at
	// its current value, so a time whose row needs a difference must carry one itself or
	// encodeTimeDifference rejects it as absent.
	case 38:
	    return encodeDate1_14 (coder, value.substring (0, cursor), strm, dateRow)
		+ encodeDurationInterval (coder, value.substring (cursor + 1), strm);
	case 39:
	    return encodeTime15_32  (coder, value.substring (0, cursor), strm, timeDigits, dateTimeRow)
		+ encodeDurationInterval (coder, value.substring (cursor + 1), strm);
	case 40:
	    return encodeDateTime (coder, value.substring (0, cursor), strm, timeDigits, dateRow, dateTimeRow)
		+ encodeDurationInterval (coder, value.substring (cursor + 1), strm);
	case 41:
	    return encodeDurationInterval (coder, value.substring (0, cursor), strm)
		+ encodeDate1_14 (coder, value.substring (cursor + 1), strm, dateRow);
	case 42:
	    return encodeDurationInterval (coder, value.substring (0, cursor), strm)
		+ encodeTime15_32  (coder, value.substring (cursor + 1), strm, timeDigits, dateTimeRow);
	case 43:
	    return encodeDurationInterval (coder, value.substring (0, cursor), strm)
		+ encodeDateTime (coder, value.substring (cursor + 1), strm, timeDigits, dateRow, dateTimeRow);
	default:
	    throw new EncoderException (ExceptionDescriptor._bad_time, (String) null);
	}
     }

     /**
      * Encodes a recurring interval "R[n]/..." with a known row: the repeat count first, then the
      * interval after the first '/'. timeRow is 44–53 and is lowered by 10 to reach the matching
      * plain interval row, the same shift decodeTime applies.
      */
     static int encodeRecInterval (PerCoder coder, String value, OutputBitStream strm, 
                                   int timeDigits, int timeRow, int dateRow, int dateTimeRow)
	throws EncoderException
     {
	int cursor = 0;
	// Starts at 1 to count the presence bit written below.
	int ret = 1;
	cursor = value.indexOf ('/');
	try {
	    // cursor 1 means "R/" with no count and gives a single 0 bit; otherwise a 1 bit and the
	    // digits between 'R' and '/' as an unconstrained number, e.g. "R5/..." writes 1 then 5.
	    if (cursor == 1) {
		strm.writeBit (false);
	    } else {
		strm.writeBit (true);
		long rep = Long.parseLong (value.substring (1, cursor));
		ret += coder.encodeUnconstrainedWholeNumber (rep, strm);
	    }
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);
	}
	// Only the text after the first '/' is passed on, so encodeInterval's own indexOf finds the
	// slash between the two interval parts, e.g. "R5/2020-01-01/P1D" hands "2020-01-01/P1D" to row
	// 38.
	return ret + encodeInterval (coder, value.substring (cursor + 1), strm, timeDigits, timeRow - 10, dateRow, dateTimeRow);
     }

     /**
      * Classifies a value when no main row is fixed and writes its row in 1..53 first, so
      * decodeMixed can pick the matching layout. The tests run in order: recurrence, interval or
      * lone duration, date-time, then date versus time; the first that matches decides.
      */
     static int encodeMixed  (PerCoder coder, String value, OutputBitStream strm, int timeDigits)
	throws EncoderException
      {

        // The first character drives the first tests; an empty value throws from charAt and is
        // wrapped by encode.
        char ch = value.charAt (0);
        if (ch == 'R') {
            return encodeMixedInterval (coder, value, strm, timeDigits, true);
        } else if (value.indexOf ('/') > 0 || ch == 'P') {
            return encodeMixedInterval (coder, value, strm, timeDigits, false);
        } else if (value.indexOf ('T') > 0) {
            int ret;
            try {
                ret = coder.encodeConstrainedWholeNumber (33, 1, 53, strm);
            } catch (Exception e) {
                throw EncoderException.wrapException (e);
            }
            return ret +  encodeDateTimeType (coder, value, strm, timeDigits);
        } else {
            int i;
            // A leading sign marks an expanded year, so the value is pushed onto the date side by
            // acting as if four digits were seen.
            if (ch == '+' || ch == '-') {
                i = 4;
            } else {
                // Counts leading digits: "12:30" stops at 2 and is a time, "2020-05" reaches 4 and
                // "123456" 6, both dates, and "19C" has only 2 but its 'C' makes it a century,
                // i.e. a date.
                for (i = 0; i < value.length () && Character.isDigit (value.charAt (i)); i++)
                ;
            }
            if (i < 4 && value.indexOf ('C') < 0) { // fewer than four leading digits and not a century: a time
                // restricted is false because this row is the top-level one that decodeMixed reads
                // in 1..53; a top-level time then writes its fraction digit count only for rows 24
                // and up.
                return encodeTimeType (coder, value, strm, timeDigits, false);
            } else {
                return  encodeDateType (coder, value, strm, false);
            }
        }
      }


     /**
      * Chooses an interval row 34–43 from the shapes of the two parts, adds 10 for a recurrence,
      * writes row and optional count through encodeMixedIntervalHead, then encodes each part with
      * its own self-describing date, time or date-time row. The parts are written in the order the
      * row implies, because decodeMixedInterval reads them back in that order.
      */
     static int encodeMixedInterval  (PerCoder coder, String value, OutputBitStream strm, int timeDigits, boolean recurrent)
	throws EncoderException
     {
	int ret = 0;
        int timeRow = 0;
        int rowOffset = 0;
        int slashPos = 0;
        int startPos = 0;
        // reps stays -1 for a non-recurrent value, which tells encodeMixedIntervalHead to write no
        // recurrence bit; 0 stands for "R/" with no count.
        long reps = -1;

        // For "R3/..." slashPos is 2, reps 3 and parsing resumes at index 3; for "R/..." slashPos
        // is 1, reps 0 and parsing resumes at index 2.
        if (recurrent) {
            rowOffset = 10;
            slashPos = value.indexOf ('/');
            if (slashPos > 1) {
                reps = Long.parseLong (value.substring (1, slashPos));
            } else {
                reps = 0;
            }
            startPos = slashPos + 1;
        }

        // a '/' after the recurrence part separates the two interval parts
        slashPos = value.indexOf ('/', startPos);
        // With a second part present: a leading 'P' makes the first part a duration (rows 41–43,
        // chosen by the second part's shape); otherwise a 'P' later in the value makes the second
        // part a duration (rows 38–40); otherwise both parts are points (rows 34–36).
        if (slashPos > 0) {
            String v1 = value.substring (startPos, slashPos);
            String v2 = value.substring (slashPos + 1);



            // Example: "P2D/2020-01-05" has no 'T' in its second part and four leading digits, so
            // isTimeType is false and row 41 is chosen, followed by the duration and a restricted
            // date row.
            if(value.charAt (startPos) == 'P'){
                if (v2.indexOf ('T') > 0) {
                    timeRow = 43;
                    ret =  encodeMixedIntervalHead (coder, strm, timeRow + rowOffset, reps);
                    ret += encodeDurationInterval (coder, v1, strm);
                    return ret + encodeDateTimeType (coder, v2, strm, timeDigits);
                } else if (isTimeType (v2)) {
                    timeRow = 42;
                    ret =  encodeMixedIntervalHead (coder, strm, timeRow + rowOffset, reps);
                    ret += encodeDurationInterval (coder, v1, strm);
                    return  ret + encodeTimeType (coder, v2, strm, timeDigits, true);
                } else {
                    timeRow = 41;
                    ret =  encodeMixedIntervalHead (coder, strm, timeRow + rowOffset, reps);
                    ret += encodeDurationInterval (coder, v1, strm);
                    return  ret + encodeDateType (coder, v2, strm, true);
                }
            }

            //Second part is duration
            if (value.indexOf ('P') > 0) {
                    if (v1.indexOf ('T') > 0) {
                        timeRow = 40;
                        ret =  encodeMixedIntervalHead (coder, strm, timeRow + rowOffset, reps);
                        ret +=  encodeDateTimeType (coder, v1, strm, timeDigits);
                        return ret + encodeDurationInterval (coder, v2, strm);
                    } else if (isTimeType (v1)) {
                        timeRow = 39;
                        ret =  encodeMixedIntervalHead (coder, strm, timeRow + rowOffset, reps);
                        ret += encodeTimeType (coder, v1, strm, timeDigits, true);
                        return ret +  encodeDurationInterval (coder, v2, strm);
                    } else {
                        timeRow = 38;
                        ret =  encodeMixedIntervalHead (coder, strm, timeRow + rowOffset, reps);
                        ret += encodeDateType (coder, v1, strm, true);
                        return ret +  encodeDurationInterval (coder, v2, strm);
                    }

            }
            // Two points with times: the end point flag is raised so the start's time difference
            // is saved and reused by an end point without one, e.g. "10:00+02/12:00" encodes the
            // second time as row 20 with the saved +02. The finally block clears the flag even
            // when a part fails to encode.
            if (v1.indexOf ('T') > 0) {
                coder.setIntervalEndPoint (1);
                try {
                    timeRow = 36;
                    ret =  encodeMixedIntervalHead (coder, strm, timeRow + rowOffset, reps);
                    ret += encodeDateTimeType (coder, v1, strm, timeDigits);
                    ret +=  encodeDateTimeType (coder, v2, strm, timeDigits);
                } finally {
                    coder.setIntervalEndPoint (0);
                }
            } else if (isTimeType (v1)) {
                coder.setIntervalEndPoint (1);
                try {
                    timeRow = 35;
                    ret =  encodeMixedIntervalHead (coder, strm, timeRow + rowOffset, reps);
                    ret +=  encodeTimeType (coder, v1, strm, timeDigits, true);
                    ret +=  encodeTimeType (coder, v2, strm, timeDigits, true);
                } finally {
                    coder.setIntervalEndPoint (0);
                }
            } else {
                // Two dates carry no time difference, so row 34 needs no end point state.
                timeRow = 34;
                ret =  encodeMixedIntervalHead (coder, strm, timeRow + rowOffset, reps);
                ret += encodeDateType (coder, v1, strm, true);
                ret +=  encodeDateType (coder, v2, strm, true);
            }
        } else {
            // Without a second part only a bare duration is valid: row 37, or 47 for a recurrence.
            // On the recurrent path encodeRecInterval parses and writes the "R[n]/" prefix itself,
            // so encodeMixedIntervalHead is not used there; any other value without a separating
            // '/' ends in the _bad_time error below.
            if(value.charAt (startPos) == 'P'){
                timeRow = 37 + rowOffset;
                try {
                    assert (timeRow >= 1  && timeRow <= 53);
                    ret =  coder.encodeConstrainedWholeNumber (timeRow, 1, 53, strm);
                } catch (Exception e) {
                    throw  EncoderException.wrapException(e);
                }
                if (recurrent) {
                    return ret + encodeRecInterval (coder, value, strm, timeDigits, timeRow, 0, 0);
                } else {
                    return ret + encodeInterval (coder, value, strm, timeDigits, timeRow, 0, 0);
                }
            }
            throw new  EncoderException (ExceptionDescriptor._bad_time, (String) null);
        }
        return ret;

     }

     /**
      * Writes the interval row in 1..53 and, when reps is 0 or more, a presence bit plus the count
      * if it is nonzero; this is the bit layout encodeRecInterval writes and decodeRecurrence
      * reads. Returns the bits written, with ++ret counting the presence bit.
      */
     static int encodeMixedIntervalHead  (PerCoder coder, OutputBitStream strm, int timeRow, long reps)
	throws EncoderException
     {
        int ret = 0;
	try {
	    assert (timeRow >= 1  && timeRow <= 53);
	    ret =  coder.encodeConstrainedWholeNumber (timeRow, 1, 53, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);
	}
        if (reps >= 0) {
            ++ret;
            try {
                if (reps == 0) {
                    strm.writeBit (false);
                } else {
                    strm.writeBit (true);
                    ret += coder.encodeUnconstrainedWholeNumber (reps, strm);
                }
            } catch (Exception e) {
                throw  EncoderException.wrapException(e);
            }
        }
        return ret;
     }

     /**
      * Splits at the first 'T' and encodes each side with its own restricted row, so
      * decodeDateTimeType can read both parts without metadata.
      */
     static int encodeDateTimeType (PerCoder coder, String value, OutputBitStream strm, int timeDigits)
	throws EncoderException
     {
	int i = value.indexOf ('T');
	int ret;
	ret = encodeDateType (coder, value.substring (0, i), strm, true);
	return ret + encodeTimeType (coder, value.substring (i + 1), strm, timeDigits, true);
     }

     /**
      * Derives the date row from the string's shape, writes it, then encodes the value through
      * encodeDate1_14. restricted selects the 1..14 range used inside date-times and intervals
      * instead of the top-level 1..53. Odd rows are four-digit years; even rows are the expanded
      * forms marked by a sign or by more than four year digits.
      */
     static int encodeDateType (PerCoder coder, String value, OutputBitStream strm, boolean restricted)
 	throws EncoderException
      {
	 int timeRow = 1;
	 int i = 0;
	 int len;
	 char ch = value.charAt (0);
	 boolean expExt = false;
	 int digits = 0;
         int minRow = 1;
	 int maxRow = restricted ? 14 : 53;
         int ret;

	 if (ch == '+' || ch == '-') {
	     expExt = true;
	     ++i;
	 }

	 len = value.length ();
	 while (i < len && Character.isDigit (value.charAt (i))) {
	     ++i;
	     ++digits;
	 }
	 // More than four year digits means an expanded year even without a sign, e.g. "12345" becomes
	 // row 4.
	 if (digits > 4)
	     expExt = true;
	 // The character after the year digits decides: end of string (year, 3 or 4), 'C' (century, 1
	 // or 2), or '-' followed by the rest of the date.
	 if (i == len) {
	     if (expExt)
		 timeRow = 4;
	     else
		 timeRow = 3;
	 } else if (value.charAt (i) == 'C') {
	     if (expExt)
		 timeRow = 2;
	     else
		 timeRow = 1;
	 } else if (value.charAt (i) == '-') {
	     ++i;
	     if (len == i)
		 throw new EncoderException (ExceptionDescriptor._bad_time, (String) null, "Unexpected end of value");
	     if (value.charAt (i) == 'W') {
		 // len - i counts the characters from 'W': "2020-W05" leaves 3 (week, 11 or 12),
		 // "2020-W05-3" leaves 5 (week and weekday, 13 or 14); any other length is rejected.
		 if (len - i == 3) {
		     if (expExt)
			 timeRow = 12;
		     else
			 timeRow = 11;
		 } else if (len - i == 5) {
		     if (expExt)
			 timeRow = 14;
		     else
			 timeRow = 13;
		 } else
		     throw new EncoderException (ExceptionDescriptor._bad_time, (String) null);
	     } else {
		 // A further '-' means year-month-day (7 or 8); otherwise the length after the hyphen
		 // tells "05" (month, 5 or 6) from "123" (day of year, 9 or 10), and other lengths are
		 // rejected.
		 int ind = value.indexOf ('-', i);
		 if (ind > 0) {
		     if (expExt)
			 timeRow = 8;
		     else
			 timeRow = 7;
		 } else {
		     if ( len - i == 2) {
			 if (expExt)
			     timeRow = 6;
			 else
			     timeRow = 5;
		     } else if (len - i == 3){
			 if (expExt)
			     timeRow = 10;
			 else
			     timeRow = 9;
		     } else
			 throw new EncoderException (ExceptionDescriptor._bad_time, (String) null);
		 }
	     }
	 }

	 try {
	     assert (timeRow >= minRow && timeRow <= maxRow);
	     // The assert only guards the range when assertions are enabled; the row is written either
	     // way before the date fields.
	     ret = (coder).encodeConstrainedWholeNumber (timeRow, minRow, maxRow, strm);
	 } catch (Exception e) {
	     throw  EncoderException.wrapException(e);
	 }
	 return ret + encodeDate1_14 (coder, value, strm, timeRow);
     }

     /**
      * Derives the time row 15–32 from fixed character positions, writes it together with the
      * fraction digit count, then encodes the fields through encodeTime15_32. The offsets assume
      * two-digit fields: index 2 holds the hours/minutes colon, index 5 the minutes/seconds colon
      * and index 8 the character after the seconds.
      */
     static int encodeTimeType (PerCoder coder, String value, OutputBitStream strm, int timeDigits, boolean restricted)
	throws EncoderException
     {
	 int timeRow;
	 int len = value.length ();
	 char ch;
	 int n;
	 int j;
	 char timeFormat = 'N';
	 int ret;

	 // j is the index of the decimal separator, '.' first, else ','; without one timeFormat stays
	 // 'N' and no fraction row can be chosen.
	 n = value.indexOf ('.');
	 if (n > 0) {
	     j = n;
	 } else {
	     j = value.indexOf (',');
	 }
	 if (j > 0) {
	     // The suffix after the fraction sets its kind: a '+' or '-' is a time difference (D), a
	     // final 'Z' is UTC (Z), anything else local (F). With no configured digit count, the
	     // count is the characters between separator and suffix: "10:30.25+01" gives j 5, n 8 and
	     // 2 digits; "10.5Z" gives len 5, j 2 and 1 digit.
	     n = value.indexOf ('+');
	     if (n <= 0)
		 n = value.indexOf ('-');
	     if   (n > 0) { //Time difference is used
		timeFormat = 'D';
		if (timeDigits == 0)
		    timeDigits = n - j - 1;
	     } else if (value.charAt (len - 1) == 'Z') {//UTC is used
		 timeFormat = 'Z';
		 if (timeDigits == 0)
		     timeDigits = len - j - 2;
	     }  else {
		 if (coder.getIntervalEndPoint () == 2)
		     timeFormat = 'D'; // end point of an interval: encoded as having a time difference
		 else
		     timeFormat = 'F'; // Local Time without time difference
		 if (timeDigits == 0) {
		     timeDigits = len - j  - 1;
		 }
	     }
	 }

	 // Row 15 (hours only) is the default; e.g. "10" stays 15, "10Z" is 16, "10+01" 17, "10:30"
	 // 18, "10:30:15Z" 22 and "10:30:15.5+01" 32.
	 timeRow = 15;
	 if (len > 2) {
	    ch = value.charAt (2);
	    if (ch == ':') {
	     if (len > 5) {
		 ch = value.charAt (5);
		 if (ch == ':') {
		     if (len > 8) {
			 ch = value.charAt (8);
			 if (ch == 'Z') {
			     timeRow = 22;
			 } else if (ch == '+' || ch == '-') {
			     timeRow = 23;
			 } else if (ch == '.' || ch == ',') {
			     switch (timeFormat) {
			     case 'D':
				 timeRow = 32;
				 break;
			     case 'F':
				 timeRow = 30;
				 break;
			    case 'Z':
				timeRow = 31;
				break;
			     }
			 }
		     } else {
			 // A bare hh:mm:ss on end point 2 takes row 23 so encodeTimeOfDayAndDiff writes the
			 // start's saved difference; rows 20 and 17 further down do the same for hh:mm and hh.
			 if (coder.getIntervalEndPoint () == 2)
			     timeRow = 23;
			 else
			     timeRow = 21;
		     }
		 } else if (ch == 'Z') {
		     timeRow = 19;
		 } else if (ch == '+' || ch == '-') {
		     timeRow = 20;
		 } else if (ch == '.' || ch == ',') {
			 switch (timeFormat) {
			 case 'D':
			     timeRow = 29;
			     break;
			 case 'F':
			     timeRow = 27;
			     break;
			case 'Z':
			    timeRow = 28;
			    break;
			 }
		}
	     } else {
		 if (coder.getIntervalEndPoint () == 2)
		     timeRow = 20;
		 else
		     timeRow = 18;
	     }
	 } else if (ch == 'Z') {
	     timeRow = 16;
	 } else if (ch == '+' || ch == '-') {
	     timeRow = 17;
	 } else if (ch == '.' || ch == ',') {
	     switch (timeFormat) {
	     case 'D':
		 timeRow = 26;
		 break;
	     case 'F':
		 timeRow = 24;
		 break;
	    case 'Z':
		timeRow = 25;
		break;
	     }
	 }
	} else if (coder.getIntervalEndPoint () == 2)
	    timeRow = 17;


	 // Restricted: a presence bit for the digit count (semi-constrained from 1 when set), then the
	 // row lowered by 14 into 1..18, exactly what decodeTimeType reads. Unrestricted: the row in
	 // 1..53, then the digit count only for fraction rows 24 and up, as decodeMixed expects.
	 try {
	     if (restricted) {
		 ret = 1;
		 if (timeDigits > 0) {
		     strm.writeBit (true);
		     ret += coder.encodeSemiconstrainedWholeNumber (timeDigits, 1, strm);
		 } else {
		     strm.writeBit (false);
		 }
		 assert (timeRow >= 15  && timeRow <= 32);
		 ret += coder.encodeConstrainedWholeNumber (timeRow - 14, 1, 18, strm);
	     } else  {
		 assert (timeRow >= 1  && timeRow <= 53);
		 ret = coder.encodeConstrainedWholeNumber (timeRow, 1, 53, strm);
		 if (timeDigits > 0 && timeRow >= 24)
		     ret +=  coder.encodeSemiconstrainedWholeNumber (timeDigits, 1, strm);
	      }
	 } catch (Exception e) {
	     throw  EncoderException.wrapException(e);
	 }
	 // The derived digit count is passed on because the diff-and-fraction helpers use it to find
	 // where the fraction ends.
	 return ret + encodeTime15_32 (coder, value, strm, timeDigits, timeRow);

     }

   /**
    * Reads the first two characters as the century, e.g. "19C" gives 19, encoded in 0..99 after
    * the range check.
    */
   static int encodeCentury (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int c = Integer.parseInt (value.substring (0,2));

	try {
	    validateComponent (c, 0, 99, "century");
	    return coder.encodeConstrainedWholeNumber (c, 0, 99, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);
	}
    }

    /**
     * Strips a leading '+' only; a '-' stays and parses as a negative number. The digits before
     * 'C' go out unconstrained.
     */
    static int encodeAnyCentury (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int cursor = 0;
	if (value.charAt (0) == '+')
	    cursor = 1;
	long c = Long.parseLong (value.substring (cursor, value.indexOf ('C')));
	try {
	    return coder.encodeUnconstrainedWholeNumber (c, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);
	}
    }

    /**
     * A selector in 0..3 picks a window: 0 for 2005–2020, 1 for 2021–2276, 2 for 1749–2004, 3 for
     * any other year sent unconstrained. E.g. 2010 is selector 0 then 2010 in 2005..2020; 1500 is
     * selector 3 then 1500; decodeYear reverses this.
     */
    static int encodeYear (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int y = Integer.parseInt (value);
	try {
	    if (y > 2004 && y < 2021) {
		return coder.encodeConstrainedWholeNumber (0, 0, 3, strm) +
		    coder.encodeConstrainedWholeNumber (y, 2005, 2020, strm);
	    } else if (y > 2020 && y < 2277) {
		return coder.encodeConstrainedWholeNumber (1, 0, 3, strm) +
		    coder.encodeConstrainedWholeNumber(y, 2021, 2276, strm);
	    } else if (y > 1748 && y < 2005) {
		return coder.encodeConstrainedWholeNumber (2, 0, 3, strm) +
		    coder.encodeConstrainedWholeNumber(y, 1749, 2004, strm);
	    } else {
		return coder.encodeConstrainedWholeNumber (3, 0, 3, strm) +
		    coder.encodeUnconstrainedWholeNumber(y, strm);
	    }
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }

    /**
     * Expanded year: a '+' is stripped, a '-' kept as the sign, and the value goes out
     * unconstrained; decodeAnyYear writes the sign back.
     */
    static int encodeAnyYear (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int cursor = 0;
	if (value.charAt (0) == '+')
	    cursor = 1;
	long y = Long.parseLong (value.substring (cursor));
	try {
	    return coder.encodeUnconstrainedWholeNumber (y, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }


    /**
     * Splits at the first '-': "2020-05" gives year "2020" and month 5. The month is range-checked
     * before any bit of the year is written, so a bad month writes nothing.
     */
    static int encodeYearMonth (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i = value.indexOf ('-');
	int m = Integer.parseInt (value.substring (i + 1));
	try {
	    validateComponent (m, 1, 12, "month");
	    i = encodeYear (coder, value.substring (0, i), strm);
	    return  i + coder.encodeConstrainedWholeNumber (m, 1, 12, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }

    /**
     * Searches for '-' from index 1 so a leading minus sign of the year is not taken as the
     * separator, e.g. "-0500-03" splits into "-0500" and 3.
     */
    static int encodeAnyYearMonth (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i = value.indexOf ('-', 1);
	int m = Integer.parseInt (value.substring (i + 1));
	try {
	    validateComponent (m, 1, 12, "month");
	    i = encodeAnyYear (coder, value.substring (0, i), strm);
	    return i + coder.encodeConstrainedWholeNumber (m, 1, 12, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);
	}
    }


    /**
     * Peels off the day after the last '-' and sends the rest through encodeYearMonth:
     * "2020-05-17" gives day 17 and "2020-05". Days are only checked against 1..31 here; month
     * lengths are checked by validateDate when constraints are on.
     */
    static int encodeDate (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i = value.lastIndexOf ('-');
	int d =  Integer.parseInt (value.substring (i + 1));
	try {
	    validateComponent (d, 1, 31, "mday");
	    i =  encodeYearMonth (coder, value.substring (0, i), strm);
	    return i + coder.encodeConstrainedWholeNumber (d, 1, 31, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);
	}
    }

    /**
     * Same split as encodeDate with the expanded year-month; lastIndexOf is not confused by a
     * leading sign.
     */
    static int encodeAnyDate (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i = value.lastIndexOf ('-');
	int d =  Integer.parseInt (value.substring (i + 1));
	try {
	    validateComponent (d, 1, 31, "mday");
	    i =  encodeAnyYearMonth (coder, value.substring (0, i), strm);
	    return i + coder.encodeConstrainedWholeNumber (d, 1, 31, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }

    /**
     * The day of year follows the first '-' and must lie in 1..366, e.g. "2020-123" gives 123
     * after the year.
     */
    static int  encodeYearDay (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i =   value.indexOf ('-');
	int d = Integer.parseInt (value.substring (i + 1));
	try {
	    validateComponent (d, 1, 366, "day");
	    i = encodeYear (coder, value.substring (0, i), strm);
	    return i + coder.encodeConstrainedWholeNumber (d, 1, 366, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }
    /**
     * Expanded variant of encodeYearDay; the search starts at index 1 so a leading '-' sign is
     * skipped.
     */
    static int  encodeAnyYearDay (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i =   value.indexOf ('-', 1);
	int d = Integer.parseInt (value.substring (i + 1));
	try {
	    validateComponent (d, 1, 366, "day");
	    i = encodeAnyYear (coder, value.substring (0, i), strm);
	    return i + coder.encodeConstrainedWholeNumber (d, 1, 366, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);
	}
    }

    /**
     * i + 2 skips both the '-' and the 'W': "2020-W05" parses "05" as week 5, written after the
     * year.
     */
    static int encodeYearWeek (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i =   value.indexOf ('-');
	int w = Integer.parseInt (value.substring (i + 2));
	try {
	    validateComponent (w, 1, 53, "week");
	    i = encodeYear (coder, value.substring (0, i), strm);
	    return i + coder.encodeConstrainedWholeNumber (w, 1, 53, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }

    /**
     * Expanded variant of encodeYearWeek; the search from index 1 skips a leading sign.
     */
    static int encodeAnyYearWeek (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i =   value.indexOf ('-', 1);
	int w = Integer.parseInt (value.substring (i + 2));
	try {
	    validateComponent (w, 1, 53, "week");
	    i = encodeAnyYear (coder, value.substring (0, i), strm);
	    return i + coder.encodeConstrainedWholeNumber (w, 1, 53, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }

    /**
     * Peels the weekday after the last '-' and hands "2020-W05" to encodeYearWeek, so year, week
     * and weekday are written in that order.
     */
    static int encodeYearWeekDay (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i =   value.lastIndexOf ('-');
	int WD = Integer.parseInt (value.substring (i + 1));
	try {
	    validateComponent (WD, 1, 7, "wday");
	    i = encodeYearWeek (coder, value.substring (0, i), strm);
	    return i + coder.encodeConstrainedWholeNumber (WD, 1, 7, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }

    /**
     * Expanded variant; lastIndexOf finds the weekday hyphen even when the year has a leading '-'.
     */
    static int encodeAnyYearWeekDay (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i =   value.lastIndexOf ('-');
	int WD = Integer.parseInt (value.substring (i + 1));
	try {
	    validateComponent (WD, 1, 7, "wday");
	    i = encodeAnyYearWeek (coder, value.substring (0, i), strm);
	    return i + (coder).encodeConstrainedWholeNumber (WD, 1, 7, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }

    /**
     * Always reads the first two characters, so every time layout must start with two-digit hours;
     * 24 passes the range check here.
     */
    static int encodeHours (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int i = Integer.parseInt (value.substring (0,2));
	try {
	    validateComponent (i, 0, 24, "hours");
	    return coder.encodeConstrainedWholeNumber (i, 0, 24, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);
	}
    }

     /**
      * Writes a minutes-present bit, a sign (0 for '+', 1 otherwise), hours in 0..15 and, only
      * when minutes are nonzero, minutes in 1..59. value is the text after the time, such as
      * "+05:30" or "-03"; "+01:00" is written like "+01", since zero minutes are not sent.
      */
     static int encodeTimeDifference (PerCoder coder, String value, OutputBitStream strm)
	 throws EncoderException
     {
	 int hoursSign = 0;
	 int hours = 0;
	 int minutes = 0;
	 int cursor;
	 int endPoint = (coder).getIntervalEndPoint ();
	 if (value.length () == 0) {
	     // an interval end point without a time difference takes the one of the start point
	     if (endPoint != 2)
		 throw new EncoderException (ExceptionDescriptor._bad_time, (String) null, "TimeDifference is absent");
	     hoursSign  = (coder).getSign ();
	     hours = (coder).getHours ();
	     minutes = (coder).getMinutes ();
	 } else {
	     // Any first character other than '+' counts as negative. Without a colon the whole rest
	     // is the hours, e.g. "-03" gives sign 1 and hours 3; "+05:30" gives hours 5 and minutes
	     // 30.
	     hoursSign = (value.charAt (0) == '+') ? 0 : 1;

	     cursor =  value.indexOf (':');
	     if (cursor < 0) {
		 hours = Integer.parseInt (value.substring (1));
	     } else {
		 hours = Integer.parseInt (value.substring (1, cursor));
		 minutes = Integer.parseInt (value.substring (cursor + 1));
	     }
	     // On the start point the difference is saved in the coder and the flag moves to 2, so the
	     // following end point can leave its own out.
	     if (endPoint == 1) {
		 (coder).setSign (hoursSign);
		 (coder).setHours (hours);
		 (coder).setMinutes (minutes );
		 (coder).setIntervalEndPoint (2);
	     }
	 }

	try {
	    int ret = 0;
	    if (minutes > 0)
		strm.writeBit (true);
	    else
		strm.writeBit (false);

	    // Counts the minutes-present bit written just above.
	    ret++;
	    ret += (coder).encodeConstrainedWholeNumber (hoursSign, 0, 1, strm);
	    validateComponent (hours, 0, 15, "diffhours");
	    ret += (coder).encodeConstrainedWholeNumber (hours, 0, 15, strm);
	    if (minutes > 0) {
		validateComponent (minutes, 1, 59, "diffminutes");
		ret +=  (coder).encodeConstrainedWholeNumber (minutes, 1, 59, strm);
	    }
	    return ret;
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);
	}
    }

     /**
      * The difference follows the two hour digits, e.g. "10+01" encodes 10 then +01.
      */
     static int encodeHoursAndDiff (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	return  encodeHours (coder, value, strm) +
	    encodeTimeDifference (coder, value.substring (2), strm);
    }

     /**
      * Characters 3–4 are the minutes of "hh:mm"; hours are written first, then minutes in 0..59,
      * the order decodeMinutes reads.
      */
     static int encodeMinutes (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int m = Integer.parseInt (value.substring (3, 5));
	int ret = encodeHours (coder, value, strm);
	try {
	    validateComponent (m, 0, 59, "minutes");
	    return ret + coder.encodeConstrainedWholeNumber (m, 0, 59, strm);
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }

    /**
     * The difference starts at index 5, right after "hh:mm".
     */
    static int encodeMinutesAndDiff (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	return  encodeMinutes (coder, value, strm) +
	    encodeTimeDifference (coder, value.substring (5), strm);
    }


    /**
     * Seconds come from characters 6–7 of "hh:mm:ss" and are encoded in 0..60 after hours and
     * minutes.
     */
    static int encodeTimeOfDay (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int ret = encodeMinutes (coder, value, strm);
	int s = Integer.parseInt (value.substring (6, 8));
	try {
	    validateComponent (s, 0, 60, "seconds");
	    ret += coder.encodeConstrainedWholeNumber (s, 0, 60, strm);
	    return ret;
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);

	}
    }

    /**
     * The difference starts at index 8, right after "hh:mm:ss".
     */
    static int encodeTimeOfDayAndDiff (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	return  encodeTimeOfDay (coder, value, strm) +
	    encodeTimeDifference (coder, value.substring (8), strm);
    }

     /**
      * The fraction digits start at index 3, after "hh" and the separator, so "10.5" encodes hours
      * 10 and fraction 5.
      */
     static int encodeHoursAndFraction (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	return encodeHours (coder, value, strm) +
	    encodeFraction (coder, value.substring (3), strm);
    }

     /**
      * The trailing 'Z' is cut off and not encoded; row 25 tells the decoder to add it back.
      */
     static int encodeHoursUTCAndFraction (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	return encodeHours (coder, value, strm) +
	    encodeFraction (coder, value.substring (3, value.indexOf ('Z')), strm);
    }

    /**
     * The fraction is parsed as an integer, so leading zeros are lost: "05" and "5" both encode 5,
     * and the decoder restores them by padding to timeDigits. A value above 999 takes
     * encodeNumber's unconstrained escape.
     */
    static int encodeFraction (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	int f = Integer.parseInt (value);
	return encodeNumber  (coder, f, 0, 999, strm);
    }

     /**
      * The fraction is exactly timeDigits characters long: for "10.25+01" with 2 digits, startInd
      * is 5 and splits "25" from "+01".
      */
     static int encodeHoursAndDiffAndFraction (PerCoder coder, String value, OutputBitStream strm, int timeDigits)
	throws EncoderException
    {
	int startInd = 3 + timeDigits;
	return encodeHours (coder, value, strm) +
	       encodeFraction (coder, value.substring (3, startInd), strm) +
	    encodeTimeDifference (coder, value.substring (startInd), strm);
    }

     static int encodeMinutesAndFraction (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	return encodeMinutes (coder, value, strm) +
	    encodeFraction (coder, value.substring (6), strm);
    }

     static int encodeMinutesUTCAndFraction (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	return encodeMinutes (coder, value, strm) +
	    encodeFraction (coder, value.substring (6, value.indexOf ('Z')), strm);
    }

     /**
      * Same split after "hh:mm.", e.g. "10:30.5-02" with 1 digit gives fraction "5" and difference
      * "-02".
      */
     static int encodeMinutesAndDiffAndFraction (PerCoder coder, String value, OutputBitStream strm, int timeDigits)
	throws EncoderException
    {
	int startInd = 6 + timeDigits;
	return encodeMinutes (coder, value, strm) +
	       encodeFraction (coder, value.substring (6, startInd), strm) +
	    encodeTimeDifference (coder, value.substring (startInd), strm);
    }

    /**
     * The fraction starts at index 9, after "hh:mm:ss" and the separator.
     */
    static int encodeTimeOfDayAndFraction (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	return encodeTimeOfDay (coder, value, strm) +
	    encodeFraction (coder, value.substring (9), strm);
    }

    static int encodeTimeOfDayUTCAndFraction (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	return encodeTimeOfDay (coder, value, strm) +
	    encodeFraction (coder, value.substring (9, value.indexOf ('Z')), strm);
    }

    /**
     * startInd marks where the timeDigits fraction characters end and the difference begins,
     * counted from index 9.
     */
    static int encodeTimeOfDayAndDiffAndFraction (PerCoder coder, String value, OutputBitStream strm, int timeDigits)
	throws EncoderException
    {
	int startInd = 9 + timeDigits;
	return encodeTimeOfDay (coder, value, strm) +
	       encodeFraction (coder, value.substring (9, startInd), strm) +
	    encodeTimeDifference (coder, value.substring (startInd), strm);
    }

     /**
      * Fixed-layout date-time: split at 'T' and encode both sides with the metadata's dateRow and
      * timeRow, writing no row numbers.
      */
     static int encodeDateTime (PerCoder coder, String value, OutputBitStream strm, int timeDigits, int dateRow, int timeRow)
	throws EncoderException
    {
	int i = value.indexOf ('T');
	int ret;
	ret =  encodeDate1_14 (coder, value.substring (0, i), strm, dateRow);
	return ret + encodeTime15_32 (coder, value.substring (i + 1), strm, timeDigits, timeRow);
    }

     /**
      * Encodes a duration as an 8-bit presence mask followed by each present component, in the
      * order years, months, weeks, days, hours, minutes, seconds, fraction. Mask bits: 128 years,
      * 64 months, 32 weeks, 16 days, 8 hours, 4 minutes, 2 seconds, 1 fraction. Each component
      * goes through encodeNumber with a small range and an unconstrained escape for larger values.
      */
     static int encodeDurationInterval (PerCoder coder, String value, OutputBitStream strm)
	throws EncoderException
    {
	ISO8601Duration.Fractional_part f;
	 int years = Integer.MIN_VALUE;
	 int months = Integer.MIN_VALUE;
	 int weeks = Integer.MIN_VALUE;
	 int days = Integer.MIN_VALUE;
	 int hours = Integer.MIN_VALUE;
	 int minutes = Integer.MIN_VALUE;
	 int seconds = Integer.MIN_VALUE;
	 // bit mask of the components present in the encoding
	 int mask = 0;
	 // len starts at 8 to count the mask byte written below.
	 int len = 8;
	ISO8601Duration duration;
	try {
	    duration = new ISO8601Duration ();
	    duration.setValue (value);
	} catch (BadTimeFormatException e) {
	    throw  EncoderException.wrapException (new EncoderException (ExceptionDescriptor._bad_time, (String) null,
								   e.getMessage ()), e);
	}
	weeks = duration.getWeeks ();
	// A week duration sends only its weeks and any fraction; the other components are not read at
	// all.
	if (weeks != Integer.MIN_VALUE) {
	    mask = 32;
	} else {
	    // Walking from seconds up, a zero component is dropped once any smaller component is
	    // present, because decodeDurationInterval rebuilds such a gap as 0. E.g. "P1DT0H30M":
	    // minutes 30 sets 4, hours 0 is dropped, days 1 sets 16, giving mask 20; a zero as the
	    // smallest component, as in "PT0S", is kept.
	    seconds = duration.getSeconds ();
	    if (seconds != Integer.MIN_VALUE)
		mask |= 2;
	    minutes = duration.getMinutes ();
	    if (minutes != Integer.MIN_VALUE) {
		if (minutes == 0 && mask != 0)
		    minutes = Integer.MIN_VALUE;
		else
		    mask |= 4;
	    }
	    hours = duration.getHours ();
	    if (hours != Integer.MIN_VALUE) {
		if (hours == 0 && mask != 0)
		    hours = Integer.MIN_VALUE;
		else
		    mask |= 8;
	    }
	    days = duration.getDays ();
	    if (days != Integer.MIN_VALUE) {
		if (days == 0 && mask != 0)
		    days = Integer.MIN_VALUE;
		else
		    mask |= 16;
	    }
	    months = duration.getMonths ();
	    if (months != Integer.MIN_VALUE) {
		if (months == 0 && mask != 0)
		    months = Integer.MIN_VALUE;
		else
		    mask |= 64;
	    }
	    years = duration.getYears ();
	    if (years != Integer.MIN_VALUE) {
		if (years == 0 && mask != 0)
		    years = Integer.MIN_VALUE;
		else
		    mask |= 128;
	    }
	}
	f = duration.getFractional_part ();
	if (f != null)
	    mask |= 1;
	try {

	    // A fraction with no component to attach to (mask exactly 1) is refused before anything is
	    // written.
	    if (mask == 1)
		throw  new BadTimeFormatException ("orphaned fractional part");
	    else
		strm.write (mask);

	    if (years != Integer.MIN_VALUE)
		len += encodeNumber (coder, years, 0, 31, strm);
	    if (months != Integer.MIN_VALUE)
		len += encodeNumber (coder, months, 0, 15, strm);
	    if (weeks != Integer.MIN_VALUE)
		len += encodeNumber (coder, weeks, 0, 63, strm);
	    if (days != Integer.MIN_VALUE)
		len += encodeNumber (coder, days, 0, 31, strm);
	    if (hours != Integer.MIN_VALUE)
		len += encodeNumber (coder, hours, 0, 31, strm);
	    if (minutes != Integer.MIN_VALUE)
		len += encodeNumber (coder, minutes, 0, 63, strm);
	    if (seconds != Integer.MIN_VALUE)
		len += encodeNumber (coder, seconds, 0, 63, strm);
	    if (f != null) {
		int digits = f.getDigits ();
		len += encodeNumber (coder, digits, 1, 3, strm);
		// The fraction is its digit count in 1..3 then its value, whose lower bound is 1 or 0
		// depending on the coder's compatibility flag; decodeDurationInterval reads the same flag,
		// so both sides must be set alike.
		int min = (coder).getCompatibility (PerCoder.COMPAT_INTERVAL_FRACTION_1_999) ? 1 : 0;
		len += encodeNumber  (coder, f.getValue (), min, 999, strm);
	    }
	    return len;
	} catch (Exception e) {
	     throw  EncoderException.wrapException(e);
	}
    }

    /**
     * Decodes with the metadata's layout, then validates the rebuilt string when constraints are
     * on; a rejected value becomes a _bad_time decoder error.
     */
    public static String decode  (PerCoder coder, InputBitStream strm, TimeInfo info)
	 throws DecoderException
    {
	 try {
	     String ret = decodeTime (coder, strm, info);
	     if (coder.constraintsEnabled ())
		 validateTime (ret);
	     return ret;
	 } catch (BadTimeValueException ex) {
	     throw  DecoderException.wrapException  (new DecoderException (ExceptionDescriptor._bad_time,
									  (String) null,
									  ex.getMessage ()),
									     ex);
	}
    }

    /**
     * Moves the stream past an encoded value by decoding it and dropping the string; validation
     * still runs, so an out-of-range value fails here as in decode.
     */
    public static void skip  (PerCoder coder, InputBitStream strm, TimeInfo info)
	 throws DecoderException
    {
	 try {
	     String ret = decodeTime (coder, strm, info);
	     if (coder.constraintsEnabled ())
		 validateTime (ret);
	 } catch (BadTimeValueException ex) {
	     throw  DecoderException.wrapException  (new DecoderException (ExceptionDescriptor._bad_time,
									  (String) null,
									  ex.getMessage ()),
									     ex);
	}
    }

    /**
     * Mirror of encodeTime: the same metadata and the same row split decide which fields are read,
     * so encoder and decoder must see identical TimeInfo.
     */
    protected static String decodeTime (PerCoder coder, InputBitStream strm, TimeInfo info)
        throws DecoderException
    {
	StringBuilder b = new StringBuilder ();
	TimeSettings settings = info.getTimeSettings ();
	int timeDigits = 0;
	if (settings != null)
	    timeDigits = settings.getTimeDigits ();
	PERTime perSettings = info.getPERTime ();
	int timeRow = 0;
	int dateRow = 0;
	int dateTimeRow = 0;
	if (perSettings != null) {
	    timeRow = perSettings.getMainRow ();
	    dateRow = perSettings.getDateRow ();
	    dateTimeRow = perSettings.getTimeRow ();
	    if (timeDigits == 0)
		timeDigits = perSettings.getFractionalDigits ();
	}
	if (timeRow == 0)
	    decodeMixed (coder, b, strm);
	else if (timeRow <= 14)
	    decodeDate1_14 (coder, b, strm, timeRow);
	else if (timeRow <= 32)
	    decodeTime15_32  (coder, b, strm, timeDigits, timeRow);
	else if (timeRow == 33)
	    decodeDateTime (coder, b, strm, timeDigits, dateRow, dateTimeRow);
	else if (timeRow <= 43)
	    decodeInterval (coder, b, strm, timeDigits, timeRow, dateRow, dateTimeRow);
	else if (timeRow <= 53) {
	    // Rows 44–53: the "R[n]/" prefix is read first, then the plain interval row 10 lower.
	    decodeRecurrence (coder, b, strm);
	    decodeInterval (coder, b, strm, timeDigits, timeRow - 10, dateRow, dateTimeRow);
	} else
	    throw new  DecoderException (ExceptionDescriptor._bad_time,  (String)null, "Unexpected main determining row");
	return b.toString ();
    }

    /**
     * Mirror of encodeDate1_14: appends the date text for a known row and reads no row number.
     */
    static void decodeDate1_14 (PerCoder coder, StringBuilder b, InputBitStream strm, int timeRow)
	throws DecoderException
    {
	switch (timeRow) {
	case 1:
	    decodeCentury (coder, b, strm);
	    break;
	case 2:
	    decodeAnyCentury (coder, b, strm);
	    break;
	case 3:
	    decodeYear (coder, b, strm);
	    break;
	case 4:
	    decodeAnyYear (coder, b, strm);
	    break;
	case 5:
	    decodeYearMonth (coder, b, strm);
	    break;
	case 6:
	    decodeAnyYearMonth (coder, b, strm);
	    break;
	case 7:
	    decodeDate (coder, b, strm);
	    break;
	case 8:
	    decodeAnyDate (coder, b, strm);
	    break;
	case 9:
	    decodeYearDay (coder, b, strm);
	    break;
	case 10:
	    decodeAnyYearDay (coder, b, strm);
	    break;
	case 11:
	    decodeYearWeek (coder, b, strm);
	    break;
	case 12:
	    decodeAnyYearWeek (coder, b, strm);
	    break;
	case 13:
	    decodeYearWeekDay (coder, b, strm);
	    break;
	case 14:
	    decodeAnyYearWeekDay (coder, b, strm);
	    break;
	default:
	    throw new  DecoderException (ExceptionDescriptor._bad_time, (String) null);
	}

    }

    /**
     * 'Z' rows decode the same fields as their local twin and then append 'Z', since the encoder
     * never wrote it.
     */
    static void decodeTime15_32 (PerCoder coder, StringBuilder b, InputBitStream strm, int timeDigits, int timeRow)
	throws DecoderException
    {
	switch (timeRow) {
	case 15:
	    decodeHours  (coder, b, strm);
	    break;
	case 16:
	    decodeHours  (coder, b, strm);
	    b.append ('Z');
	    break;
	case 17:
	    decodeHoursAndDiff  (coder, b, strm);
	    break;
	case 18:
	    decodeMinutes  (coder, b, strm);
	    break;
	case 19:
	    decodeMinutes  (coder, b, strm);
	    b.append ('Z');
	    break;
	case 20:
	    decodeMinutesAndDiff  (coder, b, strm);
	    break;
	case 21:
	    decodeTimeOfDay  (coder, b, strm);
	    break;
	case 22:
	    decodeTimeOfDay  (coder, b, strm);
	    b.append ('Z');
	    break;
	case 23:
	    decodeTimeOfDayAndDiff  (coder, b, strm);
	    break;
	case 24:
	    decodeHoursAndFraction  (coder, b, strm, timeDigits);
	    break;
	case 25:
	    decodeHoursAndFraction  (coder, b, strm, timeDigits);
	    b.append ('Z');
	    break;
	case 26:
	    decodeHoursAndDiffAndFraction (coder, b, strm, timeDigits);
	    break;
	case 27:
	    decodeMinutesAndFraction  (coder, b, strm, timeDigits);
	    break;
	case 28:
	    decodeMinutesAndFraction  (coder, b, strm, timeDigits);
	    b.append ('Z');
	    break;
	case 29:
	    decodeMinutesAndDiffAndFraction  (coder, b, strm, timeDigits);
	    break;
	case 30:
	    decodeTimeOfDayAndFraction  (coder, b, strm, timeDigits);
	    break;
	case 31:
	    decodeTimeOfDayAndFraction  (coder, b, strm, timeDigits);
	    b.append ('Z');
	    break;
	case 32:
	    decodeTimeOfDayAndDiffAndFraction (coder, b, strm, timeDigits);
	    break;
	default:
	    throw new  DecoderException (ExceptionDescriptor._bad_time, (String) null);
	}
    }

     /**
      * Mirror of encodeInterval with '/' appended between the parts; row 37 is a lone duration
      * with no slash. No end point state is kept on this side: whatever difference the encoder
      * wrote for the end point is read back explicitly.
      */
     static void decodeInterval (PerCoder coder, StringBuilder b, InputBitStream strm, int timeDigits, int timeRow, int dateRow, int dateTimeRow)
	throws DecoderException
     {
	switch (timeRow) {
	case 34:
	     decodeDate1_14 (coder, b, strm, dateRow);
	     b.append ('/');
	     decodeDate1_14 (coder, b, strm, dateRow);
	    break;
	case 35:
	     decodeTime15_32  (coder, b, strm, timeDigits, dateTimeRow);
	     b.append ('/');
	     decodeTime15_32 (coder, b, strm, timeDigits, dateTimeRow);
	    break;
	case 36:
	     decodeDateTime (coder, b, strm, timeDigits, dateRow, dateTimeRow);
	     b.append ('/');
	     decodeDateTime (coder, b, strm, timeDigits, dateRow, dateTimeRow);
	    break;
	case 37:
	    decodeDurationInterval (coder, b, strm);
	    break;
	case 38:
	     decodeDate1_14 (coder, b, strm, dateRow);
	     b.append ('/');
	     decodeDurationInterval (coder, b, strm);
	    break;
	case 39:
	     decodeTime15_32  (coder, b, strm, timeDigits, dateTimeRow);
	     b.append ('/');
	     decodeDurationInterval (coder, b, strm);
	    break;
	case 40:
	     decodeDateTime (coder, b, strm, timeDigits, dateRow, dateTimeRow);
	     b.append ('/');
	     decodeDurationInterval (coder, b, strm);
	    break;
	case 41:
	    decodeDurationInterval (coder, b, strm);
	     b.append ('/');
	     decodeDate1_14 (coder, b, strm, dateRow);
	    break;
	case 42:
	    decodeDurationInterval (coder, b, strm);
	     b.append ('/');
	     decodeTime15_32  (coder, b, strm, timeDigits, dateTimeRow);
	    break;
	case 43:
	    decodeDurationInterval (coder, b, strm);
	     b.append ('/');
	     decodeDateTime (coder, b, strm, timeDigits, dateRow, dateTimeRow);
	    break;
	default:
	    throw new DecoderException (ExceptionDescriptor._bad_time, (String) null);
	}
     }

     /**
      * Appends 'R', the count if the presence bit is set, then '/', giving "R/" or e.g. "R5/"; the
      * count is cast to int.
      */
     static void decodeRecurrence (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
     {
	 b.append ('R');
	 try {
	     if (strm.readBit ()) {
		 b.append ((int) coder.decodeUnconstrainedWholeNumber (strm));
	     }
	 } catch (Exception e) {
	     throw DecoderException.wrapException(e);
	 }
	 b.append ('/');
     }

     /**
      * Reads the row written by encodeMixed and dispatches: dates use it directly, times read a
      * fraction digit count for rows 24 and up, row 33 reads a restricted date row and time row,
      * rows 34–43 the interval parts, and 44–53 a recurrence prefix first.
      */
     static void decodeMixed  (PerCoder coder, StringBuilder b, InputBitStream strm)

	throws DecoderException
      {

	int timeRow;
	int timeDigits;
	try {
	    timeRow =  (int) coder.decodeConstrainedWholeNumber (strm, 1, 53);
	    timeDigits = 0;
	    if (timeRow <= 14) {
		decodeDate1_14 (coder, b, strm, timeRow);
	    } else if (timeRow <= 32) {
		if (timeRow >= 24)
		    timeDigits = (int) coder.decodeSemiconstrainedWholeNumber (strm, 1);
		decodeTime15_32 (coder, b, strm, timeDigits, timeRow);
	    } else if (timeRow ==  33) {
		decodeDateTimeType (coder, b, strm);
	    } else if (timeRow <= 43) {
		decodeMixedInterval (coder, b, strm, timeRow);
	    } else if (timeRow <= 53) {
		decodeRecurrence (coder, b, strm);
		decodeMixedInterval (coder, b, strm, timeRow - 10);
	    }  else
		throw new DecoderException (ExceptionDescriptor._bad_time, (String) null,  timeRow);

	} catch (Exception e) {
	    throw  DecoderException.wrapException(e);
	}
     }

     /**
      * Mirror of encodeDateTimeType: restricted date, 'T', then restricted time.
      */
     static void decodeDateTimeType (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	decodeDateType (coder, b, strm);
	b.append ('T');
	decodeTimeType (coder, b, strm);
    }

     static void decodeDateType (PerCoder coder, StringBuilder b, InputBitStream strm)
 	throws DecoderException
      {
	int timeRow;
        try {
	    // Date rows inside date-times and intervals are read in 1..14, the range encodeDateType
	    // uses when restricted.
	    timeRow = (int) coder.decodeConstrainedWholeNumber (strm, 1, 14);
	    decodeDate1_14 (coder, b, strm, timeRow);
	} catch (Exception e) {
	    throw  DecoderException.wrapException(e);
	 }
      }

     /**
      * Reads the optional digit count, then the row in 1..18, adding 14 back to reach rows 15–32.
      * With no count timeDigits is 0, and a fraction is then appended without padding.
      */
     static void decodeTimeType (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
     {
	int timeRow;
        int timeDigits = 0;
	try {
	    if (strm.readBit ())
		timeDigits = (int) coder.decodeSemiconstrainedWholeNumber (strm, 1);
	    timeRow =  (int) coder.decodeConstrainedWholeNumber (strm, 1, 18);
	    decodeTime15_32 (coder, b, strm, timeDigits,  timeRow + 14);
	} catch (Exception e) {
	    throw  DecoderException.wrapException(e);
	}
     }

     /**
      * Mirror of encodeMixedInterval's part order. Because the encoder copied the start's
      * difference into the end point, "10:00+02/12:00" comes back as "10:00+02/12:00+02".
      */
     static void decodeMixedInterval  (PerCoder coder, StringBuilder b, InputBitStream strm, int timeRow)
	throws DecoderException
     {
	switch (timeRow) {
	case 34:
	    decodeDateType (coder, b, strm);
	    b.append ('/');
	    decodeDateType (coder, b, strm);
	    break;
	case 35:
	    decodeTimeType  (coder, b, strm);
	    b.append ('/');
	    decodeTimeType(coder, b, strm);
	    break;
	case 36:
	     decodeDateTimeType(coder, b, strm);
	    b.append ('/');
	    decodeDateTimeType(coder, b, strm);
	    break;
	case 37:
	    decodeDurationInterval (coder, b, strm);
	    break;
	case 38:
	    decodeDateType (coder, b, strm);
	    b.append ('/');
	    decodeDurationInterval (coder, b, strm);
	    break;
	case 39:
	     decodeTimeType  (coder, b, strm);
	    b.append ('/');
	    decodeDurationInterval (coder, b, strm);
	    break;
	case 40:
	     decodeDateTimeType(coder, b, strm);
	    b.append ('/');
	    decodeDurationInterval (coder, b, strm);
	    break;
	case 41:
	    decodeDurationInterval (coder, b, strm);
	    b.append ('/');
	    decodeDateType (coder, b, strm);
	    break;
	case 42:
	    decodeDurationInterval (coder, b, strm);
	     b.append ('/');
	     decodeTimeType  (coder, b, strm);
	    break;
	case 43:
	    decodeDurationInterval (coder, b, strm);
	     b.append ('/');
	     decodeDateTimeType(coder, b, strm);
	    break;
	}
    }


    /**
     * The century is padded to two digits: 5 gives "05C".
     */
    static void decodeCentury (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    int century = (int) coder.decodeConstrainedWholeNumber (strm, 0, 99);
	    appendNumber (b, century , 2);
	    b.append ("C");
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }

    /**
     * The sign is written explicitly before the magnitude, since appendNumber drops it: -5 gives
     * "-05C" and 20 gives "+20C".
     */
    static void decodeAnyCentury (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    int year = (int) coder.decodeUnconstrainedWholeNumber (strm);
	    if (year < 0)
		b.append ('-');
	    else
		b.append ('+');
	    appendNumber (b, year, 2);
	    b.append ("C");
	} catch (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }


    /**
     * Reverses encodeYear's selector and window, then pads to four digits, e.g. 800 becomes
     * "0800".
     */
    static void decodeYear (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	int selector;
	int year = 0;

	try {
	    selector = (int) coder.decodeConstrainedWholeNumber (strm, 0, 3);
	    switch (selector) {
	    case 0:
		year = (int) coder.decodeConstrainedWholeNumber (strm, 2005, 2020);
		break;
	    case 1:
		year = (int) coder.decodeConstrainedWholeNumber (strm, 2021, 2276);
		break;
	    case 2:
		year = (int) coder.decodeConstrainedWholeNumber (strm, 1749, 2004);
		break;
	    case 3:
		year = (int) coder.decodeUnconstrainedWholeNumber (strm);
		break;
	    }
	    appendNumber (b, year, 4);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }



    /**
     * Writes '+' for a non-negative year and '-' otherwise, then the magnitude padded to four
     * digits: 12345 gives "+12345" and -500 gives "-0500".
     */
    static void decodeAnyYear (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    int year = (int) coder.decodeUnconstrainedWholeNumber (strm);
	    if (year < 0)
		b.append ('-');
	    else
		b.append ('+');
	    appendNumber (b, year, 4);
	} catch (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }


    /**
     * Month is padded to two digits after the year and '-', e.g. "2020-05".
     */
    static void decodeYearMonth (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	decodeYear (coder, b, strm);
	b.append ('-');
	try {
	    int month =     (int) coder.decodeConstrainedWholeNumber (strm, 1, 12);
	    appendNumber (b, month, 2);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}

    }

    static void decodeAnyYearMonth (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	decodeAnyYear (coder, b, strm);
	b.append ('-');
	try {
	    int month =     (int) coder.decodeConstrainedWholeNumber (strm, 1, 12);
	    appendNumber (b, month, 2);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);
	}
    }


    /**
     * Day of month is appended after "yyyy-mm-" padded to two digits.
     */
    static void decodeDate (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    decodeYearMonth (coder, b, strm);
	    b.append ('-');
	    int day = (int) coder.decodeConstrainedWholeNumber (strm, 1, 31);
	    appendNumber (b, day, 2);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);
	}

    }

    static void decodeAnyDate (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    decodeAnyYearMonth (coder, b, strm);
	    b.append ('-');
	    int day = (int) coder.decodeConstrainedWholeNumber (strm, 1, 31);
	    appendNumber (b, day, 2);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}

    }

    /**
     * Day of year is padded to three digits: 7 gives "2020-007".
     */
    static void decodeYearDay(PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    decodeYear (coder, b, strm);
	    b.append ('-');
	    int day = (int) coder.decodeConstrainedWholeNumber (strm, 1, 366);
	    appendNumber (b, day, 3);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }

    static void decodeAnyYearDay(PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    decodeAnyYear (coder, b, strm);
	    b.append ('-');
	    int day = (int) coder.decodeConstrainedWholeNumber (strm, 1, 366);
	    appendNumber (b, day, 3);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }

    /**
     * Appends "-W" and the week padded to two digits, e.g. "2020-W05".
     */
    static void decodeYearWeek(PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    decodeYear (coder, b, strm);
	    b.append ("-W");
	    int week = (int) coder.decodeConstrainedWholeNumber (strm, 1, 53);
	    appendNumber (b, week, 2);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }

    static void decodeAnyYearWeek(PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    decodeAnyYear (coder, b, strm);
	    b.append ("-W");
	    int week = (int) coder.decodeConstrainedWholeNumber (strm, 1, 53);
	    appendNumber (b, week, 2);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }

    /**
     * The weekday is appended unpadded, since 1..7 is always one digit.
     */
    static void decodeYearWeekDay(PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    decodeYearWeek (coder, b, strm);
	    b.append ('-');
	    int day = (int) coder.decodeConstrainedWholeNumber (strm, 1, 7);
	    b.append (day);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }

    static void decodeAnyYearWeekDay(PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    decodeAnyYearWeek (coder, b, strm);
	    b.append ('-');
	    int day = (int) coder.decodeConstrainedWholeNumber (strm, 1, 7);
	    b.append (day);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }


    /**
     * Hours are padded to two digits, e.g. 7 gives "07".
     */
    static void decodeHours (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    int hours = (int) coder.decodeConstrainedWholeNumber (strm, 0, 24);
	    appendNumber (b, hours, 2);
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }

    static void decodeHoursAndDiff (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	decodeHours (coder, b, strm);
	decodeTimeDifference (coder, b, strm);
    }

    /**
     * Reads what encodeTimeDifference wrote; minutes appear as ":mm" only when the leading bit is
     * set, so an encoded "+01:00" comes back as "+01".
     */
    static void decodeTimeDifference (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	try {
	    boolean minutesIndicator = strm.readBit ();
	    int hoursSign = (int) coder.decodeConstrainedWholeNumber (strm, 0, 1);
	    if (hoursSign == 0)
		b.append ('+');
	    else
		b.append ('-');
	    int hours = (int) coder.decodeConstrainedWholeNumber (strm, 0, 15);
	    appendNumber (b, hours, 2);
	    if (minutesIndicator) {
		b.append  (':');
		int minutes = (int) coder.decodeConstrainedWholeNumber (strm, 1, 59);
		appendNumber (b, minutes, 2);
	    }
	} catch  (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }

    /**
     * Appends "hh:mm" with both fields padded to two digits.
     */
    static void decodeMinutes (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	decodeHours (coder, b, strm);
	b.append (':');
	try {
	    int minutes = (int) coder.decodeConstrainedWholeNumber (strm, 0, 59);
	    appendNumber (b, minutes, 2);
	} catch (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }

    static void decodeMinutesAndDiff (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	decodeMinutes (coder, b, strm);
	decodeTimeDifference (coder, b, strm);
    }

    /**
     * Appends ":ss" after "hh:mm", padded to two digits.
     */
    static void decodeTimeOfDay (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	decodeMinutes (coder, b, strm);
	b.append (':');
	try {
	    int seconds = (int) coder.decodeConstrainedWholeNumber (strm, 0, 60);
	    appendNumber (b, seconds, 2);
	} catch (Exception e) {
	     throw  DecoderException.wrapException(e);

	}
    }

    static void decodeTimeOfDayAndDiff (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	decodeTimeOfDay (coder, b, strm);
	decodeTimeDifference (coder, b, strm);
    }

    static void decodeHoursAndFraction (PerCoder coder, StringBuilder b, InputBitStream strm, int timeDigits)
        throws DecoderException
    {
	decodeHours (coder, b, strm);
	decodeFraction (coder, b, strm, timeDigits);
    }

    /**
     * Always appends '.', even where ',' was encoded, and pads the value to timeDigits, e.g. 5
     * with 2 digits gives ".05".
     */
    static void decodeFraction (PerCoder coder, StringBuilder b, InputBitStream strm, int timeDigits)
	throws DecoderException
    {
	b.append ('.');
	decodeNumber (coder, b, strm, timeDigits, 0, 999);
    }

    static void decodeHoursAndDiffAndFraction (PerCoder coder, StringBuilder b, InputBitStream strm, int timeDigits)
	throws DecoderException
    {
	decodeHoursAndFraction (coder, b, strm, timeDigits);
	decodeTimeDifference (coder, b, strm);
    }

    static void decodeMinutesAndFraction (PerCoder coder, StringBuilder b, InputBitStream strm, int timeDigits)
	throws DecoderException
    {
	decodeMinutes (coder, b, strm);
	decodeFraction (coder, b, strm, timeDigits);
    }

    static void decodeMinutesAndDiffAndFraction  (PerCoder coder, StringBuilder b, InputBitStream strm, int timeDigits)
	throws DecoderException
    {
	decodeMinutesAndFraction (coder, b, strm, timeDigits);
	decodeTimeDifference (coder, b, strm);
    }

    static void decodeTimeOfDayAndFraction (PerCoder coder, StringBuilder b, InputBitStream strm, int timeDigits)
	throws DecoderException
    {
	decodeTimeOfDay (coder, b, strm);
	decodeFraction (coder, b, strm, timeDigits);
    }

    static void decodeTimeOfDayAndDiffAndFraction (PerCoder coder, StringBuilder b, InputBitStream strm, int timeDigits)
	throws DecoderException
    {
	decodeTimeOfDayAndFraction (coder,  b,  strm, timeDigits);
	decodeTimeDifference (coder, b, strm);
    }

     /**
      * Mirror of encodeDateTime: date by dateRow, 'T', time by timeRow, no rows read from the
      * stream.
      */
     static  void decodeDateTime (PerCoder coder, StringBuilder b, InputBitStream strm, int timeDigits,
                               int dateRow, int timeRow)
	throws DecoderException
    {
	decodeDate1_14 (coder, b, strm, dateRow);
	b.append ('T');
	decodeTime15_32 (coder, b, strm, timeDigits, timeRow);
    }

     /**
      * Reverse of encodeNumber: a set flag bit selects the unconstrained form, otherwise the value
      * is read within the bounds.
      */
     static int decodeIntNumber (PerCoder coder, InputBitStream strm, int lowerBound, int upperBound)
	throws DecoderException
    {
	int ret;
	try {
	    if (strm.readBit ()) {
		ret = (int) coder.decodeUnconstrainedWholeNumber (strm);
	    } else {
		ret = (int) coder.decodeConstrainedWholeNumber (strm, lowerBound, upperBound);
	    }
	    return ret;
	} catch (Exception e) {
	     throw  DecoderException.wrapException(e);
	}
    }

     /**
      * Decodes a flagged number and appends it zero-padded to digits.
      */
     static void decodeNumber (PerCoder coder, StringBuilder b, InputBitStream strm, int digits, int lowerBound, int upperBound)
	throws DecoderException
    {
	int value = decodeIntNumber (coder, strm, lowerBound, upperBound);
	appendNumber (b, value, digits);
    }

    /**
     * Reads the mask byte and rebuilds each component: a set bit reads the value; a clear bit
     * gives absent when no smaller component bit is set and 0 otherwise, undoing the encoder's
     * dropping of inner zeros.
     */
    static void decodeDurationInterval  (PerCoder coder, StringBuilder b, InputBitStream strm)
	throws DecoderException
    {
	ISO8601Duration duration;
	 int mask = Integer.MIN_VALUE;
	 int fraction = Integer.MIN_VALUE;
	try {
	    // bit mask of the components present in the encoding
	    mask = strm.read ();
	    duration = new ISO8601Duration ();

	    int years;
	    // For mask 20 (days and minutes) years and months become 0, weeks stay absent, days are
	    // read, hours become 0, minutes are read and seconds stay absent.
	    if ((mask & 128) != 0)
		years = decodeIntNumber (coder, strm, 0, 31);
	    else if ((mask & 126) == 0)
		years = Integer.MIN_VALUE;
	    else
		years = 0;
	    duration.setYears (years);


	    int months;
	    if ((mask & 64) != 0)
		months = decodeIntNumber (coder, strm, 0, 15);
	    else if ((mask & 62) == 0)
		months = Integer.MIN_VALUE;
	    else
		months = 0;
	    duration.setMonths (months);

	    int weeks;
	    if ((mask & 32) != 0)
		weeks = decodeIntNumber (coder, strm, 0, 63);
	    else
		weeks = Integer.MIN_VALUE;
	    duration.setWeeks (weeks);

	    int days;
	    if ((mask & 16) != 0)
		days = decodeIntNumber (coder, strm, 0, 31);
	    else if  ((mask & 14) == 0)
		days = Integer.MIN_VALUE;
	    else
		days = 0;
	    duration.setDays (days);

	    int hours;
	    if ((mask & 8) != 0)
		hours = decodeIntNumber (coder, strm, 0, 31);
	    else if  ((mask & 6) == 0)
		hours = Integer.MIN_VALUE;
	    else
		hours = 0;
	    duration.setHours (hours);

	    int minutes;
	    if ((mask & 4) != 0)
		minutes = decodeIntNumber (coder, strm, 0, 63);
	    else if  ((mask & 2) == 0)
		minutes = Integer.MIN_VALUE;
	    else
		minutes = 0;
	    duration.setMinutes (minutes);

	    int seconds;
	    if ((mask & 2) != 0)
		seconds = decodeIntNumber (coder, strm, 0, 63);
	    else
		seconds = Integer.MIN_VALUE;
	    duration.setSeconds (seconds);

	    // In strict mode a week duration may carry no other nonzero component and no seconds at
	    // all.
	    if (coder.isStrictCodingEnabled () &&
		 weeks != Integer.MIN_VALUE) {
		if (years != Integer.MIN_VALUE && years != 0)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "both year and week present");
		if (months != Integer.MIN_VALUE && months != 0)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "both month and week present");
		if (days != Integer.MIN_VALUE && days != 0)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "both day and week present");
		if (hours != Integer.MIN_VALUE && hours != 0)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "both hour and week present");
		if (minutes != Integer.MIN_VALUE && minutes != 0)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "both minute and week present");
		if (seconds  != Integer.MIN_VALUE)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "both second and week present");
	    }

	    // The fraction is read as digit count then value, with the same compatibility-dependent
	    // lower bound as the encoder.
	    if ((mask & 1) != 0) {
		int digits = decodeIntNumber (coder, strm, 1, 3);
		int min = (coder).getCompatibility (PerCoder.COMPAT_INTERVAL_FRACTION_1_999) ? 1 : 0;
		fraction = decodeIntNumber (coder, strm, min, 999);
		duration.setFractional_part (new ISO8601Duration.Fractional_part (fraction, digits));
	    }
	    // Strict mode rejects a component sent as 0 while a smaller one is present, since the
	    // encoder would have dropped it; e.g. mask 12 with hours 0 fails.
	    if (coder.isStrictCodingEnabled ()) {
		if ((mask & 4) != 0 && minutes == 0 && (mask & 2) != 0)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "zero minute is wrongly included in the encoding");
		if ((mask & 8) != 0 && hours == 0 && (mask & 6) != 0)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "zero hour is wrongly included in the encoding");
		if ((mask & 16) != 0 && days == 0 && (mask & 14) != 0)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "zero day is wrongly included in the encoding");
		if ((mask & 64) != 0 && months == 0 && (mask & 62) != 0)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "zero month is wrongly included in the encoding");
		if ((mask & 128) != 0 && years == 0 && (mask & 126) != 0)
		    throw  new DecoderException (ExceptionDescriptor._inval_enc, (String) null, "zero year is wrongly included in the encoding");
	    }
	    b.append (ISO8601TimeFormat.formatISO8601Duration (duration, false));
	} catch (Exception e) {
	     throw  DecoderException.wrapException(e);
	}

    }

    /**
     * Parses the value with GenericISO8601Value and checks field ranges. For intervals only the
     * points that are present are checked, and a start-end interval must have both points with the
     * same time properties; any other value is checked as a single point.
     */
    protected static boolean validateTime (String value)
	throws BadTimeValueException
    {
	TimeSettings settings;
	ISO8601TimeInterface time1;
	ISO8601TimeInterface time2;
	// A repeat count starting with '0', such as "R05/...", is rejected before parsing.
	if (value.charAt (0) == 'R' && value.length () > 1 && value.charAt (1) == '0')
	    throw new BadTimeValueException ("The number identifying the recurrence digits after 'R' must be 1, 2, 3, etc or empty in the time value "+ value);

	GenericISO8601Value g;

	try {
	    g = new GenericISO8601Value (value);
	} catch (BadTimeFormatException e) {
	    throw new BadTimeValueException (e.toString ());
	}
	settings = g.getTimeSettings ();
	if (settings.isBasicInterval () || settings. isBasicRecurrentInterval ()) {
	    time1 = g.getTime1 ();
	    time2 = g.getTime2 ();
	    if (settings.isIntervalTypeStartEnd ()) {
		if (time1.getTimeSettings ().compareInstantSetting (time2.getTimeSettings ()) ==  false)
		    throw new BadTimeValueException ("the start and end points of the interval value shall have the same time properties");
		validateDateTime  (time1, time1.getTimeSettings ());
		validateDateTime  (time2, time2.getTimeSettings ());
	    } else if (settings.isIntervalTypeStartDuration ()) {
		validateDateTime  (time1, time1.getTimeSettings ());
	    } else if (settings.isIntervalTypeDurationEnd ()) {
		validateDateTime  (time2, time2.getTimeSettings ());
	    }
	} else {
	    time1 = g.getTime1 ();
	    validateDateTime (time1, settings);
	}
	return  true;
    }

    /**
     * A date-time must have a day-level date (year-week-day, year-month-day or year-day); dates
     * and times are then checked by their own routines.
     */
    static boolean validateDateTime  (ISO8601TimeInterface time, TimeSettings settings)
	throws BadTimeValueException

    {
	if (settings.isBasicDateTime ()) {
	    if ((settings.isDateYearWeekDay () || settings.isDateYearMonthDay () || settings.isDateYearDay ()) == false)
		throw new BadTimeValueException ("A time of day component shall be absent because a day is not specified in the date component in the time value");
	    validateDate (time);
	    validateTimeValue (time);
	} else if (settings.isBasicDate ()) {
	    validateDate (time);
	} else if (settings.isBasicTime ()) {
	    validateTimeValue (time);
	}
	return true;
    }

    /**
     * Checks each present field, i.e. not Integer.MIN_VALUE, against the range its message names.
     * The day of month is bounded by MD31 for its month, with 29 for February whatever the year.
     */
    static  boolean validateDate (ISO8601TimeInterface time)
        throws BadTimeValueException
    {
	int [] MD31 = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	int month = time.get (2);
	if ( month != Integer.MIN_VALUE &&
	    (month < 1 || month > 12))
	    throw new BadTimeValueException ("The month component shall be between 1 and 12");
	int i = time.get (3);
	if ( i != Integer.MIN_VALUE &&
	    (i < 1 || i > 53))
	    throw new BadTimeValueException ("The week component shall be between 1 and 53");
	i = time.get (5);
	if ( i != Integer.MIN_VALUE &&
	    (i < 1 || i > 366))
	    throw new BadTimeValueException ("The day of year component shall be between 1 and 366");
	i = time.get (6);
	if ( i != Integer.MIN_VALUE &&
	    (i < 1 || i > 7))
	    throw new BadTimeValueException ("The day of week component shall be between 1 and 7");

	i = time.get (4);
	if ( i != Integer.MIN_VALUE &&
	     (i < 1 || i > MD31[month  - 1]))
	    throw new BadTimeValueException ("the day of the month " + month + " shall be between 1 and " + MD31[month - 1]);
	return true;
    }

    /**
     * Hour 24 is accepted only with zero minutes, seconds and fraction; the difference is bounded
     * by ±900, reported as the ±15 hours of the message.
     */
    static  boolean validateTimeValue (ISO8601TimeInterface time)
        throws BadTimeValueException
    {
	 int hour = time.get (7);
	 if (hour !=  Integer.MIN_VALUE &&
	     (hour < 0 || hour > 24))
	     throw new BadTimeValueException ("The hour component of the time value shall be between 00 and 24");
	 int min = time.get (8);
	 if (min !=  Integer.MIN_VALUE) {
	     if (min < 0 || min > 59)
		 throw new BadTimeValueException ("The minute component of the time value  shall be between 00 and 59");
	     if (hour == 24 && min > 0)
		 throw new BadTimeValueException ("The minutes in the value representing the end of a calendar day shall contain only zeros");
	 }
	 int sec = time.get (9);
	 if (sec !=  Integer.MIN_VALUE) {
	     if (sec < 0 || sec > 60)
		 throw new BadTimeValueException ("The second component of the time value  shall be between 00 and 60");
	     if (hour == 24 && sec > 0)
		 throw new BadTimeValueException ("The seconds in the value representing the end of a calendar day shall contain only zeros");
	 }
	 int frac = time.get (11);
	 if (hour == 24 && frac > 0)
	     throw new BadTimeValueException ("The decimal fraction in the value representing the end of a calendar day shall contain only zeros");
	 int diff = time.get (12);
	 if (diff != Integer.MIN_VALUE && diff < -900 || diff > 900)
	     throw new BadTimeValueException ("Time differences from UTC in the range -15 to +15 hours are only supported");
	 return true;
    }


    /**
     * Throws a BadTimeFormatException naming the field and range; the encoders wrap it into an
     * EncoderException.
     */
    static void validateComponent (int value, int min, int max, String name)
	throws BadTimeFormatException
    {
	if (value >= min && value <= max)
	    return;
	throw new BadTimeFormatException ("value "+ value +
						   " is out of range "+  min + ".." + max + "(" + name +")");
    }

     /**
      * Writes one flag bit: 0 then the value within the bounds, or 1 then the value unconstrained
      * when outside. Returns the bits written including the flag; e.g. 40 years against 0..31
      * takes the escape.
      */
     static int encodeNumber (PerCoder coder, int value, int lowerBound, int upperBound, OutputBitStream strm)
	throws EncoderException
    {
	int i = 1;
	try {
	    if (value >= lowerBound && value <= upperBound) {
		strm.writeBit (false);
		i += (coder).encodeConstrainedWholeNumber (value, lowerBound, upperBound, strm);
	    } else {
		strm.writeBit (true);
		i += coder.encodeUnconstrainedWholeNumber (value, strm);
	    }
	    return i;
	} catch (Exception e) {
	    throw  EncoderException.wrapException(e);
	}
    }

     /**
      * Appends the magnitude, left-padded with zeros to precision, without cutting longer values:
      * (7, 3) gives "007" and (-42, 2) gives "42", so callers write any sign themselves.
      */
     static void  appendNumber  (StringBuilder b, int value, int precision)
    {
	int i;
	String s;
	if (value < 0)
	    value = -value;
	s = Integer.toString (value);
	for (i = s.length (); i < precision; i++)
	    b.append ('0');
	b.append (s);
    }

     /**
      * Applies encodeMixed's date-or-time test: a signed value counts as a date, and fewer than
      * four leading digits without 'C' is a time, so "10:00" is a time while "2020-01" and "19C"
      * are not.
      */
     static boolean isTimeType (String value)
    {
       char ch = value.charAt (0);
        int i;
        if (ch == '+' || ch == '-')
            i = 4;
        else {
            for (i = 0; i < value.length () && Character.isDigit (value.charAt (i)); i++)
            ;
        }
        return  i < 4 && value.indexOf ('C') == -1;

    }

}

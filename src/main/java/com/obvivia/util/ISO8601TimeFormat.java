/*
 * Parses ISO 8601 dates, times of day, date-times, durations, time instants, intervals and
 * recurring intervals into numbered fields of an ISO8601TimeInterface, and writes those fields
 * back out as text. The three fixed-layout parsers walk the string with readNumber and
 * checkSeparator. The duration and time-instant parsers are state machines driven by
 * nextDurationToken and nextTimeToken; they collect fields in locals and pass them to dst only
 * after the whole range is accepted. parseGenericISO8601Value splits a value at solidus characters
 * and hands each piece to those two parsers. The format methods read the same field numbers
 * through ASN1TimeFormat.appendNumber, and every method is static with no shared mutable state.
 */
package com.obvivia.util;

import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.GenericISO8601ValueInterface;
import com.obvivia.asn1.ISO8601Duration;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ISO8601TimeInterface;

/**
 * <p>
 * This class provides a set of methods for parsing and formatting ISO 8601
 * format time values and strings.
 * </p>
 * <h4>Exception handling</h4>
 * <p>
 * This class uses {@link BadTimeFormatException} exception class to report
 * malformed ISO 8601 format values. The <code>BadTimeValueException</code>
 * exception class is used to report wrong parameters passed to format methods
 * in this class.
 * </p>
 */
public class ISO8601TimeFormat {
    // tokens
    final static int T_NUMBER = 0;
    /**
     * Token codes returned by nextDurationToken; every duration designator letter maps to
     * T_YMWDHS, and the parser reads the character again to tell Y, M, W, D, H and S apart.
     */
    final static int T_YMWDHS = 1;
    final static int T_T = 2;
    final static int T_DOT = 3;
    final static int T_EOF = 4;
    final static int T_UNKNOWN = 5;

    // extra tokens
    final static int T_HYPHEN = 1;
    /**
     * Codes returned only by nextTimeToken; T_HYPHEN reuses value 1 from T_YMWDHS without a clash,
     * because each tokenizer's result is only switched on by its own parser.
     */
    final static int T_CENTURY = 6;
    final static int T_WEEK = 7;
    final static int T_PLUS = 8;
    final static int T_COLON = 9;
    final static int T_Z = 10;

    // states
    final static int S_INIT = 0;
    /**
     * Number-reading states shared by both state machines: S_INIT waits for a new number,
     * S_INTEGER adds integer digits into res, and S_FRACTION adds digits after a dot or comma into
     * frac.
     */
    final static int S_INTEGER = 1;
    final static int S_FRACTION = 2;

    /**
     * Equal to Integer.MIN_VALUE; it marks a field that was not present, both in the parsers'
     * locals and in the values passed to dst, and the formatters test every field against it.
     */
    final static int UNDEFINED = -0x80000000;

    /**
     * Indexed by the same field numbers passed to dst.set and checkDigits, so checkDigits(..., 7,
     * ...) names "hour" in its message; index 0 is unused.
     */
    private static String[] fieldNames = {"", "year", "month", "week",
                                          "day of month", "day of year",
                                          "day of week", "hour", "minute",
                                          "second", "time difference"};

    /**
     * Reads a decimal number of splen digits starting at position pos and
     * returns the value read.
     */
    static int readNumber(String value, int pos, int splen, int len)
       throws NumberFormatException {
       int res, dig;

       // The whole run of splen digits must fit before len; the message reports len, the end of
       // the range, as the failing position.
       if (pos + splen > len)
          throw new NumberFormatException("position " + len +
                                          ": need more digits");
       // Each character is converted with Character.digit in base 10 and folded into res, so
       // reading "0412" with splen 4 gives 0, 4, 41, 412; a non-digit reports its own position,
       // which is pos - 1 after the increment.
       for (res = 0; splen > 0; splen--) {
          char c = value.charAt(pos++);
          dig = Character.digit(c, 10);
          if (dig == -1)
             throw new NumberFormatException("position " + (pos - 1) +
                                             ": unexpected character '" + c +
                                             "'");
          res = res * 10 + dig;
       }
       return res;
    }

    /**
     * Searches for required separator
     */
    static void checkSeparator(String value, int pos, char sep, int len)
       throws BadTimeFormatException {
       // A separator is required to be the single character at pos; reaching the end of the range
       // first gives a separate "unexpected end of value" message.
       if (pos + 1 > len)
          throw new BadTimeFormatException("position " + len +
                                           ": unexpected end of value");
       char c = value.charAt(pos);
       if (c != sep)
          throw new BadTimeFormatException("position " + pos + ": expected '" +
                                           sep + "' found '" + c + "'");
    }

    /**
     * This method parses ISO8601TimeInterface Date and places the date field
     * values to ISO8601TimeInterface object.
     *
     * @param value
     *                date string
     * @param dst
     *                ISO8601TimeInterface interface where the result is
     *                stored (can be non-empty)
     * @return dst ISO8601TimeInterface object
     */
    public static ISO8601TimeInterface parseISO8601Date(String value,
                                                        ISO8601TimeInterface dst)
       throws BadTimeFormatException {
       // Delegates with basic false, so the extended "YYYY-MM-DD" layout with hyphens is expected.
       return parseISO8601Date(value, dst, false);
    }

    /**
     * Reads exactly four year digits and two month and two day digits, with hyphens between them
     * unless basic is set, so the accepted strings are ten characters long in extended form and
     * eight in basic form.
     */
    public static ISO8601TimeInterface parseISO8601Date(String value,
                                                        ISO8601TimeInterface dst,
                                                        boolean basic)
       throws BadTimeFormatException {
       // prev always holds the position just after the piece being read and pos its start; next is
       // the string length and bounds every read.
       int prev = 0;
       int next = value.length();
       int pos = prev;
       int year, month, day;

       try {
          pos = prev;
          prev += 4;
          year = readNumber(value, pos, 4, next);
          if (!basic) {
             pos = prev;
             prev++;
             checkSeparator(value, pos, '-', next);
          }
          pos = prev; prev += 2;
          month = readNumber(value, pos, 2, next);
          if (!basic) {
             pos = prev;
             prev++;
             checkSeparator(value, pos, '-', next);
          }
          pos = prev; prev += 2;
          day = readNumber(value, pos, 2, next);

          // Anything left after the day digits is rejected, so "2020-01-015" fails even though its
          // first ten characters form a valid date.
          if (prev != next)
             throw new BadTimeFormatException("position " + prev +
                                              ": unexpected extra characters");
       }
       catch (NumberFormatException e) {
          // NumberFormatException from readNumber is turned into BadTimeFormatException, keeping
          // its position message, so callers see only one exception type.
          throw new BadTimeFormatException(e.getMessage());
       }
       // Field 1 receives the year, 2 the month and 4 the day of month; other fields of dst are
       // left as they were.
       dst.set(1, year);
       dst.set(2, month);
       dst.set(4, day);
       return dst;
    }

    /**
     * This method parses ISO8601TimeInterface TimeOfDay and places the time
     * field values to ISO8601TimeInterface object
     *
     * @param value
     *                time of day string to parse
     * @param dst
     *                ISO8601TimeInterface where the result is stored (can be
     *                non-empty)
     * @return dst ISO8601TimeInterface object
     */
    public static ISO8601TimeInterface parseISO8601TimeOfDay(
       String value, ISO8601TimeInterface dst) throws BadTimeFormatException {
       // Delegates with basic false, so colons are expected between hour, minute and second.
       return parseISO8601TimeOfDay(value, dst, false);
    }

    /**
     * Requires all three two-digit parts: "hh:mm:ss" in extended form or "hhmmss" in basic form;
     * hours or minutes alone are rejected by the need-more-digits check.
     */
    public static ISO8601TimeInterface parseISO8601TimeOfDay(
       String value, ISO8601TimeInterface dst, boolean basic)
       throws BadTimeFormatException {
       int prev = 0;
       int next = value.length();
       int pos = prev;
       int hour, minute, second;

       try {
          pos = prev; prev += 2;
          hour = readNumber(value, pos, 2, next);
          if (!basic) {
             pos = prev;
             prev++;
             checkSeparator(value, pos, ':', next);
          }
          pos = prev; prev += 2;
          minute = readNumber(value, pos, 2, next);
          if (!basic) {
             pos = prev;
             prev++;
             checkSeparator(value, pos, ':', next);
          }
          pos = prev; prev += 2;
          second = readNumber(value, pos, 2, next);

          if (prev != next)
             throw new BadTimeFormatException("position " + prev +
                                              ": unexpected extra characters");
       }
       catch (NumberFormatException e) {
          throw new BadTimeFormatException(e.getMessage());
       }
       // Fields 7, 8 and 9 receive hour, minute and second; date fields of dst are not touched.
       dst.set(7, hour);
       dst.set(8, minute);
       dst.set(9, second);
       return dst;
    }

    /**
     * This method parses ISO8601TimeInterface Date and Time and places the date
     * and time field values to ISO8601TimeInterface object.
     *
     * @param value
     *                date/time string
     * @param dst
     *                ISO8601TimeInterface object where result is stored (can
     *                be non-empty)
     * @return dst ISO8601TimeInterface object
     */
    public static ISO8601TimeInterface parseISO8601DateTime(
       String value, ISO8601TimeInterface dst) throws BadTimeFormatException {
       // Delegates with basic false, so the "YYYY-MM-DDThh:mm:ss" layout is expected.
       return parseISO8601DateTime(value, dst, false);
    }

    /**
     * In basic form no separator at all is checked, including the T, so a basic date-time is
     * fourteen digits such as "20200101123000".
     */
    public static ISO8601TimeInterface parseISO8601DateTime(
       String value, ISO8601TimeInterface dst, boolean basic)
       throws BadTimeFormatException {
       int prev = 0;
       int next = value.length();
       int pos = prev;
       int year, month, day, hour, minute, second;

       try {
          pos = prev; prev += 4;
          year = readNumber(value, pos, 4, next);
          if (!basic) {
             pos = prev;
             prev++;
             checkSeparator(value, pos, '-', next);
          }
          pos = prev; prev += 2;
          month = readNumber(value, pos, 2, next);
          if (!basic) {
             pos = prev;
             prev++;
             checkSeparator(value, pos, '-', next);
          }
          pos = prev; prev += 2;
          day = readNumber(value, pos, 2, next);
          // The T between date and time is checked like the other separators and is therefore
          // skipped in basic form.
          if (!basic) {
             pos = prev;
             prev++;
             checkSeparator(value, pos, 'T', next);
          }
          pos = prev; prev += 2;
          hour = readNumber(value, pos, 2, next);
          if (!basic) {
             pos = prev;
             prev++;
             checkSeparator(value, pos, ':', next);
          }
          pos = prev; prev += 2;
          minute = readNumber(value, pos, 2, next);
          if (!basic) {
             pos = prev;
             prev++;
             checkSeparator(value, pos, ':', next);
          }
          pos = prev; prev += 2;
          second = readNumber(value, pos, 2, next);
          if (prev != next)
             throw new BadTimeFormatException("position " + prev +
                                              ": unexpected extra characters");
       }
       catch (NumberFormatException e) {
          throw new BadTimeFormatException(e.getMessage());
       }
       dst.set(1, year);
       dst.set(2, month);
       dst.set(4, day);
       dst.set(7, hour);
       dst.set(8, minute);
       dst.set(9, second);
       return dst;
    }

    /**
     * Helper method used by parseISO8601Duration. It returns the token type
     * of the character at position pos.
     */
    static int nextDurationToken(String value, int pos, int end) {
       // Any position at or past end yields T_EOF, which the duration parser uses both to end the
       // loop and to look ahead after a T.
       if (pos < end) {
          char c = value.charAt(pos);
          if (c >= '0' && c <= '9')
             return T_NUMBER;
          else if (c == '.' || c == ',')
             return T_DOT;
          else if (c == 'Y' || c == 'M' || c == 'D' || c == 'H' || c == 'S')
             return T_YMWDHS;
          else if (c == 'W')
             return T_YMWDHS;
          else if (c == 'T')
             return T_T;
          else
             return T_UNKNOWN;
       }
       else
          return T_EOF;
    }

    /**
     * This method parses ISO8601TimeInterface Duration and places the field
     * values to ISO8601TimeInterface object
     *
     * @param value
     *                duration string
     * @param dst
     *                ISO8601TimeInterface object where result is placed (can
     *                be non-empty)
     * @return dst ISO8601TimeInterface object
     */
    public static ISO8601TimeInterface parseISO8601Duration(
       String value, ISO8601TimeInterface dst) throws BadTimeFormatException {
       // Delegates with basic false, so the value must start with P.
       return parseISO8601Duration(value, dst, false);
    }

    public static ISO8601TimeInterface parseISO8601Duration(
       String value, ISO8601TimeInterface dst, boolean basic)
       throws BadTimeFormatException {
       // Parses the whole string as the range, from index 0 to its length.
       return parseISO8601Duration(value, dst, basic, 0, value.length());
    }

    /**
     * Parses the characters from prev up to, not including, next; parseGenericISO8601Value uses
     * this to parse one side of an interval in place without taking a substring.
     */
    public static ISO8601TimeInterface parseISO8601Duration(
       String value, ISO8601TimeInterface dst, boolean basic,
       int prev, int next) throws BadTimeFormatException {
       // Every field starts as UNDEFINED so that the duplicate checks below can tell a field
       // already given from one not yet seen.
       int res = UNDEFINED,
          year = UNDEFINED, month = UNDEFINED, day = UNDEFINED,
          hour = UNDEFINED, minute = UNDEFINED, second = UNDEFINED,
          week = UNDEFINED,
          frac = UNDEFINED, flen = UNDEFINED;
       int state = S_INIT;                           // parser state
       // usedT records that the T separator was passed, which switches M from months to minutes;
       // first is true only for the first digit of the current number.
       boolean usedT = false, done = false, first = true;
       int pos = prev;
       String err = null;

       // The extended form must begin with P; the basic form starts straight with digits and the P
       // is neither required nor skipped.
       if (!basic) {
          if (value.charAt(pos) != 'P') {
             throw new BadTimeFormatException("position " + pos +
                ": durations should start with P character");
          }
       }

       if (!basic)
          pos++;

       // A value that is only "P" records the error here; it is thrown on the first pass of the
       // loop, where the T_EOF case runs.
       if (pos == next)
          err = "unexpected end of value";
       while (!done) {
          switch (nextDurationToken(value, pos, next)) {
          case T_NUMBER:
             switch (state) {
             case S_INIT:
                // A digit in S_INIT starts a new number: res is reset, then the case falls through
                // so this digit is added as well.
                res = 0;
                state = S_INTEGER;
                first = true;
                // note fall through
             case S_INTEGER:
                res = res * 10 + value.charAt(pos) - '0';
                // first is false from the second digit on, so res still being 0 then means the
                // number began with two zeros: "00Y" is rejected while "0Y" is accepted.
                if (!first && res == 0)
                   err = "the integral part of a designation shall not contain leading zeros";
                first = false;
                break;
             case S_FRACTION:
                // Fraction digits are kept as an integer with flen counting them, so leading zeros
                // live only in flen: ".05" gives frac 5 and flen 2.
                frac = frac * 10 + value.charAt(pos) - '0';
                flen++;
                break;
             default:
                err = "malformed duration value";
             }
             break;
          case T_YMWDHS:
             // A designator letter must close a number; a letter directly after P, T or another
             // designator is malformed.
             if (state != S_INTEGER && state != S_FRACTION) {
                err = "malformed duration value";
                break;
             }
             if (!usedT) {
                switch (value.charAt(pos)) {
                // Each designator may appear once; a repeated letter such as "P1Y2Y" is rejected
                // as an unexpected field.
                case 'Y':
                   if (year == UNDEFINED)
                      year = res;
                   else
                      err = "unexpected duration field";
                   break;
                case 'M':
                   if (month == UNDEFINED)
                      month = res;
                   else
                      err = "unexpected duration field";
                   // Larger date units left out before a designator are set to 0, so "P2M" stores
                   // year 0 and month 2; the formatter skips zero fields, so they still print as
                   // "P2M".
                   if (year == UNDEFINED)
                      year = 0;
                   break;
                // A week count is accepted only if no Y, M or D came before it, and it ends the
                // value, so nothing may follow "nW".
                case 'W':
                   if (year == UNDEFINED)
                      week = res;
                   else
                      err = "unexpected duration field";
                   done = true;
                   break;
                // D fills a missing month and year with 0, so "P3D" stores year 0, month 0 and day
                // 3.
                case 'D':
                   if (day == UNDEFINED)
                      day = res;
                   else
                      err = "unexpected duration field";
                   if (month == UNDEFINED)
                      month = 0;
                   if (year == UNDEFINED)
                      year = 0;
                   break;
                default:
                   err = "unexpected duration field";
                }
             } else
                switch (value.charAt(pos)) {
                // After the T, H, M and S name hours, minutes and seconds; any date letter there
                // falls to the default case and is rejected.
                case 'H':
                   if (hour == UNDEFINED)
                      hour = res;
                   else
                      err = "unexpected duration field";
                   break;
                case 'M':
                   if (minute == UNDEFINED)
                      minute = res;
                   else
                      err = "unexpected duration field";
                   if (hour == UNDEFINED)
                      hour = 0;
                   break;
                // Seconds are the smallest unit, so S ends the value and any following character
                // is reported as extra.
                case 'S':
                   if (second == UNDEFINED)
                      second = res;
                   else
                      err = "unexpected duration field";
                   if (minute == UNDEFINED)
                      minute = 0;
                   if (hour == UNDEFINED)
                      hour = 0;
                   done = true;
                   break;
                default:
                   err = "unexpected duration field";
                }
             // A fraction may only belong to the last field: it ends parsing, so "P1.5Y2M" fails
             // the extra-characters check after Y.
             if (state == S_FRACTION) {
                done = true;
                if (flen == 0)
                   err = "no digits in fractional part";
             }
             state = S_INIT;
             break;
          // Dot and comma are both decimal signs; one is allowed only after integer digits, and
          // frac and flen restart at 0 for the digits that follow.
          case T_DOT:
             if (state == S_INTEGER)
                state = S_FRACTION;
             else
                err = "unexpected dot or comma found";
             frac = 0;
             flen = 0;
             break;
          case T_T:
             if (state != S_INIT)
                err = "unexpected T separator";
             else if (usedT)
                err = "unexpected T separator";
             else {
                // The T must be followed by at least one more character; "P1YT" is rejected here.
                if (nextDurationToken(value, pos + 1, next) == T_EOF)
                   err = "expected digits";
                else {
                   // Date units not given before the T are set to 0, so "PT5M" stores year, month
                   // and day 0 along with minute 5.
                   if (year == UNDEFINED) {
                      year = month = day = 0;
                   } else if (month == UNDEFINED) {
                      month = day = 0;
                   } else if (day == UNDEFINED)
                      day = 0;
                }
                usedT = true;
             }
             break;
          // The value may only end right after a designator; "P5" ends inside a number and is
          // rejected.
          case T_EOF:
             if (state == S_INIT) {
                done = true;
             } else
                err = "unexpected end of value";
             break;
          case T_UNKNOWN:
             err = "invalid character in duration value";
          }
          // Once a designator ends the value, pos is moved past it and the next position must be
          // the end of the range; a reported error then points at the first extra character.
          if (err == null && done) {
             pos++;
             if (nextDurationToken(value, pos, next) != T_EOF)
                err = "extra characters at the end of duration value: " +
                                                              value.charAt(pos);
          }
          if (err != null)
             throw new BadTimeFormatException("position " + pos + ": " + err);
          pos++;
       }

       // Every field is passed to dst, including those still UNDEFINED, together with the week.
       dst.set(1, year);
       dst.set(2, month);
       dst.set(4, day);
       dst.set(3, week);
       dst.set(7, hour);
       dst.set(8, minute);
       dst.set(9, second);

       // Field 11 receives the fraction digits as an integer and field 10 their count: "6.25S"
       // gives 25 and 2.
       dst.set(11, frac);
       dst.set(10, flen);
       return dst;
    }

    /**
     * This method parses ISO8601TimeInterface Time and places the field values
     * to ISO8601TimeInterface object
     *
     * @param value
     *                ISO8601 time string
     * @param dst
     *                ISO8601TimeInterface object where result is placed (can
     *                be non-empty)
     * @return dst ISO8601TimeInterface object
     */
    public static ISO8601TimeInterface parseISO8601Time(String value,
                                                        ISO8601TimeInterface dst)
       throws BadTimeFormatException {
       // Only a leading P selects the duration parser, and the duration flag of dst is set to
       // match whichever parser ran.
       if (value.charAt(0) == 'P') {
          parseISO8601Duration(value, dst);
          dst.setDuration(true);
       }
       else {
          parseISO8601TimeInstant(value, dst);
          dst.setDuration(false);
       }
       return dst;
    }

    /**
     * Helper method used by parseISO8601TimeInstant. It returns the token type
     * of the character at position pos.
     */
    static int nextTimeToken(String value, int pos, int end) {
       // Digits, hyphen, colon, C, dot or comma, W, T, plus and Z each get their own code; any
       // other character is T_UNKNOWN and position end is T_EOF.
       if (pos < end) {
          char c = value.charAt(pos);
          if (c >= '0' && c <= '9')
             return T_NUMBER;
          else if (c == '-')
             return T_HYPHEN;
          else if (c == ':')
             return T_COLON;
          else if (c == 'C')
             return T_CENTURY;
          else if (c == '.' || c == ',')
             return T_DOT;
          else if (c == 'W')
             return T_WEEK;
          else if (c == 'T')
             return T_T;
          else if (c == '+')
             return T_PLUS;
          else if (c == 'Z')
             return T_Z;
          else
             return T_UNKNOWN;
       }
       else
          return T_EOF;
    }

    /**
     * This public method parses ISO8601TimeInstant value and places the field
     * values to ISO8601TimeInterface object
     *
     * @param value
     *                time instant string
     * @param dst
     *                ISO8601TimeInterface object where result is placed (can
     *                be non-empty)
     * @return dst ISO8601TimeInterface object
     */
    public static ISO8601TimeInterface parseISO8601TimeInstant(
       String value, ISO8601TimeInterface dst) throws BadTimeFormatException {
       // Parses the whole string as one time instant.
       return parseISO8601TimeInstant(value, dst, 0, value.length());
    }

    public static ISO8601TimeInterface parseISO8601TimeInstant(
       String value, ISO8601TimeInterface dst, int prev, int next)
       throws BadTimeFormatException {
       // All fields start UNDEFINED; centlen records how many digits the century or year had, so
       // that formatting can write the same width back.
       int res = UNDEFINED,
         year = UNDEFINED, month = UNDEFINED, week = UNDEFINED, day = UNDEFINED,
         dayOfYear = UNDEFINED, dayOfWeek = UNDEFINED,
         hour = UNDEFINED, minute = UNDEFINED, second = UNDEFINED,
         frac = UNDEFINED, flen = UNDEFINED,
         tzminute = UNDEFINED, zulu = UNDEFINED,
         century = UNDEFINED, centlen = UNDEFINED;

       // parser states
       int state = S_INIT;

       // usedT means the parser is in the time of day; negative comes from a leading minus; usedW
       // marks a week date; gotZoneSign is set once a plus or minus starts the UTC offset, and
       // negativeZone when that sign was a minus.
       boolean usedT = false, done = false, negative = false, usedW = false,
          gotZoneSign = false, negativeZone = false;
       // dateField counts hyphens passed in the date part, timeField counts time parts closed (0
       // hour, 1 minute, 2 second) and restarts at 0 once an offset begins, and digitCount is the
       // length of the current number.
       int timeField = 0, dateField = 0, digitCount = 0;
       int pos = prev;
       String err = null;

       // A leading sign belongs to the year or century; the plus is simply skipped.
       if (value.charAt(pos) == '-') {
          negative = true;
          pos++;
       }
       else if (value.charAt(pos) == '+')
          pos++;

       // These searches run to the end of the whole string, not to next, which is why each index
       // is then compared against next.
       int tIndex = value.indexOf('T', pos);
       int colonIndex = value.indexOf(':', pos);
       int dotIndex = value.indexOf('.', pos);
       int commaIndex = value.indexOf(',', pos);
       int plusIndex = value.indexOf('+', pos);

       // without a T designator, time separators or a two-digit value mean
       // that the value starts with the time part
       if ((tIndex == -1 || tIndex > next) &&
           ((colonIndex > pos && colonIndex < next) ||
            (dotIndex > pos && dotIndex < next) ||
            (commaIndex > pos && commaIndex < next) ||
            (plusIndex > pos && plusIndex < next) ||
            value.indexOf('-', pos) - pos == 2 ||
            next - pos == 2))
          usedT = true;

       // A leading minus is meaningful only for a date, so a value that begins with the time of
       // day is rejected; the error is thrown on the first loop pass.
       if (negative && usedT)
          err = "expected digits for hours component but found '-'";

       while (!done) {
          switch (nextTimeToken(value, pos, next)) {
          case T_NUMBER:
             switch (state) {
             // As in the duration parser, a first digit resets res and falls through to be added;
             // digitCount starts again for each number.
             case S_INIT:
                res = 0;
                state = S_INTEGER;
                digitCount = 0;
                // note fall through
             case S_INTEGER:
                digitCount++;
                res = res * 10 + value.charAt(pos) - '0';
                break;
             case S_FRACTION:
                frac = frac * 10 + value.charAt(pos) - '0';
                flen++;
                break;
             default:
                err = "malformed time value";
             }
             break;
          case T_COLON:
             // In the time part a colon closes the hour or the minute; after an offset sign it
             // closes the offset hours, so "+05:30" stores 300 minutes here and adds 30 at the
             // end.
             if (state == S_INTEGER && usedT) {
                if (!gotZoneSign) {
                   if (timeField == 0)
                      hour = checkDigits(digitCount, 2, 7, res);
                   else if (timeField == 1)
                      minute = checkDigits(digitCount, 2, 8, res);
                   else
                      err = "unexpected colon character";
                } else if (timeField == 0)
                   tzminute = res * 60;
                else
                   err = "unexpected colon character";
                timeField++;
             } else if (state == S_INTEGER && !usedT) {
                // A colon before any date hyphen means the digits read so far were an hour, and
                // parsing switches to the time part.
                if (dateField == 0) {
                   hour = checkDigits(digitCount, 2, 7, res);
                   usedT = true;
                   timeField++;
                } else
                   err = "unexpected colon character";
             } else
                err = "unexpected colon character";

             state = S_INIT;
             break;
          case T_HYPHEN:
             switch (state) {
             // In the date part the first hyphen closes the year, whose digit count goes to
             // centlen so that "0044-" keeps 4 and "12020-" keeps 5; the second closes a two-digit
             // month, or a week after W; a third is rejected.
             case S_INTEGER:
                if (!usedT) {
                   if (dateField == 0) {
                      year = res;
                      centlen = digitCount;
                   } else if (dateField == 1) {
                      if (usedW)
                         week = checkDigits(digitCount, 2, 3, res);
                      else
                         month = checkDigits(digitCount, 2, 2, res);
                   } else
                      err = "unexpected hyphen character";
                   dateField++;
                }
                else if (!gotZoneSign) {
                   // In the time part a hyphen closes the pending hour, minute or second and
                   // starts a negative offset; timeField restarts so it counts offset hours and
                   // minutes, so "10:00-05" gives an offset of -300.
                   if (timeField == 0)
                      hour = checkDigits(digitCount, 2, 7, res);
                   else if (timeField == 1)
                      minute = checkDigits(digitCount, 2, 8, res);
                   else if (timeField == 2)
                      second = checkDigits(digitCount, 2, 9, res);
                   gotZoneSign = true;
                   negativeZone = true;
                   timeField = 0;
                }
                else
                   err = "unexpected hyphen character";
                break;
             // After fraction digits a hyphen starts a negative offset; the field the fraction
             // belongs to was already stored at the dot.
             case S_FRACTION:
                gotZoneSign = true;
                negativeZone = true;
                break;
             default:
                err = "unexpected hyphen character";
             }
             state = S_INIT;
             break;
          case T_DOT:
             // A decimal sign is allowed only in the time part before an offset; it stores the
             // field whose digits precede it, so the fraction belongs to that last field, and
             // resets timeField so an offset counts from 0.
             if (state == S_INTEGER && usedT && !gotZoneSign) {
                state = S_FRACTION;
                frac = 0;
                flen = 0;
                if (timeField == 0)
                   hour = checkDigits(digitCount, 2, 7, res);
                else if (timeField == 1)
                   minute = checkDigits(digitCount, 2, 8, res);
                else if (timeField == 2)
                   second = checkDigits(digitCount, 2, 9, res);
                timeField = 0;
             } else
                err = "unexpected dot or comma found";
             break;
          case T_CENTURY:
             // C must follow the first number of a date, as in "20C", giving century 20 and
             // centlen 2; it is rejected once a hyphen or the time part has been seen.
             if (state == S_INTEGER && dateField == 0 && !usedT) {
                century = res;
                centlen = digitCount;
                state = S_INIT;
             } else
                err = "unexpected century designator";
             break;
          case T_WEEK:
             // W is accepted only right after the year's hyphen and only once, as in "2009-W53-7".
             if (state == S_INIT && dateField == 1 && !usedT && !usedW) {
                usedW = true;
                state = S_INIT;
             } else
                err = "unexpected week designator";
             break;
          case T_T:
             switch (state) {
             // A T with no digits just before it is accepted only when a century was read.
             case S_INIT:
                if (century == UNDEFINED)
                   err = "unexpected T character";
                break;
             case S_INTEGER:
                // T closes the date part: after one hyphen and no W the digits are a three-digit
                // day of the year, after two hyphens a day of month or a one-digit day of week; a
                // T after digits with no hyphen, such as "19850412T", is rejected.
                if (!usedT) {
                   usedT = true;
                   if (dateField == 1 && !usedW) {
                      dayOfYear = checkDigits(digitCount, 3, 5, res);
                   }
                   else if (dateField == 2) {
                      if (usedW) {
                         dayOfWeek = checkDigits(digitCount, 1, 6, res);
                      }
                      else {
                         day = checkDigits(digitCount, 2, 4, res);
                      }
                   }
                   else {
                      err = "unexpected T character";
                   }
                }
                else
                   err = "unexpected T character";
                break;
             default:
                err = "unexpected T character";
             }
             // T must not be the last character of the range.
             if (nextTimeToken(value, pos + 1, next) == T_EOF)
                err = "expected digits";
             state = S_INIT;
             break;
          case T_Z:
             // Z closes any pending time field, marks UTC by setting zulu to 1 and ends the value;
             // in the date part only digits before any hyphen are accepted, read as an hour, as in
             // "12Z".
             if (usedT) {
                if (state == S_INTEGER) {
                   if (timeField == 0)
                      hour = checkDigits(digitCount, 2, 7, res);
                   else if (timeField == 1)
                      minute = checkDigits(digitCount, 2, 8, res);
                   else if (timeField == 2)
                      second = checkDigits(digitCount, 2, 9, res);
                   zulu = 1;
                } else if (state == S_FRACTION)
                   zulu = 1;
                else
                   err = "unexpected Z character";
             } else if (state == S_INTEGER && dateField == 0) {
                hour = checkDigits(digitCount, 2, 7, res);
                zulu = 1;
             } else
                err = "unexpected Z character";
             done = true;
             break;
          case T_PLUS:
             // A plus in the time part closes the pending field and starts a positive offset; only
             // one offset sign is allowed.
             if (usedT && !gotZoneSign) {
                if (state == S_INTEGER) {
                   if (timeField == 0)
                      hour = checkDigits(digitCount, 2, 7, res);
                   else if (timeField == 1)
                      minute = checkDigits(digitCount, 2, 8, res);
                   else if (timeField == 2)
                      second = checkDigits(digitCount, 2, 9, res);
                   gotZoneSign = true;
                   timeField = 0;
                } else if (state == S_FRACTION) {
                   gotZoneSign = true;
                   timeField = 0;
                } else if (state == S_INTEGER && dateField == 0)
                   hour = checkDigits(digitCount, 2, 7, res);
                else
                   err = "unexpected plus sign";
             } else if (state == S_INTEGER && !usedT && dateField == 0)
                hour = checkDigits(digitCount, 2, 7, res);
             else
                err = "unexpected plus sign";
             state = S_INIT;
             break;
          case T_EOF:
             switch (state) {
             case S_INTEGER:
                // At the end of a date the pending number is placed by the hyphens seen: "1985" is
                // a year, "1985-04" a month, "1985-102" a day of the year, "1985-W05" a week, and
                // after two hyphens a day or day of week.
                if (!usedT) {
                   if (dateField == 0) {
                      year = res;
                      centlen = digitCount;
                   } else if (dateField == 1) {
                      if (usedW)
                         week = checkDigits(digitCount, 2, 3, res);
                      else if (digitCount == 2)
                         month = res;
                      else
                         dayOfYear = checkDigits(digitCount, 3, 5, res);
                   } else if (dateField == 2) {
                      if (usedW)
                         dayOfWeek = checkDigits(digitCount, 1, 6, res);
                      else
                         day = checkDigits(digitCount, 2, 4, res);
                   }
                }
                else if (!gotZoneSign) {
                   // At the end of a time of day without offset the pending number closes the next
                   // time field; a fourth field is not stored.
                   if (timeField == 0)
                      hour = checkDigits(digitCount, 2, 7, res);
                   else if (timeField == 1)
                      minute = checkDigits(digitCount, 2, 8, res);
                   else if (timeField == 2)
                      second = checkDigits(digitCount, 2, 9, res);
                }
                else {
                   // Each offset piece must have two digits, checked under the "time difference"
                   // name: "+05" gives 300 minutes, "+05:30" adds 30 for 330, and "+0530" is
                   // rejected for having four digits.
                   checkDigits(digitCount, 2, fieldNames.length - 1, res);
                   if (timeField == 0)
                      tzminute = res * 60;
                   else if (timeField == 1)
                      tzminute = tzminute + res;
                }
                break;
             // A value ending in fraction digits needs no further work, since frac and flen
             // already hold them.
             case S_FRACTION:
                break;
             // A value may end right after a designator only if it is a century such as "20C".
             case S_INIT:
                if (century == UNDEFINED)
                   err = "unexpected end of value";
                break;
             default:
                err = "unexpected end of value";
             }
             done = true;
             break;
          case T_UNKNOWN:
             err = "invalid character in time value";
          }
          // As in the duration parser, the character after the one that ended the value must be
          // the end of the range.
          if (err == null && done) {
             pos++;
             if (nextTimeToken(value, pos, next) != T_EOF)
                err = "extra characters at the end of time value: " + value.charAt(pos);
          }
          if (err != null)
             throw new BadTimeFormatException("position " + pos + ": " + err);
          pos++;
       }

       // The leading minus is applied only to the century and the year, after parsing, so all
       // digit checks above see positive numbers.
       if (negative && century != UNDEFINED)
          century = -century;
       // Field 14 receives the century.
       dst.set(14, century);

       if (negative && year != UNDEFINED)
          year = -year;
       dst.set(1, year);
       dst.set(2, month);
       dst.set(3, week);
       dst.set(4, day);
       dst.set(5, dayOfYear);
       dst.set(6, dayOfWeek);
       dst.set(7, hour);
       dst.set(8, minute);
       dst.set(9, second);
       // Fields 11 and 10 receive the fraction digits and their count, 12 the offset in minutes
       // and 13 the UTC flag.
       dst.set(11, frac);
       dst.set(10, flen);
       // The offset sign is applied last because the pieces were summed as positive minutes.
       if (negativeZone)
          tzminute = -tzminute;
       dst.set(12, tzminute);
       dst.set(13, zulu);

       // Field 15 receives the digit count of the century or year.
       dst.set(15, centlen);
       return dst;
       }

   /**
    * Rejects a number whose digit count differs from the required one, naming fieldNames[field] in
    * the message, and otherwise returns fieldValue unchanged so calls can be written as
    * assignments; checkDigits(3, 2, 7, 123) fails with "Field \"hour\" is expected to contain 2
    * digits".
    */
   private static int checkDigits(int literalDigitCount, int requiredDigitCount, int field, int fieldValue)
   	throws BadTimeFormatException
   {
    	if (literalDigitCount != requiredDigitCount)
    		throw new BadTimeFormatException("Field \"" + fieldNames[field] + "\" is expected to contain " + requiredDigitCount + " digits");
    	return fieldValue;
   }

   /**
    * This method parses a generic ISO 8601 value (time instant, duration,
    * interval or recurring interval).
    *
    * @param value
    *                ISO8601 time string
    * @param dst
    *                GenericISO8601ValueInterface object where result is placed
    * @return dst GenericISO8601Value object
    */
   public static GenericISO8601ValueInterface parseGenericISO8601Value(
      String value, GenericISO8601ValueInterface dst)
      throws BadTimeFormatException {
      ISO8601TimeInterface time1 = null;
      ISO8601TimeInterface time2 = null;
      // Stays UNDEFINED unless the value starts with R, which is how the checks below tell a
      // recurring interval apart.
      int recurrentIntervalCount = UNDEFINED;
      int firstIndex = 0;
      int firstEnd;
      int secondIndex = -1;
      int slashIndex;
      int digitCount;

      int length = value.length();
      // dst is cleared first so parts of an earlier value cannot mix with this one.
      dst.clear();

	if (value.length() == 0)
		throw new BadTimeFormatException("unexpected end of value");

	// Everything between R and the first solidus is the recurrence count: "R5/..." gives count 5
	// with 1 digit, and "R/..." gives count 0 with 0 digits.
	if (value.charAt(0) == 'R') {
		slashIndex = value.indexOf('/');
		if(slashIndex < 0)
			throw new BadTimeFormatException("Malformed recurrent interval value");

		firstIndex = slashIndex + 1;
		digitCount=slashIndex-1;
		if (digitCount > 0) {
			try {
				// The digits run from index 1 up to the solidus, so the read never reaches past
				// slashIndex.
				recurrentIntervalCount=readNumber(value, 1, digitCount, slashIndex);
			}
			catch (NumberFormatException e) {
				throw new BadTimeFormatException(e.getMessage());
			}
		}
		else
			recurrentIntervalCount = 0;
		dst.setRecurrenceCount(recurrentIntervalCount);
		dst.setRecurrenceDigits(digitCount);
		}

       // The search starts after the recurrence prefix, so only a later solidus separates the two
       // parts of an interval.
       slashIndex = value.indexOf('/', firstIndex);
       if (slashIndex > 0) {
	     firstEnd = slashIndex;
	     secondIndex = slashIndex + 1;
	     length = value.length();
	     }
       else
    	     firstEnd = value.length();

	// A leading P makes the first part a duration; setDuration1 and setTime1 return the object the
	// parser fills in place within its range.
	if (value.charAt(firstIndex) == 'P'){
		time1 = dst.setDuration1();
		parseISO8601Duration(value, time1, false, firstIndex, firstEnd);
		}
	else {
		// A recurrence needs an interval: a lone time instant after the prefix is rejected, while
		// a lone duration is accepted.
		if ((recurrentIntervalCount != UNDEFINED) && (slashIndex < 0))
			throw new BadTimeFormatException("expected solidus ('/')  component but found end of value");

		time1 = dst.setTime1();
		parseISO8601TimeInstant(value, time1, firstIndex, firstEnd);
	}

	if (secondIndex < 0)
		return dst;

	// The second part runs to the end of the string and is a duration or a time instant by the
	// same leading-P test.
	if (value.charAt(secondIndex) == 'P'){
		time2 = dst.setDuration2();
		parseISO8601Duration(value, time2, false, secondIndex, length);
		}
	else{
		time2 = dst.setTime2();
		parseISO8601TimeInstant(value, time2, secondIndex, length);
		ISO8601TimeInterface firstPoint = dst.getTime1();
		ISO8601TimeInterface secondPoint = dst.getTime2();
		// the second end point takes the time zone of the first one
		if (firstPoint != null && firstPoint.get(12) != UNDEFINED && secondPoint.get(12) == UNDEFINED)
			secondPoint.set(12, firstPoint.get(12));
	}
	return dst;
      }

       /**
        * This method appends month and day into buf, which is string buffer.
        */
       public static void appendMD(StringBuffer buf,
                                   ISO8601TimeInterface src,
                                   boolean basic)
          throws BadTimeValueException {
          // Writes month (field 2) and day (field 4) with width 2, with a hyphen between them in
          // extended form; callers write the year and its separator first.
          int v = src.get(2);
          if (!ASN1TimeFormat.appendNumber(buf, v, 2))
             throw new BadTimeValueException("Month = " + v);
          if (!basic)
             buf.append('-');
          v = src.get(4);
          if (!ASN1TimeFormat.appendNumber(buf, v, 2))
             throw new BadTimeValueException("Day = " + v);
       }

       /**
        * This method appends hour, minute and second into buf, which is string
        * buffer.
        */
       public static void appendHMS(StringBuffer buf,
                                    ISO8601TimeInterface src,
                                    boolean basic)
          throws BadTimeValueException {
          // Writes hour, minute and second (fields 7, 8 and 9) with width 2, with colons between
          // them in extended form.
          int v = src.get(7);
          if (!ASN1TimeFormat.appendNumber(buf, v, 2))
             throw new BadTimeValueException("Hour = " + v);
          if (!basic)
             buf.append(':');
          v = src.get(8);
          if (!ASN1TimeFormat.appendNumber(buf, v, 2))
             throw new BadTimeValueException("Minute = " + v);
          if (!basic)
             buf.append(':');
          v = src.get(9);
          if (!ASN1TimeFormat.appendNumber(buf, v, 2))
             throw new BadTimeValueException("Second = " + v);
       }

       /**
        * This method formats ISO8601TimeInterface Date
        *
        * @param src
        *                ISO8601TimeInterface object
        * @return a String containing Date formatted in ISO8601 format
        */
       public static String formatISO8601Date(ISO8601TimeInterface src,
                                              boolean basic)
          throws BadTimeValueException {
          StringBuffer buf = new StringBuffer();

          // The year is written with width 4; a false result from appendNumber is reported with
          // the offending value.
          int v = src.get(1);
          if (!ASN1TimeFormat.appendNumber(buf, v, 4))
             throw new BadTimeValueException("Year = " + v);
          if (!basic)
             buf.append('-');
          appendMD(buf, src, basic);
          return buf.toString();
       }

       /**
        * This method formats ISO8601TimeInterface Date and Time
        *
        * @param src
        *                ISO8601TimeInterface object
        * @return a String containing Date and Time formatted in ISO8601 format
        */
       public static String formatISO8601DateTime(ISO8601TimeInterface src,
                                                  boolean basic)
          throws BadTimeValueException {
          StringBuffer buf = new StringBuffer();

          int v = src.get(1);
          if (!ASN1TimeFormat.appendNumber(buf, v, 4))
             throw new BadTimeValueException("Year = " + v);
          if (!basic)
             buf.append('-');
          appendMD(buf, src, basic);
          // As in parseISO8601DateTime, the basic form has no T between date and time.
          if (!basic)
             buf.append('T');
          appendHMS(buf, src, basic);
          return buf.toString();
       }

       /**
        * This method formats ISO8601TimeInterface TimeOfDay
        *
        * @param src
        *                ISO8601TimeInterface object
        * @return a String containing TimeOfDay formatted in ISO8601 format
        */
       public static String formatISO8601TimeOfDay(ISO8601TimeInterface src,
                                                   boolean basic)
          throws BadTimeValueException {
          StringBuffer buf = new StringBuffer();

          // Writes only the three time fields, in the layout parseISO8601TimeOfDay accepts.
          appendHMS(buf, src, basic);
          return buf.toString();
       }

       /**
        * Generates ISO8601TimeInterface Duration value from ISO8601TimeInterface
        * object
        *
        * @param src
        *                ISO8601TimeInterface object
        * @return duration string
        */
       public static String formatISO8601Duration(ISO8601TimeInterface src,
                                                  boolean basic)
          throws BadTimeValueException {
          int v;
          boolean previousFieldWritten = false;
          boolean writtenTimeDesignator = false;
          StringBuilder buf = new StringBuilder();
          // sep holds the designator of the field written last; it is written only before the next
          // written field or at the very end, so the fraction can sit between a number and its
          // letter.
          char sep = 'Y';

          if (!basic)
             buf.append('P');
          // A week count excludes every other field, so a week of 3 gives "P3W".
          v = src.get(3);
          if (v != UNDEFINED) {
             buf.append(v);
             sep = 'W';
             previousFieldWritten = true;
          } else {
             v = src.get(1);
             if (v != UNDEFINED) {
                sep = 'Y';
                // Zero fields are not written, since the parser stores 0 for units it filled in
                // itself; previousFieldWritten then stays false so no designator is written for
                // them.
                if (v != 0) {
                   buf.append(v);
                   previousFieldWritten = true;
                }
             }
             v = src.get(2);
             if (v != UNDEFINED) {
                // The pending designator of the last written field goes before this field's
                // number.
                if (previousFieldWritten)
                   buf.append(sep);        // separator from prev. field
                sep = 'M';
                if (v != 0) {
                   buf.append(v);
                   previousFieldWritten = true;
                } else
                   previousFieldWritten = false;
             }

             v = src.get(4);
             if (v != UNDEFINED) {
                if (previousFieldWritten)
                   buf.append(sep);
                sep = 'D';
                if (v != 0) {
                   buf.append(v);
                   previousFieldWritten = true;
                } else
                   previousFieldWritten = false;
             }


             v = src.get(7);
             if (v != UNDEFINED) {
                if (previousFieldWritten)
                   buf.append(sep);
                sep = 'H';
                // T is written whenever an hour is defined, even when its value is 0, so "PT0S"
                // keeps its T.
                buf.append('T');
                writtenTimeDesignator = true;
                if (v != 0) {
                   buf.append(v);
                   previousFieldWritten = true;
                } else
                   previousFieldWritten = false;
             }


             v = src.get(8);
             if (v != UNDEFINED) {
                if (previousFieldWritten)
                   buf.append(sep);
                sep = 'M';
                // Minutes or seconds without an hour still need the T before them.
                if (!writtenTimeDesignator) {
                   buf.append('T');
                   writtenTimeDesignator = true;
                }
                if (v != 0) {
                   buf.append(v);
                   previousFieldWritten = true;
                } else
                   previousFieldWritten = false;
             }

             v = src.get(9);
             if (v != UNDEFINED) {
                if (previousFieldWritten)
                   buf.append(sep);
                sep = 'S';
                if (!writtenTimeDesignator)
                   buf.append('T');
                if (v != 0) {
                   buf.append(v);
                   previousFieldWritten = true;
                } else
                   previousFieldWritten = false;
             }
          }

          // When the last defined field was 0, or no field was written, a single 0 stands for it:
          // an all-zero time part gives "PT0S", and a source with no fields at all gives "P0Y".
          if (!previousFieldWritten)
             buf.append('0');

          // The fraction is padded on the left with zeros up to its stored digit count, so frac 5
          // with flen 3 becomes ".005".
          v = src.get(11);
          if (v != UNDEFINED) {
             buf.append('.');
             int flen = src.get(10);
             String fractionText = Integer.toString(v);
             for (int i = fractionText.length(); i < flen; i++)
                buf.append('0');
             buf.append(fractionText);
          }
          // The final designator is always written, after the fraction if there is one.
          buf.append(sep);
          return buf.toString();
       }

       /**
        * This method formats a TIME value of any form that parseISO8601Time
        * accepts: each field the value holds is written, and a duration as by
        * formatISO8601Duration.
        *
        * @param src
        *                ISO8601TimeInterface object
        * @return a String containing the time formatted in ISO8601 format
        */
       public static String formatISO8601Time(ISO8601TimeInterface src,
                                              boolean basic)
          throws BadTimeValueException {
          // Duration values are handed to formatISO8601Duration; everything below writes a time
          // instant.
          if (src.isDuration())
             return formatISO8601Duration(src, basic);
          StringBuffer buf = new StringBuffer();

          // A century or year keeps the digit count it was read with, 2 or 4 when unknown, and
          // its sign; more digits than that need a sign: "-0044", "+12020", "20C".
          boolean century = src.get(14) != UNDEFINED;
          int v = src.get(century ? 14 : 1);
          if (v != UNDEFINED) {
             int digits = src.get(15), least = century ? 2 : 4;
             if (digits == UNDEFINED)
                digits = least;
             if (v < 0)
                buf.append('-');
             else if (digits > least)
                buf.append('+');
             if (!ASN1TimeFormat.appendNumber(buf, Math.abs(v), digits))
                throw new BadTimeValueException((century ? "Century = " : "Year = ") + v);
             // After a year the date form is picked by the first defined field: a month gives a
             // calendar date or year and month, a week gives a week date, a day of year gives an
             // ordinal date, and a year alone is written as it is.
             if (century)
                buf.append('C');
             else if (src.get(2) != UNDEFINED) {
                // calendar date, or year and month
                if (!basic)
                   buf.append('-');
                // With a day the month and day are written by appendMD; without one only the
                // two-digit month follows, as in "1985-04".
                if (src.get(4) != UNDEFINED)
                   appendMD(buf, src, basic);
                else if (!ASN1TimeFormat.appendNumber(buf, src.get(2), 2))
                   throw new BadTimeValueException("Month = " + src.get(2));
             } else if (src.get(3) != UNDEFINED) {
                // week date, or year and week
                buf.append(basic ? "W" : "-W");
                if (!ASN1TimeFormat.appendNumber(buf, src.get(3), 2))
                   throw new BadTimeValueException("Week = " + src.get(3));
                // The day of week is optional and one digit wide, so "2009-W53" and "2009-W53-7"
                // are both written.
                v = src.get(6);
                if (v != UNDEFINED) {
                   if (!basic)
                      buf.append('-');
                   if (!ASN1TimeFormat.appendNumber(buf, v, 1))
                      throw new BadTimeValueException("Day of week = " + v);
                }
             } else if ((v = src.get(5)) != UNDEFINED) {
                // ordinal date
                if (!basic)
                   buf.append('-');
                if (!ASN1TimeFormat.appendNumber(buf, v, 3))
                   throw new BadTimeValueException("Day of year = " + v);
             }
          }

          // The time of day follows T after a date, then the fraction of its last field, then Z
          // or the difference from UTC in hours and minutes.
          v = src.get(7);
          // T is written only when a date was written before the hour.
          if (v != UNDEFINED) {
             if (buf.length() > 0)
                buf.append('T');
             if (!ASN1TimeFormat.appendNumber(buf, v, 2))
                throw new BadTimeValueException("Hour = " + v);
             // Minute and then second are written in turn until the first UNDEFINED one, so a
             // second is never written without a minute.
             for (int field = 8; field <= 9 && (v = src.get(field)) != UNDEFINED; field++) {
                if (!basic)
                   buf.append(':');
                if (!ASN1TimeFormat.appendNumber(buf, v, 2))
                   throw new BadTimeValueException((field == 8 ? "Minute = " : "Second = ") + v);
             }
             // The fraction follows the last time field written, with width taken from the stored
             // digit count in field 10, so leading zeros of the fraction are written again.
             v = src.get(11);
             if (v != UNDEFINED) {
                buf.append('.');
                if (!ASN1TimeFormat.appendNumber(buf, v, src.get(10)))
                   throw new BadTimeValueException("Fraction = " + v);
             }
             // The UTC flag wins over a numeric offset; both are written only after an hour.
             v = src.get(12);
             if (src.get(13) != UNDEFINED)
                buf.append('Z');
             else if (v != UNDEFINED) {
                // The offset is split into hours and minutes, each of width 2: -300 gives a minus
                // sign, 5 hours and 0 minutes, with a colon between them in extended form.
                buf.append(v < 0 ? '-' : '+');
                if (!ASN1TimeFormat.appendNumber(buf, Math.abs(v) / 60, 2))
                   throw new BadTimeValueException("Minute differential = " + v);
                if (!basic)
                   buf.append(':');
                ASN1TimeFormat.appendNumber(buf, Math.abs(v) % 60, 2);
             }
          }
          return buf.toString();
       }

       /**
        * This method formats AbstractISO8601Time having given kind into a
        * String.
        *
        * @param src
        *                AbstractISO8601Time object
        * @param kind
        *                Kind to use
        */
       public static String formatAbstractISO8601Time(AbstractISO8601Time src,
                                                      boolean basic, int kind)
          throws BadTimeValueException {
          // Kind 14 is a TIME of any form; 31 to 34 are DATE, TIME-OF-DAY, DATE-TIME and
          // DURATION. Any other kind is rejected.
          switch (kind) {
          case 14:
             return formatISO8601Time(src, basic);
          case 31:
             return formatISO8601Date(src, basic);
          case 32:
             return formatISO8601TimeOfDay(src, basic);
          case 33:
             return formatISO8601DateTime(src, basic);
          case 34:
             return formatISO8601Duration(src, basic);
          default:
             throw new BadTimeValueException("ISO8601TimeInterface value is bad");
          }
       }

       /**
        * This method formats ISO8601TimeInterface.
        *
        * @param src
        *                Java String object
        * @return a String containing the time formatted in ISO8601 format,
        *         The returned string will be exactly the same as the input
        *         time string
        */
       public static String formatISO8601String(ISO8601String src)
          throws BadTimeValueException {
          // Returns the text held by src without parsing or changing it.
          return src.stringValue();
       }

       /**
        * This method returns the value of src in the canonical form: commas
        * are replaced by dots, durations are reformatted, a ":00" minutes part
        * of a time zone offset is dropped, and a time zone of the second end
        * point that repeats the one of the first end point is removed.
        *
        * @param src
        *                ISO8601String object
        * @return the canonical string
        */
       public static String formatCanonicalISO8601String(ISO8601String src)
          throws BadTimeValueException {
          // The canonical form is built by splitting the value at solidus characters in the same
          // way as parseGenericISO8601Value.
          String valueStr = src.stringValue();
          int firstIndex = 0;
          int secondIndex = -1;
          int slashIndex;
          char c;
          int length = valueStr.length();
          boolean stripEndPoints = true;
          String prefix = "";

          // Commas become dots before any parsing, so only dots appear as decimal signs in the
          // result.
          valueStr = valueStr.replace(',', '.');
          // A recurrence prefix is copied unchanged, solidus included, and the parts after it
          // start at firstIndex.
          if (valueStr.charAt(0) == 'R') {
            slashIndex = valueStr.indexOf('/');
            firstIndex = slashIndex + 1;
            prefix = valueStr.substring(0, firstIndex);
          }
          // Without a second part, slashIndex is set to the string length so it can serve as the
          // end of the first part.
          slashIndex = valueStr.indexOf('/', firstIndex);
          if (slashIndex > 0) {
            secondIndex = slashIndex + 1;
            length = valueStr.length();
          }
          else {
            slashIndex = valueStr.length();
          }

          String formattedString;
          // Durations are normalised by parsing and formatting again, so zero fields written out
          // drop: "PT0H5M" becomes "PT5M".
          if(valueStr.charAt(firstIndex) == 'P') {
            ISO8601Duration isd = new ISO8601Duration();
            try {
              parseISO8601Duration(valueStr, isd, false, firstIndex, slashIndex);
              formattedString = formatISO8601Duration(isd, false);
              // A duration as first part turns off the time zone comparison below.
              stripEndPoints = false;
            }
            catch (BadTimeFormatException e) {
              throw new BadTimeValueException(e.getMessage());
            }
          }
          else {
            // A time instant is kept as written apart from its ":00" offset minutes.
            formattedString = formatCanonicalTimeInstant(valueStr, firstIndex, slashIndex);
          }
          if (secondIndex < 0) {
            return prefix + formattedString;
          }

          String formattedString2;
          if (valueStr.charAt(secondIndex) == 'P'){
            ISO8601Duration isd = new ISO8601Duration();
            try {
              parseISO8601Duration(valueStr, isd, false, secondIndex, length);
              formattedString2 = formatISO8601Duration(isd, false);
            }
            catch (BadTimeFormatException e) {
              throw new BadTimeValueException(e.getMessage());
            }
          }
          else {
            formattedString2 = formatCanonicalTimeInstant(valueStr, secondIndex, length);
            int formattedStringLen = formattedString.length();
            // Time zones are compared only between two instants of equal, more than four
            // character, formatted length.
            if (stripEndPoints &&
                formattedStringLen == formattedString2.length() &&
                formattedStringLen > 4) {
              // zoneLength 3 covers a short offset such as "+05" or "-05".
              int zoneLength = 3;
              c = formattedString.charAt(formattedStringLen - zoneLength);
              // A hyphen three characters from the end of a string longer than six characters with
              // no colon and no dot is the day separator of a date such as "1985-04-12", so c is
              // cleared and nothing is stripped.
              if (c == '-') {
                if (formattedString.indexOf(':') < 0 &&
                    formattedString.indexOf('.') < 0) {
                  if (formattedStringLen > 6) {
                    // a date without time part has no time zone
                    c = 0;
                  }
                }
              }
              else {
                // A colon three characters from the end means an offset with minutes such as
                // "+05:30", so the sign is looked for six characters from the end.
                if (c == ':' && formattedStringLen > 7) {
                  zoneLength = 6;
                  c = formattedString.charAt(formattedStringLen - zoneLength);
                }
              }
              // If both instants end in the same offset it is dropped from the second:
              // "2020-01-01T10:00+05:30/2020-01-01T12:00+05:30" becomes
              // "2020-01-01T10:00+05:30/2020-01-01T12:00".
              if (c == '-' || c == '+'){
                length = formattedString2.length();
                if (formattedString.substring(formattedStringLen-zoneLength,
                                              formattedStringLen).
                    equals(formattedString2.substring(length-zoneLength,length)))
                  formattedString2 = formattedString2.substring(0, length-zoneLength);
              }
            }
          }
          return prefix + formattedString + '/' + formattedString2;
       }

       /**
        * Returns the time instant between firstIndex and secondIndex, dropping
        * a ":00" minutes part of a trailing time zone offset.
        */
       public static String formatCanonicalTimeInstant(String value, int firstIndex, int secondIndex) {
         char c = 0;
         // secondIndex is an end position in value, not a length; when the six characters before
         // it are a sign, two digits, a colon and "00", the last three are cut, so
         // "2020-01-01T10:00+05:00" ends in "+05".
         if (secondIndex > 7) {
           c = value.charAt(secondIndex - 6);
           if (value.charAt(secondIndex - 1) == '0' &&
               value.charAt(secondIndex - 2) == '0' &&
               value.charAt(secondIndex - 3) == ':' &&
               (c == '+' || c == '-')) {
             secondIndex -= 3;
           }
         }
         return value.substring(firstIndex, secondIndex);
       }
}

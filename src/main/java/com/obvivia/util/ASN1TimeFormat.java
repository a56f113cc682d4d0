package com.obvivia.util;

import com.obvivia.asn1.AbstractTime;
import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.UTCTime;

/**
 * Provides conversion and validation routines.
 * 
 */
public class ASN1TimeFormat
{
	/**
	 * Appends padded decimal numbers (Used internally).
	 *
	 * @param buffer
	 *            The buffer where they are appended
	 * @param value
	 *            The value to append
	 * @param digits
	 *            The number of digits in which it must be padded
	 * @return true if the number can be represented with the given number of
	 *         digits
	 */
	public static boolean appendNumber(StringBuffer buffer, int value,
			int digits)
	{
		// Failure returns before anything is appended, so the buffer is unchanged. Negative values
		// are refused because Integer.toString would include a minus sign.
		if (value < 0)
		{
			return false;
		}

		String str = Integer.toString(value);
		int len = str.length();

		if (len > digits)
		{
			return false;
		}

		// Pads on the left with zeros: 7 with 2 digits gives "07", while 123 with 2 digits fails.
		for (int i = len; i < digits; ++i)
		{
			buffer.append('0');
		}

		buffer.append(str);

		return true;
	}

	/**
	 * Appends a month, a day, an hour, a minute, and a second identifying an
	 * instant, expressed with two digits each (Used internally).
	 *
	 * @param buffer
	 *            The buffer where they are appended
	 * @param object
	 *            AbstractTime to interpret
	 * @throws BadTimeValueException
	 *             if any value is out of range
	 * 
	 */
	static void appendMDHMS(StringBuffer buffer, AbstractTime object)
			throws BadTimeValueException
	{
		// month
		int value = object.getMonth();

		// Fields are appended and checked one at a time, so a failure can leave earlier fields in
		// the buffer. Only sign and two-digit width are checked, not calendar ranges.
		if (!appendNumber(buffer, value, 2))
		{
			throw new BadTimeValueException("Month = " + value);
		}

		// day
		value = object.getDay();

		if (!appendNumber(buffer, value, 2))
		{
			throw new BadTimeValueException("Day = " + value);
		}

		// hour
		value = object.getHour();

		if (!appendNumber(buffer, value, 2))
		{
			throw new BadTimeValueException("Hour = " + value);
		}

		// minute
		value = object.getMinute();

		if (!appendNumber(buffer, value, 2))
		{
			throw new BadTimeValueException("Minute = " + value);
		}

		// second
		value = object.getSecond();

		if (!appendNumber(buffer, value, 2))
		{
			throw new BadTimeValueException("Second = " + value);
		}
	}

	/**
	 * Minutes in a day. The UTC offset is limited to this, so at most one day boundary is crossed.
	 */
	private static final int _MINUTESPERDAY = 1440;
	private static final int[] _mdays = new int[]
	{ 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	private static boolean isLeap(int year)
	{
		return ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
	}

	/**
	 * Month must be 1 to 12. The Gregorian leap rule adds a day to February, so 2000 gets 29 days
	 * and 1900 gets 28.
	 */
	private static int mdays(int month, int year)
	{
		int value = _mdays[month - 1];

		if ((month == 2) && isLeap(year))
		{
			// February of a leap year
			++value;
		}

		return value;
	}

	/**
	 * Appends a year, a month, a day, an hour, a minute and a second,
	 * identifying an instant, expressed with four digits for year and two
	 * digits each for the rest. The difference in minutes with respect to UTC
	 * is used to convert the instant to UTC (Used internally).
	 *
	 * @param buffer
	 *            The buffer where they are appended
	 * @param two_digit_year
	 *            Whether only the least significant two digits of the year
	 *            should be used
	 * @param object
	 *            AbstractTime to interpret
	 * @param minutes
	 *            difference with UTC
	 * @throws BadTimeValueException
	 *             if any value is out of range
	 * 
	 */
	static void appendYMDHMS(StringBuffer buffer, boolean two_digit_year,
			AbstractTime object, int minutes) throws BadTimeValueException
	{
		// getting the values
		int year = object.getYear();
		int month = object.getMonth();
		int day = object.getDay();
		int hour = object.getHour();
		int minute = object.getMinute();
		int second = object.getSecond();

		// minutes of the day, converted to UTC
		minute = hour * 60 + minute - minutes;

		// the differential must not exceed one day
		if ((minutes < -_MINUTESPERDAY) || (minutes > _MINUTESPERDAY))
		{
			throw new BadTimeValueException("Difference with UTC = " + minutes);
		}

		// if day switch needed
		if (minute < 0)
		{
			// The offset is subtracted to reach UTC. For example, 00:30 with offset +60 gives -30,
			// which becomes 1410 (23:30) on the previous day.
			minute += _MINUTESPERDAY;
			--day;
		}
		else if (minute >= _MINUTESPERDAY)
		{
			minute -= _MINUTESPERDAY;
			++day;
		}

		hour = minute / 60;
		minute %= 60;

		// if month switch needed
		if (day < 1)
		{
			// Day 0 moves to the last day of the previous month, and January moves back to
			// December of the previous year; a two-digit year goes back from 00 to 99.
			if (--month < 1)
			{
				month = 12;
				year = (two_digit_year && year == 0) ? 99 : year - 1;
			}

			day += mdays(month, year);
		}
		else
		{
			// One month step is enough because the day moved by at most one. For example,
			// 1999-12-31 23:30 with offset -60 gives day 32, which becomes 2000-01-01 00:30.
			int daysPastMonthEnd = day - mdays(month, year);

			if (daysPastMonthEnd > 0)
			{
				if (++month > 12)
				{
					month = 1;
					++year;
				}

				day = daysPastMonthEnd;
			}
		}

		// filling buffer
		if (two_digit_year)
		{
			// Year must be checked for being negative first, because -100 % 100 is 0 and would
			// pass as "00".
			if ((year < 0) || !appendNumber(buffer, year % 100, 2))
			{
				throw new BadTimeValueException("Year = " + year);
			}
		}
		else if (!appendNumber(buffer, year, 4))
		{
			throw new BadTimeValueException("Year = " + year);
		}

		if (!appendNumber(buffer, month, 2))
		{
			throw new BadTimeValueException("Month = " + month);
		}

		if (!appendNumber(buffer, day, 2))
		{
			throw new BadTimeValueException("Day = " + day);
		}

		if (!appendNumber(buffer, hour, 2))
		{
			throw new BadTimeValueException("Hour = " + hour);
		}

		if (!appendNumber(buffer, minute, 2))
		{
			throw new BadTimeValueException("Minute = " + minute);
		}

		// Seconds are copied unchanged; the offset only moves minutes and larger fields.
		if (!appendNumber(buffer, second, 2))
		{
			throw new BadTimeValueException("Second = " + second);
		}
	}

	/**
	 * Appends a difference with UTC time expressed in hours and minutes. 'Z' is
	 * not appended (Used internally).
	 *
	 * @param buffer
	 *            The buffer where they are appended
	 * @param minutes
	 *            difference with UTC
	 * @throws BadTimeValueException
	 *             if any value is out of range
	 * 
	 */
	static void appendDifferential(StringBuffer buffer, int minutes)
			throws BadTimeValueException
	{
		int min = minutes;

		// A zero offset appends nothing, neither sign nor digits. For example, -330 gives "-0530".
		if (minutes < 0)
		{
			buffer.append('-');
			min = -minutes;
		}
		else if (minutes > 0)
		{
			buffer.append('+');
		}

		if (min > 0)
		{
			int hour = min / 60;
			min %= 60;

			// Offsets of 100 hours or more fail the two-digit hour.
			if (!appendNumber(buffer, hour, 2)
					|| !appendNumber(buffer, min, 2))
			{
				throw new BadTimeValueException("Minute differential = "
						+ minutes);
			}
		}
	}

	static final int T_NUMBER = 0;
	static final int T_SIGN = 1;
	static final int T_Z = 2;
	static final int T_DOT = 3;
	static final int T_EOF = 4;
	static final int T_UNKNOWN = 5;

	/**
	 * Classifies the character at position without consuming it. Both '.' and ',' count as
	 * fraction separators, and any position at or past limit is T_EOF.
	 */
	static int nextToken(String data, int position, int limit)
	{
		if (position < limit)
		{
			char c = data.charAt(position);

			if ((c >= '0') && (c <= '9'))
			{
				return T_NUMBER;
			}
			else if ((c == '.') || (c == ','))
			{
				return T_DOT;
			}
			else if ((c == '+') || (c == '-'))
			{
				return T_SIGN;
			}
			else if (c == 'Z')
			{
				return T_Z;
			}
			else
			{
				return T_UNKNOWN;
			}
		}

		return T_EOF;
	}

	static int readNumber(String data, int position, int size, int limit)
			throws NumberFormatException
	{
		// Reads exactly size characters as one decimal number. Running short of input or hitting a
		// non-digit throws NumberFormatException, which the parsers turn into
		// BadTimeFormatException.
		if (position + size > limit)
		{
			throw new NumberFormatException("position " + limit
					+ ": need more digits");
		}

		int value = 0;

		for (int i = 0; i < size; ++i)
		{
			char c = data.charAt(position + i);
			int v = Character.digit(c, 10);

			if (v == -1)
			{
				throw new NumberFormatException("position " + (position + i)
						+ ": unexpected character '" + c + "'");
			}

			value = value * 10 + v;
		}

		return value;
	}

	/**
	 * Converts GeneralizedTime to its string representation.
	 */
	public static String formatGeneralizedTime(GeneralizedTime object)
			throws BadTimeValueException
	{
		// initialize variables
		StringBuffer buffer = new StringBuffer();
		int temp;

		// year
		temp = object.getYear();

		if (!appendNumber(buffer, temp, 4))
		{
			throw new BadTimeValueException("Year = " + temp);
		}

		// month day hour minute second
		appendMDHMS(buffer, object);

		// millisecond
		temp = object.getMillisecond();

		// Trailing zeros are dropped from the fraction: 120 gives ".12", 500 gives ".5" and 5
		// gives ".005". Zero writes no fraction. Values of 1000 or more are too long for the
		// remaining digits and are rejected.
		if (temp > 0)
		{
			buffer.append('.');

			// The millisecond number is treated in order to avoid right zeroes
			int digits = 3;

			while (temp % 10 == 0)
			{
				temp /= 10;
				--digits;
			}

			if (!appendNumber(buffer, temp, digits))
			{
				throw new BadTimeValueException("Millisecond = " + temp);
			}
		}
		else if (temp < 0)
		{
			throw new BadTimeValueException("Millisecond = " + temp);
		}

		// Either 'Z' or difference in minutes relative to UTC
		if (object.getIsUTCTime())
		{
			buffer.append('Z');
		}
		else
		{
			// When the value is not UTC, a zero offset leaves it with no suffix at all.
			temp = object.getMinuteDifferential();
			appendDifferential(buffer, temp);
		}

		return buffer.toString();
	}

	/**
	 * Converts GeneralizedTime to its canonical string representation, which
	 * is always expressed in UTC and ends with 'Z'.
	 */
	public static String formatCanonicalGeneralizedTime(
			GeneralizedTime object) throws BadTimeValueException
	{
		String str;

		if (object.getIsUTCTime())
		{
			str = formatGeneralizedTime(object);
		}
		else
		{
			// initialize variables
			StringBuffer buffer = new StringBuffer();
			int temp = object.getMinuteDifferential();

			// With neither 'Z' nor an offset there is nothing to convert from, so no canonical
			// form can be produced.
			if (temp == 0)
			{
				throw new BadTimeValueException(
						"Time value must be in universal coordinated time "
								+ "format and must end with 'Z'");
			}

			// year month day hour minute second
			appendYMDHMS(buffer, false, object, temp);

			// millisecond
			temp = object.getMillisecond();

			// Milliseconds are written unchanged, since the conversion only shifts whole minutes.
			if (temp > 0)
			{
				buffer.append('.');

				// The millisecond number is treated in order to avoid right
				// zeroes
				int digits = 3;

				while (temp % 10 == 0)
				{
					temp /= 10;
					--digits;
				}

				if (!appendNumber(buffer, temp, digits))
				{
					throw new BadTimeValueException("Millisecond = " + temp);
				}
			}
			else if (temp < 0)
			{
				throw new BadTimeValueException("Millisecond = " + temp);
			}

			buffer.append('Z');

			str = buffer.toString();
		}

		return str;
	}

	/**
	 * Gets GeneralizedTime from a string. The not mandatory values are
	 * defaulted to zero or to no difference with UTC if they are not present
	 */
	public static GeneralizedTime parseGeneralizedTime(String str,
			GeneralizedTime object) throws BadTimeFormatException
	{
		return parseGeneralizedTime(str, false, object);
	}

	/**
	 * Gets GeneralizedTime from a string in canonical format.
	 */
	public static GeneralizedTime parseCanonicalGeneralizedTime(
			String str, GeneralizedTime object)
			throws BadTimeFormatException
	{
		return parseGeneralizedTime(str, true, object);
	}

	private static GeneralizedTime parseGeneralizedTime(String str,
			boolean canonical, GeneralizedTime object)
			throws BadTimeFormatException
	{
		try
		{
			// Must appear if value is canonical
			int year;
			int month;
			int day;
			// Defaulted to zero in case of being not canonical
			int hour = 0;
			int minute = 0;
			int second = 0;
			int millisecond = 0;
			// Defaulted to no difference with UTC in case of being not canonical
			int minutediff = 0;
			// Boolean variables to state if time is UTC
			boolean utc = false;

			// Fields sit at fixed positions: YYYYMMDD takes 0 to 7, then hour, minute and second
			// take two characters each.
			int pos = 0;
			int limit = str.length();

			// year
			year = readNumber(str, pos, 4, limit);
			pos += 4;

			// month
			month = readNumber(str, pos, 2, limit);
			pos += 2;

			// day
			day = readNumber(str, pos, 2, limit);
			pos += 2;

			// hour
			int token = nextToken(str, pos, limit);

			// Hour, minute and second can only be dropped from the end. Once one is missing,
			// nothing after it is read, and any fraction applies to the last field read.
			if (token == T_NUMBER)
			{
				hour = readNumber(str, pos, 2, limit);
				pos += 2;

				// minute
				token = nextToken(str, pos, limit);

				if (token == T_NUMBER)
				{
					minute = readNumber(str, pos, 2, limit);
					pos += 2;

					// second
					token = nextToken(str, pos, limit);

					if (token == T_NUMBER)
					{
						second = readNumber(str, pos, 2, limit);
						pos += 2;

						token = nextToken(str, pos, limit);
					}
					else if (canonical)
					{
						throw new BadTimeFormatException("position " + pos
								+ ": second digits 'SS' must be present in "
								+ "canonical encodings");
					}
				}
				else if (canonical)
				{
					throw new BadTimeFormatException("position " + pos
							+ ": minute digits 'MM' must be present in "
							+ "canonical encodings");
				}
			}
			else if (canonical)
			{
				throw new BadTimeFormatException("position " + pos
						+ ": hour digits 'HH' must be present in "
						+ "canonical encodings");
			}

			// millisecond. Decimal part
			if (token == T_DOT)
			{
				// '.' or ','
				if (canonical && (str.charAt(pos) == ','))
				{
					throw new BadTimeFormatException("position " + pos
							+ ": canonical format must use '.' instead of ','");
				}

				// Skip the separator; fractionEnd then scans to the end of the digit run. Outside
				// canonical mode an empty run reads as zero.
				++pos;

				int fractionEnd = pos;

				// Looking for the end
				while (nextToken(str, fractionEnd, limit) == T_NUMBER)
				{
					++fractionEnd;
				}

				// The last digit must be nonzero (in case of being canonical)
				if (canonical && ((pos == fractionEnd) || (str.charAt(fractionEnd - 1) == '0')))
				{
					throw new BadTimeFormatException(
							"position "
									+ pos
									+ ": non significant bits cannot be "
									+ "present in the decimal part of canonical "
									+ "encodings");
				}

				int digits;

				// The maximum number of digits is adjusted using the field size
				// in minutes, and seconds, to let the fraction to be translated
				// by correct rounding to the next smaller unit
				int max;
				int maxd;

				// The maximum number of significant digits to be read is
				// calculated
				if (pos == 9)
				{
					maxd = 7;
					max = 86399999;
				}
				else if (pos == 11)
				{
					maxd = 6;
					max = 3599999;
				}
				else if (pos == 13)
				{
					maxd = 4;
					max = 59999;
				}
				else
				{
					maxd = 3;
					max = 999;
				}

				// Computing the value
				digits = fractionEnd - pos;

				// At most one digit beyond maxd is read, and only for rounding; later digits are
				// ignored.
				if (digits > maxd + 1)
					digits = maxd + 1;

				int temp = readNumber(str, pos, digits, limit);

				// Shorter fractions are scaled up, so ".5" after the second gives 500.
				for (int i = 0; i < maxd - digits; ++i)
				{
					temp *= 10;
				}

				// converting the fraction to milliseconds, rounding when an
				// extra digit has been read
				switch (pos)
				{
				// One ten-thousandth of a minute is 6 ms. With five digits, each unit is 0.6 ms,
				// rounded to the nearest.
				case 13:
					// seconds
					if (digits > maxd)
					{
						temp = (3 * temp + 2) / 5;
					}
					else
					{
						temp = 6 * temp;
					}

					break;

				// One millionth of an hour is 3.6 ms, rounded to the nearest. With seven digits,
				// each unit is 0.36 ms, rounded.
				case 11:
					// minutes
					if (digits > maxd)
					{
						temp = (9 * temp + 12) / 25;
					}
					else
					{
						temp = (18 * temp + 2) / 5;
					}

					break;

				case 9:
					// hours
					if (digits > maxd)
					{
						// 0.864 is split into 4/5 plus 8/125, and the two remainders are combined
						// before rounding. This avoids overflowing int, since 864 times an
						// eight-digit value would.
						int temp1 = 4 * temp;
						int temp1rem5 = temp1 % 5;
						int temp2 = 8 * temp;
						int temp2rem125 = temp2 % 125;
						temp = temp1 / 5 + temp2 / 125
								+ (25 * temp1rem5 + temp2rem125 + 62) / 125;
					}
					else
					{
						// One ten-millionth of a day is 8.64 ms, taken as 8 plus 16/25, rounded.
						temp = 8 * temp + (16 * temp + 12) / 25;
					}

					break;

				default:
					if (digits > maxd)
					{
						// Four digits after the second are rounded to milliseconds: 1235 gives
						// 124.
						temp = (temp + 5) / 10;
					}
				}

				// Trimming current value
				if (temp > max)
				{
					// Rounding can reach a whole unit; for example, ".9999" after the second
					// rounds to 1000. Clamping it to 999 keeps anything from carrying into fields
					// already read.
					temp = max;
				}

				// flag of needing to translate to the next larger unit
				boolean translate = true;

				// The body runs once. It spreads the milliseconds over millisecond, second, minute
				// and hour, stopping at the field the fraction follows. Those fields are still
				// zero here. For example, "2020010112.5" gives 1800000 ms, so minute becomes 30.
				while (translate)
				{
					millisecond = temp % 1000;

					// seconds translating
					if (pos <= 13)
					{
						temp /= 1000;
						second += temp % 60;
					}
					else
					{
						translate = false;
					}

					// minutes translating
					if (translate)
					{
						if (pos <= 11)
						{
							temp /= 60;
							minute += temp % 60;
						}
						else
						{
							translate = false;
						}
					}

					// hours translating
					if (translate)
					{
						if (pos <= 9)
						{
							temp /= 60;
							hour += temp % 24;
						}

						translate = false;
					}
				}

				pos = fractionEnd;
				token = nextToken(str, pos, limit);
			}

			// Z
			if (token == T_Z)
			{
				utc = true;
				++pos;
			}
			else if (canonical)
			{
				throw new BadTimeFormatException(
						"position "
								+ pos
								+ ": UTC format with 'Z' is required in canonical "
								+ "encodings");
			}
			else if (token == T_SIGN)
			{
				// difference with UTC
				boolean plus = true;

				// An offset must have a sign followed by exactly four digits, HHMM.
				if (str.charAt(pos) == '-')
				{
					plus = false;
				}

				++pos;
				minutediff = 60
						* readNumber(str, pos,		// hour difference	read
								2, limit)
						+ readNumber(str, pos + 2,	// minute difference read
								2, limit);

				if (!plus)
				{
					minutediff = -minutediff;
				}

				pos += 4;
			}
			else if (token != T_EOF)
			{
				// Plain end of string is allowed here: the value is local time with a zero offset.
				throw new BadTimeFormatException("position " + pos
						+ ": unexpected character '" + str.charAt(pos) + "'");
			}

			// Checking that there are no other characters
			if (pos != limit)
			{
				throw new BadTimeFormatException("position " + limit
						+ ": unexpected extra characters");
			}

			// Setting the parts in object
			object.setYear(year);
			object.setMonth(month);
			object.setDay(day);
			object.setHour(hour);
			object.setMinute(minute);
			object.setSecond(second);
			object.setMinuteDifferential(minutediff);
			object.setMillisecond(millisecond);
			object.setIsUTCTime(utc);

			// The object only changes once the whole string has parsed, so a failed parse leaves
			// it as it was.
			return object;
		}
		catch (NumberFormatException exception)
		{
			// The message from readNumber becomes the BadTimeFormatException message.
			throw new BadTimeFormatException(exception.getMessage());
		}
	}

	/**
	 * Converts UTCTime to its string representation.
	 */
	public static String formatUTCTime(UTCTime object)
			throws BadTimeValueException
	{
		// Initializations
		StringBuffer buffer = new StringBuffer();
		int temp;

		// year
		temp = object.getYear();

		// Negative years are checked first for the same reason as above. A four-digit year such as
		// 2024 prints as "24".
		if (temp < 0 || !appendNumber(buffer, temp % 100, 2))
		{
			throw new BadTimeValueException("Year = " + temp);
		}

		// month day hour minute second
		appendMDHMS(buffer, object);

		// Either 'Z' or difference in minutes relative to UTC
		temp = object.getMinuteDifferential();

		// Here a zero offset means UTC and writes 'Z'; no separate UTC flag is consulted.
		if (temp == 0)
		{
			buffer.append('Z');
		}
		else
		{
			appendDifferential(buffer, temp);
		}

		return buffer.toString();
	}

	/**
	 * Converts UTCTime to its canonical string representation, which is
	 * always expressed in UTC and ends with 'Z'.
	 */
	public static String formatCanonicalUTCTime(UTCTime object)
			throws BadTimeValueException
	{
		// Initializations
		int temp = object.getMinuteDifferential();
		String str;

		if (temp == 0)
		{
			str = formatUTCTime(object);
		}
		else
		{
			// It has to be translated to UTC
			StringBuffer buffer = new StringBuffer();
			// The year is cut to two digits after conversion, so it wraps across a century both
			// ways: 991231233000-0100 gives "000101003000Z" and 000101003000+0100 gives
			// "991231233000Z".
			appendYMDHMS(buffer, true, object, temp);

			buffer.append('Z');

			str = buffer.toString();
		}

		return str;
	}

	/**
	 * Gets UTCTime from a string. The seconds default to zero if they are not
	 * present.
	 */
	public static UTCTime parseUTCTime(String str, UTCTime object)
			throws BadTimeFormatException
	{
		return parseUTCTime(str, false, object);
	}

	/**
	 * Gets UTCTime from a string in canonical format.
	 */
	public static UTCTime parseCanonicalUTCTime(String str, UTCTime object)
			throws BadTimeFormatException
	{
		return parseUTCTime(str, true, object);
	}

	private static UTCTime parseUTCTime(String str, boolean is_canonical,
			UTCTime object) throws BadTimeFormatException
	{
		try
		{
			// Variables initialized
			int year;
			int month;
			int day;
			int hour;
			int minute;
			// defaulted to zero
			int second;
			int difference_minute;

			int pos = 0;
			int limit = str.length();

			// year
			year = readNumber(str, pos, 2, limit);
			// The two-digit year is stored as read, 0 to 99, with no century added.
			pos += 2;

			// month
			month = readNumber(str, pos, 2, limit);
			pos += 2;

			// day
			day = readNumber(str, pos, 2, limit);
			pos += 2;

			// hour
			hour = readNumber(str, pos, 2, limit);
			pos += 2;

			// minute
			minute = readNumber(str, pos, 2, limit);
			pos += 2;

			// second
			int token = nextToken(str, pos, limit);

			// Only the seconds are optional, and canonical input requires them too.
			if (token == T_NUMBER)
			{
				second = readNumber(str, pos, 2, limit);
				pos += 2;

				token = nextToken(str, pos, limit);
			}
			else
			{
				// seconds defaulted at zero
				second = 0;

				if (is_canonical)
				{
					throw new BadTimeFormatException("position " + pos
							+ ": second digits 'SS' must be "
							+ "present in canonical encodings");
				}
			}

			// Z
			if (token == T_Z)
			{
				difference_minute = 0;
				++pos;
			}
			else if (is_canonical)
			{
				throw new BadTimeFormatException(
						"position "
								+ pos
								+ ": UTC format with 'Z' is required in canonical "
								+ "encodings");
			}
			else if (token == T_SIGN)
			{
				// difference with UTC
				boolean plus = true;

				if (str.charAt(pos) == '-')
				{
					plus = false;
				}

				++pos;
				difference_minute = 60
						* readNumber(str, pos,		// hour difference	read
								2, limit)
						+ readNumber(str, pos + 2,	// minute difference read
								2, limit);

				if (!plus)
				{
					difference_minute = -difference_minute;
				}

				pos += 4;
			}
			else
			{
				// either 'Z' or a differential is required
				if (token == T_EOF)
				{
					// Unlike GeneralizedTime, UTCTime must end with 'Z' or an offset.
					throw new BadTimeFormatException("position " + pos
							+ ": unexpected end of string");
				}
				else
				{
					throw new BadTimeFormatException("position " + pos
							+ ": unexpected character '" + str.charAt(pos)
							+ "'");
				}
			}

			// Checking that there are no other characters
			if (pos != limit)
			{
				throw new BadTimeFormatException("position " + limit
						+ ": unexpected extra characters");
			}

			// Setting the parts in object
			object.setYear(year);
			object.setMonth(month);
			object.setDay(day);
			object.setHour(hour);
			object.setMinute(minute);
			object.setSecond(second);
			object.setMinuteDifferential(difference_minute);

			return object;
		}
		catch (NumberFormatException exception)
		{
			throw new BadTimeFormatException(exception.getMessage());
		}
	}
}

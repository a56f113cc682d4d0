/*
 * Checks parsing, formatting, validation, comparison and cloning of the ASN.1 time types. These
 * are UTCTime and GeneralizedTime with their canonical UTC forms, the fixed ISO 8601 types, and
 * ISO8601Time, whose TimeSettings record which form a string used. GenericISO8601Value covers
 * intervals and recurrences. Parse errors and impossible values come out as two separate exception
 * types, with messages that give a zero-based position or the offending field. The last test swaps
 * the JVM default time zone to show that a time carrying its own offset gives the same instant
 * under any default.
 */
package com.obvivia.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.ASN1ValueFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import java.time.Instant;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

/** Times: UTCTime, GeneralizedTime and the ISO 8601 types with their TimeSettings. */
class ValueTimeTest {

    @Test
    void utcAndGeneralizedTimeParseAndFormat() {
        // formatTime keeps the local form as written, offset included.
        UTCTime u = new UTCTime("991231235959+0100");
        assertEquals("991231235959+0100", u.formatTime());
        // The canonical form subtracts the offset: 23:59:59 at +01:00 is 22:59:59Z.
        assertEquals("991231225959Z", ASN1TimeFormat.formatCanonicalUTCTime(u));
        // 00:30:00.5 at +01:00 is 23:30:00.5Z on 31 December 2019, and the fraction passes through
        // unchanged.
        GeneralizedTime g = new GeneralizedTime("20200101003000.5+0100");
        assertEquals("20200101003000.5+0100", g.formatTime());
        // the canonical form is in UTC, here across a year boundary
        assertEquals("20191231233000.5Z", ASN1TimeFormat.formatCanonicalGeneralizedTime(g));
        // a fraction of the hour is carried into the minutes
        assertEquals("\"20200101123000Z\"", new GeneralizedTime("2020010112.5Z").toString(new ASN1ValueFormat()));
    }

    @Test
    void iso8601TypesParseAndFormat() {
        // false gives the extended form with separators and true gives the basic form without
        // them; 29 February is accepted because 2020 is a leap year.
        assertEquals("2020-02-29", new ISO8601Date("2020-02-29").toFormattedString(false));
        assertEquals("20200229", new ISO8601Date("2020-02-29").toFormattedString(true));
        assertEquals("123456", new ISO8601TimeOfDay("12:34:56").toFormattedString(true));
        ISO8601DateTime dt = new ISO8601DateTime();
        // parseTime with true reads the basic form, and the extended output shows the same fields.
        dt.parseTime("20200229123456", true);
        assertEquals("2020-02-29T12:34:56", dt.toFormattedString(false));
        assertEquals("P1Y2M3DT4H5M6.5S", new ISO8601Duration("P1Y2M3DT4H5M6.5S").toFormattedString(false));
    }

    @Test
    void timeFormatsEveryFormItParses() {
        // {extended, basic}: the basic form is what BER and OER write
        String[][] forms = {
            {"2024-06-30T08:15:00Z", "20240630T081500Z"},
            {"2024-06-30T08:15:00.25+02:00", "20240630T081500.25+0200"},
            {"12:30", "1230"},
            {"2024-W10-2", "2024W102"},
            {"2024-182", "2024182"},
            {"-0044-03", "-004403"},
            {"+12020-01-01", "+120200101"},
            {"20C", "20C"},
            {"10:30:00.05-05:30", "103000.05-0530"},
            {"P2W", "2W"},
        };
        // Each row round-trips: the extended string formats back exactly, and the basic form drops
        // the separators (P2W becomes 2W). toString wraps the value as a TIME value assignment.
        // Stripping carriage returns makes the check pass whether lines end in CRLF or LF.
        for (String[] f : forms) {
            ISO8601Time t = new ISO8601Time(f[0]);
            assertEquals(f[0], t.toFormattedString(false));
            assertEquals(f[1], t.toFormattedString(true));
            assertEquals("value TIME ::= \"" + f[0] + "\"\n", t.toString().replace("\r", ""));
        }
        // a clone has settings of its own
        ISO8601Time date = new ISO8601Time("2024-06-30");
        // After set(7, 8) the clone formats with hour 08 and reports date-time settings, while the
        // original keeps its date-only settings and text, so the two do not share settings.
        ISO8601Time clone = date.clone();
        clone.set(7, 8);
        assertTrue(clone.getTimeSettings().isBasicDateTime());
        assertTrue(date.getTimeSettings().isBasicDate());
        assertEquals("2024-06-30", date.toFormattedString(false));
        assertEquals("2024-06-30T08", clone.toFormattedString(false));
        // the canonical UTCTime crosses a century both ways
        assertEquals("991231233000Z", ASN1TimeFormat.formatCanonicalUTCTime(new UTCTime("000101003000+0100")));
        // 000101003000+0100 is 23:30 on 31 December 1999 in UTC, so the two-digit year rolls back
        // from 00 to 99; here 991231233000-0100 rolls forward from 99 to 00.
        assertEquals("000101003000Z", ASN1TimeFormat.formatCanonicalUTCTime(new UTCTime("991231233000-0100")));
    }

    @Test
    void timeSettingsDescribeTheValue() {
        // The fraction .50 keeps both of its digits, so getTimeDigits is 2.
        TimeSettings s = new ISO8601Time("2020-05-01T10:00:00.50Z").getTimeSettings();
        assertTrue(s.isBasicDateTime() && s.isDateYearMonthDay() && s.isYearBasic());
        assertTrue(s.isTimeHourMinuteSecond() && s.isTimeFraction() && s.isTimeUTC());
        assertEquals(2, s.getTimeDigits());
        assertTrue(new ISO8601Time("2020-W05-3").getTimeSettings().isDateYearWeekDay());
        assertTrue(new ISO8601Time("1500-01-01").getTimeSettings().isYearProleptic());
        assertTrue(new ISO8601Time("-0044-03-15").getTimeSettings().isYearNegative());
        TimeSettings large = new ISO8601Time("+12020-01-01").getTimeSettings();
        assertTrue(large.isYearLarge());
        // The expanded year +12020 is flagged large and counted as five digits.
        assertEquals(5, large.getYearDigits());
        assertTrue(new ISO8601Time("20C").getTimeSettings().isDateCentury());
        // +05 is an hour-only difference from UTC and no seconds were written, so the settings
        // show hour-minute local time with a difference.
        TimeSettings t = new ISO8601Time("10:30+05").getTimeSettings();
        assertTrue(t.isBasicTime() && t.isTimeHourMinute() && t.isTimeLocalAndDifference());
        assertFalse(t.isTimeHourMinuteSecond());
        // 24:00 is the end-of-day midnight form.
        assertTrue(new ISO8601Time("2020-05-01T24:00").getTimeSettings().isMidnightEnd());
        // a change through set is seen by the next getTimeSettings
        ISO8601Time d = new ISO8601Time("2020-05-01");
        assertTrue(d.getTimeSettings().isBasicDate());
        // set changes the fields, and the next getTimeSettings reflects the change: the date
        // becomes a date-time.
        d.set(7, 10);
        assertTrue(d.getTimeSettings().isBasicDateTime());

        GenericISO8601Value r = new GenericISO8601Value("R5/2020-01-01T10:00+01/P1D");
        // R5 has one recurrence digit, and a start point followed by a duration sets the interval
        // type.
        TimeSettings rs = r.getTimeSettings();
        assertTrue(rs.isBasicRecurrentInterval() && rs.isIntervalTypeStartDuration() && rs.isRecurrenceDigits());
        assertEquals(1, rs.getRecurrenceDigits());
        // R with no count means unlimited recurrences.
        assertTrue(new GenericISO8601Value("R/P1D").getTimeSettings().isRecurrenceUnlimited());
        // the second end point takes the zone of the first one
        GenericISO8601Value se = new GenericISO8601Value("2020-01-01T10:00+01/2020-01-02T10:00");
        assertTrue(se.getTimeSettings().isIntervalTypeStartEnd() && se.getTimeSettings().isSEPointDateTime());
        assertEquals(60, se.getTime2().get(12));
    }

    @Test
    void badStringsAndImpossibleValues() {
        // Positions are zero-based: the string stops at index 10, where more fields are due.
        assertEquals("position 10: unexpected end of string",
                assertThrows(BadTimeFormatException.class, () -> new UTCTime("9912312359")).getMessage());
        // 'x' sits at index 7, the second digit of the day.
        assertEquals("position 7: unexpected character 'x'",
                assertThrows(BadTimeFormatException.class, () -> new GeneralizedTime("2020010x")).getMessage());
        // The extended date needs '-' at index 4, right after the year.
        assertEquals("position 4: expected '-' found '/'",
                assertThrows(BadTimeFormatException.class, () -> new ISO8601Date("2020/01/01")).getMessage());
        // Duration fields must come from years downwards, so Y after D is refused at index 4.
        assertEquals("position 4: unexpected duration field",
                assertThrows(BadTimeFormatException.class, () -> new ISO8601Duration("P3D2Y")).getMessage());
        // The string ends right after T, at index 10, where the time digits should start.
        assertEquals("position 10: expected digits",
                assertThrows(BadTimeFormatException.class, () -> new ISO8601Time("2020-05-01T")).getMessage());

        // Range errors come out as BadTimeValueException, naming the field and its value.
        assertEquals("Month = 13", assertThrows(BadTimeValueException.class,
                () -> new GeneralizedTime("20201301000000Z").validateTime()).getMessage());
        // 30 February is refused even though its syntax is valid.
        assertEquals("the day of the month 2 shall be between 1 and 29", assertThrows(BadTimeValueException.class,
                () -> ISO8601String.validateTime("2021-02-30")).getMessage());
        // An interval whose start is a plain date and whose end has a time of day is refused.
        assertTrue(assertThrows(BadTimeValueException.class, () -> ISO8601String.validateTime("2020-01-01/2020-01-02T10:00"))
                .getMessage().startsWith("the start and end points of the interval value"));
        // The end-of-day form 24:00 allows no nonzero seconds, so 24:00:01 is refused.
        assertTrue(assertThrows(BadTimeValueException.class, () -> ISO8601String.validateTime("2020-05-01T24:00:01"))
                .getMessage().startsWith("The seconds in the value representing the end of a calendar day"));
        // The constructor accepts year -5; the error appears only when the value is formatted.
        ISO8601Date negative = new ISO8601Date(-5, 1, 1);
        assertEquals("Year = -5", assertThrows(BadTimeValueException.class, () -> negative.toFormattedString(false)).getMessage());
        // A 36-hour duration is accepted inside a recurring interval, and validateTime returns
        // true on success.
        assertTrue(ISO8601String.validateTime("R5/2020-01-01T10:00:00+01:00/PT36H"));
    }

    @Test
    void equalityCompareAndClone() {
        GeneralizedTime z = new GeneralizedTime("20200101120000Z");
        GeneralizedTime plus1 = new GeneralizedTime("20200101130000+0100");
        // the same instant, but not the same value
        assertEquals(0, z.compareTo(plus1));
        // equals compares the written value, zone included, so the two differ even though
        // compareTo returns 0.
        assertNotEquals(z, plus1);
        // A tenth of a second later compares greater.
        assertEquals(-1, z.compareTo(new GeneralizedTime("20200101120000.1Z")));
        GeneralizedTime c = z.clone();
        assertEquals(z, c);
        assertEquals(z.hashCode(), c.hashCode());
        // Changing the clone's hour leaves the original at 12, so clone copies the fields.
        c.setHour(1);
        assertEquals(12, z.getHour());

        // 01:00 at +0000 is an hour after 00:00Z.
        assertEquals(-1, new UTCTime("200101000000Z").compareTo(new UTCTime("200101010000+0000")));
        assertEquals(-1, new ISO8601Date("2020-01-02").abstractCompareTo(new ISO8601Date("2020-01-10")));
        // fractions compare by value, whatever their digit counts
        assertEquals(1, new ISO8601Time("12:00:00.5").abstractCompareTo(new ISO8601Time("12:00:00.45")));
        // 1.05 s and 1.5 s differ, so the leading zero of the fraction is significant.
        ISO8601Duration dur = new ISO8601Duration("PT1.05S");
        assertEquals(dur, new ISO8601Duration("PT1.05S"));
        assertNotEquals(dur, new ISO8601Duration("PT1.5S"));
        assertEquals(dur.hashCode(), dur.clone().hashCode());

        // equalTo checks both the recurrence count and the duration.
        assertTrue(new GenericISO8601Value("R5/P1D").equalTo(new GenericISO8601Value("R5/P1D")));
        assertFalse(new GenericISO8601Value("R5/P1D").equalTo(new GenericISO8601Value("R6/P1D")));
        assertFalse(new GenericISO8601Value("R5/P1D").equalTo(new GenericISO8601Value("R5/P2D")));
    }

    @Test
    void iso8601InstantsDoNotDependOnTheDefaultZone() {
        // The default zone is shared by the whole JVM, so the finally block restores it for the
        // tests that run afterwards.
        TimeZone saved = TimeZone.getDefault();
        try {
            // 10:00Z is after 10:30+01:00 (09:30Z)
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // 10:00Z against 09:30Z gives 1 while Tokyo is the default, so the offsets written in
            // the strings are what count.
            assertEquals(1, new ISO8601Time("2020-01-01T10:00:00Z").compareTo(new ISO8601Time("2020-01-01T10:30:00+01:00")));
            // no daylight shift is added to a time with its own offset
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
            // July is summer time in Paris, yet 10:00+02:00 maps to 08:00Z with no extra hour
            // added.
            assertEquals(Instant.parse("2020-07-01T08:00:00Z"),
                    new ISO8601Time("2020-07-01T10:00:00+02:00").toDate().toInstant());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}

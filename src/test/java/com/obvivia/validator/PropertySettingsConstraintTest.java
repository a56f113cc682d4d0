/*
 * Checks PropertySettingsConstraint.checkPredicate against each TIME SETTINGS property: basic
 * kind, date and year forms, time components, fraction, time zone, midnight, interval type and its
 * points, and recurrence. Settings are built by setting properties on a fresh MutableTimeSettings.
 * A value that passes returns true; one that fails throws ValidateFailedException with reason 43,
 * the fixed V043 prefix and a text naming the broken property.
 */
package com.obvivia.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.metadata.MutableTimeSettings;
import com.obvivia.metadata.TimeSettings;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

/** PropertySettingsConstraint: each property of a TIME (SETTINGS "...") constraint. */
class PropertySettingsConstraintTest {

    /**
     * Starts from MutableTimeSettings(0, 0, 0, 0), which basicKinds shows accepts every kind of
     * value, so only the properties the lambda sets restrict it.
     */
    private static TimeSettings settings(Consumer<MutableTimeSettings> set) {
        MutableTimeSettings s = new MutableTimeSettings(0, 0, 0, 0);
        set.accept(s);
        return s;
    }

    /**
     * Each value is wrapped in an ISO8601String and must pass; the value itself is the assertion
     * message.
     */
    private static void ok(TimeSettings c, String... values) throws Exception {
        for (String v : values)
            assertTrue(PropertySettingsConstraint.checkPredicate(new ISO8601String(v), c), v);
    }

    /** Asserts reason 43 and the text after "V043: property settings constraint violated: ". */
    private static void fails(TimeSettings c, String value, String text) {
        ValidateFailedException e = assertThrows(ValidateFailedException.class,
                () -> PropertySettingsConstraint.checkPredicate(new ISO8601String(value), c), value);
        assertEquals(43, e.getReason());
        assertEquals("V043: property settings constraint violated: " + text, e.getMessage());
    }

    @Test
    void basicKinds() throws Exception {
        // Packed settings for the comment's three properties. The following lines reject time,
        // date-time, interval and recurrent interval values by name.
        TimeSettings date = new TimeSettings(1377, 0, 0, 0);   // Basic=Date Date=YMD Year=Basic
        ok(date, "2020-01-31");
        fails(date, "10:00", "The value shall not have Time property settings");
        fails(date, "2020-01-31T10:00", "The value shall not have Date-Time property settings");
        fails(date, "2020-01-01/P1D", "The value shall not have Interval property settings");
        fails(date, "R2/2020-01-01/P1D", "The value shall not have Recurrent-Interval property settings");
        // The reverse case: settings that allow only times reject a date.
        fails(settings(s -> s.setBasicTime()), "2020-01-31", "The value shall not have Date property settings");
        // Unparsable input fails with reason 43 too; the 'x' in "20x" is at position 2, counting
        // from 0.
        fails(date, "20x", "position 2: invalid character in time value");
        // With no properties set, all six kinds pass, including a bare duration.
        ok(new TimeSettings(0, 0, 0, 0), "2020-01-31", "10:00", "2020-01-31T10:00", "2020-01-01/P1D", "R2/2020-01-01/P1D", "P1D");
        // A value that is not an ISO8601String passes without any check.
        assertTrue(PropertySettingsConstraint.checkPredicate(new INTEGER(1), date));
    }

    @Test
    void dateAndYear() throws Exception {
        // YMD needs a day and a month: "2020-01" lacks the day, and a week date lacks the month.
        TimeSettings ymd = settings(s -> { s.setBasicDate(); s.setDateYearMonthDay(); });
        fails(ymd, "2020-01", "the value shall contain the day component");
        fails(ymd, "2020-W05", "the value shall contain the month component");
        // YM forbids the day that YMD requires.
        TimeSettings ym = settings(s -> { s.setBasicDate(); s.setDateYearMonth(); });
        ok(ym, "2020-01");
        fails(ym, "2020-01-31", "the value shall not contain the day component");
        // YWD needs a weekday after the week, YW forbids it, and a calendar date lacks the week
        // component.
        TimeSettings ywd = settings(s -> { s.setBasicDate(); s.setDateYearWeekDay(); });
        ok(ywd, "2020-W05-3");
        fails(ywd, "2020-W05", "the value shall contain the day component");
        fails(ywd, "2020-01-31", "the value shall contain the week component");
        TimeSettings yw = settings(s -> { s.setBasicDate(); s.setDateYearWeek(); });
        ok(yw, "2020-W05");
        fails(yw, "2020-W05-3", "the value shall not contain the day component");
        // YD takes a 3-digit day of the year, as in "2020-045", so a month and day form is
        // refused.
        TimeSettings yd = settings(s -> { s.setBasicDate(); s.setDateYearDay(); });
        ok(yd, "2020-045");
        fails(yd, "2020-01-31", "the value shall have the day of the year component (3 digits)");
        // Year alone: any further component is refused.
        TimeSettings y = settings(s -> { s.setBasicDate(); s.setDateYear(); });
        ok(y, "2020");
        fails(y, "2020-045", "the value shall contain the year component only");
        // Century is the year without its last two digits, so "20C" stands for 2000..2099. Under
        // Year=Basic, "14C" falls before 1582 and counts as proleptic.
        TimeSettings century = settings(s -> { s.setBasicDate(); s.setDateCentury(); s.setYearBasic(); });
        ok(century, "20C");
        fails(century, "2020", "expected the century component only");
        fails(century, "14C", "the century component of the time value is in proleptic Gregorian Calendar");
        // Settings that require a day refuse a century value.
        fails(ymd, "20C", "the year component shall not be century");
        // Year: Basic (1582..9999), Proleptic, Negative, Large with its digit count
        TimeSettings basic = new TimeSettings(1377, 0, 0, 0);
        fails(basic, "1500-01-01", "the year component of the time value is in proleptic Gregorian Calendar");
        fails(basic, "-0012-01-01", "the year component of the time value is negative");
        fails(basic, "+12345-01-01", "the year component shall not have 5 digits");
        // Year=Large with 5 digits requires exactly 5, signed, and excludes the basic range, so
        // plain "2020" fails.
        TimeSettings large = settings(s -> { s.setBasicDate(); s.setDateYear(); s.setYearLarge(); s.setYearDigits(5); });
        ok(large, "+12345");
        fails(large, "+123456", "the year component shall have 5 digits");
        fails(large, "2020", "the year component shall not be in the range 1582 to 9999");
        // For century values the digit count drops by two: 5-digit years give 3-digit centuries,
        // so "123C" passes and "1234C" fails.
        TimeSettings largeCentury = settings(s -> { s.setBasicDate(); s.setDateCentury(); s.setYearLarge(); s.setYearDigits(5); });
        ok(largeCentury, "123C");
        fails(largeCentury, "1234C", "the century component shall have 3 digits");
    }

    @Test
    void timeZoneAndMidnight() throws Exception {
        // HMS needs both minute and second; "10" reports the missing minute first.
        TimeSettings hms = settings(s -> { s.setBasicTime(); s.setTimeHourMinuteSecond(); });
        ok(hms, "10:00:00");
        fails(hms, "10:00", "the value shall contain the second component");
        fails(hms, "10", "the value shall contain the minute component");
        // HM refuses seconds, and H refuses anything past the hour.
        TimeSettings hm = settings(s -> { s.setBasicTime(); s.setTimeHourMinute(); });
        fails(hm, "10:00:00", "the value shall not contain the second component");
        TimeSettings h = settings(s -> { s.setBasicTime(); s.setTimeHour(); });
        ok(h, "10");
        fails(h, "10:00", "the value shall contain the hour component of the Time only");
        // The fraction needs exactly 2 digits. ".5" has one and a value without a fraction has
        // none, and both report the same text.
        TimeSettings f2 = settings(s -> { s.setBasicTime(); s.setTimeHourMinuteSecond(); s.setTimeFraction(); s.setTimeDigits(2); });
        ok(f2, "10:00:00.25");
        fails(f2, "10:00:00.5", "expected 2 fractional digits");
        fails(f2, "10:00:00", "expected 2 fractional digits");
        // UTC needs a trailing Z, Local forbids it, and LD needs an offset such as +01:00.
        TimeSettings utc = settings(s -> { s.setBasicTime(); s.setTimeUTC(); });
        ok(utc, "10:00Z");
        fails(utc, "10:00", "the value shall specify UTC time only");
        fails(settings(s -> { s.setBasicTime(); s.setTimeLocal(); }), "10:00Z", "the value shall specify local time only");
        TimeSettings ld = settings(s -> { s.setBasicTime(); s.setTimeLocalAndDifference(); });
        ok(ld, "10:00+01:00");
        fails(ld, "10:00", "the value shall specify local time with the difference from UTC");
        // Midnight=Start accepts 00:00 and refuses other times; Midnight=End accepts 24:00 and
        // refuses 00:00.
        TimeSettings start = settings(s -> { s.setBasicTime(); s.setMidnightStart(); });
        ok(start, "00:00");
        fails(start, "10:00", "the value shall represent midnight at the start of a day");
        TimeSettings end = settings(s -> { s.setBasicTime(); s.setMidnightEnd(); });
        ok(end, "24:00");
        fails(end, "00:00", "the value shall represent midnight at the end of a day");
        // For date-time values the date and time properties apply to their own parts: a local time
        // fails the UTC rule, and an ordinal date fails the YMD rule.
        TimeSettings dt = settings(s -> { s.setBasicDateTime(); s.setDateYearMonthDay(); s.setTimeHourMinute(); s.setTimeUTC(); });
        ok(dt, "2020-01-31T10:00Z");
        fails(dt, "2020-01-31T10:00", "the value shall specify UTC time only");
        fails(dt, "2020-045T10:00Z", "the value shall contain the month component");
    }

    @Test
    void intervalsAndRecurrence() throws Exception {
        // Start-end intervals with date points. The start must come before the end, and
        // start-duration forms and date-time points are refused.
        TimeSettings seDate = settings(s -> { s.setBasicInterval(); s.setIntervalTypeStartEnd(); s.setSEPointDate(); });
        ok(seDate, "2020-01-01/2020-02-01");
        fails(seDate, "2020-02-01/2020-01-01", "The start point in the interval value must chronologically precede the end point");
        fails(seDate, "2020-01-01/P1D", "the value shall not have Start time point and Duration");
        fails(seDate, "2020-01-01T10:00/2020-01-02T10:00", "the value shall not have Date-Time property setting");
        // Without an SE point setting both points may be date-times, but they must share their
        // properties; "2020-02" lacks the day that "2020-01-01" has.
        TimeSettings seAll = settings(s -> { s.setBasicInterval(); s.setIntervalTypeStartEnd(); });
        ok(seAll, "2020-01-01T10:00/2020-01-02T10:00");
        fails(seAll, "2020-01-01/2020-02", "the start and end points of the interval value shall have the same time properties");
        // Local-or-UTC=LD applies to the start point only
        TimeSettings seLD = settings(s -> { s.setBasicInterval(); s.setIntervalTypeStartEnd(); s.setSEPointDateTime(); s.setTimeLocalAndDifference(); });
        ok(seLD, "2020-01-01T10:00+01:00/2020-01-02T10:00");
        fails(seLD, "2020-01-01T10:00/2020-01-02T10:00+01:00", "the value shall specify local time with the difference from UTC");
        // Start-duration with date-time points: a date start and the duration-end order are
        // refused.
        TimeSettings sd = settings(s -> { s.setBasicInterval(); s.setIntervalTypeStartDuration(); s.setSEPointDateTime(); });
        ok(sd, "2020-01-01T10:00/P1D");
        fails(sd, "2020-01-01/P1D", "the value shall not have only Date property setting");
        fails(sd, "P1D/2020-01-01T10:00", "the value shall not have Duration and End time point");
        // Duration-end with time points; a bare duration is not an interval of this type.
        TimeSettings de = settings(s -> { s.setBasicInterval(); s.setIntervalTypeDurationEnd(); s.setSEPointTime(); });
        ok(de, "PT1H/10:00");
        fails(de, "P1D/2020-01-01", "the value shall not have only Date property setting");
        fails(de, "PT1H", "the value shall not be Duration");
        // Interval type Duration accepts a bare duration.
        ok(settings(s -> { s.setBasicInterval(); s.setIntervalTypeDuration(); }), "P1D");
        // The recurrence count must have exactly 1 digit: R5 passes, R15 has two and a bare R has
        // none, and both failures give the same text.
        TimeSettings r1 = settings(s -> { s.setBasicRecurrentInterval(); s.setRecurrenceDigits(); s.setRecurrenceDigits(1); });
        ok(r1, "R5/2020-01-01/P1D");
        fails(r1, "R15/2020-01-01/P1D", "the number of recurrences component shall have 1 digit(s)");
        fails(r1, "R/2020-01-01/P1D", "the number of recurrences component shall have 1 digit(s)");
        // Unlimited recurrence takes a bare R with no digits. With interval type Duration, a
        // start-duration interval is refused as well.
        TimeSettings unlimited = settings(s -> { s.setBasicRecurrentInterval(); s.setRecurrenceUnlimited(); s.setIntervalTypeDuration(); });
        ok(unlimited, "R/P1D");
        fails(unlimited, "R5/P1D", "the recurring interval shall not contain recurrence digits because the 'Recurrence' property setting is 'Unlimited'");
        fails(unlimited, "R/2020-01-01/P1D", "the value shall not have Start time point and Duration");
    }
}

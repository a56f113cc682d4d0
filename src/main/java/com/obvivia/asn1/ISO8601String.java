package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;

import java.io.PrintWriter;

/**
 * This class represents an ASN.1 TIME value held as a string in the
 * representation format specified in ISO 8601.<br>
 * The value can be validated with validateTime(java.lang.String), which parses
 * the string into com.obvivia.asn1.ISO8601TimeInterface members and checks the
 * ranges of their components.
 *
 * @see ISO8601TimeInterface
 */
public class ISO8601String extends AbstractString16 {
    /**
     * Marker that ISO8601TimeInterface.get returns for an absent component. Every range check
     * below skips a component holding this value, so an absent component is never out of range.
     */
    public static final int UNDEFINED = Integer.MIN_VALUE;

    /**
     * Returns a clone of this ISO8601String.
     *
     * @return The clone of this object.
     */
    @Override
    public ISO8601String clone() {
        return (ISO8601String) super.clone();
    }

    /**
     * Default constructor.
     */
    public ISO8601String() {
        super();
    }

    /**
     * Constructor that sets the value.
     *
     * @param time
     * A java.lang.String representation of the time with the format defined in
     * ISO 8601
     */
    public ISO8601String(String time) {
        super(time);
    }

    /**
     * Constructor that sets the value.
     *
     * @param time
     * A char representation of the time with the format defined in
     * ISO 8601
     */
    public ISO8601String(char[] time) {
        super.setValue(time);
    }

    /**
     * This method uses the rules specified in ISO 8601 for ISO 8601
     * values validation.
     *
     * @param time A java.lang.String representation of the ISO8601String defined in ISO 8601.
     * @throws BadTimeValueException
     */
    public static boolean validateTime(String time) throws BadTimeValueException {
        /* a recurrence count of zero is not allowed */
        if ((time.charAt(0) == 'R') && (time.charAt(1) == '0')) {
            // A recurrence count starting with zero, such as "R0/...", is rejected before parsing.
            // Other strings go straight to the parser.
            throw new BadTimeValueException(
                    "The number identifying the recurrence digits after 'R' must be 1, 2, 3, etc" +
                            " or empty in the time value " + time);
        }

        /* parse the string to construct GenericISO8601Interface types */
        GenericISO8601Value monoType;
        try {
            monoType = new GenericISO8601Value(time);
        } catch (BadTimeFormatException e) {
            // A parse failure is rethrown as BadTimeValueException, so callers handle one
            // exception type. The message keeps the parser's text.
            throw new BadTimeValueException(e.toString());
        }

        // The settings of the whole value decide whether it is an interval. The end points carry
        // their own settings, and those are used for their checks below.
        TimeSettings timeSettings = monoType.getTimeSettings();
        /* if its an interval */
        if ((timeSettings.isBasicInterval()) || (timeSettings.isBasicRecurrentInterval())) {
            /* get the end points of the interval */
            ISO8601TimeInterface t1 = monoType.getTime1();
            ISO8601TimeInterface t2 = monoType.getTime2();
            /* if IntervalTypeStartEnd */
            if (timeSettings.isIntervalTypeStartEnd()) { // t1/t2
                /* check if the two TimeInterfaces have the same TimeSettings*/
                boolean sametime = t1.getTimeSettings().compareInstantSetting(t2.getTimeSettings());
                // Start and end of a start/end interval must have matching instant settings. For
                // example, a date-time start with a date-only end is rejected.
                if (!sametime) {
                    throw new BadTimeValueException("the " +
                            "start and end points of the interval value shall have the " +
                            "same time properties");
                }
                /* validate the two TimeIntervals */
                validateDateTime(t1, t1.getTimeSettings());
                // Each end point is validated against its own settings, not those of the interval.
                validateDateTime(t2, t2.getTimeSettings());
                /* if IntervalTypeStartDuration */
            } else if (timeSettings.isIntervalTypeStartDuration()) {
                /* validate the time */
                validateDateTime(t1, t1.getTimeSettings());
                /* IntervalTypeDurationEnd */
            } else if (timeSettings.isIntervalTypeDurationEnd()) {
                /* validate the time */
                validateDateTime(t2, t2.getTimeSettings());
            }
        } else {
            /* if its not an interval */
            /* check if the genericISO8601Value is correct */
            validateDateTime(monoType.getTime1(), timeSettings);
        }

        // Only ever returns true; any failure is reported by an exception.
        return true;
    }

    /**
     * Validate a time depending on its value.
     *
     * @throws BadTimeValueException
     */
    static boolean validateDateTime(ISO8601TimeInterface time, TimeSettings timeSettings)
            throws BadTimeValueException {
        // Which checks run depends on the kind the settings describe. A value that is neither
        // date-time, date nor time passes without any component check.
        if (timeSettings.isBasicDateTime()) {
            if (timeSettings.isDateYearWeekDay() || timeSettings.isDateYearMonthDay() ||
                    timeSettings.isDateYearDay()) {
                /* validate the date */
                validateDate(time);
                /* validate the time */
                validateTimeValue(time);
            } else {
                // A date-time needs a day-level date (calendar, ordinal or week date). Year-only,
                // year-month or year-week dates combined with a time of day are rejected.
                throw new BadTimeValueException("A time of day component shall be absent because" +
                        " a day is not specified in the date component in" +
                        " the time value");
            }
            /* if its a date */
        } else if (timeSettings.isBasicDate()) {
            /* validate the date */
            validateDate(time);
            /* if its a time of day */
        } else if (timeSettings.isBasicTime()) {
            /* validate the time */
            validateTimeValue(time);
        }
        return true;
    }


    /**
     * Validate the date components of the time provided as the time parameter
     * according to the ISO8601TimeInterface model.
     *
     * @param time The time value whose date component shall be checked for compliance with ISO 8601.
     * @throws BadTimeValueException
     */
    static boolean validateDate(ISO8601TimeInterface time) throws BadTimeValueException {
        /* setup the month days array */
        int month_days[] = {
                31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
        };

        // Field numbers follow ISO8601TimeInterface.get: 2 month, 3 week, 4 day of month, 5 day of
        // year, 6 day of week.
        int month = time.get(2); // month

        /* month - 01-12 */
        if (month != UNDEFINED) {
            if ((month < 1) || (month > 12)) {
                throw new BadTimeValueException("The month component shall be between 1 " +
                        "and 12");
            }
        }
        /* week - 01-53 */

        int temp = time.get(3); // week of year
        if (temp != UNDEFINED) {
            if ((temp < 1) || (temp > 53)) {
                throw new BadTimeValueException("The week component shall be between 1 and 53");
            }
        }
        /* 1-366 */

        temp = time.get(5); // day of year
        if (temp != UNDEFINED) {
            if ((temp < 1) || (temp > 366)) {
                throw new BadTimeValueException("The day of year component shall be between 1" +
                        " and 366");
            }
        }

        /* 1-7 */
        temp = time.get(6); // day of week
        if (temp != UNDEFINED) {
            if ((temp < 1) || (temp > 7)) {
                throw new BadTimeValueException("The day of week component shall be between " +
                        "1 and 7");
            }
        }

        /* the day of the month is limited by the number of days in the month */
        int dayOfMonth = time.get(4); // day of month
        // Each table entry is the largest day that month can have in any year, so 29 February
        // passes whatever the year. The limit is taken from the month read above.
        if (dayOfMonth != UNDEFINED) {
            if ((dayOfMonth < 1) || (dayOfMonth > month_days[month - 1])) {
                throw new BadTimeValueException("the day of the month " + month + " shall be " +
                        "between 1 and " + month_days[month - 1]);
            }
        }

        return true;
    }

    /**
     * Validate the time of day provided by parameter according to the
     * ISO8601TimeInterface model.
     *
     * @param time
     * @throws BadTimeValueException
     */
    static boolean validateTimeValue(ISO8601TimeInterface time) throws BadTimeValueException {
        /* its a time of day */
        /* get hour */
        int hour = time.get(7);
        /* 0-24 */
        if (hour != UNDEFINED) {
            // Hour 24 is accepted as the end of a calendar day. The checks that follow require its
            // minutes, seconds and fraction to be zero, so 24:00:00 passes and 24:00:01 fails.
            if ((hour < 0) || (hour > 24)) {
                throw new BadTimeValueException("The hour component of the time value shall be " +
                        "between 00 and 24");
            }
        }
        /* get minute */
        int min = time.get(8);
        /* 0-59 */
        if (min != UNDEFINED) {
            if ((min < 0) || (min > 59)) {
                throw new BadTimeValueException("The minute component of the time value " +
                        " shall be between 00 and 59");
            } else if ((hour == 24) && (min > 0)) {
                throw new BadTimeValueException("The minutes in the value representing " +
                        "the end of a calendar day shall contain only zeros");
            }
        }
        /* get second */
        int sec = time.get(9);
        /* 0-59/60 */
        if (sec != UNDEFINED) {
            // Second 60 is allowed, so a leap second such as 23:59:60 passes.
            if ((sec < 0) || (sec > 60)) {
                throw new BadTimeValueException("The second component of the time value " +
                        " shall be between 00 and 60");
            } else if ((hour == 24) && (sec > 0)) {
                throw new BadTimeValueException("The seconds in the value representing " +
                        "the end of a calendar day shall contain only zeros");
            }
        }
        /* get decimal fraction */
        int frac = time.get(11);
        // An absent fraction is Integer.MIN_VALUE and so never greater than zero. Only a nonzero
        // fraction at hour 24 fails.
        if (hour == 24) {
            if (frac > 0) {
                throw new BadTimeValueException("The decimal fraction in the value representing " +
                        "the end of a calendar day shall contain only zeros");
            }
        }
        /* get minute differential */
        int diff = time.get(12);

        // The limit 900 minutes is 15 hours, so a differential of 900 passes and 901 fails. An
        // absent differential is Integer.MIN_VALUE, which neither side of the test rejects.
        if (((diff != UNDEFINED) && (diff < -900)) || (diff > 900)) {
            throw new BadTimeValueException("Time differences from UTC in the range -15 " +
                    "to +15 hours are only supported");
        }

        return true;
    }

    /**
     * Get the name of this ASN.1 type (i.e. "TIME").
     *
     * @return The name of this type.
     */
    @Override
    public String getTypeName() {
        return "TIME";
    }

    /**
     * Print this type on the given PrintWriter.
     *
     * @param printer The DataPrinter to use to print the value.
     * @param pw The PrintWriter to print to.
     */
    @Override
    public void printValue(DataPrinter printer, PrintWriter pw) throws Exception {
        printer.print(this, pw);
    }
}

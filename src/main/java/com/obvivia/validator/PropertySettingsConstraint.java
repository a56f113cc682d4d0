/*
 * Checks an ISO 8601 string value against a TimeSettings constraint and throws
 * ValidateFailedException, tagged with the property-settings descriptor, at the first violation
 * found. checkPredicate parses the value into a GenericISO8601Value, reads the value's own
 * TimeSettings and dispatches on its basic kind to the date, time, date-time, interval or
 * recurring-interval check. These checks build on one another: date-time runs the date check then
 * the time check, a recurring interval runs its recurrence check then the interval check, and
 * interval points go through checkSEPoint back into the date and time checks. Each check returns
 * true when it does not throw, so the boolean carries no further information.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ISO8601TimeInterface;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * The methods of this class check the constraints on the ISO8601 string values
 * imposed by the time property settings.
 * 
 * <BR>
 * Package:  com.obvivia.validator <BR>
 * File: PropertySettingsConstraint.java <BR>
 * Class: PropertySettingsConstraint<BR>
 */
public class PropertySettingsConstraint {

    /**
     * Returns true for any value that is not an ISO8601String, so only ISO 8601 strings are
     * constrained here; for those it either returns true or throws, because every helper it
     * reaches returns true on success.
     */
    public static boolean checkPredicate(AbstractData value, TimeSettings constraint)
            throws ValidateFailedException {
        if (!(value instanceof ISO8601String)) {
            return true;
        }
        // The string is parsed into a generic form whose TimeSettings describe the components it
        // actually carries; the same parsed object goes on to the interval checks so they can
        // reach its start and end points.
        GenericISO8601Value dc = new GenericISO8601Value();
        try {
            dc.setValue(((ISO8601String) value).stringValue());
        } catch (BadTimeFormatException e) {
            // A string that does not parse is reported as a constraint failure carrying the
            // parser's message, so callers see one exception type for both malformed and
            // disallowed values.
            throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null, e.getMessage());
        }
        TimeSettings ts = dc.getTimeSettings();
        // A constraint that allows all basic kinds lets each branch below skip its kind test and
        // go straight to the detailed check for that kind.
        boolean all = constraint.isBasicAll();
        // The kinds are tested in this order, so a value whose settings report more than one kind
        // is handled by the first that matches: date-time, then date, time, interval and recurring
        // interval.
        if (ts.isBasicDateTime()) {
            if (constraint.isBasicDateTime() || all) {
                return PropertySettingsConstraint.checkDateTime(constraint, ts, false);
            }
            throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "The value shall not have "+ "Date-Time property settings");
        } else if (ts.isBasicDate()) {
            if (constraint.isBasicDate() || all) {
                return PropertySettingsConstraint.checkDate(constraint, ts);
            }
            throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "The value shall not have "+ "Date property settings");
        } else if (ts.isBasicTime()) {
            if (constraint.isBasicTime() || all) {
                return PropertySettingsConstraint.checkTime(constraint, ts, false);
            }
            throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "The value shall not have "+ "Time property settings");
        } else if (ts.isBasicInterval()) {
            if (constraint.isBasicInterval() || all) {
                return PropertySettingsConstraint.checkInterval(constraint, ts, dc);
            }
            throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "The value shall not have "+ "Interval property settings");
        } else if (ts.isBasicRecurrentInterval()) {
            if (constraint.isBasicRecurrentInterval() || all) {
                return PropertySettingsConstraint.checkRecInterval(constraint, ts, dc);
            }
            throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "The value shall not have "+ "Recurrent-Interval property settings");
        } else {
            // A value of none of the five kinds is accepted without any further check.
            return true;
        }
    }

    /**
     * Helper method to check the constraint imposed by Year element.
     *
     * @param constraint
     *            constraint
     * @param ts
     *            value
     */
    static boolean checkYear(TimeSettings constraint, TimeSettings ts)
    throws ValidateFailedException {
        // When the constraint accepts every year form, nothing else is examined, including the
        // digit count.
        if (constraint.isYearAll()) {
            return true;
        }
        String error_base;
        // fore is the offset between the constraint's year digit count and the count expected of a
        // century value. For a century it is 2, so a constraint of 6 year digits expects a 4-digit
        // century, while a plain year must have the full 6.
        int fore = 0;
        if (ts.isDateCentury()) {
            error_base = "century";
            fore = 2;
        } else {
            error_base = "year";
        }
        // Each value property below is tested on its own, so a value with several of them must
        // have every one allowed by the constraint; the first disallowed property raises the
        // error.
        if (ts.isYearBasic()) {
            if ((!constraint.isYearBasic())) {
                if(ts.isDateCentury()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                            "the century component "+
                            "shall not be in the range 15 to 99");
                }
                else {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                            "the year component "+
                            "shall not be in the range 1582 to 9999");
                }
            }
        }
        // Proleptic and negative values are rejected by their own constraint flags, and the
        // message names century or year according to the value.
        if (ts.isYearProleptic()) {
            if ((!constraint.isYearProleptic())) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        "the "+error_base+" component of the time value "+
                        "is in proleptic Gregorian Calendar");
            }
        }
        if (ts.isYearNegative()) {
            if ((!constraint.isYearNegative())) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        "the "+error_base+" component of the time value "+
                        "is negative");
            }
        }
        // A large year must pass two tests. The constraint must allow large years, and the digit
        // count must equal the constraint's count less fore. For example, a 5-digit constraint and
        // a 6-digit year fail with "shall have 5 digits".
        if (ts.isYearLarge()) {
            if ((!constraint.isYearLarge())) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        "the "+error_base+" component shall not have " +
                        ts.getYearDigits() + " digits");
            } else if (ts.getYearDigits() !=
                constraint.getYearDigits() - fore) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        "the "+error_base+" component"+ " shall have " + (constraint.getYearDigits() - fore) + " digits");
            }
        }
        return true;
    }

    /**
     * Helper method to check the constraint imposed by Date element.
     *
     * @param constraint
     *            constraint
     * @param ts
     *            value
     */
    static boolean checkDate(TimeSettings constraint, TimeSettings ts)
    throws ValidateFailedException {
        // A century-only constraint demands a century value. Any other constraint rejects a
        // century value unless it accepts all date forms.
        if (constraint.isDateCentury()) {
            if (!ts.isDateCentury()) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        "expected " + "the century component only");
            }
        } else { // year or more specific
            if (ts.isDateCentury()) {
                if (!constraint.isDateAll()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                            "the year component" + " shall not be century");
                }
            }
        }
        // checkYear runs before the date-all shortcut, so year properties are enforced even when
        // every date form is allowed.
        checkYear(constraint, ts);
        if (constraint.isDateAll()) {
            return true;
        }
        // Only the first constraint form that is set is applied, tried from the week forms through
        // the month forms, day-of-year and year only; if none is set, the value passes. Each pair
        // of tests checks the coarser component first, so the error names the first component that
        // is missing or extra.
        if (constraint.isDateYearWeekDay()) {
            if (ts.isDateYearWeek()) {
                if (!ts.isDateYearWeekDay()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "the value shall contain " + "the day component");
                }
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall contain "
                + "the week component");
            }
        } else if (constraint.isDateYearWeek()) {
            if (ts.isDateYearWeek()) {
                if (ts.isDateYearWeekDay()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "the value shall not contain " + "the day component");
                }
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall contain "
                + "the week component");
            }
        } else if (constraint.isDateYearMonthDay()) {
            if (ts.isDateYearMonth()) {
                if (!ts.isDateYearMonthDay()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "the value shall contain "
                    + "the day component");
                }
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall contain "
                + "the month component");
            }
        } else if (constraint.isDateYearMonth()) {
            if (ts.isDateYearMonth()) {
                if (ts.isDateYearMonthDay()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "the value shall not contain "
                    + "the day component");
                }
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall contain "
                + "the month component");
            }
        } else if (constraint.isDateYearDay()) {
            // The day-of-year form accepts a value only when it has the day-of-year form and
            // neither the week-day nor the month-day form; both failing cases give the same
            // message.
            if (ts.isDateYearDay()) {
                if (ts.isDateYearWeekDay() || ts.isDateYearMonthDay()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "the value shall have " + "the day of the year component " + "(3 digits)");
                }
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall have "
                + "the day of the year component (3 digits)");
            }
        } else if (constraint.isDateYear()) {
            // Year only rejects any value that carries a week, month or day-of-year part.
            if (ts.isDateYearWeek() ||
                ts.isDateYearMonth() || ts.isDateYearDay()) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall " + "contain the year "
                + "component only");
            }
        }
        return true;
    }

    /**
     * Helper method to check the constraint imposed by Time element (and time
     * zone).
     *
     * @param constraint
     *            constraint
     * @param ts
     *            value
     *
     * @param end
     *            true if end point, false otherwise, there is no time zone on
     *            the end point
     */
    static boolean checkTime(TimeSettings constraint, TimeSettings ts, boolean end)
    throws ValidateFailedException {
        // The component and fraction tests are skipped when all time forms are allowed, but the
        // time-zone and midnight tests below still run in that case.
        if (!constraint.isTimeAll()) {
            if (constraint.isTimeHourMinuteSecond()) {
                // The hour-minute test comes first, so a missing minute is reported before a
                // missing second.
                if (ts.isTimeHourMinute()) {
                    if (!ts.isTimeHourMinuteSecond()) {
                        throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        "the value shall contain " + "the second component");
                    }
                } else {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "the value shall contain "
                    + "the minute component");
                }
            } else if (constraint.isTimeHourMinute()) {
                if (ts.isTimeHourMinute()) {
                    if (ts.isTimeHourMinuteSecond()) {
                        throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        "the value shall not contain "
                        + "the second component");
                    }
                } else {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "the value shall contain "
                    + "the minute component");
                }
            } else if (constraint.isTimeHour()) {
                // Hour only rejects a value as soon as it reports a minute component.
                if (ts.isTimeHourMinute()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "the value shall "
                    + "contain the hour component of the Time only");
                }
            }
            // When the constraint asks for a fraction, the value must carry one with exactly the
            // same digit count. A 3-digit constraint rejects both a value with no fraction and a
            // value with 2 fractional digits.
            if (constraint.isTimeFraction()) {
                int digits = constraint.getTimeDigits();
                if (!ts.isTimeFraction() || digits != ts.getTimeDigits()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "expected " + digits + " fractional digits");
                }
            }
        }
        // The three time-zone tests are independent, so a constraint that sets more than one of
        // them requires the value to report each of them.
        if (!constraint.isTimeLocalAll()) {
            if (constraint.isTimeLocal()) {
                if (!ts.isTimeLocal()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "the value shall " + "specify local time only");
                }
            }
            if (constraint.isTimeUTC()) {
                if (!ts.isTimeUTC()) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "the value shall "
                    + "specify UTC time only");
                }
            }
            if (constraint.isTimeLocalAndDifference()) {
                if (!ts.isTimeLocalAndDifference()) {
                    // An end point is excused from carrying the difference from UTC. In this
                    // class, true is passed only for the end point of a start-end interval.
                    if (!end) {
                        throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        "the value shall "
                        + "specify local time with "
                        + "the difference from UTC");
                    }
                }
            }
        }
        // The midnight tests run whatever the time-all setting; when both are set, start of day is
        // checked in preference to end of day.
        if (constraint.isMidnightStart()) {
            if (!ts.isMidnightStart()) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall "
                + "represent midnight at the start of a day");
            }
        } else if (constraint.isMidnightEnd()) {
            if (!ts.isMidnightEnd()) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall "
                + "represent midnight at the end of a day");
            }
        }
        return true;
    }

    /**
     * Helper method to check the constraint imposed by DateTime element (and
     * time zone).
     *
     * @param constraint
     *            constraint
     * @param ts
     *            value
     *
     * @param end
     *            true if end point, false otherwise
     */
    static boolean checkDateTime(TimeSettings constraint, TimeSettings ts, boolean end)
    throws ValidateFailedException {
        // The date check runs first, so a value failing both reports only the date problem; the
        // end flag reaches the time check only.
        checkDate(constraint, ts);
        checkTime(constraint, ts, end);
        return true;
    }

    /**
     * Helper method to check the constraint imposed by Interval.
     *
     * @param constraint
     *            constraint
     * @param ts
     *            value
     * @param dc
     *            the value broken in generic format.
     */
    static boolean checkInterval(TimeSettings constraint, TimeSettings ts, GenericISO8601Value dc)
    throws ValidateFailedException {
        // Interval kinds are tested in turn. A value of none of the four kinds passes, and the
        // duration kind needs no check beyond being allowed.
        boolean all = constraint.isIntervalTypeAll();
        if (ts.isIntervalTypeStartEnd()) {
            if (constraint.isIntervalTypeStartEnd() || all) {
                ISO8601TimeInterface point1 = dc.getTime1();
                ISO8601TimeInterface point2 = dc.getTime2();
                // Even when the constraint allows any point kind, the two points must agree with
                // each other in their instant settings, as judged by compareInstantSetting.
                if (constraint.isSEPointAll()) {
                    if (!point1.getTimeSettings().compareInstantSetting(
                        point2.getTimeSettings())) {
                        throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        "the start and end points of the interval value "
                        + "shall have the same time properties");
                    }
                }
                // Ordering is checked before each point's own settings, so an end that precedes
                // its start is reported as such even if a point would also fail its settings.
                if (!compareTimePoints(point1, point2)) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                    "The start point in the interval value must chronologically precede the end point");
                }
                // Only the end point is checked with end set to true, which relaxes its time-zone
                // difference requirement in checkTime.
                checkSEPoint(constraint, point1.getTimeSettings(), false);
                checkSEPoint(constraint, point2.getTimeSettings(), true);
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall not have "
                + "Start and End time points");
            }
        } else if (ts.isIntervalTypeStartDuration()) {
            if (constraint.isIntervalTypeStartDuration() || all) {
                ISO8601TimeInterface point1 = dc.getTime1();
                // With a duration only one point exists. Start-duration checks the first point and
                // duration-end checks the second, both as non-end points.
                checkSEPoint(constraint, point1.getTimeSettings(), false);
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall not have "
                + "Start time point and Duration");
            }
        } else if (ts.isIntervalTypeDurationEnd()) {
            if (constraint.isIntervalTypeDurationEnd() || all) {
                ISO8601TimeInterface point2 = dc.getTime2();
                checkSEPoint(constraint, point2.getTimeSettings(), false);
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall not have "
                + "Duration and End time point");
            }
        } else if (ts.isIntervalTypeDuration()) {
            // A duration-only value passes when the constraint allows durations or all interval
            // kinds.
            if (!constraint.isIntervalTypeDuration() && !all) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall not be Duration");
            }
        }
        return true;
    }

    /**
     * Helper method to check the constraint imposed by Recurring Interval
     * element.
     *
     * @param constraint
     *            constraint
     * @param ts
     *            value
     * @param dc
     *            value broken into several components.
     */
    static boolean checkRecInterval(TimeSettings constraint, TimeSettings ts, GenericISO8601Value dc)
    throws ValidateFailedException {
        // The recurrence count is checked before the interval, so an interval fault is reported
        // only once the recurrence part passes. For example, a constraint of 2 recurrence digits
        // rejects a value with 3 digits or with no digit count.
        if (constraint.isRecurrenceUnlimited()) {
            if (!ts.isRecurrenceUnlimited()) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the recurring interval shall not contain recurrence digits "
                + "because the 'Recurrence' property setting is "
                + "'Unlimited'");
            }
        } else if (constraint.isRecurrenceDigits()) {
            int digits = constraint.getRecurrenceDigits();
            if (!ts.isRecurrenceDigits() ||
                digits != ts.getRecurrenceDigits()) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the number of recurrences component shall have "
                + digits + " digit(s)");
            }
        }
        checkInterval(constraint, ts, dc);
        return true;
    }

    /**
     * Helper method to check the constraint imposed by Start Or End point
     * element.
     *
     * @param constraint
     *            constraint
     * @param ts
     *            value
     * @param end
     *            true if end point, false otherwise
     */
    static boolean checkSEPoint(TimeSettings constraint, TimeSettings ts, boolean end)
    throws ValidateFailedException {
        // The empty branches stand for an allowed kind; a disallowed kind throws, and an allowed
        // point then gets the full date, date-time or time check. Here date is tested before
        // date-time, unlike checkPredicate, and a point of none of these kinds passes.
        if (ts.isBasicDate()) {
            if (constraint.isSEPointDate() ||
                constraint.isSEPointAll()) {
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall not have "
                + "only Date property setting");
            }
            checkDate(constraint, ts);
        } else if (ts.isBasicDateTime()) {
            if (constraint.isSEPointDateTime() ||
                constraint.isSEPointAll()) {
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall not have "
                + "Date-Time property setting");
            }
            checkDateTime(constraint, ts, end);
        } else if (ts.isBasicTime()) {
            if (constraint.isSEPointTime() ||
                constraint.isSEPointAll()) {
            } else {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                "the value shall not have "
                + "Time property setting");
            }
            checkTime(constraint, ts, end);
        }
        return true;
    }

    /**
     * Compare two integers.
     *
     * @param i0
     *            the first integer.
     * @param i1
     *            the second integer.
     * @return -1(0, 1) if the first integer is less(equal, greater) than the
     *         second one.
     */
    static int compare(int i0, int i1) {
        // Comparing rather than subtracting keeps the sign right even where i0 - i1 would
        // overflow.
        return i0 < i1 ? -1 : i0 > i1 ? 1 : 0;
    }

    /**
     * Compare (start, end) points field by field.
     *
     * @param point1
     *            start point.
     * @param point2
     *            end point.
     */
    static boolean compareTimePoints(ISO8601TimeInterface point1, ISO8601TimeInterface point2) {
        // Fields are compared lexicographically by index: 1 to 9, then 11, then 14. The first
        // index where the points differ decides, and the start must be the smaller. For example,
        // if both points agree at index 1 and the start has 3 at index 2 against 5 for the end,
        // the result is true without looking further.
        int res;

        res = compare(point1.get(1), point2.get(1));
        if (res != 0) {
            return res < 0;
        }
        res = compare(point1.get(2), point2.get(2));
        if (res != 0) {
            return res < 0;
        }
        res = compare(point1.get(3), point2.get(3));
        if (res != 0) {
            return res < 0;
        }
        res = compare(point1.get(4), point2.get(4));
        if (res != 0) {
            return res < 0;
        }
        res = compare(point1.get(5), point2.get(5));
        if (res != 0) {
            return res < 0;
        }
        res = compare(point1.get(6), point2.get(6));
        if (res != 0) {
            return res < 0;
        }
        res = compare(point1.get(7), point2.get(7));
        if (res != 0) {
            return res < 0;
        }
        res = compare(point1.get(8), point2.get(8));
        if (res != 0) {
            return res < 0;
        }
        res = compare(point1.get(9), point2.get(9));
        if (res != 0) {
            return res < 0;
        }
        res = compare(point1.get(11), point2.get(11));
        if (res != 0) {
            return res < 0;
        }
        // Only this last comparison allows equality, so two points equal at every compared index
        // count as being in order and the result is true.
        res = compare(point1.get(14), point2.get(14));
        return res <= 0 ? true : false;
    }
}

/*
 * Turns ISO 8601 time values, held as numbered integer fields, into Calendar and Date values,
 * compares them, and checks field ranges. Subclasses supply each field through get(int), and
 * Integer.MIN_VALUE marks a field as absent. toFillCalendar is the core conversion, and toDate and
 * both compareTo overloads build on it. abstractCompareTo instead calls doCompare, which compares
 * the raw fields in a fixed order without building a calendar. Parsing and formatting are left to
 * subclasses, and validateTime offers range checks.
 */
package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This abstract class is extended by each ISO8601 time string type generated.  This
 *  class is not intended to be used directly.
 */
public abstract class AbstractISO8601Time extends AbstractData
        implements ISO8601TimeInterface, Comparable {

    /**
     * Sets the time value from its string form.
     */
    public abstract void setValue(String s) throws BadTimeFormatException;

    /**
     * Returns true if this object represents a duration rather than a time.
     *
     * @see com.obvivia.asn1.ISO8601TimeInterface#isDuration()
     */
    @Override
    public boolean isDuration() {
        return false;
    }

    /**
     * Set this object to represent a time or a duration.
     *
     * @param isDuration If true, this object represents a duration.  Otherwise it represents a time.
     * @see com.obvivia.asn1.ISO8601TimeInterface#setDuration(boolean)
     */
    @Override
    public void setDuration( boolean isDuration ) {
        // This method does nothing unless it is overridden.
    }

    /**
     * Uses a new calendar in the default zone and locale, so a value without a zone difference is
     * read as local time.
     */
    public final Date toDate() {
        return toFillCalendar(Calendar.getInstance()).getTime();
    }

    public Calendar toFillCalendar( Calendar calendar ) {
        // Clearing first means a field the value lacks keeps the calendar default, not leftover
        // state from the caller; the Monday start and four-day minimum give ISO 8601 week
        // numbering for week-of-year.
        calendar.clear();
        calendar.setFirstDayOfWeek( Calendar.MONDAY );
        calendar.setMinimalDaysInFirstWeek( 4 );

        // A century value overrides all other fields.
        int century = get(14);
        // A century makes the result the first year of that century. For example, 20 gives (20 -
        // 1) * 100 + 1 = 1901, and -1 gives era 0 with year 1.
        if (century != Integer.MIN_VALUE) {
            if (century < 0) {
                calendar.set(Calendar.ERA, 0);
                calendar.set(Calendar.YEAR, (-century - 1) * 100 + 1);
            } else {
                calendar.set(Calendar.YEAR, (century - 1) * 100 + 1);
            }
            return calendar;
        }
        int year = get(1);
        int month = get(2);
        int weekOfYear = get(3);
        int dayOfMonth = get(4);
        int dayOfYear = get(5);
        int dayOfWeek = get(6);
        int hour = get(7);
        int minute = get(8);
        int second = get(9);
        int fraction = get(11);
        int difference = get(12);
        int millisecond = 0;
        // The last field set; the fraction applies to it.
        int precision = 0;
        if (year != Integer.MIN_VALUE) {
            // A negative year sets era 0 with the magnitude as the year, so -44 becomes year 44 of
            // era 0.
            if (year < 0) {
                calendar.set(Calendar.ERA, 0);
                calendar.set(Calendar.YEAR, -year);
            } else {
                calendar.set(Calendar.YEAR, year);
            }
            precision = 1;
        }
        if (month != Integer.MIN_VALUE) {
            // Calendar months start at zero, so 3 is stored as 2; a month of zero or less sets no
            // calendar field but still counts toward precision.
            if (month > 0) {
                calendar.set(Calendar.MONTH, month - 1);
            }
            precision = 2;
        }
        if (dayOfMonth != Integer.MIN_VALUE) {
            if (dayOfMonth > 0) {
                calendar.set(Calendar.DATE, dayOfMonth);
            }
            precision = 4;
        }
        // precision ends as the code of the last present field in this order, and that decides
        // which unit a fraction belongs to. With both week and day of week present, it ends as 6.
        if (weekOfYear != Integer.MIN_VALUE) {
            calendar.set(Calendar.WEEK_OF_YEAR, weekOfYear);
            precision = 3;
        }
        if (dayOfWeek != Integer.MIN_VALUE) {
            // ISO numbers weekdays 1 for Monday through 7 for Sunday, while Calendar uses 1 for
            // Sunday; so 7 maps to 1 and 1 maps to 2.
            dayOfWeek = (dayOfWeek == 7) ? 1 : dayOfWeek + 1;
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            precision = 6;
        }
        if (dayOfYear != Integer.MIN_VALUE) {
            calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
            precision = 5;
        }
        if (hour != Integer.MIN_VALUE) {
            calendar.set(Calendar.HOUR, hour);
            precision = 7;
        }
        if (minute != Integer.MIN_VALUE) {
            calendar.set(Calendar.MINUTE, minute);
            precision = 8;
        }
        if (second != Integer.MIN_VALUE) {
            calendar.set(Calendar.SECOND, second);
            precision = 9;
        }
        if (fraction != Integer.MIN_VALUE) {
            // frnum becomes 10 to the power of the digit count held in field 10, so fraction /
            // frnum is the decimal value; 5 with one digit means 0.5.
            int frnum = 1;
            boolean monthFraction = true;
            int spec = get(10);
            for (int idx = 0; idx < spec; ++idx) {
                frnum *= 10;
            }
            // The cases fall through on purpose: each step turns the leftover fraction of one unit
            // into whole units of the next smaller one and passes the remainder on. For an hour
            // with fraction 5 over 10, minute = 5 * 60 / 10 = 30, and the remainder 300 % 10 = 0
            // leaves seconds and milliseconds at 0.
            switch (precision) {
                case 1:
                    monthFraction = false;
                    // A year fraction is spread over 365 days. For 0.5 (5 over 10), day = 1825 /
                    // 10 + 1 = 183 and the remainder is 5. The month step is then skipped, and the
                    // hour step gives 5 * 24 / 10 = 12.
                    dayOfYear = (int) (fraction * 365L / frnum + 1);
                    calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
                    fraction = (int) (fraction * 365L % frnum);
                case 2:
                case 3:
                    if (precision == 3) {
                        dayOfWeek = (int) (fraction * 7L / frnum + 1);
                        dayOfWeek = (dayOfWeek == 7) ? 1 : dayOfWeek + 1;
                        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                        fraction = (int) (fraction * 7L % frnum);
                    } else {
                        if (monthFraction) {
                            // A month fraction assumes a 30-day month.
                            dayOfMonth = (int) (fraction * 30L / frnum + 1);
                            calendar.set(Calendar.DATE, dayOfMonth);
                            fraction = (int) (fraction * 30L % frnum);
                        }
                    }
                case 4:
                    hour = (int) (fraction * 24L / frnum);
                    calendar.set(Calendar.HOUR, hour);
                    fraction = (int) (fraction * 24L % frnum);
                case 7:
                    minute = (int) (fraction * 60L / frnum);
                    calendar.set(Calendar.MINUTE, minute);
                    fraction = (int) (fraction * 60L % frnum);
                case 8:
                    second = (int) (fraction * 60L / frnum);
                    calendar.set(Calendar.SECOND, second);
                    fraction = (int) (fraction * 60L % frnum);
                case 9:
                    millisecond = (int) (fraction * 1000L / frnum);
                    break;
                // This case is also reached when a fraction is present but no other field is,
                // since precision is then 0.
                default:
                    // a fraction on day of year or day of week is not supported
                    throw new BadTimeValueException();
            }
        }
        // Set in every case, so the millisecond is 0 when the value has no fraction.
        calendar.set(Calendar.MILLISECOND, millisecond);
        // A UTC time ('Z') has a difference of 0.
        if (difference == Integer.MIN_VALUE && get(13) != Integer.MIN_VALUE) {
            difference = 0;
        }
        if (difference != Integer.MIN_VALUE) {
            // The difference is in minutes. Example: 90 becomes 5,400,000 ms. The DST offset is
            // zeroed so the calendar's zone adds no daylight shift.
            calendar.set(Calendar.ZONE_OFFSET, difference * 60 * 1000);
            calendar.set(Calendar.DST_OFFSET, 0);
        }
        return calendar;
    }

    /**
     * The caller's calendar is cleared and overwritten, then returned through getTime.
     */
    public Date toDate( Calendar calendar ) {
        return toFillCalendar( calendar ).getTime();
    }

    public int compareTo(AbstractISO8601Time other)
    {
        // Both sides become instants in the default zone, so values with different zone
        // differences compare by the moment they name.
        Calendar thisCal = toFillCalendar(Calendar.getInstance());
        Calendar otherCal = other.toFillCalendar(Calendar.getInstance());
        if (thisCal.before(otherCal))
            return -1;

        if (thisCal.after(otherCal))
            return 1;

        return 0;
    }

    public int compareTo(AbstractISO8601Time other, TimeZone timeZone, Locale locale)
    {
        // The given zone applies only to values that have no zone difference of their own;
        // toFillCalendar resets the week rules whatever the locale.
        Calendar thisCal = toFillCalendar(Calendar.getInstance(timeZone, locale));
        Calendar otherCal = other.toFillCalendar(Calendar.getInstance(timeZone, locale));
        if (thisCal.before(otherCal))
            return -1;

        if (thisCal.after(otherCal))
            return 1;

        return 0;
    }

    @Override
    public final int abstractCompareTo(AbstractData obj) {
        // The cast throws ClassCastException for data that is not an ISO 8601 time. Comparison
        // here is field by field, not by instant, so the same moment written with different zone
        // differences can compare unequal.
        if (this == obj)
            return AbstractData.EQUALS;

        if (obj == null)
            throw new java.lang.NullPointerException();

        return doCompare((AbstractISO8601Time)obj);         
    }

    /**
     * Absent fields hold Integer.MIN_VALUE, so an absent field sorts before any present one.
     */
    int compare(int timeAmount1, int timeAmount2) {
        if (timeAmount1 < timeAmount2) {
            return -1;
        }
        else if (timeAmount1 > timeAmount2) {
            return 1;
        }
        return 0;
    }

    // Compares two fractions by value, using each one's digit count as its scale.
    private int compareFraction(int f1, int d1, int f2, int d2) {
        // If either value or its digit count is absent, the raw integers are compared instead.
        if (f1 == Integer.MIN_VALUE || f2 == Integer.MIN_VALUE
                || d1 == Integer.MIN_VALUE || d2 == Integer.MIN_VALUE) {
            return compare(f1, f2);
        }
        // The digit count acts as a decimal scale, so 5 with one digit (0.5) equals 50 with two
        // digits (0.50), and 5 with one digit is greater than 49 with two.
        return new BigDecimal(BigInteger.valueOf(f1), d1)
                .compareTo(new BigDecimal(BigInteger.valueOf(f2), d2));
    }

    // Compares field by field: year, month, week, day of month, day of year,
    // day of week, hour, minute, second, fraction, zone difference, century.
    int doCompare(ISO8601TimeInterface obj){
        // The first field that differs decides the result, so year outranks every later field, and
        // century is consulted only when all others are equal.
        int compareResult = compare(this.get(1), obj.get(1));        
        if (compareResult != 0) return compareResult;
        
        compareResult = compare(this.get(2), obj.get(2));        
        if (compareResult != 0) return compareResult;
        
        compareResult = compare(this.get(3), obj.get(3));        
        if (compareResult != 0) return compareResult;
        
        compareResult = compare(this.get(4), obj.get(4));        
        if (compareResult != 0) return compareResult;
        
        compareResult = compare(this.get(5), obj.get(5));        
        if (compareResult != 0) return compareResult;
        
        compareResult = compare(this.get(6), obj.get(6));        
        if (compareResult != 0) return compareResult;
        
        compareResult = compare(this.get(7), obj.get(7));        
        if (compareResult != 0) return compareResult;
        
        compareResult = compare(this.get(8), obj.get(8));        
        if (compareResult != 0) return compareResult;
        
        compareResult = compare(this.get(9), obj.get(9));        
        if (compareResult != 0) return compareResult;
        
        compareResult = compareFraction(this.get(11), this.get(10), obj.get(11), obj.get(10));        
        if (compareResult != 0) return compareResult;
        
        compareResult = compare(this.get(12), obj.get(12));        
        if (compareResult != 0) return compareResult;
               
        return compare(this.get(14), obj.get(14));        
    }

    /**
     * Compares the time settings of two objects. This implementation always returns true.
     *
     * @param obj an ISO8601Time object.
     * @return true.
     */
    public boolean compareTimeSetting(AbstractISO8601Time obj){
        return true;
    }

    public abstract String toFormattedString( boolean basic ) throws BadTimeValueException;

    public abstract ISO8601TimeInterface parseTime( String time, boolean basic ) throws BadTimeFormatException;

    /**
     * Passes this object to the printer overload for time values, instead of the default that
     * prints super.toString().
     */
    @Override
    public void printValue( DataPrinter printer, PrintWriter pw ) throws Exception {
        printer.print( this, pw );
    }

    /**
     * Checks the ranges of the populated year, month, day, hour, minute and
     * second fields. No check is made when the format is 34.
     *
     * @param format
     *            The ASN.1 formatting rules.
     * @return Returns a boolean value.
     */
    public final boolean validateTime( int format ) throws BadTimeValueException {
        // Only present fields are checked, and the first one out of range throws instead of
        // returning false. Hour may be 24 and second may be 60. Week, day of year, day of week,
        // fraction, zone difference and century are not checked.
        if ( format != 34 ) {
            int p = get( 1 );
            if ( p != Integer.MIN_VALUE ) {
                if ( p < 1582 || p > 9999 ) {
                    throw new BadTimeValueException(
                            "The year component of the time value shall be between 1582 and 9999" );
                }
            }
            p = get( 2 );
            if ( p != Integer.MIN_VALUE ) {
                if ( p < 1 || p > 12 ) {
                    throw new BadTimeValueException(
                            "The month component of the time value shall be between 01 and 12" );
                }
            }
            p = get( 4 );
            if ( p != Integer.MIN_VALUE ) {
                if ( p < 1 || p > 31 ) {
                    throw new BadTimeValueException(
                            "The day component of the time value shall be between 01 and 31" );
                }
            }
            p = get( 7 );
            if ( p != Integer.MIN_VALUE ) {
                if ( p < 0 || p > 24 ) {
                    throw new BadTimeValueException(
                            "The hour component of the time value shall be between 00 and 24" );
                }
            }
            p = get( 8 );
            if ( p != Integer.MIN_VALUE ) {
                if ( p < 0 || p > 59 ) {
                    throw new BadTimeValueException(
                            "The minute component of the time value shall be between 00 and 59" );
                }
            }
            p = get( 9 );
            if ( p != Integer.MIN_VALUE ) {
                if ( p < 0 || p > 60 ) {
                    throw new BadTimeValueException(
                            "The second component of the time value shall be between 00 and 60" );
                }
            }
        }
        return true;
    }
}

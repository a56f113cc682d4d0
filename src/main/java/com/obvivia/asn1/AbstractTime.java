package com.obvivia.asn1;

import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The abstract base class that encapsulates basic methods and properties of the
 * ASN.1 Time Types class. <br/>
 * <br/>
 * 
 * To obtain a <code>java.util.Date</code>, call <code>toDate(Calendar)</code>
 * with a Java <code>java.util.Calendar</code> instance.
 * 
 * @see java.util.Calendar
 */
public abstract class AbstractTime
        extends AbstractData {

    /**
     * Year.
     */
    protected int mYear;

    /**
     * Month of the year, in the range of 1 - 12.
     */
    protected int mMonth;

    /**
     * Day of the month, in the range of 1 to 31.
     */
    protected int mDay;

    /**
     * Hour of the day on a 24 hour clock.
     */
    protected int mHour;

    /**
     * Minute of the hour, in the range of 0 to 59.
     */
    protected int mMinute;

    /**
     * Second of the minute, in the range of 0 - 59.
     */
    protected int mSecond;

    /**
     * Minute differential, used as the zone offset of the time.
     */
    protected int mMinDiff;

    /**
     * Constructs a shallow copy. Since all the members are value types this is
     * identical to creating a deep copy.
     */
    @Override
    public AbstractTime clone() {
        // The covariant return type lets callers skip the cast.
        AbstractTime c = (AbstractTime) super.clone();
        c.mYear = mYear;
        c.mMonth = mMonth;
        c.mDay = mDay;
        c.mHour = mHour;
        c.mMinute = mMinute;
        c.mSecond = mSecond;
        c.mMinDiff = mMinDiff;
        return c;
    }

    /**
     * Constructor.
     */
    protected AbstractTime() {
        super();
    }

    /**
     * Constructs an <tt>AbstractTime</tt> instance initialized with the
     * specified values.
     * 
     * @param year The year.
     * @param month The month of the year, in the range of 1 - 12 where 1 is
     * January.
     * @param day Day in the month, in the range of 1 to 31.
     * @param hour Hour of the day in 24 hour time.
     * @param minute Minute of the hour, in the range of 0 to 59.
     * @param second Second of the minute, in the range of 0 - 59.
     * @param minuteDifferential Minute differential of the time.
     */
    protected AbstractTime(int year, int month, int day, int hour, int minute,
            int second, int minuteDifferential) {
        // Nothing is validated here; see validateTime. setMinuteDifferential is not final, so a
        // subclass override runs before that subclass's own field initializers.
        super();
        setYear(year);
        setMonth(month);
        setDay(day);
        setHour(hour);
        setMinute(minute);
        setSecond(second);
        setMinuteDifferential(minuteDifferential);
    }

    protected AbstractTime(int[] data) {
        super();
        // The array needs at least seven elements, in setValue's order.
        setValue(data);
    }

    /**
     * Gets the year.
     * 
     * @return The year.
     * 
     * @see #toDate(Calendar)
     */
    public final int getYear() {
        return mYear;
    }

    /**
     * Gets the month. The value of this field is in the range of 1 - 12 where
     * 1 is January.
     * 
     * @return The month of the year, in the range of 1 - 12 where 1 is January.
     * 
     * @see #toDate(java.util.Calendar)
     */
    public final int getMonth() {
        return mMonth;
    }

    /**
     * Gets the day of the month. The value of this field is in the range of 1
     * - 31.
     * 
     * @return Day in the month, in the range of 1 to 31.
     * 
     * @see #toDate(Calendar)
     */
    public final int getDay() {
        return mDay;
    }

    /**
     * Gets the hour in 24 hours clock cycle.
     * 
     * The value of this field is in the range of 0 - 23.
     * 
     * @see #toDate(Calendar)
     */
    public final int getHour() {
        return mHour;
    }

    /**
     * Gets the minute of the hour.
     * 
     * The value of this field is in the range of 0 - 59.
     * 
     * @return Minute of the hour. 0 to 59.
     * 
     * @see #toDate(Calendar)
     */
    public final int getMinute() {
        return mMinute;
    }

    /**
     * Gets the second of the minute. The value of this field is in the range of
     * 0 - 59.
     * 
     * @return Second of the minute, in the range of 0 - 59.
     * 
     * @see #toDate(Calendar)
     */
    public final int getSecond() {
        return mSecond;
    }

    /**
     * Gets the minute differential. If not set this value defaults to 0.
     * 
     * @return Minute differential of the time.
     * 
     * @see #toDate(Calendar)
     */
    public final int getMinuteDifferential() {
        return mMinDiff;
    }

    /**
     * Sets the year.
     * 
     * @param year The year.
     * 
     * @see #toDate(Calendar)
     */
    public final void setYear(int year) {
        // Setters store values as given with no range check; ranges are enforced only by
        // validateTime.
        mYear = year;
    }

    /**
     * Sets the month of the year. The value of this field is in the
     * range of 1 - 12 where 1 is January.
     * 
     * @param month The month of the year, in the range of 1 - 12 where 1 is
     * January.
     * 
     * @see #toDate(Calendar)
     */
    public final void setMonth(int month) {
        mMonth = month;
    }

    /**
     * Sets the day in the month. The value of this field is in the range of 1 -
     * 31.
     * 
     * @param day Day in the month, in the range of 1 to 31.
     * 
     * @see #toDate(Calendar)
     */
    public final void setDay(int day) {
        mDay = day;
    }

    /**
     * Sets the hour using 24 hour range.
     * 
     * The value of this field is in the range of 0 - 23.
     * 
     * @param hour Hour of the day in 24 hour time.
     * 
     * @see #toDate(Calendar)
     */
    public final void setHour(int hour) {
        mHour = hour;
    }

    /**
     * Sets the minute of the hour. The value of this field is in the range of 0
     * - 59.
     * 
     * @param minute Minute of the hour, in the range of 0 to 59.
     * 
     * @see #toDate(Calendar)
     */
    public final void setMinute(int minute) {
        mMinute = minute;
    }

    /**
     * Sets the seconds of the minute. The value of this field is in the range
     * of 0 - 59.
     * 
     * @param second Second of the minute, in the range of 0 - 59.
     * 
     * @see #toDate(Calendar)
     */
    public final void setSecond(int second) {
        mSecond = second;
    }

    /**
     * Sets the minute differential.
     * 
     * @param offset Minute offset of the time.
     * 
     * @see #toDate(Calendar)
     */
    public void setMinuteDifferential(int offset) {
        // Unlike the other setters this one is not final, and both constructors call it.
        mMinDiff = offset;
    }

    /**
     * Sets the value of this object from an array of values.
     * 
     * @param localValues An array containing the values for year,
     * month, day, hour, minute, and second. The last value (index 6)
     * should contain the minute differential.
     * 
     * @see #toDate(Calendar)
     */
    public final void setValue(int[] localValues) {
        // Needs at least seven elements, else ArrayIndexOutOfBoundsException. Further elements are
        // ignored, and a null array throws NullPointerException.
        setYear(localValues[0]);
        setMonth(localValues[1]);
        setDay(localValues[2]);
        setHour(localValues[3]);
        setMinute(localValues[4]);
        setSecond(localValues[5]);
        setMinuteDifferential(localValues[6]);
    }

    /**
     * Returns an array of time values for this <tt>AbstractTime</tt> object.
     * The array is ordered year, month, day, hour, minute, second, and minute
     * differential.
     * 
     * @return An array of integers containing the date values in elements 0,
     * 1, 2, 3, 4, 5, and 6.
     */
    public int[] intArrayValue() {

        // A fresh array in the same order setValue reads, so setValue(intArrayValue()) restores
        // the same fields.
        return new int[] { mYear, mMonth, mDay, mHour, mMinute, mSecond,
                mMinDiff };
    }

    /**
     * Converts this <tt>AbstractTime</tt> instance to a
     * <tt>java.util.Date</tt> instance using a default <tt>Calendar</tt>
     * instance.
     * 
     * @return This <tt>AbstractTime</tt> object converted to a Date instance.
     * 
     * @see #toDate(Calendar)
     */
    public final Date toDate() {
        // The calendar uses the default time zone and the root locale, so it is Gregorian. The zone
        // offsets are overwritten afterwards.
        return toDate(Calendar.getInstance(Locale.ROOT));
    }

    /**
     * Converts this <tt>AbstractTime</tt> instance to a
     * <tt>java.util.Date</tt> instance using the given <tt>Calendar</tt>.
     * 
     * Performs the following steps:
     * <UL>
     * <LI> Clears the time by calling <tt>calendar.clear()</tt>.
     * <LI> Sets the year, month, day, hour, minute, and second. The month is
     * one less than the value in the <tt>AbstractTime</tt>, therefore
     * January will be 0 and December will be 11 when this object is set on the
     * calendar.
     * <LI> Clears the milliseconds of the time.
     * <LI> Sets the minute offset of the <tt>AbstractTime</tt> object on the
     * calendar with <tt>calendar.set( Calendar.ZONE_OFFSET, offset)</tt>
     * converted to milliseconds, and sets the DST offset to zero.
     * <LI> Calls <tt>calendar.getTime()</tt> to obtain the date and return
     * this value.
     * </UL>
     * 
     * @param calendar The calendar to use for the conversion.
     * 
     * @return This <tt>AbstractTime</tt> object converted to a Date instance.
     */
    public Date toDate(Calendar calendar) {

        // Clears first so no field from the calendar's earlier state, or from the current time it
        // was created with, survives into the result.
        calendar.clear();

        // Properly adjust for the differences in the calendar fields for month and year
        calendar.set(getFourDigitYear(), mMonth - 1, mDay, mHour, mMinute,
                mSecond);
        // Milliseconds are not stored in this class, so they are always zero in the result.
        calendar.set(Calendar.MILLISECOND, 0);
        // Converts minutes to milliseconds: a differential of -300 becomes -18,000,000 ms, five
        // hours behind UTC.
        calendar.set(Calendar.ZONE_OFFSET, mMinDiff * 60 * 1000);
        // With DST forced to zero, the total offset is exactly the minute differential, whatever
        // the calendar's zone says about daylight saving.
        calendar.set(Calendar.DST_OFFSET, 0); // Calendar may say we use daylight savings time.

        return calendar.getTime();
    }

    /**
     * Returns the four digit year of this time. Subclasses may override this
     * to expand a shorter year representation.
     * 
     * @return The 4 digit year value.
     */
    public int getFourDigitYear() {
        // This year is used by toDate, doEqualTo and both doCompareTo methods. The base class
        // returns the stored year unchanged.
        return mYear;
    }

    /**
     * Check if this object is equal to another object. The two objects are
     * equal if both have the same dates (year, month, day, hour, minute, and
     * second) and the same minute differential.
     * 
     * @param other The other object to compare to.
     * 
     * @return true if both objects represent the same date and time, false -
     *         otherwise.
     */
    protected final boolean doEqualTo(AbstractTime other) {
        if (this == other) {
            return true;
        }
        else if (other == null) {
            return false;
        }
        else {

            // Compares field by field, not by instant. 12:00 with differential 0 and 13:00 with
            // differential 60 are the same instant but unequal here, although doCompareTo returns
            // 0 for them.
            return (getFourDigitYear() == other.getFourDigitYear())
                    && (mMonth == other.mMonth) && (mDay == other.mDay)
                    && (mHour == other.mHour) && (mMinute == other.mMinute)
                    && (mSecond == other.mSecond) && (mMinDiff == other.mMinDiff);
        }
    }

    /**
     * Compares two dates using the <tt>Calendar</tt> class. The method
     * performs the following steps:
     * 
     * <ul>
     * <li> Create a new calendar instance for each date object, clear it and
     * set the date, time and <code>ZONE_OFFSET</code> field.
     * <li> Call the <tt>before()</tt> on this calendar using the other
     * calendar to determine if this date is before the other.
     * <li> Call the <tt>after()</tt> on this calendar using the other
     * calendar to determine if this date is after the other.
     * </ul>
     * 
     * @param other The other object to compare this date to.
     * 
     * @return <tt>-1</tt> if this time is before the other time, <tt>0</tt>
     * if both times are the same, or <tt>1</tt> if this time is after the
     * other time.
     */
    protected int doCompareTo(AbstractTime other) {
        // These calendars use the default zone and locale, and each comparison allocates two.
        Calendar mine = Calendar.getInstance();
        Calendar his = Calendar.getInstance();

        // clear() also zeroes the milliseconds carried over from the current time, which would
        // otherwise make equal times compare unequal.
        mine.clear();
        mine.set(getFourDigitYear(), mMonth - 1, mDay, mHour, mMinute, mSecond);

        his.clear();
        his.set(other.getFourDigitYear(), other.mMonth - 1, other.mDay,
                other.mHour, other.mMinute, other.mSecond);

        // Converts minutes to milliseconds, for example 60 becomes 3,600,000.
        mine.set(Calendar.ZONE_OFFSET, mMinDiff * 60 * 1000);
        his.set(Calendar.ZONE_OFFSET, other.mMinDiff * 60 * 1000);
        mine.set(Calendar.DST_OFFSET, 0);
        his.set(Calendar.DST_OFFSET, 0);

        // before and after compare instants, so times with different differentials are put on one
        // scale.
        if (mine.before(his)) {
            return -1;
        }
        else if (mine.after(his)) {
            return 1;
        }
        return 0;
    }

    /**
     * Compares two dates using calendars created for the given time zone and
     * locale. The method performs the following steps:
     * 
     * <ul>
     * <li> Create a new calendar instance for each date object using the
     * argument <tt>timezone</tt> and <tt>locale</tt>, clear it and set the
     * date, time and <code>ZONE_OFFSET</code> field.
     * <li> Call the <tt>before()</tt> on this calendar using the other
     * calendar to determine if this date is before the other.
     * <li> Call the <tt>after()</tt> on this calendar using the other
     * calendar to determine if this date is after the other.
     * </ul>
     * 
     * @param other The other object to compare this date to.
     * @param timezone The time zone of the calendars used to compare.
     * @param locale The locale specifying the type of calendar to create for
     * manipulating the dates.
     * 
     * @return <tt>-1</tt> if this time is before the other time, <tt>0</tt>
     * if both times are the same, or <tt>1</tt> if this time is after the
     * other time.
     */
    protected int doCompareTo(AbstractTime other, TimeZone timezone,
            Locale locale) {

        // Same steps as doCompareTo(AbstractTime), but with the caller's zone and locale instead
        // of the defaults. The locale picks the calendar system.
        Calendar mine = Calendar.getInstance(timezone, locale);
        Calendar his = Calendar.getInstance(timezone, locale);

        mine.clear();
        mine.set(getFourDigitYear(), mMonth - 1, mDay, mHour, mMinute, mSecond);

        his.clear();
        his.set(other.getFourDigitYear(), other.mMonth - 1, other.mDay,
                other.mHour, other.mMinute, other.mSecond);

        mine.set(Calendar.ZONE_OFFSET, mMinDiff * 60 * 1000);
        his.set(Calendar.ZONE_OFFSET, other.mMinDiff * 60 * 1000);

        if (mine.before(his)) {
            return -1;
        }
        else if (mine.after(his)) {
            return 1;
        }
        return 0;
    }

    /**
     * This method validates that some of the time values are properly set. The
     * method does not verify if the month has 30 or 31 days, nor does it verify
     * that the day of the month is valid for a specific year (i.e. 29 days in
     * February, February 29th in a leap year...).
     * 
     * @return true A value of true always indicates that this method ran
     * successfully to completion. If this method encounters an invalid time, it
     * throws an exception rather than returning false.
     * 
     * @throws BadTimeValueException The time is invalid.
     */
    public boolean validateTime()
            throws BadTimeValueException {

        // Only month, day, hour, minute and second are checked. The year and the minute
        // differential are accepted as they are, and a second of 60 is rejected.
        int value;

        value = getMonth();
        if (value < 1 || value > 12) {
            throw new BadTimeValueException("Month = " + value);
        }

        value = getDay();
        if (value < 1 || value > 31) {
            throw new BadTimeValueException("Day = " + value);
        }

        value = getHour();
        if (value < 0 || value > 23) {
            throw new BadTimeValueException("Hour = " + value);
        }
        value = getMinute();
        if (value < 0 || value > 59) {
            throw new BadTimeValueException("Minute = " + value);
        }
        value = getSecond();
        if (value < 0 || value > 59) {
            throw new BadTimeValueException("Second = " + value);
        }

        return true;
    }

    /**
     * Parse a string representation of this <tt>AbstractTime</tt> instance
     * for this object. The valid formats of the string parsed by this method
     * varies with the implementation.
     * 
     * @param time The string time representation to parse into this
     * <tt>AbstractTime</tt> instance.
     * 
     * @return The parsed <tt>AbstractTime</tt> instance.
     * 
     * @throws BadTimeFormatException For invalid input in the time string.
     */
    public abstract AbstractTime parseTime(String time)
            throws BadTimeFormatException;

    /**
     * Converts this <tt>AbstractTime</tt> instance to a string. The format of
     * the string varies using the syntax required for the ASN.1 time type that
     * extends this <tt>AbstractTime</tt> class.
     * 
     * @return This time expressed as a string. The format of the string varies
     * with the ASN.1 syntax that this object implements.
     * 
     * @throws BadTimeValueException
     */
    public abstract String formatTime()
            throws BadTimeValueException;

    @Override
    public int hashCode() {
        // Seed 5 and multiplier 89 over the seven stored fields; int overflow simply wraps.
        int hash = 5;

        hash = 89 * hash + this.mYear;
        hash = 89 * hash + this.mMonth;
        hash = 89 * hash + this.mDay;
        hash = 89 * hash + this.mHour;
        hash = 89 * hash + this.mMinute;
        hash = 89 * hash + this.mSecond;
        hash = 89 * hash + this.mMinDiff;

        return hash;
    }
}

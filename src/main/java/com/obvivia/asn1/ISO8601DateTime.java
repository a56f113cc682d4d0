package com.obvivia.asn1;

import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ISO8601TimeFormat;

public class ISO8601DateTime extends AbstractISO8601Time
{
    /**
     * Integer.MIN_VALUE marks a field as unspecified. A new object and clear() leave all six
     * fields that way.
     */
    protected int mYear = Integer.MIN_VALUE;
    protected int mMonth = Integer.MIN_VALUE;
    protected int mDay = Integer.MIN_VALUE;

    protected int mHour = Integer.MIN_VALUE;
    protected int mMinute = Integer.MIN_VALUE;
    protected int mSecond = Integer.MIN_VALUE;

    /**
     * One instance is shared by every ISO8601DateTime, and getTimeSettings() always returns it.
     */
    private static final TimeSettings c_timesettings = new TimeSettings(378212, 0, 0, 0);

    @Override
    public ISO8601DateTime clone()
    {
        // All six fields are copied explicitly after super.clone(), so none of them depends on
        // what the superclass copies.
        ISO8601DateTime copy = (ISO8601DateTime)super.clone();
        copy.mYear = this.mYear;
        copy.mMonth = this.mMonth;
        copy.mDay = this.mDay;
        copy.mHour = this.mHour;
        copy.mMinute = this.mMinute;
        copy.mSecond = this.mSecond;
        return copy;
    }

    /** creates an object with all date and time fields unspecified. */
    public ISO8601DateTime()
    {
    }

    /* creates an object with specified date and time fields.
     * @param dateTimeValue the value of the DATE-TIME field
     * @throws BadTimeFormatException 
     */
    public ISO8601DateTime(String dateTimeValue) throws BadTimeFormatException
    {
        // Any field the parser does not set keeps Integer.MIN_VALUE.
        setValue(dateTimeValue);
    }

    /* creates an object with specified date and time fields.
     * @param year the year
     * @param month the month
     * @param day the day
     */
    public ISO8601DateTime(int year, int month, int day, int hour, int minute, int second)
    {
        // Each argument goes through its setter in turn. No range check is made, so values such as
        // month 13 are stored as given.
        setYear(year);
        setMonth(month);
        setDay(day);
        setHour(hour);
        setMinute(minute);
        setSecond(second);
    }

    /**
     * Parses a DATE-TIME value and puts its fields in this object.
     * @param dateTimeValue the value of the DATE-TIME field
     * @throws BadTimeFormatException if error in time format encountered
     */
    @Override
    public void setValue(String dateTimeValue) throws BadTimeFormatException
    {
        ISO8601TimeFormat.parseISO8601DateTime(dateTimeValue, this);
    }

    /**
     * Gets the YEAR field from the DATE-TIME field.
     */
    public final int getYear()
    {
        return mYear;
    }

    /**
     * Gets the MONTH field from the DATE-TIME field.
     */
    public final int getMonth()
    {
        return mMonth;
    }

    /**
     * Gets the DAY field from the DATE-TIME field.
     */
    public final int getDay()
    {
        return mDay;
    }

    /**
     * Gets the HOUR field from the DATE-TIME field.
     */
    public final int getHour()
    {
        return mHour;
    }

    /**
     * Gets the MINUTE field from the DATE-TIME field.
     */
    public final int getMinute()
    {
        return mMinute;
    }

    /**
     * Gets the SECOND field from the DATE-TIME field.
     */
    public final int getSecond()
    {
        return mSecond;
    }

    /**
     * Sets the YEAR field in this object.
     * @param year the year
     */
    public final void setYear(int year)
    {
        mYear = year;
    }

    /**
     * Sets the MONTH field in this object.
     * @param month the month
     */
    public final void setMonth(int month)
    {
        mMonth = month;
    }

    /**
     * Sets the DAY field in this object.
     * @param day the day
     */
    public final void setDay(int day)
    {
        mDay = day;
    }

    /**
     * Sets the HOUR field in this object.
     * @param hour the hour
     */
    public final void setHour(int hour)
    {
        mHour = hour;
    }

    /**
     * Sets the MINUTE field in this object.
     * @param minute the minute
     */
    public final void setMinute(int minute)
    {
        mMinute = minute;
    }

    /**
     * Sets the SECOND field in this object.
     * @param second the second
     */
    public final void setSecond(int second)
    {
        mSecond = second;
    }

    /** field codes: 1 year, 2 month, 4 day, 7 hour, 8 minute, 9 second */
    @Override
    public int get(int field)
    {
        // Codes 3, 5 and 6 are not date-time fields here. They fall through to Integer.MIN_VALUE,
        // as does any unknown code, and cannot be told apart from an unspecified field.
        switch (field)
        {
            case 1:
                return getYear();
            case 2:
                return getMonth();
            case 4:
                return getDay();
            case 7:
                return getHour();
            case 8:
                return getMinute();
            case 9:
                return getSecond();
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public void set(int field, int value)
    {
        // Unknown or unused field codes are ignored without an error.
        switch (field)
        {
            case 1:
                setYear(value); break;
            case 2:
                setMonth(value); break;
            case 4:
                setDay(value); break;
            case 7:
                setHour(value); break;
            case 8:
                setMinute(value); break;
            case 9:
                setSecond(value); break;
        }
    }

    /** resets all of the components of the date-time to Integer.MIN_VALUE (unspecified) */
    @Override
    public void clear()
    {
        mYear = Integer.MIN_VALUE;
        mMonth = Integer.MIN_VALUE;
        mDay = Integer.MIN_VALUE;
        mHour = Integer.MIN_VALUE;
        mMinute = Integer.MIN_VALUE;
        mSecond = Integer.MIN_VALUE;
    }

    /**
     * gets the TimeSettings object describing the features supported by this type
     * @return the TimeSettings object
     */
    @Override
    public TimeSettings getTimeSettings()
    {
        return c_timesettings;
    }

    @Override
    public final boolean abstractEqualTo(AbstractData other)
    {
        return equalTo((ISO8601DateTime)other);
    }

    public final boolean equalTo(ISO8601DateTime other)
    {
        // All six fields must match, and unspecified fields match only unspecified ones.
        return (this == other)
            || (other != null && this.mYear == other.mYear
                              && this.mMonth == other.mMonth
                              && this.mDay == other.mDay
                              && this.mHour == other.mHour
                              && this.mMinute == other.mMinute
                              && this.mSecond == other.mSecond);
    }

    @Override
    public final String toFormattedString(boolean basic) throws BadTimeValueException
    {
        StringBuffer sb = new StringBuffer();
        
        int year = getYear();
        // A false result from appendNumber means the year could not be written. Formatting stops
        // before any other part is appended.
        if (! ASN1TimeFormat.appendNumber(sb, year, 4) )
            throw new BadTimeValueException("Year = " + year);

        if (!basic)
            sb.append('-');

        // Month and day follow the year, then a 'T' only when basic is false, then hour,
        // minute and second.
        ISO8601TimeFormat.appendMD(sb, this, basic);
            
        if (!basic)
            sb.append('T');

        ISO8601TimeFormat.appendHMS(sb, this, basic);
            
        return sb.toString();
    }

    @Override
    public ISO8601TimeInterface parseTime(String timeValue, boolean basic) throws BadTimeFormatException
    {
        return ISO8601TimeFormat.parseISO8601DateTime(timeValue, this, basic);
    }

    @Override
    public int hashCode()
    {
        // Int arithmetic wraps silently on overflow, which does not matter for a hash. Equal
        // objects still hash equal because the same six fields feed both.
        int hash = 7;
        hash = 41*hash + this.mYear;
        hash = 41*hash + this.mMonth;
        hash = 41*hash + this.mDay;
        hash = 41*hash + this.mHour;
        hash = 41*hash + this.mMinute;
        hash = 41*hash + this.mSecond;
        return hash;
    }

    @Override
    public String getTypeName()
    {
        return "DATE-TIME";

    }
}

package com.obvivia.asn1;

import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ISO8601TimeFormat;

public class ISO8601Duration extends AbstractISO8601Time
{
    /**
     * Integer.MIN_VALUE marks a component as unspecified. The constructors set either weeks or the
     * year-to-seconds group, never both, and leave the rest unspecified.
     */
    protected int mYears = Integer.MIN_VALUE;
    protected int mMonths = Integer.MIN_VALUE;
    protected int mWeeks = Integer.MIN_VALUE;
    protected int mDays = Integer.MIN_VALUE;

    protected int mHours = Integer.MIN_VALUE;
    protected int mMinutes = Integer.MIN_VALUE;
    protected int mSeconds = Integer.MIN_VALUE;
    /**
     * Null means no fractional part. get(10) and get(11) then report Integer.MIN_VALUE.
     */
    protected Fractional_part mFractional_part = null;

    private static final TimeSettings c_timesettings = new TimeSettings(2097160, 0, 0, 0);

    @Override
    public ISO8601Duration clone()
    {
        ISO8601Duration copy = (ISO8601Duration)super.clone();
        copy.mYears = this.mYears;
        copy.mMonths = this.mMonths;
        copy.mWeeks = this.mWeeks;
        copy.mDays = this.mDays;
        copy.mHours = this.mHours;
        copy.mMinutes = this.mMinutes;
        copy.mSeconds = this.mSeconds;
        // A new Fractional_part is built so the copy and the original do not share one mutable
        // object. Without it, set(10) or set(11) on one would change the other.
        if (this.mFractional_part != null)
            copy.mFractional_part = new Fractional_part(this.mFractional_part.getValue(), this.mFractional_part.getDigits());
        return copy;
    }

    /** creates an object with all date and time fields unspecified. */
    public ISO8601Duration()
    {
    }

    /* creates an object with specified date and time fields.
     * @param durationValue the value of the DURATION field
     * @throws BadTimeFormatException if error in time format encountered
     */
    public ISO8601Duration(String durationValue) throws BadTimeFormatException
    {
        setValue(durationValue);
    }

    /* creates an object with specified date and time fields.
     * @param years, months,... the components of the duration
     * @param fractionalPart the fractional_part component of the duration
     */
    public ISO8601Duration(int years, int months, int days,
        int hours, int minutes, int seconds, Fractional_part fractionalPart)
    {
        setYears(years);
        setMonths(months);
        setDays(days);
        setHours(hours);
        setMinutes(minutes);
        setSeconds(seconds);
        // fractionalPart may be null, meaning no fractional part.
        setFractional_part(fractionalPart);
    }

    /* creates an object with specified date and time fields.
     * @param weeks, the weeks component of the duration
     * @param fractionalPart the fractional_part component of the duration
     */
    public ISO8601Duration(int weeks, Fractional_part fractionalPart)
    {
        // Every component other than weeks and the fractional part stays Integer.MIN_VALUE.
        setWeeks(weeks);
        setFractional_part(fractionalPart);
    }

    /**
     * Parses a DURATION value and puts its fields in this object.
     * @param durationValue the value of the DURATION field
     * @throws BadTimeFormatException if error in time format encountered
     */
    @Override
    public void setValue(String durationValue) throws BadTimeFormatException
    {
        ISO8601TimeFormat.parseISO8601Duration(durationValue, this);
    }

    /**
     * Gets the years field from the DURATION.
     */
    public final int getYears()
    {
        return mYears;
    }

    /**
     * Gets the months field from the DURATION.
     */
    public final int getMonths()
    {
        return mMonths;
    }

    /**
     * Gets the weeks field from the DURATION.
     */
    public final int getWeeks()
    {
        return mWeeks;
    }

    /**
     * Gets the days field from the DURATION.
     */
    public final int getDays()
    {
        return mDays;
    }

    /**
     * Gets the hours field from the DURATION.
     */
    public final int getHours()
    {
        return mHours;
    }

    /**
     * Gets the minutes field from the DURATION.
     */
    public final int getMinutes()
    {
        return mMinutes;
    }

    /**
     * Gets the seconds field from the DURATION.
     */
    public final int getSeconds()
    {
        return mSeconds;
    }

    /**
     * Gets the fractional part field from the DURATION.
     */
    public final Fractional_part getFractional_part()
    {
        return mFractional_part;
    }

    /**
     * Sets the years field in this object.
     * @param year the years
     */
    public final void setYears(int year)
    {
        mYears = year;
    }

    /**
     * Sets the months field in this object.
     * @param months the months
     */
    public final void setMonths(int months)
    {
        mMonths = months;
    }

    /**
     * Sets the weeks field in this object.
     * @param weeks the weeks
     */
    public final void setWeeks(int weeks)
    {
        mWeeks = weeks;
    }

    /**
     * Sets the days field in this object.
     * @param days the days
     */
    public final void setDays(int days)
    {
        mDays = days;
    }

    /**
     * Sets the hours field in this object.
     * @param hours the hours
     */
    public final void setHours(int hours)
    {
        mHours = hours;
    }

    /**
     * Sets the minutes field in this object.
     * @param minutes the minutes
     */
    public final void setMinutes(int minutes)
    {
        mMinutes = minutes;
    }

    /**
     * Sets the seconds field in this object.
     * @param seconds the seconds
     */
    public final void setSeconds(int seconds)
    {
        mSeconds = seconds;
    }

    /**
     * Sets the fractional part field in this object.
     * @param fractionalPart the fractional part
     */
    public final void setFractional_part(Fractional_part fractionalPart)
    {
        mFractional_part = fractionalPart;
    }

    /** field codes: 1 years, 2 months, 3 weeks, 4 days, 7 hours, 8 minutes, 9 seconds,
     *  10 fraction digits, 11 fraction value */
    @Override
    public int get(int field)
    {
        switch (field)
        {
            case 1:
                return getYears();
            case 2:
                return getMonths();
            case 3:
                return getWeeks();
            case 4:
                return getDays();
            case 7:
                return getHours();
            case 8:
                return getMinutes();
            case 9:
                return getSeconds();
            case 10:
                // Reads through to the nested object and returns Integer.MIN_VALUE when there is
                // none.
                return (mFractional_part != null) ? mFractional_part.getDigits() : Integer.MIN_VALUE;
            case 11:
                return (mFractional_part != null) ? mFractional_part.getValue() : Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public void set(int field, int value)
    {
        switch (field)
        {
            case 1:
                setYears(value); break;
            case 2:
                setMonths(value); break;
            case 3:
                setWeeks(value); break;
            case 4:
                setDays(value); break;
            case 7:
                setHours(value); break;
            case 8:
                setMinutes(value); break;
            case 9:
                setSeconds(value); break;
            case 10:
                // Integer.MIN_VALUE neither creates nor clears the fractional part. An existing
                // one keeps its digits.
                if (value != Integer.MIN_VALUE)
                {
                    // Created on first write. Setting only the digits leaves the value at
                    // Integer.MIN_VALUE, and setting only the value leaves the digits there.
                    if (mFractional_part == null)
                        mFractional_part = new Fractional_part();
                    mFractional_part.setDigits(value);
                }
                break;
            case 11:
                // Integer.MIN_VALUE is ignored here too and does not reset an existing value.
                if (value != Integer.MIN_VALUE)
                {
                    if (mFractional_part == null)
                        mFractional_part = new Fractional_part();
                    mFractional_part.setValue(value);
                }
                break;
        }
    }

    /** resets all of the components of the duration to Integer.MIN_VALUE (unspecified) */
    @Override
    public void clear()
    {
        mYears = Integer.MIN_VALUE;
        mMonths = Integer.MIN_VALUE;
        mWeeks = Integer.MIN_VALUE;
        mDays = Integer.MIN_VALUE;
        mHours = Integer.MIN_VALUE;
        mMinutes = Integer.MIN_VALUE;
        mSeconds = Integer.MIN_VALUE;
        // Drops the fractional part entirely instead of resetting its fields.
        mFractional_part = null;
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
        return equalTo((ISO8601Duration)other);
    }

    public final boolean equalTo(ISO8601Duration other)
    {
        // A null fractional part equals only another null one. Fractional_part.equalTo returns
        // false when the other side is null.
        return (this == other) || (other != null
            && this.mYears == other.mYears
            && this.mMonths == other.mMonths
            && this.mWeeks == other.mWeeks
            && this.mDays == other.mDays
            && this.mHours == other.mHours
            && this.mMinutes == other.mMinutes
            && this.mSeconds == other.mSeconds
            && ((this.mFractional_part == null) ? (other.mFractional_part == null) : this.mFractional_part.equalTo(other.mFractional_part)));
    }

    /**
     * Distinguishes durations from the point-in-time types, which share the same base class.
     */
    @Override
    public boolean isDuration()
    {
        return true;
    }

    @Override
    public final String toFormattedString(boolean basic) throws BadTimeValueException
    {
        // Unlike DATE and DATE-TIME, formatting is left wholly to the utility class.
        return ISO8601TimeFormat.formatISO8601Duration(this, basic);
    }

    @Override
    public ISO8601TimeInterface parseTime(String timeValue, boolean basic) throws BadTimeFormatException
    {
        return ISO8601TimeFormat.parseISO8601Duration(timeValue, this, basic);
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        hash = 53*hash + this.mYears;
        hash = 53*hash + this.mMonths;
        hash = 53*hash + this.mWeeks;
        hash = 53*hash + this.mDays;
        hash = 53*hash + this.mHours;
        hash = 53*hash + this.mMinutes;
        hash = 53*hash + this.mSeconds;
        // An absent fractional part adds 0, consistent with equalTo treating null as equal only to
        // null.
        hash = 53*hash + (this.mFractional_part != null ? this.mFractional_part.hashCode() : 0);
        return hash;
    }

    @Override
    public String getTypeName()
    {
        return "DURATION";
    }

    /**
     * A fraction given as an integer value and a count of digits, both Integer.MIN_VALUE until
     * set.
     */
    public static class Fractional_part
    {
        private int mDigits = Integer.MIN_VALUE;
        private int mValue = Integer.MIN_VALUE;

        public Fractional_part()
        {
        }

        /**
         * Arguments are (value, digits), while the field codes put digits at 10 and value at 11.
         * clone() relies on this argument order.
         */
        public Fractional_part(int value, int digits)
        {
            setDigits(digits);
            setValue(value);
        }

        public final int getDigits()
        {
            return mDigits;
        }

        public final int getValue()
        {
            return mValue;
        }

        public final void setDigits(int digits)
        {
            mDigits = digits;
        }

        public final void setValue(int value)
        {
            mValue = value;
        }

        public final boolean equalTo(Fractional_part other)
        {
            return (this == other) || (other != null
                && this.mDigits == other.mDigits
                && this.mValue == other.mValue);
        }

        @Override
        public int hashCode()
        {
            int hash = 3;
            hash = 19*hash + this.mDigits;
            hash = 19*hash + this.mValue;
            return hash;
        }
    }
}

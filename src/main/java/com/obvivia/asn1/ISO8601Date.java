package com.obvivia.asn1;

import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ISO8601TimeFormat;

public class ISO8601Date extends AbstractISO8601Time
{
    /**
     * Integer.MIN_VALUE marks a field as unspecified. A new object and clear() leave all three
     * fields in that state.
     */
    protected int mYear = Integer.MIN_VALUE;
    protected int mMonth = Integer.MIN_VALUE;
    protected int mDay = Integer.MIN_VALUE;

    /**
     * One instance is shared by every ISO8601Date, and getTimeSettings() always returns it.
     */
    private static final TimeSettings c_timesettings = new TimeSettings(1377, 0, 0, 0);

    @Override
    public ISO8601Date clone()
    {
        // Copies the date fields explicitly, so the copy holds them whatever super.clone() carries
        // over.
        ISO8601Date copy = (ISO8601Date)super.clone();
        copy.mYear = this.mYear;
        copy.mMonth = this.mMonth;
        copy.mDay = this.mDay;
        return copy;
    }

    /** creates an object with all date fields unspecified. */
    public ISO8601Date()
    {
    }

    /* creates an object with specified date fields.
     * @param dateValue the value of the DATE field
     * @throws BadTimeFormatException 
     */
    public ISO8601Date(String dateValue) throws BadTimeFormatException
    {
        setValue(dateValue);
    }

    /* creates an object with specified date fields.
     * @param year the year
     * @param month the month
     * @param day the day
     */
    public ISO8601Date(int year, int month, int day)
    {
        setYear(year);
        setMonth(month);
        setDay(day);
    }

    /**
     * Parses a DATE value and puts its fields in this object.
     * @param dateValue the value of the DATE field
     * @throws BadTimeFormatException if error in time format encountered
     */
    @Override
    public void setValue(String dateValue) throws BadTimeFormatException
    {
        // The parser writes the parsed fields into this object.
        ISO8601TimeFormat.parseISO8601Date(dateValue, this);
    }

    /**
     * Gets the YEAR field from the DATE field.
     */
    public final int getYear()
    {
        return mYear;
    }

    /**
     * Gets the MONTH field from the DATE field.
     */
    public final int getMonth()
    {
        return mMonth;
    }

    /**
     * Gets the DAY field from the DATE field.
     */
    public final int getDay()
    {
        return mDay;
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

    /** field codes: 1 year, 2 month, 4 day */
    @Override
    public int get(int field)
    {
        // Codes 3, 5 and other unknown codes return Integer.MIN_VALUE, the same as an unspecified
        // field.
        switch (field)
        {
            case 1:
                return getYear();
            case 2:
                return getMonth();
            case 4:
                return getDay();
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public void set(int field, int value)
    {
        // Unknown field codes are ignored without an error.
        switch (field)
        {
            case 1:
                setYear(value); break;
            case 2:
                setMonth(value); break;
            case 4:
                setDay(value); break;
        }
    }

    /** resets all of the components of the date to Integer.MIN_VALUE (unspecified) */
    @Override
    public void clear()
    {
        mYear = Integer.MIN_VALUE;
        mMonth = Integer.MIN_VALUE;
        mDay = Integer.MIN_VALUE;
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
        return equalTo((ISO8601Date)other);
    }

    public final boolean equalTo(ISO8601Date other)
    {
        // An unspecified field equals only another unspecified field.
        return (this == other)
            || (other != null && this.mYear == other.mYear
                              && this.mMonth == other.mMonth
                              && this.mDay == other.mDay);
    }

    @Override
    public final String toFormattedString(boolean basic) throws BadTimeValueException
    {
        StringBuffer sb = new StringBuffer();
        
        int year = getYear();
        // A false result from appendNumber means the year could not be written. Formatting stops
        // here with the year in the message.
        if (! ASN1TimeFormat.appendNumber(sb, year, 4) )
            throw new BadTimeValueException("Year = " + year);

        if (!basic)
            sb.append('-');

        // Month and day are appended after the year.
        ISO8601TimeFormat.appendMD(sb, this, basic);
            
        return sb.toString();
    }

    @Override
    public ISO8601TimeInterface parseTime(String timeValue, boolean basic) throws BadTimeFormatException
    {
        return ISO8601TimeFormat.parseISO8601Date(timeValue, this, basic);
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        // For 2020-1-2 the hash is ((3*71+2020)*71+1)*71+2 = 11256626.
        hash = 71*hash + this.mYear;
        hash = 71*hash + this.mMonth;
        hash = 71*hash + this.mDay;
        return hash;
    }

    @Override
    public String getTypeName()
    {
        return "DATE";
    }
}

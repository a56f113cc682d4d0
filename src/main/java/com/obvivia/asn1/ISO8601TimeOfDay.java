package com.obvivia.asn1;

import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ISO8601TimeFormat;

/**
 * This class represents an ASN.1 data value of the ISO 8601 time-of-day type.
 * The methods set(int, int) and get(int) are used to set or get each field
 * of this time value individually.<br>
 * Using the method
 * setValue(java.lang.String) values are assigned using the format defined in ISO 8601.
 * <br>
 *
 * @see ISO8601TimeInterface
 *
 */
public class ISO8601TimeOfDay extends AbstractISO8601Time {

    protected int mHour = Integer.MIN_VALUE;
    protected int mMinute = Integer.MIN_VALUE;
    protected int mSecond = Integer.MIN_VALUE;
    /**
     * One settings object shared by every instance and returned whichever fields are present, so
     * it does not reflect a partly set value.
     */
    private static final TimeSettings c_timesettings = new TimeSettings(376834, 0, 0, 0);

    /**
     * Returns a clone of this ISO8601TimeOfDay.
     *
     * @return The clone of this object.
     */
    @Override
    public ISO8601TimeOfDay clone() {
        // The three components are copied explicitly after super.clone, so the copy holds the same
        // hour, minute and second.
        ISO8601TimeOfDay copy = (ISO8601TimeOfDay) super.clone();
        copy.mHour = mHour;
        copy.mMinute = mMinute;
        copy.mSecond = mSecond;
        return copy;
    }

    /**
     * Default constructor. Upon construction all the members holding time values are
     * Integer.MIN_VALUE in order to indicate a pattern that
     * has no value.
     */
    public ISO8601TimeOfDay() {
    }

    /**
     * Parses the string into the new object. A malformed string throws BadTimeFormatException from
     * the constructor.
     */
    public ISO8601TimeOfDay(String timeStr) throws BadTimeFormatException {
        setValue(timeStr);
    }

    /**
     * Values are stored as given with no range check. Integer.MIN_VALUE marks a component as
     * absent.
     */
    public ISO8601TimeOfDay(int hour, int min, int sec) {
        setHour(hour);
        setMinute(min);
        setSecond(sec);
    }

    /**
     * Set the value of an ISO8601TimeOfDay from a string in
     * the format defined in ISO 8601.
     *
     * @param tod The time-of-day represented with the format defined in
     * ISO 8601
     * @exception BadTimeFormatException
     */
    @Override
    public void setValue(String tod) throws BadTimeFormatException {
        ISO8601TimeFormat.parseISO8601TimeOfDay(tod, this);
    }

    /**
     * Get the hour of this time-of-day.
     *
     * @return The hour of this time-of-day.
     */
    public final int getHour() {
        return mHour;
    }

    /**
     * Get the minute of this time-of-day.
     *
     * @return The minute of this time-of-day.
     */
    public final int getMinute() {
        return mMinute;
    }

    /**
     * Get the second of this time-of-day.
     *
     * @return The second of this time-of-day.
     */
    public final int getSecond() {
        return mSecond;
    }

    /**
     * Set the hour of this time-of-day.
     *
     * @param v The hour of this time-of-day.
     */
    public final void setHour(int v) {
        // Any int is stored without validation, including values outside 0 to 24.
        mHour = v;
    }

    /**
     * Set the minute of this time-of-day.
     *
     * @param v The minute of this time-of-day.
     */
    public final void setMinute(int v) {
        mMinute = v;
    }

    /**
     * Set the second of this time-of-day.
     *
     * @param v The second of this time-of-day.
     */
    public final void setSecond(int v) {
        mSecond = v;
    }

    /**
     * Get the value of the specified field of this time of day.
     * @param field The field number: 7 (hour), 8 (minute) or 9 (second).
     * Integer.MIN_VALUE is returned for any other field.
     * @return the value of the specified field
     */
    @Override
    public int get(int field) {
        // Uses the same field numbers as ISO8601Time, so code reading hour, minute and second
        // through get works on both types.
        switch (field) {
            case 7: // hour
                return getHour();
            case 8: // minute
                return getMinute();
            case 9: // second
                return getSecond();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Set the specified field to the specified value.
     * Only the hour (7), minute (8) and second (9) fields are supported.
     */
    @Override
    public void set(int field, int value) {
        // Other field numbers are ignored without error.
        switch (field) {
            case 7: // hour
                setHour(value);
                break;
            case 8: // minute
                setMinute(value);
                break;
            case 9: // second
                setSecond(value);
                break;
        }
    }

    /**
     * Clear the value in an ISO8601TimeOfDay, all fields are set to Integer.MIN_VALUE.
     */
    @Override
    public void clear() {
        mHour = mMinute = mSecond = Integer.MIN_VALUE;
    }

    /**
     * Get the TimeSettings that describe this time of day.
     *
     * @return The TimeSettings that describe this time of day.
     */
    @Override
    public TimeSettings getTimeSettings() {
        // The same instance is returned for every call and every object.
        return c_timesettings;
    }

    /**
     * This method compares this object to another one of type ISO8601TimeOfDay
     * and returns true if the values of all fields are equal.
     * @param COMPARE_ARG The ISO8601TimeOfDay to compare to.
     * @return true if the values of all fields are equal, false otherwise.
     */
    public final boolean equalTo(ISO8601TimeOfDay COMPARE_ARG) {
        if (this == COMPARE_ARG)
            return true;
        if (COMPARE_ARG == null)
            return false;
        // An absent component matches only another absent component.
        return (((mHour == COMPARE_ARG.mHour) &&
            (mMinute == COMPARE_ARG.mMinute) &&
            (mSecond == COMPARE_ARG.mSecond)));
    }

    /**
     * This method returns a formated String containing the time represented by this object.
     *
     * @param inBasic Specifies whether a basic (true) or extended (false) format is to be used.
     * @return A String representation of this time.
     */
    @Override
    public final String toFormattedString(boolean inBasic) throws BadTimeValueException {
        StringBuffer buffer = new StringBuffer();
        ISO8601TimeFormat.appendHMS(buffer, this, inBasic);

        return buffer.toString();
    }

    /**
     * This method perform a parsing of the time represented by the String passed as a parameter.
     * The result is a ISO8601TimeOfDay represented by the String.
     *
     * @param timeStr The String to parse.
     * @param inBasic If the String to parse is in the basic format.
     * @return a ISO8601TimeOfDay represented by the String.
     */
    @Override
    public ISO8601TimeInterface parseTime(String timeStr, boolean inBasic)
            throws BadTimeFormatException {
        // Unlike ISO8601Time.parseTime, inBasic is passed on to the parser.
        return ISO8601TimeFormat.parseISO8601TimeOfDay(timeStr, this, inBasic);
    }

    /**
     * Returns the value of the hashCode for this object. The hash code is
     * based on the time element that the object represents.
     * @return The hash of this object.
     */
    @Override
    public int hashCode() {
        // Overflow wraps. Equal fields give equal hashes, consistent with equalTo.
        int hash = 7;
        hash = 59 * hash + this.mHour;
        hash = 59 * hash + this.mMinute;
        hash = 59 * hash + this.mSecond;
        return hash;
    }

    /**
     * Get the name of this ASN.1 type (i.e. "TIME-OF-DAY").
     *
     * @return The name of this type.
     */
    @Override
    public String getTypeName() {
        return "TIME-OF-DAY";
    }

    /**
     * Tests if the specified object is equal to this ISO8601TimeOfDay.
     * @param COMPARE_ARG The object to compare with this ISO8601TimeOfDay.
     * @return <code>true</code> if the specified object is equal to this object;
     *         <code>false</code> otherwise.
     */
    @Override
    public final boolean abstractEqualTo(AbstractData COMPARE_ARG) {
        // Throws ClassCastException for an argument of another type. A null argument reaches
        // equalTo and gives false.
        return equalTo((ISO8601TimeOfDay) COMPARE_ARG);
    }

}

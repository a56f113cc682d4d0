package com.obvivia.asn1;

import com.obvivia.metadata.MutableTimeSettings;
import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ISO8601TimeFormat;

/**
 * This class represents an ASN.1 data value of the ISO 8601 time type.
 * It holds the fields describing the time elements of an ISO 8601 value
 * (century, year, month, week, days, hour, minute, second, fraction, time
 * difference, UTC) and computes the TimeSettings describing which of them are
 * present.
 * <br>
 * Using the method
 * setValue(java.lang.String) values are assigned using the format defined in ISO 8601.
 * <br>
 *
 * @see ISO8601TimeInterface
 * @see ISO8601String
 *
 */
public class ISO8601Time extends AbstractISO8601Time {

    /**
     * Every component starts as Integer.MIN_VALUE, the same value as ISO8601String.UNDEFINED,
     * marking it absent. get, computeSettings and both comparisons rely on this marker.
     */
    protected int mCentury = Integer.MIN_VALUE;
    protected int mYear = Integer.MIN_VALUE;
    protected int mMonth = Integer.MIN_VALUE;
    protected int mWeek = Integer.MIN_VALUE;
    protected int mDayOfMonth = Integer.MIN_VALUE;
    protected int mDayOfYear = Integer.MIN_VALUE;
    protected int mDayOfWeek = Integer.MIN_VALUE;
    protected int mHour = Integer.MIN_VALUE;
    protected int mMinute = Integer.MIN_VALUE;
    protected int mSecond = Integer.MIN_VALUE;
    protected int mFractionalDigits = Integer.MIN_VALUE;
    protected int mFractionalValue = Integer.MIN_VALUE;
    protected int mMinuteDifferential = Integer.MIN_VALUE;
    protected int mUTC = Integer.MIN_VALUE;
    protected int mYearDigits = Integer.MIN_VALUE;
    protected boolean mIsDuration = false;
    /**
     * Cached description of which components are present. It is only valid while mSettingsSet is
     * true.
     */
    protected MutableTimeSettings mTimeSettings;
    /**
     * False whenever a field has changed since the settings were last computed. getTimeSettings
     * then recomputes them.
     */
    protected boolean mSettingsSet;

    /**
     * Default constructor.
     * Upon construction all the members holding time values are
     * Integer.MIN_VALUE in order to indicate a pattern that
     * has no value.
     */
    public ISO8601Time() {
        // Settings start empty and marked stale, so the first getTimeSettings call computes them
        // from the fields.
        this.mTimeSettings = new MutableTimeSettings(0, 0, 0, 0);
        this.mSettingsSet = false;
    }

    /**
     * Returns a clone of this ISO8601Time with settings of its own.
     *
     * @return The clone of this object.
     */
    @Override
    public ISO8601Time clone() {
        ISO8601Time copy = (ISO8601Time) super.clone();
        copy.mTimeSettings = new MutableTimeSettings(0, 0, 0, 0);
        copy.mTimeSettings.copy(this.mTimeSettings);
        return copy;
    }

    /**
     * Create a ISO8601Time from a ISO8601 time string.
     *
     * @param time A String representing an ISO8601Time datatype as defined in ISO 8601.
     * @throws BadTimeFormatException
     */
    public ISO8601Time(String time) throws BadTimeFormatException {
        this();
        this.setValue(time);
    }

    /**
     * Set the value of an ISO8601Time with a ISO8601 time string.
     *
     * @param time A String representing an ISO8601Time datatype as defined in ISO8601.
     * @throws BadTimeFormatException
     */
    @Override
    public void setValue(String time) throws BadTimeFormatException {
        // The string is parsed directly into this object's components.
        ISO8601TimeFormat.parseISO8601Time(time, this);
    }

    /**
     * Get the value of the specified field of this time.
     *
     * @param field The field number to get the value of.
     * @return The value of the specified field or
     * Integer.MIN_VALUE if the field has not been set.
     *
     */
    @Override
    public int get(int field) {
        // Field numbers 1 to 15 map to the components. Any other number returns the absent marker
        // instead of failing.
        switch (field) {
            case 1: // year
                return this.mYear;
            case 2: // month
                return this.mMonth;
            case 3: // week of year
                return this.mWeek;
            case 4: // day of month
                return this.mDayOfMonth;
            case 5: // day of year
                return this.mDayOfYear;
            case 6: // day of week
                return this.mDayOfWeek;
            case 7: // hour
                return this.mHour;
            case 8: // minute
                return this.mMinute;
            case 9: // second
                return this.mSecond;
            case 10: // fraction digits
                return this.mFractionalDigits;
            case 11: // fraction value
                return this.mFractionalValue;
            case 12: // time differential
                return this.mMinuteDifferential;
            case 13: // UTC
                return this.mUTC;
            case 14: // century
                return this.mCentury;
            case 15: // year digits
                return this.mYearDigits;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Set the field of the time the specified value.
     *
     * @param field The field number to modify
     * @param value The value to set the field to. A value of Integer.MIN_VALUE indicates
     * that the value is undefined.
     */
    @Override
    public void set(int field, int value) {
        // ensure the settings are recalculated now that we've changed this object:
        this.mSettingsSet = false;

        // Unknown field numbers are ignored, but the cached settings have still been marked stale
        // above.
        switch (field) {
            case 1: // year
                this.mYear = value;
                break;
            case 2: // month
                this.mMonth = value;
                break;
            case 3: // week of year
                this.mWeek = value;
                break;
            case 4: // day of month
                this.mDayOfMonth = value;
                break;
            case 5: // day of year
                this.mDayOfYear = value;
                break;
            case 6: // day of week
                this.mDayOfWeek = value;
                break;
            case 7: // hour
                this.mHour = value;
                break;
            case 8: // minute
                this.mMinute = value;
                break;
            case 9: // second
                this.mSecond = value;
                break;
            case 10: // fraction digits
                this.mFractionalDigits = value;
                break;
            case 11: // fraction value
                this.mFractionalValue = value;
                break;
            case 12: // time differential
                this.mMinuteDifferential = value;
                break;
            case 13: // UTC
                this.mUTC = value;
                break;
            case 14: // century
                this.mCentury = value;
                break;
            case 15: // year digits
                this.mYearDigits = value;
                break;
        }
    }

    /**
     * Clear the time represented by this object, all fields get the
     * undefined value.
     */
    @Override
    public void clear() {
        this.mCentury = Integer.MIN_VALUE;
        this.mYear = Integer.MIN_VALUE;
        this.mMonth = Integer.MIN_VALUE;
        this.mWeek = Integer.MIN_VALUE;
        this.mDayOfMonth = Integer.MIN_VALUE;
        this.mDayOfYear = Integer.MIN_VALUE;
        this.mDayOfWeek = Integer.MIN_VALUE;
        this.mHour = Integer.MIN_VALUE;
        this.mMinute = Integer.MIN_VALUE;
        this.mSecond = Integer.MIN_VALUE;
        this.mFractionalDigits = Integer.MIN_VALUE;
        this.mFractionalValue = Integer.MIN_VALUE;
        this.mMinuteDifferential = Integer.MIN_VALUE;
        this.mUTC = Integer.MIN_VALUE;
        this.mYearDigits = Integer.MIN_VALUE;
        this.mTimeSettings.clear();
        // Cleared fields and cleared settings already agree, so the settings are marked current
        // and no recomputation is needed.
        this.mSettingsSet = true;
        this.mIsDuration = false;
    }

    /**
     * Get the TimeSettings object which describes this time.
     *
     * @return A TimeSettings instance describing this ISO8601Time.
     */
    @Override
    public TimeSettings getTimeSettings() {
        if (!this.mSettingsSet) {
            // Settings are computed lazily on the first request after a change through set, then
            // reused.
            this.computeSettings();
        }
        return this.mTimeSettings;
    }

    /**
     * Returns true iff this time is a duration time, i.e., that this ISO8601Time
     * represents a duration element.
     * @return true if this ISO8601Time represents a duration element or
     * false if it represents an instance of time.
     */
    @Override
    public boolean isDuration() {
        return this.mIsDuration;
    }

    /**
     * Sets whether this ISO8601Time represents a duration element.
     * @param value true if this ISO8601Time represents a duration element or
     * false if it represents an instance of time.
     */
    @Override
    public void setDuration(boolean value) {
        this.mSettingsSet = false;
        this.mIsDuration = value;
    }

    /**
     * Derives the settings from which fields are present. The order of the tests below sets the
     * precedence between overlapping components.
     */
    private void computeSettings() {
        this.mSettingsSet = true;
        this.mTimeSettings.clear();

        // A duration is described only as a duration interval; its date and time fields play no
        // part in the settings.
        if (this.mIsDuration) {
            mTimeSettings.setBasicInterval();
            mTimeSettings.setIntervalTypeDuration();
        } else {
            // A value with a century takes this branch alone. The result is a date with a century
            // and no time of day, even if hour fields are set.
            if (this.mCentury != Integer.MIN_VALUE) {
                this.mTimeSettings.setBasicDate();
                this.mTimeSettings.setDateCentury();
                // More than two year digits means a large year. Otherwise the sign decides, then
                // the threshold: century 14 is proleptic and century 15 is basic.
                if (this.mYearDigits > 2) {
                    this.mTimeSettings.setYearLarge();
                    this.mTimeSettings.setYearDigits(this.mYearDigits);
                } else if (this.mCentury < 0) {
                    this.mTimeSettings.setYearNegative();
                } else if (this.mCentury < 15) {
                    this.mTimeSettings.setYearProleptic();
                } else {
                    this.mTimeSettings.setYearBasic();
                }
            } else {
                // date:
                if (this.mYear != Integer.MIN_VALUE) {
                    // We have a Year:
                    if (this.mYearDigits > 4) {
                        // More than four year digits gives a large year, tested before the sign,
                        // so a five-digit negative year counts as large, not negative. Below that,
                        // year 1581 is proleptic and 1582 is basic.
                        this.mTimeSettings.setYearLarge();
                        this.mTimeSettings.setYearDigits(this.mYearDigits);
                    } else if (this.mYear < 0) {
                        this.mTimeSettings.setYearNegative();
                    } else if (this.mYear < 1582) {
                        this.mTimeSettings.setYearProleptic();
                    } else {
                        this.mTimeSettings.setYearBasic();
                    }

                    // calendar date:
                    if (this.mDayOfMonth != Integer.MIN_VALUE) {
                        // Day of month wins over day of year, which wins over day of week. Month
                        // or week alone give a reduced-precision date, and a bare year gives a
                        // year-only date.
                        this.mTimeSettings.setDateYearMonthDay();
                    } else if (this.mDayOfYear != Integer.MIN_VALUE) {
                        this.mTimeSettings.setDateYearDay();
                    } else if (this.mDayOfWeek != Integer.MIN_VALUE) {
                        this.mTimeSettings.setDateYearWeekDay();
                    } else if (this.mMonth != Integer.MIN_VALUE) {
                        this.mTimeSettings.setDateYearMonth();
                    } else if (this.mWeek != Integer.MIN_VALUE) {
                        this.mTimeSettings.setDateYearWeek();
                    } else {
                        this.mTimeSettings.setDateYear();
                    }
                }
                // time of day:
                if (this.mHour != Integer.MIN_VALUE) {
                    // Hour 0 or 24 counts as midnight only when minute, second and fraction are
                    // all zero or absent. For example, 24:00 and 00:00:00 qualify, but 00:00:01
                    // does not.
                    if ((this.mFractionalValue == 0 || this.mFractionalValue == Integer.MIN_VALUE) &&
                        (this.mSecond == 0 || this.mSecond == Integer.MIN_VALUE) &&
                        (this.mMinute == 0 || this.mMinute == Integer.MIN_VALUE)) {
                        // midnight time:
                        if (this.mHour == 0) {
                            this.mTimeSettings.setMidnightStart();
                        } else if (this.mHour == 24) {
                            this.mTimeSettings.setMidnightEnd();
                        }
                    }
                    // time of day:
                    if (this.mSecond != Integer.MIN_VALUE) {
                        // Precision is set by the finest component present. A value with seconds
                        // is hour-minute-second even if its minute field is absent.
                        this.mTimeSettings.setTimeHourMinuteSecond();
                    } else if (this.mMinute != Integer.MIN_VALUE) {
                        this.mTimeSettings.setTimeHourMinute();
                    } else {
                        this.mTimeSettings.setTimeHour();
                    }
                    // The fraction digit count is recorded alongside the fraction flag.
                    if (this.mFractionalValue != Integer.MIN_VALUE) {
                        this.mTimeSettings.setTimeFraction();
                        this.mTimeSettings.setTimeDigits(this.mFractionalDigits);
                    }
                    // A minute differential takes precedence over the UTC marker. With neither
                    // present, the time is local.
                    if (this.mMinuteDifferential != Integer.MIN_VALUE) {
                        this.mTimeSettings.setTimeLocalAndDifference();
                    } else if (this.mUTC != Integer.MIN_VALUE) {
                        this.mTimeSettings.setTimeUTC();
                    } else {
                        this.mTimeSettings.setTimeLocal();
                    }
                }
                // The basic kind follows from whether year and hour are present. With neither
                // present, no basic kind is set.
                if ((this.mYear != Integer.MIN_VALUE) && (this.mHour == Integer.MIN_VALUE)) {
                    this.mTimeSettings.setBasicDate();
                } else if ((this.mYear == Integer.MIN_VALUE) && (this.mHour != Integer.MIN_VALUE)) {
                    this.mTimeSettings.setBasicTime();
                } else if ((this.mYear != Integer.MIN_VALUE) && (this.mHour != Integer.MIN_VALUE)) {
                    this.mTimeSettings.setBasicDateTime();
                }
            }
        }
    }

    /**
     * This method compares this object to another one of type ISO8601Time
     * and returns true if the values of all fields are equal.
     * @param time The ISO8601Time to compare to.
     * @return true if the values of all fields are equal, false otherwise.
     */
    public final boolean equalTo(ISO8601Time time) {
        // Compares every component and the duration flag. mYearDigits takes no part in the
        // comparison.
        if (this == time)
            return true;
        if (time == null)
            return false;
        return (((this.mYear == time.mYear) && (this.mMonth == time.mMonth) &&
            (this.mDayOfMonth == time.mDayOfMonth) &&
            (this.mHour == time.mHour) &&
            (this.mMinute == time.mMinute) &&
            (this.mSecond == time.mSecond) &&
            (this.mWeek == time.mWeek) &&
            (this.mDayOfYear == time.mDayOfYear) &&
            (this.mDayOfWeek == time.mDayOfWeek) &&
            (this.mFractionalDigits == time.mFractionalDigits) &&
            (this.mFractionalValue == time.mFractionalValue) &&
            (this.mMinuteDifferential == time.mMinuteDifferential) &&
            (this.mUTC == time.mUTC) &&
            (this.mCentury == time.mCentury) &&
            (this.mIsDuration == time.mIsDuration)));
    }

    /**
     * This method compares this object to another one of type ISO8601Time
     * and returns true if both define the same set of date and time fields.
     * A field matches if it is defined in both objects or has the same value
     * in both; the minute differential, UTC and duration fields must be equal.
     * @param atime The ISO8601Time to compare to.
     * @return true if both times have the same time settings, false otherwise.
     */
    @Override
    public final boolean compareTimeSetting(AbstractISO8601Time atime) {
        // Throws ClassCastException when atime is another AbstractISO8601Time subclass. A null
        // argument passes the cast and yields false.
        ISO8601Time time = (ISO8601Time) atime;
        if (this == time)
            return true;
        if (time == null)
            return false;
        // For each component the test reduces to "present in both or absent in both": two present
        // values always match and two absent ones are equal. Only the differential and UTC must
        // hold equal values. For example, year-month 2020-05 matches 1999-12.
        return ((((this.mYear != Integer.MIN_VALUE) && (time.mYear != Integer.MIN_VALUE)) ||
            this.mYear == time.mYear) &&
            (((this.mMonth != Integer.MIN_VALUE) && (time.mMonth != Integer.MIN_VALUE)) ||
            this.mMonth == time.mMonth) &&
            (((this.mDayOfMonth != Integer.MIN_VALUE) && (time.mDayOfMonth != Integer.MIN_VALUE)) ||
            this.mDayOfMonth == time.mDayOfMonth) &&
            (((this.mHour != Integer.MIN_VALUE) && (time.mHour != Integer.MIN_VALUE)) ||
            this.mHour == time.mHour) &&
            (((this.mMinute != Integer.MIN_VALUE) && (time.mMinute != Integer.MIN_VALUE)) ||
            this.mMinute == time.mMinute) &&
            (((this.mSecond != Integer.MIN_VALUE) && (time.mSecond != Integer.MIN_VALUE)) ||
            this.mSecond == time.mSecond) &&
            (((this.mWeek != Integer.MIN_VALUE) && (time.mWeek != Integer.MIN_VALUE)) ||
            this.mWeek == time.mWeek) &&
            (((this.mDayOfYear != Integer.MIN_VALUE) && (time.mDayOfYear != Integer.MIN_VALUE)) ||
            this.mDayOfYear == time.mDayOfYear) &&
            (((this.mDayOfWeek != Integer.MIN_VALUE) && (time.mDayOfWeek != Integer.MIN_VALUE)) ||
            this.mDayOfWeek == time.mDayOfWeek) &&
            (((this.mFractionalDigits != Integer.MIN_VALUE) && (time.mFractionalDigits != Integer.MIN_VALUE)) ||
            this.mFractionalDigits == time.mFractionalDigits) &&
            (this.mMinuteDifferential == time.mMinuteDifferential) &&
            (this.mUTC == time.mUTC) &&
            (((this.mCentury != Integer.MIN_VALUE) && (time.mCentury != Integer.MIN_VALUE)) ||
            this.mCentury == time.mCentury) &&
            (this.mIsDuration == time.mIsDuration));
    }

    /**
     * This method returns a formated String containing the time represented by this object.
     *
     * @param inBasic Defines if the format is restricted to basic type (true) or is extended (false).
     * @return A String representation of this time.
     */
    @Override
    public final String toFormattedString(boolean inBasic)
            throws BadTimeValueException {
        return ISO8601TimeFormat.formatAbstractISO8601Time(this, inBasic, 14);
    }

    /**
     * This method perform a parsing of the time represented by the String passed as a parameter.
     * The result is a ISO8601Time represented by the String.
     *
     * @param timeStr The String to parse.
     * @param inBasic If the String to parse is in the basic format.
     * @return a ISO8601Time represented by the String.
     */
    @Override
    public ISO8601TimeInterface parseTime(String timeStr, boolean inBasic)
            throws BadTimeFormatException {
        // The string is parsed into this object, replacing its components. inBasic is not passed
        // to the parser.
        return ISO8601TimeFormat.parseISO8601Time(timeStr, this);
    }

    /**
     * Returns the value of the hashCode for this object. The hash code is
     * based on the time element that the object represents.
     * @return The hash of this object.
     */
    @Override
    public int hashCode() {
        // Arithmetic wraps on overflow, which does no harm for a hash. Absent components
        // contribute Integer.MIN_VALUE like any other value.
        int hash = 7;
        hash = 53 * hash + this.mCentury;
        hash = 53 * hash + this.mYear;
        hash = 53 * hash + this.mMonth;
        hash = 53 * hash + this.mWeek;
        hash = 53 * hash + this.mDayOfMonth;
        hash = 53 * hash + this.mDayOfYear;
        hash = 53 * hash + this.mDayOfWeek;
        hash = 53 * hash + this.mHour;
        hash = 53 * hash + this.mMinute;
        hash = 53 * hash + this.mSecond;
        hash = 53 * hash + this.mFractionalDigits;
        hash = 53 * hash + this.mFractionalValue;
        hash = 53 * hash + this.mMinuteDifferential;
        hash = 53 * hash + this.mUTC;
        hash = 53 * hash + this.mYearDigits;
        hash = 53 * hash + (this.mIsDuration ? 1 : 0);
        return hash;
    }

    @Override
    public String getTypeName() {
        return "TIME";
    }

    /**
     * Tests if the specified object is equal to this ISO8601Time.
     * @param COMPARE_ARG The object to compare with this ISO8601Time.
     * @return <code>true</code> if the specified object is equal to this object;
     *         <code>false</code> otherwise.
     */
    @Override
    public final boolean abstractEqualTo(AbstractData COMPARE_ARG) {
        // Throws ClassCastException for an argument of another type. A null argument reaches
        // equalTo and gives false.
        return equalTo((ISO8601Time) COMPARE_ARG);
    }


}

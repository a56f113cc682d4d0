package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the GeneralizedTime data type.
 *
 */
public class GeneralizedTime extends AbstractTime {

    /**
     * Creates an instance initialized to January 1 of year 0, 00:00:00.0, minute differential zero, and UTC class false.
     */
    public GeneralizedTime() {
        super();
    }

    /**
     * Creates an instance initialized with the specified values.
     * 
     * @param fourDigitYear In four-digit string format, {@code yyyy}.
     * @param month         In {@code MM} format, from 1 to 12, where 1 is January.
     * @param day           In {@code dd} format, from 1 to 31, subject to limits inherent to the month.
     * @param hour          In {@code HH} format, from 0 to 23.
     * @param minute        In {@code mm} format, from 0 to 59.
     * @param second        In {@code ss} format, from 0 to 59.
     * @param minDiff       In {@code (+|-)MM} format, from -59 to 59.
     * @param millisecond   In {@code SSS} format, from 0 to 999.
     * @param isUTCTime     Flag to indicate whether the instance uses UTC time class (rather than local time class.)
     */
    public GeneralizedTime(
        int fourDigitYear,
        int month,
        int day,
        int hour,
        int minute,
        int second,
        int minDiff,
        int millisecond,
        boolean isUTCTime) {

        // The UTC flag is set last. setIsUTCTime(true) resets the minute differential passed to
        // super to 0, so minDiff has no effect on a UTC instance.
        super(fourDigitYear, month, day, hour, minute, second, minDiff);
        setMillisecond(millisecond);
        setIsUTCTime(isUTCTime);
    }

    /**
     * Creates an instance initialized with an integer array as in {@link #setValue(int[], boolean)}.
     * @param value An array of length 8, as specified in {@link #setValue(int[], boolean)}.
     * @param isUTCTime If true, the UTC class is set; otherwise, the local time class is set.
     */
    public GeneralizedTime(int[] value, boolean isUTCTime) {
        // The array needs at least 8 entries because value[7] is read here. If isUTCTime is true,
        // value[6] is then reset to 0.
        super(value);
        setMillisecond(value[7]);
        setIsUTCTime(isUTCTime);
    }

    /**
     * creates an instance initialized to the time conveyed in the string (for format details, see ITU recommendation X.680).
     * @param string The time in string format.
     * @throws com.obvivia.util.BadTimeFormatException The exception indicates that the string was not a legal time format.
     */
    public GeneralizedTime(String string) throws BadTimeFormatException {
        setValue(string);
    }

    /**
     * returns the instance millisecond field value.
     * @return milliseconds
     */
    public final int getMillisecond() {
        return mMillisecond;
    }

    /**
     * sets the instance millisecond value for the field.
     * @param millisecond the new milliseconds value.
     */
    public final void setMillisecond(int millisecond) {
        mMillisecond = millisecond;
    }

    /**
     * returns true if according to the instance the time is UTC time.
     */
    public final boolean getIsUTCTime() {
        return mIsUTCTime;
    }

    /**
     * sets whether this instance is UTC time or not, depending on the given argument.
     * @param isUTCTime true means instance is considered UTC. If the parameter is {@code true}, then automatically "setMinuteDifferential" will assign the argument value 0.
     */
    public final void setIsUTCTime(boolean isUTCTime) {
        // The flag is set before the differential is cleared, so the overridden
        // setMinuteDifferential would now ignore the call. That is why the super version is called
        // directly.
        mIsUTCTime = isUTCTime;
        if (isUTCTime) {
            super.setMinuteDifferential(0);
        }
    }

    /**
     * Sets the minute differential for the "GeneralizedTime" type. As opposed to the same method in "AbstractTime", this method does nothing if the instance IsUTCTime is true.
     * @param minDiff the minute differential in minutes to be set.
     */
    @Override
    public final void setMinuteDifferential(int minDiff) {
        // While the instance is UTC the differential stays 0 and calls are silently ignored.
        // Clearing the flag later does not restore an earlier value.
        if (!mIsUTCTime) {
            super.setMinuteDifferential(minDiff);
        }
    }

    /**
     * Returns the components as an array, from left to right: year, month, day, hour, minute, second, minute differential, millisecond.
     * @return The installed millisecond value will be the last entry in the array, but the getMillisecond method can be used instead.
     */
    @Override
    public final int[] intArrayValue() {
        // The layout must match what setValue(int[], boolean) reads: millisecond at [7],
        // differential at [6].
        int[] value = new int[8];
        value[0] = mYear;
        value[1] = mMonth;
        value[2] = mDay;
        value[3] = mHour;
        value[4] = mMinute;
        value[5] = mSecond;
        value[6] = mMinDiff;
        value[7] = mMillisecond;
        return value;
    }

    /**
     * Sets the value of this instance to the given parameter "value".
     * @param value Components, starting with year at [0], except that [6] should contain the minute differential, and the millisecond goes last at [7].
     * @param isUTCTime  If true, the UTC class is set; otherwise, the local time class is set.
     */
    public final void setValue(int[] value, boolean isUTCTime) {
        setIsUTCTime(isUTCTime);
        super.setValue(value);
        // The millisecond comes from value[7], so the array must have at least 8 entries.
        setMillisecond(value[7]);
    }

    /**
     * Sets the value of this instance to the time specified in the "value" argument. The components begin with year, and are given 4-digit zero-padded integer format "yyyy", followed by,
     * in two-digit zero-padded integer format: "MM" for month, "dd" for day, "HH" for hour, "mm" for minute, "ss" for second, "SSS" for millisecond, and "+|- (1-5digit)" for minute differential.
     * E.g. first year and month: "yyyyMM".
     * @param value The time to which the instance is to be set. As explained above, the precise format of time is quite rigorous. E.g. first year and month: "yyyyMM".
     * @throws BadTimeFormatException Indicates that the "value" was not legal with respect to format that function considers correct.
     */
    public void setValue(String value) throws BadTimeFormatException {
        ASN1TimeFormat.parseGeneralizedTime(value, this);
    }

    /**
     * Tests whether the instance has the same underlying value as the given parameter.
     * @param genericCopy Instance to compare with, expected to be of the same subtype as this instance.
     * @return true if member-wise equal.
     */
    @Override
    public boolean abstractEqualTo(AbstractData genericCopy) {
        return equalTo((GeneralizedTime)genericCopy);
    }

    /**
     * Returns the date according to the getValue(calendar) function.
     * @param calendar a pristine calendar to be filled - it must have zones/fields set correctly.
     * @return The GeneralizedTime as a natural Java Date.
     */
    @Override
    public final Date toDate(Calendar calendar) {
        // sets the precision to milliseconds
        calendar.clear();
        // Calendar months are zero-based, hence mMonth - 1. For example, month 12 becomes 11.
        calendar.set(getFourDigitYear(), mMonth - 1, mDay, mHour, mMinute, mSecond);
        calendar.set(Calendar.MILLISECOND, mMillisecond);

        // The offset is forced only for UTC or a non-zero differential. A local time with
        // differential 0 keeps the calendar's own zone. The differential is converted to
        // milliseconds, so 90 becomes 5400000. The DST offset is zeroed so the calendar's zone
        // adds no daylight shift.
        if (mIsUTCTime || mMinDiff != 0) {
            calendar.set(Calendar.ZONE_OFFSET, mMinDiff * 60 * 1000);
            calendar.set(Calendar.DST_OFFSET, 0);
        }

        return calendar.getTime();
    }

    /**
     * Tests whether two GeneralizedTime instances have the same underlying values.
     * @param genericCopy A reference to the instance to compare with this one.
     * @return true if the two instances are equivalently valued.
     */
    public final boolean equalTo(GeneralizedTime genericCopy){
        // Millisecond and UTC flag must also match. A UTC value and a local value with identical
        // components and differential 0 are therefore not equal.
        return super.doEqualTo(genericCopy) && (mMillisecond == genericCopy.mMillisecond) && (mIsUTCTime == genericCopy.mIsUTCTime);
    }

    /**
     * compares year, month, day, hour, minute, second and millisecond.
     * @param that The instance to be compared.
     * @return -1, 0 or 1 if this instance is smaller than, equal to or greater than the given one.
     */
    protected final int doPerComponentCompareTo(GeneralizedTime that) {
        // checks one component at a time starting with the most significant part of the date and time
        if (getFourDigitYear() < that.getFourDigitYear()) {
            return -1;
        }
        if (getFourDigitYear() > that.getFourDigitYear()) {
            return 1;
        }
        if (mMonth < that.mMonth) {
            return -1;
        }
        if (mMonth > that.mMonth) {
            return 1;
        }
        if (mDay < that.mDay) {
            return -1;
        }
        if (mDay > that.mDay) {
            return 1;
        }
        if (mHour < that.mHour) {
            return -1;
        }
        if (mHour > that.mHour) {
            return 1;
        }
        if (mMinute < that.mMinute) {
            return -1;
        }
        if (mMinute > that.mMinute) {
            return 1;
        }
        if (mSecond < that.mSecond) {
            return -1;
        }
        if (mSecond > that.mSecond) {
            return 1;
        }
        if (mMillisecond < that.mMillisecond) {
            return -1;
        }
        if (mMillisecond > that.mMillisecond) {
            return 1;
        }
        // Reached only when all seven components match. No zone adjustment is made, so this is
        // meaningful only when both values share a zone, which compareTo checks before calling.
        return 0;
    }

    /**
     * calculates in a universal representation whether this instance's date/time is smaller/equal/larger than that of the given argument.
     * @param that A GeneralizedTime instance.
     * @return 1 if the instance value is smaller-equal-greater than the given argument with respect to universally correct comparison ("-1"/"0"/"+1" return values).
     */
    protected final int doCompareTo(GeneralizedTime that) {
        // builds calendars for both instances, applying their zone offsets
        Calendar thisCal = Calendar.getInstance();
        Calendar thatCal = Calendar.getInstance();
        thisCal.clear();
        thisCal.set(getFourDigitYear(), mMonth - 1, mDay, mHour, mMinute, mSecond);
        thisCal.set(Calendar.MILLISECOND, mMillisecond);
        thatCal.clear();
        thatCal.set(that.getFourDigitYear(), that.mMonth - 1, that.mDay, that.mHour, that.mMinute, that.mSecond);
        thatCal.set(Calendar.MILLISECOND, that.mMillisecond);

        // UTC forces offset 0, and a non-zero differential becomes minutes * 60 * 1000 ms. A local
        // value with differential 0 keeps the default zone from Calendar.getInstance().
        if (mIsUTCTime) {
            thisCal.set(Calendar.ZONE_OFFSET, 0);
            thisCal.set(Calendar.DST_OFFSET, 0);
        } else if (mMinDiff != 0) {
            thisCal.set(Calendar.ZONE_OFFSET, mMinDiff * 60 * 1000);
            thisCal.set(Calendar.DST_OFFSET, 0);
        }
        if (that.mIsUTCTime) {
            thatCal.set(Calendar.ZONE_OFFSET, 0);
            thatCal.set(Calendar.DST_OFFSET, 0);
        } else if (that.mMinDiff != 0) {
            thatCal.set(Calendar.ZONE_OFFSET, that.mMinDiff * 60 * 1000);
            thatCal.set(Calendar.DST_OFFSET, 0);
        }

        // before and after compare the computed instants, not the individual fields.
        if (thisCal.before(thatCal)) {
            return -1;
        }
        if (thisCal.after(thatCal)) {
            return 1;
        }
        return 0;
    }

    /**
     * Compares this instance with another one, per component when both share the same time zone, otherwise as instants.
     * @param that The instance against this instance will be compared.
     * @return -1, 0 or 1 if this instance is earlier than, equal to or later than the given one.
     */
    public final int compareTo(GeneralizedTime that) {
        // The same instance compares as 0 and null throws NullPointerException. The cheaper
        // per-component path runs only when both values are UTC, or both are local with equal
        // differentials. Otherwise both are converted to instants.
        if (this == that) {
            return 0;
        } else if (that == null) {
            throw new NullPointerException();
        } else if ((mIsUTCTime && that.mIsUTCTime)
                || (!mIsUTCTime && !that.mIsUTCTime && mMinDiff == that.mMinDiff)) {
            return doPerComponentCompareTo(that);
        } else {
            return doCompareTo(that);
        }
    }

    /**
     * Compares the testTime to this instance.
     * @param testTime The other instance to be compared.
     * @param timeZone The time zone used for the comparison.
     * @param locale The locale used for the comparison.
     * @return "+|-(1or0)", depending on whether the testTime is bigger/same/smaller than the instance which invoked this method.
     */
    public final int compareTo(GeneralizedTime testTime, TimeZone timeZone, Locale locale) {
        if (this == testTime) {
            return 0;
        } else if (testTime == null) {
            throw new NullPointerException();
        }
        // Delegates to AbstractTime only after the identity and null checks.
        return super.doCompareTo(testTime, timeZone, locale);
    }

    /**
     * formats the given time instance to String representation, according to ASN.1 rules for the GeneralizedTime type.
     * @exception BadTimeValueException if the month, day, hour, minute, second, millisecond or GMT minute-differential are not within proper ranges.
     * @return String representation
     */
    @Override
    public final String formatTime() throws BadTimeValueException {
        return ASN1TimeFormat.formatGeneralizedTime(this);
    }

    /**
     * parses a String representation of a GeneralizedTime and sets the instance value.
     * @param strTime string representation of GeneralizedTime, according to ASN.1 rules. See X.680.
     * @throws BadTimeFormatException gets thrown if the string does not correspond to ASN.1 format rules as implemented by this function.
     * @return instance representing GeneralizedTime.
     */
    @Override
    public AbstractTime parseTime(String strTime) throws BadTimeFormatException {
        return ASN1TimeFormat.parseGeneralizedTime(strTime, this);
    }

    /**
     * checks the current instance for proper format concerning the GeneralizedTime representation.
     * Specifically it will be checked whether the millisecond is within 0 to 999 and if AbstractTime is valid.
     * @return true if the instance is valid.
     * @throws BadTimeValueException gets thrown if a component is out of range.
     */
    @Override
    public boolean validateTime() throws BadTimeValueException {
        // The millisecond is checked before the inherited checks, so an out-of-range millisecond
        // is reported first.
        if (mMillisecond < 0 || mMillisecond > 999) {
            throw new BadTimeValueException("Millisecond = " + mMillisecond);
        }
        return super.validateTime();
    }

    @Override
    public String getTypeName(){
        return "GeneralizedTime";
    }

    @Override
    public GeneralizedTime clone() {
        GeneralizedTime copy = (GeneralizedTime)super.clone();
        // The two subclass fields are copied explicitly on top of the superclass copy.
        copy.mMillisecond = mMillisecond;
        copy.mIsUTCTime = mIsUTCTime;
        return copy;
    }

    /**
     * Defaults are 0 ms and local time, with the UTC flag off.
     */
    protected int mMillisecond = 0;
    protected boolean mIsUTCTime = false;

    @Override
    public void printValue(DataPrinter printer, PrintWriter writer) throws Exception {
        printer.print(this, writer);
    }

}

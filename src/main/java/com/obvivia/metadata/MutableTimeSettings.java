package com.obvivia.metadata;

/**
 * Time settings that can be changed, used to compute the settings of an ISO 8601 value. Each
 * {@code set} method of a property replaces the setting that the property had, so that a property
 * never holds two values: {@code setBasicRecurrentInterval()} after {@code setBasicInterval()}
 * leaves Basic=Rec-Interval only. The fraction of the time and the digit counts are set apart
 * from the form they go with.
 *
 * @see TimeSettings
 */
public class MutableTimeSettings extends TimeSettings {

    /**
     * Creates the settings from their flags and digit counts.
     *
     * @param settings The flags, laid out as described in {@link TimeSettings}.
     * @param yearDigits The number of year digits, 0 if none.
     * @param timeDigits The number of fraction digits, 0 if none.
     * @param recurrenceDigits The number of recurrence digits, 0 if none.
     */
    public MutableTimeSettings(int settings, int yearDigits, int timeDigits,
            int recurrenceDigits) {
        super(settings, yearDigits, timeDigits, recurrenceDigits);
    }

    /**
     * Replaces the flags of mask by value.
     */
    private void replace(int mask, int value) {
        mSettings = (mSettings & ~mask) | value;
    }

    /**
     * Removes every setting and digit count.
     */
    public void clear() {
        mSettings = 0;
        mYearDigits = 0;
        mTimeDigits = 0;
        mRecurrenceDigits = 0;
    }

    /**
     * Makes these settings the same as other.
     *
     * @param other The settings to copy.
     */
    public void copy(TimeSettings other) {
        mSettings = other.mSettings;
        mYearDigits = other.mYearDigits;
        mTimeDigits = other.mTimeDigits;
        mRecurrenceDigits = other.mRecurrenceDigits;
    }

    /**
     * Sets Basic=Date.
     */
    public void setBasicDate() {
        replace(BASIC_MASK, BASIC_DATE);
    }

    /**
     * Sets Basic=Time.
     */
    public void setBasicTime() {
        replace(BASIC_MASK, BASIC_TIME);
    }

    /**
     * Sets Basic=Date-Time.
     */
    public void setBasicDateTime() {
        replace(BASIC_MASK, BASIC_DATE_TIME);
    }

    /**
     * Sets Basic=Interval.
     */
    public void setBasicInterval() {
        replace(BASIC_MASK, BASIC_INTERVAL);
    }

    /**
     * Sets Basic=Rec-Interval.
     */
    public void setBasicRecurrentInterval() {
        replace(BASIC_MASK, BASIC_REC_INTERVAL);
    }

    /**
     * Sets Date=C.
     */
    public void setDateCentury() {
        replace(DATE_MASK, DATE_CENTURY);
    }

    /**
     * Sets Date=Y.
     */
    public void setDateYear() {
        replace(DATE_MASK, DATE_YEAR);
    }

    /**
     * Sets Date=YM.
     */
    public void setDateYearMonth() {
        replace(DATE_MASK, DATE_YEAR | DATE_MONTH);
    }

    /**
     * Sets Date=YMD.
     */
    public void setDateYearMonthDay() {
        replace(DATE_MASK, DATE_YEAR | DATE_MONTH | DATE_DAY);
    }

    /**
     * Sets Date=YD.
     */
    public void setDateYearDay() {
        replace(DATE_MASK, DATE_YEAR | DATE_DAY);
    }

    /**
     * Sets Date=YW.
     */
    public void setDateYearWeek() {
        replace(DATE_MASK, DATE_YEAR | DATE_WEEK);
    }

    /**
     * Sets Date=YWD.
     */
    public void setDateYearWeekDay() {
        replace(DATE_MASK, DATE_YEAR | DATE_WEEK | DATE_DAY);
    }

    /**
     * Sets Year=Basic.
     */
    public void setYearBasic() {
        replace(YEAR_MASK, YEAR_BASIC);
    }

    /**
     * Sets Year=Proleptic.
     */
    public void setYearProleptic() {
        replace(YEAR_MASK, YEAR_PROLEPTIC);
    }

    /**
     * Sets Year=Negative.
     */
    public void setYearNegative() {
        replace(YEAR_MASK, YEAR_NEGATIVE);
    }

    /**
     * Sets Year=L<i>n</i>; n is set by {@link #setYearDigits(int)}.
     */
    public void setYearLarge() {
        replace(YEAR_MASK, YEAR_LARGE);
    }

    /**
     * Sets the number of year digits of Year=L<i>n</i>.
     *
     * @param digits The number of digits.
     */
    public void setYearDigits(int digits) {
        mYearDigits = digits;
    }

    /**
     * Sets Time=H, keeping the fraction setting.
     */
    public void setTimeHour() {
        replace(TIME_HMS_MASK, TIME_HOUR);
    }

    /**
     * Sets Time=HM, keeping the fraction setting.
     */
    public void setTimeHourMinute() {
        replace(TIME_HMS_MASK, TIME_HOUR | TIME_MINUTE);
    }

    /**
     * Sets Time=HMS, keeping the fraction setting.
     */
    public void setTimeHourMinuteSecond() {
        replace(TIME_HMS_MASK, TIME_HOUR | TIME_MINUTE | TIME_SECOND);
    }

    /**
     * Adds a fraction (F<i>n</i>) to the time form; n is set by {@link #setTimeDigits(int)}.
     */
    public void setTimeFraction() {
        mSettings |= TIME_FRACTION;
    }

    /**
     * Sets the number of fraction digits.
     *
     * @param digits The number of digits.
     */
    public void setTimeDigits(int digits) {
        mTimeDigits = digits;
    }

    /**
     * Sets Local-or-UTC=L.
     */
    public void setTimeLocal() {
        replace(LOCAL_MASK, LOCAL);
    }

    /**
     * Sets Local-or-UTC=Z.
     */
    public void setTimeUTC() {
        replace(LOCAL_MASK, UTC);
    }

    /**
     * Sets Local-or-UTC=LD.
     */
    public void setTimeLocalAndDifference() {
        replace(LOCAL_MASK, LOCAL_AND_DIFFERENCE);
    }

    /**
     * Sets Midnight=Start.
     */
    public void setMidnightStart() {
        replace(MIDNIGHT_MASK, MIDNIGHT_START);
    }

    /**
     * Sets Midnight=End.
     */
    public void setMidnightEnd() {
        replace(MIDNIGHT_MASK, MIDNIGHT_END);
    }

    /**
     * Sets Interval-type=D.
     */
    public void setIntervalTypeDuration() {
        replace(INTERVAL_MASK, INTERVAL_DURATION);
    }

    /**
     * Sets Interval-type=SE.
     */
    public void setIntervalTypeStartEnd() {
        replace(INTERVAL_MASK, INTERVAL_START_END);
    }

    /**
     * Sets Interval-type=SD.
     */
    public void setIntervalTypeStartDuration() {
        replace(INTERVAL_MASK, INTERVAL_START_DURATION);
    }

    /**
     * Sets Interval-type=DE.
     */
    public void setIntervalTypeDurationEnd() {
        replace(INTERVAL_MASK, INTERVAL_DURATION_END);
    }

    /**
     * Sets SE-point=Date.
     */
    public void setSEPointDate() {
        replace(SE_POINT_MASK, SE_POINT_DATE);
    }

    /**
     * Sets SE-point=Time.
     */
    public void setSEPointTime() {
        replace(SE_POINT_MASK, SE_POINT_TIME);
    }

    /**
     * Sets SE-point=Date-Time.
     */
    public void setSEPointDateTime() {
        replace(SE_POINT_MASK, SE_POINT_DATE_TIME);
    }

    /**
     * Sets Recurrence=Unlimited.
     */
    public void setRecurrenceUnlimited() {
        replace(RECURRENCE_MASK, RECURRENCE_UNLIMITED);
    }

    /**
     * Sets Recurrence=R<i>n</i>; n is set by {@link #setRecurrenceDigits(int)}.
     */
    public void setRecurrenceDigits() {
        replace(RECURRENCE_MASK, RECURRENCE_DIGITS);
    }

    /**
     * Sets the number of recurrence digits of Recurrence=R<i>n</i>.
     *
     * @param digits The number of digits.
     */
    public void setRecurrenceDigits(int digits) {
        mRecurrenceDigits = digits;
    }
}

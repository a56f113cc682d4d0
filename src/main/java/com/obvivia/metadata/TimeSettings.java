package com.obvivia.metadata;

/**
 * The property settings of an ISO 8601 time (the ASN.1 TIME type and its useful types DATE,
 * TIME-OF-DAY, DATE-TIME and DURATION): Basic, Date, Year, Time, Local-or-UTC, Interval-type,
 * SE-point, Recurrence and Midnight. The same class describes the settings of one value (as
 * computed by {@link com.obvivia.asn1.ISO8601Time} and {@link com.obvivia.asn1.GenericISO8601Value})
 * and the settings that a property settings constraint or a time type requires.
 * <p>
 * The settings are one int of flags plus three digit counts. Flags by bit:
 * <ul>
 * <li>0..4 Basic: 0 Date, 1 Time, 2 Date-Time, 3 Interval, 4 Rec-Interval</li>
 * <li>5..9 Date components: 5 year, 6 month, 7 week, 8 day, 9 century. A date holds each of its
 * components, so Date=YMD is bits 5, 6 and 8, Date=YWD bits 5, 7 and 8, Date=YD bits 5 and 8,
 * Date=C bit 9</li>
 * <li>10..13 Year: 10 Basic, 11 Proleptic, 12 Negative, 13 Large (L<i>n</i>, n in the year
 * digits)</li>
 * <li>14..17 Time components: 14 hour, 15 minute, 16 second, 17 fraction (F<i>n</i>, n in the
 * time digits). Time=HMS is bits 14, 15 and 16</li>
 * <li>18..20 Local-or-UTC: 18 L, 19 Z, 20 LD</li>
 * <li>21..24 Interval-type: 21 D, 22 SE, 23 SD, 24 DE</li>
 * <li>25..27 SE-point: 25 Date, 26 Time, 27 Date-Time</li>
 * <li>28..29 Recurrence: 28 Unlimited, 29 R<i>n</i> (n in the recurrence digits)</li>
 * <li>30..31 Midnight: 30 Start, 31 End</li>
 * </ul>
 * For example DATE is {@code new TimeSettings(1377, 0, 0, 0)} (Basic=Date Date=YMD Year=Basic)
 * and TIME-OF-DAY is {@code new TimeSettings(376834, 0, 0, 0)} (Basic=Time Time=HMS
 * Local-or-UTC=L).
 * <p>
 * A property that has none of its flags set is not restricted: in a constraint it allows every
 * value of that property, which the {@code is...All} methods report.
 *
 * @see MutableTimeSettings
 */
public class TimeSettings {

    static final int BASIC_DATE = 0x00000001;
    static final int BASIC_TIME = 0x00000002;
    static final int BASIC_DATE_TIME = 0x00000004;
    static final int BASIC_INTERVAL = 0x00000008;
    static final int BASIC_REC_INTERVAL = 0x00000010;
    static final int BASIC_MASK = 0x0000001F;

    static final int DATE_YEAR = 0x00000020;
    static final int DATE_MONTH = 0x00000040;
    static final int DATE_WEEK = 0x00000080;
    static final int DATE_DAY = 0x00000100;
    static final int DATE_CENTURY = 0x00000200;
    static final int DATE_MASK = 0x000003E0;

    static final int YEAR_BASIC = 0x00000400;
    static final int YEAR_PROLEPTIC = 0x00000800;
    static final int YEAR_NEGATIVE = 0x00001000;
    static final int YEAR_LARGE = 0x00002000;
    static final int YEAR_MASK = 0x00003C00;

    static final int TIME_HOUR = 0x00004000;
    static final int TIME_MINUTE = 0x00008000;
    static final int TIME_SECOND = 0x00010000;
    static final int TIME_FRACTION = 0x00020000;
    /**
     * The hour, minute and second flags, without the fraction.
     */
    static final int TIME_HMS_MASK = 0x0001C000;
    static final int TIME_MASK = 0x0003C000;

    static final int LOCAL = 0x00040000;
    static final int UTC = 0x00080000;
    static final int LOCAL_AND_DIFFERENCE = 0x00100000;
    static final int LOCAL_MASK = 0x001C0000;

    static final int INTERVAL_DURATION = 0x00200000;
    static final int INTERVAL_START_END = 0x00400000;
    static final int INTERVAL_START_DURATION = 0x00800000;
    static final int INTERVAL_DURATION_END = 0x01000000;
    static final int INTERVAL_MASK = 0x01E00000;

    static final int SE_POINT_DATE = 0x02000000;
    static final int SE_POINT_TIME = 0x04000000;
    static final int SE_POINT_DATE_TIME = 0x08000000;
    static final int SE_POINT_MASK = 0x0E000000;

    static final int RECURRENCE_UNLIMITED = 0x10000000;
    static final int RECURRENCE_DIGITS = 0x20000000;
    static final int RECURRENCE_MASK = 0x30000000;

    static final int MIDNIGHT_START = 0x40000000;
    static final int MIDNIGHT_END = 0x80000000;
    static final int MIDNIGHT_MASK = 0xC0000000;

    /**
     * The flags that describe a time instant. Two end points of an interval must agree on them.
     */
    static final int INSTANT_MASK = BASIC_DATE | BASIC_TIME | BASIC_DATE_TIME
            | DATE_MASK | YEAR_MASK | TIME_MASK | LOCAL_MASK;

    /**
     * The flags, laid out as described in the class comment.
     */
    protected int mSettings;
    /**
     * The number of year digits of Year=L<i>n</i>.
     */
    protected int mYearDigits;
    /**
     * The number of fraction digits of Time=...F<i>n</i>.
     */
    protected int mTimeDigits;
    /**
     * The number of recurrence digits of Recurrence=R<i>n</i>.
     */
    protected int mRecurrenceDigits;

    /**
     * Creates the settings from their flags and digit counts.
     *
     * @param settings The flags, laid out as described in the class comment.
     * @param yearDigits The number of year digits (Year=L<i>n</i>), 0 if none.
     * @param timeDigits The number of fraction digits (Time=...F<i>n</i>), 0 if none.
     * @param recurrenceDigits The number of recurrence digits (Recurrence=R<i>n</i>), 0 if none.
     */
    public TimeSettings(int settings, int yearDigits, int timeDigits, int recurrenceDigits) {
        mSettings = settings;
        mYearDigits = yearDigits;
        mTimeDigits = timeDigits;
        mRecurrenceDigits = recurrenceDigits;
    }

    /**
     * Tells whether all the flags of mask are set.
     */
    private boolean has(int mask) {
        return (mSettings & mask) == mask;
    }

    /**
     * Tells whether none of the flags of mask is set.
     */
    private boolean none(int mask) {
        return (mSettings & mask) == 0;
    }

    /**
     * Compares the settings that describe a time instant (Basic Date, Time or Date-Time, Date,
     * Year, Time and Local-or-UTC, with their digit counts), as the start and end points of an
     * interval must have the same ones. Midnight and the interval settings take no part.
     *
     * @param other The settings to compare with.
     * @return true if both describe the same kind of time instant.
     */
    public boolean compareInstantSetting(TimeSettings other) {
        if (other == null) {
            return false;
        }
        if ((mSettings & INSTANT_MASK) != (other.mSettings & INSTANT_MASK)) {
            return false;
        }
        if (isYearLarge() && mYearDigits != other.mYearDigits) {
            return false;
        }
        if (isTimeFraction() && mTimeDigits != other.mTimeDigits) {
            return false;
        }
        return true;
    }

    /**
     * @return true if no Basic setting is given, so that every kind is allowed.
     */
    public boolean isBasicAll() {
        return none(BASIC_MASK);
    }

    /**
     * @return true for Basic=Date.
     */
    public boolean isBasicDate() {
        return has(BASIC_DATE);
    }

    /**
     * @return true for Basic=Time.
     */
    public boolean isBasicTime() {
        return has(BASIC_TIME);
    }

    /**
     * @return true for Basic=Date-Time.
     */
    public boolean isBasicDateTime() {
        return has(BASIC_DATE_TIME);
    }

    /**
     * @return true for Basic=Interval.
     */
    public boolean isBasicInterval() {
        return has(BASIC_INTERVAL);
    }

    /**
     * @return true for Basic=Rec-Interval.
     */
    public boolean isBasicRecurrentInterval() {
        return has(BASIC_REC_INTERVAL);
    }

    /**
     * @return true if no Date setting is given, so that every date form is allowed.
     */
    public boolean isDateAll() {
        return none(DATE_MASK);
    }

    /**
     * @return true for Date=C (a century only).
     */
    public boolean isDateCentury() {
        return has(DATE_CENTURY);
    }

    /**
     * @return true if the date has a year; also true for the longer forms that hold a year.
     */
    public boolean isDateYear() {
        return has(DATE_YEAR);
    }

    /**
     * @return true if the date has a year and a month; also true for Date=YMD.
     */
    public boolean isDateYearMonth() {
        return has(DATE_YEAR | DATE_MONTH);
    }

    /**
     * @return true for Date=YMD (calendar date).
     */
    public boolean isDateYearMonthDay() {
        return has(DATE_YEAR | DATE_MONTH | DATE_DAY);
    }

    /**
     * @return true if the date has a year and a day; true for Date=YD (ordinal date) and also for
     * Date=YMD and Date=YWD.
     */
    public boolean isDateYearDay() {
        return has(DATE_YEAR | DATE_DAY);
    }

    /**
     * @return true if the date has a year and a week; also true for Date=YWD.
     */
    public boolean isDateYearWeek() {
        return has(DATE_YEAR | DATE_WEEK);
    }

    /**
     * @return true for Date=YWD (week date).
     */
    public boolean isDateYearWeekDay() {
        return has(DATE_YEAR | DATE_WEEK | DATE_DAY);
    }

    /**
     * @return true if no Year setting is given, so that every year form is allowed.
     */
    public boolean isYearAll() {
        return none(YEAR_MASK);
    }

    /**
     * @return true for Year=Basic (years 1582 to 9999).
     */
    public boolean isYearBasic() {
        return has(YEAR_BASIC);
    }

    /**
     * @return true for Year=Proleptic (years before 1582).
     */
    public boolean isYearProleptic() {
        return has(YEAR_PROLEPTIC);
    }

    /**
     * @return true for Year=Negative.
     */
    public boolean isYearNegative() {
        return has(YEAR_NEGATIVE);
    }

    /**
     * @return true for Year=L<i>n</i> (a year of more than four digits), n being
     * {@link #getYearDigits()}.
     */
    public boolean isYearLarge() {
        return has(YEAR_LARGE);
    }

    /**
     * @return The number of year digits of Year=L<i>n</i>.
     */
    public int getYearDigits() {
        return mYearDigits;
    }

    /**
     * @return true if no Time setting is given, so that every time form is allowed.
     */
    public boolean isTimeAll() {
        return none(TIME_MASK);
    }

    /**
     * @return true if the time has an hour; also true for the longer forms.
     */
    public boolean isTimeHour() {
        return has(TIME_HOUR);
    }

    /**
     * @return true if the time has an hour and a minute; also true for Time=HMS.
     */
    public boolean isTimeHourMinute() {
        return has(TIME_HOUR | TIME_MINUTE);
    }

    /**
     * @return true for Time=HMS.
     */
    public boolean isTimeHourMinuteSecond() {
        return has(TIME_HOUR | TIME_MINUTE | TIME_SECOND);
    }

    /**
     * @return true if the time has a fraction (Time=...F<i>n</i>), n being
     * {@link #getTimeDigits()}.
     */
    public boolean isTimeFraction() {
        return has(TIME_FRACTION);
    }

    /**
     * @return The number of fraction digits of Time=...F<i>n</i>, 0 if none is set.
     */
    public int getTimeDigits() {
        return mTimeDigits;
    }

    /**
     * @return true if no Local-or-UTC setting is given, so that every form is allowed.
     */
    public boolean isTimeLocalAll() {
        return none(LOCAL_MASK);
    }

    /**
     * @return true for Local-or-UTC=L (local time).
     */
    public boolean isTimeLocal() {
        return has(LOCAL);
    }

    /**
     * @return true for Local-or-UTC=Z (UTC).
     */
    public boolean isTimeUTC() {
        return has(UTC);
    }

    /**
     * @return true for Local-or-UTC=LD (local time and its difference from UTC).
     */
    public boolean isTimeLocalAndDifference() {
        return has(LOCAL_AND_DIFFERENCE);
    }

    /**
     * @return true for Midnight=Start (00:00).
     */
    public boolean isMidnightStart() {
        return has(MIDNIGHT_START);
    }

    /**
     * @return true for Midnight=End (24:00).
     */
    public boolean isMidnightEnd() {
        return has(MIDNIGHT_END);
    }

    /**
     * @return true if no Interval-type setting is given, so that every interval form is allowed.
     */
    public boolean isIntervalTypeAll() {
        return none(INTERVAL_MASK);
    }

    /**
     * @return true for Interval-type=D (a duration alone).
     */
    public boolean isIntervalTypeDuration() {
        return has(INTERVAL_DURATION);
    }

    /**
     * @return true for Interval-type=SE (start and end points).
     */
    public boolean isIntervalTypeStartEnd() {
        return has(INTERVAL_START_END);
    }

    /**
     * @return true for Interval-type=SD (start point and duration).
     */
    public boolean isIntervalTypeStartDuration() {
        return has(INTERVAL_START_DURATION);
    }

    /**
     * @return true for Interval-type=DE (duration and end point).
     */
    public boolean isIntervalTypeDurationEnd() {
        return has(INTERVAL_DURATION_END);
    }

    /**
     * @return true if no SE-point setting is given, so that every point form is allowed.
     */
    public boolean isSEPointAll() {
        return none(SE_POINT_MASK);
    }

    /**
     * @return true for SE-point=Date.
     */
    public boolean isSEPointDate() {
        return has(SE_POINT_DATE);
    }

    /**
     * @return true for SE-point=Time.
     */
    public boolean isSEPointTime() {
        return has(SE_POINT_TIME);
    }

    /**
     * @return true for SE-point=Date-Time.
     */
    public boolean isSEPointDateTime() {
        return has(SE_POINT_DATE_TIME);
    }

    /**
     * @return true for Recurrence=Unlimited.
     */
    public boolean isRecurrenceUnlimited() {
        return has(RECURRENCE_UNLIMITED);
    }

    /**
     * @return true for Recurrence=R<i>n</i>, n being {@link #getRecurrenceDigits()}.
     */
    public boolean isRecurrenceDigits() {
        return has(RECURRENCE_DIGITS);
    }

    /**
     * @return The number of recurrence digits of Recurrence=R<i>n</i>.
     */
    public int getRecurrenceDigits() {
        return mRecurrenceDigits;
    }
}

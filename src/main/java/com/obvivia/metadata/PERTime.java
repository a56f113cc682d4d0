package com.obvivia.metadata;

/**
 * How PER encodes a time type: the rows of the PER time encoding table that the property
 * settings of the type select, and the number of fraction digits. The main row picks the layout
 * of the whole value: 1..14 dates, 15..32 times of day, 33 date-time, 34..43 intervals and 44..53
 * recurring intervals; 0 means that the row is chosen for each value and written into the
 * encoding. The date row (1..14) and the time row (15..32) pick the layouts of the date and time
 * parts of a date-time or of the points of an interval.
 *
 * @see TimeInfo
 * @see com.obvivia.coders.per.PerISO8601String
 */
public class PERTime {

    /**
     * Creates the PER description of a time type.
     *
     * @param mainRow The main row, 0 if it is chosen for each value.
     * @param dateRow The row of the date part, 0 if none.
     * @param timeRow The row of the time part, 0 if none.
     * @param fractionalDigits The number of fraction digits of the time part, 0 if none.
     */
    public PERTime(int mainRow, int dateRow, int timeRow, int fractionalDigits) {
        mMainRow = mainRow;
        mDateRow = dateRow;
        mTimeRow = timeRow;
        mFractionalDigits = fractionalDigits;
    }

    /**
     * Gets the main row, which picks the layout of the whole value.
     *
     * @return The main row (1..53), or 0 if it is chosen for each value.
     */
    public int getMainRow() {
        return mMainRow;
    }

    /**
     * Gets the row of the date part of a date-time or of an interval point.
     *
     * @return The date row (1..14), or 0 if none.
     */
    public int getDateRow() {
        return mDateRow;
    }

    /**
     * Gets the row of the time part of a date-time or of an interval point.
     *
     * @return The time row (15..32), or 0 if none.
     */
    public int getTimeRow() {
        return mTimeRow;
    }

    /**
     * Gets the number of fraction digits of the time part.
     *
     * @return The number of digits, or 0 if none.
     */
    public int getFractionalDigits() {
        return mFractionalDigits;
    }

    private final int mMainRow;
    private final int mDateRow;
    private final int mTimeRow;
    private final int mFractionalDigits;
}

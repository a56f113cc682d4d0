package com.obvivia.asn1;

import com.obvivia.metadata.TimeSettings;

/**
 * A time instant or a duration of ISO 8601, held as numbered components. It is implemented by
 * the ISO 8601 value classes (ISO8601Time, ISO8601Date, ISO8601TimeOfDay, ISO8601DateTime,
 * ISO8601Duration) and filled in by the parsers of {@link com.obvivia.util.ISO8601TimeFormat}.
 * <p>
 * Component numbers used by {@link #get(int)} and {@link #set(int, int)}:
 * <ul>
 * <li>1 year (years of a duration)</li>
 * <li>2 month (months)</li>
 * <li>3 week of year (weeks)</li>
 * <li>4 day of month (days)</li>
 * <li>5 day of year</li>
 * <li>6 day of week, 1 (Monday) to 7 (Sunday)</li>
 * <li>7 hour (hours)</li>
 * <li>8 minute (minutes)</li>
 * <li>9 second (seconds)</li>
 * <li>10 number of digits of the fraction</li>
 * <li>11 value of the fraction</li>
 * <li>12 difference from UTC, in minutes</li>
 * <li>13 UTC designator</li>
 * <li>14 century</li>
 * <li>15 number of digits of the year</li>
 * </ul>
 * A component that is absent holds {@code Integer.MIN_VALUE}.
 *
 * @see GenericISO8601ValueInterface
 */
public interface ISO8601TimeInterface {

    /**
     * Gets a component of the time.
     *
     * @param field The component number.
     * @return The value of the component, or {@code Integer.MIN_VALUE} if it is absent or the
     * implementation has no such component.
     */
    int get(int field);

    /**
     * Sets a component of the time.
     *
     * @param field The component number.
     * @param value The new value; {@code Integer.MIN_VALUE} marks the component absent.
     */
    void set(int field, int value);

    /**
     * Makes every component absent.
     */
    void clear();

    /**
     * Gets the property settings (Basic, Date, Year, Time, Local-or-UTC, ...) that describe this
     * time.
     *
     * @return The time settings of this value.
     */
    TimeSettings getTimeSettings();

    /**
     * Tells whether this object holds a duration rather than a time instant.
     *
     * @return true for a duration, false for a time instant.
     */
    boolean isDuration();

    /**
     * Marks this object as a duration or as a time instant.
     *
     * @param isDuration true for a duration, false for a time instant.
     */
    void setDuration(boolean isDuration);
}

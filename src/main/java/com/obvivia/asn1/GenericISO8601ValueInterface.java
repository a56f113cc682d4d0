package com.obvivia.asn1;

/**
 * Any ISO 8601 value: a time instant, a duration, an interval or a recurring interval. It is
 * the target of {@link com.obvivia.util.ISO8601TimeFormat#parseGenericISO8601Value(String,
 * GenericISO8601ValueInterface)}, which fills the recurrence and the two parts {@code T1} and
 * {@code T2} (each a time instant or a duration) through these methods.
 *
 * @see GenericISO8601Value
 * @see ISO8601TimeInterface
 */
public interface GenericISO8601ValueInterface {

    /**
     * Clears the recurrence and both parts; the value then holds only an empty {@code T1}.
     */
    void clear();

    /**
     * Sets the number of recurrences, 0 for an unlimited recurrence.
     *
     * @param recurrenceCount The number of recurrences.
     */
    void setRecurrenceCount(int recurrenceCount);

    /**
     * Sets the number of digits written for the number of recurrences.
     *
     * @param recurrenceDigits The number of digits.
     */
    void setRecurrenceDigits(int recurrenceDigits);

    /**
     * Makes {@code T1} an empty time instant.
     *
     * @return The {@code T1} part, to be filled in.
     */
    ISO8601TimeInterface setTime1();

    /**
     * Makes {@code T2} present as an empty time instant.
     *
     * @return The {@code T2} part, to be filled in.
     */
    ISO8601TimeInterface setTime2();

    /**
     * Makes {@code T1} an empty duration.
     *
     * @return The {@code T1} part, to be filled in.
     */
    ISO8601TimeInterface setDuration1();

    /**
     * Makes {@code T2} present as an empty duration.
     *
     * @return The {@code T2} part, to be filled in.
     */
    ISO8601TimeInterface setDuration2();

    /**
     * Gets {@code T1} when it is a time instant.
     *
     * @return The {@code T1} part, or null if it is a duration.
     */
    ISO8601TimeInterface getTime1();

    /**
     * Gets {@code T2} when it is present and a time instant.
     *
     * @return The {@code T2} part, or null if it is absent or a duration.
     */
    ISO8601TimeInterface getTime2();
}

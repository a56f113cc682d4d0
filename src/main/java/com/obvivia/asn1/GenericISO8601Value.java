package com.obvivia.asn1;

import com.obvivia.metadata.MutableTimeSettings;
import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ISO8601TimeFormat;

/**
 * Default implementation of any object that implements the {@code GenericISO8601ValueInterface}
 */

public class GenericISO8601Value implements GenericISO8601ValueInterface {

    /**
     * Default value of the mRecurrenceCount and mRecurrenceDigits when they have not been set
     */
    public static final int UNDEFINED = Integer.MIN_VALUE;

    /**
     * Creates an empty instance.
     */
    public GenericISO8601Value() {}

    /**
     * Creates an instance initialized with the specified value.
     * @param value The value is expected to match a specific format for it to be parsed correctly.
     * @throws BadTimeFormatException Is thrown if the value could not be parsed correctly.
     */
    public GenericISO8601Value(String value) throws BadTimeFormatException {
        setValue(value);
    }

    /**
     * Sets the instance value to the one encoded in the specified String.
     * @param value The value is expected to match a specific format for it to be parsed correctly.
     * @throws BadTimeFormatException Is thrown if the value could not be parsed correctly.
     */
    public void setValue(String value) throws BadTimeFormatException {
        ISO8601TimeFormat.parseGenericISO8601Value(value, this);
    }

    /**
     * Gets the recurrence count value.
     * @return The recurrence count value or {@code UNDEFINED} if it is not set.
     * @see GenericISO8601Value#UNDEFINED
     */
    public int getRecurrenceCount() {
        return mRecurrenceCount;
    }

    /**
     * Set the recurrence count value.
     * @param recurrenceCount The new recurrence count value.
     */
    public void setRecurrenceCount(int recurrenceCount) {
        mRecurrenceCount = recurrenceCount;
        // Every mutator clears mTimeSettingsValid, so getTimeSettings() recomputes on its next
        // call.
        mTimeSettingsValid = false;
    }

    /**
     * Gets the number of digits value.
     * @return The number of digits value or {@code UNDEFINED} if it is not set.
     * @see GenericISO8601Value#UNDEFINED
     */
    public int getRecurrenceDigits() {
        return mRecurrenceDigits;
    }

    /**
     * Sets the number of digits value.
     * @param recurrenceDigits The new number of digits value.
     */
    public void setRecurrenceDigits(int recurrenceDigits) {
        mRecurrenceDigits = recurrenceDigits;
        mTimeSettingsValid = false;
    }

    /**
     * Gets the {@code T1} field value, if it is set to an instance of ISO8604Time that does not represent a duration.
     * @return Returns the instance of ISO8604Time if is it set or {@code null} otherwise.
     */
    public ISO8601TimeInterface getTime1() {
        // mT1 is created with the instance and only cleared, never set to null, so no null check
        // is needed here, unlike getTime2().
        return mT1.isDuration() ? null : mT1;
    }

    /**
     * Sets the {@code T1} field value.
     * @return Returns the instance of ISO8604Time that was set.
     */
    public ISO8601TimeInterface setTime1() {
        mT1.clear();
        mTimeSettingsValid = false;
        // Returns the same mT1 object each time, cleared. The caller fills it in place.
        return mT1;
    }

    /**
     * Gets the {@code T2} field value, if it is set to an instance of ISO8604Time that does not represent a duration.
     * @return Returns the instance of ISO8604Time if is it set or {@code null} otherwise.
     */
    public ISO8601TimeInterface getTime2() {
        return (mT2 == null || mT2.isDuration()) ? null : mT2;
    }

    /**
     * Sets the {@code T2} field value.
     * @return Returns the instance of ISO8604Time that was set.
     */
    public ISO8601TimeInterface setTime2() {
        // Points mT2 at the single reusable object rather than a new one. A reference kept from an
        // earlier call sees the cleared state.
        mT2 = mT2reused;
        mT2.clear();
        mTimeSettingsValid = false;
        return mT2;
    }

    /**
     * Gets the {@code T1} field value, if it is set to an instance of ISO8604Time that represents a duration.
     * @return Returns the instance of ISO8604Time if is it set or {@code null} otherwise.
     */
    public ISO8601TimeInterface getDuration1() {
        return mT1.isDuration() ? mT1 : null;
    }

    /**
     * Sets the {@code T1} field value as a duration.
     * @return Returns the instance of Duration that was set.
     */
    public ISO8601TimeInterface setDuration1() {
        mT1.clear();
        mT1.setDuration(true);
        mTimeSettingsValid = false;
        return mT1;
    }

    /**
     * Gets the {@code T2} field value, if it is set to an instance of ISO8604Time that represents a duration.
     * @return Returns the instance of ISO8604Time if is it set or {@code null} otherwise.
     */
    public ISO8601TimeInterface getDuration2() {
        return (mT2 == null || !mT2.isDuration()) ? null : mT2;
    }

    /**
     * Sets the {@code T2} field value as a duration.
     * @return Returns the instance of Duration that was set.
     */
    public ISO8601TimeInterface setDuration2() {
        mT2 = mT2reused;
        mT2.clear();
        mT2.setDuration(true);
        mTimeSettingsValid = false;
        return mT2;
    }

    /**
     * Lazy cache: recomputed only after a mutator has marked it stale. The returned object is the
     * shared mTimeSettings, not a copy.
     */
    public TimeSettings getTimeSettings() {
        if (!mTimeSettingsValid) {
            computeTimeSettings();
        }
        return mTimeSettings;
    }

    private void computeTimeSettings() {
        // Without T2 the settings are a copy of T1's. With T2 present, the interval kind depends
        // on which side is a duration, and T1 is checked first. For start/end intervals the point
        // type comes from T1 alone.
        if (mT2 == null) {
            mTimeSettings.copy(mT1.getTimeSettings());
        } else {
            mTimeSettings.setBasicInterval();
            if (mT1.isDuration()) {
                mTimeSettings.setIntervalTypeDurationEnd();
            } else if (mT2.isDuration()) {
                mTimeSettings.setIntervalTypeStartDuration();
            } else {
                TimeSettings t1 = mT1.getTimeSettings();
                mTimeSettings.setIntervalTypeStartEnd();
                if (t1.isBasicDate()) {
                    mTimeSettings.setSEPointDate();
                } else if (t1.isBasicTime()) {
                    mTimeSettings.setSEPointTime();
                } else { //BasicDateTime
                    mTimeSettings.setSEPointDateTime();
                }
            }
        }

        // UNDEFINED means no recurrence and 0 means unlimited. Any other count records
        // mRecurrenceDigits, which may itself still be UNDEFINED.
        if (mRecurrenceCount != Integer.MIN_VALUE) {
            mTimeSettings.setBasicRecurrentInterval();
            if (mRecurrenceCount == 0) {
                mTimeSettings.setRecurrenceUnlimited();
            } else {
                mTimeSettings.setRecurrenceDigits();
                mTimeSettings.setRecurrenceDigits(mRecurrenceDigits);
            }
        }
    }

    /**
     * Clear the object fields.
     */
    public void clear() {
        mRecurrenceCount = UNDEFINED ;
        mRecurrenceDigits = UNDEFINED;
        mT1.clear();
        mT2 = null;
        mTimeSettings.clear();
        // Marked valid because mTimeSettings was cleared directly, so getTimeSettings() returns
        // the cleared settings without recomputing.
        mTimeSettingsValid = true;
    }



    /**
     * Compare the current instance to another one.
     * @param x The instance to compare with.
     * @return True if this instance and the one provided are equal.
     */
    public final boolean equalTo(GenericISO8601Value x) {

        if (this == x || x == null) {
            return this == x;
        }

        if(mRecurrenceCount != x.mRecurrenceCount || mRecurrenceDigits != x.mRecurrenceDigits) {
            return false;
        }

        // The casts hold because mT1 and mT2reused are always created as ISO8601Time.
        if(!((ISO8601Time) mT1).equalTo((ISO8601Time) x.mT1)) {
            return false;
        }

        // T2 counts as equal when both sides are absent, or both are present and equalTo agrees.
        if(mT2 != null) {
            if(x.mT2 != null) {
                if(!((ISO8601Time) mT2).equalTo((ISO8601Time) x.mT2)) {
                    return false;
                }
            } else {
                return false;
            }
        } else if(x.mT2 != null) {
            return false;
        }

        return true;
    }

    private int mRecurrenceCount = Integer.MIN_VALUE;
    private int mRecurrenceDigits = Integer.MIN_VALUE;
    private ISO8601TimeInterface mT1 = new ISO8601Time();
    /**
     * null means the value has no second part. setTime2() or setDuration2() make it present again.
     */
    private ISO8601TimeInterface mT2 = null;
    //since mT2 can be set to null it needs to be unmodified to be reused
    private ISO8601TimeInterface mT2reused = new ISO8601Time(); 
    private MutableTimeSettings mTimeSettings = new MutableTimeSettings(0, 0, 0, 0);
    private boolean mTimeSettingsValid = true;


}

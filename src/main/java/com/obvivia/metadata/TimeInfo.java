package com.obvivia.metadata;

/**
 * What the coders know of a time type: its property settings and how PER encodes it. Either may
 * be null when the type does not restrict it.
 *
 * @see TimeSettings
 * @see PERTime
 */
public class TimeInfo {

    /**
     * Creates the information of a time type.
     *
     * @param timeSettings The property settings of the type, or null.
     * @param perTime The PER description of the type, or null.
     */
    public TimeInfo(TimeSettings timeSettings, PERTime perTime) {
        mTimeSettings = timeSettings;
        mPERTime = perTime;
    }

    /**
     * Gets the property settings of the type.
     *
     * @return The time settings, or null.
     */
    public TimeSettings getTimeSettings() {
        return mTimeSettings;
    }

    /**
     * Gets how PER encodes the type.
     *
     * @return The PER description, or null.
     */
    public PERTime getPERTime() {
        return mPERTime;
    }

    private final TimeSettings mTimeSettings;
    private final PERTime mPERTime;
}

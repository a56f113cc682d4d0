/*
 * Adapts BER time coding to UTCTime by delegating formatting and parsing to ASN1TimeFormat; both
 * methods cast the value to UTCTime, so any other AbstractTime kind fails with ClassCastException.
 */
package com.obvivia.coders.ber;

import com.obvivia.asn1.AbstractTime;
import com.obvivia.asn1.UTCTime;
import com.obvivia.util.ASN1TimeFormat;

public class BerUTCTime extends BerTime {
    @Override
    final String formatTime(AbstractTime time) throws com.obvivia.util.BadTimeValueException {
        return ASN1TimeFormat.formatUTCTime((UTCTime) time);
    }

    @Override
    protected AbstractTime parseTime(String timeString, AbstractTime outputValue) throws com.obvivia.util.BadTimeFormatException {
        return ASN1TimeFormat.parseUTCTime(timeString, (UTCTime) outputValue);
    }
    /**
     * Shared instance used wherever this coder is needed.
     */
    public static BerUTCTime c_primitive = new BerUTCTime();
}

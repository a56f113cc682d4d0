/*
 * Time primitive that fills in EXerTime's format and parse steps for UTCTime by calling
 * ASN1TimeFormat, and shares one instance through getInstance.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractTime;
import com.obvivia.asn1.UTCTime;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;

final class EXerUTCTime extends EXerTime
{
    final String formatTime(AbstractTime value)
    throws BadTimeValueException
    {
        // The cast throws ClassCastException if any other AbstractTime subtype is passed in.
        return ASN1TimeFormat.formatUTCTime((UTCTime) value);
    }

    final AbstractTime parseTime(String encoded, AbstractTime value)
    throws BadTimeFormatException
    {
        return ASN1TimeFormat.parseUTCTime(encoded, (UTCTime) value);
    }
    
    static EXerPrimitive getInstance()
    {
    	return c_primitive;
    }
    
    /**
     * Created once when the class loads and returned by every getInstance call.
     */
    static EXerPrimitive c_primitive = new EXerUTCTime();
}

/*
 * Base for XER time types. Encoding validates the value when constraints are enabled, turns it
 * into text with the subclass's formatTime and writes it as character data. Decoding reads the
 * text, builds the value with parseTime and validates it. A bad field value maps to the _bad_time
 * error on both paths, and text that fails to parse maps to _inval_enc on decode.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractTime;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

abstract
class EXerTime
    extends EXerPrimitive
{
    /**
     * Validation runs before formatting, so an out-of-range field fails before formatTime is
     * called. Any failure other than a bad value is wrapped as an EncoderException.
     */
    protected void encode(EXerCoder xer_coder, AbstractData this_val, TypeInfo typeinfo, EXerWriter out)
        throws EncoderException
    {
        try {
            AbstractTime as = (AbstractTime)this_val;
            if( xer_coder.constraintsEnabled() )
                validateTime(as);

            String output = formatTime(as);

            if( xer_coder.tracingEnabled() ) {
                int trace_limit = xer_coder.traceLimit();
                xer_coder.trace( new EXerTraceContents( Debug.debugChars( output, 0, output.length(), trace_limit ) ));
            }
            out.characters(output,65536);
        }
        catch( BadTimeValueException ex ) {
            throw new EncoderException(ExceptionDescriptor._bad_time,null, ex.getMessage() );
        } catch( Exception e ) {
            throw EncoderException.wrapException(e);
        }
    }

    protected AbstractData decode(EXerCoder xer_coder, AbstractData this_val,
                                  TypeInfo typeInfo,
                                  EXerReader in)
        throws DecoderException, java.io.IOException
    {
        AbstractTime as = (AbstractTime)this_val;
        try {
            // The whole content is read as one string.
            String timeStr = xer_coder.getString(in, 32);
            // The object parseTime returns, not necessarily this_val, is what this method returns.
            AbstractTime res = parseTime(timeStr, as);

            // The trace is written before validation, so a value that is then rejected still
            // appears in the trace.
            if( xer_coder.tracingEnabled() ) {
                int trace_mode = xer_coder.traceLimit();
                xer_coder.trace( new EXerTraceContents(Debug.debugChars( timeStr, 0, timeStr.length(), trace_mode )));
            }

            if( xer_coder.constraintsEnabled() )
                  validateTime(res);

            return res;
        } catch( com.obvivia.util.BadTimeValueException badtime ) {
            throw new DecoderException( ExceptionDescriptor._bad_time, null,
                                        badtime.getMessage() );
        } catch( com.obvivia.util.BadTimeFormatException badtime ) {
            throw new DecoderException( ExceptionDescriptor._inval_enc, null,
                                        badtime.getMessage() );
        }
    }

    abstract String formatTime( AbstractTime as)
        throws com.obvivia.util.BadTimeValueException;

    abstract AbstractTime parseTime( String timeStr, AbstractTime as)
        throws com.obvivia.util.BadTimeFormatException;

    /**
     * Checks each field against a fixed range on its own: month 1–12, day 1–31, hour 0–23, minute
     * and second 0–59. It throws on the first failure, with a message naming the field and value
     * such as "Month = 13", and otherwise returns true.
     */
    boolean validateTime( AbstractTime as) throws com.obvivia.util.BadTimeValueException {
        int value;
        value = as.getMonth();
        if( value < 1 || value > 12 )
             throw new com.obvivia.util.BadTimeValueException( "Month = " + value );
        value = as.getDay();
        if( value < 1 || value > 31 )
             throw new com.obvivia.util.BadTimeValueException( "Day = " + value );
        value = as.getHour();
        if( value < 0 || value > 23 )
             throw new com.obvivia.util.BadTimeValueException( "Hour = " + value );
        value = as.getMinute();
        if( value < 0 || value > 59 )
             throw new com.obvivia.util.BadTimeValueException( "Minute = " + value );
        value = as.getSecond();
        if( value < 0 || value > 59 )
             throw new com.obvivia.util.BadTimeValueException( "Second = " + value );

        return true;
    }
}

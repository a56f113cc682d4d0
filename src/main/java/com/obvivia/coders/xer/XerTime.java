package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractTime;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Instances of this <code>TypeCoder</code> handle the encoding of values
 * of the XER time types.
 */
abstract class XerTime extends XerPrimitive
{
	// ---------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------

	public AbstractData decode(XerCoder p_coder, AbstractData p_instance,
		TypeInfo p_typeInfo, XerReader p_reader) throws DecoderException, IOException
	{
		// Reads the element text, parses it into the instance and checks ranges only when
		// constraints are enabled. Bad values map to _bad_time and bad formats to _inval_enc.
		AbstractData myInstance = p_instance;

		try
		{
			AbstractTime timeInstance = (AbstractTime)p_instance;
			String s = p_coder.decodeString8(p_reader);
            // parseTime may return another instance than the one passed in, so its result is what
            // gets returned.
            timeInstance = parseTime(s, timeInstance);
            // Tracing follows parsing, so text that fails to parse is not traced.
            if (p_coder.tracingEnabled())
            {
                int limit = p_coder.getTraceLimit();
                p_coder.trace(new XerTraceContents(Debug.debugChars(s, 0, s.length(), limit)));
            }
            if (p_coder.constraintsEnabled())
                validateTime(timeInstance);
            myInstance = timeInstance;
		}
		catch (BadTimeValueException e)
		{
			throw new DecoderException(ExceptionDescriptor._bad_time, null, e.getMessage());
		}
        catch(BadTimeFormatException x)
        {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null, x.getMessage());
        }

		return(myInstance);
	} // decode

	// ---------------------------------------------------------------------------------------

    public void encode(XerCoder p_coder, AbstractData p_instance,
        TypeInfo p_typeInfo, XerWriter p_writer)
		throws EncoderException, IOException
	{
		AbstractTime timeInstance = (AbstractTime)p_instance;

		try
		{
            // Validation runs before formatting, so an out-of-range value throws before any byte
            // is written.
            if (p_coder.constraintsEnabled())
                validateTime(timeInstance);
	        encodeTime(p_coder, formatTime(timeInstance), p_writer);
		}
		catch (BadTimeValueException e)
		{
			throw new EncoderException(ExceptionDescriptor._bad_time, null, e.getMessage());
		}
	} // encode

	// ---------------------------------------------------------------------------------------

	final void encodeTime(XerCoder p_coder, String p_string,
		OutputStream p_stream) throws EncoderException, IOException
    {
		// Traces the formatted text, then writes it to the stream.
		int currentIndex = 0;

        int n = p_string.length();

        if (p_coder.tracingEnabled())
        {
            int limit = p_coder.getTraceLimit();
            p_coder.trace(new XerTraceContents(Debug.debugChars(p_string, 0, n, limit)));
        }

        // Output the characters.

    	while (currentIndex < n)
    	{
    		// Each char is written as a single byte; the cast keeps only its low 8 bits.
    		char c = p_string.charAt(currentIndex++);
    		p_stream.write((byte)c);
		}

	} // encodeTime

	// ---------------------------------------------------------------------------------------
	// Protected methods
	// ---------------------------------------------------------------------------------------

	/**  
	 * Returns a String representation of the specified <code>AbstractTime</code>.
	 *  
	 * @param p_time The instance to format.
	 * 
	 * @return A String that corresponds to the specified <code>AbstractTime</code>.
	 * @throws BadTimeValueException if the time is not valid according to the XER Rules
	 */
	abstract String formatTime(AbstractTime p_time) throws BadTimeValueException;

	// ---------------------------------------------------------------------------------------

	/**
	 * Parses a time and initializes the specified object.
	 *
	 * @param p_string The string to parse.
	 * @param p_instance The instance to initialize.
	 *
	 * @return The initialized instance.
	 * @throws BadTimeFormatException if the time is not formatted according to the XER rules
	 */
	abstract AbstractTime parseTime(String p_string, AbstractTime p_instance) throws BadTimeFormatException;

	// ---------------------------------------------------------------------------------------

	/**
	 * Validates the time. That is, ensures that all parts of the specified object
	 * are within the proper bounds.
	 *
	 * @param p_time The object to be checked.
	 *
	 * @return <code>true</code> if valid; invalid values throw instead.
	 * @throws BadTimeValueException if the time is not a valid value according to the XER rules
	 */
	boolean validateTime(AbstractTime p_time) throws BadTimeValueException
	{
        // Fixed ranges: month 1..12, day 1..31, hour 0..23, minute and second 0..59. The first
        // part out of range throws with its name and value, e.g. "Month = 13", so the method never
        // returns false.
        int month = p_time.getMonth();
        if (month < 1 || month > 12)
           	throw new BadTimeValueException("Month = " + month);

		int day = p_time.getDay();
		if (day < 1 || day > 31)
           	throw new BadTimeValueException("Day = " + day);

		int hour = p_time.getHour();
		if (hour < 0 || hour > 23)
           	throw new BadTimeValueException("Hour = " + hour);

		int minute = p_time.getMinute();
		if (minute < 0 || minute > 59)
           	throw new BadTimeValueException("Minute = " + minute);

		int second = p_time.getSecond();
		if (second < 0 || second > 59)
           	throw new BadTimeValueException("Second = " + second);

        return(true);
	}

	// ---------------------------------------------------------------------------------------

}

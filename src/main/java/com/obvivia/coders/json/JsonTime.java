/*
 * Base class for JSON coders of ASN.1 time types, which travel as JSON strings; subclasses supply
 * formatTime and parseTime. Encoding validates when constraints are enabled, then formats, traces
 * and writes the string. Decoding reads the string, parses and traces it, and only then validates.
 * BadTimeValueException is reported as _bad_time, and BadTimeFormatException as _inval_enc.
 */
package com.obvivia.coders.json;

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

abstract class JsonTime extends JsonPrimitive {

	@Override
	public void encode(
		JsonCoder		coder,
		AbstractData 	dest, 
		TypeInfo 		info, 
		JsonWriter 		writer
	)
		throws EncoderException, IOException
	{
		AbstractTime time = (AbstractTime)dest;
		try {
			// Range checks run before formatting, so an out-of-range time is never written.
			if (coder.constraintsEnabled())
				validateTime (time);
			String formattedTime = formatTime (time);
			encodeTime(coder, formattedTime, writer);
		}
		catch (BadTimeValueException e) {
			throw new EncoderException (ExceptionDescriptor._bad_time, null, e.getMessage());
		}
	}

	/**
	 * Shared by encode and by callers that already hold formatted text. The traced length is the
	 * string's character count and is marked as not encoded, and debugChars receives the coder's
	 * trace limit.
	 */
	final void encodeTime (JsonCoder coder, String formattedTime, JsonWriter writer)
							throws EncoderException, IOException
	{
		int length = formattedTime.length();
		if (coder.tracingEnabled()) {
			int traceLimit = coder.traceLimit();
			coder.trace(new JsonTraceContentInfo(String.format(
											"string, length = %d (not encoded)",
								length)));
			coder.trace(new JsonTraceContents(Debug.debugChars(formattedTime,
										 0, length, traceLimit)));
		}
		writer.writeString (formattedTime);
	}

	@Override
	public AbstractData decode (
		JsonCoder		coder,
		AbstractData 	dest, 
		TypeInfo 		info, 
		JsonReader 		reader
	) throws DecoderException, IOException
	{
		try {
			AbstractTime time = (AbstractTime)dest;
			String formattedTime = coder.decodeString(reader);
			// The value returned is whatever parseTime returns, not dest itself.
			AbstractTime decodedTime = parseTime (formattedTime, time);
			if (coder.tracingEnabled()) {
				int traceLimit = coder.traceLimit();
				coder.trace(new JsonTraceContentInfo(String.format(
										"string, length = %d (not encoded)",
										formattedTime.length())));
				coder.trace(new JsonTraceContents(Debug.debugChars(formattedTime,
										 0, formattedTime.length(), traceLimit)));
			}
			// Validation comes after tracing, so the trace records even a value that then fails
			// the range checks.
			if (coder.constraintsEnabled())
				validateTime (decodedTime);
			return decodedTime;
		}
		catch(BadTimeValueException e) {
			throw new DecoderException(ExceptionDescriptor._bad_time, null, e.getMessage());
		}
		catch(BadTimeFormatException e) {
			throw new DecoderException(ExceptionDescriptor._inval_enc, null, e.getMessage());
		}
	}

	/**
	 * Checks each field against fixed ranges and returns true or throws. The day check ignores the
	 * month, so 31 February passes, and second 60 is rejected.
	 */
	boolean validateTime (AbstractTime time) throws BadTimeValueException
	{
		int	value;
		value = time.getMonth();
		if (value < 1 || value > 12)
			throw new BadTimeValueException ("Month = " + value);
		value = time.getDay();
		if (value < 1 || value > 31)
			throw new BadTimeValueException ("Day = " + value);
		value = time.getHour();
		if (value < 0 || value > 23)
			throw new BadTimeValueException ("Hour = " + value);
		value = time.getMinute();
		if (value < 0 || value > 59)
			throw new BadTimeValueException ("Minute = " + value);
		value = time.getSecond();
		if (value < 0 || value > 59)
			throw new BadTimeValueException ("Second = " + value);
		return true;
	}

	/**
	 * Must produce the string written to JSON, and may throw BadTimeValueException, which becomes
	 * _bad_time.
	 */
	abstract String formatTime(AbstractTime time)
						throws BadTimeValueException;
	abstract AbstractTime parseTime (String text, AbstractTime dest)
						throws BadTimeFormatException;
}

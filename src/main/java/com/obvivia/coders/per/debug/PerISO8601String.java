/*
 * Encodes and decodes an ISO 8601 time string for PER through the inherited encodeTime and
 * decodeTime. When tracing, it adds a primitive trace record with the bit count and a contents
 * record with the quoted string. Validation runs before encoding and after decoding, but only when
 * the coder enables constraints.
 */
package com.obvivia.coders.per.debug;

import com.obvivia.asn1.ISO8601String;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.metadata.TimeInfo;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

public class PerISO8601String extends com.obvivia.coders.per.PerISO8601String
{

	public static final int UNDEFINED = Integer.MIN_VALUE;

	public static int encode(
		PerCoder coder,
		ISO8601String value,
		TimeInfo timeInfo,
		OutputBitStream os,
		boolean isTracing)
	throws EncoderException
	{
		try {
			// Checking first means an invalid string raises _bad_time before any bits are written.
			if (coder.constraintsEnabled())
				validateTime(value.stringValue());
			int encodeBits = encodeTime(coder, value.stringValue(), timeInfo, os);
			if (isTracing) {
				coder.trace(new PerTracePrimitive(encodeBits, 0, false, false, false));
				coder.trace(new PerTraceContents("\"" + value.stringValue() + "\""));
			}
			return encodeBits;
		}
	    catch (BadTimeValueException btve) {
			EncoderException e = new EncoderException(ExceptionDescriptor._bad_time, null, btve.getMessage());
			throw EncoderException.wrapException(e,btve);
		}
		catch (Exception ex)
		{
			throw EncoderException.wrapException(ex);
		}
    }

	/**
	 * Performs the actual decoding of the ISO8601String value from the byte array,according to the
	 * PER ASN.1 Rules.
	 */
	public static String decode (
	PerCoder coder,
	InputBitStream is,
	TimeInfo timeInfo,
	boolean isTracing)
	throws DecoderException
	{
		try {
			int bits = 0;
			if(isTracing) {
				// The traced width is the difference in bitsRead across decodeTime; for example,
				// 40 before and 104 after gives 64 bits.
				bits = is.bitsRead();
			}
			String result = decodeTime(coder, is, timeInfo);
			if(isTracing) {
				bits = is.bitsRead() - bits;
				coder.trace(new PerTracePrimitive(bits, 0, false, false, false));
				coder.trace(new PerTraceContents("\"" + result + "\""));
			}
			// Validation follows the trace, so a rejected string still appears in the trace.
			if (coder.constraintsEnabled())
				validateTime(result);
			return result;
		} catch (BadTimeValueException btve) {
			DecoderException e = new DecoderException (ExceptionDescriptor._bad_time, null, btve.getMessage());
			throw DecoderException.wrapException(e,btve);
		}
	}

} /* PerISO8601String */

; /* EOF: PerISO8601String.java */

/*
 * Encodes and decodes a GeneralizedTime for PER by turning it into a time string and handing that
 * string to encodeTime and decodeTime from the debug PerTime base class, with the same tracing
 * flag. When the coder enables constraints, the value is range-checked before encoding and after
 * parsing on decode. Time errors become coder exceptions.
 */
package com.obvivia.coders.per.debug;

import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

public class PerGeneralizedTime extends com.obvivia.coders.per.debug.PerTime
{

	/**
	 * Performs the actual encoding of the GeneralizedTime value into a byte array, according to the
	 * PER ASN.1 Rules.
	 */
	public static int encode (
		PerCoder coder,
		GeneralizedTime value,
		OutputBitStream buffer,
		boolean isTracing)
	throws EncoderException
	{
		String timeStr;
		try {
			if (coder.constraintsEnabled()) {
				int msec = value.getMillisecond();
				// Milliseconds must lie in 0 to 999; for example, 1000 fails with the message
				// "Millisecond = 1000" before validateTime runs.
				if (msec < 0 || msec > 999)
					throw new BadTimeValueException("Millisecond = " + msec);
				validateTime(value);	// Throws BadTimeValueException
			}
			// A canonical coder writes the canonical string form; otherwise the general form is
			// written.
			if (coder.isCanonical())
				timeStr = ASN1TimeFormat.formatCanonicalGeneralizedTime(value);
			else
				timeStr = ASN1TimeFormat.formatGeneralizedTime(value);
			return encodeTime(coder, timeStr, buffer, isTracing);
		}
	    catch (BadTimeValueException btve) {
			// Value errors map to _bad_time, and wrapException keeps the original exception.
			EncoderException e = new EncoderException(ExceptionDescriptor._bad_time, null, btve.getMessage());
			throw EncoderException.wrapException(e,btve);
		}
		catch (Exception ex)
		{
			throw EncoderException.wrapException(ex);
		}
    }

	/**
	 * Performs the actual decoding of the GeneralizedTime value from the byte array,according to the
	 * PER ASN.1 Rules.
	 */
	public static GeneralizedTime decode (
	PerCoder coder,
	InputBitStream buffer,
	GeneralizedTime value,
	boolean isTracing)
	throws DecoderException
	{
		try {
			// With strict coding, the decoded string is parsed only in its canonical form.
			if (coder.isStrictCodingEnabled())
				value = ASN1TimeFormat.parseCanonicalGeneralizedTime(decodeTime(coder, buffer, isTracing), value);
			else
				value = ASN1TimeFormat.parseGeneralizedTime(decodeTime(coder, buffer, isTracing), value);
			if (coder.constraintsEnabled()) {
				int msec = value.getMillisecond();
				if (msec < 0 || msec > 999)
					throw new BadTimeValueException("Millisecond = " + msec);
				validateTime(value);	// Throws BadTimeValueException
			}
			return value;
		} catch (BadTimeValueException btve) {
			DecoderException e = new DecoderException(ExceptionDescriptor._bad_time, null, btve.getMessage());
			throw DecoderException.wrapException(e,btve);
		} catch (BadTimeFormatException btfe) {
			DecoderException e = new DecoderException(ExceptionDescriptor._inval_enc, null, btfe.getMessage());
			throw DecoderException.wrapException(e,btfe);
		} catch (Exception ex) {
			throw DecoderException.wrapException(ex);
		}
	}
} /* PerGeneralizedTime */

; /* EOF: PerGeneralizedTime.java */

package com.obvivia.coders.per.debug;

import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.metadata.TimeInfo;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.ISO8601TimeFormat;

public class PerISO8601Time extends com.obvivia.coders.per.PerISO8601Time
{

	/**
	 * Encodes an ISO8601 time value according to the PER ASN.1 Rules.
	 */
    public static int encode(
    PerCoder coder,
    AbstractISO8601Time value,
    int encodingOption,
    TimeInfo timeInfo,
    OutputBitStream os,
    boolean isTracing)
    throws EncoderException
    {
		try {

			// Validation uses the same encodingOption that selects the formatted form.
			if (coder.constraintsEnabled()) {
				validateTime(value, encodingOption);
			}

			String canonicalString = ISO8601TimeFormat.formatAbstractISO8601Time(value, false, encodingOption);
			// This is traced after encoding, because the bit count is known only then.
			int encodeBits = encodeTime(coder, canonicalString, timeInfo, os);
			if(isTracing) {
				coder.trace(new PerTracePrimitive(encodeBits, 0, false, false, false));
				coder.trace(new PerTraceContents("\"" + canonicalString + "\""));
			}

			return encodeBits;
		} catch (BadTimeValueException btve) {
			EncoderException e = new EncoderException(ExceptionDescriptor._bad_time, null, btve.getMessage());
				throw EncoderException.wrapException(e, btve);
		} catch (Exception ex) {
			throw EncoderException.wrapException(ex);
		}

    } /* encode */

	/**
	 * Decodes an ISO8601 time value from the BitStream according to the
	 * PER ASN.1 Rules.
	 *
	 * @param is The <tt>InputBitStream</tt> to read data from
	 * @param decodeTo The object into which the decoded value should be placed
	 * @return The decoded time value
	 *
	 * @exception DecoderException Thrown if an error occurs while reading the contents of this type from the input stream.
	 */
	public static AbstractISO8601Time decode (
		PerCoder coder,
		InputBitStream is,
		AbstractISO8601Time decodeTo,
		int subType,
		TimeInfo timeInfo,
		boolean isTracing)
	throws DecoderException
	{
		try {
 			int bits = 0;
			if(isTracing) {
				bits = is.bitsRead();
			}
			String s = decodeTime(coder, is, timeInfo);
			// Parsing happens before tracing, so a malformed string throws _inval_enc and produces
			// no primitive trace entry.
			decodeTo = (AbstractISO8601Time)parseTime(s, decodeTo, subType);
			if(isTracing) {
				bits = is.bitsRead() - bits;
				coder.trace(new PerTracePrimitive(bits, 0, false, false, false));
				coder.trace(new PerTraceContents("\"" + s + "\""));
			}
			// Constraint checks run on the parsed value, after the trace has recorded the raw
			// string.
			if (coder.constraintsEnabled())
				validateTime(decodeTo, subType);
			return decodeTo;
		} catch (BadTimeValueException btve) {
			throw new DecoderException(ExceptionDescriptor._bad_time, null, btve.getMessage());
		} catch (BadTimeFormatException btfe) {
			throw new DecoderException(ExceptionDescriptor._inval_enc, null, btfe.getMessage());
		}
	} /* decode */

} /* PerISO8601Time */

; /* EOF: PerISO8601Time.java */

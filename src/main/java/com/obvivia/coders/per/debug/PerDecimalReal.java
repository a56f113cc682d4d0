package com.obvivia.coders.per.debug;

import com.obvivia.asn1.AbstractReal;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.ExceptionDescriptor;

/**
 * Encodes a REAL in decimal NR3 form and also emits trace records.
 */
public class PerDecimalReal extends com.obvivia.coders.per.PerDecimalReal {

	/**
	 * Encodes value by writing it to the OutputBitStream <code>out</code> as an
	 * ASN.1 REAL in decimal (NR3) form.
	 * <p>
	 * 
	 * @param coder
	 *            the coder to use (must be in PER-mode).
	 * 
	 * @param real
	 *            an AbstractReal specifying the value to encode.
	 * @param out
	 *            the OutputBitStream to write to.
	 * @param trace
	 *            true for full (contents) trace, false for limited (primitive)
	 *            trace.
	 * @return the number of bits in the resulting encoding.
	 * @throws EncoderException
	 *             If the value cannot be encoded.
	 * @see com.obvivia.asn1.AbstractReal
	 * @see com.obvivia.coders.OutputBitStream
	 */
	public static int encode(PerCoder coder, AbstractReal real,
			OutputBitStream out, boolean trace) throws EncoderException {
		int enclen = 0;

		try {

			// Negative zero is checked first and gets its own octet. Plus zero reaches the "0"
			// case below and gets empty contents.
			if (real.isNegativeZero()) {
				enclen += coder.encodeLengthDeterminant(1, out);
				enclen += coder.align(out);
				out.write(67);
				if (trace) {
					coder.trace(new PerTracePrimitive(8, 0, false, false, true));
					coder.trace(new PerTraceContents("-0.0"));
				}
				// write adds nothing to enclen, so the single octet is counted on return.
				return enclen + 8;
			}

			if (real.isNaN()) {
				enclen += coder.encodeLengthDeterminant(1, out);
				enclen += coder.align(out);
				out.write(66);
				if (trace) {
					coder.trace(new PerTracePrimitive(8, 0, false, false, true));
					coder.trace(new PerTraceContents("NOT-A-NUMBER"));
				}
				return enclen + 8;
			}

			if (real.isPositiveInfinity()) {
				enclen += coder.encodeLengthDeterminant(1, out);
				enclen += coder.align(out);
				out.write(64);
				if (trace) {
					coder.trace(new PerTracePrimitive(8, 0, false, false, true));
					coder.trace(new PerTraceContents("PLUS-INFINITY"));
				}
				return enclen + 8;
			}

			if (real.isNegativeInfinity()) {
				enclen += coder.encodeLengthDeterminant(1, out);
				enclen += coder.align(out);
				out.write(65);
				if (trace) {
					coder.trace(new PerTracePrimitive(8, 0, false, false, true));
					coder.trace(new PerTraceContents("MINUS-INFINITY"));
				}
				return enclen + 8;
			}

			// use canonical form NR3
			String decVal = real.decimalValue();
			String canonic = toCanonicNR3(decVal);

			// toCanonicNR3 returns null for text it cannot bring to NR3 form, and that is rejected
			// here.
			if (canonic == null) {
				throw new EncoderException(
						ExceptionDescriptor._inval_dec_real, (String) null, decVal);
			}
			if (canonic.equals("0")) {
				enclen += coder.encodeLengthDeterminant(0, out);
				if (trace) {
					coder.trace(new PerTracePrimitive(0, 0, false, false, true));
					coder.trace(new PerTraceContents("0.0"));
				}
				return enclen;
			}

			int len = canonic.length();
			// The extra octet holds the NR3 form marker.
			enclen += coder.encodeLengthDeterminant(len + 1, out);
			// The contents are written in one piece, so a length that would need fragments is
			// refused.
			if (coder.moreFragments()) {
				throw new EncoderException(
						ExceptionDescriptor._real_too_large, (String) null,
						"unexpected fragmentation");
			}
			enclen += coder.align(out);
			// NR3 decimal form token
			out.write(3);
			if (trace) {
				coder.trace(new PerTracePrimitive(8 * (len + 1), 0, false,
						false, true));
			}

			// This counts the form marker octet.
			enclen += 8;
			// Each character is written as one octet, giving len + 1 octets in all with the
			// marker.
			for (int i = 0; i < len; i++) {
				out.write(canonic.charAt(i));
				enclen += 8;
			}
			if (trace) {
				coder.trace(new PerTraceContents(canonic));
			}
		} catch (Exception e) {
			throw EncoderException.wrapException(e);
		}

		return enclen;
	}
}

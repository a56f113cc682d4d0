package com.obvivia.coders.per.debug;

import com.obvivia.asn1.AbstractReal;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.ExceptionDescriptor;

/**
 * Encodes a REAL in binary form as m * 2^e, with base 2 and scale factor 0, and also emits trace
 * records.
 */
public class PerBinaryReal extends com.obvivia.coders.per.PerBinaryReal {

	/**
	 * Encodes value by writing it to the OutputBitStream <code>out</code> as an
	 * ASN.1 REAL in binary form.
	 * <p>
	 * 
	 * @param coder
	 *            the coder to use (must be in PER-mode).
	 * @param real
	 *            an AbstractReal specifying the value to encode.
	 * 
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
		long m = 0;
		long e = 0;
		long mantissaOctets = 0;
		long u = 0;
		long uneg = 0;

		try {
			double val = real.doubleValue();
			if (Double.isNaN(val)) {
				// Special values use a single contents octet, as in X.690: 64 plus infinity, 65
				// minus infinity, 66 NaN, 67 minus zero.
				enclen += coder.encodeLengthDeterminant(1, out);
				enclen += coder.align(out);
				out.write(66);
				enclen += 8;
				if (trace) {
					coder.trace(new PerTracePrimitive(8, 0, false, false, true));
					coder.trace(new PerTraceContents("NOT-A_NUMBER"));
				}
				return enclen;
			}
			// Bit patterns are compared because == treats 0.0 and -0.0 as equal. Only +0.0 gets
			// empty contents; -0.0 gets its own octet below.
			if (Double.doubleToLongBits(val) == Double.doubleToLongBits(0.0)) {
				enclen += coder.encodeLengthDeterminant(0, out);
				if (trace) {
					coder.trace(new PerTracePrimitive(0, 0, false, false, true));
					coder.trace(new PerTraceContents("0.0"));
				}
				return enclen;
			}
			if (Double.doubleToLongBits(val) == Double.doubleToLongBits(-0.0)) {
				enclen += coder.encodeLengthDeterminant(1, out);
				enclen += coder.align(out);
				out.write(67);
				enclen += 8;
				if (trace) {
					coder.trace(new PerTracePrimitive(8, 0, false, false, true));
					coder.trace(new PerTraceContents("-0.0"));
				}
				return enclen;
			}
			if (val == Double.POSITIVE_INFINITY) {
				enclen += coder.encodeLengthDeterminant(1, out);
				enclen += coder.align(out);
				out.write(64);
				enclen += 8;
				if (trace) {
					coder.trace(new PerTracePrimitive(8, 0, false, false, true));
					coder.trace(new PerTraceContents("PLUS-INFINITY"));
				}
				return enclen;
			}
			if (val == Double.NEGATIVE_INFINITY) {
				enclen += coder.encodeLengthDeterminant(1, out);
				enclen += coder.align(out);
				out.write(65);
				enclen += 8;
				if (trace) {
					coder.trace(new PerTracePrimitive(8, 0, false, false, true));
					coder.trace(new PerTraceContents("MINUS-INFINITY"));
				}
				return enclen;
			}

			/*
			 * STEP 1: Get the mantissa and exponent
			 */
			u = Double.doubleToLongBits(val);

			/* positive, scale=0 binary encoding */
			e = (u & 0x7ff0000000000000L) >> 52;
			m = (u & 0xfffffffffffffL);

			// Normalized values gain the implicit leading 1, so the value is exactly m * 2^e. For
			// 1.0 the exponent field is 1023 and m is 0, giving m = 2^52 and e = -52.
			if (e > 0) {
				m = m | 0x10000000000000L;
				e = e - 1023 - 52;
			} else {
				/* unnormalized version of the above */
				if (m == 0)
					throw new EncoderException(
							ExceptionDescriptor._internal_error, (String) null);
				// A zero exponent field means a subnormal value, scaled by 2^-1074. m cannot be 0
				// here because both zeros returned above.
				e = e - 1022 - 52;
			}

			/*
			 * remove trailing zeros
			 */
			while ((m & 0xff) == 0) {
				m = (m >> 8);
				e += 8;
			}
			while ((m & 0x01) == 0) {
				m = (m >> 1);
				e += 1;
			}

			/*
			 * Get the length of the sign+exponent head
			 */
			if (e < 0) {
				// Shifting by 7 rather than 8 leaves room for the sign bit in the leading exponent
				// octet.
				uneg = ~e >>> 7;
				u = coder.numOctets(uneg) + 1;
			} else {
				u = e >>> 7;
				u = coder.numOctets(u) + 1;
			}

			/*
			 * Estimate the length of the mantissa
			 */
			mantissaOctets = coder.numOctets(m);

			/*
			 * write length
			 */

			enclen += coder.encodeLengthDeterminant((int) (mantissaOctets + u + 1), out);
			// The first octet follows. 128 marks binary form, and 64 more marks a negative value.
			// u - 1 goes into the two-bit exponent-length field; a double's exponent, -1074..971,
			// needs at most two octets.
			enclen += coder.align(out);

			/*
			 * write the sign + e
			 */
			out.write(((val > 0) ? 128 : 192)
					+ (int) u - 1);
			// write adds nothing to enclen, so the 8 bits of the first octet are counted here.
			enclen += 8;
			enclen += coder.encodeBinaryInteger(e, (int) u, out);

			/*
			 * write m
			 */
			enclen += coder.encodeBinaryInteger(m, (int) mantissaOctets, out);

			if (trace) {
				coder.trace(new PerTracePrimitive((u + mantissaOctets + 1) * 8, 0,
						false, false, true));
				coder.trace(new PerTraceContents(((val < 0) ? "-" : "") + m
						+ " * 2^" + e));
			}

		} catch (Exception e1) {
			throw EncoderException.wrapException(e1);
		}

		return enclen;
	}

}

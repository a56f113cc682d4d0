package com.obvivia.coders.per.debug;

import com.obvivia.asn1.BitString;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 * A class providing support for encoding and decoding a bit string or subtype
 * thereof as a PER bit string corresponding to the ASN.1 type
 * BIT STRING [SIZE(n .. m)]. The extent type will be represented as a
 * {@link BitString} object for all instances.
 */
public class PerBitstring extends com.obvivia.coders.per.PerBitstring {

	/**
	 * Encodes value by writing it to the OutputBitStream <code>out</code> as an
	 * ALIGNED ASN.1 bit string type with effective constraint
	 * <code>[SIZE(lowerBound .. upperBound)]</code> where either bound may point
	 * to the maximum integer value if the range is to be unbounded on that end.
	 * <p>
	 * 
	 * @param coder
	 *            the coder to use (must be in ALIGNED PER-mode).
	 * 
	 * @param value
	 *            the untruncated buffer containing the bit string to encode.
	 * @param sizeBits
	 *            the number of bits in <code>value</code>.
	 * @param valBits
	 *            the number of bits of the bit string being encoded. If this
	 *            exceeds <code>sizeBits</code>, the missing bits are written as
	 *            padding.
	 * @param lowerBound
	 *            the minimum size of the encoding extent.
	 * @param upperBound
	 *            the maximum size of the encoding extent.
	 * @param out
	 *            the OutputBitStream to write to.
	 * @param trace
	 *            true for full (contents) trace, false for limited (primitive)
	 *            trace.
	 * @return the number of bits in the resulting encoding.
	 * @throws IOException
	 *             if out throws one
	 * 
	 */
	public static int encode(PerCoder coder, byte[] value, int sizeBits,
			int valBits, int lowerBound, int upperBound, OutputBitStream out,
			boolean trace) throws EncoderException, IOException {
		// Encodes a size-constrained bit string and also emits trace records.
		int encLength = coder.encodeLengthDeterminant(valBits, lowerBound,
				upperBound, out);

		// moreFragments tells whether the determinant just written started a fragment. If it did,
		// only fragmentLength bits go out before the next determinant.
		boolean more = coder.moreFragments();
		int numBits = more ? coder.fragmentLength() : valBits;
		// Empty contents and fixed sizes of 16 bits or less stay unaligned. decode applies the
		// same test, so the two must change together.
		if (numBits > 0
				&& ((upperBound != lowerBound) || (upperBound > 16))) {
			encLength += coder.align(out);
		}

		// When more bits are requested than value holds, the buffer is written first and the rest
		// as padding.
		boolean useBufferCopy = (valBits > sizeBits);
		int curOffset = 0;
		int frag = 0;
		if (trace) {
			if (more) {
				frag++;
			}
			// frag is 1 on the first fragment of a fragmented string and 0 otherwise.
			coder.trace(new PerTracePrimitive(numBits, frag,
					((lowerBound != upperBound) || (upperBound >= 65536))));
		}
		while (numBits > 0) {
			if (trace) {
				coder.trace(new PerTraceContents(Debug.debugBits(value,
						curOffset, sizeBits, numBits, coder.traceLimit(), false)));
			}
			// sizeBits counts buffer bits not yet written. Once it reaches 0, any later fragment
			// is all padding.
			if (useBufferCopy && (numBits > sizeBits)) {
				writeBits(value, curOffset, sizeBits, out);
				writePaddingBits(numBits - sizeBits, out);
				sizeBits = 0;
			} else {
				writeBits(value, curOffset, numBits, out);
				sizeBits -= numBits;
			}
			encLength += numBits;
			valBits -= numBits;

			if (!more) {
				break;
			}
			// Offsets advance in whole octets, so every fragment except the last must hold a
			// multiple of 8 bits.
			curOffset += (numBits >> 3);
			// Each fragment is followed by a determinant for the remaining bits. That count may be
			// 0, which ends the string with an empty part.
			encLength += coder.encodeLengthDeterminant(valBits, out);
			more = coder.moreFragments();
			numBits = more ? coder.fragmentLength() : valBits;
			if (trace) {
				frag++;
				coder.trace(new PerTracePrimitive(numBits, frag,
						true));
			}
		}
		// An empty final part still gets a contents trace.
		if (trace && (numBits == 0)) {
			coder.trace(new PerTraceContents(Debug.debugBits(value, curOffset,
					sizeBits, numBits, coder.traceLimit(), false)));
		}

		return encLength;
	}

	/**
	 * Encodes value by writing it to the OutputBitStream <code>out</code> as an
	 * ALIGNED ASN.1 bit string type with unbounded effective constraint.
	 * 
	 * @param coder
	 *            the coder to use (must be in ALIGNED PER-mode).
	 * @param value
	 *            the untruncated buffer containing the bit string to encode.
	 * @param sizeBits
	 *            the number of bits in <code>value</code>.
	 * @param valBits
	 *            the number of bits of the bit string being encoded. If this
	 *            exceeds <code>sizeBits</code>, the missing bits are written as
	 *            padding.
	 * @param out
	 *            the OutputBitStream to write to.
	 * @param trace
	 *            true for full (contents) trace, false for limited (primitive)
	 *            trace.
	 * @return the number of bits in the resulting encoding.
	 * @throws java.io.IOException
	 *             if out throws one
	 */
	public static int encode(PerCoder coder, byte[] value, int sizeBits,
			int valBits, OutputBitStream out, boolean trace)
			throws EncoderException, IOException {
		int encLength = coder
				.encodeLengthDeterminant(valBits, out);

		int curOffset = 0;
		boolean more = coder.moreFragments();
		int numBits = more ? coder.fragmentLength() : valBits;
		// Unlike the bounded form, any nonempty contents are aligned.
		if (numBits > 0) {
			encLength += coder.align(out);
		}

		boolean useBufferCopy = (valBits > sizeBits);

		int frag = 0;
		if (trace) {
			if (more) {
				frag++;
			}
			coder.trace(new PerTracePrimitive(numBits, frag, true));
		}
		while (numBits > 0) {
			if (trace) {
				coder.trace(new PerTraceContents(Debug.debugBits(value,
						curOffset, sizeBits, numBits, coder.traceLimit(), false)));
			}
			if (useBufferCopy && (numBits > sizeBits)) {
				writeBits(value, curOffset, sizeBits, out);
				writePaddingBits(numBits - sizeBits, out);
				sizeBits = 0;
			} else {
				writeBits(value, curOffset, numBits, out);
				sizeBits -= numBits;
			}
			encLength += numBits;
			valBits -= numBits;

			if (!more) {
				break;
			}
			curOffset += (numBits >> 3);
			encLength += coder.encodeLengthDeterminant(valBits, out);
			more = coder.moreFragments();
			numBits = more ? coder.fragmentLength() : valBits;

			if (trace) {
				frag++;
				coder.trace(new PerTracePrimitive(numBits, frag,
						true));
			}
		}
		if (trace && (numBits == 0)) {
			coder.trace(new PerTraceContents(Debug.debugBits(value, curOffset,
					sizeBits, numBits, coder.traceLimit(), false)));
		}

		return encLength;
	}

	/**
	 * Reads an ALIGNED ASN.1 bit string-formated value from the InputBitStream
	 * <code>in</code>, constrained by <code>[SIZE(lowerBound .. upperBound)]</code>
	 * where either bound may point to the maximum integer value or below if the
	 * range is to be unbounded on that end.
	 * <p>
	 * 
	 * @param coder
	 *            the coder to use (must be in ALIGNED PER-mode). 
	 * 
	 * @param in
	 *            the InputBitStream to read from.
	 * @param lowerBound
	 *            the minimum allowed size of the output.
	 * @param upperBound
	 *            the maximum allowed size of the output.
	 * @param result
	 *            the BitString to store the result in.
	 * @param trace
	 *            true for full (contents) trace, false for limited (primitive)
	 *            trace.
	 * @return the result object, <code>result</code>.
	 * @throws DecoderException
	 * @throws IOException
	 *             if in throws one
	 * 
	 */
	public static BitString decode(PerCoder coder, InputBitStream in,
			int lowerBound, int upperBound, BitString result, boolean trace)
			throws DecoderException, IOException {
		int length = coder.decodeLengthDeterminant(in, lowerBound, upperBound);
		int frag = 0;
		boolean more = coder.moreFragments();
		// This must match the encoder's alignment test, or the reader drifts from the bit
		// positions the writer used.
		if ((length > 0)
				&& ((upperBound != lowerBound) || (upperBound > 16))) {
			coder.align(in);
		}

		if (trace) {
			if (more) {
				frag++;
			}
			coder
					.trace(new PerTracePrimitive(length, frag,
							((lowerBound != upperBound) || (upperBound >= 65536))));
		}
		int curOffset = 0;
		byte[] buffer = null;
		byte[] saveBuf = null;

		// A 65536-bit first fragment is read into the coder's own input buffer. saveBuf marks that
		// buffer so it is copied before returning.
		if (length == 65536) {
			buffer = coder.getInputBuffer();
			saveBuf = buffer;
		}

		while (length > 0) {
			// The running total is checked before each read, so an oversized string fails before
			// the buffer grows for it.
			if ((curOffset + length) > upperBound) {
				throw new DecoderException(
						ExceptionDescriptor._sizeConstraint, (String) null, "length = "
								+ (curOffset + length));
			}
			buffer = coder.ensureBitsCapacity(buffer, curOffset, length);
			// Reads start at curOffset / 8, which relies on non-final fragments being whole
			// octets.
			readBits(in, buffer, curOffset / 8, length);
			if (trace) {
				coder.trace(new PerTraceContents(Debug.debugBits(buffer,
						curOffset / 8, curOffset + length, length, coder
								.traceLimit(), false)));

			}
			curOffset += length;
			if (!more) {
				break;
			}
			length = coder.decodeLengthDeterminant(in, length);
			more = coder.moreFragments();
			if (trace) {
				frag++;
				coder.trace(new PerTracePrimitive(length, frag, true));
			}
		}

		// The lower bound can only be checked after the last fragment.
		if (curOffset < lowerBound) {
			throw new DecoderException(ExceptionDescriptor._sizeConstraint,
					(String) null, "length = " + curOffset);
		}

		if (trace && (length == 0)) {
			coder.trace(new PerTraceContents(Debug.debugBits(buffer, curOffset
					/ 8, curOffset, length, coder.traceLimit(), false)));
		}

		// An empty string yields a zero-length array rather than null.
		if (buffer == null) {
			buffer = new byte[0];
		}
		// If the buffer for the string came from the coder buffer, we do need
		// to copy to a new array before returning.

		if ((buffer == saveBuf)
				|| ((curOffset > 0) && (buffer.length > ((curOffset - 1) / 8 + 1)))) {
			// Right-size to remove unused bytes
			byte[] nb = new byte[(curOffset - 1) / 8 + 1];
			// (curOffset - 1) / 8 + 1 is the number of octets needed; 9 bits give 2.
			System.arraycopy(buffer, 0, nb, 0, ((curOffset - 1) / 8 + 1));
			buffer = nb;
		}
		result.setValue(buffer, curOffset);
		return result;
	}

	/**
	 * Reads an ALIGNED ASN.1 bit string-formated value from the
	 * InputBitStream<code>in</code>, constrained by <code>[SIZE(lowerBound ..
	 * MAX)]</code> where <code>MAX</code> is the maximum integer value or below.
	 * <p>
	 * This method will make the resulting BitString have the number of bits
	 * actually required for the read.
	 * <p>
	 * 
	 * @param coder
	 *            the coder to use (must be in ALIGNED PER-mode). 
	 * 
	 * @param in
	 *            the InputBitStream to read from.
	 * @param lowerBound
	 *            the minimum allowed size of the output.
	 * @param result
	 *            the BitString to store the result in.
	 * @param trace
	 *            true for full (contents) trace, false for limited (primitive)
	 *            trace.
	 * @return the result object, <code>result</code>.
	 * @throws java.io.IOException
	 *             if in throws one
	 * @throws DecoderException
	 * 
	 * 
	 */
	public static BitString decode(PerCoder coder, InputBitStream in,
			int lowerBound, BitString result, boolean trace)
			throws DecoderException, IOException {
		int length = coder
				.decodeLengthDeterminant(in, -1);
		int frag = 0;
		boolean more = coder.moreFragments();
		// Any nonempty contents are aligned, regardless of lowerBound.
		if (length > 0) {
			coder.align(in);
		}

		if (trace) {
			if (more) {
				frag++;
			}
			coder.trace(new PerTracePrimitive(length, frag, true));
		}
		int curOffset = 0;
		byte[] buffer = null;
		byte[] saveBuf = null;

		if (length == 65536) {
			buffer = coder.getInputBuffer();
			saveBuf = buffer;
		}

		// There is no upper-bound check here; the size is limited only by the determinants read.
		while (length > 0) {
			buffer = coder.ensureBitsCapacity(buffer, curOffset, length);
			readBits(in, buffer, curOffset / 8, length);
			if (trace) {
				coder.trace(new PerTraceContents(Debug.debugBits(buffer,
						curOffset / 8, curOffset + length, length, coder
								.traceLimit(), false)));
			}

			curOffset += length;
			if (!more) {
				break;
			}
			length = coder.decodeLengthDeterminant(in, length);
			more = coder.moreFragments();
			if (trace) {
				frag++;
				coder.trace(new PerTracePrimitive(length, frag, true));
			}
		}

		if (curOffset < lowerBound) {
			throw new DecoderException(ExceptionDescriptor._sizeConstraint,
					(String) null, "length = " + curOffset);
		}

		if (trace && (length == 0)) {
			coder.trace(new PerTraceContents(Debug.debugBits(buffer, curOffset
					/ 8, curOffset, length, coder.traceLimit(), false)));
		}

		if (buffer == null) {
			buffer = new byte[0];
		}
		// If the buffer for the string came from the coder buffer, we do need
		// to copy to a new array before returning.
		if ((buffer == saveBuf)
				|| ((curOffset > 0) && (buffer.length > ((curOffset - 1) / 8 + 1)))) {
			// Right-size to remove unused bytes
			byte[] nb = new byte[(curOffset - 1) / 8 + 1];
			System.arraycopy(buffer, 0, nb, 0, ((curOffset - 1) / 8 + 1));
			buffer = nb;
		}
		result.setValue(buffer, curOffset);
		return result;
	}

}

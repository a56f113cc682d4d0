/*
 * Encodes and decodes PER character strings with trace output, in a size-constrained form
 * (sizelb..sizeub) and a form with only a lower bound or no bounds. Each method takes alignment,
 * bits per character and the table flag from the EPAInfo, handles one length determinant, then
 * loops over fragments while coder.moreFragments() reports more. Each fragment goes to the
 * inherited writeKMChars or readKMChars. Every length determinant is traced with a
 * PerTracePrimitive and every fragment of characters with a PerTraceContents. moreFragments and
 * fragmentLength are read right after each length determinant call, so that order must be kept.
 */
package com.obvivia.coders.per.debug;

import com.obvivia.asn1.DecodeFailedException;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.metadata.EPAInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 *	A debugged version of the main PerKMCString class for per-based
 *	character strings of any kind that are not unicode based.
 *	This static class provides methods for
 *	encoding and decoding the per versions of these types with traces
 */
public class PerKMCString extends com.obvivia.coders.per.PerKMCString {
	/**
	 * Encodes value within sizelb..sizeub and returns the counts from the length determinant and
	 * align calls plus len*bitsPerChar, taken before the loop shrinks len; for example 10
	 * characters at 7 bits add 70.
	 */
	public static int  encode(PerCoder coder, String value,
									 int sizelb, int sizeub, EPAInfo epa,
									 OutputBitStream  stream, boolean trace)
	throws EncodeFailedException, IOException
	{
		boolean aligned = coder.isAligned();
		short bitsPerChar = epa.minBits(aligned);
		boolean useTable = epa.useIndices(aligned);
		
		// Characters are aligned when sizeub reaches 65536, or when sizeub*bitsPerChar is at least
		// 16 and either the size varies or the product exceeds 16. A fixed size of 2 at 8 bits
		// gives exactly 16 and does not align; a fixed size of 3 gives 24 and aligns; sizes 0..1
		// at 8 bits give 8 and do not.
		boolean alignChars = (
			(sizeub >= 65536) ||
					(((sizelb != sizeub) ||
					 ((sizeub*bitsPerChar) > 16)) &&
					((sizeub*bitsPerChar) >= 16)));

		String data = value;
		int offset = 0; //offset of the first char of the current fragment

		int len = data.length();
		// The length is checked before anything is written, so a violation writes nothing to the
		// stream.
		if ((len < sizelb) || (len > sizeub))
			throw new EncoderException(ExceptionDescriptor._sizeConstraint, null,
									   "length = " + len);

		int cnt = 0;

		cnt += (coder.encodeLengthDeterminant(len, sizelb, sizeub, 
												stream));
		boolean moreFrags = coder.moreFragments();

		// Without fragmentation the first chunk is the whole string.
		int contentSize = (moreFrags ? coder.fragmentLength() : len);
		// Alignment is skipped when no character bits follow, as for an empty string or a
		// bitsPerChar of zero.
		if (contentSize > 0 && bitsPerChar > 0 && alignChars) {
			cnt += coder.align(stream);
		}
		int fragNo = 0;
		int charCnt = len*bitsPerChar;

		// fragNo stays 0 for an unfragmented string and starts at 1 when fragments follow; the
		// third argument is false only for a fixed size below 65536.
		if (trace)
		{
			if (moreFrags)
				fragNo++;
			coder.trace(new PerTracePrimitive(contentSize*bitsPerChar, fragNo, (sizelb!=sizeub) ||(sizeub >= 65536)));
		}

		while (contentSize > 0)
		 {
			if (bitsPerChar > 0) {
				writeKMChars(data, offset, contentSize, epa, bitsPerChar, useTable, stream);
			 }
			if (trace)
				coder.trace(new PerTraceContents(Debug.debugChars(data, offset, contentSize,
																  coder.traceLimit())));
			len -= contentSize;
			// The last fragment leaves the loop before offset advances, so offset still marks its
			// start for the final trace.
			if (!moreFrags) 
				break;
			offset += contentSize; 

			// Later determinants carry only the remaining length; if no further fragment is
			// reported and len is 0, contentSize becomes 0 and the loop exits.
			cnt += coder.encodeLengthDeterminant(len, 
												stream);

			moreFrags = coder.moreFragments();
			contentSize = moreFrags ? coder.fragmentLength() : len;
			if (trace)
			{
				fragNo++;
				coder.trace(new PerTracePrimitive(contentSize*bitsPerChar, fragNo, true));
			}
		 }

		// An empty string or an empty trailing fragment never reaches the in-loop trace, so its
		// empty contents record is emitted here.
		if (trace && (contentSize == 0))
			coder.trace(new PerTraceContents(Debug.debugChars(data, offset, contentSize,
															  coder.traceLimit())));
		return cnt + charCnt;
		} // encode

	/**
	 * Encodes value with no size bounds: no length is checked, alignment happens whenever
	 * character bits follow, and every primitive trace passes true as its third argument. The
	 * return value is built the same way as in the bounded form.
	 */
	public static int  encode(PerCoder coder, String value,
									 EPAInfo epa,
									 OutputBitStream  stream, boolean trace)

	throws EncodeFailedException, IOException
		{

		boolean aligned = coder.isAligned();
		short bitsPerChar = epa.minBits(aligned);
		boolean useTable = epa.useIndices(aligned);

		int offset = 0; //offset of the first char of the current fragment

		String str = value;
		int len = str.length();

		int cnt = 0;

		cnt += (coder.encodeLengthDeterminant(len,
												stream));
		boolean moreFrags = coder.moreFragments();

		int contentSize = (moreFrags ? coder.fragmentLength() : len);
		if (contentSize > 0 && bitsPerChar > 0)	{
			cnt += coder.align(stream);
		}
		int fragNo = 0;
		int charCnt = len*bitsPerChar;

		if (trace)
		{
			if (moreFrags)
				fragNo++;
			coder.trace(new PerTracePrimitive(contentSize*bitsPerChar, fragNo, true));
		}

		while (contentSize > 0)
		 {
			if (bitsPerChar > 0) {
				writeKMChars(str, offset, contentSize, epa, bitsPerChar, useTable, stream);
			 }
			if (trace)
				coder.trace(new PerTraceContents(Debug.debugChars(str, offset, contentSize,
																  coder.traceLimit())));
			len -= contentSize;
			if (!moreFrags) 
				break;
			offset += contentSize;

			cnt += coder.encodeLengthDeterminant(len, 
												stream);

			moreFrags = coder.moreFragments();
			contentSize = moreFrags ? coder.fragmentLength() : len;

			if (trace)
			{
				fragNo++;
				coder.trace(new PerTracePrimitive(contentSize*bitsPerChar, fragNo, true));
			}
		 }

		if (trace && (contentSize == 0))
			coder.trace(new PerTraceContents(Debug.debugChars(str, offset, contentSize,
															  coder.traceLimit())));
		return cnt + charCnt;
		} // encode

	/**
	 * Decodes a string of sizelb..sizeub characters, checking the upper bound before each fragment
	 * is read and the lower bound after the last.
	 */
	public static String decode(PerCoder coder, InputBitStream bstream,
								   int sizelb, int sizeub, EPAInfo epa,
								   boolean trace)
	throws DecodeFailedException, java.io.IOException
	{

		boolean aligned = coder.isAligned();
		short bitsPerChar = epa.minBits(aligned);
		boolean useTable = epa.useIndices(aligned);
		
		int leftToGet;	//number of character that can be fetched

		// Same rule as the encoder, so encoder and decoder call align under the same conditions.
		boolean alignChars = (
			(sizeub >= 65536) ||
					(((sizelb != sizeub) || 
					 ((sizeub*bitsPerChar) > 16)) &&
					((sizeub*bitsPerChar) >= 16)));
		
		int charsRead = 0; //total number of characters read
		
		int contentSize = coder.decodeLengthDeterminant(bstream,
														  sizelb, sizeub);
	   
		boolean multypleFrags = coder.moreFragments();
		leftToGet = contentSize;

		int fragNo = 0;
		if (trace)
		{
			if (multypleFrags)
				fragNo++;
			coder.trace(new PerTracePrimitive(contentSize*bitsPerChar, fragNo, (sizelb!=sizeub) ||(sizeub >= 65536)));
		}
		
		if (contentSize > 0 && bitsPerChar > 0 && alignChars) {
			coder.align(bstream);
		}
		// Sized to the first fragment; readKMChars is passed the buffer and the offset charsRead,
		// and its returned array is kept for later fragments.
		char[] value = new char[contentSize];
		 while (leftToGet > 0)
		 {
			// The running total is checked before reading, so with sizeub 10, 8 characters read
			// and 4 announced, decoding fails before those 4 are fetched.
			if ((charsRead+leftToGet) > sizeub)
				throw new DecoderException(ExceptionDescriptor._sizeConstraint,
										   null, "length = "+(charsRead+leftToGet));
			value = readKMChars(coder, bstream, leftToGet, epa, bitsPerChar,
									   useTable, value, charsRead);
			if (trace)
				coder.trace(new PerTraceContents(Debug.debugChars(value, charsRead, contentSize,
																  coder.traceLimit())));
			// Advancing by contentSize works because contentSize and leftToGet are both set from
			// the same determinant.
			charsRead += contentSize;
			if (!multypleFrags) break;	// this was the last fragment
			// The next determinant is decoded with the previous fragment's length as its second
			// argument.
			leftToGet = coder.decodeLengthDeterminant
				(bstream, 
				 leftToGet);
			multypleFrags = coder.moreFragments();
			contentSize = leftToGet;
			if (trace)
			{
				fragNo++;
				coder.trace(new PerTracePrimitive(contentSize*bitsPerChar, fragNo, true));
			}
		 }

		if (charsRead < sizelb)
			// all fragments were decoded - this is the final size
			throw new DecoderException(ExceptionDescriptor._sizeConstraint, null,
									   "length = "+charsRead);
		// A final determinant of 0 ends the loop untraced, so an empty contents record is emitted
		// here.
		if (trace && (contentSize == 0))
		coder.trace(new PerTraceContents(Debug.debugChars(value, charsRead, contentSize,
														  coder.traceLimit())));
		// Only the first charsRead characters are returned, leaving any unused buffer capacity
		// out.
		return new String(value, 0, charsRead);
	} // decode

	/**
	 * Decodes a string with only a lower bound: the first determinant is decoded with -1 in place
	 * of bounds, no upper limit is checked in the loop, and alignment happens whenever the first
	 * fragment holds character bits.
	 */
	public static String decode(PerCoder coder, InputBitStream bstream,
								   int sizelb, EPAInfo epa,
								   boolean trace)
	throws DecodeFailedException, java.io.IOException
		{

		boolean aligned = coder.isAligned();
		short bitsPerChar = epa.minBits(aligned);
		boolean useTable = epa.useIndices(aligned);

		
		int leftToGet;	//number of character that can be fetched

		int charsRead = 0; //total number of characters read

		int contentSize = coder.decodeLengthDeterminant(bstream,
														  -1);
	   
		boolean multypleFrags = coder.moreFragments();
		leftToGet = contentSize;

		int fragNo = 0;
		if (trace)
		{
			if (multypleFrags)
				fragNo++;
			coder.trace(new PerTracePrimitive(contentSize*bitsPerChar, fragNo, true));
		}
		if (contentSize > 0 && bitsPerChar > 0) {
			coder.align(bstream);
		}
		// Sized to the first fragment; the array returned by readKMChars replaces it after each
		// call.
		char[] value = new char[contentSize];
		 while (leftToGet > 0)
		 {
			value = readKMChars(coder, bstream, leftToGet, epa, bitsPerChar,
									   useTable, value, charsRead);
			if (trace)
				coder.trace(new PerTraceContents(Debug.debugChars(value, charsRead, contentSize,
																  coder.traceLimit())));
			charsRead += contentSize;
			if (!multypleFrags) break;	// this was the last fragment
			leftToGet = coder.decodeLengthDeterminant
				(bstream, 
				 leftToGet);
			multypleFrags = coder.moreFragments();
			contentSize = leftToGet;
			if (trace)
			{
				fragNo++;
				coder.trace(new PerTracePrimitive(contentSize*bitsPerChar, fragNo, true));
			}

					   
		 }

		if (charsRead < sizelb)
			// all fragments were decoded - this is the final size
			throw new DecoderException(ExceptionDescriptor._sizeConstraint, null,
									   "length = "+charsRead);

		if (trace && (contentSize == 0))
			coder.trace(new PerTraceContents(Debug.debugChars(value, charsRead, contentSize,
															  coder.traceLimit())));

		return new String(value, 0, charsRead);

	} // decode

}

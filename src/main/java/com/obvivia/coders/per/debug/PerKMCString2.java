/*
 * Encodes and decodes PER character strings with trace output, following the same fragment loop as
 * PerKMCString but formatting traced characters with Debug.debugWideChars. Each method reads
 * alignment, bits per character and the table flag from the EPAInfo, handles a length determinant,
 * then repeats write or read of a fragment followed by the next determinant while
 * coder.moreFragments() reports more. Length determinants are traced as PerTracePrimitive records
 * and fragment contents as PerTraceContents. The coder's fragment state must be queried straight
 * after each determinant call.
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
 *	A debugged version of the main PerKMCString2 class for per-based
 *	character strings of any kind that are unicode based.
 *	This static class provides methods for
 *	encoding and decoding the per versions of these types with traces
 */
public class PerKMCString2 extends com.obvivia.coders.per.PerKMCString2 {

	/**
	 *	Encodes a size-constrained string fragment by fragment, tracing
	 *	the length and contents of each fragment.
	 */
	public static int  encode(PerCoder coder, String value,
									int sizelb, int sizeub, EPAInfo epa,
									OutputBitStream  stream, boolean trace)
	throws EncodeFailedException, IOException
	{ 
		boolean aligned = coder.isAligned();
		short bitsPerChar = epa.minBits(aligned);
		boolean useTable = epa.useIndices(aligned);
		
		// Aligns for sizes reaching 65536, or when sizeub*bitsPerChar is at least 16 and the size
		// varies or the product passes 16; a fixed size of 1 at 16 bits gives exactly 16 and stays
		// unaligned, while a fixed size of 2 at 16 bits gives 32 and aligns.
		boolean alignChars = (
				(sizeub >= 65536) ||
					(((sizelb != sizeub) ||
					 ((sizeub*bitsPerChar) > 16)) &&
					((sizeub*bitsPerChar) >= 16)));
		
		String data = value;
		int offset = 0; //offset of the first char of the current fragment

		int len = data.length();
		// Rejects the length up front, before any determinant is written.
		if ((len < sizelb) || (len > sizeub))
			throw new EncoderException(ExceptionDescriptor._sizeConstraint, null,
									   "length = " + len);

		int cnt = 0;
		cnt += (coder.encodeLengthDeterminant(len, sizelb, sizeub, 
												stream));
		boolean moreFrags = coder.moreFragments();
	
		int contentSize = (moreFrags ? coder.fragmentLength() : len);
		if (contentSize > 0 && bitsPerChar > 0 && alignChars) {
			cnt += coder.align(stream);
		} 
		int fragNo = 0;
		// Captured before len is decremented; the return adds it to the determinant and alignment
		// counts, so 4 characters at 16 bits add 64.
		int charCnt = len*bitsPerChar;

		if (trace)
		{
			if (moreFrags)
				fragNo++;
			// Unfragmented strings are traced as fragment 0, fragmented ones from 1; the flag is
			// false only for a fixed size under 65536.
			coder.trace(new PerTracePrimitive(contentSize*bitsPerChar, fragNo, (sizelb !=sizeub) ||(sizeub >= 65536)));
		}

		while (contentSize > 0)
		 {
			if (bitsPerChar > 0) {
			 writeKMChars(data, offset, contentSize, epa, bitsPerChar, useTable, stream);
			 }
			 if (trace)
			 {
				 coder.trace(new PerTraceContents(Debug.debugWideChars(data, offset, contentSize,
																  coder.traceLimit())));
			 }
			// Breaking before offset moves keeps offset at the start of the last fragment for the
			// closing trace.
			len -= contentSize;
			if (!moreFrags) 
				break;
			offset += contentSize;

			// Follow-up determinants give the remaining length; a remainder of 0 with no further
			// fragment makes contentSize 0 and ends the loop.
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

		// Covers the empty string and an empty last fragment, whose contents the loop never
		// traced.
		if (trace && (contentSize == 0))
			coder.trace(new PerTraceContents(Debug.debugWideChars(data, offset, contentSize,
															  coder.traceLimit())));
		return cnt + charCnt;
	} // encode

	/**
	 * Unbounded encoding: no length check, alignment whenever character bits follow, and true as
	 * the third trace argument throughout; the return sums determinant and alignment counts with
	 * len*bitsPerChar.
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

		String data = value;
		int len = data.length();
		int cnt = 0;
		cnt += (coder.encodeLengthDeterminant(len,
												stream));
		boolean moreFrags = coder.moreFragments();

		int contentSize = (moreFrags ? coder.fragmentLength() : len);
		// Zero-length content or zero-bit characters skip alignment.
		if (contentSize > 0 && bitsPerChar > 0) {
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
			 writeKMChars(data, offset, contentSize, epa, bitsPerChar, useTable, stream);
			 }
			if (trace) {
				coder.trace(new PerTraceContents(Debug.debugWideChars(data, offset, contentSize,
															  coder.traceLimit())));
			}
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
			coder.trace(new PerTraceContents(Debug.debugWideChars(data, offset, contentSize,
															  coder.traceLimit())));
		return cnt + charCnt;
	} // encode


	/**
	 * Decodes a string bounded by sizelb..sizeub; the upper bound is tested before each fragment
	 * read and the lower bound once the last fragment is in.
	 */
	public static String decode(PerCoder coder, InputBitStream bstream,
									int sizelb, int sizeub, EPAInfo epa,
									boolean trace)
	throws DecodeFailedException, IOException
	{
		
		boolean aligned = coder.isAligned();
		short bitsPerChar = epa.minBits(aligned);
		boolean useTable = epa.useIndices(aligned);

		int leftToGet;	//number of character that can be fetched
		
		// Mirrors the encoder's rule so both sides agree on when align is called.
		boolean alignChars = (
				(sizeub >= 65536) ||
					(((sizelb != sizeub) || 
					 ((sizeub*bitsPerChar) > 16)) &&
					((sizeub*bitsPerChar) >= 16)));
		
		int charsRead = 0; //total number of characters read
		
		// The first determinant is read against both bounds; its value is the first fragment's
		// character count.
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
		// Holds the first fragment; readKMChars receives the buffer and the offset charsRead, and
		// the array it returns is used from then on.
		char[] value = new char[contentSize];
		 while (leftToGet > 0)
		 {
			// With sizeub 8, 6 characters read and 3 announced, 9 exceeds the bound and decoding
			// stops before reading them.
			if ((charsRead+leftToGet) > sizeub)
				throw new DecoderException(ExceptionDescriptor._sizeConstraint,
										   null, "length = "+(charsRead+leftToGet));
			
			// The returned array replaces value, so later fragments use whatever array readKMChars
			// hands back.
			value = readKMChars(coder, bstream, leftToGet, epa, bitsPerChar,
									   useTable, value, charsRead);
			if (trace)
				coder.trace(new PerTraceContents(Debug.debugWideChars(value, charsRead, contentSize,
																  coder.traceLimit())));
			
			// contentSize equals leftToGet here, since both come from the same determinant.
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

		// A short total can only be detected after the last fragment.
		if (charsRead < sizelb)
			// all fragments were decoded - this is the final size
			throw new DecoderException(ExceptionDescriptor._sizeConstraint, null,
									   "length = "+charsRead);

		if (trace && (contentSize == 0))
		coder.trace(new PerTraceContents(Debug.debugWideChars(value, charsRead, contentSize,
														  coder.traceLimit())));
		// Only the first charsRead characters are returned.
		return new String(value, 0, charsRead);
	} // decode

	
	/**
	 * Decodes with only a lower bound: the first determinant is read with -1, the loop has no
	 * upper-limit check, and alignment depends only on the first fragment holding character bits.
	 */
	public static String decode(PerCoder coder, InputBitStream bstream,
									int sizelb, EPAInfo epa,
									boolean trace)
	throws DecodeFailedException, IOException
	{
		
		boolean aligned = coder.isAligned();
		short bitsPerChar = epa.minBits(aligned);
		boolean useTable = epa.useIndices(aligned);

	
		int leftToGet;	//number of character that can be fetched

		int charsRead = 0; //total number of characters read
		
		// -1 is passed where the bounded form passes sizelb and sizeub.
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
		if (contentSize > 0 && bitsPerChar > 0)	{
			coder.align(bstream);
		}
		// Starts at the first fragment's size and is swapped for the array readKMChars returns on
		// each pass.
		char[] value = new char[contentSize];
		 while (leftToGet > 0)
		 {
			value = readKMChars(coder, bstream, leftToGet, epa, bitsPerChar,
									   useTable, value, charsRead);
			if (trace)
			{
				coder.trace(new PerTraceContents(Debug.debugWideChars(value, charsRead, contentSize,
																  coder.traceLimit())));
			}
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

		// Checked once all fragments are decoded, so a fragmented string is judged on its total.
		if (charsRead < sizelb)
			// all fragments were decoded - this is the final size
			throw new DecoderException(ExceptionDescriptor._sizeConstraint, null,
									   "length = "+charsRead);

		if (trace && (contentSize == 0))
			coder.trace(new PerTraceContents(Debug.debugWideChars(value, charsRead, contentSize,
															  coder.traceLimit())));
		return new String(value, 0, charsRead);
	} // decode

}

package com.obvivia.coders.ber;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractReal;
import com.obvivia.asn1.MixedReal;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.NRxReal;

import java.math.BigInteger;

/**
 * Implements the encoding and decoding rules for ASN.1 REAL values.
 */
public class BerReal {
	// Definition of bit masks and fields for control octets
	protected static final int cREAL_POS            = 0x80;
	/**
	 * cREAL_NEG is cREAL_POS with the sign bit 0x40 also set. The encoder adds the exponent-length
	 * field (0 or 1) to either value.
	 */
	protected static final int cREAL_NEG            = 0xC0;
	/**
	 * The four special values are each a complete one-octet contents. The decoder accepts them
	 * only when no octet follows.
	 */
	protected static final int cREAL_PLUS_INFINITY  = 0x40;
	protected static final int cREAL_MINUS_INFINITY = 0x41;
	protected static final int cREAL_NOT_A_NUMBER   = 0x42;
	protected static final int cREAL_MINUS_ZERO     = 0x43;
	/**
	 * Decimal control octets 1..3 select NR1..NR3. The encoder only ever emits NR3.
	 */
	protected static final int cDECIMAL_NR3         = 0x03;
	
	// Constants used for adjusting the exponent of fractions
	protected static final double cTWO54        = 18014398509481984.0;   // 2^54
	/**
	 * ldexp uses this pair to lift a subnormal into the normal range and then drop it back down.
	 */
	protected static final double cTWOM54       = 5.55111512312578270212E-17; // 2^-54

	/**
	 * Writes the appropriate BER/DER encoding for a REAL value.
	 */
	public static int encodeBinary_Def(final BerCoder coder, final AbstractReal realAbsData, final EncoderOutput out)
		throws EncoderException
	{
		// Contents are written back to front: mantissa, then exponent, then control octet. The
		// return value is the number of octets written.
		int expOctets = 0;
		int bytes = 0;
		int mantOctets = 0;
		int i;
		long exp;
		long ck, mant;
		long bits;
		final double realval = realAbsData.doubleValue();

		if (Double.isNaN(realval)) {
			out.write(cREAL_NOT_A_NUMBER);
			return 1;
		}
		else if (Double.doubleToLongBits(realval) == Double.doubleToLongBits(0.0)) {
			// +0.0 is encoded as empty contents. Comparing bit patterns keeps -0.0, which equals
			// 0.0 under ==, out of this branch.
			return 0;
		}
		else if (Double.doubleToLongBits(realval) == Double.doubleToLongBits(-0.0)) {
			out.write(cREAL_MINUS_ZERO);
			return 1;
		}
		else if (realval == Double.POSITIVE_INFINITY) {
			out.write(cREAL_PLUS_INFINITY);
			return 1;
		}
		else if (realval == Double.NEGATIVE_INFINITY) {
			out.write(cREAL_MINUS_INFINITY);
			return 1;
		}

		// sign(1), exp (11), mant (52)
		bits = Double.doubleToLongBits(realval);
		exp  = (bits & 0x7ff0000000000000L) >> (52);
		mant = bits & 0x000fffffffffffffL;

		if (exp > 0)
		{
			// NORMALIZED - Handle extended mantissa + implied leading '1'
			mant = mant | 0x0010000000000000L;
			// From here, value = mant * 2^exp. Example: 1.0 has field 1023 and fraction 0, giving
			// mant 2^52 and exp -52.
			exp = exp - 1023 - 52;
		}
		else
		{
			// DENORMALIZED
			if (mant == 0L)
				throw new EncoderException(ExceptionDescriptor._internal_error, null);

			// Subnormals use the fixed exponent -1022 and have no implied leading 1.
			exp = exp -1022 - 52;

			// No need to modify mantissa or add extra leading '1'
		}

		// strip off any trailing mantissa bytes with 0 and adjust exponent
		while ((mant & 0xFF) == 0)
		{
			// mant is non-zero here, because zero returned above and normal values have bit 52
			// set. Both stripping loops therefore end.
			mant = mant >> 8;
			exp += 8;
		}

		// strip off any bits from the right that are zero and adjust exponent
		while ((mant & 1) == 0)
		{
			// Continuing 1.0: six zero bytes leave 0x10 with exp -4, then four zero bits leave
			// mant 1 with exp 0.
			mant = mant >> 1;
			exp += 1;
		}

		// determine the number of octets needed to encode the exponent
		ck = (exp < 0) ? ~exp : exp;
		// ~exp maps -1..-128 onto 0..127, so one octet covers -128..127. Each further 8 bits needs
		// another octet. Examples: exp 200 gives i = 2; exp -52 gives i = 1.
		ck = ck >> 7;
		for (i = 1; ck != 0; i++) {
			ck = ck >> 8;
		}

		// determine the number of octets needed to encode the mantissa
		ck = mant;
		// Counts the mantissa octets; for 1.0 this is 1.
		mantOctets = 0;
		while (ck != 0)
		{
			ck = ck >> 8;
			mantOctets++;
		}

		bytes = coder.writeInt(out, (byte)mantOctets, mant);
		// exp stays within -1074..1023, so i is 1 or 2 and i - 1 fits the control octet's
		// exponent-length bits. In that octet, bits > 0 means the sign bit is clear. 1.0 encodes
		// as 0x80 0x00 0x01.
		expOctets = coder.writeInt(out, (byte)i, exp);
		
		// write the control octet
		out.write(((bits > 0) ? cREAL_POS : cREAL_NEG) + (i - 1));
		
		bytes = bytes + expOctets + 1;
		
		return (bytes);
	}
	
	/**
	 * Writes the appropriate BER/DER encoding for a REAL value.
	 */
	public static int encodeMixed_Def(final BerCoder coder, final AbstractReal realAbsData, final EncoderOutput out)
		throws EncoderException
	{
		// realAbsData must be a MixedReal, otherwise the cast throws ClassCastException.
		if (((MixedReal)realAbsData).isDecimal()) {
			return encodeDecimal_Def(realAbsData, out);
		}
		else {
			return encodeBinary_Def(coder, realAbsData, out);
		}
	}
	
	/**
	 * Writes the appropriate BER/DER encoding for a REAL value.
	 */
	public static int encodeDecimal_Def(final AbstractReal realAbsData, final EncoderOutput out)
		throws EncoderException
	{
		String canonWrite;
		
		if (realAbsData.isNaN()) {
			out.write(cREAL_NOT_A_NUMBER);
			return 1;
		}
		else if (realAbsData.isNegativeZero()) {
			out.write(cREAL_MINUS_ZERO);
			return 1;
		}
		else if (realAbsData.isPositiveInfinity()) {
			out.write(cREAL_PLUS_INFINITY);
			return 1;
		}
		else if (realAbsData.isNegativeInfinity()) {
			out.write(cREAL_MINUS_INFINITY);
			return 1;
		}
		
		// Reached only for finite values, since the special values were handled above.
		String raw_real = realAbsData.decimalValue();
		
		// Except for the case of 0, the string representation of the value must
		// be converted to "canonic form".  The canonic form is:
		//    [ 1-9 <digits> '.' 'E' ['+' | '-'] <exp> ]
		canonWrite = toCanonicNR3(raw_real);
		// null means toCanonicNR3 could not process the string.
		if (canonWrite == null) {
			throw new EncoderException(ExceptionDescriptor._inval_dec_real,
					null, raw_real);
		}
		else if (canonWrite.equals("0")) {
			// Zero is encoded as empty contents, with no control octet.
			return 0;
		}
		else {
			final int embeddedValueLength = canonWrite.length();
			
			// canonWrite needs to be reversed before being written
			for (int k = embeddedValueLength; --k >= 0; ) {
				out.write(canonWrite.charAt(k));
			}
			
			// Write the control octet; it adds one octet to the returned length.
			out.write(cDECIMAL_NR3);

			return embeddedValueLength + 1;
		}
	}
	
	// ***************************************************************************

	/*-----------------------------------------------------------------------------
	 | REAL
	 *----------------------------------------------------------------------------*/
	public static AbstractData decode(final BerCoder coder, final AbstractReal realAbsData, final DecoderInput dataInput_p)
                throws DecoderException
		{
		// A negative mLength marks indefinite length, which a primitive REAL cannot use.
		int len = dataInput_p.mLength;
		if (len >= 0)
			{
			if (len > 0)
				{
				// Save this value so we can examine the first (control) octet once
				// we've successfully read the value.
				int  savedControlOctet = 0;
				
				// Read the initial "control" octet, which controls encoding beyond
				// this byte
				int code = dataInput_p.read();
				
				// The control octet is kept so the one-octet case below can check for the special
				// values.
				savedControlOctet = code;
				--len;
				
				if (len > 0)
					{
					// Bit 0x80 set selects binary. Values 1..3 select decimal. 0x00 and the other
					// values below 0x80 are undefined.
					if ((code & cREAL_POS) != 0)
						{
						// We're dealing with binary encoding. Decode the octets of
						// this component (in a separate helper type) and set the value.
						double dblValue = decodeBinaryReal(coder, dataInput_p, len, code);
						realAbsData.setValue(dblValue);
						}
					else if (cDECIMAL_NR3 >= code && code > 0)
						{
						// We're dealing with decimal encoding.
						String decimalValue = decodeDecimalReal(coder, dataInput_p, len, code);
						realAbsData.setValue(decimalValue);
						}
					else if ((code == cREAL_PLUS_INFINITY)
							 || (code == cREAL_MINUS_INFINITY)
							 || (code == cREAL_NOT_A_NUMBER)
							 || (code == cREAL_MINUS_ZERO)) {
						// A special value followed by further octets is invalid.
						throw new DecoderException(ExceptionDescriptor._inval_enc, null);
					}
					else {
						throw new DecoderException(ExceptionDescriptor._undef_enc, null);
					}
					}
				else
					{
                    // Only the control octet was present.
                    if (savedControlOctet == cREAL_PLUS_INFINITY)
                        {
                        realAbsData.setValue(Double.POSITIVE_INFINITY);
                        }
                    else if (savedControlOctet == cREAL_MINUS_INFINITY)
                        {
                        realAbsData.setValue(Double.NEGATIVE_INFINITY);
						}
					else if (savedControlOctet == cREAL_NOT_A_NUMBER)
						{
                        realAbsData.setValue(Double.NaN);
						}
					else if (savedControlOctet == cREAL_MINUS_ZERO)
						{
						realAbsData.setValue(-0.0);
						}
                    else if ((savedControlOctet & cREAL_POS) != 0)
                        {
						throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                        }
                    else if (cDECIMAL_NR3 >= savedControlOctet &&
                             savedControlOctet > 0)
						{
						throw new DecoderException(ExceptionDescriptor._no_dec_dig, null);
						}
					else
						{
						throw new DecoderException(ExceptionDescriptor._undef_enc, null);
						}
					}
				}
			else
				{
				// Empty contents decode to +0.0.
				realAbsData.setValue(0.0);
				}
            }
		else
			{
			throw new DecoderException(ExceptionDescriptor._indef_len_prim, null);
			}

		return realAbsData;
		}

	protected static double decodeBinaryReal(final BerCoder coder, final DecoderInput dataInput_p,
			int valueLength, int firstOctet)
                throws DecoderException
		{
		// If we're at this point, the "real type" is binary; we continue to inspect
		// bits of this control octet to determine the remaining aspects of the
		// encoding.
		boolean positive    = !((firstOctet & 0x40) != 0);
		// base 0, 1 and 2 mean 2, 8 and 16; base 3 is rejected below. positive is true when bit
		// 0x40 is clear.
		int     base        = (firstOctet & 0x30) >> 4;
		int     scalingFct  = 0;
		// Values 0..2 mean 1..3 exponent octets. Value 3 means the next octet holds the length,
		// and that octet counts against valueLength.
		int     exponentLen = (firstOctet & 0x03);
		int     factor      = 0;
		int     len_unused;
		boolean sawRedundantOctet;
		int     k;
		double  realVal      = 0.0;

        if (exponentLen < 3)
            {
            exponentLen++;
            }
        else
            {
            exponentLen = dataInput_p.read();
            valueLength--;
            }

		// An exponent that fills the whole value leaves no mantissa octets, and the result is then
		// ±0.0.
		if (exponentLen > valueLength) {
			throw new DecoderException(ExceptionDescriptor._inval_enc, null);
		}
		else if (exponentLen == 0) {
			throw new DecoderException(ExceptionDescriptor._inval_enc, null);
		}

        int exponent = dataInput_p.read();
		// Get a copy of the length (in ocets) that is currently unused
		len_unused = valueLength - exponentLen;

		// Get the sign of the exponent
		boolean expNegative = (exponent & 0x80) != 0;

		// Sign-extend the first octet of the exponent
		if (expNegative) {
			// Example: 0xFE becomes -2.
			exponent = exponent - 256;
		}

		if (exponentLen > 1) {
			// sawRedundantOctet is set for each redundant leading octet, e.g. 0x00 0x05 or 0xFF 0x85.
			// exponentLen drops by one for each, so later checks count only significant octets.
			sawRedundantOctet = false;

			// Skip leading octets of the exponent that are redundant, i.e. whose
			// value still fits in one octet after the next octet is added
			for (exponent = (exponent << 8) + dataInput_p.read();
					exponentLen - 1 > 0 && -128 <= exponent && exponent < 128;
					exponent = (exponent << 8) + dataInput_p.read()) {
				sawRedundantOctet = true;
				if (--exponentLen == 1) {
					break;
				}
			}

			// If relaxed decoding is not enabled, the exponent must not be
			// padded with redundant leading octets
			if (!coder.relaxedDecodingEnabled() && sawRedundantOctet) {
				throw new DecoderException(ExceptionDescriptor._exp_long_nec, null);
			}

			// Read the remaining octets of the exponent
			for (k = 2; k < exponentLen; k++) {
				// Starts at 2 because two octets are already combined in exponent.
				exponent = (exponent << 8) + dataInput_p.read();
			}
		}

		// Cases fall through. Bases 8 and 16 set factor 3 or 4 to convert the exponent to base 2
		// (16^e = 2^(4e)), then share the base-2 length check.
		switch (base) {
			case 1:
			// base 8 or 16: the exponent is multiplied by 3 or 4
			case 2:  factor = base + 2;
			case 0: {
				// More than four significant octets cannot fit in an int.
				if (exponentLen > 4) {
					throw new DecoderException(ExceptionDescriptor._exp_too_long, null);
				}
				else if (factor != 0) {
					// If the shift round trip changes the value, bits were lost off the top.
					if (((exponent << factor) >> factor) != exponent) {
						throw new DecoderException(ExceptionDescriptor._exp_too_long, null);
					}

					exponent = exponent * factor;
				}
				break;
			}

			case 3: {
				throw new DecoderException(ExceptionDescriptor._undef_enc, null);
			}
		}

		//--------------------------------------------------------
		// Check the scaling factor now
		//--------------------------------------------------------
		scalingFct = (firstOctet & 0x0C) >> 2;
		// The scaling factor F (bits 0x0C) multiplies the mantissa by 2^F, so it adds to the
		// binary exponent. Example: base 16, exponent 2 and F 1 give 2^9.
		exponent += scalingFct;

		// Read any remaining value (mantissa) into the Java real value
		while (len_unused > 0) {
			// The mantissa is accumulated as a double, so more than 53 significant bits are
			// rounded.
			realVal = realVal * 256.0 + dataInput_p.read();
			len_unused--;
		}

		// In all cases, use the "ldexp" function to move the binary point
		// to the left or right as indicated by the exponent.
		realVal = ldexp(realVal, exponent);

		if (!positive)
			{
			realVal = -realVal;
			}

		return realVal;
		}

	protected static String decodeDecimalReal(final BerCoder coder, final DecoderInput dataInput_p,
								int len, int header)
                throws DecoderException
		{
		// Each content octet becomes one char.
		StringBuilder realNrx_sb = new StringBuilder(len);
		
		for (int jj = 0; jj < len; jj++) {
			realNrx_sb.append((char)dataInput_p.read());
		}
		
		String realNrx_String = realNrx_sb.toString();
		
		NRxReal realNrx = new NRxReal(realNrx_String);
		
		if (!realNrx.hasDigits()) {
			throw new DecoderException(ExceptionDescriptor._no_dec_dig, null);
			}
		
		// Zero must be sent as empty contents, so an explicit decimal zero is rejected.
		if (realNrx.isZero()) {
			throw new DecoderException(ExceptionDescriptor._real_long_zero, null);
			}
		
		int fmt = realNrx.getFormat();
		
		if (fmt == NRxReal.cNR3 && !realNrx.hasExpDigits()) {
			throw new DecoderException(ExceptionDescriptor._no_exp_dig, null);
			}
		
		// The caller passes only headers 1..3, so the switch covers every mismatch.
		if (header != fmt) {
			switch (header) {
				case NRxReal.cNR1:
					throw new DecoderException(ExceptionDescriptor._inval_nr1, null);
				case NRxReal.cNR2:
					throw new DecoderException(ExceptionDescriptor._inval_nr2, null);
				case NRxReal.cNR3:
					throw new DecoderException(ExceptionDescriptor._inval_nr3, null);
			}
		}
		
		if (realNrx.hasDecimalMark()) {
			int markPos = realNrx.getDecimalMarkPosition();
			
			// A comma decimal mark is rewritten, so the returned string always uses '.'.
			if (realNrx_sb.charAt(markPos) == ',') {
				realNrx_sb.setCharAt(markPos, '.');
			}
		}
		
		return realNrx_sb.toString();
	}

	/**
	 * Multiplies realVal by 2^scalingFactor by editing the exponent field. Example: ldexp(3.0, 4)
	 * raises the field from 1024 to 1028, giving 48.0. Zero and infinities return unchanged.
	 */
	protected static double ldexp(double realVal, int scalingFactor)
		throws DecoderException
	{
        long  exponent;
        long  mant;
        long  bits;


        if (Double.isInfinite(realVal) || realVal == 0.0)
            return realVal;

		// sign(1), exponent (11), mantissa (52)
		bits = Double.doubleToLongBits(realVal);
		exponent  = (bits & 0x7ff0000000000000L) >> (52);
		mant      = bits & 0x000fffffffffffffL;

        if (exponent == 0)
            {
            // DENORMALIZED
            if (mant == 0)
                return realVal;

			// Scales the subnormal into the normal range and keeps the field minus 54, so the true
			// exponent is unchanged.
			realVal *= cTWO54;

			bits = Double.doubleToLongBits(realVal);
			exponent = ((bits & 0x7ff0000000000000L) >> 52) - 54;
            }

		// If we reach this point, the value is "normalized"; handle overflow or
		// underflow conditions
		if (exponent == 0x7FF)
			{
			// Infinities returned earlier, so an all-ones field here can only be NaN.
			throw new DecoderException(ExceptionDescriptor._real_too_large, null);
			}
		else
			{
			exponent = exponent + scalingFactor;

			if (exponent > 0x7FE)
				{
				// 0x7FE is the largest field of a finite double.
				throw new DecoderException(ExceptionDescriptor._real_too_large, null);
				}
			else if (exponent > 0)
				{
                bits &= 0x800fffffffffffffL;
                bits |= exponent << 52;
				realVal = Double.longBitsToDouble(bits);
				}
			else if (exponent <= -54)
				{
				// A field at or below -54 lies beyond the subnormal range.
				throw new DecoderException(ExceptionDescriptor._real_too_large, null);
				}
			else
				{
				// This is a "denormalized" value; necessitate some degree of rounding
                exponent += 54;
				// Builds the value with the field raised by 54, then multiplies by 2^-54 so the
				// hardware rounds it into a subnormal.
				bits &= 0x800fffffffffffffL;
				bits |= (exponent << 52);
                realVal = Double.longBitsToDouble(bits);
				realVal *= cTWOM54;
				}
			}

        return realVal;
	}
	
	/**
	 * Returns the NR3 string, "0" for zero, or null if any exception occurs.
	 */
	static String toCanonicNR3(String realVal)
		{
		String  exponentVal;
		String  returnVal;
		int     scale;
		
		try
			{
			NRxReal realNrx = new NRxReal(realVal);
			
			if (realNrx.isZero())
				return "0";
			
			realNrx.normalize();
			
			returnVal = realNrx.getMantissa() + ".E";
			
			scale = realNrx.getScale();
			exponentVal = realNrx.getExponent();
			
			if (scale != 0)
				{
				// Short exponents fit in a long; longer ones are handled as
				// big integers.
				if (exponentVal.length() < 9)
					{
					// Fewer than 9 characters cannot overflow a long, even after subtracting an
					// int scale.
					long lval = Long.parseLong(exponentVal);
						
					lval -= scale;
					exponentVal = Long.toString(lval);
					}
				else
					{
					BigInteger bExponent = new BigInteger(exponentVal);
					BigInteger bScale;
					
					bScale = new BigInteger(Integer.toString(-scale));
					bScale = bExponent.add(bScale);
					
					exponentVal = bScale.toString();
					}
				}
			
			if (exponentVal.equals("0"))
				{
				// A zero exponent is written as "+0"
				returnVal += "+0";
				}
			else
				{
				returnVal += exponentVal;
				}
			
			return returnVal;
			}
		catch (Exception ex)
			{
			return null;
			}
		}
}

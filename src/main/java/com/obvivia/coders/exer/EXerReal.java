package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractReal;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XTags;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * EXerReal is the abstract super class of the EXer coder classes used to store
 * the encoding/decoding XER methods for the ASN.1 REAL of different
 * implementations.
 */
abstract class EXerReal extends EXerPrimitive {

    /**
     * Indices into cSpecialValues and cSpecialModifiedValues; the order is relied on. INF, -INF
     * and NaN come before cNEGATIVE_ZERO, and the encoder compares against it. cNOT_SPECIAL equals
     * the array length, so a search loop that runs to it found no match.
     */
    protected static final int cPLUS_INF = 0;
    protected static final int cMINUS_INF = 1;
    protected static final int cNAN = 2;
    protected static final int cNEGATIVE_ZERO = 3;
    protected static final int cZERO = 4;
    protected static final int cNOT_SPECIAL = 5;

    /* For encoding */
    protected static String[] cSpecialValues = { 
	"PLUS-INFINITY",
	"MINUS-INFINITY",
	"NOT-A-NUMBER",
	"-0",
	"0"
    };

    /**
     * Parallel to cSpecialValues, indexed by the same constants; used when modified encodings
     * apply.
     */
    protected static String[] cSpecialModifiedValues = { 
	"INF",
	"-INF",
	"NaN",
	"-0",
	"0"
    };

    /**
     * return the special value (cPLUS_INF through cNOT_SPECIAL) that rView
     * represents.
     */
    protected abstract int detectSpecialValue( AbstractReal rView );

    /**
     * checkReal validate that s conforms to the REAL encoding rules. If not, it
     * throws NumberFormatException
     */
    protected void checkReal(
	String s, 
	boolean isDecimal,
	boolean acceptAll)
	throws NumberFormatException
    {
	// Rejected before charAt(0), which would fail on an empty string.
	if ((s == null) || (s.equals("")))
	{
	    throw new NumberFormatException
		("REAL does not have any value with an \"empty\" encoding");
	}

	int         pos = 0;
	int         len = s.length();
	char        c = s.charAt(pos);
	char        t;

	/* Let's see if there is a sign */
	if ((acceptAll && (c == '+')) || (c == '-'))
	{
	    pos++;
	}

	/* Skip all integer part digits */
	while (pos < len)
	{
	    c = s.charAt(pos);

	    if ((c < '0') || (c > '9'))
	    {
		// On break, c keeps the character that ended the integer part, which selects the next
		// step.
		if ((c != '.') && (c != 'e') && (c != 'E'))
		{
		    throw new NumberFormatException
			("Unexpected character in a REAL: "+c);
		}

		break;
	    }

	    pos++;
	}

	/* If there was no differentiator we may have to end here */
	if (pos >= len)
	{
	    return;
	}

	/* Next let's see if there is a decimal part */
	if (c == '.')
	{
	    pos++;

	    /* Skip all decimal part digits */
	    while (pos < len)
	    {
		c = s.charAt(pos);

		if ((c < '0') || (c > '9'))
		{
		    if ((c != 'e') && (c != 'E'))
		    {
			throw new NumberFormatException
			    ("Unexpected character in a the decimal part of a REAL: "+c);
		    }

		    break;
		}

		pos++;
	    }

	    /* If there was no following exponent we are done */
	    if (pos >= len)
	    {
		return;
	    }
	}

	/* If there are character(s) left they must be the exponent part */
	if (isDecimal)
	{
	    throw new NumberFormatException
		("Exponent part is not allowed for [DECIMAL] REAL");
	}

	/* Skip the exponent indicator */
	pos++;

	// The exponent sign is optional: "2e-3", "2e+3" and "2e3" get this far, while "2e" or "2e-"
	// throws next.
	if (pos < len)
	{
	    t = s.charAt(pos);

	    if ((t == '+') || (t == '-'))
	    {
		pos++;
	    }
	}

	/* The exponent must have at least one digit */
	if (pos >= len)
	{
	    throw new NumberFormatException
		("Invalid  REAL: no digits in exponent");
	}

	/* Skip the first exponent character */
	c = s.charAt(pos);

	if ((c < '0') || (c > '9'))
	{
	    throw new NumberFormatException
		("Unexpected character in the exponent part of a REAL: "+c);
	}

	pos++;

	/* Now let's see that what is left are digits */

	while (pos < len)
	{
	    c = s.charAt(pos);

	    if ((c < '0') || (c > '9'))
	    {
		throw new NumberFormatException
		    ("Unexpected character in the exponent part of a REAL: "+c);
	    }

	    pos++;
	}
    }

    /**
     * decode parses the XER input and sets the value of the
     * AbstractData object to its appropriate value.
     * 
     * @param decoder
     *            Decoder which is calling the method.
     * @param rData
     *            abstract data object to contain the REAL value
     * @param rInfo
     *            description of the type of the value to decode.
     * @param reader
     *            reader to take the XER input from
     */
    protected AbstractData decode(EXerCoder decoder,
				  AbstractData rData,
				  TypeInfo rInfo,
				  EXerReader reader)
	throws DecoderException
    {
	AbstractReal   rValue = (AbstractReal) rData;
	String      tokenValue =  null;

	XTags xerInstructions = decoder.getXERInstructions(rInfo);

	boolean isModified  = (xerInstructions != null)
	    && xerInstructions.isModifiedEncodings();

	int cValCode = cNOT_SPECIAL;

	try {
	    // isModified implies xerInstructions is non-null, so this branch can dereference it at
	    // line 225.
	    if (isModified || ((xerInstructions != null) &&
			       xerInstructions.isText()))
	    {
		/* [DECIMAL] was specified? */
		boolean mustBeDecimal;

		/* Stick to strict rules by default */
		int tokenFlags = 81;

		if (decoder.isInList())
		{
		    // The same 0x80 bit is added in both branches whenever the value sits inside a list.
		    tokenFlags |= 0x80;
		}

		mustBeDecimal = xerInstructions.isDecimal();

		/* Get next token to decode */
		int token = decoder.nextToken(reader, tokenFlags);

		if (token != 7)
		{
		    /* Cannot be a REAL, a special REAL is expected */
		    throw new DecoderException
			(ExceptionDescriptor._xml_item_mismatch, null, "REAL");
		}

		/* Now we still need to find out what is the token value */

		tokenValue = decoder.getStringToken();

		/* Let's check if it can be a special value */

		if (!mustBeDecimal)
		{
		    /* It should be a REAL but there are various cases */

		    for (cValCode = cPLUS_INF ; cValCode < cNOT_SPECIAL ;
			 cValCode++)
		    {
			if (tokenValue.equals(cSpecialModifiedValues[cValCode]))
			{
			    /* That was a special value */
			    break;
			}
		    }
		}

		/* Just double check that it is not -0 */
		if (cValCode == cNOT_SPECIAL)
		{
		    // Only the exact token "-0" yields negative zero; "-0.0" is decoded as plain zero.
		    if (tokenValue.equals("-0.0"))
		    {
			/* Redirect it to "0" */
			tokenValue = "0";
		    }

		    /* It should be a standard REAL "XDotInt" token value. */
		    checkReal(tokenValue, mustBeDecimal, isModified);
		}
	    }
	    else
	    {
		/* By default XER requires the empty element encoding */

		int tokenFlags = 89;
		if (decoder.isInList())
		{
		    tokenFlags |= 0x80;
		}

		/* Get next token to decode */
		int token = decoder.nextToken(reader, tokenFlags);

		if (token == 9)
		{
		    ETokenizer.Tag  tag = decoder.getTagToken();

		    /* Real special values are know empty type and a limited
		     * set of tag names without a namepsace nor a specific
		     * prefix
		     */
		    if ((tag.getNamespace() != null))
		    {
			throw new DecoderException
			    (ExceptionDescriptor._xml_item_mismatch,
			     null,
			     "REAL");
		    }

		    tokenValue = tag.getLocalName();

		    for (cValCode = cPLUS_INF ; cValCode <= cNAN ; cValCode++)
		    {
			if (tokenValue.equals(cSpecialValues[cValCode]))
			{
			    /* That was a special value */
			    break;
			}
		    }

		    if (cValCode > cNAN)
		    {
			/* Not a special value */
			throw new DecoderException
			    (ExceptionDescriptor._xml_item_mismatch,
			     null,
			     "REAL");
		    }
		}
		else if ((token == 6) || (token == 7))
		{
		    tokenValue = decoder.getStringToken();

		    /* Let's see if the special value is -0 or 0 */
		    for (cValCode = cNEGATIVE_ZERO ;
			 cValCode <= cZERO ;
			 cValCode++)
		    {
			if (tokenValue.equals(cSpecialValues[cValCode]))
			{
			    break;
			}
		    }

		    if (cValCode == cNOT_SPECIAL)
		    {
			/* Just double check that it is not -0 */
			if (tokenValue.equals("-0.0"))
			{
			    /* Redirect it to "0" */
			    tokenValue = "0";
			}

			/* It should be a standard REAL "XDotInt" token value. */
			checkReal(tokenValue, false, isModified);
		    }
		}
		else
		{
		    /* Cannot be a REAL, a special REAL is expected */
		    throw new DecoderException
			(ExceptionDescriptor._xml_item_mismatch, null, "REAL");
		}
	    }

	    // cZERO and cNOT_SPECIAL fall through to the string setter with the token text.
	    switch (cValCode)
	    {
	    case cPLUS_INF:
		rValue.setValue(Double.POSITIVE_INFINITY);
		return(rValue);

	    case cMINUS_INF:
		rValue.setValue(Double.NEGATIVE_INFINITY);
		return(rValue);

	    case cNAN:
		rValue.setValue(Double.NaN);
		return(rValue);

	    case cNEGATIVE_ZERO:
		tokenValue = "-0.0";
		break;
	    }

	    rValue.setValue(tokenValue);
	    return (AbstractData) rValue;
	}
	catch (IOException e)
	{
	    throw DecoderException.wrapException(e);
	}
	catch (NumberFormatException e)
	{
	    // A checkReal failure is reported as an item mismatch, not as a number error.
	    throw new DecoderException
		(ExceptionDescriptor._xml_item_mismatch, null, "REAL");
	}
    }

    /**
     * encode writes the REAL value of the AbstractData object using the given
     * encoder.
     * 
     * @param encoder
     *            <tt>EXerCoder</tt> which is calling this method
     * @param rData
     *            <tt>Object</tt> that contains the data
     * @param rInfo
     *            description of the type of the value to encode.
     * @param writer
     *            Writer to write the encoding
     */
    protected void encode(EXerCoder encoder, AbstractData rData,
	TypeInfo rInfo, EXerWriter writer)
	throws EncoderException
    {
	try {
	    AbstractReal   rValue = (AbstractReal) rData;
	    String      valToEncode = null;
	    int         valCode =  detectSpecialValue(rValue);
	    boolean     fourceDecimal = false;

	    /* Was [DECIMAL] modifier specified */
	    XTags xerInstructions = encoder.getXERInstructions(rInfo);

	    boolean isModified = (xerInstructions != null)
		&& xerInstructions.isModifiedEncodings();

	    if ((xerInstructions != null) && xerInstructions.isDecimal())
	    {
		/* Yes it was, so the value must have a decimal
		 * representation.
		 */
		if (valCode < cNEGATIVE_ZERO) {
		    /* There are no decimal encoding for INF and NAN */
		    throw new EncoderException
			(ExceptionDescriptor._xml_inf_nan_decimal, null);
		}

		// After the check above, only cNEGATIVE_ZERO is still below cZERO.
		if (valCode < cZERO) {
		    /* There are no decimal encoding for -0 */
		    throw new EncoderException
			(ExceptionDescriptor._xml_neg_zero_decimal, null);
		}

		fourceDecimal = true;
	    }

	    /* Get the text form of the value */
	    if (valCode != cNOT_SPECIAL)
	    {
		if (isModified) {
		    valToEncode = cSpecialModifiedValues[valCode];
		}
		else {
		    valToEncode = cSpecialValues[valCode];
		}

	    } else {
		valToEncode = rValue.decimalValue();
	    }

	    if (encoder.tracingEnabled())
	    {
		// The trace shows the text before makeDecimal rewrites it.
		encoder.trace(new EXerTraceContents(valToEncode));
	    }

	    if (fourceDecimal) {
		// if DECIMAL modifier, make sure value is valid
		try {
		    valToEncode = makeDecimal(valToEncode);
		} 
		catch(NumberFormatException nfe){
		    // Raised when the text is not a valid BigDecimal literal.
		    throw new EncoderException(ExceptionDescriptor._inval_dec_real, valToEncode);
		}
	    }

	    // Without modified encodings, INF, -INF and NaN become empty elements named after the
	    // value. -0, 0 and ordinary values are always written as character text.
	    if (isModified || (valCode >= cNEGATIVE_ZERO))
	    {
		writer.characters(valToEncode);
	    }
	    else
	    {
		/* Do an empty element */
		writer.emptyElement(valToEncode, null);
	    }
	}
	catch(Exception e)
	{
	    // Every exception, including the EncoderExceptions thrown above, goes through
	    // wrapException.
	    throw EncoderException.wrapException(e);
	}
    }
    
    protected String makeDecimal(String valToEncode) {
	return new BigDecimal(valToEncode).toPlainString();
    }

}

/*
 * Decodes an ASN.1 REAL from JSON, given either as a bare JSON number or as an object with "base",
 * "value" and "specialValue" properties. The format from RealInfo sets a default base, and a
 * "base" property overrides it. In the object form, a zero baseFromCoder is then replaced by that
 * base; a bare number keeps baseFromCoder exactly as passed in. Base 2 stores a double, and any
 * other base stores the decimal text. Special values map to double or DecimalReal constants in the
 * same way.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractReal;
import com.obvivia.asn1.DecimalReal;
import com.obvivia.coders.DecoderException;
import com.obvivia.metadata.RealInfo;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.math.BigDecimal;

abstract class JsonReal extends JsonPrimitive {

	protected JsonReal()
	{
		super();
	}
	
	/**
	 * Fills dest, which must be an AbstractReal, and returns it. A non-zero baseFromCoder decides
	 * how the value is stored, and any bad property, base, value or combination of these raises
	 * DecoderException.
	 */
	public AbstractData decodeReal(
		JsonCoder	coder,
		AbstractData dest, 
		TypeInfo	info, 
		JsonReader	reader,
		int baseFromCoder
	) throws DecoderException, IOException {
		AbstractReal value;
		Token token;
		String strValue = null, strBase = null, strSpecialValue = null;
		String property;
		// Format 0 keeps base 10, so for example format 3 gives base 2 and format 7 gives base 10.
		int base = 10;
		int format;
		RealInfo realInfo;
		
		value = (AbstractReal)dest;
		token = reader.nextToken(true);

		realInfo = (RealInfo)info;
		format = realInfo.getFormat();

		// formats 5 and above are decimal, other non-zero formats are binary
		if (format >= 5)
			base = 10;
		else if (format > 0)
			base = 2;

		// For a bare number, base is used only in the trace; storage depends on baseFromCoder
		// alone.
		if (token == Token.NUMBER)
			strValue = reader.readJsonNumber();
		else if (token == Token.BEGIN_OBJECT) {
			// Properties may come in any order; a repeated property overwrites the earlier one.
			for (;;) {
				property = coder.nextProperty (reader);
				if (property.equals("base")) {
					strBase = coder.jsonNumber(reader);
					try {
						// For example, "base": 2 gives 2, while text such as "2.5" throws
						// NumberFormatException, reported as _json_invalid_real.
						base = Integer.parseInt (strBase);
					}
					catch (NumberFormatException e) {
						throw new DecoderException (ExceptionDescriptor._json_invalid_real,
								null, e.toString());
					}
				}
				else if (property.equals("value"))
					strValue = coder.jsonNumber(reader);
				else if (property.equals("specialValue"))
					strSpecialValue = coder.decodeString(reader);
				else
					throw new DecoderException (ExceptionDescriptor._json_invalid_real,
							String.format(": the '%1$s' property is unknown", property));
				if (!coder.hasMoreProperties(reader, false))
					break;
			}
			// without a base from the coder, use the decoded or format-implied one
			if (baseFromCoder == 0)
				baseFromCoder = base;
			// The special-value form must carry neither "value" nor "base", and it returns early
			// without any numeric parsing.
			if (strValue == null) {
				if (strSpecialValue == null)
					throw new DecoderException (ExceptionDescriptor._json_invalid_real,
							": neither 'value' nor 'specialValue' property is specified");
				if (strBase != null)
					throw new DecoderException (ExceptionDescriptor._json_invalid_real,
							": both 'base' and 'specialValue' properties are specified");
				if (strSpecialValue.equals("INF")) {
					// Only base 2 yields IEEE doubles; every other base, 10 included, uses the
					// DecimalReal constants.
					if (baseFromCoder == 2)
						value.setValue (Double.POSITIVE_INFINITY);
					else
						value.setValue (DecimalReal._PLUS_INFINITY);
				}
				else if (strSpecialValue.equals("-INF")) {
					if (baseFromCoder == 2)
						value.setValue (Double.NEGATIVE_INFINITY);
					else
						value.setValue (DecimalReal._MINUS_INFINITY);
				}
				else if (strSpecialValue.equals("-0") || strSpecialValue.equals("-0.0")) {
					// In decimal form, negative zero is kept as the text "-0.0" so that its sign
					// survives.
					if (baseFromCoder == 2)
						value.setValue (-0.0);
					else
						value.setValue ("-0.0");
				}
				else if (strSpecialValue.equals("NaN")) {
					if (baseFromCoder == 2)
						value.setValue (Double.NaN);
					else
						value.setValue (DecimalReal._NOT_A_NUMBER);
				}
				else
					throw new DecoderException (ExceptionDescriptor._json_invalid_real,
							String.format(": unknown specialValue '%1$s'", strSpecialValue));
				if (coder.tracingEnabled()) {
					coder.trace(new JsonTraceContentInfo("object, specialValue"));
					coder.trace(new JsonTraceContents(strSpecialValue));
				}
				return value;
			}
			// Reached only when "value" was given, so a "specialValue" alongside it is a conflict.
			if (strSpecialValue != null)
				throw new DecoderException (ExceptionDescriptor._json_invalid_real,
						": both 'value' and 'specialValue' properties are specified");
		}
		else
			throw new DecoderException (ExceptionDescriptor._json_unexpected_token,
					(String.format (": expected '%1$s' or '%2$s', got '%3$s'",
							Token.NUMBER, Token.BEGIN_OBJECT, token)));
		try {
			// For example, "1.5e3" becomes 1500.0 in base 2. Otherwise a BigDecimal is built only
			// so that malformed text throws, and the original text is stored unchanged.
			if (baseFromCoder == 2)
				value.setValue (Double.parseDouble(strValue));
			else {
				// validates the decimal number
				new BigDecimal (strValue);
				value.setValue (strValue);
			}
		}
		catch (NumberFormatException e) {
			throw new DecoderException (ExceptionDescriptor._json_invalid_real,
					null, e.toString());
		}
		if (coder.tracingEnabled()) {
			// The trace prints base, not baseFromCoder, and marks it "(not encoded)" when no
			// "base" property was read.
			coder.trace(new JsonTraceContentInfo(String.format("%s, base = %d%s",
					token == Token.NUMBER ? "number" : "object", base,
						strBase == null ? " (not encoded)" : "")));
			coder.trace(new JsonTraceContents(strValue));
		}
		return value;
	}

}

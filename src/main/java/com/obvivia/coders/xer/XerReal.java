/*
 * Shared base for XER handling of REAL values; encoding is left to subclasses. Decode accepts
 * either an element naming a special value or character data holding the number. toCanonicXER
 * gives subclasses a canonical text form: one digit before the point, then E and a decimal
 * exponent.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractReal;
import com.obvivia.coders.DecoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.NRxReal;

import java.io.IOException;
import java.math.BigInteger;

abstract class XerReal extends XerPrimitive
{
    protected XerReal () { }

    public AbstractData decode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, 
         XerReader in)
        throws DecoderException, IOException
    {
        AbstractReal aReal = (AbstractReal) refData;

        String name;

        int token = coder.nextToken(in);

        // token 4: element name, token 8: character data
        if (token == 4)
        {
            name = coder.getName();

            // Only these three element names are accepted; any other name fails with
            // _xml_item_mismatch naming REAL.
            if (name.equals("PLUS-INFINITY"))
            {
                aReal.setValue(Double.POSITIVE_INFINITY);
            }
            else if (name.equals("MINUS-INFINITY"))
            {
                aReal.setValue(Double.NEGATIVE_INFINITY);
            }
            else if (name.equals("NOT-A-NUMBER"))
            {
                aReal.setValue(Double.NaN);
            }
            else
            {
                throw new DecoderException(ExceptionDescriptor._xml_item_mismatch, 
                                           null, "REAL");
            }
        }
        else if (token == 8)
        {
            name = coder.getString(in, coder.getCharValue());

            // Only the exact text "-0" is rewritten before setValue, and the trace then shows the
            // rewritten text.
            if (name.equals("-0"))
                name = "-0.0";
            aReal.setValue(name);
        }
        else
        {
            throw new DecoderException(ExceptionDescriptor._xml_item_mismatch, 
                                       null, "REAL");
        }

        if (coder.tracingEnabled())
            coder.trace(new XerTraceContents (name));

        return aReal;
    }

    /**
     * Zero returns "0", and any exception during parsing or arithmetic makes the method return
     * null instead of throwing.
     */
    protected String toCanonicXER(String s) 
    {
        try {
            NRxReal nrxReal = new NRxReal(s);

            if (nrxReal.isZero())
                return "0";

            nrxReal.normalize();

            String mantissa = nrxReal.getMantissa();
            int scale = nrxReal.getScale();
            String exponent = nrxReal.getExponent();

            StringBuffer mantissaBuffer = new StringBuffer(mantissa.length() + 2);
            // Example: mantissa "12345", scale 2, exponent "0" becomes "1.2345". Scale becomes 2 -
            // 4 = -2, and the exponent below becomes 0 - (-2) = 2, giving "1.2345E2".
            if (mantissa.length() > 1) {
                mantissaBuffer.append(mantissa.substring(0,1));
                mantissaBuffer.append(".");
                mantissaBuffer.append(mantissa.substring(1,mantissa.length()));
                scale = scale - (mantissa.length() - 1);
            } else {
                // A one-digit mantissa such as "5" becomes "5.0" and leaves the scale unchanged.
                mantissaBuffer.append(mantissa);
                mantissaBuffer.append(".0");
            }

            if (scale != 0) {
                // Exponent strings shorter than 9 characters fit in long arithmetic; longer ones
                // use BigInteger, where adding -scale equals subtracting scale.
                if (exponent.length() < 9) {
                    long eValue = Long.parseLong(exponent) - scale;
                    exponent = Long.toString(eValue);
                } else {
                    BigInteger e = new BigInteger(exponent);
                    BigInteger sc = new BigInteger(Integer.toString(-scale));
                    e = e.add(sc);
                    exponent = e.toString();
                }
            }

            String res = mantissaBuffer.toString() + "E" + exponent;
            return res;
        } catch (Exception exc) {
            return null;
        }
    }

}

/*
 * Encodes an open type value with BER, preferring bytes it already holds. A non-empty stored
 * encoding is written out as is; otherwise a decoded value is encoded through its own BER encode
 * method, but only when the coder's automatic encode/decode option is set. Every other case fails
 * with an EncoderException, and the result is the count returned by the write or encode call.
 */
package com.obvivia.coders.ber;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.EncoderException;
import com.obvivia.util.ExceptionDescriptor;

public class BerOpenType
{

    public static int encode(BerCoder coder, OpenType type, EncoderOutput output)
        throws EncoderException
    {
        byte[] encValue = type.getEncodedValue();
        if ((encValue != null) && (encValue.length != 0))
        {
            return output.write(encValue);
        }
        AbstractData value = type.getDecodedValue();
        if (value instanceof BEREncodable)
        {
            if (!coder.getOption(BerCoder.cAUTOMATIC_ENCDEC))
            {
                throw new EncoderException(ExceptionDescriptor._zero_length_OpenType, null);
            }
            return ((BEREncodable)value).encode(coder, output);
        }
        // A decoded value with no BER support gets an error naming its type, or "open type" when
        // it has no type name.
        if ((value != null) && (coder.getOption(BerCoder.cAUTOMATIC_ENCDEC)))
        {
            String builtinName = value.getTypeName();
            if (builtinName == null)
            {
                builtinName = "open type";
            }
            throw new EncoderException(ExceptionDescriptor._coder_error, null, 
                    "automatic encoding of " + builtinName + " using BER is not possible");
        }
        throw new EncoderException(ExceptionDescriptor._zero_length_OpenType, null);
    }
}

package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.Coder;
import com.obvivia.coders.EncoderException;
import com.obvivia.util.ExceptionDescriptor;

/**
	This class provides the basic encoding logic unique to OpenTypes.
 */

public class XerOpenType
{
	/**
		Encodes the supplied OpenType with a supplied encoder.
		Assumes previous encoder's option state (canonical, etc) values.

		@param coder the specified coder which designates the encoder to use
		@param v the specified OpenType instance to be encoded
		@param writer a writer to encode into
		@exception EncoderException if there is an error during encode
	 */

  public static void encode(XerCoder coder, OpenType v, XerWriter writer) 
  throws EncoderException
    {
        // A non-empty pre-encoded value wins over any decoded value. It is written verbatim with
        // no wrapping tag.
        byte[]value = v.getEncodedValue();

        if(value != null && value.length != 0)
        {
            try
            {
                writer.write(value, 0, value.length);
                coder.newline(writer);

            }
            catch (Exception e)
            {
                throw EncoderException.wrapException(e);
            }
        }
        else
        {
            AbstractData data = v.getDecodedValue();

            // Without pre-encoded bytes, the decoded value is encoded only if it implements
            // XEREncodable and option 8 is set. Every other case throws.
            if(!(data instanceof XEREncodable))
            {
                // The error names the type only when option 8 is set and a value exists. A null
                // value or unset option reports a zero-length open type.
                if(data != null && coder.getOption(Coder.cAUTOMATIC_ENCDEC))
                {
                    String tn = data.getTypeName();

                    if(tn == null)
                        tn = "open type";

                    throw new EncoderException(
                        ExceptionDescriptor._coder_error,
                            null, "automatic encoding of "
                              + tn + " using XER is not possible");
                }

                throw new EncoderException(
                    ExceptionDescriptor._zero_length_OpenType, null);
            }
            else if(coder.getOption(Coder.cAUTOMATIC_ENCDEC))
            {
                try
                {
                    // The nested value is wrapped in a tag named after its ASN.1 type. Its
                    // contents are indented one level, which is restored after the end tag.
                    String tn = coder.asn1TypeNameToXml(data.getTypeName());
                    coder.indent();
                    coder.newline(writer);
                    writer.startTag(tn);
                    ((XEREncodable)data).encode(coder,writer);
                    writer.endTag(tn);
                    coder.undent();
                    coder.newline(writer);
                }
                catch (Exception e)
                {
                    throw EncoderException.wrapException(e);
                }
                return;
            }
            else
                throw new EncoderException(
                    ExceptionDescriptor._zero_length_OpenType, null);
        }
    }
}

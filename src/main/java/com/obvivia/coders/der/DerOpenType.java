/*
 * Encodes an open type value for the DER coder and returns the number of octets written.
 * Pre-encoded octets are copied verbatim when present; otherwise the decoded value encodes itself
 * through DEREncodable, but only when the coder's automatic encode/decode option is on.
 */
package com.obvivia.coders.der;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.ber.EncoderOutput;
import com.obvivia.util.ExceptionDescriptor;

public class DerOpenType {
    public static int encode(DerCoder coder, OpenType mOT, EncoderOutput output)
            throws EncoderException {
        int len = 0;
        byte[] aData = mOT.getEncodedValue();
        // An empty byte array counts as absent, so the decoded value is used instead.
        if (aData != null && aData.length != 0) {
            len += output.write(aData);
        } else {
            AbstractData mData = mOT.getDecodedValue();
            if (mData instanceof DEREncodable) {
                if (coder.getOption(DerCoder.cAUTOMATIC_ENCDEC)) {
                    len += ((DEREncodable) mData).encode(coder, output);
                } else {
                    throw new EncoderException(
                            ExceptionDescriptor._zero_length_OpenType,
                            null);
                }
            } else {
                // When automatic encoding is on, a decoded value that cannot encode itself under
                // DER gives a coder error naming its type. A null value, or the option being off,
                // gives the zero-length open type error instead.
                if (mData != null && coder.getOption(DerCoder.cAUTOMATIC_ENCDEC)) {
                    String strTypeName = mData.getTypeName();
                    if (strTypeName == null) {
                        strTypeName = "open type";
                    }
                    throw new EncoderException(ExceptionDescriptor._coder_error, null,
                            "automatic encoding of " + strTypeName + " using DER is not possible");
                } else {
                    throw new EncoderException(
                            ExceptionDescriptor._zero_length_OpenType,
                            null);
                }
            }
        }
        return len;
    }
}

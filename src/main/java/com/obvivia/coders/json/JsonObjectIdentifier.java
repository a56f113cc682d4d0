package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractObjectIdentifier;
import com.obvivia.asn1.RelativeObjectIdentifier;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.BadOidValueException;

import java.io.IOException;

/**
 * Class for Json coding ASN.1 ObjectIdentifier
 *
 */

class JsonObjectIdentifier extends JsonPrimitive {

    /**
     * Constructor.
     */
    protected JsonObjectIdentifier() {
    }
    // Instance of this class
    static JsonObjectIdentifier c_primitive = new JsonObjectIdentifier();
    /**
     * Encode an ObjectIdentifier value as a Json string.
     * The content of the string is a string:
     * <b>"" &lt;object-identifier&gt; ""</b>
     * @param coder The controlling JsonCoder.
     * @param data The data to be encoded.
     * @param typeInfo TypeInfo metadata for the data being encoded.
     * @param jsonWriter JsonWriter to use for output.
     * @throws EncoderException if there is an invalid OID value or an I/O error.
     */
    @Override
    public void encode(JsonCoder coder, AbstractData data, TypeInfo typeInfo,
            JsonWriter jsonWriter) throws EncoderException {
        // Zero content bytes means nothing at all is written for this value, not even an empty
        // JSON string.
        AbstractObjectIdentifier ot = (AbstractObjectIdentifier) data;
        int length = ot.byteArrayValue().length;

        // The relative flag must match between tracing and formatting, or the bytes would be read
        // as the wrong OID form.
        if (coder.tracingEnabled()) {
            coder.trace(new JsonTraceContents(Debug.debugObjid(ot.byteArrayValue(),
                    ((ot instanceof RelativeObjectIdentifier)), coder.traceLimit())));
        }

        if (length > 0) {
            try {
                jsonWriter.writeString(ASN1ObjidFormat.formatOID(ot.byteArrayValue(),
                    ((ot instanceof RelativeObjectIdentifier)), true));
            }
            catch (BadOidValueException e) {
                // Both format and I/O failures are wrapped in EncoderException, which is why
                // encode declares no IOException.
                throw EncoderException.wrapException(e);
            }
            catch (IOException e) {
                throw EncoderException.wrapException(e);
            }
        }
    }

    /**
     * Decode an object identifier from a Json string.
     * The content of the string is a string:
     * <b>"" &lt;object-identifier&gt; ""</b>
     * @param coder The controlling JsonCoder.
     * @param data The value to be filled in.
     * @param typeInfo TypeInfo metadata for the data being decoded.
     * @param jsonReader JsonReader to use for input.
     * @throws DecoderException if there are errors decoding the data.
     * @return ObjectIdentifier.
     */

    @Override
    public AbstractData decode(JsonCoder coder, AbstractData data,
            TypeInfo typeInfo, JsonReader jsonReader)
            throws DecoderException {
        AbstractObjectIdentifier ot = (AbstractObjectIdentifier) data;
        byte[] bytes;

        try {
            // The relative flag selects which OID syntax the reader accepts. An I/O failure is
            // wrapped so decode throws only DecoderException.
            bytes = coder.decodeObjectIdentifier(jsonReader, (ot instanceof RelativeObjectIdentifier));
        }
        catch (IOException e) {
            throw DecoderException.wrapException(e);
        }

        // The value is stored before tracing, so the trace shows the bytes as held by the value.
        ot.setValue(bytes);
        if (coder.tracingEnabled()) {
            coder.trace(new JsonTraceContents(Debug.debugObjid(ot.byteArrayValue(),
                    ((ot instanceof RelativeObjectIdentifier)),
                    coder.traceLimit())));
        }
        return ot;
    }
}

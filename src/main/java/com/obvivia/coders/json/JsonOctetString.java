package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OctetString;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;

import java.io.IOException;

/**
 * Class for Json coding ASN.1 OCTET STRING
 *
 */
class JsonOctetString extends JsonPrimitive {

    /**
     * Constructor.
     */
    protected JsonOctetString() {
    }

    // Instance of this class
    static JsonOctetString c_primitive = new JsonOctetString();
    static final int BYTES_PER_LINE = 32;

    /**
     * Encode an octet string as a Json string. The content of the string is a
     * string: "" &lt;octet-string&gt; ""
     *
     * @param coder The controlling JsonCoder.
     * @param data The data to be encoded.
     * @param typeInfo TypeInfo metadata for the data being encoded.
     * @param jsonWriter JsonWriter to use for output.
     * @throws EncoderException if there was a problem writing the string.
     * @throws IOException if there is an I/O error.
     */
    @Override
    public void encode(JsonCoder coder, AbstractData data, TypeInfo typeInfo,
            JsonWriter jsonWriter) throws EncoderException, IOException {
        // getSize, not the array length, bounds what is traced and written.
        OctetString ot = (OctetString) data;
        int size = ot.getSize();
        byte[] bytes = ot.byteArrayValue();

        if (coder.tracingEnabled()) {
            int traceLimit = coder.traceLimit();
            coder.trace(new JsonTraceContentInfo(String.format("hstring, length = %d (not encoded)", size)));
            // The trace is emitted before writing, so it appears even if the write then fails.
            coder.trace(new JsonTraceContents(Debug.debugOctets(bytes, 0, size, traceLimit)));
        }

        jsonWriter.encodeOctetString(bytes, size);
    }

    /**
     * Decode a octet string from a Json string. The content of the string is a
     * string: "" &lt;octet-string&gt; ""
     *
     * @param coder The controlling JsonCoder.
     * @param data The value to be filled in.
     * @param typeInfo TypeInfo metadata for the data being decoded.
     * @param jsonReader JsonReader to use for input.
     * @throws DecoderException if there are errors decoding the data.
     * @throws IOException if there is an I/O error.
     * @return OctetString.
     */
    @Override
    public AbstractData decode(JsonCoder coder, AbstractData data,
            TypeInfo typeInfo, JsonReader jsonReader)
            throws DecoderException, IOException {

        OctetString ot = (OctetString) data;
        byte[] bytes;

        // The length of the decoded array becomes the new value, so an empty JSON string yields a
        // zero-length octet string.
        bytes = coder.decodeOctetString(jsonReader);
        ot.setValue(bytes);

        if (coder.tracingEnabled()) {
            int traceLimit = coder.traceLimit();
            // On decode, the trace length is taken from the array itself.
            coder.trace(new JsonTraceContentInfo(String.format("hstring, length = %d (not encoded)", bytes.length)));
            coder.trace(new JsonTraceContents(Debug.debugOctets(bytes, 0, bytes.length, traceLimit)));
        }
        return ot;
    }

}

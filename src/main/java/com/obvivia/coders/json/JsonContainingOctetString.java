/*
 * Handles OCTET STRINGs whose contents are another ASN.1 value encoded with a second coder. On
 * encode, a value with only its decoded form is encoded by the inner coder into a byte array,
 * which is set temporarily, written by the plain octet-string encoder and cleared again. On
 * decode, the octets are read first; then, with coder option 32 set and a contained type known,
 * the inner coder decodes them into the decoded value. The inner coder comes from the type's
 * EncodedBy, or this coder's own encoding rules.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.ContainingOctetString;
import com.obvivia.asn1.GenericCoder;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ContainingOctetStringInfo;
import com.obvivia.metadata.EncodedBy;
import com.obvivia.metadata.TypeInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class used by JSON runtime code for OCTET STRING values with contents constraints.
 * <p/>
 * User code should NOT use it.
 */
public class JsonContainingOctetString extends JsonOctetString {
    static JsonContainingOctetString c_primitive = new JsonContainingOctetString();

    protected JsonContainingOctetString() {
    }

    /**
     * Encode containing octet string.
     */
    @Override
    public void encode(JsonCoder coder, AbstractData data, TypeInfo typeInfo,
            JsonWriter writer) throws EncoderException, IOException {

        boolean needsCleanup = false;
        ContainingOctetString containing = (ContainingOctetString) data;
        AbstractData decodedValue;

        try {

            decodedValue = containing.getDecodedValue();

            // Inner encoding happens only when there are no raw octets but a decoded value exists.
            // Octets already present are written as they are, and the decoded value is ignored.
            if ((containing.byteArrayValue() == null) && (decodedValue != null)) {
                if (coder.getOption(32)) {
                    ContainingOctetStringInfo pBSInfo = (ContainingOctetStringInfo)typeInfo;
                    TypeInfo containedTypeInfo = pBSInfo.getContainedType();
                    
                    // Without a contained type in the metadata, the decoded value's own type info
                    // is used.
                    if (containedTypeInfo == null) {
                        containedTypeInfo = decodedValue.getTypeInfo();
                    }
                    
                    EncodedBy encodedByAnnotation = pBSInfo.getEncodedBy();

                    if (encodedByAnnotation == null) {
                        // With no EncodedBy on the type, this coder's own encoding rules select
                        // the inner coder.
                        encodedByAnnotation = (EncodedBy) coder.getEncodingRules();
                    }

                    GenericCoder pGenericCoder = coder.getCoder(encodedByAnnotation);

                    // If no coder exists for the chosen rules, nothing is produced, and
                    // super.encode sees no raw octets.
                    if (pGenericCoder != null) {
                        
                        if (coder.tracingEnabled()) {
                            coder.trace(new JsonTraceBeginContaining(pGenericCoder, false));
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Octets need no bit count, so the inner coder writes straight into the
                        // byte stream.
                        pGenericCoder.encode(decodedValue, baos, containedTypeInfo);
                        
                        if (coder.tracingEnabled()) {
                            coder.trace(new JsonTraceEndContaining(pGenericCoder, false));
                        }
                        
                        // The flag is set before setValue, so the finally block clears the
                        // temporary octets even if validation throws.
                        needsCleanup = true;

                        containing.setValue(baos.toByteArray());
                    
                        if (coder.constraintsEnabled()) {
                            // Constraints are checked on the temporary octets, so a violation
                            // stops encoding before anything is written.
                            coder.encValidate(containing, typeInfo);
                        }
                    }
                }
            }

            // Writes whichever octets are present: the caller's own, or the temporary ones.
            super.encode(coder, containing, typeInfo, writer);
        }
        catch (Exception e) {
            throw EncoderException.wrapException(e);
        }
        finally {
            if (needsCleanup) {
                // Restores the data object to holding only its decoded value after encoding.
                containing.setValue(null);
            }
        }
    }

    /**
     * Decode containing octet string.
     */
    @Override
    public AbstractData decode(JsonCoder coder, AbstractData data,
            TypeInfo typeInfo, JsonReader reader) throws DecoderException,
            IOException {
        
        ContainingOctetString containing = (ContainingOctetString) data;
        
        ContainingOctetStringInfo pCOSInfo = (ContainingOctetStringInfo) typeInfo;
        EncodedBy encodedByAnnotation = pCOSInfo.getEncodedBy();

        try {
            // The JSON octet string is decoded first; the inner decode works on the bytes it
            // produced.
            super.decode(coder, containing, typeInfo, reader);

            if (coder.getOption(32)) {
                TypeInfo containedTypeInfo = pCOSInfo.getContainedType(coder.getProject());

                // With no contained type known, the value stays as raw octets only.
                if (containedTypeInfo != null) {

                    if (encodedByAnnotation == null) {
                        encodedByAnnotation = (EncodedBy) coder.getEncodingRules();
                    }

                    GenericCoder genericCoder = coder.getCoder(encodedByAnnotation);

                    if (genericCoder != null) {

                        if (coder.tracingEnabled()) {
                            coder.trace(new JsonTraceBeginContaining(genericCoder, false));
                        }
                        
                        if (coder.constraintsEnabled()) {
                            // Validation runs on the raw octets before the inner decode.
                            coder.decValidate(containing, typeInfo);
                        }

                        // The inner coder reads the whole stored byte array as its input stream.
                        AbstractData decodedValue = genericCoder.decode(new ByteArrayInputStream(containing.byteArrayValue()),
                            containedTypeInfo);

                        if (coder.tracingEnabled()) {
                            coder.trace(new JsonTraceEndContaining(genericCoder, false));                                
                        }                                                                       
                        
                        // Option 4096 chooses pokeDecodedValue instead of setDecodedValue to store
                        // the result.
                        if (coder.getOption(4096)) {
                            containing.pokeDecodedValue(decodedValue);
                        }
                        else {
                            containing.setDecodedValue(decodedValue);
                        }
                    }
                }
            }

            return containing;
        }
        catch (Exception e) {
            // Every failure, including one raised by the inner coder, leaves as a
            // DecoderException.
            throw DecoderException.wrapException(e);
        }
    }
}

/*
 * Handles BIT STRINGs whose contents are another ASN.1 value encoded with a second coder. On
 * encode, a value that has only its decoded form is encoded by the inner coder into bytes. Those
 * bits are put into the bit string for the plain bit-string encoder and cleared again afterwards.
 * On decode, the plain bits are read first; then, with coder option 32 set and a contained type
 * known, the inner coder turns them into the decoded value. The inner coder comes from the type's
 * EncodedBy, or from this coder's own encoding rules when none is given.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.ContainingBitString;
import com.obvivia.asn1.GenericCoder;
import com.obvivia.coders.BitInput;
import com.obvivia.coders.BitOutput;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ContainingBitStringInfo;
import com.obvivia.metadata.EncodedBy;
import com.obvivia.metadata.TypeInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class used by JSON runtime code for BIT STRING values with contents constraints.
 * <p/>
 * User code should NOT use it.
 */
public class JsonContainingBitString extends JsonBitString {
    static JsonContainingBitString c_primitive = new JsonContainingBitString();

    protected JsonContainingBitString() {
    }

    /**
     * Encode containing bit string.
     */
    @Override
    public void encode(JsonCoder coder, AbstractData data, TypeInfo typeInfo,
            JsonWriter writer) throws EncoderException, IOException {

        boolean needsCleanup = false;
        ContainingBitString containing = (ContainingBitString) data;
        AbstractData decodedValue;

        try {

            decodedValue = containing.getDecodedValue();

            // Inner encoding happens only when there are no raw bits but a decoded value exists.
            // If bits are already present, they are written unchanged and the decoded value is
            // ignored.
            if ((containing.byteArrayValue() == null) && (decodedValue != null)) {
                if (coder.getOption(32)) {
                    /* The encoding type is not set. The decoded value is set. */
                    ContainingBitStringInfo pBSInfo = (ContainingBitStringInfo)typeInfo;
                    TypeInfo containedTypeInfo = pBSInfo.getContainedType();
                    
                    // Without a contained type in the metadata, the decoded value's own type info
                    // is used.
                    if (containedTypeInfo == null) {
                        containedTypeInfo = decodedValue.getTypeInfo();
                    }
                    
                    EncodedBy encodedByAnnotation = pBSInfo.getEncodedBy();

                    if (encodedByAnnotation == null) {
                        encodedByAnnotation = (EncodedBy) coder.getEncodingRules();
                    }

                    GenericCoder pGenericCoder = coder.getCoder(encodedByAnnotation);

                    // If no coder exists for the chosen rules, nothing is produced, and
                    // super.encode sees a bit string with no raw bits.
                    if (pGenericCoder != null) {
                        if (coder.tracingEnabled()) {
                            coder.trace(new JsonTraceBeginContaining(pGenericCoder, true));
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        BitOutput output = new BitOutput(baos);
                        pGenericCoder.encode(decodedValue, output, containedTypeInfo);

                        // The bit count is read before close and stored with the bytes, so the
                        // length stays exact. Example: 13 bits written take 2 bytes, but the size
                        // stays 13.
                        int bitSize = output.bitsWritten();
                        output.close();
                        
                        if (coder.tracingEnabled()) {
                            coder.trace(new JsonTraceEndContaining(pGenericCoder, true));
                        }

                        // The flag is set before setValue, so the finally block clears the
                        // temporary bits even if storing or validation throws.
                        needsCleanup = true;

                        containing.setValue(baos.toByteArray(), bitSize);

                        if (coder.constraintsEnabled()) {
                            // Constraints are checked on the temporary bits, so a violation stops
                            // encoding before anything is written.
                            coder.encValidate(containing, typeInfo);
                        }
                    }
                }
            }

            // Writes whichever raw bits are present: the caller's own, or the temporary ones from
            // the inner coder.
            super.encode(coder, containing, typeInfo, writer);
        }
        catch (Exception e) {
            // Any failure, including one raised by the inner coder, leaves as an EncoderException.
            throw EncoderException.wrapException(e);
        }
        finally {
            if (needsCleanup) {
                // Restores the data object to holding only its decoded value, so encoding leaves
                // the caller's data as it found it.
                containing.setValue(null, 0);
            }
        }
    }

    /**
     * Decode containing bit string.
     */
    @Override
    public AbstractData decode(JsonCoder coder, AbstractData data,
            TypeInfo typeInfo, JsonReader reader) throws DecoderException,
            IOException {

        ContainingBitString containing = (ContainingBitString) data;
        ContainingBitStringInfo pCBSInfo = (ContainingBitStringInfo) typeInfo;
        EncodedBy encodedByAnnotation = pCBSInfo.getEncodedBy();

        try {
            // The JSON bit string is decoded first; the inner decode, if any, works on the bits it
            // produced.
            super.decode(coder, containing, typeInfo, reader);

            if (coder.getOption(32)) {
                TypeInfo containedTypeInfo = pCBSInfo.getContainedType(coder.getProject());

                // With no contained type known, the value stays as raw bits only.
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
                            // Validation runs on the raw bits before the inner decode.
                            coder.decValidate(containing, typeInfo);
                        }

                        // The inner coder reads the stored bytes limited to getSize bits, the same
                        // count the encoder stores with setValue.
                        AbstractData decodedValue = genericCoder.decode(
                            new BitInput(containing.byteArrayValue(), containing.getSize()),
                            containedTypeInfo);

                        if (coder.tracingEnabled()) {
                            coder.trace(new JsonTraceEndContaining(genericCoder, false));
                        }

                        // Option 4096 chooses pokeDecodedValue instead of setDecodedValue to store
                        // the inner result.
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

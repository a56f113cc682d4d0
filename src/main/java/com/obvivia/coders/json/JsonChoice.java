/*
 * Encodes a CHOICE as a JSON object with a single key, the chosen alternative's field name, and
 * decodes such an object back into the Choice. Chosen flags are 1-based positions in the type's
 * field list. A flag past the last field stands for an unknown extension: encoding passes it to
 * handleUnknownExtension, which fails in this class, and decoding skips the value and records
 * count + 1. Metadata failures are rewrapped as coder exceptions. The protected extension hooks
 * are empty or failing here and can be overridden by subclasses.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Choice;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ChoiceInfo;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/// \cond
/**
 * Class used by JSON runtime code for CHOICE values.
 * <p/>
 * User code should NOT use it.
 */
public class JsonChoice extends JsonPrimitive {
    /**
     * Shared instance; the class keeps no per-call state.
     */
    static JsonChoice c_primitive = new JsonChoice();

    protected JsonChoice() {
    }

    /**
     * Encode a choice type.
     */
    @Override
    public void encode(JsonCoder coder, AbstractData data, TypeInfo typeInfo,
            JsonWriter writer) throws EncoderException, IOException {
        try {
            Choice choice = (Choice) data;
            ChoiceInfo pChoiceInfo = (ChoiceInfo) typeInfo;
            Fields fields = pChoiceInfo.getFields();
            int numberOfFields = fields.count();
            FieldInfo pFieldInfo = null;

            int chosenFlag = choice.getChosenFlag();
            
            // A flag of 0 or below means no alternative is selected, which cannot be encoded.
            if (chosenFlag < 1) {
                throw new EncoderException(ExceptionDescriptor._bad_choice, null, chosenFlag);
            }
            
            // Example: with 3 fields, flag 4 is accepted only for an extensible choice and then
            // goes to handleUnknownExtension. Flag 2 maps to field index 1.
            if (chosenFlag > numberOfFields) {
                if (!pChoiceInfo.isExtensible()) {
                    throw new EncoderException(ExceptionDescriptor._bad_choice, null, chosenFlag);
                }
            }
            else {
                pFieldInfo = fields.getFieldInfo(chosenFlag - 1);
                // A removed field still occupies its position in the list, but it is rejected for
                // encoding.
                if (pFieldInfo.isRemoved()) {
                    throw new EncoderException(ExceptionDescriptor._bad_choice, null, chosenFlag);
                }
            }
                        
            // All flag checks run before beginObject, so a bad flag throws before any part of the
            // object is written.
            writer.beginObject();
                        
            if (chosenFlag > numberOfFields) {
                handleUnknownExtension(coder, choice, writer);
            }
            else {                
                writer.encodeKey(pFieldInfo.getFieldName());            
                coder.encodeValue(
                    choice.getTrueChosenValue(),
                    writer,
                    pFieldInfo.getTypeInfo(),
                    pFieldInfo,
                    chosenFlag);
            }
            
            writer.endObject();
        }
        catch (MetadataException e) {
            throw EncoderException.wrapException(e);
        }
    }

    /**
     * Decode a choice type.
     */
    @Override
    protected AbstractData decode(JsonCoder coder, AbstractData data,
            TypeInfo typeInfo, JsonReader reader) throws DecoderException,
            IOException {
        try {
            Choice choice = (Choice) data;
            ChoiceInfo pChoiceInfo = (ChoiceInfo) typeInfo;
            boolean extended = pChoiceInfo.isExtensible();
            Fields fields = pChoiceInfo.getFields();
            int numberOfStdFields = fields.count();

            // Scope types open a scope on the coder before the alternative is decoded, and close
            // it only after the closing-brace check.
            if (typeInfo.isScope()) {
                coder.openScope(typeInfo);
            }

            coder.decodeObject(reader);

            if (extended) {
                // Hook called before the key is read, so a subclass can prepare for an unknown
                // alternative; it does nothing here.
                initUknownExtensionHandler(reader);
            }

            String key = coder.nextProperty(reader);
            // The lookup uses the JSON key as a field name; null means no field of this choice has
            // that name.
            FieldInfo pFieldInfo = fields.getFieldInfo(key);

            if (pFieldInfo == null) {

                if (!extended) {
                    throw new DecoderException(ExceptionDescriptor._unknown_field, null, key);
                }

                // A known field never reaches this path, so the skip handler sees only names
                // absent from the metadata.
                handleUnknownExtension(coder, choice, key, reader);

                // Unknown alternatives are recorded as one past the last known field, e.g. 4 for a
                // 3-field choice. This matches the encoder's test for flags beyond the field
                // count.
                choice.setChosenFlag(numberOfStdFields + 1);
            } 
            else {
                
                if (extended) {
                    // The key matched a known field, so whatever initUknownExtensionHandler
                    // prepared is undone.
                    cancelUknownExtensionHandler(reader);
                }

                // A removed field is rejected by name, even though its key is still found in the
                // field list.
                if (pFieldInfo.isRemoved()) {
                    StringBuilder strbuf = new StringBuilder();
                    strbuf.append("field '");
                    strbuf.append(pFieldInfo.getFieldName());
                    strbuf.append("'");
                    
                    throw new DecoderException(ExceptionDescriptor._ber_field_removed, strbuf.toString());                    
                }

                int fieldId = pFieldInfo.getFieldId();
                // Field ids are 0-based and chosen flags 1-based, so field id 0 becomes flag 1.
                int chosenFlag = fieldId + 1;
                
                // The alternative is decoded into the instance from createInstance(chosenFlag),
                // and the result becomes the chosen value. The flag is set only after decoding
                // succeeds.
                choice.setChosenValue(coder.decodeValue(reader,
                        choice.createInstance(chosenFlag),
                        pFieldInfo.getTypeInfo(coder.getProject()), pFieldInfo,
                        chosenFlag));

                choice.setChosenFlag(chosenFlag);
            }

            // A CHOICE object holds exactly one property, so a second property is rejected as an
            // unexpected token.
            if (coder.hasMoreProperties(reader, false)) {
                throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null, ": expecting '}'");
            }

            if (typeInfo.isScope()) {
                coder.closeScope(typeInfo);
            }

            return data;
        } catch (MetadataException e) {
            throw DecoderException.wrapException(e);
        }

    }

    protected void initUknownExtensionHandler(JsonReader reader) throws DecoderException, IOException {
        
    }
    
    protected void cancelUknownExtensionHandler(JsonReader reader) {
        
    }
    
    /**
     * Default decoding handler: it skips the unknown value with skipValue and does not touch the
     * choice's value, with trace records around the skip.
     */
    protected void handleUnknownExtension(
            JsonCoder coder, Choice parent, String key, JsonReader reader)
            throws DecoderException, IOException {

        if (coder.tracingEnabled()) {
            coder.trace(new JsonTraceField(key));
            coder.trace(new JsonTraceContentInfo("unknown extension"));
        }

        coder.skipValue(reader);

        if (coder.tracingEnabled()) {
            coder.trace(new JsonTraceContents("*SKIPPED*"));
            coder.trace(new JsonTraceEndItem());
        }
    }

    /**
     * Default encoding handler: in this class an unknown extension alternative always fails with a
     * relay error.
     */
    protected void handleUnknownExtension(JsonCoder coder, Choice data,
            JsonWriter writer) throws EncoderException, IOException {
        throw new EncoderException(ExceptionDescriptor._relay_error, null, "relay-safe encoding has not been enabled");
    }
}
/// \endcond

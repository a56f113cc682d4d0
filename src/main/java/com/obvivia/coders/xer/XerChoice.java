package com.obvivia.coders.xer;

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

/**
 * XerChoice is the coder for ASN.1 CHOICE types.
 */
class XerChoice extends XerPrimitive 
{

    /**
     * This is the constant instance.  There is never any reason
     * to create additional XerChoice coders.  This is a state-less
     * object.
     */
    public static XerChoice c_primitive = new XerChoice();

    /**
     * The no-arg constructor is protected to prevent other classes
     * from creating instances.  Other classes should use the global constant.
     */
    protected XerChoice()
    {
    }

    /**
     * Decode a choice component.
     * @param coder is the coder object
     * @param decodee is the <CODE>Choice</CODE> instance to fill in
     * @param info contains the metadata
     * @param reader is the byte source
     */
    public AbstractData decode(XerCoder coder, AbstractData decodee, 
                               TypeInfo info, XerReader reader)
            throws DecoderException, java.io.IOException
    {
        try {
            // Cast the decodee as a Choice object and info as a ChoiceInfo object

            Choice value = (Choice) decodee;
            ChoiceInfo cInfo = (ChoiceInfo) info;

            // Cache field data from the ChoiceInfo object for operations

            Fields fields = cInfo.getFields();
            int nFields = fields.count();

            // A scoped type opens a scope around the decode of the chosen field, paired with the
            // closeScope below.
            if (info.isScope())
                coder.openScope(info);

            // Wrap the reader in an OpenTypeDecoderStream unless it already is one
            OpenTypeDecoderStream is = (reader instanceof OpenTypeDecoderStream) ?
                                       (OpenTypeDecoderStream) reader : new OpenTypeDecoderStream(reader);

            // We need to determine which chosen field the chosen value is assigned to
            // We do this by iterating through the list of potential fields to find a
            // match.

            String tag = coder.decodeTag(is);
            // The element tag names the alternative; -1 means no known field has that name.
            int nField = getFieldIndex(fields, tag);

            if (nField >= 0) {
                FieldInfo fInfo = fields.getFieldInfo(nField);

                // A removed field is still matched by name, so its tag gives this specific error
                // rather than being treated as unknown or as an extension.
                if (fInfo.isRemoved())
                    throw new DecoderException(ExceptionDescriptor._ber_field_removed, 
                                               "field '" + fInfo.getFieldName() + "'");

                // Field indexes are 0-based while choice flags are 1-based, so index 0 is flag 1.
                AbstractData chosen = value.createInstance(nField + 1);

                if (coder.tracingEnabled())
                    coder.trace(new XerTraceField(fInfo.getFieldName()));

                // Load the decoded value, no tentative decoding
                AbstractData temp = coder.decodeValue(chosen,
                                                      fInfo.getTypeInfo(),
                                                      reader,
                                                      fInfo,nField+1,tag,true);
                value.setChosenValue(temp);
                value.setChosenFlag(nField + 1);

            } else if (cInfo.isExtensible()) {
                // An unknown tag in an extensible CHOICE is skipped, and the flag is set to one
                // past the last known field, e.g. 4 for a CHOICE with 3 fields.
                skipContents(coder, reader, is, value);

                // Set the extension 
                value.setChosenFlag(nFields + 1);

            } else
                throw new DecoderException(ExceptionDescriptor._xml_unknown_field, null, tag);

            if (info.isScope())
                coder.closeScope(info);

        } catch(MetadataException me) {
            throw DecoderException.wrapException(me);
        }

        return (decodee);
    }

    /**
     * Choice writes its own newlines around the chosen value, so XerContainer adds no indent or
     * newlines for choice elements.
     */
    boolean doesNewline() { return true; }

    /**
     * Encode a choice component.
     * @param coder is the coder object
     * @param encodee is the <CODE>Choice</CODE> instance
     * @param info contains the metadata
     * @param writer is the byte sink
     */
    public void encode(XerCoder coder, AbstractData encodee,
                       TypeInfo info, XerWriter writer)
            throws EncoderException, java.io.IOException
    {
        try {
            // Cast the encodee as a Choice object and info as a ChoiceInfo object

            Choice value = (Choice) encodee;
            ChoiceInfo cInfo = (ChoiceInfo) info;

            // Cache field data from the ChoiceInfo object

            Fields fields = cInfo.getFields();
            int nFields = fields.count();

            // Verify that the chosen flag is within the valid range.  If not,
            // throw an exception.

            int eTag = value.getChosenFlag();

            // Flags start at 1, so zero or a negative flag is rejected as a bad choice.
            if (eTag < 1)
                throw new EncoderException(ExceptionDescriptor._bad_choice, null,
                                           eTag);

            else if (eTag > nFields) {
                // A flag past the known fields of an extensible type denotes an unknown extension.
                // This coder cannot write one, so it reports a relay error instead of a bad
                // choice.
                if (cInfo.isExtensible())
                    throw new EncoderException(ExceptionDescriptor._relay_error, null,
                                               "relay-safe encoding has not been enabled");

                throw new EncoderException(ExceptionDescriptor._bad_choice, null,
                                           eTag);

            } else {
                // Cache the FieldInfo object corresponding to the eTag

                FieldInfo fInfo = fields.getFieldInfo(eTag - 1);

                // A removed alternative cannot be encoded even with an in-range flag.
                if (fInfo.isRemoved())
                    throw new EncoderException(ExceptionDescriptor._bad_choice, null,
                                               eTag);

                if (coder.tracingEnabled())
                    coder.trace(new XerTraceField(fInfo.getFieldName()));

                // Encode the chosen value

                coder.indent();
                // The chosen value goes on its own line one level deeper, and the closing tag
                // returns to the outer level after the undent.
                coder.newline(writer);
                coder.encodeValue(value.getTrueChosenValue(), fInfo.getTypeInfo(),
                                  writer, fInfo, eTag, fInfo.getFieldName());
                coder.undent();
                coder.newline(writer);
            }

        } catch(MetadataException me) {
            throw EncoderException.wrapException(me);
        }
    }

    /**
     * This is a linear search by exact field name, in which the first match wins and -1 means not
     * found. Removed fields are included.
     */
    int getFieldIndex(Fields fields, String tag) throws MetadataException
    {
        for (int i = 0, nFields = fields.count(); i < nFields; i++) {
            FieldInfo fInfo = fields.getFieldInfo(i);
            if (tag.equals(fInfo.getFieldName()))
                return (i);
        }

        return (-1);
    }


    /**
     * Choice is XML-VALUE LIST.
     */
    public boolean isXMLValueList()
    {
        return true;
    }

    protected void skipContents(XerCoder coder, XerReader reader,
                                OpenTypeDecoderStream is,
                                Choice value)
            throws DecoderException, java.io.IOException
    {
        // The default discards the unknown element. The stream and value arguments are unused here
        // and are there for overriding classes.
        coder.skipContents(reader, true);
    }
}

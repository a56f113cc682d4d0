/*
 * Reads and writes XML-style values of CHOICE types: it works out which alternative is present and
 * hands that value to the coder to encode or decode. On decode, the alternative is found in one of
 * three ways. A choice marked as a union uses a type attribute, or else tries each alternative in
 * turn. A choice marked use-type uses a type attribute and falls back to the first alternative.
 * Any other choice uses the child element's tag, or for empty content the first untagged
 * alternative. On encode, the type attribute is written where needed and then the chosen value.
 * One shared instance serves all calls, and the only state kept outside the coder is a
 * thread-local flag: a use-type choice sets it while encoding its child, and a union choice reads
 * it.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Choice;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.asn1.ValidateNotSupportedException;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ChoiceInfo;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XNamespace;
import com.obvivia.metadata.XTagDecoder;
import com.obvivia.metadata.XTags;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 * EXer coder for CHOICE types.
 */
final class EXerChoice extends EXerPrimitive 
{
    /**
     * Name of the identifying attribute. Decode looks it up in the coder's control namespace, and
     * encode writes it in that same namespace.
     */
    static final String cTYPE_IDENT_ATTR = "type";

    /**
     * One value per thread, so encodes running at once in other threads through the shared
     * instance do not see it.
     */
    private static final ThreadLocal<Boolean> mParentIsUseType = new ThreadLocal<Boolean>();

    /**
     * Shared instance returned by getInstance; decode and encode keep their working state in the
     * coder and in locals.
     */
    static EXerPrimitive c_primitive = new EXerChoice();

    /**
     * Returns target with its chosen flag and value set; the flag is the one-based field index, so
     * field i gets flag i+1. A scope opened for a scope type is closed in the finally block, even
     * when decoding throws.
     */
    protected AbstractData decode(EXerCoder coder,
                                  AbstractData target,
                                  TypeInfo typeInfo,
                                  EXerReader dataIn)
        throws DecoderException, IOException
    {
        // Records whether this call opened a scope, so the finally block closes only a scope it
        // opened.
        boolean scopeOpened = false;
        try
        {
            Choice choice = (Choice) target;
            ChoiceInfo cInfo = (ChoiceInfo) typeInfo;
            XTagDecoder xtd = cInfo.getXTagDecoder();
            Fields fields = cInfo.getFields();
            int flag;
            boolean openType;
            boolean untagged;
            boolean emptyContent = false;
            boolean saveEmptyContent = false;
            // -1 means no alternative has been identified yet.
            int fieldNum = -1;
            int totalFieldCount = fields.count();
            int fieldCount = fields.count();

            // Tag the coder has already read for this choice's element; its attributes carry the
            // type attribute, and it is replaced later if a child tag is read.
            ETokenizer.Tag tag = coder.mTag;
            XTags xtags = coder.getXERInstructions(typeInfo);
            // This is the choice's own untagged instruction; it is reassigned later from the
            // chosen field's instructions.
            untagged = xtags != null && xtags.isUntagged();

            if (typeInfo.isScope())
            {
                coder.openScope(typeInfo);
                scopeOpened = true;
            }

            // An existing OpenTypeDecoderStream is reused rather than wrapped again; open-type
            // alternatives are decoded from tmpDataIn.
            OpenTypeDecoderStream tmpDataIn;
            if (dataIn instanceof OpenTypeDecoderStream)
            {
                tmpDataIn = (OpenTypeDecoderStream)dataIn;
            }
            else
            {
                tmpDataIn = new OpenTypeDecoderStream(dataIn);
            }

            if (xtags != null && xtags.isUseUnion())
            {
                coder.startDecodingUnion();
                // When the union is marked as an attribute, no type attribute is looked up, so
                // fieldNum stays -1 and every alternative is tried.
                if (xtags.isAttribute() == false)
                {
                    int typeIndex = tag.getAttributeIndex(
                        coder.getControlNamespace(), cTYPE_IDENT_ATTR);
                    if (typeIndex == -1)
                    {
                        // no identifying attribute present
                    }
                    else
                    {
                        // XMLQName used as a way to resolve the QName reference
                        // to a field
                        EXerCoder.XMLQName qname =
                            coder.parseQName(tag.getAttributeValue(typeIndex));
                        // The XTagDecoder lookup is used when the metadata supplies one; otherwise
                        // getFieldIndex scans the fields one by one.
                        if (xtd != null)
                        {
                            fieldNum = xtd.getFieldIndex(
                                        qname.getNs(), qname.getLocalName());
                        }
                        else
                        {
                            fieldNum = getFieldIndex(fields, qname.getNs(),
                                            qname.getLocalName());
                        }
                    }
                }

                // Trial decoding: each alternative is decoded from the same value in declaration
                // order, and the first that decodes and validates wins. For example, with three
                // alternatives: if the first throws DecoderException, the token is pushed back and
                // the second is tried. If the second decodes but isValid is false, the value is
                // rewound and the third is tried. If the third also fails, its exception escapes.
                if (fieldNum < 0)
                {
                    // no field identification attribute found
                    coder.startDecodeUnionValue(dataIn);
                    for (int i = 0; i < fieldCount; i++)
                    {
                        try
                        {
                            FieldInfo fInfo = fields.getFieldInfo(i);
                            AbstractData tmp = choice.createInstance(i + 1);
                            if (coder.tracingEnabled())
                            {
                                coder.trace(new EXerTraceField(
                                    fInfo.getFieldName()));
                            }
                            choice.setChosenValue(coder.decodeValue(tmp,
                                                    fInfo.getTypeInfo(),
                                                    dataIn, fInfo, i + 1,
                                                    null, true));
                            choice.setChosenFlag(i + 1);
                            try
                            {
                                // A validator that reports ValidateNotSupportedException is
                                // treated as accepting the value.
                                if (choice.isValid())
                                {
                                    coder.endDecodeUnionValue();
                                    return choice;
                                }
                                else
                                {
                                    // Rewinding happens only when another alternative remains;
                                    // after the last one the union value is ended instead, and the
                                    // loop exits to the error below.
                                    if (i < fieldCount - 1)
                                    {
                                        coder.rewindUnionValue();
                                    }
                                    else
                                    {
                                        coder.endDecodeUnionValue();
                                    }
                                }
                            }
                            catch (ValidateNotSupportedException validEx)
                            {
                                coder.endDecodeUnionValue();
                                return choice;
                            }
                            catch (ValidateFailedException validEx)
                            {
                                if (i < fieldCount - 1)
                                {
                                    coder.rewindUnionValue();
                                }
                                else
                                {
                                    throw DecoderException.wrapException(validEx);
                                }
                            }
                        }
                        catch (DecoderException ex)
                        {
                            // Pushing the token back lets the next alternative start from the same
                            // input.
                            if (i < fieldCount - 1)
                            {
                                coder.pushbackToken();
                            }
                            else
                            {
                                coder.endDecodeUnionValue();
                                throw ex;
                            }
                        }
                    }
                    // Reached when the last alternative decodes but is not valid, or when the
                    // choice has no alternatives.
                    throw new DecoderException(
                            ExceptionDescriptor._other_error, null, null);
                }
                else
                {
                    // The index resolved from the type attribute is used directly, with no trial.
                    FieldInfo fInfo = fields.getFieldInfo(fieldNum);
                    AbstractData tmp = choice.createInstance(fieldNum + 1);
                    if (coder.tracingEnabled())
                    {
                        coder.trace(
                            new EXerTraceField(fInfo.getFieldName()));
                    }
                    choice.setChosenValue(coder.decodeValue(tmp,
                                            fInfo.getTypeInfo(),
                                            dataIn, fInfo, fieldNum + 1,
                                            null, true));
                    choice.setChosenFlag(fieldNum + 1);
                    coder.endDecodingUnion();
                    return choice;
                }
            }
            else if (xtags != null && xtags.isUseType())
            {
                int typeIndex = tag.getAttributeIndex(
                    coder.getControlNamespace(), cTYPE_IDENT_ATTR);
                // A missing attribute means the first alternative, matching encode, which omits
                // the attribute when the flag is 1.
                if (typeIndex == -1)
                {
                    // no identifying attribute present
                    fieldNum = 0;
                }
                else
                {
                    // XMLQName used as a way to resolve the QName reference
                    // to a field
                    EXerCoder.XMLQName qname =
                        coder.parseQName(tag.getAttributeValue(typeIndex));
                    if (xtd != null)
                    {
                        fieldNum = xtd.getFieldIndex(qname.getNs(),
                                    qname.getLocalName());
                    }
                    else
                    {
                        fieldNum =
                            getFieldIndex(fields, qname.getNs(),
                                qname.getLocalName());
                    }
                    // A name that resolves to no field also falls back to the first alternative
                    // instead of failing.
                    if (fieldNum == -1)
                    {
                        // default to the first choice
                        fieldNum = 0;
                    }
                }

                FieldInfo fInfo = fields.getFieldInfo(fieldNum);

                AbstractData tmp = choice.createInstance(fieldNum + 1);
                if (coder.tracingEnabled())
                {
                    coder.trace(new EXerTraceField(fInfo.getFieldName()));
                }
                choice.setChosenValue(coder.decodeValue(tmp,
                                        fInfo.getTypeInfo(),
                                        dataIn, fInfo, fieldNum + 1,
                                        null, true));
                choice.setChosenFlag(fieldNum + 1);

                return choice;
            }

            // An untagged choice relies on the empty-content flag an enclosing decode set; a
            // tagged choice asks whether its own element is empty.
            if ((coder.isDecodingEmptyContent() && untagged) ||
                (coder.isEmptyContent() && untagged == false))
            {
                // empty content: pick the first untagged child; if there is
                // no untagged child, the field stays unidentified
                for (fieldNum = 0; fieldNum < fieldCount; fieldNum++)
                {
                    FieldInfo fInfo = fields.getFieldInfo(fieldNum);
                    XTags childTags =  coder.getXERInstructions(fInfo.getTypeInfo());
                    if (childTags != null && childTags.isUntagged())
                    {
                        break;
                    }              
                }
                // The loop ran to the end, so no alternative is untagged and the value stays
                // unidentified.
                if (fieldNum == fieldCount)
                {
                    fieldNum = -1;
                }
                else
                {
                    emptyContent = true;
                }
            }
            else
            {
                // read the child's tag and identify the field from it
                tag = coder.decodeTag(tmpDataIn);
                // The tag just read from tmpDataIn replaces the parent's tag; its namespace and
                // local name identify the alternative.
                if (xtd != null)
                {
                     fieldNum = xtd.getFieldIndex(
                                    tag.getNamespace(),
                                    tag.getLocalName());
                }
                else
                {
                    fieldNum = getFieldIndex(fields, tag.getNamespace(),
                                    tag.getLocalName());
                }
            }

            // An unidentified alternative is an error unless the choice is extensible. In that
            // case the content is skipped and the flag is set one past the last field; for
            // example, with 3 fields the flag is 4.
            if (fieldNum < 0)
            {
                if (cInfo.isExtensible() == false)
                {
                    // not extensible; report an error
                    XNamespace namespace = tag.getNamespace();
                    throw new DecoderException(
                                ExceptionDescriptor._xml_unknown_field,
                                null, tag.getName());
                }
                skipContents(coder, dataIn, tmpDataIn, choice);
                flag = totalFieldCount + 1;
                choice.setChosenFlag(flag);
            }
            else
            {
                FieldInfo fInfo = fields.getFieldInfo(fieldNum);

                // A removed field cannot be chosen, so its name is reported in the error.
                if (fInfo.isRemoved())
                {
                    String desc =
                        new StringBuffer("field '")
                            .append(fInfo.getFieldName()).append("'")
                            .toString();
                    throw new DecoderException (
                                                    ExceptionDescriptor._ber_field_removed, desc);
                }

                // See if this field is an any-element or untagged field

                XTags fieldTags = coder.getXERInstructions(fInfo.getTypeInfo());
                // til marks an any-element field, which is always decoded as an open type.
                boolean til = fieldTags != null && fieldTags.isAnyElement();
                untagged = fieldTags != null &&
                           ((fieldTags.isUntagged()) ||
                            (xtags != null && xtags.isUseUnion()) ||
                            (xtags != null && xtags.isUseType()));


                AbstractData tmp = choice.createInstance(fieldNum + 1);
                // The value is read as an open type if the field is an any-element, or if it is
                // untagged and the coder reports the new instance as an open type.
                openType = til || (untagged && coder.isOpenType(tmp));


                // For an untagged, non-open value that is not empty content, the tag just read
                // starts the child's own content, so it is pushed back for the child decode to
                // read again.
                if ((untagged && openType == false && emptyContent == false))
                {
                    // save this tag for later processing
                    coder.pushbackToken();
                }
                
                
                // The coder's empty-content flag is forced on so the untagged child decodes as
                // empty, and the old value is restored after the decode.
                if (emptyContent)
                {
                    saveEmptyContent = coder.isDecodingEmptyContent();
                    coder.setDecodingEmptyContent(true);
                }

                if (coder.tracingEnabled())
                {
                    coder.trace(new EXerTraceField(fInfo.getFieldName()));
                }

                // Open types read from tmpDataIn and get no tag; other fields read from dataIn
                // with the current tag. The last argument is true when the field is tagged or no
                // tag is held.
                choice.setChosenValue(coder.decodeValue(tmp,
                                        fInfo.getTypeInfo(),
                                        (openType? tmpDataIn : dataIn), 
                                        fInfo, fieldNum + 1,
                                        (openType ? null : tag),
                                        (untagged == false || tag == null)));
                choice.setChosenFlag(fieldNum + 1);
                if (emptyContent)
                {
                    coder.setDecodingEmptyContent(saveEmptyContent);
                }
            }

        }
        catch (MetadataException ex)
        {
            throw DecoderException.wrapException(ex);
        }
        finally
        {
            if (scopeOpened)
            {
                // Closes only the scope this call opened, on both normal and exceptional exit.
                coder.closeScope(typeInfo);
            }
        }
        return target;
    }

    /**
     * Writes the chosen alternative after checking that the flag is between 1 and the field count.
     * Any exception is rethrown through EncoderException.wrapException.
     */
    protected void encode(EXerCoder coder,
                          AbstractData target,
                          TypeInfo typeInfo,
                          EXerWriter dataOut)
        throws EncoderException
    {
        try
        {
            Choice choice = (Choice) target;
            ChoiceInfo cInfo = (ChoiceInfo) typeInfo;
            Fields fields = cInfo.getFields();
            int count = fields.count();
            XTags xtags = coder.getXERInstructions(typeInfo);

            int flag = choice.getChosenFlag();

            // A flag below 1 means no alternative has been chosen.
            if (flag < 1)
            {
                throw new EncoderException (ExceptionDescriptor._bad_choice, null, flag);
            }

            // A flag past the last field, such as 4 with 3 fields, is a relay error for an
            // extensible choice and a bad-choice error otherwise.
            if (flag > count)
            {
                // check for extensions
                if (cInfo.isExtensible())
                {
                    throw new EncoderException (
                            ExceptionDescriptor._relay_error, null,
                            "relay-safe encoding has not been enabled");
                }
                throw new EncoderException (ExceptionDescriptor._bad_choice, null, flag);
            }

            // The chosen flag is one-based, so the field index is one less.
            FieldInfo fInfo = fields.getFieldInfo(flag - 1);

            // Check to see if this field has been removed

            if (fInfo.isRemoved())
            {
                throw new EncoderException (ExceptionDescriptor._bad_choice, null, flag);
            }

            if (coder.tracingEnabled())
            {
                coder.trace(new EXerTraceField(fInfo.getFieldName()));
            }

            // For use-type, the type attribute is written only for alternatives after the first;
            // for example, flag 2 writes a QName of the second alternative's element namespace and
            // name. Decode reads a missing attribute as the first alternative.
            if (xtags != null && xtags.isUseType())
            {
                if (flag != 1)
                {
                    // QName reference
                    XNamespace nsc = coder.getControlNamespace();
                    TypeInfo chtypeInfo = fInfo.getTypeInfo();
                    XTags chtags = coder.getXERInstructions(chtypeInfo);
                    XNamespace ns = coder.getElementNamespace(chtypeInfo);
                    String name = coder.getElementName(chtypeInfo, false, fInfo.getFieldName());
                    dataOut.startAttribute(cTYPE_IDENT_ATTR, nsc);
                    dataOut.writeQName(ns, name);
                    dataOut.endAttribute(cTYPE_IDENT_ATTR, nsc);
                }
                // The flag tells a nested union choice not to write its own type attribute. It is
                // set to FALSE in the finally block, whatever its value was before.
                mParentIsUseType.set(Boolean.TRUE);
                try
                {
                    coder.encodeValue(choice.getTrueChosenValue(), fInfo.getTypeInfo(), dataOut, fInfo, flag, null, null);
                }
                finally
                {
                    mParentIsUseType.set(Boolean.FALSE);
                }
            }
            else if (xtags != null && xtags.isUseUnion())
            {
                // A union writes the type attribute only for alternatives after the first, and
                // only when it is not untagged, not an attribute, not inside a list and not
                // directly under a use-type parent.
                if (flag != 1 &&
                    xtags.isUntagged() == false && 
                    xtags.isAttribute() == false &&
                    coder.isInList() == false &&
                    !Boolean.TRUE.equals(mParentIsUseType.get()))
                {
                    // QName reference
                    XNamespace nsc = coder.getControlNamespace();
                    TypeInfo chtypeInfo = fInfo.getTypeInfo();
                    XTags chtags = coder.getXERInstructions(chtypeInfo);
                    XNamespace ns = coder.getElementNamespace(chtypeInfo);
                    String name = coder.getElementName(chtypeInfo, false, fInfo.getFieldName());
                    dataOut.startAttribute(cTYPE_IDENT_ATTR, nsc);
                    dataOut.writeQName(ns, name);
                    dataOut.endAttribute(cTYPE_IDENT_ATTR, nsc);
                }
                // No element name or namespace is passed here, unlike the plain branch below.
                coder.encodeValue(choice.getTrueChosenValue(), fInfo.getTypeInfo(), dataOut, fInfo, flag, null, null);
            }
            else
            {
                // Plain case: the child is written with an element name and namespace taken from
                // its type and field name. Newlines surround it unless the choice is untagged.
                boolean suppressNewLine = false;

                TypeInfo childTypeInfo = fInfo.getTypeInfo();
                if (xtags != null && (xtags.isUntagged() || xtags.isUseType()))
                {
                    suppressNewLine = true;
                }
                if (suppressNewLine == false)
                {
                    dataOut.addNewline();
                }
                coder.encodeValue(choice.getTrueChosenValue(),
                        childTypeInfo, dataOut, fInfo, flag,
                        coder.getElementName(childTypeInfo, false, fInfo.getFieldName()), 
                        coder.getElementNamespace(childTypeInfo));

                if (suppressNewLine == false)
                {
                    dataOut.addNewline();
                }
            }
        }
        catch (Exception ex)
        {
            throw EncoderException.wrapException(ex);
        }
    }

    /**
     * Linear search for the field whose XER name, or its field name when it has none, equals name.
     * Namespaces are compared by reference, so a field with no XER instructions matches only a
     * null namespace. Returns -1 when no field matches.
     */
    int getFieldIndex(Fields fields, XNamespace ns, String name)
        throws MetadataException
    {
        // field lookup based on namespace and name

        int count = fields.count();

        for (int i = 0; i < count; i++)
        {
            FieldInfo fInfo = fields.getFieldInfo(i);
            XTags childTags = fInfo.getTypeInfo().getTags().getXTags();
            XNamespace fieldNS = null;
            if (childTags != null)
            {
                fieldNS = childTags.getNamespace();
            }
            String fieldName = (childTags != null && childTags.hasName() ?
                                        childTags.getName() : fInfo.getFieldName());
            if (name.equals(fieldName) && ns == fieldNS)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reports the choice as an XML value list.
     */
    public boolean isXMLValueList()
    {
        return true;
    }
    
    /**
     * Skips the unknown element's content from dataIn; tmpDataIn and choice are not used here.
     */
    protected void skipContents(EXerCoder coder, EXerReader dataIn, OpenTypeDecoderStream tmpDataIn, 
        Choice choice) throws DecoderException, IOException
    {
        coder.skipContents(dataIn, true);
    }
    
    /**
     * Returns the shared instance; callers never construct their own.
     */
    static EXerPrimitive getInstance()
    {
        return c_primitive;
    }
}

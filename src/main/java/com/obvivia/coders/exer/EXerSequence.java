/*
 * Decodes an XML-encoded SEQUENCE value into an AbstractCollection, using SequenceInfo metadata
 * and the per-type encoding instructions (XTags) returned by the coder. decode is the entry point.
 * A QName-style sequence is split from one string into a URI component and a local-name component.
 * Otherwise decode creates the embedded-values and use-order components at the leading field
 * positions and collects the element (non-attribute) fields. It then decodes attributes and hands
 * the child elements to decodeUseOrderElements, to the nil field, or to decodeElements. A presence
 * BitSet indexed by field position is shared across these steps, and the coder's embed-values
 * stack and empty-content flag are set before element decoding and undone afterwards.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractContainer;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractString16;
import com.obvivia.asn1.AbstractString32;
import com.obvivia.asn1.Enumerated;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ContainerInfo;
import com.obvivia.metadata.EnumeratedInfo;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MemberList;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.SequenceInfo;
import com.obvivia.metadata.TagDecoder;
import com.obvivia.metadata.TagDecoders;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XNamespace;
import com.obvivia.metadata.XTagDecoder;
import com.obvivia.metadata.XTagDecoders;
import com.obvivia.metadata.XTags;
import com.obvivia.metadata.XTagsProperties;
import com.obvivia.metadata.XUseOrder;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.util.BitSet;

/**
 * Sequence decoder; instances are reached only through the shared c_primitive, because the
 * constructor is protected.
 */
public class EXerSequence
    extends EXerCollection
{
    /**
     * Shared instance that getInstance returns.
     */
    public static EXerSequence c_primitive = new EXerSequence();

    /* Component index of the uri member of a QName sequence */
    public static int            cQNAME_URI_FIELD        = 0;

    /* Component index of the name member of a QName sequence */
    public static int            cQNAME_NAME_FIELD       = 1;

    /**
     * Protected so that outside code uses c_primitive instead of creating decoders.
     */
    protected EXerSequence()
    {
    }

    
    // Decode sequence-like constructs
    protected AbstractData decode(EXerCoder coder, AbstractData data, 
        TypeInfo info, EXerReader is) throws DecoderException, IOException 
    {
        // Any MetadataException raised while reading field metadata is rewrapped as a
        // DecoderException by the outer catch.
        try {
            ETokenizer.Tag tag = coder.mTag;
            AbstractCollection collection = (AbstractCollection)data;
            SequenceInfo seqInfo = (SequenceInfo)info;
            XTags xerInstr = coder.getXERInstructions(info);
            Fields fields = seqInfo.getFields();
            int fieldsCount = fields.count();
            // Read once here, because decode later changes the coder's empty-content decoding
            // flag.
            boolean noData = coder.isEmptyContent();
            // Base offset later passed to decodeUseOrderElements: the use-order field's position,
            // or -1 when useNil sends the ordered elements into a nested sequence.
            int toSkip = 0;


            // Scope-carrying types register with the coder before any component is decoded.
            if (info.isScope()) {
                coder.openScope(info);
            }

            // Handle decoding XER CQName
            if ((xerInstr != null) && (xerInstr.isUseQname() == true)) {

                // The whole value is one text token holding a prefixed or plain name; the length
                // argument depends on whether the coder is inside a list.
                String str = coder.getString(is, coder.isInList() ? 128 : 1);
                EXerCoder.XMLQName Qname = coder.parseQName(str);

                XNamespace ns = Qname.getNs();
                String lname = Qname.getLocalName();

                try{
                    // The URI component is set only when the name resolved to a namespace, so an
                    // unqualified name leaves it absent.
                    if (ns != null) {
                        AbstractData d = collection.createInstance(cQNAME_URI_FIELD);
                        // The component may be either a 16-bit or a 32-bit string type. An
                        // instance of any other type is stored with its freshly created value.
                        if (d instanceof AbstractString16) {
                            ((AbstractString16)d).setValue(ns.getURI());        	
                        }
                        else if (d instanceof AbstractString32) {
                            ((AbstractString32)d).setValue(ns.getURI());    	
                        }
                        collection.setComponent(d, cQNAME_URI_FIELD);
                    }
                    AbstractData d = collection.createInstance(cQNAME_NAME_FIELD);
                    if (d instanceof AbstractString16) {
                        ((AbstractString16)d).setValue(lname);        	
                    }
                    else if (d instanceof AbstractString32) {
                        ((AbstractString32)d).setValue(lname);    	
                    }
                    collection.setComponent(d, cQNAME_NAME_FIELD);
                    // QName sequences have no attributes or child elements, so the rest of decode
                    // is bypassed.
                    return (AbstractData)collection;
                }
                
                catch(Exception e) {
                    throw DecoderException.wrapException(e);
                }
            }

            // Create other components as needed

            AbstractContainer embed = null;
            AbstractContainer use_order = null;
            EnumeratedInfo ei = null;
            
            // One bit per field position, set for each component that gets a value;
            // verifyFieldsPresence reads it later.
            BitSet presence_bits = new BitSet(fieldsCount);

            // Each of these flags is false when the sequence has no encoding instructions.
            boolean has_embed_values = (xerInstr == null) ? false : xerInstr.isEmbedValues();               
            boolean useNil = (xerInstr == null) ? false : xerInstr.isUseNil();
            boolean defaultForEmpty = (xerInstr == null) ? false : xerInstr.isDefaultForEmpty();

            boolean untagged = (xerInstr == null) ? false : xerInstr.isUntagged();

            // -1 means no matching field was found by the scan below.
            int nilFieldIdx = -1;
            int defaultFieldIdx = -1;
            int untaggedFieldIdx = -1;

            // Positions of the element fields in declaration order, with i counting them. The
            // extra slot keeps a read one past the last entry in bounds, and decodeElements
            // replaces such a read with the member count.
            int [] element_indices = new int [fieldsCount+1];
            int i = 0;

            // Next leading position taken by the embedded-values and use-order components, which
            // are created here and not decoded as elements.
            int pos = 0;
            boolean extensible = seqInfo.isExtensible();

            XUseOrder useOrder = null;

            // Pre-instantiate embedded value container, if needed
            if (has_embed_values)
            {
                try {
                    // Keep track of component creation order
                    embed = (AbstractContainer)collection.createInstance(pos);
                    presence_bits.set(pos);
                    collection.setComponent(embed, pos);
                    pos++;

                    // Add embedded value container to the stack
                    // This allows the inner coder to eventually reference the
                    // embedded values
                    coder.pushEmbedValues(embed);

                }
                catch (Exception e) {
                    throw DecoderException.wrapException(e);
                }
            }
            
            if ((xerInstr != null) && (xerInstr.isUseOrder() == true)) { 
		        try {

		        	// The use-order field holds a list whose element type is an enumeration; its
		        	// labels name the element fields that may appear in any order.
		        	ContainerInfo forder = (ContainerInfo)fields.getFieldInfo(pos).getTypeInfo();
                    use_order = (AbstractContainer)collection.createInstance(pos);
                    ei = (EnumeratedInfo)forder.getElementType();
                    // Example: without embedded values the use-order field sits at 0, so toSkip is
                    // 0 and enumerated value 0 maps to field 1. With embedded values it sits at 1,
                    // so value 0 maps to field 2. With useNil, -1 maps value 0 to field 0 of the
                    // nested sequence.
                    toSkip = useNil ? -1 : pos;
                    
                    XTagsProperties props = xerInstr.getProperties();
                    if (props != null) {
                        useOrder = props.getUseOrder();   	
                    }			        
                    presence_bits.set(pos);
                    collection.setComponent(use_order, pos);
                
                    pos++;
                    
                }
                catch (Exception e) {
                    throw DecoderException.wrapException(e);
                }
		        	
            }
            
            // First loop through all the fields and determine which ones need to
            // be processed
            //
            for (int fIdx = pos; fIdx < fieldsCount; fIdx++) {

                FieldInfo fieldInfo = fields.getFieldInfo(fIdx);
                
                XTags xFieldInstr = coder.getXERInstructions(fieldInfo.getTypeInfo());

                //
                // If the field is an attribute, skip it for now - it has to be first in the
                // XML encoding
                //
                if ( (xFieldInstr != null) &&
                     ((xFieldInstr.isAttribute() == true) ||
                       (xFieldInstr.isAnyAttributes() == true)) ) {
                    // Attributes come from decodeAttributes and are left out of element_indices.
                    continue;
                }

                // When several optional element fields exist, the last one becomes the nil field.
                if (useNil && fieldInfo.isOptional()) {
                    nilFieldIdx = fIdx;
                }
                // The default-for-empty target ends up as the last element field scanned.
                if (defaultForEmpty && !useNil && !has_embed_values) {
                    defaultFieldIdx = fIdx;
                }
                // Records the last element field that is untagged and neither optional nor
                // defaulted, so that empty or untagged content can still reach it.
                if ((xFieldInstr != null) && (xFieldInstr.isUntagged() == true) &&
                    (fieldInfo.isOptional() != true) && (fieldInfo.hasDefault() != true)) {
                    untaggedFieldIdx = fIdx;
                }
                element_indices[i++] = fIdx;
            }
            
            if ((xerInstr != null) &&
                (xerInstr.hasAttributes() || xerInstr.hasAnyAttributes() || useNil)) {
               // decodeAttributes also fills presence_bits. With useNil, the bit of the nil field
               // read right after this decides whether the value is treated as nil.
               decodeAttributes(coder, collection, seqInfo, is, seqInfo.getAttributeTagDecoder(), presence_bits);
            }
            
            boolean isNil = useNil ? presence_bits.get(nilFieldIdx) : false;

            boolean check = false;

            // Tells inner decoders that the enclosing element had no content; an untagged sequence
            // does not own the element, so it leaves the flag alone. The flag is reset under the
            // same condition at the end.
            if ((noData == true) && (untagged == false)) {
               coder.setDecodingEmptyContent(true);
            }

            // Element content is decoded only when there is at least one element field and one of
            // these holds: non-empty content that is not nil; useNil without nil and without
            // default-for-empty; an untagged sequence; or a mandatory untagged field without
            // default-for-empty.
            if (((!noData && !isNil) ||
                 (useNil && !isNil && (defaultForEmpty != true)) ||
                 untagged ||
                 ((untaggedFieldIdx >= 0) && (defaultForEmpty != true))) && (i > 0)) {
                if (use_order != null) {
                    SequenceInfo orderInfo = seqInfo;
                    AbstractCollection orderCollection = collection;
                    BitSet orderBits = presence_bits;
                    // With useNil, the ordered elements belong to the nested sequence in the nil
                    // field, so that sequence is created, stored, marked present, and given its
                    // own presence bits.
                    if (useNil) {
                        orderInfo = (SequenceInfo)fields.getFieldInfo(nilFieldIdx).getTypeInfo();

                        Fields fields1 = orderInfo.getFields();
                        orderBits = new BitSet(fields1.count());
                        try{
                            orderCollection = (AbstractCollection)collection.createInstance(nilFieldIdx);
                        }
                        catch(Exception e) {
                            throw DecoderException.wrapException(e);
                        }
                        collection.setComponent(orderCollection, nilFieldIdx);
                        presence_bits.set(nilFieldIdx);

                    }
                    decodeUseOrderElements(coder, orderCollection, orderInfo, is, use_order, ei, toSkip, useOrder, orderBits);
                }
                else {
                    // Without a use-order field, useNil makes the whole content the value of the
                    // nil field, decoded as a single component.
                    if (useNil) {
                        FieldInfo fieldInfo = fields.getFieldInfo(nilFieldIdx);
                        int fIdx1 = fieldInfo.getFieldId();

                        collection.setComponent(coder.decodeValue(collection.createInstance(fIdx1), fieldInfo.getTypeInfo(),
                                           is,fieldInfo,-1,null,true),fIdx1);
                        presence_bits.set(nilFieldIdx);
                    }
                    else {
                        decodeElements(coder, collection, seqInfo, is, tag, xerInstr, element_indices, i, fields, extensible, untaggedFieldIdx >= 0);
                    }
                }
            }
            else {
                // Reads the next tag and returns it to the stream, leaving the read position where
                // it was.
                if (embed != null && (noData != true)) {
                    coder.decodeTag(is);
                    coder.pushbackToken();
                }
                // Only this branch checks mandatory fields here. The element-decoding paths do
                // their own presence checks.
                check = true;
            }

            // Empty content with embedded values and no default still records an empty-string
            // embedded value when none was collected.
            if (noData && (embed != null) && (defaultForEmpty != true)) {
                if ((embed.getSize()) == 0) {
                   coder.setNextEmbedValue("");
                }
            }    

            // xerInstr is non-null whenever defaultForEmpty is true. The default is cloned so that
            // the stored component is a separate object from the one held in the properties.
            if ((defaultForEmpty == true) && (noData || isNil)) {
               AbstractData val = (AbstractData)xerInstr.getProperties().getDefaultValue().clone();
               // The default goes to the embedded-values default when embedded values exist and
               // the value is not nil. Otherwise it goes to the nil field under useNil, or to the
               // last element field without useNil. A nil value with useNil gets no default.
               if ((embed != null) && (isNil != true)) {
                   coder.setDefaultEmbedValue(val);                	
               }
               else if (useNil && (isNil != true)) {
                   collection.setComponent(val, fields.getFieldInfo(nilFieldIdx).getFieldId());
                   presence_bits.set(nilFieldIdx);
               }
               else if (useNil != true) {
                   collection.setComponent(val, fields.getFieldInfo(defaultFieldIdx).getFieldId());
                   presence_bits.set(defaultFieldIdx);
               }
            }

            if (embed != null) 
                {
                    try {
                        // Undoes the push made while creating the embedded-values container; pop
                        // is declared with EncoderException, so it is rewrapped for the decoder.
                        coder.popEmbedValues();
                    }
                    catch (EncoderException e) {
                        throw DecoderException.wrapException(e);
                    } 
                }


            if (check) {
                // The false argument is the one used whenever no extension element was skipped.
                verifyFieldsPresence(fields, presence_bits, false);
            }
            if ((noData == true) && (untagged == false)) {
               coder.setDecodingEmptyContent(false);
            }

        }
        catch (MetadataException e) {
            throw DecoderException.wrapException(e);
        }
        return data;
     }
	    
    /**
     * Matches child element tags in declaration order against element_indices[0..count), filling
     * each component and skipping over fields that may be absent. A final pass fills or rejects
     * every field still missing. The last parameter is true when some element field is mandatory
     * and untagged.
     */
    private void decodeElements(EXerCoder coder, AbstractCollection collection,
        SequenceInfo seqInfo, EXerReader is, ETokenizer.Tag tag, XTags xerInstr,
        int[] element_indices, int count, Fields fields, boolean extensible,
        boolean untaggedFieldIdx) 
        throws MetadataException, DecoderException, IOException {
        
        int element_counter = 0;
        // field_idx is the next expected field position, and element_counter always points one
        // past its entry. decode calls this only when count is above 0.
        int field_idx = element_indices[element_counter++];
        int memberCount = fields.count();

        boolean untagged = (xerInstr == null) ? false : xerInstr.isUntagged();

        // is there content to decode, or is the sequence (or one of its mandatory fields) untagged?
        if ((coder.isEmptyContent() != true) || (untagged == true) || (untaggedFieldIdx == true)) {

            // Extension insertion point. A value of 0 is replaced by the member count below, after
            // the two early-return cases have used it.
            int start = seqInfo.insertionPoint();

            // A sole mandatory untagged field takes the whole content as its value, with no tag
            // matching; the final presence pass is skipped by the return.
            if ((count == 1)) {
                FieldInfo singleFieldinfo = fields.getFieldInfo(field_idx);
                XTags oneFldXerInstr = coder.getXERInstructions(singleFieldinfo.getTypeInfo());
                if ((oneFldXerInstr != null) && (oneFldXerInstr.isUntagged() == true) &&
                    (singleFieldinfo.isOptional() != true) && (singleFieldinfo.hasDefault() != true)) {
                    int idx = singleFieldinfo.getFieldId();
                    AbstractData data = (AbstractData)collection.createInstance(idx);
                    if (coder.tracingEnabled()) {
                        coder.trace(new EXerTraceField(singleFieldinfo.getFieldName()));
                    }
                    collection.setComponent(coder.decodeValue(data,singleFieldinfo.getTypeInfo(),
                                                is,singleFieldinfo,-1,null,false), idx);
                    return;
                }
            }
                
            // special case
            if (coder.isDecodingEmptyContent() == true) {

                // only process mandatory untagged fields
                for (int i = 0; i < count; i++) {

                    FieldInfo info = fields.getFieldInfo(element_indices[i]);
                    if ((info.isOptional() != true) && (info.hasDefault() != true)) {

                        XTags res = coder.getXERInstructions(info.getTypeInfo());
                        if ((res != null) && res.isUntagged()) {
                            int fidx = info.getFieldId();
                            AbstractData data = (AbstractData)collection.createInstance(fidx);

                            if (coder.tracingEnabled()) {
                                coder.trace(new EXerTraceField(info.getFieldName()));
                            }

                            collection.setComponent(coder.decodeValue(data,info.getTypeInfo(),
                                                   is,info,-1,null, false), fidx);
                        }              	   
                    }           	   
                }
                return;
            }
            
            // get the XTagDecoders, if any
            XTagDecoders xtagDecoders = seqInfo.getXTagDecoders();
            TagDecoders tagDecoders = seqInfo.getTagDecoders();

            // create new decoder stream to read the element tags
            OpenTypeDecoderStream oStrm = new OpenTypeDecoderStream(is);
            ETokenizer.Tag subTag = null;
            
            start = (start == 0) ? memberCount : start;
            
            while (true) {
                subTag = coder.decodeTag(oStrm);
                
                // The closing tag is pushed back so that the caller can consume it.
                if (coder.isEndTag()) {
                    // Since we have reached the end tag of the XML sequence, no more children can be processed.
                    coder.pushbackToken();
                    break;
                }
                
                // All the fields were processed: an untagged sequence gives the tag
                // back, an extensible one ignores it at the insertion point,
                // otherwise the element is unknown.
                if (field_idx >= memberCount) {
                    if (untagged == true) {
                       // place the tag back
                       coder.pushbackToken();
                       break;
                    }                    
                    if (extensible) {
                        // Example: with 3 members and an insertion point of 0, start becomes 3.
                        // Once field_idx reaches 3, each trailing unknown element is skipped; any
                        // other position throws.
                        if (field_idx == start) {
                            // skip the bytes until the next element's tag is found
                            skipContents(coder, is, oStrm, collection);
                            oStrm.reset(false);
                            continue;
                        }
                    }
                    throw new DecoderException(ExceptionDescriptor._xml_unknown_field,null,
                                              subTag.getName());
                }
                

                // Name-based XTagDecoders take precedence. Without one, a TagDecoder maps the tag,
                // and a missing or empty TagDecoder accepts the tag as the expected field without
                // checking its name.
                XTagDecoder xtDecoder = (xtagDecoders != null) ? 
                    xtagDecoders.getTagDecoder(field_idx) : null;
                
                int mIdx = -1;
                if (xtDecoder == null) {
                    TagDecoder decoder = tagDecoders.getTagDecoder(field_idx);
                    if ((decoder == null) || (decoder.count() == 0) ) {
                        mIdx = field_idx;
                    }
                    else {
                        mIdx = decoder.getFieldIndex(subTag.getNamespace(),subTag.getLocalName(),fields);
                    }
                }
                else {
                    mIdx = xtDecoder.getFieldIndex(subTag.getNamespace(),subTag.getLocalName());
                }
                
                if (mIdx != field_idx) {
                    // Unknown tag. For an untagged sequence the tag may belong to the enclosing
                    // content, while an extensible sequence may skip it as an extension.
                    if (mIdx < 0) {
                        // not found
                        if (extensible != true) {
                            // is the sequence tag untagged?
                            if (untagged == true) {
                                // Walks the remaining fields, filling each mandatory untagged
                                // field that has an empty encoding. If every remaining field
                                // passes, the tag is returned and decoding ends; otherwise it is
                                // an unknown field.
                                boolean to_exit = false;
                                for (; (element_counter < count) && !to_exit; element_counter++) {
                                    FieldInfo m = fields.getFieldInfo(field_idx);
                                    XTags res = coder.getXERInstructions(m.getTypeInfo());
                                    
                                    if ((m.isOptional() != true) && (m.hasDefault() != true)) {
                                        if ((res != null) &&
                                            (res.isUntagged() == true) &&
                                            (coder.hasEmptyEncoding(m.getTypeInfo()) == true)) {
                                            AbstractData data;
                                            try {
                                                data = coder.getDataForEmpty(m.getTypeInfo());
                                            }
                                            catch (Exception e) {
                                                throw DecoderException.wrapException(e);                                                
                                            }
                                            collection.setComponent(data, m.getFieldId());
                                        }
                                        else {
                                            to_exit = true;
                                        }
                                    }
                                    field_idx = element_indices[element_counter];
                                }
                                if (to_exit != true) {
                                    // place the tag back
                                    coder.pushbackToken();
                                    break;
                                }
                            }
                            throw new DecoderException(ExceptionDescriptor._xml_unknown_field,null,
                                                      subTag.getName());
                        }
                        // An extension element is accepted only at the insertion point. Every
                        // mandatory field before it must be untagged with an empty encoding; the
                        // final pass after the loop fills these.
                        if (field_idx < start) {
                            for (; field_idx < (start-1) ; field_idx = element_indices[element_counter++]) {
                                FieldInfo m = fields.getFieldInfo(field_idx);
                                //
                                // is the field optional?
                                if ((m.isOptional() != true) && (m.hasDefault() != true)) {
                                    XTags res = coder.getXERInstructions(m.getTypeInfo());
                                    if ((res == null) ||
                                        (res.isUntagged() != true) ||
                                        (coder.hasEmptyEncoding(m.getTypeInfo()) != true)) {
                                        throw new DecoderException(ExceptionDescriptor._xml_unknown_field,null,
                                                                  subTag.getName());
                                    }
                                }
                            }
                        }
                        else if (field_idx > start) {
                            throw new DecoderException(ExceptionDescriptor._xml_unknown_field,null,
                                                      subTag.getName());
                        }
                        // skip the bytes until the next field's tag is found
                        skipContents(coder, is, oStrm, collection);
                        oStrm.reset(false);
                        continue;
                    }
                    
                    // The tag matched a later field, so each field passed over must be optional,
                    // defaulted, or untagged with an empty encoding, and the last kind is filled
                    // with its empty value.
                    for (; field_idx < mIdx ; field_idx = element_indices[element_counter++]) {
                        FieldInfo m = fields.getFieldInfo(field_idx);
                        AbstractData data = null;
                        //
                        // is the field optional?
                        if ((m.isOptional() != true) && (m.hasDefault() != true)) {
                            XTags res = coder.getXERInstructions(m.getTypeInfo());
                            if ((res == null) ||
                                (res.isUntagged() != true) ||
                                (coder.hasEmptyEncoding(m.getTypeInfo()) != true)) {
                                throw new DecoderException(ExceptionDescriptor._xml_unknown_field,null,
                                                          subTag.getName());
                            }
                            else {
                                try {
                                    data = coder.getDataForEmpty(m.getTypeInfo());
                                }
                                catch (Exception e) {
                                    throw DecoderException.wrapException(e);
                                }
                                collection.setComponent(data, m.getFieldId());
                            }
                        }
                    }
                }
                
                // found match
                field_idx = element_indices[element_counter++];
                // Past the collected entries the expected position becomes the member count, so
                // the next tag reaches the all-fields-processed branch.
                if (element_counter > count)
                    field_idx = memberCount;

                FieldInfo fieldinfo = fields.getFieldInfo(mIdx);
                XTags fieldXerInstr = coder.getXERInstructions(fieldinfo.getTypeInfo());
                boolean fieldUntagged = ((fieldXerInstr != null) && 
                                         (fieldXerInstr.isUntagged() == true));
                boolean isAnyField = ((fieldXerInstr != null) && 
                                      (fieldXerInstr.isAnyElement() == true));

                // A removed field is an error, and the field name is added to the exception's
                // context trace.
                if (fieldinfo.isRemoved()) {
                   String a = "field '" + fieldinfo.getFieldName() + "'";
                   DecoderException e = new DecoderException(ExceptionDescriptor._ber_field_removed,null);
                   e.appendToContextTrace(a);
                   throw e;
                }

                int fIdx = fieldinfo.getFieldId();
                AbstractData data = collection.createInstance(fIdx);

                // An any-element field, or an untagged open-type field, is read raw through oStrm
                // without a tag. Any other untagged field gets the tag pushed back, so that its
                // own decoder sees the tag as content.
                boolean useOS = ((isAnyField || (fieldUntagged && coder.isOpenType(data)))) ? true : false;
                if (fieldUntagged && !useOS) {
                    // place the tag back
                    coder.pushbackToken();
                }

                if (coder.tracingEnabled()) {
                   coder.trace(new EXerTraceField(fieldinfo.getFieldName()));
                }

                collection.setComponent(coder.decodeValue(data,fieldinfo.getTypeInfo(),
                                                          useOS ? oStrm : is,fieldinfo,-1,
                                        useOS ? null : subTag, !fieldUntagged), fIdx);

                // Clears what oStrm buffered for this element before the next tag is read.
                oStrm.reset(false);

            }
        }

        // Final presence pass. Each absent element field must be optional, defaulted, or untagged
        // with an empty encoding, which is then filled; any other absent field raises _field_omit
        // with its name.
        for (int i = 0; i < count; i++) {
            int f_idx = element_indices[i];
            FieldInfo mbr = fields.getFieldInfo(f_idx);

            int fIdx = mbr.getFieldId();
            AbstractData data = null;
            if (collection.componentIsPresent(fIdx) != true) {
                //
                // is the field optional?
                if ((mbr.isOptional() != true) && (mbr.hasDefault() != true)) {
                    XTags res = coder.getXERInstructions(mbr.getTypeInfo());
                    if ((res == null) ||
                        (res.isUntagged() != true) ||
                        (coder.hasEmptyEncoding(mbr.getTypeInfo()) != true)) {
                        throw new DecoderException(ExceptionDescriptor._field_omit,null,mbr.getFieldName());
                    }
                    else {
                        try {
                            data = coder.getDataForEmpty(mbr.getTypeInfo());
                        }
                        catch (Exception e) {
                            throw DecoderException.wrapException(e);
                        }
                        collection.setComponent(data, mbr.getFieldId());
                    }
                }
            }
        }
            
    }
    
    /**
     * Decodes child elements that may come in any order. Each local name is looked up among the
     * enumeration labels, mapped to a field position, decoded, and its enumerated value appended
     * to co, which records the order. pos is the offset from decode; presence_bits also catches
     * repeated elements.
     */
    private void decodeUseOrderElements(EXerCoder coder, AbstractCollection collection,
            SequenceInfo seqInfo, EXerReader is, AbstractContainer co, EnumeratedInfo ei, int pos,
            XUseOrder useOrder, BitSet presence_bits) 
         throws MetadataException, DecoderException, IOException 
    {
    	coder.getXERInstructions(seqInfo);
    
        MemberList off = ei.getEnumerationList();
        Fields fields = seqInfo.getFields();
        fields.count();
        boolean extensible = seqInfo.isExtensible();

        boolean to_fail = false;

        Object off_value = null;
        Enumerated off_int = null;
        Enumerated off_int_tmp ;

        String elemName = null;
        
        try{
        	// Template instance used only to look up enumerated values from their label values.
        	off_int_tmp = (Enumerated) ei.createInstance();
        }
        catch (Exception e) {
            throw DecoderException.wrapException(e);
        }

        // create new decoder stream to read the element tags
        OpenTypeDecoderStream oStrm = new OpenTypeDecoderStream(is);
        ETokenizer.Tag subTag = null;

        while(true) {
            subTag = coder.decodeTag(oStrm);

            if (coder.isEndTag()) { 
                coder.pushbackToken();
                break;
            }

            elemName = subTag.getLocalName();
        	
        	// Use the element name (an enumerated label of possible collection components)
        	// to find the corresponding position in the collection.
        	// This will serve as an index in the use_order array to determine the element position
        	// in the set of sequence elements
            int idx = resolveName(off, elemName);
            if (idx >= 0) {
                off_value = off.getValue(idx);
                off_int = off_int_tmp.lookupValue(off_value);
            	if (useOrder == null) {
            		// The field position is the enumerated value plus pos plus 1. For example,
            		// value 2 with pos 0 gives field 3.
            		idx = (int)off_int.longValue()+pos + 1;
            	}
            	else {
                    // When explicit use-order properties exist, they map the enumerated value to a
                    // field instead of the arithmetic above.
                    idx = useOrder.getFieldIndex(off_int);
            	}
            }
            // Unknown element: skip it if the sequence is extensible
            if (idx < 0) {
                if (extensible) {
                    to_fail = true;
                    skipContents(coder, is, oStrm, collection);
                    oStrm.reset(false);
                    continue;
                }
                else {
                    throw new DecoderException(ExceptionDescriptor._xml_unknown_field,null,
                            subTag.getName());                	
                }
            }

            FieldInfo fieldinfo_out = fields.getFieldInfo(idx);
            if (fieldinfo_out.isRemoved()) {
                String a = "field '" + fieldinfo_out.getFieldName() + "'";
                throw new DecoderException(ExceptionDescriptor._ber_field_removed,a);
            }
            // keep track of repeated occurrences
            if (presence_bits.get(idx) != true) {
            	presence_bits.set(idx);
            }
            else {
                String a = "field '" + fieldinfo_out.getFieldName() + "'";
                throw new DecoderException(ExceptionDescriptor._field_repeat,a);
            }
            int fIdx1 = fieldinfo_out.getFieldId();
            AbstractData data = (AbstractData)collection.createInstance(fIdx1);


            boolean fieldUntagged = false;            
            boolean isAnyField = false;            

            XTags fieldXerInstr = coder.getXERInstructions(fieldinfo_out.getTypeInfo());

            isAnyField = ((fieldXerInstr != null) && 
                          (fieldXerInstr.isAnyElement() == true));
            fieldUntagged = ((fieldXerInstr != null) && 
                             (fieldXerInstr.isUntagged() == true));                        
            boolean useOS  = ((isAnyField || (fieldUntagged && coder.isOpenType(data)))) ? true : false;

            collection.setComponent(coder.decodeValue(data,fieldinfo_out.getTypeInfo(),
                                         useOS ? oStrm : is,fieldinfo_out,-1,
                                    useOS ? null : subTag, true), fIdx1);

            // The order entry is appended only after the field decoded without an exception.
            co.addElement(off_int);
            oStrm.reset(false);
        }
        
        // Mandatory fields that never appeared are checked here, with to_fail set once an unknown
        // element has been skipped.
        verifyFieldsPresence(fields, presence_bits, to_fail);
    }


    // Get singleton instance.
    //
    static EXerPrimitive getInstance() { 
        // Returns the shared sequence instance through the EXerPrimitive type.
        return c_primitive;
    }

    // Find the index of a field using its name
    //
    protected int resolveName(MemberList m, String collectionItemName) {
	    // Resolve member name to index
	    int nMembers = m.count();
	    // Linear search with case-sensitive equals; the first member with that exact name wins,
	    // and -1 means no member matched.
	    for (int i = 0; i < nMembers; i++) {
		    if (collectionItemName.equals((m.getMember(i).getName()))) {
			    return i;
		    }
	    }
	    return -1;
    }

}

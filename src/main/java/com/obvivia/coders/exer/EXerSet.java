/*
 * Decodes an XER SET value from an EXerReader into an AbstractCollection, using the set's
 * metadata: SetInfo, its Fields, its tag decoders and the per-type XTags instructions that the
 * EXerCoder returns. Attributes are read first. Element fields are then matched by tag name in any
 * order, and each is decoded through EXerCoder.decodeValue and stored with setComponent. A BitSet
 * indexed by field position records which fields arrived, so a repeat can be caught. Missing
 * mandatory fields that allow an empty encoding are filled in before presence is checked. The
 * coder's scope and empty-content state are set on entry and restored on the normal exits.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.VisitorException;
import com.obvivia.coders.DecoderException;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.SetInfo;
import com.obvivia.metadata.TagDecoder;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XTagDecoder;
import com.obvivia.metadata.XTags;
import com.obvivia.util.ExceptionDescriptor;

import java.util.BitSet;

/**
 * Holds no instance fields; one shared instance is kept in c_primitive and returned by
 * getInstance.
 */
public class EXerSet
    extends EXerCollection
{
    public static EXerSet c_primitive = new EXerSet();

    protected EXerSet()
    {
    }

    static EXerPrimitive getInstance()
    {
        return c_primitive;
    }

    /**
     * Fills this_val in place and returns that same object. The do/while(dummy) body runs exactly
     * once, so each break inside it jumps straight to the return.
     */
    protected AbstractData decode(EXerCoder xer_coder, AbstractData this_val,
                               TypeInfo typeinfo,
                               EXerReader in)
        throws DecoderException, java.io.IOException
    {
        try {
            boolean dummy = false;
            AbstractCollection val = (AbstractCollection)this_val;
            SetInfo set_info = (SetInfo) typeinfo;
            XTags xexi = xer_coder.getXERInstructions(typeinfo);
            Fields fields = set_info.getFields();
            int field_count = fields.count();
            // Bit i means the field at position i in Fields has been set, whether by the tag loop
            // or by the empty-encoding fill-in. The map is keyed by position, never by field id.
            BitSet field_map = new BitSet(field_count);
            FieldInfo untagged_empty_field = null;
            int tagged_field_count = 0;
            TagDecoder tag_decoder = set_info.getTagDecoder();
            XTagDecoder xtag_decoder = set_info.getXTagDecoder();
            int fi;
            FieldInfo field_info;
            int field_number;
            boolean extensible = set_info.isExtensible();
            boolean undecoded_extension_bit = false;
            boolean scope_mark = false;
            // When the set itself is untagged, the tags it reads belong to the enclosing content,
            // so below an unknown or repeated tag ends the set instead of failing the decode.
            boolean is_untagged = xexi == null ? false : xexi.isUntagged();
            // Read once on entry. The same test, decoding_empty && !is_untagged, guards turning
            // the coder's empty-content decoding mode on and turning it off again at each exit.
            boolean decoding_empty = xer_coder.isEmptyContent();

            // The scope opened here is closed again before every exit from the loop body.
            if( typeinfo.isScope() ) {
                xer_coder.openScope( typeinfo );
                scope_mark = true;
            }

            // Attribute fields are decoded before any element, and decodeAttributes receives the
            // same field_map that the element loop uses.
            if( xexi != null && (xexi.hasAttributes() || xexi.hasAnyAttributes()) ) {
                decodeAttributes(xer_coder, val, set_info, in,
                                 set_info.getAttributeTagDecoder(),
                                 field_map);
            }

        next_field:
            do {
                // Count the element fields and remember a mandatory
                // untagged one.
                for( fi = 0; fi < field_count; fi++ ) {
                    field_info = fields.getFieldInfo(fi);
                    XTags field_xexi = xer_coder.getXERInstructions(field_info.getTypeInfo());
                    // A field with no XER instructions counts as an element. The last mandatory
                    // untagged element field seen is kept, which matters only when it is the sole
                    // element field. For example, fields {attribute a, mandatory untagged b} give
                    // tagged_field_count 1 and untagged_empty_field b, so all the content goes to
                    // b.
                    if( field_xexi == null || (
                        !field_xexi.isAttribute() &&
                        !field_xexi.isAnyAttributes()) ) {
                        tagged_field_count++;
                        if( field_xexi != null && field_xexi.isUntagged() && !field_info.isOptional() &&
                            !field_info.hasDefault() )
                            untagged_empty_field = field_info;
                    }
                }

                if( decoding_empty && !is_untagged )
                    xer_coder.setDecodingEmptyContent(true);

                // A single mandatory untagged element field takes the whole content.
                if( tagged_field_count == 1 && untagged_empty_field != null )
                {
                    field_info = untagged_empty_field;
                    TypeInfo field_type = field_info.getTypeInfo();
                    field_number = field_info.getFieldId();
                    AbstractData component = val.createInstance(field_number);
                    if( xer_coder.tracingEnabled() )
                        xer_coder.trace(new EXerTraceField(field_info.getFieldName()));

                    // The final false matches the tag loop below, where that argument is true only
                    // for tagged fields.
                    val.setComponent(xer_coder.decodeValue(component,field_type,in,field_info,-1,null,false),
                                     field_number);
                    if( decoding_empty && !is_untagged )
                        xer_coder.setDecodingEmptyContent(false);
                    if( scope_mark )
                        xer_coder.closeScope( typeinfo );
                    break;
                }

                // In empty-content mode, set above or already set by the caller, no tags are read.
                // Only mandatory untagged element fields are decoded, each from the same empty
                // content, and the presence check further down is skipped.
                if( tagged_field_count > 0 && xer_coder.isDecodingEmptyContent() )
                {
                    for( fi = 0; fi < field_count; fi++ ) {
                        field_info = fields.getFieldInfo(fi);
                        if( !field_info.isOptional() && !field_info.hasDefault()) {
                            XTags field_xexi = xer_coder.getXERInstructions(field_info.getTypeInfo());
                            if( field_xexi != null &&  field_xexi.isUntagged() && !field_xexi.isAttribute() && !field_xexi.isAnyAttributes() ) {
                                field_number = field_info.getFieldId();
                                AbstractData component = val.createInstance(field_number);
                                if( xer_coder.tracingEnabled() )
                                    xer_coder.trace(new EXerTraceField(field_info.getFieldName()));

                                val.setComponent(xer_coder.decodeValue(component,field_info.getTypeInfo(),in,
                                        field_info, -1, null, false),field_number);
                            }
                        }

                    }
                    if( decoding_empty && !is_untagged )
                        xer_coder.setDecodingEmptyContent(false);
                    if( scope_mark )
                        xer_coder.closeScope( typeinfo );
                    break;

                }

                // Open-type fields read from this wrapper instead of in. It is reset after each
                // decoded field and after each skipped unknown field.
                OpenTypeDecoderStream otds = new OpenTypeDecoderStream(in);

                // The tag loop runs for non-empty content, and always for an untagged set, whose
                // tags come from the enclosing content.
                if (!xer_coder.isEmptyContent() || is_untagged) {
                    // Loop over the set of incoming tags.
                    for ( ; ; ) {

                        // Decode the next tag.
                        ETokenizer.Tag next_tag = xer_coder.decodeTag(otds);
                        // The end tag is pushed back, so it stays for whoever reads next.
                        if( xer_coder.isEndTag() ) {
                            // Hit end of sequence of fields.
                            xer_coder.pushbackToken();
                            break;
                        }

                        // xtag_decoder wins over tag_decoder, and a tag_decoder with no entries
                        // counts as absent. With neither, every tag maps to position 0. A negative
                        // index means the name is unknown.
                        if( xtag_decoder != null )  {
                            field_number = xtag_decoder.getFieldIndex(next_tag.getNamespace(),
                                                                      next_tag.getLocalName());

                        } else if (tag_decoder != null && tag_decoder.count() != 0)  {
                            field_number = tag_decoder.getFieldIndex(next_tag.getNamespace(),
                                                                     next_tag.getLocalName(),
                                                                     fields);
                        } else {
                            field_number = 0;
                        }

                        // An unknown tag ends an untagged set with the tag pushed back. In an
                        // extensible set it is skipped and recorded; otherwise it fails the
                        // decode.
                        if( field_number < 0 )  {
                            if( xexi != null && xexi.isUntagged() ) {
                                xer_coder.pushbackToken();
                                // Fields which are missing their
                                // beginning tags mark the end of the
                                // set.
                                break;
                            }
                            if( extensible ) {
                                // The flag is passed to verifyFieldsPresence after the loop.
                                undecoded_extension_bit = true;

                                // Skip unknown field.
                                skipContents(xer_coder,in,otds,val);
                                otds.reset(false);
                                continue;
                            }
                            else {
                                throw new DecoderException(ExceptionDescriptor._xml_unknown_field, null, next_tag.getName());
                            }
                        }

                        // Get the field info and type info for
                        // the incoming field.
                        field_info = fields.getFieldInfo(field_number);

                        // A removed field is rejected before it is marked in field_map.
                        if( field_info.isRemoved())
                            throw new DecoderException(ExceptionDescriptor._ber_field_removed, "field '" + field_info.getFieldName() + "'");

                        // A second tag for the same position ends an untagged set, with the tag
                        // pushed back. In any other set it is a repeat error.
                        if (field_map.get(field_number)) {
                            if( is_untagged ) {
                                xer_coder.pushbackToken();
                                break;
                            }
                            else
                                throw new DecoderException(ExceptionDescriptor._field_repeat,"field '" + field_info.getFieldName() + "'");
                        }

                        field_map.set(field_number);

                        if( field_info.isRemoved() ) {
                            VisitorException vis = new DecoderException(ExceptionDescriptor._ber_field_removed, null);
                            vis.appendToContextTrace( "field '" + field_info.getFieldName() + "'");
                            throw vis;
                        }

                        // From here field_number is the field id used by createInstance and
                        // setComponent, while field_map stays keyed by position.
                        field_number = field_info.getFieldId();
                        AbstractData component = val.createInstance(field_number);
                        
                        // Decode the value.
                        XTags field_xexi = xer_coder.getXERInstructions(field_info.getTypeInfo());
                        
                        boolean anyElement_in_set = false;
                        if (field_xexi == null)
                            anyElement_in_set = false;
                        else if (field_xexi.isAnyElement()) {
                            anyElement_in_set = true;
                        }


                        // A field counts as an open type when its instructions mark any-element,
                        // or when it is untagged and the coder reports its component as an open
                        // type. Open types read from otds and receive no tag.
                        boolean open_type = anyElement_in_set ||
                            (field_xexi != null && field_xexi.isUntagged() && xer_coder.isOpenType(component));
                        // For an untagged field that is not an open type, the tag just read starts
                        // the field's own content, so it is pushed back for decodeValue to read
                        // again. Tagged fields instead get next_tag, and the last argument is true
                        // for them.
                        if( field_xexi != null && field_xexi.isUntagged() && !open_type )
                            xer_coder.pushbackToken();
                            
                        

                        AbstractData tmp = xer_coder.decodeValue(component,
                                                         field_info.getTypeInfo(),
                                                         open_type ? otds : in,
                                                         field_info,
                                                         -1,
                                                                  open_type ? null : next_tag,
                                                         field_xexi == null || !field_xexi.isUntagged());
                        val.setComponent(tmp,field_number);
                        otds.reset(false);

                    } // Use Tag Loop
                } // There are fields.

                // After the tags, each missing mandatory untagged element field whose type has an
                // empty encoding gets the value that getDataForEmpty builds, and is marked so the
                // presence check accepts it. For example, a required untagged field with no
                // matching tag is filled in instead of being reported missing.
                for( int i = 0; i < field_count; i++) {
                    if( field_map.get(i) )
                        continue;
                    field_info = fields.getFieldInfo(i);
                    if( field_info.isOptional() || field_info.hasDefault())
                        continue;
                    XTags field_xexi = xer_coder.getXERInstructions(field_info.getTypeInfo());
                    if( field_xexi == null || !field_xexi.isUntagged() || field_xexi.isAttribute() || field_xexi.isAnyAttributes())
                        continue;
                    if( !xer_coder.hasEmptyEncoding(field_info.getTypeInfo()) )
                        continue;

                    AbstractData tmp;
                    try {
                        tmp = xer_coder.getDataForEmpty(field_info.getTypeInfo());
                    }
                    catch (Exception e) {
                        // Any failure while building the empty value is rethrown as a
                        // DecoderException.
                        throw DecoderException.wrapException(e);
                    }
                    val.setComponent(tmp, field_info.getFieldId());
                    field_map.set(i);
                }

                // The presence check sees field_map after the fill-ins, together with whether an
                // unknown extension was skipped.
                verifyFieldsPresence(fields,field_map,undecoded_extension_bit);

                // The scope is closed and the empty-content mode is reset only after every field,
                // fill-ins included, has been decoded.
                if( scope_mark ) {
                    xer_coder.closeScope( typeinfo );
                }

                if( decoding_empty && !is_untagged )
                    xer_coder.setDecodingEmptyContent(false);

            } while(dummy);

            return this_val;

        } catch( MetadataException e ) {
            // Metadata lookups that fail anywhere above come out as a DecoderException.
            throw DecoderException.wrapException(e);
        }
    }
}

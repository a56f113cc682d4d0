/*
 * Decodes a BER SEQUENCE into an AbstractCollection by reading component tags and lengths in a
 * loop until the definite length is used up or an end-of-contents marker arrives. Each tag is
 * matched against the tag decoder for the next expected position, which may pass over fields and
 * apply their defaults; the matched field is decoded through the coder and stored. Unknown tags
 * are skipped in extensible types, and the insertion point decides where that is allowed. After
 * the loop, trailing fields are checked for omitted mandatory ones and their defaults are filled
 * in, and any exception is rethrown through DecoderException.wrapException.
 */
package com.obvivia.coders.ber;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.SequenceInfo;
import com.obvivia.metadata.TagDecoder;
import com.obvivia.metadata.TagDecoders;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

public class BerSequence extends BerCollection {
    @Override
    public AbstractData decode(BerCoder coder, AbstractData avalue, TypeInfo info, DecoderInputStream in) throws DecoderException, IOException {
        try {
            int nextField = 0;
            long end, length = coder.getLength();

            boolean definite = (length >= 0);
            SequenceInfo si = (SequenceInfo) info;
            Fields fields = si.getFields();
            int fieldCount = fields.count(coder.getProject());
            // Paired with the closeScope call reached after all checks succeed.
            if (info.isScope())
                coder.openScope(info);
            TagDecoders decoders = si.getTagDecoders();
            boolean extensible = si.isExtensible();
            AbstractCollection value = (AbstractCollection) avalue;
            long current = in.count();


            // Adjustment applied to the insertion point index: none when the
            // insertion point is the 0-th element, otherwise 1
            int index = si.insertionPoint();
            // Example: insertion point 3 gives last 3 and decrement 1. An unknown tag before field
            // 2 requires fields up to 1 to be optional or defaulted and resumes at field 2, while
            // one past field 3 is an error. With 0, last is the field count, so unknown tags are
            // also skipped once every field is passed.
            int decrement = (index == 0) ? 0 : 1;
            int last = (index == 0) ? fieldCount : index;

            if (coder.isConstructed() == false)
                throw new DecoderException(ExceptionDescriptor._expec_constr_fnd_prim, null);
            for (;;) {
                if (definite) {
                    end = in.count();
                    // Subtracts the bytes consumed since the last check: a length of 10 with a
                    // 6-byte first component leaves 4, and a 4-byte second component ends the
                    // loop.
                    length -= end - current;
                    current = end;

                    if (length <= 0)
                        break;
                }

                // Decode the tag and length of the next component
                coder.decodeTag(in);
                short tag = coder.getTag();
                coder.decodeLength(in);
                long elementLength = coder.getLength();

                // In indefinite form a zero tag is the end-of-contents marker, and it must have
                // zero length.
                if (definite == false && tag == 0) {
                    if (elementLength != 0)
                        throw new DecoderException(ExceptionDescriptor._non_std_eoc, null);
                    break;
                }

                // In definite form a zero tag with zero length is an end-of-contents marker where
                // none may appear.
                if (tag == 0 && elementLength == 0)
                    throw new DecoderException(ExceptionDescriptor._expect_tag, null);

                int which;
                TagDecoder decoder;
                if (nextField >= fieldCount) {
                    if (extensible == true && nextField == last - decrement) {
                        skipContents(coder, in, value);
                        continue;
                    } else
                        throw new DecoderException(ExceptionDescriptor._unknown_field, null, BerCoder.formatTag(tag));
                }

                decoder = decoders.getTagDecoder(nextField, coder.getProject());

                // Without tag entries for this position, the component is taken as the next field
                // in order.
                if (decoder == null || decoder.count() == 0)
                    which = nextField;
                else {
                    which = decoder.getFieldIndex(tag);

                    if (which < 0) {
                        if (extensible == false) {
                            if (decoder.count() == 1)
                                throw new DecoderException(ExceptionDescriptor._tag_mismatch, null, "expected tag" + BerCoder.formatTag(decoder.getElement(0).getTag()));
                            else
                                throw new DecoderException(ExceptionDescriptor._tag_mismatch, null, BerCoder.formatTag(tag));
                        } else {

                            // This is why and where the insertion point plays a crucial role
                            if (nextField < last) {

                                for (; nextField < (last - decrement); ++nextField) {
                                    FieldInfo fi = fields.getFieldInfo(nextField);
                                    if (fi.isOptional() == false && fi.hasDefault() == false)
                                        throw new DecoderException(ExceptionDescriptor._unknown_field, null, BerCoder.formatTag(tag));

                                }
                            } else if (nextField > last)
                                throw new DecoderException(ExceptionDescriptor._unknown_field, null, BerCoder.formatTag(tag));

                            skipContents(coder, in, value);
                            continue;
                        }
                    }
                }

                // Fields passed over between the last decoded one and the match get their default
                // values; absent fields without defaults are left unset here.
                if (nextField < which) {
                    for (int i = nextField; i < which; ++i) {
                        FieldInfo fInfo = fields.getFieldInfo(i);
                        if (fInfo.hasDefault()) {
                            coder.handleImpliedValue(fInfo);
                        }
                    }
                }

                // Later lookups start after the matched field, so components must follow
                // declaration order.
                nextField = which + 1;
                FieldInfo fi = fields.getFieldInfo(which);
                if (fi.isRemoved()) {
                    String msg = "field '" + fi.getFieldName() + "'";
                    DecoderException de = new DecoderException(ExceptionDescriptor._ber_field_removed, null);
                    de.appendToContextTrace(msg);
                    throw de;

                }
                TypeInfo ftype = fi.getTypeInfo(coder.getProject());
                int fid = fi.getFieldId();
                AbstractData component = value.createInstance(fid);
                if (coder.tracingEnabled())
                    coder.trace(new BerTraceField(fi.getFieldName()));

                AbstractData decoded = coder.decodeValue(component, ftype, in, fi, -1, true);
                value.setComponent(decoded, fid);
            }

            // If decoding stopped inside the field list of an extensible type and the next field
            // is grouped with isGroup accepting the previous field's group flag, every remaining
            // member of that run must be optional or defaulted.
            if (extensible == true && nextField > 0 && nextField < fieldCount) {
                boolean isgroup = fields.getFieldInfo(nextField - 1).isGroup();
                FieldInfo fi = fields.getFieldInfo(nextField);
                if (fi.isGrouped() && fi.isGroup(isgroup)) {
                    do {
                        if (fi.isOptional() == false && fi.hasDefault() == false) {
                            String msg = "field '" + fi.getFieldName() + "'";
                            throw new DecoderException(ExceptionDescriptor._ber_mandatory_field_in_group, msg);
                        }
                        if (fi.hasDefault()) {
                            coder.handleImpliedValue(fi);
                        }
                        fi = fields.getFieldInfo(++nextField);
                    } while (nextField < fieldCount && fi.isGroup(isgroup));

                }
            }

            // Each field not reached by the components must be optional, defaulted or an
            // extension; defaults are applied for the omitted ones.
            while (nextField < fieldCount) {
                FieldInfo fi = fields.getFieldInfo(nextField++);
                if (fi.isOptional() == false && fi.hasDefault() == false && fi.isExtension() == false) {
                    String msg = "field '" + fi.getFieldName() + "'";
                    throw new DecoderException(ExceptionDescriptor._field_omit, msg);
                }
                if (fi.hasDefault()) {
                    coder.handleImpliedValue(fi);
                }
            }

            if (info.isScope())
                coder.closeScope(info);

            return avalue;
        } catch (Exception e) {
            // Any exception, including the DecoderExceptions raised above, goes through
            // wrapException.
            throw DecoderException.wrapException(e);
        }
    }

    /**
     * decode keeps all its state in locals, so this one shared instance serves every call.
     */
    static BerPrimitive createInstance() {
        return c_primitive;
    }

    protected BerSequence() {

    }
    static BerSequence c_primitive = new BerSequence();
}

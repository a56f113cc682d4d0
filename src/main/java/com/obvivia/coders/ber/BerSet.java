/*
 * Decodes a BER SET, whose components may arrive in any order. Each tag is looked up in one tag
 * decoder for the whole type, and the field is decoded through the coder and marked in a bit set
 * of present fields. Repeated or removed fields are rejected, and unknown tags are skipped only
 * when the type is extensible, which also tightens the later extension checks. When the length or
 * an end-of-contents marker ends the loop, verifyFieldsPresence walks the declared fields, reports
 * missing mandatory ones and applies defaults.
 */
package com.obvivia.coders.ber;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.Coder;
import com.obvivia.coders.DecoderException;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.SetInfo;
import com.obvivia.metadata.TagDecoder;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BitSet;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

public class BerSet extends BerCollection {
    @Override
    public AbstractData decode(BerCoder coder, AbstractData avalue,
            TypeInfo info, DecoderInputStream in) throws DecoderException,
            IOException {
        try {
            int which;

            long end, length = coder.getLength();

            boolean definite = (length >= 0);
            SetInfo si = (SetInfo) info;
            Fields fields = si.getFields();
            int fieldCount = fields.count(coder.getProject());
            // One bit per declared field, set as each field is decoded; used both to reject
            // repeats and for the presence checks.
            BitSet present = new BitSet(fieldCount);
            if (info.isScope())
                coder.openScope(info);
            TagDecoder decoder = si.getTagDecoder();
            boolean extensible = si.isExtensible();
            // Set once an unknown extension component is skipped; verifyFieldsPresence then checks
            // missing mandatory extension fields even when no later extension field was present.
            boolean ok_to_ignore = false;
            AbstractCollection value = (AbstractCollection) avalue;
            long current = in.count();

            if (coder.isConstructed() == false)
                throw new DecoderException(ExceptionDescriptor._expec_constr_fnd_prim, null);
            for (;;) {
                if (definite) {
                    end = in.count();
                    // In definite form, stops once the bytes consumed since the start reach the
                    // length.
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

                // A zero tag ends indefinite contents and must have zero length; in definite form
                // it is an error.
                if (definite == false && tag == 0) {
                    if (elementLength != 0)
                        throw new DecoderException(ExceptionDescriptor._non_std_eoc, null);
                    break;
                }

                if (tag == 0 && elementLength == 0)
                    throw new DecoderException(ExceptionDescriptor._expect_tag, null);

                // With no fields, every tag is unknown. With fields but no tag entries, every
                // component maps to field 0. Otherwise the decoder gives the index, or a negative
                // value for an unknown tag.
                if (fieldCount <= 0 || decoder != null && decoder.count() != 0)
                    if (fieldCount == 0)
                        which = -1;
                    else
                        which = decoder.getFieldIndex(tag);
                else
                    which = 0;

                if (which < 0) {
                    if (extensible == true) {
                        ok_to_ignore = true;
                        skipContents(coder, in, value);
                        continue;
                    } else
                        throw new DecoderException(ExceptionDescriptor._unknown_field, null);
                }

                FieldInfo fi = fields.getFieldInfo(which);
                if (fi.isRemoved()) {
                    String msg = "field '" + fi.getFieldName() + "'";
                    throw new com.obvivia.coders.DecoderException(ExceptionDescriptor._ber_field_removed, msg);
                }

                // A field may appear only once, since a SET gives no position to check against.
                if (present.get(which)) {
                    String msg = "field '" + fi.getFieldName() + "'";
                    throw new com.obvivia.coders.DecoderException(ExceptionDescriptor._field_repeat, msg);
                }

                present.set(which);
                TypeInfo ftype = fi.getTypeInfo(coder.getProject());

                int fid = fi.getFieldId();
                AbstractData component = value.createInstance(fid);
                if (coder.tracingEnabled())
                    coder.trace(new BerTraceField(fi.getFieldName()));

                AbstractData decoded = coder.decodeValue(component, ftype, in,
                        fi, -1, true);
                value.setComponent(decoded, fid);
            }

            // Runs after all components are read, because presence is known only then.
            verifyFieldsPresence( coder, fields, present, ok_to_ignore);
            if (info.isScope())
                coder.closeScope(info);

            return avalue;
        } catch (Exception e) {
            throw DecoderException.wrapException(e);
        }
    }

    /**
     * Walks the fields in order. A missing mandatory root field fails at once as omitted. For
     * extensions, the first missing mandatory index is held in firstMissing and reported only when
     * the current addition is present or unknown extensions were skipped. Example: extension field
     * 5 is mandatory and absent, and field 6 is present. At 5, firstMissing becomes 5; at 6 the
     * addition is found, so the scan from 5 throws the mandatory-field error. If 6 were absent and
     * nothing was skipped, no error follows.
     */
    protected void verifyFieldsPresence( Coder coder, Fields fields, BitSet present, boolean ok_to_ignore) 
        throws MetadataException, DecoderException
    {
     int nextField = 0;
        int firstMissing, fieldCount = fields.count(coder.getProject());

        firstMissing = fieldCount;
        while (nextField < fieldCount) {
            FieldInfo fi = fields.getFieldInfo(nextField);
            if (fi.isExtension()) {
                boolean the_one_found = false;
                boolean is_group_ext = false;
                // A grouped extension is walked as one run of fields whose isGroup matches the
                // first member's. Any present member marks the group found, and only the first
                // absent mandatory member is recorded.
                if (fi.isGrouped()) {
                    boolean isgroup = fi.isGroup();
                    do {
                        boolean is_optional_exception = present.get(nextField);
                        the_one_found = the_one_found || is_optional_exception ;
                        if (!is_optional_exception && fi.isOptional() == false && fi.hasDefault() == false && is_group_ext == false)
                        {
                           firstMissing = nextField ;
                               is_group_ext = true ;
                        }
                        if (++nextField < fieldCount)
                            fi = fields.getFieldInfo(nextField);
                    } while (nextField < fieldCount && fi.isGroup(isgroup));
                }
                else {
                   the_one_found = present.get(nextField); 
                   if (!the_one_found && fi.isOptional() == false && fi.hasDefault() == false && nextField < firstMissing)
                      firstMissing = nextField ;
                   ++nextField;
                   if (!the_one_found && fi.hasDefault()) {
                         coder.handleImpliedValue(fi);
                   }
                }
                // Scans every field from the recorded gap to the end of this addition, then resets
                // firstMissing so the next addition starts fresh.
                if ((the_one_found || ok_to_ignore) && nextField > firstMissing) 
                {
                   while (firstMissing < nextField)
                   {
                       FieldInfo info = fields.getFieldInfo(firstMissing);
                       if (present.get(firstMissing) == false && info.isOptional() == false && info.hasDefault() == false)
                       {
                           String msg = "field '" + info.getFieldName() + "'";
                           // The group error is used when this addition was a group with an absent
                           // mandatory member.
                           if (is_group_ext)
                              throw new com.obvivia.coders.DecoderException(ExceptionDescriptor._ber_mandatory_field_in_group, msg);
                           else
                              throw new com.obvivia.coders.DecoderException(ExceptionDescriptor._mandatory_field, msg);
                       }
                       ++firstMissing ;
                   }

                   firstMissing = fieldCount ;
                }
            } else {
                if (present.get(nextField) == false && fi.isOptional() == false && fi.hasDefault() == false) {
                    String msg = "field '" + fi.getFieldName() + "'";
                    throw new com.obvivia.coders.DecoderException(ExceptionDescriptor._field_omit, msg);
                }
                nextField++;
                if (fi.hasDefault()) {
                    coder.handleImpliedValue(fi);
                }
            }
        }
    }

    /**
     * decode keeps its state in locals, so one shared instance is returned.
     */
    static BerPrimitive createInstance() {
        return c_primitive;
    }

    static BerSet c_primitive = new BerSet();
}

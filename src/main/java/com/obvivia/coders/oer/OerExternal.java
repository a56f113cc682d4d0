/*
 * Encodes, decodes and skips the OER form of an EXTERNAL value, which has three optional fields
 * flagged by a presence preamble and a required encoding field that is a three-way CHOICE. All
 * three methods walk the stream in the same order. They handle three presence bits, padding to the
 * next octet, each present optional field in declaration order, and then a tag naming the chosen
 * alternative followed by that alternative's content. The order and the tag constants must stay
 * identical across encode, decode and skip, because decode and skip find each field only by its
 * position. Failures are wrapped into coder exceptions that carry the field name and, inside the
 * choice, the alternative name.
 */
package com.obvivia.coders.oer;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;

import java.io.IOException;

/**
 * Holds only static methods and no fields, so all context comes from the coder and stream passed
 * in.
 */
public class OerExternal {
    /**
     * Writes v to os and returns the sum of the counts reported by each write helper, plus one for
     * each presence bit written. A null optional field is omitted and its bit is written as false.
     */
    public static int encode
    (
        OerCoder coder, com.obvivia.asn1.External v, com.obvivia.coders.OutputBitStream os
    ) throws EncoderException, IOException {
        int enc_leng = 0;
        // Presence is judged by null alone, so a value decoded by decode below, with its absent
        // fields set to null, re-encodes with the same preamble bits.
        boolean direct_reference_present = (v._direct_reference != null);
        boolean indirect_reference_present = (v._indirect_reference != null);
        boolean data_value_descriptor_present = (v._data_value_descriptor != null);
        // The bits go out in the order decode and skip read them back; swapping two of them would
        // attach a present value to the wrong field.
        os.writeBit(direct_reference_present); ++enc_leng;
        os.writeBit(indirect_reference_present); ++enc_leng;
        os.writeBit(data_value_descriptor_present); ++enc_leng;
        // Aligns to an octet boundary so the fields below start on whole octets; the padding count
        // is included in the returned total.
        enc_leng += os.writePaddingBits();
        if (direct_reference_present) {
            try {
                com.obvivia.asn1.ObjectIdentifier cv = v._direct_reference;
                // The identifier's content octets are written so that decodeOctets in decode can
                // read them back, and decode then checks their last octet.
                enc_leng += coder.encodeOctets(cv.byteArrayValue(), -1, os);
            } catch (java.lang.Exception e_x) {
                // Any exception, including runtime ones, is wrapped and labelled with the field
                // name and ASN.1 type before it is rethrown.
                com.obvivia.coders.EncoderException coder_e = com.obvivia.coders.EncoderException.wrapException(e_x);
                coder_e.appendFieldContext("direct-reference", "OBJECT IDENTIFIER");
                throw coder_e;
            }
        }
        if (indirect_reference_present) {
            try {
                com.obvivia.asn1.INTEGER cv = v._indirect_reference;
                // Read back by decodeUnrestrictedSignedInteger in decode and passed over by
                // skipUnrestrictedSignedInteger in skip.
                enc_leng += coder.encodeUnrestrictedSignedInteger(cv.longValue(), os);
            } catch (java.lang.Exception e_x) {
                com.obvivia.coders.EncoderException coder_e = com.obvivia.coders.EncoderException.wrapException(e_x);
                coder_e.appendFieldContext("indirect-reference", "INTEGER");
                throw coder_e;
            }
        }
        if (data_value_descriptor_present) {
            try {
                com.obvivia.asn1.ObjectDescriptor cv = v._data_value_descriptor;
                // Read back by decodeChars and passed over by skipChars, so these three calls must
                // stay paired.
                enc_leng += coder.encodeChars(cv.stringValue(), -1, os);
            } catch (java.lang.Exception e_x) {
                com.obvivia.coders.EncoderException coder_e = com.obvivia.coders.EncoderException.wrapException(e_x);
                coder_e.appendFieldContext("data-value-descriptor", "ObjectDescriptor");
                throw coder_e;
            }
        }
        try {
            //encode choice
            com.obvivia.asn1.External.Encoding cv = v._encoding;
            // The chosen flag is 1-based, as the case labels show: 1 is single-ASN1-type, 2 is
            // octet-aligned and 3 is arbitrary.
            int choice = cv.getChosenFlag();

            // The choice index must be in range [1, 3].
            if ((choice < 1) || (choice > 3)) {
                // The throw sits inside the outer try, so this error also gets the encoding field
                // context added there.
                throw new com.obvivia.coders.EncoderException(com.obvivia.util.ExceptionDescriptor._bad_choice,
                    null, choice);
            }

            // Encode the chosen alternative.
            switch (choice) {
                case 1: // single-ASN1-type
                    try {
                        com.obvivia.asn1.OpenType ob = (com.obvivia.asn1.OpenType) cv.getChosenValue();

                        // Each alternative writes its tag before its content. The three tag
                        // constants here must equal the case labels in decode and skip, which map
                        // a tag back to its alternative.
                        enc_leng += coder.encodeTag((short) -32768, os);
                        // The open type's encoder writes the content, and decode reads it back as
                        // a raw octet string without decoding the inner value.
                        enc_leng += com.obvivia.coders.oer.OerOpenType.encode(coder, ob, os);
                    } catch (java.lang.Exception e_x) {
                        com.obvivia.coders.EncoderException coder_e = com.obvivia.coders.EncoderException.wrapException(e_x);
                        coder_e.appendElementContext("single-ASN1-type", "OpenType", 0);
                        throw coder_e;
                    }
                    break;

                case 2: // octet-aligned
                    try {
                        com.obvivia.asn1.OctetString ob = (com.obvivia.asn1.OctetString) cv.getChosenValue();

                        byte[] buf = ob.byteArrayValue();

                        // Same framing as case 1, a tag followed by octets, so decode and skip
                        // read both alternatives with the same octet call.
                        enc_leng += coder.encodeTag((short) -32767, os);
                        enc_leng += coder.encodeOctets(buf, -1, os);
                    } catch (java.lang.Exception e_x) {
                        com.obvivia.coders.EncoderException coder_e = com.obvivia.coders.EncoderException.wrapException(e_x);
                        coder_e.appendElementContext("octet-aligned", "OCTET STRING", 0);
                        throw coder_e;
                    }
                    break;

                case 3: // arbitrary
                    try {
                        com.obvivia.asn1.BitString ob = (com.obvivia.asn1.BitString) cv.getChosenValue();

                        int bitlen = ob.getSize();
                        byte[] buf = ob.byteArrayValue();

                        enc_leng += coder.encodeTag((short) -32766, os);
                        // bitlen is passed because buf holds whole octets: a 10-bit string fills 2
                        // octets, and bitlen says only 10 of those 16 bits belong to the value.
                        enc_leng += coder.encodeBits(buf, bitlen, -1, os);
                    } catch (java.lang.Exception e_x) {
                        com.obvivia.coders.EncoderException coder_e = com.obvivia.coders.EncoderException.wrapException(e_x);
                        coder_e.appendElementContext("arbitrary", "BIT STRING", 0);
                        throw coder_e;
                    }
                    break;

                default:
                    // Cannot be reached, since the range check above already rejects any flag
                    // outside 1 to 3.
                    break;
            }
        } catch (java.lang.Exception e_x) {
            // An error raised inside an alternative already carries that alternative's element
            // context; this step adds the enclosing encoding field on top.
            com.obvivia.coders.EncoderException coder_e = com.obvivia.coders.EncoderException.wrapException(e_x);
            coder_e.appendFieldContext("encoding", "CHOICE");
            throw coder_e;
        } return enc_leng;
    }

    /**
     * Fills v in place and returns the same object, so v must not be null. Each absent optional
     * field is set to null, so a reused v keeps no stale value from an earlier decode. If decoding
     * fails partway, the fields decoded before the failure stay set in v.
     */
    public static com.obvivia.asn1.External decode
    (
        OerCoder coder, com.obvivia.coders.InputBitStream is, com.obvivia.asn1.External v
    ) throws DecoderException, IOException {
        boolean direct_reference_present = is.readBit();
        boolean indirect_reference_present = is.readBit();
        boolean data_value_descriptor_present = is.readBit();
        // Matches writePaddingBits in encode, so the first field is read from the next octet
        // boundary.
        is.skipPaddingBits();
        if (direct_reference_present) {
            try {
                byte buf[] = coder.decodeOctets(is, -1);
                int objid_leng = buf.length;
                // An empty identifier is rejected unless relaxed decoding is enabled, in which
                // case the empty buffer goes on to the constructor.
                if (!coder.relaxedDecodingEnabled() && (objid_leng == 0))
                    throw new com.obvivia.coders.DecoderException(
                        com.obvivia.util.ExceptionDescriptor._inval_enc, null);
                // In object identifier content octets a set high bit means another octet of the
                // same arc follows. A final octet such as 0x86 would therefore leave the last arc
                // unfinished, and it is rejected even in relaxed mode.
                if ((objid_leng > 0) && ((buf[objid_leng - 1] & 0x80) != 0))
                    throw new com.obvivia.coders.DecoderException(
                        com.obvivia.util.ExceptionDescriptor._inval_enc, null);
                v._direct_reference = new com.obvivia.asn1.ObjectIdentifier(buf);
            } catch (java.lang.Exception e_x) {
                com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                coder_e.appendFieldContext("direct-reference", "OBJECT IDENTIFIER");
                throw coder_e;
            }
        } else {
            v._direct_reference = null;
        }
        if (indirect_reference_present) {
            try {
                // Reuses an INTEGER object already held by v and only sets its value, instead of
                // allocating a new one on every decode.
                if (v._indirect_reference == null)
                    v._indirect_reference = new com.obvivia.asn1.INTEGER();
                v._indirect_reference.setValue(coder.decodeUnrestrictedSignedInteger(is));
            } catch (java.lang.Exception e_x) {
                com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                coder_e.appendFieldContext("indirect-reference", "INTEGER");
                throw coder_e;
            }
        } else {
            v._indirect_reference = null;
        }
        if (data_value_descriptor_present) {
            try {
                v._data_value_descriptor = new com.obvivia.asn1.ObjectDescriptor(coder.decodeChars(is, -1));
            } catch (java.lang.Exception e_x) {
                com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                coder_e.appendFieldContext("data-value-descriptor", "ObjectDescriptor");
                throw coder_e;
            }
        } else {
            v._data_value_descriptor = null;
        }
        try {
            byte[] buf;

            //decode choice
            int tag = coder.decodeTag(is);

            // establish non-null encoding
            if (v._encoding == null) {
                v._encoding = new com.obvivia.asn1.External.Encoding();
            }

            switch (tag) {
                case -32768: // single-ASN1-type
                    try {
                        com.obvivia.asn1.OpenType ob = new com.obvivia.asn1.OpenType();

                        buf = coder.decodeOctets(is, -1);
                        // Keeps only the raw octets and clears the decoded value, so the inner
                        // type of the open type is not decoded here.
                        ob.setEncodedValue(buf); ob.setDecodedValue(null);

                        v._encoding.setSingle_ASN1_type(ob);
                    } catch (java.lang.Exception e_x) {
                        com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                        coder_e.appendElementContext("single-ASN1-type", "OpenType", 0);
                        throw coder_e;
                    }
                    break;

                case -32767: // octet-aligned
                    try {
                        com.obvivia.asn1.OctetString ob = new com.obvivia.asn1.OctetString();

                        buf = coder.decodeOctets(is, -1);
                        ob.setValue(buf);

                        v._encoding.setOctet_aligned(ob);
                    } catch (java.lang.Exception e_x) {
                        com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                        coder_e.appendElementContext("octet-aligned", "OCTET STRING", 0);
                        throw coder_e;
                    }
                    break;

                case -32766: // arbitrary
                    try {
                        com.obvivia.asn1.BitString ob = new com.obvivia.asn1.BitString();

                        // decodeBits fills ob directly, so the bit count is restored with the
                        // bytes and is not taken from the buffer length.
                        coder.decodeBits(is,  -1, ob);

                        v._encoding.setArbitrary(ob);
                    } catch (java.lang.Exception e_x) {
                        com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                        coder_e.appendElementContext("arbitrary", "BIT STRING", 0);
                        throw coder_e;
                    }
                    break;

                default:
                    // An unknown tag fails here before any alternative is set. By this point v has
                    // already received the optional fields decoded above.
                    throw new com.obvivia.coders.DecoderException(com.obvivia.util.ExceptionDescriptor._unknown_field,
                        null, tag);
            }
        } catch (java.lang.Exception e_x) {
            com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
            coder_e.appendFieldContext("encoding", "CHOICE");
            throw coder_e;
        } return v;
    }

    /**
     * Moves is past one EXTERNAL encoding without building any values. It reads the same preamble
     * and tag as decode and must keep the same field order. Unlike decode, it does no checks on
     * the identifier octets it passes over.
     */
    public static void skip
    (
        OerCoder coder, com.obvivia.coders.InputBitStream is
    ) throws DecoderException, IOException {
        boolean direct_reference_present = is.readBit();
        boolean indirect_reference_present = is.readBit();
        boolean data_value_descriptor_present = is.readBit();
        is.skipPaddingBits();
        if (direct_reference_present) {
            try {
                coder.skipOctets(is, -1);
            } catch (java.lang.Exception e_x) {
                com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                coder_e.appendFieldContext("direct-reference", "OBJECT IDENTIFIER");
                throw coder_e;
            }
        }
        if (indirect_reference_present) {
            try {
                // Consumes the integer's encoding without converting it, so it needs no long range
                // the way decode does.
                coder.skipUnrestrictedSignedInteger(is);
            } catch (java.lang.Exception e_x) {
                com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                coder_e.appendFieldContext("indirect-reference", "INTEGER");
                throw coder_e;
            }
        }
        if (data_value_descriptor_present) {
            try {
                coder.skipChars(is, -1);
            } catch (java.lang.Exception e_x) {
                com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                coder_e.appendFieldContext("data-value-descriptor", "ObjectDescriptor");
                throw coder_e;
            }
        }
        try {
            //decode choice
            int tag = coder.decodeTag(is);

            // Skip the alternative selected by the tag.
            switch (tag) {
                case -32768:
                    try {
                       // The single-ASN1-type and octet-aligned alternatives are both framed as
                       // octets after the tag, so both are skipped the same way.
                       coder.skipOctets(is, -1);

                    } catch (java.lang.Exception e_x) {
                        com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                        coder_e.appendElementContext("single-ASN1-type", "OpenType", 0);
                        throw coder_e;
                    }
                    break;

                case -32767:
                    try {

                          coder.skipOctets(is, -1);

                    } catch (java.lang.Exception e_x) {
                        com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                        coder_e.appendElementContext("octet-aligned", "OCTET STRING", 0);
                        throw coder_e;
                    }
                    break;

                case -32766:
                    try {

                          // Uses the bit-string skipper so that the bit count written by
                          // encodeBits is consumed along with the data.
                          coder.skipBits(is, -1);

                    } catch (java.lang.Exception e_x) {
                        com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
                        coder_e.appendElementContext("arbitrary", "BIT STRING", 0);
                        throw coder_e;
                    }
                    break;

                default:
                    // As in decode, a tag matching no alternative is an error, so skip never
                    // guesses the content's length.
                    throw new com.obvivia.coders.DecoderException(com.obvivia.util.ExceptionDescriptor._unknown_field,
                        null, tag);
            }
        } catch (java.lang.Exception e_x) {
            // Adds the encoding field context to errors from the tag read or from any alternative,
            // keeping skip's messages in line with decode's.
            com.obvivia.coders.DecoderException coder_e = com.obvivia.coders.DecoderException.wrapException(e_x);
            coder_e.appendFieldContext("encoding", "CHOICE");
            throw coder_e;
        }
    }
}

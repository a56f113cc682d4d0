/*
 * Writes, reads and skips a PER encoding of an EXTERNAL value. All three methods follow one
 * layout: three presence bits for the optional fields, then each present optional field, then a
 * choice index from 0 to 2, then the chosen alternative. Decode and skip must read exactly what
 * encode writes, field for field and in the same order, or every later value in the stream is
 * misread. Each failure is rethrown with the failing field's name and type appended, and anything
 * inside the choice also gets an outer "encoding" CHOICE entry.
 */
package com.obvivia.coders.per;

import com.obvivia.asn1.BitString;
import com.obvivia.asn1.External;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ObjectDescriptor;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;

/**
 * <P>
 * A class to provide encode/decode functions for type external from ASN.1 definition 
 * {@link com.obvivia.asn1.External}.
 * <P>
 * Use PerCoder.encode to encode, PerCoder.decode to decode, and PerCoder.skip to skip instances of the generated external classes.
 *
 * @see com.obvivia.asn1.External
 * @see PerCoder
 */
public class PerExternal 
{
    /**
     * Encodes the generated external class. <p>
     * 
     * Use encode method in <code>PerCoder</code> class to 
     * encode the message instance.
     * 
     * @param  coder 	An instance of PerCoder that encodes the message.
     * @param  v	The instance of {@link com.obvivia.asn1.External} to be encoded.
     * @param  out	OutputBitStream to which the encoded message is appended. 
     * @return          The number of bits appended to <code>out</code> for this message.
     * @throws EncoderException 	If an encoding error occurs.
     */
    public static int encode (PerCoder coder, External v, OutputBitStream out)
            throws EncoderException, java.io.IOException
    {
        // Running total of bits that the helpers report; the three presence bits are counted by
        // hand because writeBit returns no count.
        int numBits = 0;

        // Presence bits go in the fixed order direct, indirect, descriptor, and decode and skip
        // read them in that same order, so this order cannot change on one side only.
        out.writeBit(v._direct_reference != null);
        out.writeBit(v._indirect_reference != null);
        out.writeBit(v._data_value_descriptor != null);
        numBits += 3; // 3 bits for preamble

        if ( v._direct_reference != null ) {
            try {
                // The object identifier is written as its byte form through the octet helper, and
                // decode rebuilds it from those bytes.
                numBits += PerOctets.encode (coder, v._direct_reference.byteArrayValue(), out);
            }
            catch (Exception exception) {
                // Any exception, checked or not, becomes an EncoderException that carries the
                // field name and ASN.1 type, so a failure deep in a helper still says which
                // component broke.
                EncoderException ee = EncoderException.wrapException(exception);
                ee.appendFieldContext("direct-reference", "OBJECT IDENTIFIER");
                throw ee;
            }
        }

        if ( v._indirect_reference != null ) {
            try {
                // The indirect reference goes out as an unconstrained whole number built from the
                // INTEGER's long value.
                numBits += coder.encodeUnconstrainedWholeNumber (v._indirect_reference.longValue(), out);
            }
            catch (Exception exception) {
                EncoderException ee = EncoderException.wrapException(exception);
                ee.appendFieldContext("indirect-reference", "INTEGER");
                throw ee;
            }
        }

        if ( v._data_value_descriptor != null ) {
            try {
                numBits += PerNKMCString.encode (coder, v._data_value_descriptor.stringValue(), out);
            }
            catch(Exception exception) {
                EncoderException ee = EncoderException.wrapException(exception);
                ee.appendFieldContext("data-value-descriptor", "ObjectDescriptor");
                throw ee;
            }
        }

try {
        // Choice flags run from 1 to 3. The check happens after the presence bits and optional
        // fields are already in out, so a bad flag leaves a partial encoding behind.
        int _chosenFlag = v._encoding.getChosenFlag ();
        if((_chosenFlag < 1) || (_chosenFlag > 3)) {
            throw new EncoderException(ExceptionDescriptor._bad_choice, null, _chosenFlag);
        }

        // The flag is shifted to an index from 0 to 2 within the range 0..2, so flag 3 is written
        // as index 2; decode adds the 1 back before it switches.
        numBits += coder.encodeConstrainedWholeNumber (_chosenFlag - 1, 0, 2, out);

        switch (_chosenFlag)
        {
case External.Encoding.single_ASN1_type_chosen:

            try {
                // The open type is written through the octet helper, and decode rebuilds it as a
                // new OpenType from exactly those octets.
                numBits += PerOpenType.encode (coder, (OpenType)v._encoding.getChosenValue (), out);
            }
            catch (Exception exception) {
                EncoderException ee = EncoderException.wrapException(exception);
                ee.appendFieldContext("single-ASN1-type", "ABSTRACT-SYNTAX.&Type");
                throw ee;
            }

            break;

case External.Encoding.octet_aligned_chosen:

            try {
                numBits += PerOctets.encode (coder, ((OctetString)v._encoding.getChosenValue ()).byteArrayValue(), out);
            }
            catch (Exception exception) {
                EncoderException ee = EncoderException.wrapException(exception);
                ee.appendFieldContext("octet-aligned", "OCTET STRING");
                throw ee;
            }

            break;

case External.Encoding.arbitrary_chosen:

            try {
                BitString bits = (BitString)v._encoding.getChosenValue ();
                // The bit count is passed along with the bytes, because a byte array alone cannot
                // show how many bits of its last byte are used.
                numBits += PerBitstring.encode (coder, bits.byteArrayValue(), bits.getSize(), bits.getSize(), out);
            }
            catch (Exception exception) {
                EncoderException ee = EncoderException.wrapException(exception);
                ee.appendFieldContext("arbitrary", "BIT STRING");
                throw ee;
            }

            break;
        }
}
catch (EncoderException ee) {
    // Only EncoderExceptions are caught here. They include the bad-choice error and the ones
    // already wrapped above, so an error in an alternative lists the alternative first and then
    // "encoding".
    ee.appendFieldContext("encoding", "CHOICE");
    throw ee;
}

        // The total is 3 plus the bits of each present optional field, plus the index bits, plus
        // the alternative's bits.
        return numBits;
    }


    /**
     * Decodes the generated external class. <p>
     * 
     * Use decode method in <code>PerCoder</code> class to 
     * decode the message instance.
     * 
     * @param  coder 	An instance of PerCoder that decodes the message.
     * @param  in	InputBitStream from which the encoded message is read. 
     * @param  v	Instance of {@link com.obvivia.asn1.External} to be decoded.
     * @return	Instance of {@link com.obvivia.asn1.External} decoded from <code>in</code>.
     * @throws DecoderException 	If a decoding error occurs.
     */
    public static External decode (PerCoder coder, InputBitStream in, External v)
            throws DecoderException, java.io.IOException
    {
        boolean direct_reference_present;
        boolean indirect_reference_present;
        boolean data_value_descriptor_present;

        // The bits are read in the order encode wrote them.
        direct_reference_present = in.readBit();
        indirect_reference_present = in.readBit();
        data_value_descriptor_present = in.readBit();

        if ( direct_reference_present ) {
            try {
                byte[] bytes = PerOctets.decode(coder, in, -1);
                // An existing ObjectIdentifier in v is reused through setValue, and a new one is
                // made only when the field is null.
                if (v._direct_reference != null) {
                    v._direct_reference.setValue(bytes);
                } else {
                    v._direct_reference = new ObjectIdentifier(bytes);
                }
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("direct-reference", "OBJECT IDENTIFIER");
                throw de;
            }
        } else {
            // An absent field is set to null so that a value left from an earlier decode into the
            // same v does not remain.
            v._direct_reference = null;
        }

        if ( indirect_reference_present ) {
            try {
                long lng = coder.decodeUnconstrainedWholeNumber(in);
                // The long from the whole-number decoder is either set into the existing INTEGER
                // or wrapped in a new one.
                if (v._indirect_reference != null) {
                    v._indirect_reference.setValue(lng);
                } else {
                    v._indirect_reference = new INTEGER(lng);
                }
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("indirect-reference", "INTEGER");
                throw de;
            }
        } else {
            // This is cleared for the same reason as the direct reference, when the presence bit
            // is 0.
            v._indirect_reference = null;
        }

        if ( data_value_descriptor_present ) {
            try {
                String str = PerNKMCString.decode(coder, in);
                if (v._data_value_descriptor != null) {
                    v._data_value_descriptor.setValue(str);
                } else {
                    v._data_value_descriptor = new ObjectDescriptor(str);
                }
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("data-value-descriptor", "ObjectDescriptor");
                throw de;
            }
        } else {
            // This is cleared when its presence bit is 0, so reusing v cannot keep an old
            // descriptor.
            v._data_value_descriptor = null;
        }

try {
        // The index is decoded in the range 0..2, and the check below rejects any value the helper
        // might still return outside it.
        int chosenIndex = (int) coder.decodeConstrainedWholeNumber (in, 0, 2);
        if((chosenIndex < 0) || (chosenIndex > 2)) {
            throw new DecoderException(ExceptionDescriptor._bad_choice, null, chosenIndex);
        }

         // An existing Encoding object is kept and only its alternative is replaced by the setter
         // below.
         if( v._encoding == null ) {
            v._encoding = new External.Encoding();
         }

        // Adding 1 turns the wire index back into the flag numbering that encode switches on.
        switch (chosenIndex + 1)
        {
case External.Encoding.single_ASN1_type_chosen:

            try {
                // Unlike the optional fields, the alternative is always a new object and is never
                // filled in place.
                v._encoding.setSingle_ASN1_type (new OpenType(PerOctets.decode(coder, in, -1)));
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("single-ASN1-type", "ABSTRACT-SYNTAX.&Type");
                throw de;
            }

            break;

case External.Encoding.octet_aligned_chosen:

            try {
                v._encoding.setOctet_aligned (new OctetString(PerOctets.decode(coder, in, -1)));
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("octet-aligned", "OCTET STRING");
                throw de;
            }

            break;

case External.Encoding.arbitrary_chosen:

            try {
                // An empty BitString is handed over as the target for the decoded bits and length.
                v._encoding.setArbitrary (PerBitstring.decode(coder, in, -1, new BitString((byte[]) null, 0)));
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("arbitrary", "BIT STRING");
                throw de;
            }

            break;
        }
}
catch (DecoderException de) {
    de.appendFieldContext("encoding", "CHOICE");
    throw de;
}

        // The same v that was passed in is returned, now holding the decoded fields.
        return v;
    }


    /**
     * Skips the generated external class in the input bit stream. <p>
     * 
     * Use skip method in <code>PerCoder</code> class to 
     * skip the message instance.
     * 
     * @param  coder 	An instance of PerCoder that decodes the message.
     * @param  in	InputBitStream from which the encoded message is read. 
     * @throws DecoderException 	If a decoding error occurs.
     */
    public static void skip (PerCoder coder, InputBitStream in)
            throws DecoderException, java.io.IOException
    {
        boolean direct_reference_present;
        boolean indirect_reference_present;
        boolean data_value_descriptor_present;

        // Skip reads the same layout as decode without building any values, so any change to the
        // layout must be made in all three methods.
        direct_reference_present = in.readBit();
        indirect_reference_present = in.readBit();
        data_value_descriptor_present = in.readBit();

        if ( direct_reference_present ) {
            try {
                PerOctets.skip(coder, in, -1);
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("direct-reference", "OBJECT IDENTIFIER");
                throw de;
            }
        }

        if ( indirect_reference_present ) {
            try {
                coder.skipUnconstrainedWholeNumber(in);
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("indirect-reference", "INTEGER");
                throw de;
            }
        }

        if ( data_value_descriptor_present ) {
            try {
                PerNKMCString.skip(coder, in);
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("data-value-descriptor", "ObjectDescriptor");
                throw de;
            }
        }

try {
        // The index must still be decoded when skipping, because it decides which alternative's
        // encoding follows.
        int chosenIndex = (int) coder.decodeConstrainedWholeNumber (in, 0, 2);
        if((chosenIndex < 0) || (chosenIndex > 2)) {
            throw new DecoderException(ExceptionDescriptor._bad_choice, null, chosenIndex);
        }


        switch (chosenIndex + 1)
        {
// The first two alternatives are skipped the same way because encode writes both through the octet
// helper.
case External.Encoding.single_ASN1_type_chosen:

            try {
                PerOctets.skip(coder, in, -1);
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("single-ASN1-type", "ABSTRACT-SYNTAX.&Type");
                throw de;
            }

            break;

case External.Encoding.octet_aligned_chosen:

            try {
                PerOctets.skip(coder, in, -1);
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("octet-aligned", "OCTET STRING");
                throw de;
            }

            break;

case External.Encoding.arbitrary_chosen:

            try {
                PerBitstring.skip(coder, in, -1);
            }
            catch (Exception exception) {
                DecoderException de = DecoderException.wrapException(exception);
                de.appendFieldContext("arbitrary", "BIT STRING");
                throw de;
            }

            break;
        }
}
catch (DecoderException de) {
    // As in decode, any DecoderException from inside the choice gets the "encoding" context added
    // before it is rethrown.
    de.appendFieldContext("encoding", "CHOICE");
    throw de;
}

        return;
    }

}

/*
 * Converts an External value to and from a JSON object with the keys direct-reference,
 * indirect-reference, data-value-descriptor and encoding. The encoding key holds a one-key object
 * naming the chosen alternative. encode writes each of the three optional fields only when it is
 * non-null, always writes encoding last, and tags any failure with the field's name and ASN.1
 * type. decode accepts keys in any order and fills the supplied External in place. It rejects
 * repeated or unknown keys, clears optional fields it did not see, and requires encoding. The
 * nested __Tag enum maps key strings to the switch cases used by decode and supplies the key text
 * for encode.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.BitString;
import com.obvivia.asn1.External;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ObjectDescriptor;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.util.HashMap;

/*
 *  wrapper for RunTime class: com.obvivia.asn1.External
 */

public class JsonExternal {

    /***********************************************************************
    *
    *       JSON Encoding of SEQUENCE
    *
    ***********************************************************************/
public static void encode(JsonCoder coder, External val, JsonWriter writer)
        throws IOException, EncoderException {
    // null until the first field has been written, then ","
    String separator = null;

    ObjectIdentifier    direct_reference;
    INTEGER             indirect_reference;
    ObjectDescriptor    data_value_descriptor;
    External.Encoding   encoding;

    direct_reference = val._direct_reference;
    indirect_reference = val._indirect_reference;
    data_value_descriptor = val._data_value_descriptor;
    encoding = val._encoding;

    // A null field means the optional value is absent. encoding has no such check, so a null
    // encoding fails inside the try below and is reported under the 'encoding' context.
    boolean ___direct_reference_present = (direct_reference != null);
    boolean ___indirect_reference_present = (indirect_reference != null);
    boolean ___data_value_descriptor_present = (data_value_descriptor != null);


    writer.beginObject();


    if (___direct_reference_present) {
        try {
            // direct-reference can only be the first key, so it writes no separator but sets one
            // for any key that follows.
            separator = ",";
        writer.encodeKey(__Tag.__direct_reference.getTag());
        
    coder.encodeObjectIdentifier(direct_reference, writer);

    }
        catch (Exception __generatedInnerException) {
            EncoderException __generatedOuterException=
            EncoderException.wrapException(__generatedInnerException);
            __generatedOuterException.appendFieldContext("direct-reference", "OBJECT IDENTIFIER");
            throw __generatedOuterException;
        }
    }

    if (___indirect_reference_present) {
        try {
            // separator is still null here when direct-reference was absent, because this is then
            // the first key of the object.
            writer.writeSeparator(separator);
            separator = ",";
        writer.encodeKey(__Tag.__indirect_reference.getTag());
        
    coder.encodeInteger(indirect_reference.longValue(), writer);

    }
        catch (Exception __generatedInnerException) {
            EncoderException __generatedOuterException=
            EncoderException.wrapException(__generatedInnerException);
            __generatedOuterException.appendFieldContext("indirect-reference", "INTEGER");
            throw __generatedOuterException;
        }
    }



    if (___data_value_descriptor_present) {
        try {
            writer.writeSeparator(separator);
            separator = ",";
        writer.encodeKey(__Tag.__data_value_descriptor.getTag());
        
    // The descriptor is written as its string value through the writer's octet-string method.
    // decode reads it back with decodeString8.
    writer.encodeOctetString(data_value_descriptor.stringValue());

    }
        catch (Exception __generatedInnerException) {
            EncoderException __generatedOuterException=
            EncoderException.wrapException(__generatedInnerException);
            __generatedOuterException.appendFieldContext("data-value-descriptor", "ObjectDescriptor");
            throw __generatedOuterException;
        }
    }


    // encoding is mandatory and always comes last. For example, a value holding only
    // indirect-reference 5 with octet-aligned chosen gives the keys indirect-reference then
    // encoding, and the latter is an object with the single key octet-aligned.
    try {
        int encoding_choiceID = encoding.getChosenFlag();
        writer.writeSeparator(separator);
        writer.encodeKey(__Tag.__encoding.getTag());
        writer.beginObject();
// Each branch casts getChosenValue to the type that matches the flag. A mismatch throws
// ClassCastException, which gets the alternative's element context and then the 'encoding' field
// context from the outer catch.
switch (encoding_choiceID) {


    // single-ASN1-type
    case External.Encoding.single_ASN1_type_chosen:{
    try {
        OpenType single_ASN1_type = (OpenType) encoding.getChosenValue();
        writer.encodeKey("single-ASN1-type");

       

    // Open-type content goes to JsonOpenType, which writes either stored raw JSON or the decoded
    // value.
    JsonOpenType.encode(coder, single_ASN1_type, writer);

    }
    catch (Exception __generatedInnerException) {
        EncoderException __generatedOuterException=
        EncoderException.wrapException(__generatedInnerException);
        __generatedOuterException.appendElementContext("single-ASN1-type", "OpenType", 0);
        throw __generatedOuterException;
    }

    }
    break;

    // octet-aligned
    case External.Encoding.octet_aligned_chosen:{
    try {
        OctetString octet_aligned = (OctetString) encoding.getChosenValue();
        writer.encodeKey("octet-aligned");

       
        writer.encodeOctetString(octet_aligned.byteArrayValue(), octet_aligned.getSize());
    }
    catch (Exception __generatedInnerException) {
        EncoderException __generatedOuterException=
        EncoderException.wrapException(__generatedInnerException);
        __generatedOuterException.appendElementContext("octet-aligned", "OCTET STRING", 0);
        throw __generatedOuterException;
    }

    }
    break;

    // arbitrary
    case External.Encoding.arbitrary_chosen:{
    try {
        BitString arbitrary = (BitString) encoding.getChosenValue();
        // The bit count is passed separately from the byte array, since a bit string's length need
        // not be a multiple of eight. The -1 below is passed unchanged, as decode also does.
        int bitSize = arbitrary.getSize();
        byte[] theData = arbitrary.byteArrayValue();
        writer.encodeKey("arbitrary");

       

    coder.encodeBitString(theData, bitSize, -1, writer);
    }
    catch (Exception __generatedInnerException) {
        EncoderException __generatedOuterException=
        EncoderException.wrapException(__generatedInnerException);
        __generatedOuterException.appendElementContext("arbitrary", "BIT STRING", 0);
        throw __generatedOuterException;
    }

    }
    break;

    default:
        // An unrecognised flag is rejected here. The outer catch still wraps this exception and
        // appends the 'encoding' context.
        throw new EncoderException(ExceptionDescriptor._bad_choice, null, encoding_choiceID);
}
        // This closes the nested choice object. The outer object is closed after the catch.
        writer.endObject();
    }
        catch (Exception __generatedInnerException) {
            EncoderException __generatedOuterException=
            EncoderException.wrapException(__generatedInnerException);
            __generatedOuterException.appendFieldContext("encoding", "CHOICE");
            throw __generatedOuterException;
        }


    writer.endObject();
}

    /***********************************************************************
    *
    *       JSON Decoding of SEQUENCE
    *
    ***********************************************************************/
public static External decode(JsonCoder coder, JsonReader reader, External val)
        throws IOException, DecoderException {

    // These flags detect repeated keys. After the loop they decide which optional fields of the
    // reused val must be cleared.
    boolean ___direct_reference_present = false;
    boolean ___indirect_reference_present = false;
    boolean ___data_value_descriptor_present = false;
    boolean ___encoding_present = false;


    coder.decodeObject(reader);


    // An empty object skips the loop entirely and is then rejected because encoding is missing.
    // Later checks pass false.
    if (coder.hasMoreProperties(reader, true))
        do {
            String theKey = coder.nextProperty(reader);
            JsonExternal.__Tag  __current_node =
                    JsonExternal.__Tag.getTagSub(theKey);
            // Keys that are not in the map become _null_, so they reach default and throw
            // unknown_field with the key quoted. A literal "_null_" key ends up there too, because
            // it is registered under that name.
            if (__current_node == null) __current_node = __Tag._null_;
            switch (__current_node) { 


    case __direct_reference:
        try {
        if (___direct_reference_present) {
    throw new DecoderException(ExceptionDescriptor._field_repeat, null);
}

        
       // A new ObjectIdentifier replaces any one already held by val.
       val._direct_reference = new ObjectIdentifier(coder.decodeObjectIdentifier(reader, false));
       ___direct_reference_present = true;
        }
        catch (Exception __generatedInnerException) {
            DecoderException __generatedOuterException=
            DecoderException.wrapException(__generatedInnerException);
            __generatedOuterException.appendFieldContext("direct-reference", "OBJECT IDENTIFIER");
                throw __generatedOuterException;
        }

        break;


    case __indirect_reference:
        try {
        if (___indirect_reference_present) {
    throw new DecoderException(ExceptionDescriptor._field_repeat, null);
}

        
    // An INTEGER already in val is reused and overwritten rather than replaced.
    if (val._indirect_reference == null) {
        val._indirect_reference = new INTEGER();
    }

    val._indirect_reference.setValue(coder.decodeInteger(reader));
       ___indirect_reference_present = true;
        }
        catch (Exception __generatedInnerException) {
            DecoderException __generatedOuterException=
            DecoderException.wrapException(__generatedInnerException);
            __generatedOuterException.appendFieldContext("indirect-reference", "INTEGER");
                throw __generatedOuterException;
        }

        break;


    case __data_value_descriptor:
        try {
        if (___data_value_descriptor_present) {
    throw new DecoderException(ExceptionDescriptor._field_repeat, null);
}

        
       val._data_value_descriptor = new ObjectDescriptor(coder.decodeString8(reader));
       ___data_value_descriptor_present = true;
        }
        catch (Exception __generatedInnerException) {
            DecoderException __generatedOuterException=
            DecoderException.wrapException(__generatedInnerException);
            __generatedOuterException.appendFieldContext("data-value-descriptor", "ObjectDescriptor");
                throw __generatedOuterException;
        }

        break;


    case __encoding:
        try {
        if (___encoding_present) {
    throw new DecoderException(ExceptionDescriptor._field_repeat, null);
}

        
    // As with indirect-reference, an existing Encoding object is reused and only its chosen
    // alternative is set.
    if (val._encoding == null) {
        val._encoding = new External.Encoding ();
    }

    // The choice is a nested object whose first property name selects the alternative. An
    // unrecognised name falls to default, which reports that name.
    coder.decodeObject(reader);
    String choiceName = coder.nextProperty(reader);
     External.Encoding.__Tag current_node =
             External.Encoding.__Tag.getTagSub(choiceName);
     if (current_node == null) {
         current_node = External.Encoding.__Tag._null_;
     }
     switch (current_node) {


         case __single_ASN1_type :
         {
             try {
                 OpenType x = new OpenType();
                 // The alternative's JSON is kept as captured raw text with no decoded value, so
                 // JsonOpenType.encode can later write it back verbatim.
                 x.setEncodedValue(coder.captureRawValue(reader));
                 x.setDecodedValue(null);
                 val._encoding.setSingle_ASN1_type(x);
             }
             catch (Exception __generatedInnerException) {
                 DecoderException __generatedOuterException=
                 DecoderException.wrapException(__generatedInnerException);
                 __generatedOuterException.appendElementContext("single-ASN1-type", "OpenType", 0);
                     throw __generatedOuterException;
             }
         }
         break;

         case __octet_aligned :
         {
             try {
                 OctetString x = new OctetString(coder.decodeOctetString(reader));
                 val._encoding.setOctet_aligned(x);
             }
             catch (Exception __generatedInnerException) {
                 DecoderException __generatedOuterException=
                 DecoderException.wrapException(__generatedInnerException);
                 __generatedOuterException.appendElementContext("octet-aligned", "OCTET STRING", 0);
                     throw __generatedOuterException;
             }
         }
         break;

         case __arbitrary :
         {
             try {
                 BitString x = new BitString();
                 coder.decodeBitString(-1, reader, x);
                 val._encoding.setArbitrary(x);
             }
             catch (Exception __generatedInnerException) {
                 DecoderException __generatedOuterException=
                 DecoderException.wrapException(__generatedInnerException);
                 __generatedOuterException.appendElementContext("arbitrary", "BIT STRING", 0);
                     throw __generatedOuterException;
             }
         }
         break;

         default:
             throw new DecoderException(ExceptionDescriptor._unknown_field, null, choiceName );
     }

     // Only one alternative is allowed, so any further property in the choice object is an error.
     if (coder.hasMoreProperties(reader, false))
         throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null , "expecting '}'");
       ___encoding_present = true;
        }
        catch (Exception __generatedInnerException) {
            DecoderException __generatedOuterException=
            DecoderException.wrapException(__generatedInnerException);
            __generatedOuterException.appendFieldContext("encoding", "CHOICE");
                throw __generatedOuterException;
        }

        break;

        default:
            throw new DecoderException(ExceptionDescriptor._unknown_field, null , "'"+ theKey + "'");
            
    }
} while (coder.hasMoreProperties(reader, false));

    // val may still carry values from earlier use, so optional fields absent from this input are
    // reset to null.
    if (!___direct_reference_present)
        val._direct_reference = null; 

    if (!___indirect_reference_present)
        val._indirect_reference = null; 

    if (!___data_value_descriptor_present)
        val._data_value_descriptor = null; 

    // The missing mandatory field is detected only after the whole object has been read.
    if (!___encoding_present) {
        throw new DecoderException(ExceptionDescriptor._field_omit, null , "'encoding'");
    }

    // The same instance passed in is returned, now filled.
    return val;
}

    /***********************************************************************
    *
    *       JSON Tags
    *
    ***********************************************************************/

    public static enum __Tag {
        __direct_reference("direct-reference"),
        __indirect_reference("indirect-reference"),
        __data_value_descriptor("data-value-descriptor"),
        __encoding("encoding"),
        /**
         * _null_ is the fallback for unknown keys in the decode switch. It is also registered
         * under its own name.
         */
        _null_("_null_");
        
        private String tag; 
        
        private static HashMap<String, __Tag>
                                                   map;
        
        static {
            // The map is built once when the enum class initialises, with each tag string mapped
            // to its constant. The capacity of 5 matches the five constants.
            map = new HashMap<String, __Tag>(5);

            for (__Tag c : __Tag.values()) {
                map.put(c.getTag(), c);
            }
            
        }

        __Tag(String t) {
            tag = t;
        }

        private String getTag() {
            return tag;
        }
        
        public static __Tag getTagSub(String tg) {
            // Returns null for any string that is not a tag, and decode turns that null into
            // _null_.
            return __Tag.map.get(tg);
        }

    };
    
}

/*
 * Encodes an ENUMERATED value as a JSON string holding its member name, and decodes it by looking
 * the name up in the type's member list. A name that is not a member maps to the type's
 * unknown-enumerator value when one exists; otherwise decoding fails.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Enumerated;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.EnumeratedInfo;
import com.obvivia.metadata.MemberList;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/// \cond
class JsonEnumerated extends JsonPrimitive {
    static JsonEnumerated c_primitive = new JsonEnumerated();

    protected JsonEnumerated() {
    }
    
    /**
     * Encode an enumerated value.  The encoded value is the <em>name</em> of the enumerated value.
     */
    @Override
    public void encode(JsonCoder coder, 
                        AbstractData data, 
                        TypeInfo typeInfo,
                        JsonWriter writer) 
        throws EncoderException, IOException {
        
        Enumerated enumeratedData = (Enumerated) data;
        MemberList memberList = ((EnumeratedInfo)typeInfo).getEnumerationList();
        
        // An unknown enumerator has no member name to write, so it always fails here with a relay
        // error.
        if (enumeratedData.isUnknownEnumerator()) {
            throw new EncoderException(ExceptionDescriptor._relay_error, null, "relay-safe encoding has not been enabled");
        }
        
        // The member name is found from the numeric value.
        String name = memberList.getMemberName(enumeratedData.longValue());
        
        if (coder.tracingEnabled()) {
            coder.trace(new JsonTraceContents(name));
        }
        
        writer.writeString(name);        
    }
    
    @Override
    public AbstractData decode(JsonCoder coder, AbstractData data, TypeInfo typeInfo, JsonReader reader) throws DecoderException, IOException {
        String name = coder.decodeString(reader);
        Enumerated enumeratedData = (Enumerated) data;
        Enumerated value = null;
        
        // Null means the name is not a member of the enumeration list.
        Long longValue = ((EnumeratedInfo)typeInfo).getEnumerationList().getMemberValue(name);
        
        if (longValue == null) {
            
            // Fallback for unrecognised names; a null result means the type offers no
            // unknown-enumerator value.
            value = enumeratedData.getUnknownEnumerator();
        
            if (value == null) {
                throw new DecoderException(ExceptionDescriptor._not_enumerated, null, name);
            }
        
            if (coder.tracingEnabled()) {
                coder.trace(new JsonTraceContentInfo("unknown extension"));
            }
        }
        else {
            // lookupValue turns the numeric value into an Enumerated instance; that instance, not
            // data, is what gets returned.
            value = enumeratedData.lookupValue(longValue);
        }
                
        if (coder.tracingEnabled()) {
            coder.trace(new JsonTraceContents(name));
        }
        
        // The result can be a different object from data, so callers must use the returned value.
        return value;
    }
}
/// \endcond

/*
 * Holds an OBJECT DESCRIPTOR value on the shared string base. It can be built empty, from a String
 * or from a char array, and clone returns this narrowed type.
 */
package com.obvivia.asn1;

/**
 * This class represents an ASN.1 ObjectDescriptor.
 */
public class ObjectDescriptor extends AbstractString16 {
    
    @Override
    public ObjectDescriptor clone() {
        return (ObjectDescriptor)((AbstractString16)super.clone());
    }

    public ObjectDescriptor() {
    }

    public ObjectDescriptor(String value) {
        super(value);
    }

    public ObjectDescriptor(char[] chars) {
        setValue(chars);
    }
    
    @Override
    public String getTypeName() {
        return "OBJECT DESCRIPTOR";
    }      
}

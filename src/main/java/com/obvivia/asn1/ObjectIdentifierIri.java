package com.obvivia.asn1;

/**
 * This class represents an ASN.1 Object Identifier Internationalized Resource Identifier
 * (OID-IRI).
 */    
public class ObjectIdentifierIri extends UTF8String16 {
     
    @Override
    public ObjectIdentifierIri clone() {
        return (ObjectIdentifierIri)super.clone();
    }

    public ObjectIdentifierIri() {
    }

    public ObjectIdentifierIri(String value) {
        // This String constructor uses setValue rather than a superclass constructor.
        setValue(value);
    }

    public ObjectIdentifierIri(char[] chars) {
        setValue(chars);
    }

    @Override
    public String getTypeName() {
        return "OID-IRI";
    }     
}

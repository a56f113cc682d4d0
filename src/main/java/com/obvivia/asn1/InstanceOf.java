/*
 * Holds an INSTANCE OF value as a pair of an object identifier and an open type. It offers
 * equality that allows null fields, and a clone that copies both parts. Both overridden equality
 * entry points cast their argument to InstanceOf and hand off to the typed comparison.
 */
package com.obvivia.asn1;

/**
 * This class represents an ASN.1 INSTANCE OF. It is a SEQUENCE of the type ID
 * (OBJECT IDENTIFIER) and an OpenType value.
 */
public class InstanceOf extends Sequence {
    
    public ObjectIdentifier type_id;
    public OpenType value;

    public InstanceOf() {
    }

    public InstanceOf(ObjectIdentifier type_id, OpenType value) {
        setType_id(type_id);
        setValue(value);
    }

    public ObjectIdentifier getType_id() {
        return type_id;
    }

    public OpenType getValue() {
        return value;
    }

    public final void setType_id(ObjectIdentifier value) {
        type_id = value;
    }

    public final void setValue(OpenType value) {
        this.value = value;
    }

    @Override
    public boolean abstractEqualTo(AbstractData that) {
        return equalTo((InstanceOf) that);
    }

    @Override
    public boolean equalTo(Sequence that) {
        return equalTo((InstanceOf) that);
    }

    public boolean equalTo(InstanceOf that) {
        if (this == that) {
            return true;
        }
        
        if (that == null) {
            return false;
        }
        
        // Two null type ids count as equal, while exactly one null makes the values differ.
        if (type_id != null && that.type_id != null) {
            if (!type_id.equalTo(that.type_id)) {
                return false;
            }   
        } else if (type_id != that.type_id) {
            return false;
        }
        
        if (value != null && that.value != null) {
            return value.equalTo(that.value);
        }
        
        // Reached only when at least one value is null, so this is true only if both are null.
        return value == that.value;
    }
    
    /**
     * Make a "deep" copy of the object.
     */
    @Override
    public InstanceOf clone() {
        // Each non-null field is replaced with its own clone so the copy does not share its parts
        // with this object.
        InstanceOf copy = (InstanceOf) super.clone();
        if (type_id != null) {
            copy.type_id = type_id.clone();
        }
        if (value != null) {
            copy.value = value.clone();
        }
        return copy;
    }

    @Override
    public String getTypeName() {
        return "INSTANCE OF";
    }
}

/*
 * Models a two-field sequence. Slot 0 of the inherited component array holds an ObjectIdentifier
 * type id, and slot 1 holds an OpenType value. Both slots start null. You can fill them by passing
 * values to the constructor, by calling the setters, or by calling initComponents, which puts
 * fresh empty objects in both. One static SequenceInfo describes the fields and their tags, and
 * all three type-info getters return it.
 */
package com.obvivia.asn1;

import com.obvivia.metadata.Fields;
import com.obvivia.metadata.QName;
import com.obvivia.metadata.SequenceFieldInfo;
import com.obvivia.metadata.SequenceInfo;
import com.obvivia.metadata.TagDecoder;
import com.obvivia.metadata.TagDecoderElement;
import com.obvivia.metadata.TagDecoders;
import com.obvivia.metadata.Tags;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.TypeInfoRef;

public class InstanceOf extends Sequence
{
    public InstanceOf()
    {
        mComponents = new AbstractData[2];
        mComponents[0] = null;
        mComponents[1] = null;
    }

    public InstanceOf(ObjectIdentifier type_id, OpenType value)
    {
        mComponents = new AbstractData[2];
        mComponents[0] = null;
        mComponents[1] = null;
        setType_id(type_id);
        setValue(value);
    }

    /**
     * Returns a new empty component for field 0 or field 1. Any other index throws InternalError,
     * so callers must stay within the two declared fields.
     */
    public AbstractData createInstance(int fieldIndex)
    {
        switch(fieldIndex)
        {
        case 0: // ObjectIdentifier
                    return new ObjectIdentifier();
            case 1: // OpenType
                    return new OpenType();
            
            default:
                throw new InternalError("AbstractCollection.createInstance()");
        }
    }

    public final TypeInfo getBuiltinTypeInfo()
    {
        return c_typeinfo;
    }

    public static TypeInfo getStaticTypeInfo()
    {
        return c_typeinfo;
    }

    public TypeInfo getTypeInfo()
    {
        return c_typeinfo;
    }

    public ObjectIdentifier getType_id()
    {
        return (ObjectIdentifier)mComponents[0];
    }

    public OpenType getValue()
    {
        return (OpenType)mComponents[1];
    }

    public void initComponents()
    {
        mComponents[0] = new ObjectIdentifier();
        mComponents[1] = new OpenType();
    }

    /**
     * Double dispatch: the visitor's getPrimitive overload for InstanceOf produces the result.
     */
    public final Object selectPrimitive(AbstractDataVisitor visitor)
    {
        return visitor.getPrimitive(this);
    }

    public void setType_id(ObjectIdentifier type_id)
    {
        mComponents[0] = type_id;
    }

    public void setValue(OpenType value)
    {
        mComponents[1] = value;
    }

    /**
     * The field entries name type-id at index 0 and value at index 1. The two tag decoders send
     * tag value 6 to field 0 and -32768 to field 1, which is the same value OpenType's own
     * TypeInfo carries here.
     */
    private static final SequenceInfo c_typeinfo = new SequenceInfo(new Tags(new short[] {
        8
    }), new QName("com.obvivia.asn1", "InstanceOf"), new QName("builtin", "INSTANCE OF"), 2, null, new Fields(new SequenceFieldInfo[] {
        new SequenceFieldInfo(new TypeInfoRef(new QName("com.obvivia.asn1", "ObjectIdentifier")), "type-id", 0, 2, null), new SequenceFieldInfo(new TypeInfoRef(new TypeInfo(new Tags(new short[] {
            -32768
        }), new QName("com.obvivia.asn1", "OpenType"), new QName("builtin", "OpenType"), 2, null)), "value", 1, 2, null)
    }), 0, new TagDecoders(new TagDecoder[] {
        new TagDecoder(new TagDecoderElement[] {
            new TagDecoderElement((short)6, 0)
        }), new TagDecoder(new TagDecoderElement[] {
            new TagDecoderElement((short)-32768, 1)
        })
    }), 0);

}

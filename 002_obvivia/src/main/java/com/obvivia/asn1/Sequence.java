package com.obvivia.asn1;

/**
 * Defines methods and attributes inherited by every ASN.1 SEQUENCE type.
 * <P >
 * 
 */
public abstract class Sequence extends AbstractCollection
{

    /**
     * Used internally by the run time libraries.
     */
    protected Sequence()
    {
    }


    /**
     * Used internally by the run time libraries.
     */
    public final boolean equalTo(com.obvivia.asn1.Sequence other)
    {
        // Element-wise comparison is left to doEqualTo in AbstractCollection.
        return (super.doEqualTo(other));
    }


    public com.obvivia.metadata.TypeInfo getBuiltinTypeInfo()
    {
        // Shared descriptor with universal tag 16, the ASN.1 tag for SEQUENCE; not final, so
        // subclasses can return their own.
        return (c_typeinfo);
    }


    /**
     * Used internally by the run time libraries.
     */
    public Object selectPrimitive(com.obvivia.asn1.AbstractDataVisitor visitor)
    {
        return (visitor.getPrimitive(this));
    }

    private static final com.obvivia.metadata.SequenceInfo c_typeinfo = new com.obvivia.metadata.SequenceInfo(new com.obvivia.metadata.Tags(
            new short[] { 16 }), new com.obvivia.metadata.QName("com.obvivia.asn1", "Sequence"), new com.obvivia.metadata.QName("builtin",
            "SEQUENCE"), 0, null, null, 0, null, 0);
}

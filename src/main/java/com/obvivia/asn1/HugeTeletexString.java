/*
 * TeletexString variant of HugeString that adds nothing but type metadata. Both constructors defer
 * to HugeString, and all three type-info getters return the same static descriptor.
 */
package com.obvivia.asn1;

import com.obvivia.metadata.QName;
import com.obvivia.metadata.Tags;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.VectorInfo;

public class HugeTeletexString extends HugeString
{
    public HugeTeletexString()
    {
    }

    public HugeTeletexString(CharStorage byt)
    {
        super(byt);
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

    /**
     * A plain VectorInfo with the builtin name TeletexString. Unlike the KMCStringInfo string
     * types, it passes no PAInfo object.
     */
    private static final VectorInfo c_typeinfo = new VectorInfo(new Tags(new short[] {
        20
    }), new QName("com.obvivia.asn1", "HugeTeletexString"), new QName("builtin", "TeletexString"), 0, null, null);

}

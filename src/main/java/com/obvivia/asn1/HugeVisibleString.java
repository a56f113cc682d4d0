/*
 * VisibleString variant of HugeString that adds nothing but type metadata. Both constructors defer
 * to HugeString, and all three type-info getters return the same static descriptor.
 */
package com.obvivia.asn1;

import com.obvivia.metadata.KMCStringInfo;
import com.obvivia.metadata.QName;
import com.obvivia.metadata.Tags;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.VisibleStringPAInfo;

public class HugeVisibleString extends HugeString
{
    public HugeVisibleString()
    {
    }

    public HugeVisibleString(CharStorage byt)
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
     * This is a KMCStringInfo rather than a plain VectorInfo, so it also carries the shared
     * VisibleStringPAInfo.paInfo object.
     */
    private static final KMCStringInfo c_typeinfo = new KMCStringInfo(new Tags(new short[] {
        26
    }), new QName("com.obvivia.asn1", "HugeVisibleString"), new QName("builtin", "VisibleString"), 0, null, null, VisibleStringPAInfo.paInfo);

}

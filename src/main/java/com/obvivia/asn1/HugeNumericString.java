/*
 * NumericString variant of HugeString that adds nothing but type metadata. Both constructors defer
 * to HugeString, and all three type-info getters return the same static descriptor.
 */
package com.obvivia.asn1;

import com.obvivia.metadata.KMCStringInfo;
import com.obvivia.metadata.NumericStringPAInfo;
import com.obvivia.metadata.QName;
import com.obvivia.metadata.Tags;
import com.obvivia.metadata.TypeInfo;

public class HugeNumericString extends HugeString
{
    public HugeNumericString()
    {
    }

    public HugeNumericString(CharStorage byt)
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
     * NumericStringPAInfo.paInfo object.
     */
    private static final KMCStringInfo c_typeinfo = new KMCStringInfo(new Tags(new short[] {
        18
    }), new QName("com.obvivia.asn1", "HugeNumericString"), new QName("builtin", "NumericString"), 0, null, null, NumericStringPAInfo.paInfo);

}

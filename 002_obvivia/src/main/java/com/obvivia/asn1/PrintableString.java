package com.obvivia.asn1;

import com.obvivia.metadata.KMCStringInfo;

/**
 * Corresponds to the ASN.1 <B>PrintableString</B> type designator.
 * 
 * @see AbstractCharacterString
 */
public class PrintableString extends AbstractString16
{
    /**
     * Universal tag 19, the ASN.1 tag for PrintableString; this one descriptor is returned by all
     * three TypeInfo accessors below.
     */
    private static final KMCStringInfo c_typeinfo =
        new KMCStringInfo
            (
             new com.obvivia.metadata.Tags(new short[]
                                       { 19 }),
             new com.obvivia.metadata.QName("com.obvivia.asn1", "PrintableString"),
             new com.obvivia.metadata.QName("builtin",
                                        "PrintableString"),
             0,
             null,
             null,
             com.obvivia.metadata.PrintableStringPAInfo.paInfo
             );

    /**
     * Used internally by the run time libraries.
     */
    public PrintableString()
    {
    }

    /**
     * Used internally by the run time libraries.
     */
    public PrintableString(String value)
    {
        super.setValue(value);
    }

    /**
     * Used internally by the run time libraries.
     */
    public PrintableString(char[] buffer)
    {
        super.setValue(buffer);
    }

    /**
     * Used internally by the run time libraries.
     */
    public final com.obvivia.metadata.TypeInfo getBuiltinTypeInfo()
    {
        return(c_typeinfo);
    }

    /**
     * Used internally by the run time libraries.
     */
    public static com.obvivia.metadata.TypeInfo getStaticTypeInfo()
    {
        return(c_typeinfo);
    }

    /**
     * Used internally by the run time libraries.
     */
    public com.obvivia.metadata.TypeInfo getTypeInfo()
    {
        // Not final, unlike getBuiltinTypeInfo, so a subclass can report its own descriptor while
        // the built-in one stays fixed.
        return(c_typeinfo);
    }

    /**
     * Used internally by the run time libraries.
     */
    public final Object selectPrimitive(AbstractDataVisitor visitor)
    {
        return(visitor.getPrimitive(this));
    }
}

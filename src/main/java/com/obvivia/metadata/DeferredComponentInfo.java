package com.obvivia.metadata;

/**
 * Describes a Java class for an ASN.1 component whose type information
 * is obtained through a type reference.
 */
public class DeferredComponentInfo extends TypeInfo
{

    public DeferredComponentInfo
        (Tags tags, QName className, QName asn1Name, int flags, Constraints constraints,
         TypeInfoRef component)
    {
        super (tags, className, asn1Name, flags, constraints);

        mComponentType = component;
    }


    /**
     * Answers for the referenced type. isSimpleType declares no checked exceptions, so a failed
     * lookup is rethrown as an unchecked RuntimeException.
     */
    public boolean isSimpleType()
    {
        try   { return getComponentType().isSimpleType(); }
        catch (MetadataException ex)  { throw new RuntimeException(ex); }
    }

    
    public TypeInfo getComponentType ()
    throws MetadataException
    {
        return mComponentType.getTypeInfo();
    }


    public TypeInfo getComponentType (Object instance)
    throws MetadataException
    {
        return mComponentType.getTypeInfo(instance);
    }


    /**
     * Test whether the component type has an implicit tag.
     */
    public boolean hasImplicitTag ()
    {
        return (mFlags & cIMPLICIT_TAG) != 0;
    }


    protected TypeInfoRef mComponentType;

}

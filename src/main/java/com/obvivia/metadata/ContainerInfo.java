/*
 * Holds the metadata for a list-like type: the VectorInfo data (tags, names, flags, constraints,
 * bounds) plus a reference to the element type and an optional element name. The element type is
 * resolved through the stored TypeInfoRef on every getElementType call, so any MetadataException
 * comes from that reference.
 */
package com.obvivia.metadata;

/**
 * ContainerInfo describes a Java class representing an ASN.1 SEQUENCE OF
 * or SET OF.
 */
public class ContainerInfo extends VectorInfo
{

    public ContainerInfo (Tags tags, QName className, QName asn1Name, int flags, Constraints constraints,
                          Bounds bounds, TypeInfoRef component)
    {
        super (tags, className, asn1Name, flags, constraints, bounds);
        mElementType = component;
        // Without an element argument the name stays null, and getElementName then returns null.
        mElementName = null;
    }


    public ContainerInfo (Tags tags, QName className, QName asn1Name, int flags, Constraints constraints,
                          Bounds bounds, TypeInfoRef component, String element)
    {
        super (tags, className, asn1Name, flags, constraints, bounds);
        mElementType = component;
        mElementName = element;
    }


    public boolean isSimpleType()
    {
        return false;
    }



    public TypeInfo getElementType ()
    throws MetadataException
    {
        return mElementType.getTypeInfo();
    }


    public TypeInfo getElementType (Object instance)
    throws MetadataException
    {
        return mElementType.getTypeInfo(instance);
    }


    public String getElementName ()
    {
        return mElementName;
    }


    protected TypeInfoRef mElementType;
    
    protected String  mElementName;
    
    

}

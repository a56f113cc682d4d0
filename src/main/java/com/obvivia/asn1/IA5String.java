/*
 * Gives the IA5String type name to AbstractString16 storage; each constructor passes its string or
 * char array to the parent class.
 */
package com.obvivia.asn1;

public class IA5String extends AbstractString16
{
    @Override
    public IA5String clone()
    {
        return (IA5String)super.clone();
    }

    public IA5String()
    {
        super();
    }

    public IA5String(String str)
    {
        super(str);
    }

    public IA5String(char[] array)
    {
        super.setValue(array);
    }

    @Override
    public String getTypeName()
    {
        return "IA5String";
    }
}

/*
 * ASN.1 VisibleString value type backed by AbstractString16. A String value goes to the superclass
 * constructor, and a char array goes through setValue.
 */
package com.obvivia.asn1;

/**
 * ASN.1 VisibleString built-in type.
 */
public class VisibleString extends AbstractString16
{
    public VisibleString clone()
    {
        return (VisibleString)super.clone();
    }
    
    public VisibleString()
    {
    }

    public VisibleString(String value)
    {
        super(value);        
    }

    public VisibleString(char[] value)
    {
        setValue(value);
    }

	/**
	 * Returns "VisibleString".
	 */
	public String getTypeName() {
		return "VisibleString";
	}
}

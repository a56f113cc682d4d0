/*
 * ASN.1 UniversalString value type whose content is held by AbstractString32; its constructors
 * load that content from int code values, a String or a char array through setValue.
 */
package com.obvivia.asn1;

/**
 * Universal string. Can contain any UCS-4 code.
 */
public class UniversalString extends AbstractString32 {
    public UniversalString clone()
    {
        return (UniversalString)super.clone();
    }
    
    public UniversalString()
    {
    }
    
    public UniversalString(int[] value)
    {
        setValue(value);
    }
    
    public UniversalString(String value)
    {
        setValue(value);
    }
    
    public UniversalString(char[] value)
    {
        setValue(value);
    }

	/**
	 * Returns "UniversalString".
	 */
	public String getTypeName() {
		return "UniversalString";
	}
}

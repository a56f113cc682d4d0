/*
 * ASN.1 VideotexString value type stored by AbstractString16. The String constructor passes its
 * value to the superclass constructor, while the char array constructor calls setValue.
 */
package com.obvivia.asn1;

/**
 * ASN.1 VideotexString built-in type.
 */
public class VideotexString extends AbstractString16
{
    public VideotexString clone()
    {
        return (VideotexString)super.clone();
    }
    
    public VideotexString()
    {
    }
    
    public VideotexString(String value)
    {
        super(value);        
    }
    
    public VideotexString(char[] value)
    {
        setValue(value);
    }

	/**
	 * Returns "VideotexString".
	 */
	public String getTypeName() {
		return "VideotexString";
	}
}

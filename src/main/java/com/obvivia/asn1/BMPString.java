package com.obvivia.asn1;

/**
 * Wrapper class for hosting ISO 10646-1 (UCS-2) strings.
 */
public class BMPString extends AbstractString16
{
    public BMPString clone()
    {
        // Narrows the return type so callers get a BMPString without a cast.
        return (BMPString)super.clone();
    }
    
    /**
     * Default constructor.
     */
    public BMPString()
    {
    }
    
    /**
     * Constructs and initializes the object with the specified String value.
     * @param value the initial value
     */
    public BMPString(String value)
    {
        super(value);
    }
    
    /**
     * Constructs and initializes the object with the specified array of char values.
     * @param value the initial value
     */
    public BMPString(char[] value)
    {
        // Unlike the String constructor, the array goes through setValue after the base is
        // default-constructed.
        super.setValue(value);
    }
    
    public String getTypeName()
    {
        return "BMPString";
    }
}

package com.obvivia.asn1;

/**
 * This class represents ASN.1 NumericString type in OSS.ASN.1/Java.
 */
public class NumericString extends AbstractString16 {

    @Override
    public NumericString clone() {
        return (NumericString) ((AbstractString16) super.clone());
    }

    /**
     * Creates a new instance of the <code>NumericString</code>.
     */
    public NumericString() {
    }

    /**
     * Creates a new instance of the <code>NumericString</code> around the
     * specified string.
     *
     * @param value the string value
     */
    public NumericString(String value) {
        // The String value goes to the superclass constructor, while the char[] constructor below
        // goes through setValue after default construction.
        super(value);
    }

    /**
     * Creates a new instance of the <code>NumericString</code> based on a data in
     * the character array.
     *
     * @param chars the character data
     */
    public NumericString(char[] chars) {
        setValue(chars);
    }

    @Override
    public String getTypeName() {
        return "NUMERIC STRING";
    }
}

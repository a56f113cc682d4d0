package com.obvivia.asn1;

/**
 * Represents the PrintableString character string type from ASN.1.
 */
public class PrintableString extends AbstractString16 {
    /**
     * Creates a copy of this <code>PrintableString</code> object.
     * 
     * @return The newly created copy.
     */
    public PrintableString clone() {
        // The covariant return type saves callers a cast; the cast holds only while the inherited
        // clone keeps the runtime class.
        return (PrintableString) super.clone();
    }

    /**
     * Creates an empty <CODE>PrintableString</CODE> instance.
     */
    public PrintableString() {
    }

    /**
     * Creates a <CODE>PrintableString</CODE> instance initialized to the given value.
     * 
     * @param theString
     *            The initial value.
     */
    public PrintableString(String theString) {
        super(theString);
    }

    /**
     * Creates a <CODE>PrintableString</CODE> instance initialized to the given value.
     * 
     * @param theChars
     *            The initial value.
     */
    public PrintableString(char[] theChars) {
        // The char array is stored through setValue after the empty superclass constructor, not
        // through a superclass constructor.
        setValue(theChars);
    }

    /**
     * Returns the type name of the PrintableString type.
     * 
     * @return The type name of the PrintableString type.
     */
    public String getTypeName() {
        return "PrintableString";
    }
}

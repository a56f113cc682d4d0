package com.obvivia.asn1;

/**
 *
 * Implements the GeneralString data type.
 */
public class GeneralString extends AbstractString16 {

    /**
     * Creates an empty GeneralString instance, that is, one where
     * the length and value are both empty.
     */
    public GeneralString() {
        super();
    }

    /**
     * Creates a GeneralString instance with the specified value.
     * 
     * @param value Initialization value.
     */
    public GeneralString(String value) {
        super(value);
    }

    /**
     * Creates a GeneralString instance with the specified value.
     * The parameter is passed by reference, and the class keeps
     * a reference to that array.
     * 
     * @param value Initialization value.
     */
    public GeneralString(char[] value) {
        // The implicit no-arg super constructor runs first and setValue then installs the array,
        // so the instance never holds another value.
        super.setValue(value);
    }

    /**
     * Returns "GeneralString".
     */
    @Override
    public String getTypeName(){
        return "GeneralString";
    }

    @Override
    public GeneralString clone() {
        // Narrows the inherited clone's return type. This class has no fields of its own to copy.
        return (GeneralString)super.clone();
    }

}

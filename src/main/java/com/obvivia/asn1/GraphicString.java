package com.obvivia.asn1;

/**
 *
 * Implements the GraphicString data type.
 */
public class GraphicString extends AbstractString16 {

    /**
     * Creates an empty GraphicString instance, that is, one where
     * the length and value are both empty.
     */
    public GraphicString() {
        super();
    }

    /**
     * Creates a GraphicString instance with the specified value.
     * 
     * @param value Initialization value.
     */
    public GraphicString(String value) {
        super(value);
    }

    /**
     * Creates a GraphicString instance with the specified value.
     * The parameter is passed by reference, and the class keeps
     * a reference to that array.
     * 
     * @param value Initialization value.
     */
    public GraphicString(char[] value) {
        super.setValue(value);
    }

    /**
     * Returns "GraphicString".
     */
    @Override
    public String getTypeName(){
        return "GraphicString";
    }

    @Override
    public GraphicString clone() {
        return (GraphicString)super.clone();
    }

}

package com.obvivia.asn1;

/**
 * Implemented by the objects that hold a number of items: strings, bit and
 * octet strings, SEQUENCE OF and SET OF values, information object sets.
 */
public interface Sizeable
{
    /**
     * Returns the number of items held: characters, bits, octets, elements or
     * objects, depending on the implementing class.
     *
     * @return the size of this object.
     */
    int getSize();
}

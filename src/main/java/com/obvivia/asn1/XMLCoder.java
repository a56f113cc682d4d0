package com.obvivia.asn1;

/**
 * Marks the coders of the text encoding rules (XER, CXER and JSON). The
 * transcoders use it to accept only a text coder on the XML side of a
 * conversion.
 *
 * @see BinaryCoder
 * @see Binary2XMLConvertor
 * @see XML2BinaryConvertor
 */
public interface XMLCoder
{
}

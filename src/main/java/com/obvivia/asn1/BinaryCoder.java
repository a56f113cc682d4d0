package com.obvivia.asn1;

/**
 * Marks the coders of the binary encoding rules (BER, DER, PER, OER and their
 * canonical variants). The transcoders use it to accept only a binary coder on
 * the binary side of a conversion.
 *
 * @see XMLCoder
 * @see Binary2XMLConvertor
 * @see XML2BinaryConvertor
 */
public interface BinaryCoder
{
}

package com.obvivia.asn1;

/**
 * Marks the output streams that XML encoders write to.
 *
 * @see com.obvivia.coders.xer.XerWriter
 */
public interface XERWriter
{
}

package com.obvivia.asn1;

/**
 * Base class for a decoder of the PDUs of a project, which a generated project
 * may supply through {@link ASN1Project#getPDUdecoder()}.
 */
public abstract class AbstractPDU
{
    protected AbstractPDU()
    {
    }
}

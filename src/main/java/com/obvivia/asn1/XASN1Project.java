/*
 * Abstract ASN1Project subtype that adds no members of its own.
 */
package com.obvivia.asn1;

public abstract class XASN1Project extends ASN1Project
{
}

package com.obvivia.asn1;

/**
 * <code>InfoObject</code> is the abstract superclass of all information objects.
 */
public abstract class InfoObject extends ASN1Object
{
	/**
	 * Starts at -1, outside any valid index.
	 */
	protected int mUniqueFieldIndex = -1;
}

package com.obvivia.asn1;

/**
 * An interface for objects that provide a unique key.
 * 
 * @param <T>
 *            the type of the key
 */
public interface UniqueKey<T extends AbstractData> {
	/**
	 * @return A unique key that represents the absolute identity of the object.
	 */
	public abstract T getUniqueKey();
}

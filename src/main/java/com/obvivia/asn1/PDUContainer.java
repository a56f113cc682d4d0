package com.obvivia.asn1;

/**
 * Implemented by the values that can carry another value in decoded form: the
 * open types and the BIT STRING and OCTET STRING types with a CONTAINING
 * constraint.
 *
 * @param <T> the type of the contained value.
 */
public interface PDUContainer<T extends AbstractData>
{
    /**
     * Returns the contained value in decoded form.
     *
     * @return the decoded value, or null if there is none.
     */
    T getDecodedValue();

    /**
     * Sets the contained value in decoded form.
     *
     * @param value the decoded value.
     */
    void setDecodedValue(T value);
}

package com.obvivia.asn1;

import java.io.InputStream;

/**
 * This is the base class for ASN.1 OPEN TYPES.
 */
public abstract class AbstractOpenType extends AbstractData implements PDUContainer {

    /**
     * The decoded value for the open type
     */
    protected AbstractData mDecodedValue = null;

    protected AbstractOpenType() {
    }

    /**
     * Construct this open type wrapper for the specified value.
     *
     * @param inVal
     *         The value associated with the open type
     */
    protected AbstractOpenType(AbstractData inVal) {
        // The wrapped value is held by reference.
        mDecodedValue = inVal;
    }

    /**
     * Returns the value associated with this open type as an InputStream.
     *
     * @return An InputStream for the opentype value
     */
    public abstract InputStream getEncodedValueAsStream();

    /**
     * Returns the decoded value, or null if there is none.
     */
    @Override
    public final AbstractData getDecodedValue() {
        return mDecodedValue;
    }

    @Override
    public void setDecodedValue(AbstractData value) {
        // Not final, unlike getDecodedValue, so subclasses can add work when the value is
        // replaced.
        mDecodedValue = value;
    }

    /**
     * Return the encoded open type value.
     *
     * @return the encoded value, or null.
     */
    public abstract Object getEncodedBLOB();

    /**
     * Delete the decodedValue.
     */
    @Override
    public void delete() {
        // Deletes the wrapped value too, so it must not be shared with data still in use.
        if (mDecodedValue != null) {
            mDecodedValue.delete();
            mDecodedValue = null;
        }
    }
}

package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.util.ByteTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * This class represents any ANY or OPEN TYPE data instance. It is a base for
 * all ANY or OPEN TYPE generated subclasses. It holds an encoded value, a
 * decoded value, or both.
 */
public class OpenType extends AbstractOpenType {

    protected byte[] mEncodedValue = null;
    /**
     * This marker is compared by identity. A zero-length array passed in by a caller is a real
     * encoding, not "no encoding".
     */
    private static final byte[] cEMPTY = new byte[0];

    public OpenType() {
        mEncodedValue = cEMPTY;
    }

    /**
     * Creates a new instance and encodes data with the specified coder.
     *
     * @param value data value
     * @param coder coder which knows encoding of the data value
     * @throws EncodeNotSupportedException
     * @throws EncodeFailedException
     */
    public OpenType(AbstractData value, Coder coder) throws EncodeNotSupportedException, EncodeFailedException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        coder.encode(value, os);
        // Only the encoded bytes are kept; the decoded value passed in is not stored.
        setEncodedValue(os.toByteArray());
    }

    public OpenType(byte[] encodedValue) {
        // The array is stored as given, not copied.
        mEncodedValue = encodedValue;
    }

    /**
     * Creates a new instance with the specified data value.
     *
     * @param value data value
     */
    public OpenType(AbstractData value) {
        // No encoding is set here, so equality and hashing use the decoded value.
        super(value);
    }

    /**
     * Returns encoded value
     *
     * @return encoded value
     */
    public final byte[] getEncodedValue() {
        return mEncodedValue;
    }

    /**
     * Returns encoded value
     *
     * @return encoded value as a stream, or null if there is none
     */
    @Override
    public final InputStream getEncodedValueAsStream() {
        if (mEncodedValue != null) {
            return new ByteArrayInputStream(mEncodedValue);
        } else {
            return null;
        }
    }

    /**
     * Sets new value to the field.
     *
     * @param value new value
     */
    public void setEncodedValue(byte[] value) {
        mEncodedValue = value;
    }

    /**
     * Sets actual data value rather then the raw binary encoding. If the
     * value passed is not <code>null</code> and the encoded value is still the
     * empty default, the encoded value is set to <code>null</code>.
     *
     * @param value data value
     */
    @Override
    public void setDecodedValue(AbstractData value) {
        // Only the default marker is cleared. An encoding set explicitly is kept, so both values
        // may be held, and equalTo then prefers the bytes.
        if (value != null && mEncodedValue == cEMPTY) {
            mEncodedValue = null;
        }
        super.setDecodedValue(value);
    }

    /**
     * Checks if the other data is an open type with an equal encoded or
     * decoded value.
     *
     * @see AbstractOpenType#abstractEqualTo(AbstractData)
     */
    @Override
    public boolean abstractEqualTo(final AbstractData that) {
        return equalTo((OpenType) that);
    }

    /**
     * Checks if two open types are equal, comparing encoded values when both
     * are present and decoded values otherwise.
     *
     * @param that another open type
     * @return <code>true</code> if the open types are equal
     */
    public final boolean equalTo(final OpenType that) {

        // Same object gives true; null gives false.
        if (this == that || that == null) {
            return this == that;
        }

        // When both sides have bytes, the bytes decide, even if the decoded values differ.
        if (mEncodedValue != null && that.mEncodedValue != null) {
            return ByteTool.compare(mEncodedValue, that.mEncodedValue);
        }

        if (mDecodedValue != null && that.mDecodedValue != null) {
            try {
                return mDecodedValue.abstractEqualTo(that.mDecodedValue);
            } catch (ClassCastException e) {
                // Decoded values of different types compare unequal instead of throwing.
                return false;
            }
        }
        
        // One side holding only bytes and the other only a decoded value counts as unequal.
        return false;
    }

    @Override
    public OpenType clone() {
        OpenType copy = (OpenType) super.clone();
        // The shared empty marker must not be copied, or setDecodedValue on the copy would no
        // longer recognise it. Other arrays are copied so the two objects share no bytes.
        if (mEncodedValue != null && mEncodedValue != cEMPTY) {
            copy.mEncodedValue = ByteTool.copy(mEncodedValue);
        }
        if (mDecodedValue != null) {
            copy.mDecodedValue = (AbstractData) mDecodedValue.clone();
        }
        return copy;
    }

    @Override
    public void delete() {
        super.delete();
        // Afterwards getEncodedValueAsStream returns null.
        mEncodedValue = null;
    }

    @Override
    public Object getEncodedBLOB() {
        return mEncodedValue;
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        if (mEncodedValue != null) {
            // Bytes take priority over the decoded value, as in equalTo. For example, bytes
            // hashing to h give 83 * 7 + h = 581 + h.
            hash = 83 * hash + Arrays.hashCode(mEncodedValue);
        } else { hash = 83 * hash + ((mDecodedValue != null) ? mDecodedValue.hashCode() : 0);}
        return hash;
    }

    @Override
    public String getTypeName() {
        return "ABSTRACT-SYNTAX.&Type";
    }

    @Override
    public void printValue(DataPrinter p, PrintWriter w) throws Exception {
        p.print(this, w);        
    }
}

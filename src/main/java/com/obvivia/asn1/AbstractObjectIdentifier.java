package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.BadOidFormatException;
import com.obvivia.util.BadOidValueException;
import com.obvivia.util.ByteTool;

import java.io.PrintWriter;
import java.util.Arrays;

/**
 * The base class for <code>OBJECT IDENTIFIER</code> and
 * <code>RELATIVE-OID</code> types.
 */
public abstract class AbstractObjectIdentifier extends AbstractData {

    /**
     * OID Value
     */
    protected byte[] mValue = null;

    /**
     * Basic constructor
     */
    public AbstractObjectIdentifier() {
        mValue = new byte[0];
    }

    /**
     * Creates an object identifier value given a string representation of the
     * object identifier value and a boolean value indicating whether it is a
     * relative object identifier.
     *
     * @param s          String representation of the object identifier  in dotted format.
     * @param relative   If <code>true</code>, the string is parsed as a relative object
     *                   identifier.
     * @throws BadObjectIdentifierException BadObjectIdentifierException The
     *                                      object identifier is not syntactically correct and cannot be parsed.
     */
    public AbstractObjectIdentifier(String s, boolean relative)
            throws BadObjectIdentifierException {
        try {
            // The string is parsed once at construction; a format error surfaces as
            // BadObjectIdentifierException with the same message.
            this.mValue = ASN1ObjidFormat.toByteArray(s, relative);
        } catch (BadOidFormatException e) {
            throw new BadObjectIdentifierException(e.getMessage());
        }
    }

    public AbstractObjectIdentifier(byte[] value) {
        // The array is kept by reference, not copied.
        mValue = value;
    }

    /**
     * Sets the value
     *
     * @param value a byte array.
     */
    public final void setValue(byte[] value) {
        mValue = value;
    }

    /**
     * Returns the value as a byte array
     *
     * @return a byte array.
     */
    public final byte[] byteArrayValue() {
        return mValue;
    }

    /**
     * Returns a copy of this object with its own copy of the value.
     *
     * @return A deep copy of the object
     */
    @Override
    public Object clone() {
        AbstractObjectIdentifier result = (AbstractObjectIdentifier) super.clone();

        // Deep copy: the clone owns its own bytes.
        if (mValue != null)
            result.mValue = ByteTool.copy(mValue);

        return result;
    }

    /**
     * Deletes this instance of the class, freeing any internal memory used, if
     * needed.
     */
    @Override
    public void delete() {
        mValue = null;
    }

    /**
     * Creates hash code of this object to be used by a hash table class.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // Content based, so equal encodings hash alike.
        hash = 79 * hash + (this.mValue != null ? Arrays.hashCode(this.mValue) : 0);
        return hash;
    }

    /**
     * Returns the object identifier value as a String.
     *
     * @param dotted If <code>true</code>, the value is returned in dotted form, e.g. "1.2.3";
     *               otherwise in braces form, e.g. "{ 1 2 3 }".
     * @return The ASN.1 object identifier value as a String.
     */
    public abstract String formatOID(boolean dotted) throws BadOidValueException;

    @Override
    public void printValue(DataPrinter printer, PrintWriter pw) throws Exception {
        printer.print(this, pw);
    }
}

package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

import java.io.PrintWriter;

/**
 * This class represents an ASN.1 OCTET STRING. It is a array of bytes in octets
 * (standard java bytes). Each byte can take a value from 0x00 to 0xFF
 */
public class OctetString extends AbstractBinary implements Sizeable {

    @Override
    public OctetString clone() {
        return (OctetString) ((AbstractBinary) super.clone());
    }

    /**
     * Creates a new instance of the <code>OctetString</code>.
     */
    public OctetString() {
    }

    /**
     * Creates a new instance of the <code>OctetString</code> based on a data in
     * the passed in array.
     *
     * @param bytes a byte array with value.
     */
    public OctetString(byte[] bytes) {
        super(bytes);
    }

    /**
     * Returns the number of octets in the binary string.
     *
     * @return length of the octet string
     */
    @Override
    public final int getSize() {
        // The size is a count of bytes, not bits.
        return mValue.length;
    }

    /**
     * @param that another abstract data
     * @return true if it is an object of the same class and values in both objects
     * are equal.
     */
    @Override
    public boolean abstractEqualTo(final AbstractData that) {
        // An argument of any other type throws ClassCastException rather than returning false.
        return equalTo((OctetString) that);
    }

    /**
     * Checks if two octet strings are equal
     *
     * @param that another octet string object
     * @return true if the octet strings contain the same byte array
     */
    public final boolean equalTo(final OctetString that) {
        // Byte comparison is left to AbstractBinary.doEqualTo.
        return doEqualTo(that);
    }

    /**
     * @return octet string type
     */
    @Override
    public String getTypeName() {
        return "OCTET STRING";
    }
    
    @Override
	public void printValue(DataPrinter p, PrintWriter w) throws Exception {
		p.print(this, w);
	}
}

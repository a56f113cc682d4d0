package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

import java.io.PrintWriter;

/**
 * This class represents an ASN.1 NULL. This is an immutable object. If you use
 * <code>clone()</code>, you get the same object.
 */
public class Null extends AbstractData {

    /**
     * Shared instance. clone returns this, so every copy is the same object.
     */
    final public static Null VALUE = new Null();
    
    @Override
    public Null clone() {
        return this;
    }

    @Override
    public final boolean abstractEqualTo(final AbstractData that) {
        return equalTo((Null) that);
    }

    public final boolean equalTo(final Null that) {
        // Any non-null Null equals any other. abstractEqualTo throws ClassCastException for other
        // types.
        return that != null;
    }

    @Override
    public String getTypeName() {
        return "NULL";
    }

    @Override
	public void printValue(DataPrinter p, PrintWriter w) throws Exception {
		p.print(this, w);
	}
}

/*
 * Checked exception for a failed runtime setup, with a default message or caller-supplied details;
 * only subclasses and this package can construct it.
 */
package com.obvivia.asn1;

/**
 * Initialization of ASN1 is failed.
 */
public class InitializationException extends Exception {

    protected InitializationException() {
        super("OSS ASN.1/Java Runtime Initialization Failed!");
    }

    protected InitializationException(final String details) {
        super(details);
    }
}

package com.obvivia.asn1;

/**
 * Base class for generated classes that carry information about a PDU.
 */
public abstract class PDUInfo {
    /**
     * Attaches a project to this object.
     * 
     * @param project
     *            The project to attach.
     */
    abstract void attach(ASN1Project project);
}

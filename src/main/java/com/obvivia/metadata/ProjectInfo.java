package com.obvivia.metadata;

import com.obvivia.asn1.PDUInfo;

/**
 * Information about a compiled ASN.1 project. The generated project supplies a
 * subclass through {@link com.obvivia.asn1.ASN1Project#getProjectInfo()}; the
 * project is activated from what this object returns when it is constructed.
 */
public abstract class ProjectInfo
{
    protected ProjectInfo()
    {
    }

    /**
     * Returns the control table issued for the project, which the project
     * checks before it activates itself.
     *
     * @return the control table, or null if there is none.
     */
    public abstract byte[] controlTable();

    /**
     * Returns the PDU information that activates the project in place of the
     * control table, such as the native {@link com.obvivia.asn1.NPDUInfo}.
     *
     * @return the PDU information, or null to have the control table checked.
     */
    public abstract PDUInfo pduInfo();
}

package com.obvivia.asn1;

import com.obvivia.coders.ber.BERDecodable;
import com.obvivia.metadata.ProjectInfo;

/**
 * This is the base class for ASN1 classes that process ASN.1 specific data,
 * such as encoding or decoding ASN.1 data and using and defining ASN.1
 * constraints.
 */
public abstract class ASN1Project {

    /**
     * Both fields are private and only ever assigned together (state 1 or 2 with the context set
     * to this), so they are either both set or both unset.
     */
    private transient Object mGlobalContext = null;
    private transient int mState = 0;

    private static final boolean DOWNLOADABLE_TRIAL_BUILD = true;

    /**
     * loadProject runs before any subclass constructor body or field initializer. getProjectInfo
     * must therefore not depend on subclass instance fields.
     */
    protected ASN1Project() {
        loadProject();
    }

    /**
     * Returns the ProjectInfo instance for the ASN1Project subclass, or null
     * if there is none.
     * @return a ProjectInfo subclass.
     */
    public abstract ProjectInfo getProjectInfo();

    /**
     * Does nothing.
     */
    public static void initialize() throws ControlTableNotFoundException, InitializationException {
    }

    /**
     * Does nothing.
     */
    public static void deinitialize() {
    }

    /**
     * Returns the global context when the project is activated, the given
     * object when only the state is set, otherwise the class of the context or null.
     *
     * @param classID the classID.
     * @return an object.
     */
    public final Object attach(Object classID) {
        // With the fields always set together, this returns this once the project is activated and
        // null otherwise. The classID and getClass() branches only matter if that pairing changes.
        return mGlobalContext != null && mState != 0 ? mGlobalContext : mState != 0 ? classID : mGlobalContext != null ? mGlobalContext.getClass() : null;
    }

    /**
     * This method creates a BERCoder instance.
     *
     * @param project the ASN1Project.
     * @return a BERCoder instance.
     */
    protected static BERCoder createBERCoder(ASN1Project project) {
        return new BERCoder(project);
    }

    /**
     * This method creates a DERCoder instance.
     *
     * @param project the ASN1Project.
     * @return a DERCoder instance.
     */
    protected static DERCoder createDERCoder(ASN1Project project) {
        return new DERCoder(project);
    }

    /**
     * This method creates a PERAlignedCoder instance.
     *
     * @param project the ASN1Project.
     * @return a PERAlignedCoder instance.
     */
    protected static PERAlignedCoder createPERAlignedCoder(ASN1Project project) {
        return new PERAlignedCoder(project);
    }

    /**
     * This method creates a PERUnalignedCoder instance.
     *
     * @param project the ASN1Project.
     * @return a PERUnalignedCoder instance.
     */
    protected static PERUnalignedCoder createPERUnalignedCoder(ASN1Project project) {
        return new PERUnalignedCoder(project);
    }

    /**
     * This method creates a CPERAlignedCoder instance.
     *
     * @param project the ASN1Project.
     * @return a CPERAlignedCoder instance.
     */
    protected static CPERAlignedCoder createCPERAlignedCoder(ASN1Project project) {
        return new CPERAlignedCoder(project);
    }

    /**
     * This method creates a CPERUnalignedCoder instance.
     *
     * @param project the {@link ASN1Project}.
     * @return a {@link CPERUnalignedCoder} instance.
     */
    protected static CPERUnalignedCoder createCPERUnalignedCoder(ASN1Project project) {
        return new CPERUnalignedCoder(project);
    }

    /**
     * This method creates a XERCoder instance.
     *
     * @param project the ASN1Project.
     * @return a XERCoder instance.
     */
    protected static XERCoder createXERCoder(ASN1Project project) {
        return new XERCoder(project);
    }

    /**
     * This method creates a CXERCoder instance.
     *
     * @param project the ASN1Project.
     * @return a {@link CXERCoder} instance.
     */
    protected static CXERCoder createCXERCoder(ASN1Project project) {
        return new CXERCoder(project);
    }

    /**
     * This method creates an OERCoder instance.
     *
     * @param project the ASN1Project.
     * @return an OERCoder instance.
     */
    protected static OERCoder createOERCoder(ASN1Project project) {
        return new OERCoder(project);
    }

    /**
     * This method creates a COERCoder instance.
     *
     * @param project the ASN1Project.
     * @return a COERCoder instance.
     */
    protected static COERCoder createCOERCoder(ASN1Project project) {
        return new COERCoder(project);
    }

    /**
     * This method returns a JSONCoder instance.
     */
    protected static JSONCoder createJSONCoder(ASN1Project prj) {
        return new JSONCoder(prj);
    }

    /**
     * Activation is attempted once, at construction. Any missing piece (no ProjectInfo, no control
     * table, bad header or checksum) silently leaves the project unactivated.
     */
    private void loadProject() {
        ProjectInfo projInfo = getProjectInfo();
        if (projInfo != null) {
            byte[] ctTable = projInfo.controlTable();
            if (ctTable != null) {
                PDUInfo pduInfo = projInfo.pduInfo();
                if (pduInfo != null) {
                    // When a PDUInfo exists, it gets the project and the control table itself is
                    // not examined here.
                    pduInfo.attach(this);
                } else if ((byte) 0xb == ctTable[0] && 8 <= ctTable.length) {
                    // The table is treated as rows of 8 bytes aligned to its end. Column k runs
                    // over the bytes offset+8n and ends at the byte ctlen-8+offset.
                    int ctlen = ctTable.length;
                    // each of the 8 byte columns must xor to zero
                    for (int offset = 0; offset < 8; ++offset) {
                        int checksum = 0;
                        // Example with ctlen 16: for offset 0 the loop visits only index 0 and
                        // then index 8 is added. So bytes 0 and 8 must be equal, and likewise for
                        // each of the 8 columns.
                        for (int i = offset; i < (ctlen - 8 + offset); i += 8) {
                            checksum ^= ctTable[i];
                        }
                        checksum ^= ctTable[(ctlen - 8) + offset];
                        if ((checksum & 0xff) != 0) {
                            // checksum not ok
                            return;
                        }
                    }
                    // Reached only when every column XORs to zero.
                    initProject(ctTable, ctlen);
                }
            }
        }
    }

    private void initProject(byte[] ctTable, int ctLen) {
        // Shorter tables are ignored. 35 bytes cover the fixed indices 1..19 and the tail indices
        // ctLen-15..ctLen-9 used below.
        if (35 <= ctLen) {
            // Each id is rebuilt from four XORed byte pairs. The first argument becomes the low
            // byte, so CLSID(0x01, 0x02, 0x03, 0x04) is 0x04030201.
            int expectedHintCLSID = CLSID(ctTable[5] ^ ctTable[1],
                    ctTable[6] ^ ctTable[2],
                    ctTable[7] ^ ctTable[3],
                    ctTable[8] ^ ctTable[4]);
            int expectedBindCLSID = CLSID(ctTable[19] ^ ctTable[ctLen - 15],
                    ctTable[15] ^ ctTable[ctLen - 11],
                    ctTable[17] ^ ctTable[ctLen - 13],
                    ctTable[13] ^ ctTable[ctLen - 9]);
            // The low byte is fixed at 0xa5, so only modes ending in A5 can come out of this.
            int mode = CLSID(0xa5,
                    ctTable[14] ^ ctTable[ctLen - 10],
                    ctTable[16] ^ ctTable[ctLen - 12],
                    ctTable[18] ^ ctTable[ctLen - 14]);
            // The name is getClass().getName(), the fully qualified name of the concrete subclass.
            // Renaming or moving that class changes the id and stops activation.
            int mainCLSID = CLSID(getClass().getName());
            // Both ids must equal the name hash; a match on just one leaves the state at 0.
            if (mainCLSID == expectedHintCLSID && mainCLSID == expectedBindCLSID) {
                // the class name matches both ids stored in the table
                initProject(ctTable, ctLen, mode);
            } else {
                mState = 0;
            }
        }
    }

    /**
     * Only the two mode values below activate the project; any other leaves state 0 and no
     * context.
     */
    private void initProject(byte[] ctTable, int ctLen, int mode) {
        if (mode == 0x5A5A5AA5) {
            mState = 1;
            mGlobalContext = this;
        } else if (mode == 0xA5A5A5A5) {
            // The second mode is honored only while DOWNLOADABLE_TRIAL_BUILD is true.
            if (DOWNLOADABLE_TRIAL_BUILD) {
                long timeout = System.currentTimeMillis();
                initProject(ctTable, ctLen, timeout);
            } else {
                mState = 0;
            }
        } else {
            mState = 0;
        }
    }

    private void initProject(byte[] ctTable, int ctLen, long timeout) {
        int off;
        int vlen;
        if (ctLen > 35) {
            // The byte count is the XOR of the byte at ctLen-16 with byte 20, so it ranges from 0
            // to 255.
            vlen = (ctTable[ctLen - 16] ^ ctTable[20]) & 0xff;
            // The table must be longer than 35 + vlen, otherwise nothing is activated.
            if (ctLen > (35 + vlen)) {
                long cdate = 0;
                for (off = 0; off < vlen; ++off) {
                    int b = (ctTable[ctLen - 17 - off] ^ ctTable[21 + off]);
                    // Bytes are folded big-endian, pairing byte 21+off with ctLen-17-off and
                    // walking inward from both sides. A long keeps only the last 8 bytes.
                    cdate = (cdate << 8) | (b & 0xff);
                }
                cdate *= 1000;
                mState = 2;
                mGlobalContext = this;
            }
        }
    }

    /**
     * Hashes only printable ASCII (32..126); other characters are skipped. The result always fits
     * in 32 bits.
     */
    private int CLSID(String classname) {
        long value = 0;
        int i;
        for (i = 0; i < classname.length(); ++i) {
            char ch = classname.charAt(i);
            if (31 < ch && ch < 127) {
                value += ch;
                // Adds the character, then rotates the low 32 bits left by 4. Example: "A" gives
                // 65 = 0x41, which becomes 0x410. "AB" continues with 0x410 + 0x42 = 0x452, which
                // becomes 0x4520.
                value = ((value << 4) & 0xFFFFFFF0L) | ((value >> 28) & 0x0F);
            }
        }
        value = value & 0xFFFFFFFFL;
        return (int) value;
    }

    private int CLSID(int b0, int b1, int b2, int b3) {
        return ((b3 & 0xff) << 24)
                | ((b2 & 0xff) << 16)
                | ((b1 & 0xff) << 8)
                | (b0 & 0xff);
    }

    public BERDecodable createBERDecodable(int tag) {
        return null;
    }

    public boolean supportsConstraints() {
        return false;
    }

    public AbstractPDU getPDUdecoder() {
        return null;
    }
}

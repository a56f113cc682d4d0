package com.obvivia.asn1;

import com.obvivia.coders.per.PerCoder;

/**
 * Provides access to the PER (aligned) encoding engine. Instances of this class can be used for encoding Java data types into PER
 * (aligned) encodings and decoding PER (aligned) encodings into Java data types.
 */
public final class PERAlignedCoder extends Coder implements BinaryCoder {

    /**
     * The name of the encoding rule supported by this coder.
     */
    public static final String ID = "Packed Encoding Rules (PER - Aligned) Coder";

    /**
     * Instantiates a new PER aligned coder.
     */
    protected PERAlignedCoder() {
    }

    /**
     * Instantiates a new PER (aligned) coder for the given ASN.1 project.
     * 
     * @param theProject
     *            The project defining the supported PDUs.
     */
    protected PERAlignedCoder(ASN1Project theProject) {
        super(theProject);
    }

    /**
     * Instantiate a PER coder of the appropriate variant.
     * 
     * @param theProject
     *            The project.
     */
    protected com.obvivia.coders.Coder createEncoder(ASN1Project theProject) {
        // Encoder and decoder are separate PerCoder instances, each given variant 10, so both
        // sides use the same PER variant.
        PerCoder coder = new PerCoder(theProject);
        coder.setVariant(PerCoder.PER_ALIGNED);
        return coder;
    }

    /**
     * Instantiate a PER coder of the appropriate variant.
     * 
     * @param theProject
     *            The project.
     */
    protected com.obvivia.coders.Coder createDecoder(ASN1Project theProject) {
        // Must use the same variant as createEncoder.
        PerCoder coder = new PerCoder(theProject);
        coder.setVariant(PerCoder.PER_ALIGNED);
        return coder;
    }

    /**
     * Enables the truncatedZeroSecondsInGeneralizedTime option on the encoder.
     */
    public void enableTruncatedZeroSecondsInGeneralizedTime() {
        // The time truncation options, 2 and 4, are applied to the encoder only; the decoder is
        // left unchanged.
        mEncoder.setCompatibility(PerCoder.COMPAT_TRUNCATE_0_SECONDS_FROM_GENERALIZED_TIME);
    }

    /**
     * Disables the truncatedZeroSecondsInGeneralizedTime option on the encoder.
     */
    public void disableTruncatedZeroSecondsInGeneralizedTime() {
        mEncoder.clearCompatibility(PerCoder.COMPAT_TRUNCATE_0_SECONDS_FROM_GENERALIZED_TIME);
    }

    /**
     * Enables the truncatedZeroSecondsInUTCTime option on the encoder.
     */
    public void enableTruncatedZeroSecondsInUTCTime() {
        mEncoder.setCompatibility(PerCoder.COMPAT_TRUNCATE_0_SECONDS_FROM_UTC_TIME);
    }

    /**
     * Disables the truncatedZeroSecondsInUTCTime option on the encoder.
     */
    public void disableTruncatedZeroSecondsInUTCTime() {
        mEncoder.clearCompatibility(PerCoder.COMPAT_TRUNCATE_0_SECONDS_FROM_UTC_TIME);
    }

    /**
     * Enables the old PER encoding of extensible restricted Key Management Characters strings.
     */
    public void enableOldPERExtendedRestrictedKMCString() {
        // This option and the interval fraction option change both encoder and decoder, so values
        // written under one setting are read back under the same setting.
        mEncoder.setCompatibility(PerCoder.COMPAT_OLD_EXTENDED_RESTRICTED_KMC_STRING);
        mDecoder.setCompatibility(PerCoder.COMPAT_OLD_EXTENDED_RESTRICTED_KMC_STRING);
    }

    /**
     * Disables the old PER encoding of extensible restricted Key Management Characters strings.
     */
    public void disableOldPERExtendedRestrictedKMCString() {
        mEncoder.clearCompatibility(PerCoder.COMPAT_OLD_EXTENDED_RESTRICTED_KMC_STRING);
        mDecoder.clearCompatibility(PerCoder.COMPAT_OLD_EXTENDED_RESTRICTED_KMC_STRING);
    }

    /**
     * Enables PER compatibility for interval fraction values in the range from 1 to 999.
     */
    public void enablePERIntervalFraction_1_999() {
        mEncoder.setCompatibility(PerCoder.COMPAT_INTERVAL_FRACTION_1_999);
        mDecoder.setCompatibility(PerCoder.COMPAT_INTERVAL_FRACTION_1_999);
    }

    /**
     * Disables PER compatibility for interval fraction values in the range from 1 to 999.
     */
    public void disablePERIntervalFraction_1_999() {
        mEncoder.clearCompatibility(PerCoder.COMPAT_INTERVAL_FRACTION_1_999);
        mDecoder.clearCompatibility(PerCoder.COMPAT_INTERVAL_FRACTION_1_999);
    }
}

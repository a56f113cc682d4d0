/*
 * Supplies the unaligned canonical PER variant to the generic Coder framework. createEncoder and
 * createDecoder each return their own PerCoder set to CPER_UNALIGNED, and both constructors enable
 * strict decoding once the superclass is built. The switch methods set or clear PerCoder
 * compatibility flags on the inherited mEncoder and mDecoder. Zero-seconds truncation affects the
 * encoder alone, whereas the KMC string and interval fraction options are applied to encoder and
 * decoder together.
 */
package com.obvivia.asn1;

/**
 * A canonical unaligned packed coder. 
 * The encoder provides canonical binary PER encoding, according to unaligned Canonical Packed Encoding Rules.
 */
public final class CPERUnalignedCoder extends Coder implements BinaryCoder
{
    /**
     * Constructs an empty coder.
     */
    protected CPERUnalignedCoder()
    {
        super();
        // Strict decoding is turned on after super() completes, so an instance from this
        // constructor or the project constructor is strict from the start.
        enableStrictDecoding();
    }

    /**
     * Constructs a coder with a definition of a specific ASN.1 environment.
     * @param project definition of a specific ASN.1 environment
     */
    protected CPERUnalignedCoder(ASN1Project project)
    {
        super(project);
        enableStrictDecoding();
    }
    
    /**
     * A fully qualified name of this coder.
     */
    public final static String ID = "Canonical Packed Encoding Rules (CPER - Unaligned) Coder";
    
    protected com.obvivia.coders.Coder createEncoder(ASN1Project project)
    {
        // Each call builds a fresh PerCoder, so the encoder and decoder never share state and
        // flags must be set on each one separately.
        com.obvivia.coders.per.PerCoder coder = new com.obvivia.coders.per.PerCoder(project);
        coder.setVariant(com.obvivia.coders.per.PerCoder.CPER_UNALIGNED);
        return coder;
    }
    
    protected com.obvivia.coders.Coder createDecoder(ASN1Project project)
    {
        com.obvivia.coders.per.PerCoder coder = new com.obvivia.coders.per.PerCoder(project);
        coder.setVariant(com.obvivia.coders.per.PerCoder.CPER_UNALIGNED);
        return coder;
    }
    
    /**
     * {@inheritDoc}
     */
    public void enableTruncatedZeroSecondsInGeneralizedTime()
    {
        // Only the encoding side is changed; decoding behaviour for GeneralizedTime is untouched.
        mEncoder.setCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_TRUNCATE_0_SECONDS_FROM_GENERALIZED_TIME);
    }
    
    /**
     * {@inheritDoc}
     */
    public void disableTruncatedZeroSecondsInGeneralizedTime()
    {
        mEncoder.clearCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_TRUNCATE_0_SECONDS_FROM_GENERALIZED_TIME);
    }
    
    /**
     * {@inheritDoc}
     */
    public void enableTruncatedZeroSecondsInUTCTime()
    {
        mEncoder.setCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_TRUNCATE_0_SECONDS_FROM_UTC_TIME);
    }
    
    /**
     * {@inheritDoc}
     */
    public void disableTruncatedZeroSecondsInUTCTime()
    {
        mEncoder.clearCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_TRUNCATE_0_SECONDS_FROM_UTC_TIME);
    }
    
    /**
     * {@inheritDoc}
     */
    public void enableOldPERExtendedRestrictedKMCString()
    {
        // Both coders get the flag so this coder can decode what it encodes under the same string
        // rule.
        mEncoder.setCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_OLD_EXTENDED_RESTRICTED_KMC_STRING);
        mDecoder.setCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_OLD_EXTENDED_RESTRICTED_KMC_STRING);
    }
    
    /**
     * {@inheritDoc}
     */
    public void disableOldPERExtendedRestrictedKMCString()
    {
        // Clearing it on both sides keeps encoder and decoder matched again.
        mEncoder.clearCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_OLD_EXTENDED_RESTRICTED_KMC_STRING);
        mDecoder.clearCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_OLD_EXTENDED_RESTRICTED_KMC_STRING);
    }
    
    /**
     * {@inheritDoc}
     */
    public void enablePERIntervalFraction_1_999()
    {
        // Encoder and decoder are updated together so both apply the same interval fraction
        // handling.
        mEncoder.setCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_INTERVAL_FRACTION_1_999);
        mDecoder.setCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_INTERVAL_FRACTION_1_999);
    }
    
    /**
     * {@inheritDoc}
     */
    public void disablePERIntervalFraction_1_999()
    {
        mEncoder.clearCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_INTERVAL_FRACTION_1_999);
        mDecoder.clearCompatibility(com.obvivia.coders.per.PerCoder.COMPAT_INTERVAL_FRACTION_1_999);
    }
}

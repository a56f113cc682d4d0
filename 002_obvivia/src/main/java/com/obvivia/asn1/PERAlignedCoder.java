/*
 * Supplies the aligned PER coder by building one PerCoder for decoding and another for encoding,
 * each set to the same variant value so both directions agree; the test engine chooses its PER
 * ALIGNED messages by checking for this class.
 */
package com.obvivia.asn1;

import com.obvivia.coders.per.PerCoder;

/**
 * An aligned variant Packed Encoding Rules (PER) coder.
 */
public final class PERAlignedCoder extends Coder
   implements BinaryCoder
{
   public static final String ID =
      "Packed Encoding Rules (PER - Aligned) Coder";

   protected PERAlignedCoder() {}

   protected PERAlignedCoder(ASN1Project asn1Project)
   {
      super(asn1Project);
   }

   protected com.obvivia.coders.Coder createDecoder(ASN1Project asn1Project)
   {
      com.obvivia.coders.Coder decoder = new PerCoder(asn1Project);
      // aligned variant
      decoder.setVariant(10);
      return(decoder);
   }

   protected com.obvivia.coders.Coder createEncoder(ASN1Project asn1Project)
   {
      com.obvivia.coders.Coder encoder = new PerCoder(asn1Project);
      // aligned variant
      encoder.setVariant(10);
      return(encoder);
   }
}

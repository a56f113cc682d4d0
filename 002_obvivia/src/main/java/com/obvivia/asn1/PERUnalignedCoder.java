/*
 * Supplies the unaligned PER coder: createDecoder and createEncoder each build their own PerCoder
 * for the given project and give it the same variant value, which differs from the one the aligned
 * coder sets, so both directions use one variant.
 */
package com.obvivia.asn1;

import com.obvivia.coders.per.PerCoder;

/**
 * An unaligned variant Packed Encoding Rules (PER) coder.
 */
public final class PERUnalignedCoder extends Coder
   implements BinaryCoder
{
   public static final String ID =
      "Packed Encoding Rules (PER - Unaligned) Coder";

   protected PERUnalignedCoder() {}

   protected PERUnalignedCoder(ASN1Project asn1Project)
   {
      super(asn1Project);
   }

   protected com.obvivia.coders.Coder createDecoder(ASN1Project asn1Project)
   {
      com.obvivia.coders.Coder decoder = new PerCoder(asn1Project);
      // unaligned variant
      decoder.setVariant(11);
      return(decoder);
   }

   protected com.obvivia.coders.Coder createEncoder(ASN1Project asn1Project)
   {
      com.obvivia.coders.Coder encoder = new PerCoder(asn1Project);
      // unaligned variant
      encoder.setVariant(11);
      return(encoder);
   }
}

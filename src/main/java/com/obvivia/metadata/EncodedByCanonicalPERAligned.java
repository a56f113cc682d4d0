/*
 * Pairs a fixed object identifier with a coder factory: getCoder builds a new PerCoder on each
 * call, set to variant 14 and option 128, so callers don't share a coder instance.
 */
package com.obvivia.metadata;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.GenericCoder;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.coders.Coder;
import com.obvivia.coders.per.PerCoder;

public class EncodedByCanonicalPERAligned extends EncodedBy {
  public static ObjectIdentifier id = new ObjectIdentifier(new byte[] {81, 3, 1, 0 });
  
  /**
   * Declared after id because static fields initialize in order; placed above it, the constructor
   * would receive null.
   */
  public static EncodedBy rules = new EncodedByCanonicalPERAligned(id);

  private EncodedByCanonicalPERAligned(ObjectIdentifier id) {
    super(id);
  }


  public ObjectIdentifier getIdentification()
  {
     return id;
  }


  public GenericCoder getCoder(ASN1Project project) {
    Coder coder = new PerCoder(project);
    coder.setVariant(14);
    coder.setOption(128);
    return coder;
  }


  public boolean isImplementedByOSS()
  {
    return true;
  }
}

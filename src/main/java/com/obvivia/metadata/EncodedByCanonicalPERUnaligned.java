/*
 * Matches the aligned canonical rules except for its own identifier and variant 15; getCoder
 * returns a new PerCoder per call with option 128.
 */
package com.obvivia.metadata;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.GenericCoder;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.coders.Coder;
import com.obvivia.coders.per.PerCoder;

public class EncodedByCanonicalPERUnaligned extends EncodedBy
{
  public static ObjectIdentifier id = new ObjectIdentifier(new byte[] {81, 3, 1, 1 });
  
  /**
   * Must stay below id: static fields initialize in order, so moving it up would pass null.
   */
  public static EncodedBy rules = new EncodedByCanonicalPERUnaligned(id);

  private EncodedByCanonicalPERUnaligned(ObjectIdentifier id) {
    super(id);
  }


  public ObjectIdentifier getIdentification()
  {
    return id;
  }


  public GenericCoder getCoder(ASN1Project project)
  {
    Coder coder = new PerCoder(project);
    coder.setVariant(15);
    coder.setOption(128);
    return coder;
  }


  public boolean isImplementedByOSS()
  {
    return true;
  }
}

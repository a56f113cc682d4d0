package com.obvivia.asn1;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;

/**
 * Defines methods and attributes inherited by every relay-safe ASN.1
 * Enumerated class. An instance with a relay ID represents an unknown
 * enumerator.
 *
 * @see Enumerated
 */
public abstract class RelaySafeEnumerated extends Enumerated
{
  /**
   * Used internally by the run time libraries.
   */
  protected RelaySafeEnumerated(long value, String relayID)
  {
    super(value);
    // A non-null relay ID marks this instance as an unknown enumerator.
    mRelayID = relayID;
  }

  /**
   * Used internally by the run time libraries.
   */
  public RelaySafeEnumerated() 
  { 
    super(); 
  }
  
  /**
   * Used internally by the run time libraries.
   */
  public RelaySafeEnumerated(long value)
  {
    super(value);
  }

  public void delete()
  {
    mRelayID = null;
  }

  public abstract RelaySafeEnumerated getUnknownEnumerator(long value, String relayID);

  public final String getRelayID()
  {
    return(mRelayID);
  }

  public final boolean isUnknownEnumerator()
  {
    return(mRelayID != null);
  }

  /**
   * Serialization method (see java.io.Serializable).
   */
  public Object readResolve() throws ObjectStreamException
  {
    Enumerated obj = null;

    if(!isUnknownEnumerator())
    {
      // Known values are swapped for the instance lookupByValue returns; a value with no match
      // fails deserialization with InvalidObjectException.
      obj = lookupByValue(this.mValue);
      
      if(obj == null)
      {
        throw(new InvalidObjectException(
          "value not among enumerated: " + this.mValue));
      }
    }
    else
    {
      // An unknown enumerator has no instance to resolve to, so the deserialized object is kept.
      return (this);
    }

    return(obj);
  }

  /**
   * Used internally by the run time libraries.
   */
  public Object selectPrimitive(AbstractDataVisitor visitor)
  {
    return(visitor.getPrimitive(this));
  }

  private String mRelayID = null;
}

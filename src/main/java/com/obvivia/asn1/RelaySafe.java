package com.obvivia.asn1;

/**
 * Declares the methods which <B>relay-safe</B> types implement.
 * Relay-safe types keep unknown extensions so that they can be encoded again.
 */
public interface RelaySafe
{

  /**
   * Get the unknown extension at the given index.
   * <p>
   *
   * @param index the index of the unknown extension to retrieve.
   * 
   * @return the unknown extension at the given index.
   *
   * @see #numberOfUnknownExtensions()
   */
  public byte[] getUnknownExtension (int index);


  /** 
   * Get the number of unknown extensions for this data type on decode.
   * 
   * @return the number of unknown extensions
   */
  public int numberOfUnknownExtensions();
 
 
  /**
   * This method adds unknown extensions to a relay-safe data type.
   *
   * @param unknownExtension A binary representation of an unknown extension.
   */
  public void addUnknownExtension(byte[] unknownExtension); 


  /**
   * This method removes all the unknown extensions from a relay-safe data type.
   */
  public void removeAllUnknownExtensions(); 


  /**
   * This method sets the ID for a given relay-safe data type.
   *
   * @param relayID The ID for a relay-safe data type.
   */
  public void setRelayID(String relayID); 


  /**
   * This method returns the ID for a relay-safe data type.
   *
   * @return the ID for a relay-safe data type.
   */
  public String getRelayID(); 

} // RelaySafe

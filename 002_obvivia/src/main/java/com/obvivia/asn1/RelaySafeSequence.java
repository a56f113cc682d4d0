package com.obvivia.asn1;

import com.obvivia.util.ByteTool;

import java.util.Vector;

/**
 * Defines methods and attributes inherited by every relay-safe ASN.1 SEQUENCE type.
 * Relay-safe types keep unknown extensions so that they can be encoded again.
 * <P />
 *
 * @see Sequence
 */
public abstract class RelaySafeSequence extends Sequence implements RelaySafe
{
    protected RelaySafeSequence() {}
    

    public Object clone()
    {
        RelaySafeSequence clone = (RelaySafeSequence)super.clone();
        int nmbrOfUnknownExtensions = numberOfUnknownExtensions();
        
        // The clone gets a fresh list sized to the current count instead of sharing this one.
        clone.mUnknownExtensions = new Vector(nmbrOfUnknownExtensions);
        clone.mRelayID = mRelayID;
        
        for (int count = 0 ; count < nmbrOfUnknownExtensions; count ++)
        {
            byte[] unknownExtension = (byte[])mUnknownExtensions.elementAt(count);
            
            if (unknownExtension != null)
            {
                clone.addUnknownExtension(ByteTool.copy(unknownExtension));
            }
            else
            {
                // Null entries are copied as null, so indexes in the clone match the original.
                clone.addUnknownExtension(unknownExtension);
            }
        }
        
        return clone;
    }


    /**
     * Used internally by the run time libraries.
     */
    public final void addUnknownExtension(byte[] unknownExtension) 
    {
      // Extensions are kept in the order added; null is accepted.
      mUnknownExtensions.addElement(unknownExtension);
    }


    public void delete()
    {
        super.delete();
        
        mRelayID = null;

        // The null check lets delete run twice; afterwards the list is gone and the extension
        // methods throw NullPointerException.
        if (mUnknownExtensions!= null)
        {
            this.removeAllUnknownExtensions();
            mUnknownExtensions = null;
        }
    }


    public final String getRelayID() 
    { 
      return(mRelayID); 
    }


    /**
     * Used internally by the run time libraries.
     */
   public final byte[] getUnknownExtension(int index) 
   { 
     // An index outside 0 to numberOfUnknownExtensions() minus one throws
     // ArrayIndexOutOfBoundsException.
     return((byte[])mUnknownExtensions.elementAt(index)); 
    }


    /**
     * Used internally by the run time libraries.
     */
    public final int numberOfUnknownExtensions() 
    { 
      return(mUnknownExtensions.size()); 
    }


    /**
     * Used internally by the run time libraries.
     */
    public final void removeAllUnknownExtensions() 
    { 
      mUnknownExtensions.removeAllElements(); 
    }


    /**
     * Used internally by the run time libraries.
     */
    public final Object selectPrimitive(AbstractDataVisitor visitor)
    {
      return(visitor.getPrimitive(this));
    }


    public final void setRelayID(String relayID) 
    { 
      mRelayID = relayID; 
    }


    /* Attributes */
    protected Vector /* <byte[]> */ mUnknownExtensions = new Vector();

    protected String mRelayID = null;
}

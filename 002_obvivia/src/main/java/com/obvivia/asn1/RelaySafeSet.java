package com.obvivia.asn1;

import com.obvivia.util.ByteTool;

import java.util.Vector;

/**
 * Defines methods and attributes inherited by every relay-safe ASN.1 SET type.
 * Relay-safe types keep unknown extensions so that they can be encoded again.
 * <P />
 *
 * @see Set
 */
public abstract class RelaySafeSet extends Set implements RelaySafe
{
    protected RelaySafeSet() {}
    

    /**
     * Used internally by the run time libraries.
     */
    public final void addUnknownExtension(byte[] unknownExtension)
    {
      // Appended at the end, so extensions keep the order they were added in; null entries are
      // allowed.
      mUnknownExtensions.addElement(unknownExtension);
    }

    public Object clone()
    {
        RelaySafeSet clone = (RelaySafeSet)super.clone();
        int nmbrOfUnknownExtensions = numberOfUnknownExtensions();
        
        // The clone gets its own Vector, sized to the current count, instead of sharing this one.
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
                // Null entries are added unchanged so positions line up with the original.
                clone.addUnknownExtension(unknownExtension);
            }
        }
        
        return clone;
    }
 

    public void delete()
    {
        super.delete();
        
        mRelayID = null;

        // Guarded so a second delete does nothing; once deleted, counting, adding or reading
        // extensions throws NullPointerException.
        if (mUnknownExtensions != null)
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
      // Throws ArrayIndexOutOfBoundsException for an index outside 0 to
      // numberOfUnknownExtensions() minus one.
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


    /**
     * Used internally by the run time libraries.
     */
    public final void setRelayID(String relayID) 
    { 
      mRelayID = relayID; 
    }


    /* Attributes */
    protected Vector mUnknownExtensions = new Vector();

    protected String mRelayID = null;
}

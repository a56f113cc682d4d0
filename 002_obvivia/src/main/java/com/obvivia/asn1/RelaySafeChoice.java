package com.obvivia.asn1;

import com.obvivia.util.ByteTool;

/**
 * Defines methods and attributes inherited by every relay-safe ASN.1 CHOICE class. Relay-safe types keep an unknown extension so that it can be encoded again.
 * <P />
 * 
 * @see Choice
 */
public abstract class RelaySafeChoice extends Choice
{

    /* RelaySafeChoice constructors */
    /**
     * Constructor
     */
    public RelaySafeChoice()
    {
    }


    /**
     * Used internally by the run time libraries.
     */
    public RelaySafeChoice(AbstractData chosenAlt)
    {
        super(chosenAlt);
    }


    /**
     * Used internally by the run time libraries.
     */
    public RelaySafeChoice(AbstractData chosenAlt, int alternative)
    {
        super(chosenAlt, alternative);
    }


    /* RelaySafeChoice utility methods */
    /**
     * Used internally by the run time libraries.
     */
    public final void addUnknownExtension(byte[] unknownExtension,
                                          String relayID)
    {
      // Replaces rather than appends: a CHOICE keeps at most one unknown extension, together with
      // its relay ID.
      mUnknownExtension = unknownExtension;
      mRelayID = relayID;
    }


    public Object clone()
    {
        RelaySafeChoice clone = (RelaySafeChoice) super.clone();

        if (mUnknownExtension != null)
        {
             // The bytes go through ByteTool.copy. With no extension both fields are cleared on
             // the clone, so a relay ID without an extension is not carried over.
             clone.addUnknownExtension(ByteTool.copy(mUnknownExtension), mRelayID); 
        }
        else clone.addUnknownExtension(null,null);

        return (clone);
    }


    public void delete()
    {
        super.delete();

        mRelayID = null;
        mUnknownExtension = null;
    }


    public final String getRelayID()
    {
        return (mRelayID);
    }


    public final byte[] getUnknownExtension()
    {
        return (mUnknownExtension);
    }    

    /**
     * Used internally by the run time libraries.
     */
    public final Object selectPrimitive(AbstractDataVisitor visitor)
    {
        return (visitor.getPrimitive(this));
    }


    /**
     * Used internally by the run time libraries.
     */
    public final void setChosenValue(AbstractData value)
    {
      // Choosing a value drops any stored unknown extension; the relay ID is left as it was.
      super.setChosenValue(value);

      if (mUnknownExtension != null) 
         mUnknownExtension = null;
    }


    private byte[] mUnknownExtension = null;

    private String mRelayID = null;
}

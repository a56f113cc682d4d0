package com.obvivia.asn1;

import com.obvivia.util.ByteTool;

/**
 * Customized version of the standard CHOICE data object supporting retention
 * of unknown-extension information.
 *
 * @see com.obvivia.asn1.AbstractData
 * @see com.obvivia.asn1.Choice
 */
public abstract class RelaySafeChoice extends Choice
{
    /**
     * This is null when no unknown extension is retained. A CHOICE holds at most one, so a second
     * addUnknownExtension call replaces the first.
     */
    private byte[] mUnknownExtension = null;
    private String mRelayID = null;

    /**
     * Constructs a new CHOICE object. A subsequent call to setChosenValue
     * is necessary to set the actual CHOICE value.
     *
     * @see #setChosenValue
     */
    public RelaySafeChoice() { super(); }

    /**
     * Constructs a new CHOICE object with the given alternative.
     *
     * @param data  the CHOICE alternative to be set.
     * 
     * @see #setChosenValue 
     */
    public RelaySafeChoice(AbstractData data) { super(data); }

    /**
     * Constructs a new CHOICE object with a chosen value. 
     *
     * @param data The chosen object.
     * @param choiceID An integer that uniquely identifies the chosen object. 
     *
     * @see #setChosenValue
     */
    public RelaySafeChoice(AbstractData data, int choiceID) { super(data, choiceID); }

    /**
     * Sets the CHOICE value for this object and discards any unknown
     * extension data and relay ID held by it.
     *
     * @param choice The object to be set for this CHOICE object.
     */
    @Override
    public final void setChosenValue(AbstractData choice) 
    {
	// The new alternative is set first, and then the retained extension and relay ID are cleared
	// together, since they belonged to whatever was held before. The guard only skips needless
	// writes; behaviour is the same without it.
	super.setChosenValue(choice);
	if(mUnknownExtension != null || mRelayID != null) {
	    mUnknownExtension = null;
	    mRelayID = null;
	}
    }

    /**
     * Returns the unknown extension data.  A CHOICE contains only one
     * unknown extension byte array (versus the list in a SEQUENCE or SET).
     *
     * @return <code>byte[]</code> array of binary data, or <code>null</code>
     *		if no unknown extension was found
     *
     * @see #addUnknownExtension
     * @see #getRelayID
     */
    public final byte[] getUnknownExtension() { return mUnknownExtension; }

    /**
     * Adds unknown extension data to this CHOICE object.  If there is already
     * unknown extension data, it will be replaced with this new value.
     *
     * @param data  <code>byte[]</code> array of binary data to be added
     * @param relayId  additional unknown extension labeling data
     *
     * @see #getUnknownExtension
     * @see #getRelayID
     */
    public final void addUnknownExtension(byte[] data, String relayId)
    {
	// Stores the caller's array itself, not a copy, so later changes to that array show through
	// here. Either argument may be null.
	mUnknownExtension = data;
	mRelayID = relayId;
    }

    /**
     * Returns the relay ID for this object.
     *
     * @return  <code>String</code> conveying the extension's relay ID, or
     *		<code>null</code> if none was set
     *
     * @see #addUnknownExtension
     * @see #getUnknownExtension
     */
    public final String getRelayID() { return mRelayID; }

    /**
     * Clones this object, including a copy of its unknown extension data.
     */
    @Override
    public Object clone()
    {
	// The copy's extension fields are overwritten in both branches below, so the copy never shares
	// the original's array.
	RelaySafeChoice copy = (RelaySafeChoice) super.clone();

	if (mUnknownExtension != null) {
	    // The bytes are copied so that changing the clone's extension leaves the original's
	    // untouched.
	    byte[] extCopy = ByteTool.copy(mUnknownExtension);
	    copy.addUnknownExtension(extCopy, mRelayID);
	} else copy.addUnknownExtension(null, null); 

	return copy;
    }

    /**
     * Cleans up the object.
     *
     * @see com.obvivia.asn1.AbstractData#delete
     */
    @Override
    public void delete()
    {
	// Release unknown extension data
	mRelayID = null;
	// After delete(), both getters return null.
	mUnknownExtension = null;
    }
}

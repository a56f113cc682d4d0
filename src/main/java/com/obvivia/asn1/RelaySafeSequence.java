package com.obvivia.asn1;

import com.obvivia.util.ByteTool;

import java.util.ArrayList;

/**
 * Customized version of the standard SEQUENCE data object supporting retention
 * of unknown-extension information.
 *
 * @see com.obvivia.asn1.AbstractData
 * @see com.obvivia.asn1.RelaySafe
 * @see com.obvivia.asn1.Sequence
 *
 */
public abstract class RelaySafeSequence extends Sequence implements RelaySafe
{
    /**
     * Entries keep the order in which they were added and may be null; clone() preserves both.
     */
    protected ArrayList<byte[]> mUnknownExtensions = new ArrayList<byte[]>();
    protected String mRelayID = null;

    /**
     * Indicates the number of unknown extensions for this object.
     *
     * @return the number of unknown extensions.
     *
     * @see #getUnknownExtension
     */
    public final int numberOfUnknownExtensions()
    {
	return mUnknownExtensions.size();
    }

    /**
     * Removes all unknown extensions and the relay ID of this object.
     *
     * @see #numberOfUnknownExtensions
     * @see #getUnknownExtension
     */
    public final void removeAllUnknownExtensions()
    {
	mUnknownExtensions.clear();
	// Unlike RelaySafeSet, this also clears the relay ID.
	mRelayID = null;
    }

    /**
     * Adds unknown extension data to a SEQUENCE.
     *
     * @param data <code>byte[]</code> containing binary unknown extension data
     *
     * @see #numberOfUnknownExtensions
     * @see #getUnknownExtension
     */
    public final void addUnknownExtension(byte[] data)
    {
	// The array is kept by reference, not copied, and null is accepted.
	mUnknownExtensions.add(data);
    }

    /**
     * Returns the unknown extension data at extensionIndex.
     *
     * @param extensionIndex  index of extensions list
     *
     * @return <code>byte[]</code> array of binary data stored at
     *			extensionIndex
     *
     * @see #numberOfUnknownExtensions()
     */
    public final byte[] getUnknownExtension(int extensionIndex)
    {
	// Throws IndexOutOfBoundsException for an index outside 0..numberOfUnknownExtensions()-1.
	return mUnknownExtensions.get(extensionIndex);
    }

    /**
     * Sets the (binary encoded) unknown extension at extension index.
     *
     * @param extensionIndex  index in list of unknown extensions; must be an
     *			existing index in the list
     * @param data  unknown extension binary data to save in the mUnknownExtensions
     *
     * @see #numberOfUnknownExtensions
     * @see #addUnknownExtension
     * @see #getUnknownExtension
     */
    public final void setUnknownExtension(int extensionIndex, byte[] data)
    {
	// This only replaces an existing entry. An index equal to the size throws instead of
	// appending.
	mUnknownExtensions.set(extensionIndex, data);
    }

    /**
     * Returns the RelayID for this set of unknown extensions.
     *
     * @return RelayID <code>String</code> for unknown extensions; null 
     *		if none is set
     *
     * @see #setRelayID
     */
    public final String getRelayID() { return mRelayID; }

    /**
     * Sets the RelayID <code>String</code> for this set of unknown extensions.
     *
     * @param relayID  <code>String</code> identifier for these unknown extensions
     *
     * @see #getRelayID
     * @see #addUnknownExtension
     */
    public final void setRelayID(String relayID) { mRelayID = relayID; }

    /**
     * Clones this object, including copies of its unknown extensions.
     */
    @Override
    public Object clone()
    {
	RelaySafeSequence copy = (RelaySafeSequence) super.clone();

	int items = numberOfUnknownExtensions();
	// A fresh list is created so that adding or removing extensions on the clone leaves the
	// original's list alone.
	copy.mUnknownExtensions = new ArrayList<byte[]>(items);
	copy.mRelayID = this.mRelayID;
	for (int i = 0; i < items; ++i) {
	    byte[] existExt = mUnknownExtensions.get(i);
	    // A null entry stays null in the copy, so the indices in both lists line up.
	    if (existExt != null) {
		// Each array is copied so the clone and the original never share extension bytes.
		byte[] extCopy = ByteTool.copy(existExt);
		copy.addUnknownExtension(extCopy);
	    } else copy.addUnknownExtension(null);
	}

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
	// Release unknown extensions
	mRelayID = null;
	// The guard is needed because delete() sets the list to null, so a second call is harmless.
	// After delete(), the methods that read the list throw NullPointerException.
	if (mUnknownExtensions != null) {
		removeAllUnknownExtensions();
		mUnknownExtensions = null;
	}
    }
}

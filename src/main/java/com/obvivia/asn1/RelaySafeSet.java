package com.obvivia.asn1;

import com.obvivia.util.ByteTool;

import java.util.ArrayList;

/**
 * Customized version of the standard SET data object supporting retention
 * of unknown-extension information.
 *
 * @see com.obvivia.asn1.AbstractData
 * @see com.obvivia.asn1.RelaySafe
 * @see com.obvivia.asn1.Set
 *
 */
public abstract class RelaySafeSet extends Set implements RelaySafe
{
    /**
     * Entries keep insertion order and may be null; clone() preserves both.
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
     * Removes all unknown extensions of this object.
     *
     * @see #numberOfUnknownExtensions
     * @see #getUnknownExtension
     */
    public final void removeAllUnknownExtensions() { mUnknownExtensions.clear(); }

    /**
     * Adds unknown extension data to a SET.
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
     * @param extensionIndex  unknown extension item to return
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
     * Sets the unknown extension at index.
     *
     * @param extensionIndex  index in list of unknown extensions to change;
     *			this index must already exist
     * @param data  unknown extension binary data to save in the list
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

    @Override
    public Object clone()
    {
	// Builds a clone whose unknown-extension list and byte arrays are its own copies. The relay ID
	// string is shared between the two objects.
	RelaySafeSet copy = (RelaySafeSet) super.clone();

	int items = numberOfUnknownExtensions();
	// A fresh list is created so the clone's extensions can change without touching the original.
	copy.mUnknownExtensions = new ArrayList<byte[]>(items);
	copy.mRelayID = this.mRelayID;
	for (int i = 0; i < items; ++i) {
	    byte[] existExt = mUnknownExtensions.get(i);
	    // Null entries are kept as null so the indices match, and all other arrays are copied byte
	    // for byte.
	    if (existExt != null) {
		byte[] extCopy = ByteTool.copy(existExt);
		copy.addUnknownExtension(extCopy);
	    } else copy.addUnknownExtension(null);
	}

	return copy;
    }

    @Override
    public void delete()
    {
	// Release unknown extensions
	mRelayID = null;
	// removeAllUnknownExtensions() here leaves the relay ID alone, which is why the relay ID is
	// cleared separately above. The guard covers the list already being null after an earlier
	// delete(). From then on, the other list methods throw NullPointerException.
	if (mUnknownExtensions != null) {
		removeAllUnknownExtensions();
		mUnknownExtensions = null;
	}
    }
}

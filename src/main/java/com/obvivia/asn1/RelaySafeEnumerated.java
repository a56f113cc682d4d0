package com.obvivia.asn1;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;

/**
 * Customized version of the standard ENUMERATED data object supporting retention
 * of unknown-extension information.
 *
 * @see com.obvivia.asn1.AbstractData
 * @see com.obvivia.asn1.Enumerated
 */
public abstract class RelaySafeEnumerated extends Enumerated
{
    /**
     * A non-null relay ID is the only mark of an unknown enumerator; isUnknownEnumerator() tests
     * exactly this.
     */
    private String mRelayID = null;

    /**
     * Constructs a new ENUMERATED object. A subsequent call to set
     * the enumerator value is necessary.
     *
     * @see Enumerated#Enumerated()
     */
    public RelaySafeEnumerated() { super(); }

    /** 
     * Constructs a new ENUMERATED object. 
     *
     * @param value  enumerator to be set for this Enumerated object
     *
     * @see Enumerated#Enumerated(long)
     */
    public RelaySafeEnumerated(long value) { super(value); }

    /**
     * Constructs a new ENUMERATED object. 
     *
     * @param value  enumerator to be set for this Enumerated object
     * @param relayID unknown extension labeling data 
     * 
     * @see Enumerated#Enumerated(long)
     */
    protected RelaySafeEnumerated(long value, String relayID)
    {
	super(value);
	// The relay ID is assigned right after super(value), so the value and its relay ID are set
	// together.
	mRelayID = relayID;
    }

    /**
     * Returns the relay ID for this enumerated object.
     *
     * @return RelayID <code>String</code> for this unknown extension, or
     *			<code>null</code> if none is set
     *
     * @see #isUnknownEnumerator
     */
    public final String getRelayID() { return mRelayID; }

    /**
     * Determines whether this object has an unknown enumerated value.
     *
     * @return <code>true</code> if this object has a relay ID,
     *			<code>false</code> if not
     *
     * @see #getRelayID
     */
    @Override
    public final boolean isUnknownEnumerator() { return mRelayID != null; }

    /**
     * Replaces a deserialized object with an appropriate enumerated object.
     * If the deserialized object does not contain an unknown enumerator,
     * the matching entry in the list of named numbers is returned.
     *
     * @return either the current object or the matching named-number
     *			enumerated value
     * @exception InvalidObjectException  the value is not among the
     *			enumerated values
     */
    @Override
    public Object readResolve() throws ObjectStreamException {
        // Known enumerators are swapped for the shared named-number instance, so deserialization
        // yields that instance rather than a separate copy. A value missing from the list fails
        // with InvalidObjectException instead of being kept.
        if (!isUnknownEnumerator()) {
            int i = indexOf();
            if(i >= 0) {
                return getNamedNumbers()[i];
            } else {
                throw new InvalidObjectException("value not among enumerated: " + mValue);
            }
        } else {
            // An unknown enumerator has no named-number counterpart, so the deserialized object
            // itself is kept, along with its relay ID.
            return this;
        }
    }

    /**
     * Cleans up the object.
     *
     * @see com.obvivia.asn1.AbstractData#delete
     */
    @Override
    public void delete()
    {
	// Release the relay ID
	mRelayID = null;
    }

    /**
     * Sets the labeling information for an unknown extension.
     *
     * @param relayID  the identifier for this extension
     */
    public void setRelayId(String relayID)
    {
	// Setting a non-null ID makes isUnknownEnumerator() true. Passing null makes the value count
	// as known again.
	mRelayID = relayID;
    }
}

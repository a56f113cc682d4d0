/*
 * Models the ASN.1 CHARACTER STRING type as a Sequence of two components: an identification reused
 * from EmbeddedPDV, and the octet-string value. Both components are public fields that can also be
 * reached through the getters and setters. initComponents replaces both with fresh empty objects,
 * clone copies both of them, and equality compares them one component at a time.
 */
package com.obvivia.asn1;

/**
 * ASN.1 built-in UNRESTRICTED-CHARACTER-STRING type.
 * 
 * UNRESTRICTED-CHARACTER-STRING ::= CHARACTER STRING
 */
public class UnrestrCharacterString extends Sequence
{
    public EmbeddedPDV.Identification _identification;
    public OctetString _string_value;

    public UnrestrCharacterString clone()
    {
        UnrestrCharacterString copy = (UnrestrCharacterString)super.clone();
        // Both components must be non-null before cloning, since each one is cloned in turn; the
        // copy then shares no component object with this one.
        copy._identification = _identification.clone();
        copy._string_value = _string_value.clone();
        return copy;
    }


    public UnrestrCharacterString()
    {
    }

    /**
     * Stores the given objects as they are, without copying, so later changes made to them show
     * through this value.
     */
    public UnrestrCharacterString(EmbeddedPDV.Identification identification, OctetString string_value)
    {
        _identification = identification;
        _string_value = string_value;
    }

    public void initComponents()
    {
        _identification = new EmbeddedPDV.Identification();
        _string_value = new OctetString();
    }

    public EmbeddedPDV.Identification getIdentification()
    {
        return _identification;
    }

    public OctetString getString_value()
    {
        return _string_value;
    }

    public void setIdentification(EmbeddedPDV.Identification v)
    {
        _identification = v;
    }

    public void setString_value(OctetString v)
    {
        _string_value = v;
    }

    /**
     * The cast throws ClassCastException if o is not an UnrestrCharacterString.
     */
    final public boolean abstractEqualTo(AbstractData o)
    {
        return (equalTo((UnrestrCharacterString) o));
    }

    public boolean equalTo(Sequence o)
    {
        return (equalTo((UnrestrCharacterString) o));
    }

    public boolean equalTo(UnrestrCharacterString o)
    {
        if (this == o) return true;
        if (o == null) return false;

        // Two non-null components are compared by value. If either one is null, they match only
        // when both are null, because the reference comparison in the else branch then decides.
        if (_identification != null && o._identification != null)
        {
            if (!_identification.equalTo(o._identification)) return false;
        }
        else
        {
            if (_identification != o._identification) return false;
        }
        if (_string_value != null && o._string_value != null)
        {
            if (!_string_value.equalTo(o._string_value)) return false;
        }
        else
        {
            if (_string_value != o._string_value) return false;
        }

        return true;
    }

	/**
	 * Returns "CHARACTER STRING".
	 */
	public String getTypeName()
	{
		return "CHARACTER STRING";
	}
}

package com.obvivia.asn1;

/**
 * Extension of AbstractCollection for SET types.
 * See {@link com.obvivia.asn1.Sequence Sequence} for more details.
 *
 * @see com.obvivia.asn1.AbstractData
 * @see com.obvivia.asn1.AbstractCollection
 * @see com.obvivia.asn1.Sequence
 *
 */
public abstract class Set extends AbstractCollection
{/**
 * Tests this SET for equality with another SET. See the description in the
 * <code>Sequence</code> class for more information.
 *
 * @see Sequence#equalTo
 * @see AbstractData#abstractEqualTo
 */
public abstract boolean equalTo(Set obj);

    @Override
    public String getTypeName() { return "SET"; }
}

package com.obvivia.asn1;

/**
 * Extension of AbstractCollection for SEQUENCE types.
 *
 * @see com.obvivia.asn1.AbstractData
 * @see com.obvivia.asn1.AbstractCollection
 *
 */
public abstract class Sequence extends AbstractCollection
{
    /**
     * Tests this SEQUENCE for equality with another SEQUENCE. The rules
     * for the comparison are left to the subclasses.
     * <p>
     * <em>Note:</em> This method does <em>not</em> override
     * <code>{@link AbstractData#abstractEqualTo AbstractData.abstractEqualTo()}</code>.
     *
     * @param obj  SEQUENCE to compare
     *
     * @return <code>true</code> if this SEQUENCE object equals obj,
     *		<code>false</code> if not
     *
     * @see AbstractData#abstractEqualTo
     */
    public abstract boolean equalTo(Sequence obj);

    /**
     * Equality rules live in subclasses through equalTo(Sequence). This class only supplies the
     * ASN.1 type name.
     */
    @Override
    public String getTypeName() { return "SEQUENCE"; }
}

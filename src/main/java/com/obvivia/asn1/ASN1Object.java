package com.obvivia.asn1;

import com.obvivia.util.GenericComparator;

/**
 * The root class of the ASN.1 objects: the values ({@link AbstractData}), the
 * information objects ({@link InfoObject}) and the information object sets
 * ({@link InfoObjectSet}, {@link InfoObjectHashSet}).
 * <p>
 * It gives every object a public <code>clone</code> that needs no
 * <code>try</code> block, and a structural comparison through
 * {@link GenericComparator}.
 */
public abstract class ASN1Object implements Cloneable
{
    protected ASN1Object()
    {
    }

    /**
     * Creates a shallow copy of this object: the fields of the copy refer to
     * the same objects as the fields of this one. Subclasses narrow the return
     * type and replace the components they own by copies of them.
     *
     * @return a copy of this object.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        } catch (CloneNotSupportedException ex)
        {
            // Cannot happen: this class implements Cloneable, so every subclass does too.
            throw new InternalError(ex.toString());
        }
    }

    /**
     * Compares this object with another value through the given comparator.
     * The comparator method matching the runtime type of this object is chosen
     * (CHOICE, SEQUENCE OF, SET OF, SEQUENCE or SET, any other value), so the
     * comparator can walk the components and compare each of them the same way.
     *
     * @param comparator the comparator to use.
     * @param other the value to compare with; may be null.
     * @return true if the comparator finds both values equal.
     */
    public boolean equals(GenericComparator comparator, AbstractData other)
    {
        // Only values can equal a value; an information object never does.
        if (!(this instanceof AbstractData))
            return false;

        AbstractData self = (AbstractData) this;
        // The specific methods apply only when both sides have the same kind; otherwise the
        // value's own equals decides, which yields false for different kinds.
        if (self instanceof Choice && other instanceof Choice)
            return comparator.equals((Choice) self, (Choice) other);
        if (self instanceof SequenceOf && other instanceof SequenceOf)
            return comparator.equals((SequenceOf) self, (SequenceOf) other);
        if (self instanceof SetOf && other instanceof SetOf)
            return comparator.equals((SetOf) self, (SetOf) other);
        if (self instanceof AbstractCollection && other instanceof AbstractCollection)
            return comparator.equals((AbstractCollection) self, (AbstractCollection) other);
        return comparator.equals(self, other);
    }
}

/*
 * Maps keys to InfoObjects; add, remove and reset return the index to keep using.
 */
package com.obvivia.asn1;

import java.util.Enumeration;

public interface Index
{
    public abstract Index add(AbstractData key, InfoObject value);
    public abstract Enumeration lookup(AbstractData key);
    public abstract Index remove(AbstractData key, InfoObject value);
    public abstract Index reset();
}

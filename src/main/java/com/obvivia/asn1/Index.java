package com.obvivia.asn1;

import java.util.Enumeration;

/**
 * Mutators return the index the caller must keep using. add may return null.
 */
public interface Index
{
    public abstract Index add(AbstractData abstractdata, InfoObject infoobject);
    public abstract Enumeration lookup(AbstractData abstractdata);
    public abstract Index remove(AbstractData abstractdata, InfoObject infoobject);
    public abstract Index reset();
}

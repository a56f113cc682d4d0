package com.obvivia.asn1;

import java.util.Enumeration;

/**
 * This is the base class for structured types. These include SEQUENCE,
 *  CHOICE, SET, and SEQUENCE OF.
 */
public abstract class AbstractCollection extends AbstractData {

    protected AbstractCollection()
    {
    }

    /**
     * Not supported.
     *
     * @param componentIndex The component index.
     * @return never returns.
     * @throws UnsupportedOperationException always.
     */
    public final AbstractData createInstance(int componentIndex) {
        // Every component operation in this class throws. Concrete collection types must provide
        // their own access.
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     *
     * @param componentIndex the component index.
     * @return never returns.
     * @throws UnsupportedOperationException always.
     */
    public AbstractData getComponent(int componentIndex)
    {
        // Not final, unlike most methods here, so subclasses can override it.
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     *
     * @return never returns.
     * @throws UnsupportedOperationException always.
     */
    public final Enumeration enumeratedComponents()
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Throws UnsupportedOperationException for any index; being final, no subclass can change
     * that.
     */
    public final boolean componentIsPresent(int i)
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     *
     * @param value the AbstractData value.
     * @param componentIndex an int value.
     * @throws UnsupportedOperationException always.
     */
    public final void setComponent(AbstractData value, int componentIndex)
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     *
     * @param index index
     * @throws UnsupportedOperationException always.
     * @deprecated Use {@link com.obvivia.asn1.AbstractCollection#setComponent} instead.
     */
    @Deprecated
    public final void setComponentPresent(int index)
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     *
     * @param value value
     * @param index index
     * @throws UnsupportedOperationException always.
     */
    @Deprecated
    public final void setComponentPresent(AbstractData value, int index)
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     *
     * @param i the component index.
     * @throws UnsupportedOperationException always.
     */
    public final void setComponentAbsent(int i)
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Not supported.
     *
     * @return never returns.
     * @throws UnsupportedOperationException always.
     */
    public int numComponents()
    {
        // Not final, so subclasses may report their own count.
        throw new UnsupportedOperationException("Not supported.");
    }
}

/*
 * Keeps an optional Index on one column of an InfoObjectSet in step with the set, and uses it to
 * answer lookups. createIndex fills a given Index from every element. After that, each add,
 * insert, set and remove updates the base set first and then the index. Index methods return the
 * index to use next, so mIndex is reassigned after every call.
 */
package com.obvivia.asn1;

import com.obvivia.metadata.MetadataException;

import java.util.Enumeration;

public abstract class IndexedInfoObjectSet extends InfoObjectSet
{
    protected int mIndexColumn = -1;
    protected Index mIndex = null;

    public IndexedInfoObjectSet()
    {
    }

    public IndexedInfoObjectSet(InfoObject objects[], int semantics)
    {
        super(objects, semantics);
    }

    public IndexedInfoObjectSet(InfoObject objects[], int semantics, String fileName, String objectSetName)
    {
        super(objects, semantics, fileName, objectSetName);
    }

    /**
     * Non-extensible sets ignore this call, leaving both the set and the index unchanged.
     */
    public void addElement(AbstractData element)
    {
        if(isExtensible())
        {
            super.addElement(element);
            addToIndex((InfoObject)element);
        }
    }

    protected void addToIndex(InfoObject elem)
    {
        if(mIndex != null)
        {
            AbstractData key = elem.getComponent(mIndexColumn);
            mIndex = mIndex.add(key, elem);
        }
    }

    /**
     * If any add returns null, the loop stops and the method returns false, leaving the previous
     * index and column in place. For example, with three elements and a null from the second add,
     * the third element is never indexed.
     */
    protected boolean createIndex(int takeKeysFromColumn, Index index)
    {
        int size = getSize();
        for(int i = 0; i < size; i++)
        {
            InfoObject elem = (InfoObject)getElement(i);
            index = index.add(elem.getComponent(takeKeysFromColumn), elem);
            if(index == null)
                break;
        }

        if(index != null)
        {
            mIndex = index;
            mIndexColumn = takeKeysFromColumn;
            return true;
        } else
        {
            return false;
        }
    }

    public void deleteIndex()
    {
        // The finally clause drops the index even when reset throws. The value that reset returns
        // is ignored, and mIndexColumn keeps its old value.
        if(mIndex != null)
            try
            {
                mIndex.reset();
            }
            finally
            {
                mIndex = null;
            }
    }

    public Index getIndex()
    {
        return mIndex;
    }

    public void insertElement(AbstractData element, int index)
    {
        if(isExtensible())
        {
            super.insertElement(element, index);
            addToIndex((InfoObject)element);
        }
    }

    public Enumeration lookup(Enumeration e, int column, AbstractData key)
        throws MetadataException
    {
        if(column == -1 || key == null)
            return null;
        // The index answers only for its own column, and only when no Enumeration e is passed in.
        // A null result falls back to the superclass search.
        if(mIndex != null && mIndexColumn == column && e == null)
        {
            Enumeration found = mIndex.lookup(key);
            if(found != null)
                return found;
        }
        return super.lookup(e, column, key);
    }

    public void remove(int index)
    {
        // The element is fetched before removal, because afterwards this position no longer holds
        // it.
        InfoObject elem = (InfoObject)getElement(index);
        super.remove(index);
        removeFromIndex(elem);
    }

    public void removeAllElements()
    {
        super.removeAllElements();
        // Unlike deleteIndex, this keeps whatever reset returns as the index.
        if(mIndex != null)
            mIndex = mIndex.reset();
    }

    public void removeElement(AbstractData element)
    {
        super.removeElement(element);
        removeFromIndex((InfoObject)element);
    }

    protected void removeFromIndex(InfoObject elem)
    {
        if(mIndex != null)
        {
            AbstractData key = elem.getComponent(mIndexColumn);
            mIndex = mIndex.remove(key, elem);
        }
    }

    public void setElement(AbstractData element, int index)
    {
        InfoObject old = (InfoObject)getElement(index);
        super.setElement(element, index);
        removeFromIndex(old);
        addToIndex((InfoObject)element);
    }
}

package com.obvivia.asn1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * This class represents ASN.1 information object set. InfoObjectSet can be
 * thought as an abstract dynamic array (like a Vector) of information objects
 * <code>InfoObject</code> with some additional functionality.
 * <p>
 * Array by default has a flag extensible set. That means that the object set is
 * extensible and you can add or insert additional objects.
 * </p>
 * <p>
 * Please note that all methods of this class are not synchronized.
 * </p>
 */
public abstract class InfoObjectSet<T extends InfoObject> extends ASN1Object implements Sizeable {

    /**
     * Backed by a list, so order is kept, duplicates are allowed and indexes follow the current
     * contents.
     */
    protected ArrayList<T> elements;
    protected int mFlags = cEXTENSIBLE;
    protected static final int cEXTENSIBLE = 1;
    protected String mModName = null;
    protected String mOsetName = null;

    /**
     * Create the empty object set.
     */
    public InfoObjectSet() {
        elements = new ArrayList<T>();
    }

    public InfoObjectSet(T[] obs, int flags) {
        // The array is copied into a new list, so later changes to obs do not reach the set. obs
        // must not be null.
        elements = new ArrayList<T>(Arrays.asList(obs));
        mFlags = flags;
    }

    public InfoObjectSet(T[] obs, int flags, String modName, String osetName) {
        this(obs, flags);
        mModName = modName;
        mOsetName = osetName;

    }

    public boolean isExtensible() {
        return ((mFlags & cEXTENSIBLE) != 0);
    }

    public String getName() {
        if (mOsetName == null) {
            return "anonymous";
        }
        return ((mModName == null) ? mOsetName : (mModName + '.' + mOsetName));
    }

    /**
     * Add InfoObject to the set.
     *
     * @param o the object to add
     */
    public void addObject(T o) {
        if (isExtensible()) {
            elements.add(o);
        } else {
            throw new UnsupportedOperationException("The objectset is not extensible");
        }
    }

    /**
     * Insert InfoObject into the set.
     *
     * @param o the object to insert
     * @param index specify the index of the element.
     */
    public void insertObject(T o, int index) {
        if (isExtensible()) {
            // index may equal getSize() to append. A larger or negative index throws
            // IndexOutOfBoundsException.
            elements.add(index, o);
        } else {
            throw new UnsupportedOperationException("The objectset is not extensible");
        }
    }

    /**
     * Remove InfoObject from the set.
     *
     * @param o the object to remove
     */
    public void removeObject(T o) {
        // Removes only the first element equal to o. There is no extensibility check, so a
        // non-extensible set can still shrink.
        elements.remove(o);
    }

    /**
     * Replace InfoObject at index with the specified one.
     *
     * @param o the object to replace
     * @param index specify the index of the element.
     */
    public void setObject(T o, int index) {
        // The extensible flag is not checked here either.
        elements.set(index, o);
    }

    /**
     * Get InfoObject by it's index.
     *
     * @param index (0 based)
     * @return the object
     */
    public T getObject(int index) {
        return elements.get(index);
    }
    
    /**
     * Remove all objects from the ObjectSet. This method is a convenience
     * method it is equivalent to calling removeObject() method for each element
     * in turn.
     */
    public void removeAllObjects() {
        elements.clear();
    }
    
    @Override
    public int getSize() {
        return elements.size();
    }
    
    /**
     * Gets the iterator for the collection of all objects in the set.
     *
     * @return iterator for the collection of components
     */
    public final Iterable<T> objects() {
        // The backing list itself is returned. Changing the set while iterating fails with
        // ConcurrentModificationException.
        return elements;
    }
    
    protected ArrayList<T> cloneElements() {
        ArrayList new_elements = new ArrayList(elements.size());
        for (Iterator nextElement = elements.iterator(); nextElement.hasNext();) {
            T element = (T) nextElement.next();
            // Every element is cloned, so the result shares no elements with this set.
            new_elements.add(element.clone());
        }
        return new_elements;
    }
}

package com.obvivia.asn1;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Information object set keyed by each object's unique key. The map gives lookup by key, and
 * original_elements keeps the constructor's array for lookup by index.
 */
public class InfoObjectHashSet<K extends AbstractData, T extends InfoObject & UniqueKey<K>> extends ASN1Object implements Sizeable {

    protected HashMap elements;
    protected int mFlags = cEXTENSIBLE;
    protected static final int cEXTENSIBLE = 1;
    protected String mModName = null;
    protected String mOsetName = null;
    protected T[] original_elements = null;

    public InfoObjectHashSet() {
        elements = new HashMap();
    }

    public InfoObjectHashSet(T[] obs, int flags) {
        elements = new HashMap(obs.length);
        // Each object is checked against the entries already put. An equal object under the same
        // key is dropped, and a different one aborts construction with IllegalArgumentException.
        for (InfoObject o : obs) {
            K key = ensureUniqueKey((T) o);
            if (key != null) {
                elements.put(key, o);
            }
        }
        mFlags = flags;
        // The array passed in is kept as is, not copied. Later addObject, removeObject or
        // setObject calls do not change it, so getObject(int) always sees the array as given.
        original_elements = obs;
    }

    public InfoObjectHashSet(T[] obs, int flags, String modName, String osetName) {
        this(obs, flags);
        mModName = modName;
        mOsetName = osetName;
    }

    /**
     * Returns the key of the object, or null if an equal object is already
     * stored under that key.
     *
     * @throws IllegalArgumentException if a different object uses the same key
     */
    protected K ensureUniqueKey(T o) {
        K key = ((UniqueKey< K>) o).getUniqueKey();
        if (elements.containsKey(key)) {
            InfoObject dup = (InfoObject) elements.get(key);
            // Duplicates are judged by equals, so two equal objects under one key count as one
            // entry.
            if (o.equals(dup)) {
                return null;
            }
            throw new IllegalArgumentException("Duplicate key " + key.toString());
        }
        return key;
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
            K key = ensureUniqueKey(o);
            if (key != null) {
                elements.put(key, o);
            }
        } else {
            throw new UnsupportedOperationException("The objectset is not extensible");
        }
    }

    /**
     * Insert InfoObject into the set.
     *
     * @param o the object to insert
     */
    public void insertObject(T o) {
        addObject(o);
    }

        /**
     * Remove InfoObject from the set.
     *
     * @param o the object to remove
     */
    public void removeObject(T o) {
        // Removal is by key only, so whatever object is stored under o's key is removed, even if
        // it is not equal to o.
        K key = o.getUniqueKey();
        elements.remove(key);
    }

    /**
     * Put InfoObject into the set, replacing any object with the same key.
     *
     * @param o the object to put
     */
    public void setObject(T o) {
        // Unlike addObject, this skips both the extensible check and the duplicate-key check.
        elements.put(o.getUniqueKey(), o);
    }
        /**
     * Get InfoObject by its key.
     *
     * @param key InfoObject key
     * @return the object
     */
    public T getObject(K key) {
        return (T) elements.get(key);
    }
    
    /**
     * Get InfoObject by its index in the array the set was created from.
     *
     * @param index (0 based)
     * @return the object
     */
    public T getObject(int index) {
        // Only valid for a set built from an array. After the no-argument constructor
        // original_elements is null and this throws NullPointerException.
        return original_elements[index];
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
        // A live view of the map values. Iteration order follows the HashMap, not insertion order.
        return elements.values();
    }
    
    protected HashMap<K, T> cloneElements() {
        HashMap<K, T> new_elements = new HashMap<K, T>(elements.size());
        for (Iterator nextElement = elements.values().iterator(); nextElement.hasNext();) {
            T element = (T) nextElement.next();
            // Both key and object are cloned, so the copy shares neither with this set.
            new_elements.put((K) element.getUniqueKey().clone(),
                    (T) element.clone());
        }
        return new_elements;
    }
}

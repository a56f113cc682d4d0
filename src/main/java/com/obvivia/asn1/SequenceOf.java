package com.obvivia.asn1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Abstract ASN.1 base class for SEQUENCE OF collections.
 * This class uses the Java <code>ArrayList</code> class to
 * manage SEQUENCE OF components.
 *
 * @see com.obvivia.asn1.AbstractData
 * @see com.obvivia.asn1.AbstractContainer
 * @see com.obvivia.asn1.SetOf
 *
 */
public abstract class SequenceOf<T extends AbstractData>
	extends AbstractContainer implements Iterable<T>
{
    /** The ordered list of components (elements) in this SEQUENCE OF object. */
    public ArrayList<T> elements = new ArrayList<T>();

    /**
     * Constructs an empty SEQUENCE OF object.
     */
    protected SequenceOf() { super(); }

    /**
     * Constructs a SEQUENCE OF object including the given array of elements.
     *
     * @param value  array of Java model objects with which to initialize
     *			this SEQUENCE object
     *
     * @see #SequenceOf()
     */
    protected SequenceOf(T[] value)
    {
	// A null array leaves the list empty. The references are copied into this object's own list,
	// so later changes to the array do not affect it. Null entries are kept.
	if (value != null) {
	    elements.addAll(Arrays.asList(value));
	}
    }

    /**
     * Appends an element value to the last index of this Collection.
     *
     * @param newElement  value to add at the end of this Collection
     *
     * @see #insert(AbstractData, int)
     * @see #removeAllElements()
     */
    public synchronized void add(T newElement) { elements.add(newElement); }

    /**
     * Sets this Collection's element value at the given index.
     *
     * @param value  value to store in this Collection
     * @param index  position at which to place the value, in the range
     *		<code>0..elementCount - 1</code>
     *
     * @exception IndexOutOfBoundsException  index is outside
     *			<code>[0;elementCount - 1]</code>
     *
     * @see #insert(AbstractData, int)
     */
    public synchronized void set(T value, int index) { elements.set(index, value); }

    /**
     * Retrieves an element value at the given index.
     *
     * @param index  position from which to retrieve the value, in the range
     *		<code>0..elementCount - 1</code>
     *
     * @return  the object value found at the given index
     * @exception IndexOutOfBoundsException  index is outside
     *			<code>[0;elementCount - 1]</code>
     *
     * @see #getSize
     */
    public synchronized T get(int index) { return elements.get(index); }

    /**
     * Inserts an element value at the given index in this Collection,
     * shifting the element at that index and all following ones.
     *
     * @param value  object value to insert into this Collection
     * @param index  position at which to place the value, in the range
     *		<code>0..elementCount</code>
     *
     * @exception IndexOutOfBoundsException  index is outside
     *			<code>[0;elementCount]</code>
     *
     * @see #getSize
     */
    public synchronized void insert(T value, int index) { elements.add(index, value); }

    /**
     * Removes the first occurrence of a specified element from this collection.
     *
     * @param value  object value to remove from this collection
     *
     * @see #removeAllElements()
     */
    public synchronized void remove(T value) { elements.remove(value); }

    /**
     * Removes an element from the list at the specified index.
     *
     * @param index  an existing index from 0 to <code>getSize()-1</code>.
     *
     * @see #removeAllElements()
     */
    public void remove(int index) { elements.remove(index); }

    /**
     * Empties the list only and does nothing further to the removed element objects.
     */
    @Override
    public void removeAllElements() { elements.clear(); }

    public Iterator<T> iterator()
    {
	// ArrayList's iterator is fail-fast and takes no lock. Adding or removing through this object
	// while iterating throws ConcurrentModificationException.
	return elements.iterator();
    }

    public Collection<T> asCollection()
    {
	// Returns the live list, not a copy. Changes made through it take effect here without taking
	// this object's lock.
	return elements;
    }
 
    /**
     * Indicates the actual number of elements set for this collection.
     *
     * @return  the size of this Collection.
     * (This value will be zero if no elements have been added/inserted.)
     *
     * @see #get(int)
     */
    public int getSize() { return elements.size(); }

    /**
     * Tests this collection for equality with another SequenceOf object.
     * This method should be implemented by subclasses.
     *
     * @param obj  the SequenceOf object against which this object is to be
     *		compared
     *
     * @return  <code>true</code> if this SequenceOf object is the same as obj;
     *		<code>false</code> otherwise
     */
    public abstract boolean equalTo(SequenceOf obj);

    @Override
    public String getTypeName() { return "SEQUENCE OF"; }
}

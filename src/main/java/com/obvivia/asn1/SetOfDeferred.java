package com.obvivia.asn1;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Abstract ASN.1 base class for SET OF collections
 * of which the decoding and/or encoding of the collected items should be
 * deferred.
 * This class uses an <code>ArrayList</code> of
 * <code>DeferredComponent</code> objects to hold the encoded and/or decoded
 * component values.
 * <p>
 * Elements may be encoded and decoded individually. A call to
 * <code>get()</code> returns the corresponding element in its decoded form.
 *
 * @see com.obvivia.asn1.AbstractData
 * @see com.obvivia.asn1.AbstractContainer
 * @see com.obvivia.asn1.SetOf
 * @see com.obvivia.asn1.DeferredComponent
 *
 */

public abstract class SetOfDeferred<T extends AbstractData>
	extends AbstractContainer
{
    /** The ordered list of components (elements) in this SET OF object. */
    public ArrayList<DeferredComponent> elements = new ArrayList<DeferredComponent>();

    /**
     * Constructs an empty SET OF object.
     */
    protected SetOfDeferred() { super(); }

    /**
     * Constructs a SetOfDeferred object including the given array of elements.
     *
     * @param value  array of Java model objects with which to initialize
     *			this SET OF object
     *
     * @see #SetOfDeferred()
     */
    protected SetOfDeferred(T[] value)
    {
	// Unlike SetOf, a null array throws NullPointerException here. The field initializer's empty
	// list is replaced, and each element gets its own DeferredComponent wrapper.
	elements = new ArrayList<DeferredComponent>(value.length);
	for (T elem : value) elements.add(new DeferredComponent(elem));
    }

    /**
     * Adds an element value to the last index of this Collection.
     *
     * @param newElement  value to add at the end of this Collection
     *
     * @see #insert(AbstractData, int)
     * @see #removeAllElements()
     */
    public synchronized void add(T newElement)
    {
	// Elements are always stored wrapped, so the list never holds a bare T.
	elements.add(new DeferredComponent(newElement));
    }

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
    public synchronized void set(T value, int index)
    {
	// The wrapper at index is replaced by a new one, so nothing from the old component is kept.
	elements.set(index, new DeferredComponent(value));
    }

    /**
     * Retrieves the decoded element value at the given index.
     *
     * @param index  position from which to retrieve the value, in the range
     *		<code>0..elementCount - 1</code>
     *
     * @return  the decoded object value found at the given index
     * @exception IndexOutOfBoundsException  index is outside
     *			<code>[0;elementCount - 1]</code>
     *
     * @see #getSize
     */
    @SuppressWarnings("unchecked")
    public synchronized T get(int index) {
	// Because of erasure, this unchecked cast is not verified at run time. A decoded value of the
	// wrong type surfaces as ClassCastException where the caller uses the result.
	return (T) elements.get(index).getDecodedValue();
    }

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
    public synchronized void insert(T value, int index)
    { elements.add(index, new DeferredComponent(value)); }

    /**
     * Removes the first element equal to the specified value from this
     * collection.
     *
     * @param value  object value to remove from this collection
     *
     * @see #removeAllElements()
     */
    public synchronized void remove(T value)
    {
	// The list holds wrappers, so the search compares value against each decoded element rather
	// than against the DeferredComponent objects.
	removeDeferredElement(value);
    }

    /**
     * Removes an element from the list at the specified index.
     *
     * @param index  an existing index from 0 to <code>getSize()-1</code>.
     *
     * @see #removeAllElements()
     */
    public void remove(int index) { elements.remove(index); }

    public AbstractData createInstance() {
	// Returns an empty wrapper rather than a T, matching what the list stores.
	return new DeferredComponent();
    }

    /**
     * Returns encoded component at given index
     *
     * @param index  index for element
     * @return encoded component data
     * 
     */
    public byte[] getEncoded(int index)
    {
	// Throws IndexOutOfBoundsException for an index outside the list.
	return elements.get(index).getEncodedValue();
    }

    /**
     * Decodes the element at the given index.
     *
     * @param coder  the coder used to decode this element
     * @param index  index for element
     * 
     */
    public void decode(Coder coder, int index) throws DecodeNotSupportedException, DecodeFailedException {
	DeferredComponent d = elements.get(index);
	// A fresh instance from the subclass is created on every call and handed to the wrapper
	// together with the coder.
	AbstractData value = createDeferredInstance();
	d.decode(coder, value);
    }

    /**
     * Encodes the element at the given index.
     *
     * @param coder  the coder used to encode this element
     * @param index  index for element
     * 
     */
    public void encode(Coder coder, int index) throws EncodeNotSupportedException, EncodeFailedException {
	// Only the wrapper at index is encoded; the other elements are left as they are.
	elements.get(index).encode(coder);
    }

    /**
     * Subclasses supply the element type here, and decode(Coder, int) calls this once per call.
     */
    protected abstract AbstractData createDeferredInstance();

    /**
     * The list holds wrappers, so it cannot be handed out as a Collection<T>. Callers use get(int)
     * and getSize() instead.
     */
    public Collection<T> asCollection() { throw new UnsupportedOperationException("Not supported."); }

    /**
     * Indicates the actual number of elements set for this collection.
     *
     * @return  the size of this Collection.
     * (This value will be zero if no elements have been added/inserted.)
     *
     * @see #get(int)
     */
    public int getSize()
    {
	return elements.size();
    }

    public boolean abstractEqualTo(AbstractData val)
    {
	// Throws ClassCastException when val is not a SetOfDeferred.
	return equalTo((SetOfDeferred) val);
    }

    /**
     * Tests this collection for equality with another SetOfDeferred object.
     * This method should be implemented by subclasses.
     *
     * @param obj  the SetOfDeferred object against which this object is to be
     *		compared
     *
     * @return  <code>true</code> if this SetOfDeferred object is the same as obj;
     *		<code>false</code> otherwise
     */
    public abstract boolean equalTo(SetOfDeferred<T> obj);

    protected final void removeDeferredElement(AbstractData obj)
    {
	// The size is read once. Each loop breaks right after a removal, so the shifted indices are
	// never read.
	int len = getSize();

	if (obj == null) {
		for (int i = 0; i < len; ++i) {
		    // get(i) yields the decoded value, so the comparison is made on decoded values, not on
		    // wrappers.
		    Object o = get(i);
		    // A null argument matches the first element whose decoded value is null.
		    if (o == null) {
			    // An int argument selects remove(int), so this removes by position rather than by
			    // value.
			    remove(i);
			    break;
		    }
		}
	} else {
		for (int i = 0; i < len; ++i) {
		    Object o = get(i);
		    // Matching uses obj.equals(), not equalTo(), and only the first match is removed.
		    if (obj.equals(o)) {
			remove(i);
			break;
		    }
		}
	}
    }

    @Override
    public void removeAllElements()
    {
	elements.clear();
    }
}

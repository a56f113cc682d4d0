package com.obvivia.coders.xer;

/**
 * A variable-length array of integers. Instances of this class are not synchronized.
 */
public class XerString32Accumulator
{
    /**
     * Creates a new XerString32Accumulator with a default initial capacity of 16.
     */
    public XerString32Accumulator()
    {
        this(16);
    }

    /**
     * Creates a new XerString32Accumulator with the specified initial capacity.
     *
     * @param capacity This XerString32Accumulator's initial capacity.
     */
    XerString32Accumulator(int capacity)
    {
        // A negative capacity makes the array creation throw NegativeArraySizeException. Zero is
        // allowed, since expandCapacity grows from there.
        value = new int[capacity];
    }

    /**
     * Appends the specified <code>int</code> to this instance.
     *
     * @param element the <code>int</code> item to append.
     */
    public void append(int element)
    {
        // Growth is checked before the store, so value[count] is always in range.
        int newcount = count + 1;

        if(newcount > value.length)
            expandCapacity(newcount);

        value[count++] = element;
    }

    /**
	 * Returns the current capacity of this <code>XerString32Accumulator</code>.
     *
     * @return The current capacity of this <code>XerString32Accumulator</code>.
     */
    public int capacity()
    {
        return(value.length);
    }

    /**
     * Replaces this XerString32Accumulator's internal <code>int</code> array with a
     * copy of the same capacity holding the accumulated <code>int</code>s.
     */
    private final void copy()
    {
        // Capacity stays the same; only the first count elements are copied, and the rest are
        // zero.
        int newvalue[] = new int[value.length];
        System.arraycopy(value, 0, newvalue, 0, count);
        value = newvalue;
    }

	/**
	 * Ensures that this <code>XerString32Accumulator</code> object is sized to hold any
	 * number of characters up to the specified minimum.
	 *
	 * @param minimumCapacity The minimum number of characters (array elements) that must
	 * fit into the <code>XerString32Accumulator</code> object.  The current size of the
	 * <code>XerString32Accumulator</code> object is checked against this value and increased
	 * if necessary.
	 */
	public void ensureCapacity(int minimumCapacity)
	{
		if (minimumCapacity > value.length)
			expandCapacity(minimumCapacity);
	}

    /**
     * Grows this <code>XerString32Accumulator's</code> int[] to the larger of the specified
     * capacity and twice the current length plus two, keeping the accumulated elements.
     *
     * @param capacity The new capacity.
     */
    private void expandCapacity(int capacity)
    {
        // Grows to at least (length + 1) * 2, so 16 becomes 34 and 0 becomes 2. A larger request
        // is used as is.
        int newCapacity = (value.length + 1) * 2;

        if(capacity > newCapacity)
            newCapacity = capacity;

        int newvalue[] = new int[newCapacity];
        // Only the first count elements are valid, so only they are carried over.
        System.arraycopy(value, 0, newvalue, 0, count);
        value = newvalue;
    }

    public int length()
    {
        return(count);
    }

    /**
     * Resets this XerString32Accumulator to it's "pristine", state.  That is, the
     * capacity of the underlying data array will not be changed, but then length of this
     * XerString32Accumulator will be set to zero as if it were newly created.
     */
    public void reset()
    {
        // Old elements stay in the array but lie past count, so they are never returned.
        count = 0;
    }

    /**
     * Returns an <code>int[]</code> whose length is exactly the same as the number
     * of <code>int</code>s accumulated in this XerString32Accumulator at the time of
     * this call.
     *
     * @return the full contents of the XerString32Accumulator in a freshly allocated
     * <code>int[]</code>.
     */
    public int[] toIntArray()
    {
        // A fresh array of exactly count elements; later appends or resets do not change it.
        int result[] = new int[count];
        System.arraycopy(value, 0, result, 0, count);
        return(result);
    }

	// ---------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------

    /**
     * This XerString32Accumulator's <code>int[]</code> value.
     */
    private int value[];

    /**
     * The count of valid entries in this XerString32Accumulator's array of
     * <code>int</code>.
     */
    private int count;
}

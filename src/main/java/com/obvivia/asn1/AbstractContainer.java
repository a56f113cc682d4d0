package com.obvivia.asn1;

import java.util.Enumeration;

/**
 * The parent class of all ASN.1 <i>SetOf</i> and <i>SequenceOf</i> classes.
 *
 * Note that <code>AbstractContainer</code> is an abstract class.
 * Implementation classes derive from <code>AbstractContainer</code>
 * to provide compile-time (static) type checking of the objects contained
 * within the class.
 * <p>
 * This class is conceptually like an extensible array that contains N objects.
 * Objects can be added to the array limited only by the Java environment
 * and available memory.
 */
public abstract class AbstractContainer extends AbstractData implements Sizeable {
	protected AbstractContainer(){
		// default constructor that does nothing
	}

	/**
	 * Create an instance of element of the array.
	 *
	 * @return AbstractData An instance of the ASN.1 <i>SequenceOf</i> or <i>SetOf</i> type.
	 * @throws UnsupportedOperationException - method is not supported by this class.
	 */
	public AbstractData createInstance(){
		// Not final; subclasses override this to build a new element.
		throw new UnsupportedOperationException("Not supported.");
	}
	
	/**
	 * Remove all members from the object.
	 */
	public abstract void removeAllElements();

	/**
	 * Retrieve the size of the instantiated object. For constrained SET OFs and SEQUENCE OFs
	 * where the size of the array is fixed, the fixed size is returned.
	 *
	 * @return int <code>int</code> value representing the number of elements in the collection.
	 * @deprecated 
	 */
	@Deprecated
	public int size() {
		// Delegates so that subclasses implement only getSize().
		return getSize();
	}
	
	/**
	 * Redeclared abstract so that every concrete container must supply its own count.
	 */
	@Override
	public abstract int getSize();

	/**
	 * Get the specified element of the collection.
	 *
	 * @param index The index of the sequence of set element. 
	 * @return AbstractData A reference to the <code>AbstractData</code> object.
	 */
	public abstract AbstractData get(int index);
   
	/**
	 * Returns an enumeration of collection elements.
	 * @return Enumeration Enumeration of collection elements.
	 * @throws UnsupportedOperationException - method is not supported by this class.
	 */
	public final Enumeration elements(){
		// Final, so this always throws; iterate with getSize() and get(int) instead.
		throw new UnsupportedOperationException("Not supported.");
	}

}

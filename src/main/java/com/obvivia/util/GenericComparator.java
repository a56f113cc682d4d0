/*
 * Decides structural equality of data values, with each method returning true when both arguments
 * are null and false when only one is. Collections and list-like values first compare their sizes,
 * then compare elements pairwise by index, while choices compare the chosen flag and then the
 * chosen value. Each non-null element is checked with c1.equals(this, c2), which hands this
 * comparator back so nested values can come back through it.
 */
package com.obvivia.util;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Choice;
import com.obvivia.asn1.SequenceOf;
import com.obvivia.asn1.SetOf;

/**
 * @see com.obvivia.asn1.AbstractData
 */
public class GenericComparator {

	private GenericComparator() {}
	
	/**
	 * Shared stateless instance; the constructor is private, so this is the only one.
	 */
	public static final GenericComparator instance = new GenericComparator();

	public boolean equals(AbstractData d1, AbstractData d2) {
		if (null == d1 || null == d2){
			return (d1 == d2);
		}
		else {
			return d1.equals(d2);
		}
	}

	public boolean equals(AbstractCollection d1, AbstractCollection d2) {
		if (null == d1 || null == d2){
			return (d1 == d2);
		}
		else {
			int len = d1.numComponents();
			
			//	Compare compCount
			if (len != d2.numComponents()){
				return false;
			}

			AbstractData c1;
			AbstractData c2;

			for (int i=0; i<len; ++i){
				c1 = d1.getComponent(i);
				c2 = d2.getComponent(i);
				
				// A null component matches only a null one: with c1 null, c1 != c2 means c2 is
				// non-null.
				if (null == c1 && c1 != c2) {
					return false;
				}
				else if (null != c1 && !c1.equals(this, c2)) {
					return false;
				}
			}

			//	No differences were encountered, return true
			return true;
		}
	}

	public boolean equals(SequenceOf d1, SequenceOf d2) {
		if (null == d1 || null == d2){
			return (d1 == d2);
		}
		else {
			int len = d1.getSize();

			//	Compare compCount
			if (len != d2.getSize()){
				return false;
			}

			for (int i=0; i<len; ++i){
				AbstractData c1 = d1.get(i);
				AbstractData c2 = d2.get(i);
				
				if (null == c1 && c1 != c2) {
					return false;
				}
				else if (null != c1 && !c1.equals(this, c2)) {
					return false;
				}
			}

			//	No differences were encountered, return true
			return true;
		}
	}

	public boolean equals(SetOf d1, SetOf d2) {
		if (null == d1 || null == d2){
			return (d1 == d2);
		}
		else {
			int len = d1.getSize();

			//	Compare compCount
			if (len != d2.getSize()){
				return false;
			}
			
			// Elements are paired by position, so the same elements in a different order compare
			// unequal.
			for (int i=0; i<len; ++i){
				AbstractData c1 = d1.get(i);
				AbstractData c2 = d2.get(i);
				
				if (null == c1 && c1 != c2) {
					return false;
				}
				else if (null != c1 && !c1.equals(this, c2)) {
					return false;
				}
			}

			//	No differences were encountered, return true
			return true;
		}
	}

	public boolean equals(Choice d1, Choice d2) {
		if (null == d1 || null == d2){
			return (d1 == d2);
		}
		else {
			// Differing chosen flags settle the result before any value is looked at.
			if (d1.getChosenFlag() != d2.getChosenFlag()){
				return false;
			}

			AbstractData c1 = d1.getChosenValue();
			AbstractData c2 = d2.getChosenValue();
			
			if (null == c1 && c1 != c2) {
				return false;
			}
			else if (null != c1 && !c1.equals(this, c2)) {
				return false;
			}

			//	No differences were encountered, return true
			return true;
		}
	}
}

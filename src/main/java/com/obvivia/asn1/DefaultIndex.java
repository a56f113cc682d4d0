/*
 * Chained hash table from AbstractData keys to InfoObject values: the subclass supplies hashes
 * through mapKey, and key equals settles matches within a chain. The length stays a power of two
 * so hash & mMask picks a bucket, and add calls reindex once the count reaches mThreshold. Each
 * key maps to one value: add refuses a duplicate and remove reports a miss by returning null,
 * while lookup wraps any match in a SingularEnumeration.
 */
package com.obvivia.asn1;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public abstract class DefaultIndex implements Index {

	protected transient IndexEntry[] mTable = null;
	protected transient int mCount = 0;
	protected transient int mThreshold = 0;
	protected transient int mMask = 0;

	public DefaultIndex() {
		this(32);
	}

	/**
	 * A capacity of 20 rounds up to 32, giving threshold 24 and mask 31; the default constructor's
	 * 32 gives the same.
	 */
	public DefaultIndex(int aninitialCapacity) {

		// round the capacity up to a power of two so the mask can select buckets
		int size = 1;
		while (size < aninitialCapacity) {
			size = size << 1;
		}

		mThreshold = (size * 3) >> 2;
		mTable = new IndexEntry[size];

		mMask = size - 1;
	}

	public Index add(AbstractData aKey, InfoObject aValue) {

		int hash = mapKey(aKey);
		int index = hash & mMask;

		for (IndexEntry entry = mTable[index]; entry != null; entry = entry.mNext) {
			// A duplicate key leaves the stored value untouched, ignores aValue and signals the
			// refusal with null.
			if ((entry.mHash == hash) && entry.mKey.equals(aKey)) { return null; }
		}

		mTable[index] = new IndexEntry(aKey, aValue, hash, mTable[index]);
		mCount++;

		// The resize runs after the insert, so the table is never rebuilt for a rejected
		// duplicate.
		if (mCount >= mThreshold) {
			reindex();
		}

		return this;
	}

	public Enumeration lookup(AbstractData aKey) {

		int hash = mapKey(aKey);
		int index = hash & mMask;

		IndexEntry entry = mTable[index];

		for (; entry != null; entry = entry.mNext) {
			if ((entry.mHash == hash) && entry.mKey.equals(aKey)) {
				break;
			}
		}

		// A missing key and a key stored with a null value both give an empty enumeration.
		return new DefaultIndex.SingularEnumeration(entry != null ? entry.mValue : null);
	}

	/**
	 * Equal keys must map to the same int, because every search compares the cached hash before
	 * calling equals.
	 */
	public abstract int mapKey(AbstractData aKey);

	public int maxBucket() {
		int retval = 0;

		for (int i = 0; i < mTable.length; i++) {
			if (mTable[i] != null) {
				IndexEntry entry = mTable[i];
				int count = 0;

				for (; entry != null; entry = entry.mNext) {
					count++;
				}

				if (count > retval) {
					retval = count;
				}
			}
		}

		return retval;
	}

	public int minBucket() {
		// Starts from mCount so an empty table reports 0; only non-empty buckets are counted.
		int retval = this.mCount;

		for (int i = 0; i < mTable.length; i++) {
			if (mTable[i] != null) {
				IndexEntry entry = mTable[i];
				int count = 0;

				for (; entry != null; entry = entry.mNext) {
					count++;
				}

				if (count < retval) {
					retval = count;
				}
			}
		}

		return retval;
	}

	public int numberOfBuckets() {
		int retval = 0;

		for (int i = 0; i < mTable.length; i++) {
			if (mTable[i] != null) {
				retval++;
			}
		}

		return retval;
	}

	/**
	 * Each entry is re-bucketed with its cached hash, so mapKey is not called again, and chain
	 * order comes out reversed.
	 */
	protected void reindex() {
		int newsizex2 = mTable.length * 2;
		int mask = newsizex2 - 1;
		IndexEntry[] array = new IndexEntry[newsizex2];

		for (int i = 0; i < mTable.length; i++) {
			IndexEntry entry = mTable[i];
			IndexEntry next;

			for (; entry != null; entry = next) {
				next = entry.mNext;

				int index = entry.mHash & mask;
				entry.mNext = array[index];
				array[index] = entry;
			}
		}

		mMask = mask;
		mTable = array;

		mThreshold *= 2;
	}

	/**
	 * Matches on the key alone; aValue is not compared.
	 */
	public Index remove(AbstractData aKey, InfoObject aValue) {

		int hash = mapKey(aKey);
		int index = hash & mMask;

		IndexEntry prev = null;

		for (IndexEntry entry = mTable[index]; entry != null; prev = entry, entry = entry.mNext) {
			if ((entry.mHash == hash) && entry.mKey.equals(aKey)) {
				if (prev == null) {
					mTable[index] = entry.mNext;
				} else {
					prev.mNext = entry.mNext;
				}

				mCount--;
				return this;
			}
		}

		return null;
	}

	/**
	 * Empties every bucket but keeps the grown table size and threshold.
	 */
	public Index reset() {
		for (int i = 0; i < mTable.length; i++) {
			mTable[i] = null;
		}

		mCount = 0;

		return this;
	}

	public int size() {
		return this.mCount;
	}

	private static class IndexEntry {
		AbstractData mKey = null;
		InfoObject mValue = null;
		int mHash = -1;
		IndexEntry mNext = null;

		IndexEntry(AbstractData k, InfoObject v, int h, IndexEntry n) {
			this.mKey = k;
			this.mValue = v;
			this.mHash = h;
			this.mNext = n;
		}
	}

	/**
	 * Yields its one object once; a null object makes it empty from the start.
	 */
	public static class SingularEnumeration implements Enumeration {

		private Object mRow = null;

		public SingularEnumeration(Object o) {
			this.mRow = o;
		}

		public boolean hasMoreElements() {
			return this.mRow != null;
		}

		public Object nextElement() {
			if (this.mRow == null) { throw new NoSuchElementException(); }

			Object ret = this.mRow;
			this.mRow = null;

			return ret;
		}
	}
}

package com.obvivia.util;

/*!
 * The BitSet class implements a group of bits,
 * or flags, that can be set and cleared individually.
 */
public class BitSet
{
    /*! Creates a bit set.
     *
     * @param nsize -- nsize >= 0
     * @exception NegativeArraySizeException is thrown if the specified size is negative.
     */
    public BitSet(int nsize)
    {
        // Negative sizes are rejected before any allocation.
        if (nsize < 0)
            throw new NegativeArraySizeException(Integer.toString(nsize));

        // Allocates ceil(nsize / 8) bytes, e.g. 9 bits give 2 bytes. Zero needs its own branch
        // because (0 - 1) / 8 is 0 in Java, which would allocate 1 byte.
        if (nsize == 0)
            mValue = new byte[0];
        else
            mValue = new byte[(((nsize - 1) / 8) + 1)];
    }

    ////////////////////////////////////////////////////////////////////////////////
    /*! Gets the boolean value located at that position equals to index.
     * Index 0 is the most significant bit of the first byte.
     * @param index -- the index.
     * @return  -- boolean value of the bit.
     */
    public final boolean get(int index)
    {
      // The index is not checked against nsize. Padding bits in the last byte are reachable, e.g.
      // index 15 for size 9.
      return BitTool.getBit(index, mValue);
    }

    /*! Sets the bit value located at that position equals to index to one.
     * Index 0 is the most significant bit of the first byte.
     * @param index -- the index.
     */
    public final void set(int index)
    {
      BitTool.setBit(index, mValue);
    }

    /*! Sets the bit value located at that position equals to index to zero.
     * Index 0 is the most significant bit of the first byte.
     * @param index -- the index.
     */
    public final void clear(int index)
    {
      BitTool.clearBit(index, mValue);
    }

  /**
   * Public and mutable. Bit 0 is the most significant bit of mValue[0].
   */
  public byte[] mValue;
}

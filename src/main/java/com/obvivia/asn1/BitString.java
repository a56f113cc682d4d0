package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.metadata.MemberList;
import com.obvivia.util.BitTool;

import java.io.PrintWriter;

/**
 * Wrapper class for a bit string.
 */
public class BitString extends AbstractBinary implements Sizeable
{
    /**
     * Bit length of the value. The backing array may hold more bits than this, and bits past it
     * are not part of the value.
     */
    protected int mSignificantBits = 0;
    
    public BitString clone()
    {
        BitString bs = (BitString)super.clone(); 
        bs.mSignificantBits = mSignificantBits;
        return bs;
    }
    
    /**
     * Default constructor.
     */
    public BitString()
    {
    }
    
    /**
     * Constructs and initializes the object with the specified byte array of values.
     * The size of the bit string is determined by the length of the array.
     * @param value the initial value of the object
     */
    public BitString(byte[] value)
    {
        setValue(value);
    }
    
    /**
     * Constructs and initializes the object to the specified byte array and size values.
     * @param value the initial value of the object
     * @param significantBits the bit size of the object
     */
    public BitString(byte[] value, int significantBits)
    {
        setValue(value, significantBits);
    }

    public final void setValue(byte[] value)
    {
        super.setValue(value);
        // The size is the whole array: 3 bytes give 24 bits, and null gives 0.
        mSignificantBits = (value != null) ? value.length * 8 : 0;
    }
    
    /**
     * Sets the value of this instance to the specified byte array and size.
     * If the array holds fewer bits than the requested size, it is enlarged
     * and the added bits are cleared.
     * @param value the new value
     * @param significantBits the bit size of the object
     * @see #getSignificantBits()
     */
    final public void setValue(byte[] value, int significantBits)
    {
        super.setValue(value);
        int abits = (value != null) ? value.length * 8 : 0;
        // A size at or below the array's capacity keeps the array as is. For example, 2 bytes with
        // size 10 leave 6 trailing bits unused.
        if(abits >= significantBits)
        {
            mSignificantBits = significantBits;
        }
        else
        {
            // The size is first set to the array's bit count so that reBuild clears only the added
            // bits. For example, 1 byte with size 12 runs reBuild(11), which grows the array to 2
            // bytes and clears from bit 8 on.
            mSignificantBits = abits;
            reBuild(significantBits - 1);
        }
    }
    
    /**
     * Gets the value of the bit at specified index.
     * If the object is controlled by named bits, indexes beyond the allocated
     * bytes return {@code false}.
     * @param bitIndex index of the bit
     * @return a value of a bit located at the specified index
     * @see #setBit(int)
     * @see #clearBit(int)
     */
    final public boolean getBit(int bitIndex)
    {
        // With named bits, indexes past the array read as false. Only the array length is checked,
        // not the size, so bits past getSize() that are still inside the array are read as stored.
        if(hasNamedBits() && ((bitIndex >= mValue.length * 8)))
            return false;
        
        return BitTool.getBit(bitIndex, mValue);
    }
    
    /**
     * Sets the value of the bit at specified index to {@code true}.
     * The bit string is enlarged if the index is beyond its size.
     * @param bitIndex index of the bit
     * @see #getBit(int)
     */
    final public void setBit(int bitIndex)
    {
        // reBuild clears the added range and sets the size to bitIndex + 1 before the bit is set.
        if(bitIndex >= mSignificantBits)
            reBuild(bitIndex);

        BitTool.setBit(bitIndex, mValue);
    }
    
    /**
     * Sets a value of a bit located at specified index to {@code false}.
     * The bit string is enlarged if the index is beyond its size.
     * @param bitIndex index of the bit
     * @see #getBit(int)
     */
    final public void clearBit(int bitIndex)
    {
        // reBuild already leaves the new bits cleared, so no separate clear is needed on this
        // path.
        if(bitIndex >= mSignificantBits)
            reBuild(bitIndex);
        else
            BitTool.clearBit(bitIndex, mValue);
    }
    
    /**
     * Gets the size of the bit string.
     * @deprecated 
     * @see #getSize()
     */
    @Deprecated
    final public int getSignificantBits()
    {
        return mSignificantBits;
    }
    
    /**
     * Sets the size of the bit string.
     * @param significantBits the size of the bit string 
     */
    final public void setSignificantBits(int significantBits)
    {
        // The argument is a bit count, not an index: 10 calls reBuild(9), giving size 10.
        // Shrinking only lowers the size and leaves the bytes as they are.
        if(significantBits > mSignificantBits)
            reBuild(significantBits - 1);
        else
            mSignificantBits = significantBits;
    }
    
    /**
     * Returns the size of the bit string.
     * @return the size of the bit string
     */
    final public int getSize()
    {
        return mSignificantBits;
    }
    
    /**
     * Returns the index of the last non-zero bit.
     * @return the index of the last non-zero bit
     */
    final public int getLastBit()
    {
        return BitTool.countSignificantBits(mValue, mSignificantBits);
    }
    
    /**
     * Reallocates the internal byte array if needed so that it holds the bit
     * at the specified index, clears the bits from the current size up to it
     * and sets the size to {@code abit + 1}.
     */
    public void reBuild(int abit)
    {
        // Every caller in this class passes abit at or beyond the current size. Capacity is
        // counted from the array, so after a shrink the existing bytes are reused.
        int actualbits = (mValue != null) ? mValue.length * 8 : 0;
        if(abit >= actualbits)
        {
            int byteIndex;
            if(abit < 8)
                byteIndex = 0;
            else
                byteIndex = abit / 8;

            // The array is sized to hold bit abit: 7 gives 1 byte, 11 gives 2 bytes. Existing
            // bytes are copied over, so earlier bits survive the growth.
            byte[] buf = new byte[byteIndex+1];
            if(mValue != null)
                System.arraycopy(mValue, 0, buf, 0, mValue.length);

            mValue = buf;
        }
        // Clearing starts at the old size, not at the old array end, so bits left over after a
        // shrink read as zero again.
        BitTool.clearRange(mSignificantBits, abit, mValue);
        mSignificantBits = abit + 1;
    }
    
    public boolean abstractEqualTo(AbstractData object)
    {
        return equalTo((BitString)object);
    }
    
    /**
     * Compares this object to the specified object.
     * @param object the object with which to compare
     * @return {@code true} if the objects have the same ASN.1 encoding,
     * otherwise {@code false}
     */
    final public boolean equalTo(BitString object)
    {
        int bits1, bits2;
        
        // When both sides have named bits, sizes may differ. All bits up to the larger size are
        // compared.
        if(hasNamedBits() && object.hasNamedBits())
            bits1 = bits2 = Math.max(mSignificantBits, object.mSignificantBits);
        else if(hasNamedBits() && !object.hasNamedBits())
        {
            // Only this side has named bits. Its bits beyond the other's size must all be clear,
            // and then just the shorter length is compared.
            bits1 = mSignificantBits;
            bits2 = object.mSignificantBits;
            if(bits1 > bits2)
                for(int i = bits2; i < bits1; i++)
                    if (getBit(i)) return false;
            bits1 = bits2;
        }
        else if(!hasNamedBits() && object.hasNamedBits())
        {
            // Mirror case: the other side's bits beyond this size must be clear.
            bits1 = mSignificantBits;
            bits2 = object.mSignificantBits;
            if(bits1 < bits2)
                for(int i = bits1; i < bits2; i++)
                    if(object.getBit(i)) return false;
            bits2 = bits1;
        }
        else
        {
            // Without named bits on either side, the sizes must match exactly.
            if(mSignificantBits != object.mSignificantBits)
                return false;
            else
                bits1 = bits2 = mSignificantBits;
        }
        
        for(int i = 0; i < bits1; i++)
            if (getBit(i) != object.getBit(i))
                return false;
        
        return true;
    }
    
    /**
     * Not implemented yet; always throws {@link UnsupportedOperationException}.
     */
    final public String toHexString()
    {
        throw new UnsupportedOperationException("Not implemented yet");
    }
    
    public boolean hasNamedBits()
    {
        return false;
    }
    
    public MemberList getNamedBits()
    {
        return null;
    }
    
    public int hashCode()
    {
        int hashCode = 1;
        int lastBit = hasNamedBits() ? BitTool.countSignificantBits(mValue, mSignificantBits) : mSignificantBits;
        if(mValue != null)
        {
            // Example: lastBit 13 gives lastByte 1 and lastBits 5. Byte 0 is hashed whole, and
            // only the top 5 bits of byte 1 are kept (0xF8 in the low byte), so bit 0 is taken as
            // the high bit of byte 0.
            int lastByte = lastBit >> 3;
            int lastBits = lastBit & 7;
            for(int i = 0; i < lastByte; i++)
            {
                hashCode = 31 * hashCode + (mValue[i] & 0xff);
            }
            
            if(lastBits > 0)
            {
                hashCode = 31 * hashCode + (mValue[lastByte] & ~(0xff >> lastBits));
            }
        }
        // The length is mixed in last, so equal bytes with different lengths usually hash
        // differently.
        hashCode += 679;
        hashCode = 97 * hashCode + lastBit;
        return hashCode;
    }

    public String getTypeName()
    {
        return "BIT STRING";
    }
    
    public void printValue(DataPrinter printer, PrintWriter writer) throws Exception
    {
        printer.print(this, writer);
    }
}

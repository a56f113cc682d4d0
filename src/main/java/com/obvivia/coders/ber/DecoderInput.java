package com.obvivia.coders.ber;

import com.obvivia.coders.DecoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * The abstract class defining the interface to the classes providing
 * access to the BER decoder input.
 *
 */
public abstract class DecoderInput
{
	private static final int cHUGE_INTEGER_CHUNK = 4096;

	public int mTagFirstOctet = 0; // first tag octet: class, form, and first bits of selector
	public int mLength = 0;
	public BerCoder mCoder;
	
    // read methods
	
	public abstract int read() throws DecoderException;
	public abstract int read(byte[] buf, int offset, int length) throws DecoderException;
	public int read(byte[] buf) throws DecoderException { return read(buf, 0, buf.length); }
	
	// input control methods
	
    protected abstract void close() throws DecoderException; 

    public abstract long skip(long count) throws DecoderException; 
	
	/**
	 * Returns the total number of bytes read from stream or skipped.
	 */
	public abstract int count();
	
	/**
	 * Returns the present position within the buffer of the next read operation.
	 * This includes skipped bytes.
	 */
	public abstract int position();
	
	public abstract int decodeTagLength() throws DecoderException;
	public abstract byte[] decodeUnknownExtension(int blocklen) throws DecoderException;
	public abstract byte[] decodeAnyOpenType() throws DecoderException;
	public abstract long decodeLong() throws DecoderException;
	public abstract long decodeUnsignedLong() throws DecoderException;
	public abstract int decodeInt() throws DecoderException;
	public abstract boolean decodeBoolean() throws DecoderException;

    public final String formatTag(int selector) {
        // Bit 0x20 of the first tag octet is the constructed flag.
        String s = (mTagFirstOctet & 0x20) != 0? "CONSTRUCTED ": "PRIMITIVE ";
        return s + BerCoder.formatTag(selector);
    }
    
    public final BigInteger decodeHugeInteger()
    throws DecoderException
    {
    	
    	int length = this.mLength;
    	
    	// make sure the length is valid: > 0; a negative length means indefinite
    	if(length <= 0) 
    	{
    		throw new DecoderException(
    			(this.mLength == 0 ? 
    			 ExceptionDescriptor._inval_enc :
    			 ExceptionDescriptor._indef_len_prim) , null);
    	}

    	// Content is read in chunks of at most 4096 bytes so the scratch array stays small. For
    	// example, 10000 bytes are read as 4096, 4096 and 1808.
    	int chunkLength = Math.min(length, cHUGE_INTEGER_CHUNK);
    	ByteArrayOutputStream acc = new ByteArrayOutputStream(chunkLength);
    	byte buf[] = new byte[chunkLength];
    	int remaining = length;
    	while (remaining > 0)
    	{
    		int n = Math.min(remaining, chunkLength);
    		read (buf, 0, n);
    		acc.write(buf, 0, n);
    		remaining -= n;
    	}
    	// The content is read as big-endian two's complement, so bytes FF 00 give -256.
    	return new BigInteger(acc.toByteArray());

    }
    
    public final void checkNull() throws DecoderException
    {
		// A NULL value must have empty contents.
		if (0 != this.mLength) 
			throw new DecoderException(ExceptionDescriptor._inval_enc, null);
	}
    
	public final void raiseTagMismatchException(int tag) 
	throws DecoderException
	{
		// Always throws. The message includes the primitive or constructed form taken from
		// mTagFirstOctet.
		throw new DecoderException(ExceptionDescriptor._tag_mismatch, 
			null, 
			formatTag(tag));
	}
        
    public final void raiseUnknownFieldException(int selector)
    throws DecoderException
    {
		throw new DecoderException(ExceptionDescriptor._unknown_field, 
			null, 
			formatTag(selector));
    }

}

package com.obvivia.coders.ber;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose toString() maps each byte to the
 * character of the same value (0-255).
 */
public class CharAccumulatorStream extends ByteArrayOutputStream
{

	public CharAccumulatorStream()
	{
		super();
	}

	public CharAccumulatorStream(int size)
	{
		super(size);
	}
	
	public String toString()
	{
		char[] acc = new char[count];
		for (int idx = 0; idx < count; idx++)
			acc[idx] = (char)(buf[idx] & 0xFF);
		return new String(acc);
	}

}

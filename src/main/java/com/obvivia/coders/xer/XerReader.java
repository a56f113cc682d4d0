package com.obvivia.coders.xer;

import com.obvivia.coders.DecoderException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.UTF8Reader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper for an underlying InputStream for the XER decoder.
 */
public class XerReader extends InputStream
{
    /*
     * The underlying InputStream
     */
    protected InputStream mIn;

    /**
     * Constructor for the XerReader Object.
     *
     * @param in The underlying InputStream.
     */
    public XerReader(InputStream in)
    {
        mIn = in;
    }

    /**
     * Get the next UTF-8 encoded character from the InputStream.
     * If the character is ASCII (i.e. 7-bit ASCII), it will be
     * returned.  If the first byte indicates a multibyte character and
     * the value is valid, it will be decoded and returned.
     *
     * @return The 21-bit Unicode character value. <br>
     * @throws DecoderException Thrown if the InputStream runs out of
     *         bytes.<br>
     * @throws IOException Thrown if an I/O error occurs.<br>
     **/
    public int getChar() 
        throws DecoderException, IOException
    {
        // Characters are read from this object rather than from mIn directly, so an overriding
        // read() applies here too.
        int b = UTF8Reader.readChar(this);
        // Unlike read(), which returns -1 at end of input, running out of input here is a decoding
        // error.
        if (b == -1)
            throw new DecoderException(ExceptionDescriptor._more_input, null);
        return b;
    }

    public int read() 
        throws IOException
    {
        return mIn.read();
    }

    /**
     * Does nothing in this class.
     */
    public void setMark() {}
}

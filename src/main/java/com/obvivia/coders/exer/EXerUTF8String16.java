package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractString16;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XTags;
import com.obvivia.util.UTF8Reader;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;

/**
 *  The primitive to encode/decode the {@code UTF8String16} in the Extended XER encoding rules.
 * 
 */

final class EXerUTF8String16 extends EXerString
{
	
	/**
	 * Decode a XER value into {@code UTF8String16}.
	 * 
	 * @param coder The coder performing the decode.
	 * @param data The {@code UTF8String16} to decode.
	 * @param typeInfo The metadata for the data being decoded.
	 * @param 	reader The stream to read the encoded data from.
	 * @throws 	DecoderException An exception occured during decode.
	 * @throws 	IOException An exception occured during read from stream.
	 */
	protected AbstractData decode(EXerCoder coder, AbstractData data, TypeInfo typeInfo, EXerReader reader)
	throws DecoderException, IOException
    {    
        XTags xTags = coder.getXERInstructions(typeInfo);
        // Only AnyElement types take the raw-markup path; all others use the plain string decode.
        if (xTags != null && xTags.isAnyElement()) 
        {
       	    return decodeAnyElement(coder, data, typeInfo, reader);
        }
        else 
        	return super.decode(coder, data, typeInfo, reader);
	}
	
	protected AbstractData decodeAnyElement(EXerCoder coder, AbstractData data, TypeInfo typeInfo, EXerReader reader) 
		throws DecoderException, IOException
	{
		AbstractString16 string16 	= (AbstractString16) data;		
		CharArrayWriter cw 			= new CharArrayWriter();
		// An OpenTypeDecoderStream reader is reused as is, and its start tag is treated as already
		// read.
		OpenTypeDecoderStream ds 	= reader instanceof OpenTypeDecoderStream ?
					                      ((OpenTypeDecoderStream) reader) : 
					                      new OpenTypeDecoderStream(reader); 
                                  
        if (!(reader instanceof OpenTypeDecoderStream)) {
            coder.decodeStartTag(ds);
        }
        // Reset follows the start-tag read, so the saved bytes hold only what skipContents
        // consumes.
        ds.reset();
        
		// The start tag is written back as text, so the value keeps the whole element markup, not
		// just its content.
		coder.reencodeStartTag(cw);			
		coder.skipContents(ds);
		byte b[]                   = ds.getSavedBytes();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(b);
		int c;

		// Decodes the saved bytes as UTF-8 until readChar returns -1 at the end.
		while ((c = UTF8Reader.readChar(inputStream)) != -1)
		{             	
			cw.write(c);
		}
							
        String parsedString = cw.toString();
        if (coder.tracingEnabled())
        {
            // Trace output is cut to traceLimit characters; the stored value is not.
            int maxCharsToTrace = coder.traceLimit();
            coder.trace(new EXerTraceContents(Debug.debugChars(parsedString, 0, parsedString.length(), maxCharsToTrace)));
        } 
                       
        string16.setValue(parsedString);	
        return data;		        
	}
    
    
    /**
     * Encode {@code UTF8String16} into XER format.
     * 
     * @param coder The coder performing the encode.
     * @param data The {@code UTF8String16} to encode.
     * @param typeInfo The metadata for the data being encoded.
     * @param writer The stream to write to.
     * @throws EncoderException Error during encoding.
     */    
    protected void encode(EXerCoder coder, AbstractData data, TypeInfo typeInfo, EXerWriter writer) 
        throws EncoderException
    {
        XTags xTags = coder.getXERInstructions(typeInfo);
        // AnyElement values get the embed-values check first; the parent always encodes the string
        // itself.
        if (xTags != null && xTags.isAnyElement()) 
        {
            coder.checkEmbedValues(writer);
        }
        super.encode(coder, data, typeInfo, writer);   
    }

	
	/**
	 * @return the one instance of {@code EXerUTF8String16} primitive.
	 */
	static EXerPrimitive getInstance()
    { 
    	return c_primitive; 
    }
    
    /**
     * The one instance of {@code EXerUTF8String16} primitive.
     */
    static EXerPrimitive c_primitive = new EXerUTF8String16();    
    
}

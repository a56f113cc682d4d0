/*
 * Holds a component either as encoded bytes or as a decoded value: decode runs the stored bytes
 * through a Coder and keeps the result, and encode runs the decoded value through a Coder and
 * keeps the bytes it produced.
 */
package com.obvivia.asn1;

import com.obvivia.util.ByteTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Used to transport and store a deferred decode data component type.
  */
public class DeferredComponent extends OpenType
{   
    public DeferredComponent()
    {
    }
    
    public DeferredComponent(byte[] encValue) 
    {
        mEncodedValue = encValue;
        mDecodedValue = null; 
    }
    
    public DeferredComponent (AbstractData decodedValue)
    {
        mEncodedValue = null; 
        mDecodedValue = decodedValue;
    }
    
    /**
     * Reads from mEncodedValue, so the bytes must be set first; the Coder's result is stored
     * through setDecodedValue.
     */
    public final void decode(Coder decoder, AbstractData theRoot)
        throws  DecodeNotSupportedException, DecodeFailedException
    {
        ByteArrayInputStream in = 
            new ByteArrayInputStream(mEncodedValue);
        
        setDecodedValue(decoder.decode(in, theRoot));
    }
    
    public final void encode(Coder encoder) 
        throws EncodeNotSupportedException, EncodeFailedException
    {
        ByteArrayOutputStream out = new 
            ByteArrayOutputStream();
        
        encoder.encode(mDecodedValue, out);
        setEncodedValue(out.toByteArray());
    }
    
    public final boolean abstractEqualTo(AbstractData obj)
    {
        return equalTo((DeferredComponent) obj);
    }
    
    /**
     * Encoded bytes take priority when both sides have them, so decoded values are not consulted
     * then; a side holding only bytes never equals one holding only a decoded value.
     */
    public final boolean equalTo (DeferredComponent obj) 
    {
        if (this == obj || obj == null)
            return this == obj;
        
        if (mEncodedValue != null
            && obj.mEncodedValue != null) 
        {
            return ByteTool.compare(mEncodedValue, obj.mEncodedValue);
        }

        if (mDecodedValue != null
            && obj.mDecodedValue != null) 
        {
            // A decoded value of another type can make abstractEqualTo throw ClassCastException,
            // which is treated as not equal.
            try {
                return mDecodedValue.abstractEqualTo(obj.mDecodedValue);
            }
            catch (ClassCastException ex) {
            }
        }
        
        return false;
    }

}

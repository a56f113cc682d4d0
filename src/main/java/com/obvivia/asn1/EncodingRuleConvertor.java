package com.obvivia.asn1;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;

import java.io.InputStream;
import java.io.OutputStream;

/** This non-generated class is used as transcoder between encoding rules. */

public class EncodingRuleConvertor extends Coder
{
    protected EncodingRuleConvertor()
    {
        // No project is given; the inner coders come from the Coder objects passed in.
        super((ASN1Project)null);
    }
    
    /** Constructs the transcoder based on two encoding rule coders.
     * @param decoder - a decoder of a source data
     * @param encoder - an encoder of a target data
     */
    public EncodingRuleConvertor(Coder decoder, Coder encoder)
    {
        mInputDecoder = decoder;
        mOutputEncoder = encoder;
        // Holds the inner coders of the given Coders directly, so a later replacement of those
        // inner coders is not seen here.
        mEncoder = encoder.mEncoder;
        mDecoder = decoder.mDecoder;
    }
    
    /** Returns a decoder associated with this transcoder. */
    public Coder getDecoder()
    {
        return mInputDecoder;
    }
    
    /** Modifies a decoder associated with this transcoder.
     * @param decoder - a decoder of a source data
     */
    public void setDecoder(Coder decoder)
    {
        mInputDecoder = decoder;
        // Keeps mDecoder in step with the wrapper, because convert uses mDecoder, not
        // mInputDecoder.
        mDecoder = mInputDecoder.mDecoder;
    }
    
    /** Returns an encoder associated with this transcoder. */
    public Coder getEncoder()
    {
        return mOutputEncoder;
    }
    
    /** Modifies an encoder associated with this transcoder.
     * @param encoder - an encoder of a target data.
     */
    public void setEncoder(Coder encoder)
    {
        mOutputEncoder = encoder;
        // Keeps mEncoder in step with the wrapper, because convert uses mEncoder, not
        // mOutputEncoder.
        mEncoder = mOutputEncoder.mEncoder;
    }
    
    /** Initializes an encoder.
     * @param project is a project
     */
    protected com.obvivia.coders.Coder createEncoder(ASN1Project project)
    {
        // Returns null until an output coder has been supplied.
        return mOutputEncoder == null ? null : mOutputEncoder.mEncoder;
    }
    
    /** Initializes a decoder.
     * @param project is a project
     */
    protected com.obvivia.coders.Coder createDecoder(ASN1Project project)
    {
        return mInputDecoder == null ? null : mInputDecoder.mDecoder;
    }
    
    /** Converts an encoded ASN.1 type to a specified encoding rule.
     * <p>The method reads an encoded data specified by the 
     * decoder {@code mInputDecoder},
     * and encodes it by the encoder {@code mOutputEncoder}.
     * @param input a stream from which the input data is read
     * @param output a stream to which the encoded data is written
     * @param anInstance a object that specifies the type of encoded data
     * @exception DecodeFailedException  thrown if any errors occur during decoding
     * @exception EncodeFailedException  thrown if any errors occur during encoding
     */
    public final void convert(InputStream input, 
                              OutputStream output, 
                              AbstractData anInstance) 
    throws DecodeFailedException, EncodeFailedException 
    {
        try {
            // The whole value is decoded before anything is written, so a decode failure leaves
            // the output stream untouched.
            mEncoder.encode(mDecoder.decode(input, anInstance), output);
        } catch (DecoderException dx) {
            // Coder-level exceptions are rewrapped into the public ASN.1 exception types.
            throw new DecodeFailedException(dx);
        } catch (EncoderException ex) {
            throw new EncodeFailedException(ex);
        }
    }
    
    protected Coder mInputDecoder = null;
    protected Coder mOutputEncoder = null;
}

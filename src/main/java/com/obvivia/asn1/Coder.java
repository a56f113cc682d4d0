/*
 * Wraps two lower-level coder objects, one used only for encoding and one only for decoding,
 * behind one API for AbstractData values over streams and NIO byte buffers. Subclasses choose the
 * encoding rules by supplying both objects through createEncoder and createDecoder, which the
 * constructors call once and store for the coder's lifetime. Most option methods set or clear a
 * single flag, or change a tracer setting, on one of the two objects, so an encoder option never
 * affects decoding and vice versa. The XML, length-form, time-format and similar options throw
 * UnsupportedOperationException in this base class unless a subclass overrides them.
 */
package com.obvivia.asn1;

import com.obvivia.coders.EncoderException;
import com.obvivia.coders.Tracer;
import com.obvivia.validator.ConstraintChecker;
import com.obvivia.validator.ConstraintCheckerException;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Coder
{
    /**
     * Separate instances for each direction: the encode methods, the padding-bit count and the
     * encoder option methods use only this one.
     */
    protected com.obvivia.coders.Coder  mEncoder;
    /**
     * Used by every decode and decodePartial method, by PDU detection and by the decoder option
     * methods.
     */
    protected com.obvivia.coders.Coder  mDecoder;
    /**
     * Consulted only by the deprecated validate method.
     */
    protected ConstraintChecker     mValidator;
    /**
     * Passes null as the project to both factories.
     */
    protected Coder()
    {
        // The factories run inside this superclass constructor, before any subclass field
        // initializers, so an override must depend only on its argument, as DERCoder's overrides
        // do.
        mEncoder = createEncoder(null);
        mDecoder = createDecoder(null);
        mValidator = new ConstraintChecker();
    }
    /**
     * Same as the no-argument form, but hands aProj to both factories so that getProject can later
     * return it from either side.
     */
    protected Coder(ASN1Project aProj)
    {
        mEncoder = createEncoder(aProj);
        mDecoder = createDecoder(aProj);
        mValidator = new ConstraintChecker();
    }
    public final void encode(AbstractData obj, OutputStream os)
            throws EncodeNotSupportedException, EncodeFailedException
    {
        // Only EncoderException is wrapped in EncodeFailedException; anything else the encoder
        // throws passes through unchanged.
        try {
            mEncoder.encode(obj, os);
        } catch(EncoderException ouch) {
            throw new EncodeFailedException(ouch);
        }
    }
    /**
     * Decodes into the caller's object and casts the decoder's result to T; the cast is unchecked,
     * so a result of another AbstractData subtype fails only where the caller uses it as T.
     */
    public final <T extends AbstractData>T decode(InputStream is, T recipient)
            throws DecodeNotSupportedException, DecodeFailedException
    {
        return(T)mDecoder.decode(is, recipient);
    }
    /**
     * Builds a fresh empty value from the type descriptor with newInstance and decodes into it,
     * for callers that have no recipient object of their own.
     */
    public final AbstractData decode(InputStream is, ASN1Type pt)
            throws DecodeNotSupportedException, DecodeFailedException
    {
        return mDecoder.decode(is, pt.newInstance());
    }
    /**
     * Encodes into the caller's buffer and returns whatever buffer the encoder returns; unlike the
     * one-argument form, no flip is done here.
     */
    public final java.nio.ByteBuffer encode(AbstractData obj, java.nio.ByteBuffer bb)
            throws EncodeNotSupportedException, EncodeFailedException
    {
        try {
            return mEncoder.encode(obj, bb);
        } catch(EncoderException ouch) {
            throw new EncodeFailedException(ouch);
        }
    }
    public final java.nio.ByteBuffer encode(AbstractData obj)
            throws EncodeNotSupportedException, EncodeFailedException
    {
        try {
            java.nio.ByteBuffer bb = mEncoder.encode(obj);
            // flip sets the limit to the current position and the position to zero, so a reader of
            // the returned buffer sees the bytes from its start to where the encoder stopped;
            // after 12 bytes are written, for example, position is 0 and limit is 12.
            bb.flip();
            return bb;
        } catch(EncoderException ouch) {
            throw new EncodeFailedException(ouch);
        }
    }
    /**
     * Buffer counterpart of the stream decode into a recipient, with the same unchecked cast to T.
     */
    public final <T extends AbstractData>T decode(java.nio.ByteBuffer bb, T recipient)
            throws DecodeNotSupportedException, DecodeFailedException
    {
        return(T)mDecoder.decode(bb, recipient);
    }
    public final AbstractData decode(java.nio.ByteBuffer bb, ASN1Type pt)
            throws DecodeNotSupportedException, DecodeFailedException
    {
        return mDecoder.decode(bb, pt.newInstance());
    }
    /**
     * Returns nothing, so whatever is decoded reaches the caller only through the ContentHandler
     * it passes in.
     */
    public final void decodePartial(java.nio.ByteBuffer bb, ContentHandler ch)
            throws DecodeNotSupportedException, DecodeFailedException
    {
        mDecoder.decodePartial(bb, ch);
    }
    public final void decodePartial(InputStream is, ContentHandler ch)
            throws DecodeNotSupportedException, DecodeFailedException
    {
        mDecoder.decodePartial(is, ch);
    }
    /**
     * Returns 0 when the value passes the checker and 1 when it does not; a
     * ConstraintCheckerException yields its reason code and any other Exception yields 1, so no
     * Exception subtype ever leaves this method.
     */
    @Deprecated
    public final int validate(AbstractData obj)
            throws ValidateNotSupportedException, ValidateFailedException
    {
        int rc;
        try {
            rc = mValidator.isValid(obj) ? 0 : 1;
        } catch(ConstraintCheckerException cce) {
            rc = cce.getReason();
        } catch(Exception ouch) {
            rc = 1;
        }
        return rc;
    }
    /**
     * Rule-specific factories; see the constructors for when they run.
     */
    protected abstract com.obvivia.coders.Coder createEncoder(ASN1Project aProj);
    protected abstract com.obvivia.coders.Coder createDecoder(ASN1Project aProj);
    /**
     * Debug flags and tracer settings are held separately by the encoder and the decoder, so each
     * side is switched on its own.
     */
    public void enableEncoderDebugging()
    {
        mEncoder.setOption(com.obvivia.coders.Coder.cDEBUG);
    }
    public void disableEncoderDebugging()
    {
        mEncoder.clearOption(com.obvivia.coders.Coder.cDEBUG);
    }
    public void enableDecoderDebugging()
    {
        mDecoder.setOption(com.obvivia.coders.Coder.cDEBUG);
    }
    public void disableDecoderDebugging()
    {
        mDecoder.clearOption(com.obvivia.coders.Coder.cDEBUG);
    }
    /**
     * Sets a flag on the decoder only; there is no encoder counterpart.
     */
    public void enableRichDecoderExceptions()
    {
        mDecoder.setOption(com.obvivia.coders.Coder.cRICH_DECODER_EXCEPTIONS);
    }
    public void disableRichDecoderExceptions()
    {
        mDecoder.clearOption(com.obvivia.coders.Coder.cRICH_DECODER_EXCEPTIONS);
    }
    public java.io.PrintWriter getEncoderDebugOut()
    {
        return mEncoder.getTracer().getOut();
    }
    public java.io.PrintWriter getDecoderDebugOut()
    {
        return mDecoder.getTracer().getOut();
    }
    /**
     * Rejects null before touching the tracer, then updates the tracer's output and hands it back
     * to the encoder through setTracer.
     */
    public void setEncoderDebugOut(java.io.PrintWriter out)
    {
        if(out == null)
            throw new IllegalArgumentException("null argument in setEncoderDebugOut()");
        Tracer t = mEncoder.getTracer();
        t.setOut(out);
        mEncoder.setTracer(t);
    }
    public void setDecoderDebugOut(java.io.PrintWriter out)
    {
        if(out == null)
            throw new IllegalArgumentException("null argument in setDecoderDebugOut()");
        Tracer t = mDecoder.getTracer();
        t.setOut(out);
        mDecoder.setTracer(t);
    }
    public java.util.Properties getEncoderDebugProperties()
    {
        return mEncoder.getTracer().getProperties();
    }
    public java.util.Properties getDecoderDebugProperties()
    {
        return mDecoder.getTracer().getProperties();
    }
    /**
     * Unlike the output setters, props is not checked for null and goes to the tracer as given.
     */
    public void setEncoderDebugProperties(java.util.Properties props)
    {
        Tracer t = mEncoder.getTracer();
        t.setProperties(props);
        mEncoder.setTracer(t);
    }
    public void setDecoderDebugProperties(java.util.Properties props)
    {
        Tracer t = mDecoder.getTracer();
        t.setProperties(props);
        mDecoder.setTracer(t);
    }
    /**
     * The constraint flag works in reverse: enabling constraint checks clears cNOCONSTRAIN and
     * disabling them sets it.
     */
    public void enableEncoderConstraints()
    {
        mEncoder.clearOption(com.obvivia.coders.Coder.cNOCONSTRAIN);
    }
    public void disableEncoderConstraints()
    {
        mEncoder.setOption(com.obvivia.coders.Coder.cNOCONSTRAIN);
    }
    public void enableDecoderConstraints()
    {
        mDecoder.clearOption(com.obvivia.coders.Coder.cNOCONSTRAIN);
    }
    public void disableDecoderConstraints()
    {
        mDecoder.setOption(com.obvivia.coders.Coder.cNOCONSTRAIN);
    }
    /**
     * Automatic encoding and decoding use the same cAUTOMATIC_ENCDEC flag but toggle it on the
     * encoder and the decoder separately.
     */
    public void enableAutomaticEncoding()
    {
        mEncoder.setOption(com.obvivia.coders.Coder.cAUTOMATIC_ENCDEC);
    }
    public void disableAutomaticEncoding()
    {
        mEncoder.clearOption(com.obvivia.coders.Coder.cAUTOMATIC_ENCDEC);
    }
    /**
     * A query passed straight to the decoder; it changes no option.
     */
    public boolean isPDUDetectionAvailable()
    {
        return mDecoder.isPDUDetectionAvailable();
    }
    public void enableAutomaticDecoding()
    {
        mDecoder.setOption(com.obvivia.coders.Coder.cAUTOMATIC_ENCDEC);
    }
    public void disableAutomaticDecoding()
    {
        mDecoder.clearOption(com.obvivia.coders.Coder.cAUTOMATIC_ENCDEC);
    }
    /**
     * Works in reverse like the constraint methods: disabling deferred decoding sets
     * cIGNORE_DEFER_DECODING and enabling clears it.
     */
    public void disableDeferredDecoding()
    {
        mDecoder.setOption(com.obvivia.coders.Coder.cIGNORE_DEFER_DECODING);
    }
    public void enableDeferredDecoding()
    {
        mDecoder.clearOption(com.obvivia.coders.Coder.cIGNORE_DEFER_DECODING);
    }
    /**
     * Contained-value handling shares cENCDEC_CONTAINED_VALUE between the two sides, with separate
     * methods for the encoder and the decoder.
     */
    public void enableContainedValueEncoding()
    {
        mEncoder.setOption(com.obvivia.coders.Coder.cENCDEC_CONTAINED_VALUE);
    }
    public void disableContainedValueEncoding()
    {
        mEncoder.clearOption(com.obvivia.coders.Coder.cENCDEC_CONTAINED_VALUE);
    }
    public void enableContainedValueDecoding()
    {
        mDecoder.setOption(com.obvivia.coders.Coder.cENCDEC_CONTAINED_VALUE);
    }
    /**
     * Always throws, whatever keepEncodedValue is; the no-argument overload is the one that sets
     * the flag.
     */
    public void enableContainedValueDecoding(boolean keepEncodedValue)
    {
        throw new java.lang.UnsupportedOperationException("Not implemented yet");
    }
    public void disableContainedValueDecoding()
    {
        mDecoder.clearOption(com.obvivia.coders.Coder.cENCDEC_CONTAINED_VALUE);
    }
    /**
     * Relaxed and strict decoding are independent flags, so enabling one does not clear the other.
     */
    public void enableRelaxedDecoding()
    {
        mDecoder.setOption(com.obvivia.coders.Coder.cRELAX);
    }
    public void disableRelaxedDecoding()
    {
        mDecoder.clearOption(com.obvivia.coders.Coder.cRELAX);
    }
    public void enableStrictDecoding()
    {
        mDecoder.setOption(com.obvivia.coders.Coder.cSTRICT_CODING);
    }
    public void disableStrictDecoding()
    {
        mDecoder.clearOption(com.obvivia.coders.Coder.cSTRICT_CODING);
    }
    /**
     * This method and the option methods below throw UnsupportedOperationException naming the
     * runtime class, so a DERCoder gives "This option is not supported by the DERCoder"; a
     * subclass that offers an option overrides the matching method.
     */
    public void enableXERCoderInterface()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void disableXERCoderInterface()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void enableCompact()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void disableCompact()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void includeXMLDeclaration()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void excludeXMLDeclaration()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void useDefiniteLengthEncoding()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void useIndefiniteLengthEncoding()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    /**
     * Throws here even though it is only a query; DERCoder overrides it to return true.
     */
    public boolean usingDefiniteLengthEncoding()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    /**
     * The compatibility options use a slightly different message but otherwise behave the same
     * way.
     */
    public void enableTruncatedZeroSecondsInGeneralizedTime()
    {
        throw new java.lang.UnsupportedOperationException("This compatibility option is not supported by the " + getClass().getSimpleName());
    }
    public void disableTruncatedZeroSecondsInGeneralizedTime()
    {
        throw new java.lang.UnsupportedOperationException("This compatibility option is not supported by the " + getClass().getSimpleName());
    }
    public void enableTruncatedZeroSecondsInUTCTime()
    {
        throw new java.lang.UnsupportedOperationException("This compatibility option is not supported by the " + getClass().getSimpleName());
    }
    public void disableTruncatedZeroSecondsInUTCTime()
    {
        throw new java.lang.UnsupportedOperationException("This compatibility option is not supported by the " + getClass().getSimpleName());
    }
    public void enableOldPERExtendedRestrictedKMCString()
    {
        throw new java.lang.UnsupportedOperationException("This compatibility option is not supported by the " + getClass().getSimpleName());
    }
    public void disableOldPERExtendedRestrictedKMCString()
    {
        throw new java.lang.UnsupportedOperationException("This compatibility option is not supported by the " + getClass().getSimpleName());
    }
    public void enablePERIntervalFraction_1_999()
    {
        throw new java.lang.UnsupportedOperationException("This compatibility option is not supported by the " + getClass().getSimpleName());
    }
    public void disablePERIntervalFraction_1_999()
    {
        throw new java.lang.UnsupportedOperationException("This compatibility option is not supported by the " + getClass().getSimpleName());
    }
    public void disableEncodingOfAbsentComponents()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void enableEncodingOfAbsentComponents()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void disableEncodinOfImpliedValues()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void enableEncodingOfImpliedValues()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public void setIndentWidth(int width)
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    public int getIndentWidth()
    {
        throw new java.lang.UnsupportedOperationException("This option is not supported by the " + getClass().getSimpleName());
    }
    /**
     * Prefers the encoder's project and falls back to the decoder only when the encoder is null,
     * returning null when both are null.
     */
    ASN1Project getProject()
    {
        com.obvivia.coders.Coder c = (mEncoder != null) ? mEncoder : mDecoder;
        return(c != null) ? c.getProject() : null;
    }
    /**
     * Uses the same encoder-first fallback as getProject, so the text normally comes from the
     * encoder object.
     */
    public String toString()
    {
        com.obvivia.coders.Coder c = (mEncoder != null) ? mEncoder : mDecoder;
        return(c != null) ? c.toString() : null;
    }
    /**
     * Delegates to the encoder, so it reflects encoder state only.
     */
    public int getNumberOfPaddingBits()
    {
        return mEncoder.getNumberOfPaddingBits();
    }
    public int getEncoderOptions()
    {
        return mEncoder.getOptions();
    }
    public int getDecoderOptions()
    {
        return mDecoder.getOptions();
    }
    /**
     * Hands the whole option value to the encoder in one call, unlike the single-flag setOption
     * and clearOption used by the enable and disable methods.
     */
    public void setEncoderOptions(int options)
    {
        mEncoder.setOptions(options);
    }
    public void setDecoderOptions(int options)
    {
        mDecoder.setOptions(options);
    }
}

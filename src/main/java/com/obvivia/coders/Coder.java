package com.obvivia.coders;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.ContentHandler;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.validator.ConstraintChecker;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The Coder class provides methods for encoding and decoding data.
 * It is an abstract class that is extended by relevant classes specific for
 * concrete coding rules.
 **/
public abstract class Coder {
    static enum SkippingMode {
        CONTINUE,
        FIELD,
        PDU
    }

    protected int mVariant = 0;
    protected int mOptions = 0;
    protected int mCompatibility = 0;
    protected ASN1Project mProject = null;
    protected ConstraintChecker mConstraintChecker = null;
    protected Tracer mTracer = null;
    protected int mOperation;
    protected int mNestingLevel = 0;

    /**
     * Maximum nesting level in data element.
     */
    protected static final int cMAX_NESTING_LEVEL = 64;

    protected ByteBufferInputStream  in_helper = null;
    protected ByteBufferOutputStream out_helper = null;

    protected ContentHandler  content_handler = null;

    protected SkippingMode skipping_mode = SkippingMode.CONTINUE;
    protected int          value_marker = 0;
    protected int          value_nesting = 0;

    /* coder options */
    /**
     * The cDEBUG option is used for generating trace when encoding or
     * decoding data.
     **/
    public static final int cDEBUG = 0x01;

    /**
     * The cDEBUG_ERRS option is used for generating trace with errors
     * that occurred during encoding and decoding.
     **/
    public static final int cDEBUG_ERRS = 0x02;

    /**
     * The cNOCONSTRAIN option is used for disabling constraint checking
     * during encoding and decoding. If not set, constraint checking will
     * occur on both encode and decode.
     **/
    public static final int cNOCONSTRAIN = 0x04;

    /**
     * The cAUTOMATIC_ENCDEC option.
     **/
    public static final int cAUTOMATIC_ENCDEC = 0x08;

    /**
     * The cIGNORE_DEFER_DECODING option.
     **/
    public static final int cIGNORE_DEFER_DECODING = 0x10;

    /**
     * The cENCDEC_CONTAINED_VALUE option.
     **/
    public static final int cENCDEC_CONTAINED_VALUE = 0x20;

    /**
     * The cRELAX option allows for more relaxed decoding rules to be applied.
     */
    public static final int cRELAX = 0x40;

    /**
     * The cSTRICT_CODING option requires additional constraint
     * checks to be performed when decoding or encoding unknown extensions.
     **/
    public static final int cSTRICT_CODING = 0x80;

    /**
     * The cCOMPACT is used for XER encoding to generate compact output. If
     * this option is omitted, the encoding is done in the canonical form.
     **/
    public static final int cCOMPACT = 0x80;

    /**
     * The cNO_XML_DECLARATION option is used for XER encoding to generate an XML
     * document without the XML declaration at the beginning.
     **/
    public static final int cNO_XML_DECLARATION = 0x100;

    /**
     * For decoders only, the presence of this option causes detailed exceptions
     * to be thrown when a decode error is encountered.  See
     * {@link DecoderException#getContextTrace()}.
     **/
    public static final int cRICH_DECODER_EXCEPTIONS = 0x200;

    /**
     * The cXER_CODER_INTERFACE option is only used for special decoding support.
     **/
    public static final int cXER_CODER_INTERFACE = 0x400;

    /**
     * The cPOSITIONS option includes source information in the exception location for diagnosing
     * coding errors.  It is only used as an exception handling option;  it does not affect
     * the content of the encoded data.
     **/
    public static final int cPOSITIONS = 0x800;

    /**
     * The cJSON_ENCODE_ABSENT_COMPONENTS option is used for JSON encoding to output all
     * fields of a type regardless if the field has been set to missing or is empty.
     */
    public static final int cJSON_ENCODE_ABSENT_COMPONENTS = 0x1000;

    /**
     * The cJSON_ENCODE_IMPLIED_VALUES option is used for JSON encoding to output field values which are
     * equivalent to the value of 'default' or 'implicit value' definitions.
     */
    public static final int cJSON_ENCODE_IMPLIED_VALUES = 0x2000;

    /*
     * The cJSON_ENCODE_CONTAINED_VALUES_AS_TEXT option is used for JSON encoding.
     */
    public static final int cJSON_ENCODE_CONTAINED_VALUES_AS_TEXT = 0x4000;

    protected static final int cVALID_OPTIONS = (cDEBUG | cDEBUG_ERRS | cNOCONSTRAIN |
            cAUTOMATIC_ENCDEC | cIGNORE_DEFER_DECODING |
            cENCDEC_CONTAINED_VALUE | cRELAX | cSTRICT_CODING |
            cRICH_DECODER_EXCEPTIONS | cXER_CODER_INTERFACE | cPOSITIONS);

    protected static final int cUNKNOWN = 0;
    protected static final int cENCODE = 1;
    protected static final int cDECODE = 2;
    protected static final int cPARTIAL_DECODE = 3;

    protected AbstractData mScope;

    protected Coder() {
        this((ASN1Project) null);
    }

    protected Coder(ASN1Project aProject) {
        setProject(aProject);
        setVariant(defaultVariant());
        setOptions(defaultOptions());
        setCompatibility(defaultCompatibility());
        mOperation = cUNKNOWN;
    }

    protected Coder(ASN1Project aProject, int aVariant, int aOptions, int aCompatibility) {
        setProject(aProject);
        setVariant(aVariant);
        setOptions(aOptions);
        setCompatibility(aCompatibility);
        mOperation = cUNKNOWN;
    }

    protected Coder(Coder aCoder) {
        mProject = aCoder.mProject;
        setOptions(aCoder.getOptions());
        setCompatibility(aCoder.getCompatibility());
        setVariant(defaultVariant());
        mOperation = aCoder.mOperation;
        mNestingLevel = aCoder.mNestingLevel;
    }

    public final ConstraintChecker getConstraintChecker() {
        if (mConstraintChecker == null) {
            mConstraintChecker = new ConstraintChecker(this);
        }
        return mConstraintChecker;
    }

    public final boolean encValidate(AbstractData aData) throws EncoderException {
        try {
            return aData.validate();
        } catch (ValidateFailedException vfe) {
            String ctx_msg = ValidateFailedException.constructContext(
                    aData.getTypeName(),
                    null, -1);
            vfe.appendToContextTrace(ctx_msg);
            throw EncoderException.wrapException(new EncoderException(vfe));
        } catch (Exception e) {
            throw EncoderException.wrapException(new EncoderException(ExceptionDescriptor._other_error, null,
                    e.toString() + ", when checking constraints"), e);
        }
    }

    /**
     * Validate a single value.
     *
     * @param aData the data value to validate
     * @throws DecoderException if the validation failed
     */
    public final boolean decValidate(AbstractData aData) throws DecoderException {
        try {
            return aData.validate();
        } catch (ValidateFailedException vfe) {
            String ctx_msg = ValidateFailedException.constructContext(
                    aData.getTypeName(),
                    null, -1);
            vfe.appendToContextTrace(ctx_msg);
            throw DecoderException.wrapException(new DecoderException(vfe));
        } catch (Exception e) {
            throw DecoderException.wrapException(new DecoderException(ExceptionDescriptor._other_error, null,
                    e.toString() + ", when checking constraints"), e);
        }
    }

    public int setVariant(int aVariant) {
        if (validVariant(aVariant)) {
            mVariant = aVariant;
        } else {
            mVariant = defaultVariant();
        }
        return mVariant;
    }

    public int getVariant() {
        return mVariant;
    }

    public int setOptions(int aOptions) {
        mOptions = aOptions & validOptions();
        return mOptions;
    }

    public boolean setOption(int aFlag) {
        int temp_options;

        temp_options = aFlag & validOptions();
        mOptions |= temp_options;

        return (temp_options != 0);
    }

    /**
     * Returns the set of currently active option flags for this coder as a bitfield.
     *
     * @return an int value of this coder's bitfield of currently active option flags.
     */
    public int getOptions() {
        return mOptions;
    }

    public boolean getOption(int aFlag) {
        return ((mOptions & aFlag) != 0);
    }

    public int clearOptions(int aFlag) {
        int temp_options;

        temp_options = aFlag & validOptions();
        mOptions &= ~aFlag;

        return temp_options;
    }

    public boolean clearOption(int aFlag) {
        int temp_options;

        temp_options = aFlag & validOptions();
        mOptions &= ~aFlag;

        return (temp_options != 0);
    }

    public int setCompatibility(int aOptions) {
        int temp_options = aOptions & validCompatibilityOptions();
        mCompatibility |= temp_options;
        return mCompatibility;
    }

    public int getCompatibility() {
        return mCompatibility;
    }

    public boolean getCompatibility(int aFlag) {
        return ((mCompatibility & aFlag) != 0);
    }

    public int clearCompatibility(int aFlag) {
        int temp_options;

        temp_options = aFlag & validCompatibilityOptions();
        mCompatibility &= ~aFlag;
        return temp_options;
    }

    protected void setProject(ASN1Project aProject) {
        mProject = aProject;
    }

    public ASN1Project getProject() {
        return mProject;
    }

    protected final void beginEncoding() {
        mOperation = cENCODE;
        mNestingLevel = 0;
    }

    protected final void endEncoding() {
    }

    protected final void beginDecoding() {
        mOperation = cDECODE;
        mNestingLevel = 0;
        skipping_mode = SkippingMode.CONTINUE;
    }

    protected final void endDecoding() {
    }

    public boolean encoding() {
        return mOperation == cENCODE;
    }

    public boolean decoding() {
        return mOperation == cDECODE;
    }

    public final boolean constraintsEnabled() {
        return !getOption(cNOCONSTRAIN);
    }

    public final boolean tracingEnabled() {
        return getOption(cDEBUG);
    }

    /**
     * Returns whether this coder is able to detect the PDU type of the
     * encoded data by itself. The base coder cannot.
     *
     * @return false
     */
    public boolean isPDUDetectionAvailable() {
        return false;
    }

    // methods to be overriden by derived classes

    protected int validOptions() {
        return getValidOptions();
    }

    protected int validCompatibilityOptions() {
        return 0;
    }

    protected boolean validVariant(int aVariant) {
        return true;   // every variant is accepted by default
    }

    protected int defaultVariant() {
        return 0;
    }

    protected int defaultOptions() {
        return 0;
    }

    protected int defaultCompatibility() {
        return 0;
    }

    /**
     * Gets the set of coder options which are valid for a coder instance.
     *
     * @return an int value representing the valid options of a coder instance.
     */
    public static int getValidOptions() {
        return (cVALID_OPTIONS);
    }

    /**
     * Gets the number of padding bits which have been added.
     *
     * @return the number of padding bits, which is always 0 for this coder.
     */
    public int getNumberOfPaddingBits() {
        return 0;
    }

    // encoding

    protected ByteBufferInputStream makeHelperInput(ByteBuffer buffer) {
        if (in_helper == null) {
            in_helper = new ByteBufferInputStream();
        }
        return in_helper.open(buffer);
    }

    protected ByteBufferOutputStream makeHelperOutput(ByteBuffer buffer) {
        if (out_helper == null) {
            out_helper = new ByteBufferOutputStream();
        }
        return out_helper.open(buffer);
    }


    /**
     * Encode the data into the output stream.
     *
     * @param data          - the AbstractData instance to be encoded
     * @param output_stream - the java.io.OutputStream into which to encode
     * @return OutputStream - the output stream containing the encoded data
     * @throws EncoderException encode failed
     */
    public abstract OutputStream encode(AbstractData data, OutputStream output_stream)
            throws EncoderException;
    /**
     * Encode the data into the ByteBuffer.
     *
     * @param aData       - the AbstractData instance to be encoded
     * @param aByteBuffer - the java.nio.ByteBuffer into which to encode
     * @return ByteBuffer - the java.nio.ByteBuffer containing the encoded data
     * @throws EncoderException encode failed
     */
    public ByteBuffer encode(AbstractData aData, ByteBuffer aByteBuffer)
            throws EncoderException {
        try (ByteBufferOutputStream bbos = makeHelperOutput(aByteBuffer)) {
            encode(aData, bbos);
            return bbos.byteBuffer();
        }
    }

    /**
     * Encode the data into a new ByteBuffer.
     *
     * @param aData       - the AbstractData instance to be encoded
     * @return ByteBuffer - the java.nio.ByteBuffer containing the encoded data
     * @throws EncoderException encode failed
     */
    public ByteBuffer encode(AbstractData aData)
            throws EncoderException {
        try (ByteBufferOutputStream bbos = makeHelperOutput(null)) {
            encode(aData, bbos);
            return bbos.byteBuffer();
        }
    }

    // decoding

    /**
     * Decode the input stream into a new target PDU(Presentation Data Value) class.
     *
     * @param is           the input stream
     * @param new_instance an instance of the class to use as the new instance
     * @return new AbstractData instance of the specified class
     * @throws DecoderException decode failed
     */
    public abstract AbstractData decode(InputStream is, AbstractData new_instance)
            throws DecoderException;

    /**
     * Decode the ByteBuffer into a new target PDU(Presentation Data Value) class.
     *
     * @param buffer       - the buffer containing the encoded PDV(Presentation Data Value)
     * @param new_instance an instance of the class to use as the new instance
     * @return new AbstractData instance of the specified class
     * @throws DecoderException decode failed
     */
    public AbstractData decode(ByteBuffer buffer, AbstractData new_instance)
            throws DecoderException {
        try (ByteBufferInputStream bbis = makeHelperInput(buffer)) {
            return decode(bbis, new_instance);
        }
    }

    public abstract void decodePartial(InputStream is, ContentHandler handler)
            throws DecoderException;

    public void decodePartial(ByteBuffer buffer, ContentHandler handler)
            throws DecoderException {
        try (ByteBufferInputStream bbis = makeHelperInput(buffer)) {
            decodePartial(bbis, handler);
        }
    }

    /**
     * Returns whether the cRELAX option is currently enabled.
     *
     * @return true if the Coder's 'cRELAX' option is enabled.  False otherwise.
     **/
    public final boolean relaxedDecodingEnabled() {
        return ((mOptions & cRELAX) != 0); /* bit is enabled */
    }

    /**
     * Returns whether the cSTRICT_CODING option is currently enabled.
     *
     * @return true if the Coder's 'cSTRICT_CODING' option is enabled.  False otherwise.
     **/
    public final boolean isStrictCodingEnabled() {
        return ((mOptions & cSTRICT_CODING) != 0); /* bit is enabled */
    }

    /**
     * Utility method.  The 'aData' param is assumed to be the decode step's target.
     **/
    protected DecoderException toDecoderException(Exception e, AbstractData aData) {

        DecoderException de = DecoderException.wrapException(e);
        de.appendFieldContext(null, aData.getTypeName());
        return de;
    }

    /**
     * Utility method.  The 'aData' param is assumed to be the decode step's target.
     **/
    protected DecoderException toDecoderException(ExceptionDescriptor aDesc, String aTag, String aExtraMsg, AbstractData aData) {

        DecoderException de = new DecoderException(aDesc, aTag, aExtraMsg);
        return toDecoderException(de, aData);
    }

    /**
     * Returns whether the cXER_CODER_INTERFACE option is currently enabled.
     *
     * @return a boolean value representing the status of the cXER_CODER_INTERFACE flag.
     */
    protected boolean isXERCoderInterfaceEnabled() {
        return ((mOptions & cXER_CODER_INTERFACE) != 0);   /* bit is enabled */
    }

    public AbstractData setScope(AbstractData aScope) {
        AbstractData temp_scope = mScope;
        mScope = aScope;

        return temp_scope;
    }

    public AbstractData getScope() {
        return mScope;
    }

    public Tracer getTracer() {
        return (mTracer == null ? getDefaultTracer() : mTracer);
    }

    protected abstract Tracer getDefaultTracer();

    public void setTracer(Tracer aTracer) {
        mTracer = aTracer;
    }

    protected ByteBufferInputStream getInputStream(ByteBuffer bb) {
        return makeHelperInput(bb);
    }

    public ContentHandler getContentHandler() {
        return content_handler;
    }

    public void beginInfo(ContentHandler.Response res, int mNstd,
                          int aArgCount) {
        switch (res) {
            case CONTINUE:
                skipping_mode = SkippingMode.CONTINUE;
                break;
            case SKIP:
                value_nesting = aArgCount;
                value_marker = mNstd;
                skipping_mode = SkippingMode.FIELD;
                break;
            case ABORT:
                throw PartialDecodeAbortException.instance;
        }
    }

    public void endInfo(ContentHandler.Response res) {
        switch (res) {
            case CONTINUE:
                skipping_mode = SkippingMode.CONTINUE;
                break;
            case SKIP:
                skipping_mode = SkippingMode.PDU;
                break;
            case ABORT:
                throw PartialDecodeAbortException.instance;
        }
    }

    public void beginData(ContentHandler.Response res, int mNstd,
                          int aArgCount) {
        switch (res) {
            case CONTINUE:
                skipping_mode = SkippingMode.CONTINUE;
                break;
            case SKIP:
                value_nesting = aArgCount;
                value_marker = mNstd;
                skipping_mode = SkippingMode.FIELD;
                break;
            case ABORT:
                throw PartialDecodeAbortException.instance;
        }
    }

    public void endData(ContentHandler.Response res) {
        switch (res) {
            case CONTINUE:
                skipping_mode = SkippingMode.CONTINUE;
                break;
            case SKIP:
                skipping_mode = SkippingMode.PDU;
                break;
            case ABORT:
                throw PartialDecodeAbortException.instance;
        }
    }

    public boolean isSkipping() {
        return skipping_mode != SkippingMode.CONTINUE;
    }

    public void resetSkipping(int mNstd, int aArgCount) {
        if ((skipping_mode == SkippingMode.FIELD) && (value_nesting == aArgCount) && (value_marker == mNstd))
            skipping_mode = SkippingMode.CONTINUE;
    }

    public void initSkipping() {
        skipping_mode = SkippingMode.CONTINUE;
    }

    public void copySkipping(Coder aCoder) {
        skipping_mode = aCoder.skipping_mode;
        value_marker = aCoder.value_marker;
        value_nesting = aCoder.value_nesting;
    }

    public void reportNOENCODE(String aMsg)
            throws EncoderException {
        throw new EncoderException(ExceptionDescriptor._noencode,
                null, aMsg);
    }

    public void reportNODECODE(String aMsg)
            throws DecoderException {
        throw new DecoderException(ExceptionDescriptor._nodecode,
                null, aMsg);
    }

}

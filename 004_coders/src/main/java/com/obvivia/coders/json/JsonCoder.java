package com.obvivia.coders.json;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.ASN1Type;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.AbstractOpenType;
import com.obvivia.asn1.BMPString;
import com.obvivia.asn1.BOOLEAN;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.Choice;
import com.obvivia.asn1.ContainingBitString;
import com.obvivia.asn1.ContainingOctetString;
import com.obvivia.asn1.DecimalReal;
import com.obvivia.asn1.DecodeFailedException;
import com.obvivia.asn1.DeferredComponent;
import com.obvivia.asn1.EmbeddedPDV;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.asn1.EncodingRules;
import com.obvivia.asn1.Enumerated;
import com.obvivia.asn1.External;
import com.obvivia.asn1.GeneralString;
import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.GraphicString;
import com.obvivia.asn1.HugeBMPString;
import com.obvivia.asn1.HugeBitString;
import com.obvivia.asn1.HugeContainingBitString;
import com.obvivia.asn1.HugeContainingOctetString;
import com.obvivia.asn1.HugeDeferredComponent;
import com.obvivia.asn1.HugeInteger;
import com.obvivia.asn1.HugeOctetString;
import com.obvivia.asn1.HugeOpenType;
import com.obvivia.asn1.HugeRelaySafeChoice;
import com.obvivia.asn1.HugeRelaySafeSequence;
import com.obvivia.asn1.HugeRelaySafeSet;
import com.obvivia.asn1.HugeSequenceOf;
import com.obvivia.asn1.HugeSetOf;
import com.obvivia.asn1.HugeString;
import com.obvivia.asn1.HugeUTF8String16;
import com.obvivia.asn1.IA5String;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.InstanceOf;
import com.obvivia.asn1.MixedReal;
import com.obvivia.asn1.Null;
import com.obvivia.asn1.NumericString;
import com.obvivia.asn1.ObjectDescriptor;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.ObjectIdentifierIri;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.asn1.PrintableString;
import com.obvivia.asn1.Real;
import com.obvivia.asn1.RelativeObjectIdentifier;
import com.obvivia.asn1.RelativeObjectIdentifierIri;
import com.obvivia.asn1.RelaySafeChoice;
import com.obvivia.asn1.RelaySafeSequence;
import com.obvivia.asn1.RelaySafeSet;
import com.obvivia.asn1.Sequence;
import com.obvivia.asn1.SequenceOf;
import com.obvivia.asn1.Set;
import com.obvivia.asn1.SetOf;
import com.obvivia.asn1.TeletexString;
import com.obvivia.asn1.UTCTime;
import com.obvivia.asn1.UTF8String;
import com.obvivia.asn1.UTF8String16;
import com.obvivia.asn1.UTF8String32;
import com.obvivia.asn1.UniversalString;
import com.obvivia.asn1.UnrestrCharacterString;
import com.obvivia.asn1.VideotexString;
import com.obvivia.asn1.VisibleString;
import com.obvivia.asn1.XRelaySafeEnumerated;
import com.obvivia.coders.BitInput;
import com.obvivia.coders.BitOutput;
import com.obvivia.coders.Coder;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.Resolver;
import com.obvivia.coders.TraceEvent;
import com.obvivia.coders.Tracer;
import com.obvivia.metadata.EncodedByJSON;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.BadOidFormatException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.HexTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class JsonCoder extends Coder
{
    /**
     * Instantiates a JSON Coder.
     */
    public JsonCoder()
    {
    }

    /**
     * Instantiates a JSON Coder.
     * @param project An <code>ASN1Project</code> instance to be attached to the
     * coder.
     */
    public JsonCoder(ASN1Project project)
    {
        super(project);
    }

    /**
     * Instantiates a JSON coder that uses the project of an already
     * instantiated coder.
     *
     * @param srcCoder The source Coder instance used to instantiate this one.
     *
     */
    public JsonCoder(Coder srcCoder)
    {
        // Only srcCoder's project is passed on to this coder.
        super(srcCoder.getProject());
    }

    //----------------------------
    // Static coder configuration
    //----------------------------

    /**
     * A basic JSON variant.
     */
    public static final int BASIC_JSON = 40;

    /**
     * The default JSON variant is the basic variant.
     * @hidden
     */
    protected static final int DEFAULT_VARIANT = BASIC_JSON;

    protected boolean validVariant(int variant)
    {
        return isValidVariant(variant);
    }

    protected int defaultVariant()
    {
        return getDefaultVariant();
    }

    /**
     * Adds the bits tested by isCompact and the four encoding and wrapping accessors to the base
     * options, so they can be set on this coder.
     */
    protected int validOptions()
    {
        return getValidOptions() | 0x80 | 0x2000 |
                0x4000 | 0x8000 |
                0x10000;
    }

    public static boolean isValidVariant(int variant)
    {
        // BASIC_JSON is the only valid variant.
        return (variant == BASIC_JSON) ? true : false;
    }

    /**
     * Determines if value encoding symbols shall be as compact as possible (no
     * formatting is added)
     *
     * @return true if the option is set, else false.
     */
    final public boolean isCompact()
    {
        return (mOptions & 0x80) != 0;
    }

    /**
     * Determines if absent components shall be encoded.
     *
     * @return true if the option is set, else false.
     */
    public boolean isEncodingOfAbsentComponentsEnabled() {
        return (mOptions & 0x2000) != 0;
    }

    /**
     * Determines if implied components values shall be encoded .
     *
     * @return true if the option is set, else false.
     */
    public boolean isEncodingOfImpliedValuesEnabled() {
        return (mOptions & 0x4000) != 0;
    }

    /**
     * Determines if the values shall be wrapped in the encoded value.
     *
     * @return true if the option is set, else false.
     */
    public boolean isPduWrappingEnabled() {
        return (mOptions & 0x8000) != 0;
    }

    /**
     * Determines if contained values shall be wrapped in the encoded value.
     *
     * @return true if the option is set, else false.
     */
     public boolean isContainedValuesWrappingEnabled() {
        return (mOptions & 0x10000) != 0;
     }

    // ----------------------------
    // Coder configuration
    // ----------------------------

    protected int mIndentWidth = 2; // default indentation in number of spaces

    /**
     * Gets the generated code's indentation.
     *
     * @return The generated code's indentation.
     */
    public int getIndentWidth() {
        return mIndentWidth;
    }

    /**
     * Sets the generated code's indentation.
     */
    public void setIndentWidth(int indentWidth) {
        mIndentWidth = indentWidth;
    }

    /**
     * Static, so the setting is shared by every JsonCoder.
     */
    static int cDefaultVariant = DEFAULT_VARIANT;

    /**
     * Gets the default JSON variant.
     * @return The default JSON variant.
     */
    public static int getDefaultVariant()
    {
        return cDefaultVariant;
    }

    /**
     * Sets the default JSON variant.
     * @param variant a JSON variant.
     * @return the new default JSON variant.
     */
    public static int setDefaultVariant(int variant)
    {
        // An invalid variant resets the default to BASIC_JSON instead of keeping the previous one.
        // The returned value shows which variant took effect.
        if (isValidVariant(variant))
        {
            cDefaultVariant = variant;
        }
        else
        {
            cDefaultVariant = DEFAULT_VARIANT;
        }

        return cDefaultVariant;
    }

    //------------------
    // Identification
    //------------------

    /**
     * The encoding rules ID. It is a unique array of bytes associated
     * to this encoding rules.
     */
    public static final byte[] JSON_CODER_ID = {0x51, 0x07, 0x00};

    /**
     * The JSON Encoding Rules Coder name.
     */
    public static final String JSON_CODER = "JSON Encoding Rules (JSON) Coder";

    /**
     * Gets the encoding rules name.
     * @return the encoding rules name.
     */
    @Override
    public String toString()
    {
        return JSON_CODER;
    }

    public byte[] getEncodingRulesID()
    {
        return JSON_CODER_ID;
    }

    /**
     * Types whose module is named "builtin", in any case, get the key "_". The decoder looks for
     * the same key, so both sides must keep this rule.
     */
    private String getWrappedName(TypeInfo ti) {
        return ti.getASN1ModuleName().equalsIgnoreCase("builtin")
                ? "_"
                : ti.getASN1TypeName();
    }

    @Override
    public EncodingRules getEncodingRules()
    {
        return EncodedByJSON.rules;
    }

    // ----------------------------
    // Encoder interface
    // ----------------------------

    /**
     * Encodes the abstract data in the output stream.
     *
     * @param val Abstract data representing the ASN.1 value to encode.
     * @param out A <code>BitOutput<code> instance where the encoded
     * data should be written.
     * @param ti The type information associated to the value to encode.
     *
     * @throws EncoderException if something went wrong.
     */
    public void encode(AbstractData val, BitOutput out, TypeInfo ti)
        throws EncodeFailedException
    {
        encode(val, (OutputStream)out, ti);
    }

    /**
     * Encodes the abstract data in the output stream.
     *
     * @param val Abstract data representing the ASN.1 value to encode.
     * @param out An <code>OutputStream</code> instance where the encoded
     * data should be written.
     * @param ti The type information associated to the value to encode.
     *
     * @throws EncoderException if something went wrong.
     */
    public void encode(AbstractData val, OutputStream out, TypeInfo ti)
        throws EncodeFailedException
    {
        try
        {
            beginEncoding();

            AbstractData pdu = val;

            // The null check is inside the try, so endEncoding still runs when the argument is
            // rejected.
            if (val == null)
            {
                throw new EncoderException(
                        ExceptionDescriptor._bad_argument, null);
            }

            doEncode(pdu, out, ti, true);
        }
        finally
        {
            endEncoding();
        }
    }


    /**
     * Decodes the value represented by the given array of bytes.
     *
     * @param bin A <code>BitInput</code> instance which has the bits to be
     * decoded into binary data.
     *
     * @param ti The type information associated the the decoded value.
     *
     * @return The decoded value, represented as an abstract data object or
     * an open structure, since the type information is given by parameter.
     *
     * @throws DecodeFailedException if something went wrong.
     */
    public AbstractData decode (BitInput bin, TypeInfo ti)
            throws DecodeFailedException
    {
        try
        {
            // Empty input is rejected here. The InputStream overload it calls does not make this
            // check itself.
            if (bin.available() == 0)
            {
                throw new DecoderException(
                        ExceptionDescriptor._zero_length_ContentsConst, null);
            }
        }
        catch (IOException e)
        {
            throw DecoderException.wrapException(e);
        }

        return decode((InputStream)bin, ti);
    }

    /**
     * Tries to decode the contents of a stream into an abstract data object.
     *
     * @param ins An <code>InputStream</code> instance which contains the
     * binary data associated to the value to decode.
     *
     * @return The decoded value, represented as an abstract data object or
     * an open structure, since the type information is given by parameter.
     *
     * @throws DecoderException If the contents of the byte stream are
     * malformed or incompatible to the abstract data type.
     */

    public AbstractData decode (InputStream ins, TypeInfo ti)
            throws DecodeFailedException
    {
        AbstractData val = null;

        // Unlike decode(InputStream, ASN1Type), a null ti here is rejected instead of falling back
        // to the project's PDU decoder.
        if ((ins == null) || (ti == null))
        {
            throw new DecoderException(ExceptionDescriptor._bad_argument,
                    null);
        }

        try
        {
            beginDecoding();

            val = doDecode(ins, ti, null);
        }
        catch (Exception x)
        {
            throw DecoderException.wrapException(x);
        }
        finally
        {
            endDecoding();
        }

        return val;
    }

    // --------------------------
    // Trace management
    // --------------------------

    protected int traceLimit()
    {
        return mTracer.getTruncationLimit();
    }

    /**
     * Only rigorous types are checked. The result of attach maps as follows: null or no project
     * gives _uae, the project itself gives no error, this coder gives _expired, and any other
     * object gives _uae1.
     */
    private ExceptionDescriptor initPDUInfo(TypeInfo info)
    {
        ExceptionDescriptor ed = null;

        if (info.isRigorous())
        {
            Object encdecobj = null;

            if (mProject != null)
            {
                encdecobj = mProject.attach(this);
            }

            if (encdecobj == null)
            {
                ed = ExceptionDescriptor._uae;
            }
            else if (encdecobj == mProject)
            {
                ed = null;
            }
            else if (encdecobj == this)
            {
                ed = ExceptionDescriptor._expired;
            }
            else
            {
                ed = ExceptionDescriptor._uae1;
            }
        }

        return ed;
    }

    /**
     * Opens the tracer. Should be called at the beginning of the encoding /
     * decoding process.
     */
    protected void openTracer()
    {
        if (mTracer == null)
        {
            mTracer = getDefaultTracer();
        }

        mTracer.open();
    }

    /**
     * Closes the tracer. Should be called at the end of the encoding /
     * decoding process.
     */
    protected void closeTracer()
    {
        if (mTracer != null)
        {
            mTracer.close();
        }
    }

    protected Tracer getDefaultTracer()
    {
        return new JsonTracer();
    }

    private void traceBeginItem(
            AbstractData currentPdu, TypeInfo ti, FieldInfo fi, int index) {
        String builtinName =
                currentPdu.getBuiltinTypeInfo().getASN1TypeName();

        String asn1TypeName = ti.getASN1TypeName();

        // The type name is dropped when it only repeats the builtin name.
        if (asn1TypeName.equals(builtinName)) {
            asn1TypeName = null;
        }

        // The three cases are: no field and index -1 for the PDU, no field with an index for an
        // element of a list, and otherwise a named field.
        if (fi == null && index == -1)
        {
            trace(new JsonTraceBeginPDV(asn1TypeName, builtinName));
        }
        else if (fi == null)
        {
            trace(new JsonTraceElement(index, asn1TypeName, builtinName));
        }
        else
        {
            trace(new JsonTraceField(fi.getFieldName(), asn1TypeName,
                    builtinName));
        }
    }

    private void traceEndItem(AbstractData val, TypeInfo ti, FieldInfo fi,
            int index)
    {
        if (fi == null && index == -1)
        {
            trace(new JsonTraceEndPDV());
        }
        else
        {
            trace(new JsonTraceEndItem());
        }
    }

    final void traceJsonTokens(byte[] json)
    {
        trace(new JsonTraceContents(Debug.debugOctets(json, 0, json.length,
                        traceLimit())));

        try
        {
            String str = new String(json, "UTF-8");
            // Splitting on CRLF, CR or LF gives one trace event per line of formatted output. \r\n
            // is listed first so a CRLF pair does not yield an extra empty line.
            String strs[] = str.split("\r\n|\r|\n");
            int lim = traceLimit();
            String lstr = "contains JSON tokens: ";

            for (String s : strs)
            {
                // A limit of 0 or less disables truncation. With a limit of 10, a 25-character
                // line is traced as its first 10 characters followed by "...".
                if (lim > 0 && s.length() > lim)
                {
                    s = s.substring(0, lim) + "...";
                }

                StringBuilder sb = new StringBuilder();
                sb.append(escapeSpecialChars(s));

                // Only the first line carries the "contains JSON tokens" prefix.
                if (lstr != null)
                {
                    sb.insert(0, lstr);
                    lstr = null;
                }

                trace(new JsonTraceContents(sb.toString()));
            }
        }
        catch (UnsupportedEncodingException e)
        {
        }
    }

    /**
     * Characters below 0x1f and 0x7f are written as \x and two hex digits. For example "a\tb"
     * becomes "a\x09b". A string with none of them is returned as is, without building a copy.
     */
    private String escapeSpecialChars(String s)
    {
        StringBuilder sb = null;
        int poz = 0;
        int len = s.length();

        // skip common characters
        while (poz < len)
        {
            char c = s.charAt(poz);

            if (c < 0x1f || c == 0x7f)
            {
                break;
            }

            ++poz;
        }

        if (poz == len)
        {
            return s;
        }

        // Each escaped character grows from 1 to 4 characters, so half the length again is
        // reserved up front.
        sb = new StringBuilder(len + len / 2);
        sb.append(s.substring(0, poz));

        while (poz < len)
        {
            char c = s.charAt(poz);

            if (c < 0x1f || c == 0x7f)
            {
                sb.append("\\x");
                sb.append(HexTool.hexDigit((c >> 4) & 0xf));
                sb.append(HexTool.hexDigit(c & 0xf));
            }
            else
            {
                sb.append(c);
            }

            ++poz;
        }

        return sb.toString();
    }

    protected void trace(TraceEvent event)
    {
        mTracer.trace(event);
    }

    // --------------------------
    // Encoding methods
    // --------------------------

    protected void doEncode(AbstractData avalue, OutputStream out, TypeInfo ti,
            boolean contained) throws EncoderException
    {
        try
        {
            if (tracingEnabled())
            {
                openTracer();
            }

            // encode(val, out, ti) passes contained=true and follows the contained-values option.
            // encode(val, out) passes false and follows the PDU wrapping option.
            boolean wrapping = contained ? isContainedValuesWrappingEnabled() :
                isPduWrappingEnabled();

            JsonWriter jw = new JsonWriter(this, out);
            jw.setIndentWidth(mIndentWidth);
            // The type is checked before anything is written, so a rejected PDU leaves the output
            // stream untouched.
            ExceptionDescriptor descriptor = initPDUInfo(ti);

            if (descriptor != null)
            {
                throw new EncoderException(descriptor, null);
            }

            // With wrapping on, a value of type Foo comes out as {"Foo": ...}. The key for
            // builtin-module types is "_".
            if (wrapping)
            {
                jw.beginObject();
                jw.encodeKey(getWrappedName(ti));
            }

            // A null field and index -1 mark the top-level value. The trace uses this pair to emit
            // PDV begin and end events.
            encodeValue(avalue, jw, ti, null, -1);

            if (wrapping)
            {
                jw.endObject();
            }

            jw.flush();
        }
        catch (Exception x)
        {
            EncoderException ee = EncoderException.wrapException(x);

            if (tracingEnabled())
            {
                trace(new JsonTraceException(x));
            }

            throw ee;
        }
        finally
        {
            if (tracingEnabled())
            {
                closeTracer();
            }
        }
    }

    protected JsonPrimitive primitive(AbstractData avalue)
    {
        // The cast requires that the getPrimitive overload chosen for the value's class returns a
        // JsonPrimitive.
        return (JsonPrimitive)avalue.selectPrimitive(this);
    }

    public long encodeValue(AbstractData avalue, JsonWriter jw, TypeInfo ti,
            FieldInfo fi, int index) throws EncoderException
    {
        long encodedLength = 0;

        try
        {
            if (!ti.isUseableByJSON())
            {
                throw new EncoderException(
                        ExceptionDescriptor._rules_not_supp_err,
                        null, "JSON");
            }

            JsonPrimitive primitive = primitive(avalue);

            if (tracingEnabled())
            {
                traceBeginItem(avalue, ti, fi, index);
            }

            primitive.encode(this, avalue, ti, jw);

            if (tracingEnabled())
            {
                traceEndItem(avalue, ti, fi, index);
            }
        }
        catch (Exception x)
        {
            EncoderException ee = EncoderException.wrapException(x);
            ee.appendToContextTrace(EncoderException.constructContext(ti, fi,
                    index));

            throw ee;
        }

        return encodedLength;
    }

    // -----------------------------
    // JSON encoding utility methods
    // -----------------------------

    /**
     * Encodes the abstract data in the output stream, or in a new byte array
     * stream if no stream is given.
     *
     * @param val Abstract data representing the ASN.1 value to encode.
     * @param out The stream where the encoded data should be written, or null.
     *
     * @return An <code>OutputStream<code> instance, containing
     * the encoded data.
     *
     * @throws EncoderException if something went wrong.
     */
    public OutputStream encode(AbstractData val, OutputStream out)
        throws EncoderException
    {
        if (val == null)
        {
            throw new EncoderException(ExceptionDescriptor._bad_argument, null);
        }

        try
        {
            beginEncoding();

            // Constraints are checked before any output is produced.
            if (constraintsEnabled())
            {
                encValidate(val, null);
            }

            AbstractData pdu = val;

            try
            {
                // When no stream is given, the new ByteArrayOutputStream is returned, and the
                // caller takes the encoded bytes from it.
                if (out == null)
                {
                    out = new ByteArrayOutputStream();
                }

                doEncode(pdu, out, pdu.getTypeInfo(), false);
            }
            catch (Exception x)
            {
                throw EncoderException.wrapException(x);
            }
        }
        finally
        {
            endEncoding();
        }

        return out;
    }


    // --------------------------
    // Decoding methods
    // --------------------------

    /**
     * Decodes an array of bytes and puts the result into the already
     * instantiated <code>AbstractData</code> value.
     *
     * @param ins An <code>InputStream</code> instance which contains the
     * binary data associated to the value to decode.
     *
     * @param val The already allocated <code>AbstractData</code> instance
     * to hold the decoded data.
     *
     * @return A non-null pointer to the decoded abstract data.
     *
     * @throws DecoderException If the contents of the byte stream are
     * malformed or incompatible to the abstract data type.
     * @throws ConstraintException if the content of the decoded value does not
     * agree with the constraints set on this value.
     */

    public AbstractData decode (InputStream ins, AbstractData val)
            throws DecoderException
    {
        AbstractData dval = null;

        if ((ins == null) || (val == null))
        {
            throw new DecoderException(ExceptionDescriptor._bad_argument,
                    null);
        }

        try
        {
            beginDecoding();

            try
            {
                dval = doDecode(ins, val.getTypeInfo(), null, val);
            }
            catch (Exception dx)
            {
                throw DecoderException.wrapException(dx);
            }

            // The decoded value is returned only after it passes validation. A violation is thrown
            // instead.
            if (constraintsEnabled())
            {
                decValidate(dval, null);
            }
        }
        finally
        {
            endDecoding();
        }

        return dval;
    }

    /**
     * Decodes an array of bytes and returns the decoded data as an
     * abstract data value.
     *
     * @param ins An <code>InputStream</code> instance which contains the
     * binary data associated to the value to decode.
     *
     * @param type An <code>ASN1Type</code>  instance describing the type
     * to decode.
     *
     * @return An <code>AbstractData</code> instance holding the decoded data.
     *
     * @throws DecoderException If the contents of the byte stream are
     * malformed or incompatible to the ASN.1 type.
     * @throws ConstraintException if the content of the decoded value does not
     * agree with the constraints set on this value.
     */

    public AbstractData decode (InputStream ins, ASN1Type type)
            throws DecoderException
    {
        AbstractData res = null;
        TypeInfo ti = null;

        try
        {
            beginDecoding();

            try
            {
                // A null type leaves ti null, so doDecode falls back to the project's PDU decoder
                // and then requires a wrapped value.
                ti = (type == null) ? null : type.getTypeInfo(getProject());
            }
            catch (Exception x)
            {
                throw DecoderException.wrapException(x);
            }

            res = doDecode(ins, ti, null);

            if (constraintsEnabled())
            {
                decValidate(res, null);
            }
        }
        finally
        {
            endDecoding();
        }

        return res;
    }

    /**
     * Tries to parse the JSON object and decode it into an abstract data type.
     *
     * @param ins the byte stream that represents the JSON object to parse
     * @param decoder the JSON decoder that is able to decode the value
     * depending on the name of the wrapping object member
     *
     * @return the decoded value
     * @throws DecoderException if something went wrong
     */
    public AbstractData decode(InputStream ins, JsonTagToType decoder)
        throws DecoderException
    {
        AbstractData instance = null;

        try
        {
            beginDecoding();
            instance = doDecode(ins, null, decoder);

            if (constraintsEnabled())
            {
                decValidate(instance, null);
            }
        }
        finally
        {
            endDecoding();
        }

        return instance;
    }

    public AbstractData decode (ByteBuffer buf, JsonTagToType decoder)
        throws DecoderException
    {
        return decode(getInputStream(buf), decoder);
    }


    /**
     * The PDU type is found in one of three ways. With neither ti nor decoder, the project's PDU
     * decoder picks the type from the wrapper key. With a decoder, that decoder picks it, and a
     * wrapper is required. With ti, the instance comes from ti and the reader checks for a wrapper
     * named after the type.
     */
    protected AbstractData doDecode (InputStream ins, TypeInfo ti,
            JsonTagToType decoder) throws DecoderException
    {
        return doDecode(ins, ti, decoder, null);
    }

    private AbstractData doDecode (InputStream ins, TypeInfo ti,
            JsonTagToType decoder, AbstractData val) throws DecoderException
    {
        AbstractData top = null;
        Resolver resolver = null;
        boolean wrapping = false;

        // option 8: open type resolution
        if (getOption(8))
        {
            resolver = getResolver();
            resolver.reset();
        }

        if (ins == null)
        {
            throw new DecoderException(ExceptionDescriptor._bad_argument, null);
        }

        JsonReader jr = new JsonStreamReader(ins);

        if ((ti == null) && (decoder == null))
        {
            JsonTagToType defaultDecoder = null;

            try
            {
                // A project PDU decoder that is not a JsonTagToType is treated like no decoder and
                // ends in _bad_argument.
                defaultDecoder = (JsonTagToType)getProject().getPDUdecoder();
            }
            catch (ClassCastException cce) {}

            if (defaultDecoder == null)
            {
                throw new DecoderException(ExceptionDescriptor._bad_argument,
                        null);
            }
            else
            {
                try
                {
                    wrapping = jr.isWrappedPdu(null, false);
                }
                catch (Exception x)
                {
                    throw DecoderException.wrapException(x);
                }

                if (wrapping)
                {
                    top = defaultDecoder.createJsonInstance(
                            jr.getPduName());
                }

                // Without a wrapper object there is no key to pick the type from. An unwrapped
                // value therefore cannot be decoded unless a TypeInfo is given.
                if (!wrapping || (top == null))
                {
                    throw new DecoderException(
                            ExceptionDescriptor._unknown_type, null);
                }

                try
                {
                    ti = top.getTypeInfo();
                }
                catch (Exception x)
                {
                    throw DecoderException.wrapException(x);
                }
            }
        }
        else if (decoder != null)
        {
            try
            {
                wrapping = jr.isWrappedPdu(null, false);

                if (wrapping)
                {
                    top = decoder.createJsonInstance(jr.getPduName());
                }
            }
            catch (Exception x)
            {
                throw DecoderException.wrapException(x);
            }

            if (!wrapping || (top == null))
            {
                throw new DecoderException(ExceptionDescriptor._unknown_type,
                        null);
            }

            try
            {
                ti = top.getTypeInfo();
            }
            catch (Exception x)
            {
                throw DecoderException.wrapException(x);
            }
        }
        else
        {
            try
            {
                top = (val == null) ? ti.createInstance(getProject()) : val;
                // The key looked for is the same one the encoder writes, so "_" for types of the
                // builtin module.
                wrapping = jr.isWrappedPdu(getWrappedName(ti), true);
            }
            catch (Exception x)
            {
                throw DecoderException.wrapException(x);
            }
        }

        AbstractData decoded = null;

        try
        {
            if (tracingEnabled())
            {
                openTracer();
            }

            ExceptionDescriptor descriptor = initPDUInfo(ti);

            if (descriptor != null)
            {
                throw new DecoderException(descriptor, null);
            }

            decoded = decodeValue(jr, top, ti, null, -1);

            // When the value was wrapped as {"Name": value}, the closing brace must follow the
            // value. Anything else fails as an unexpected token.
            if (wrapping)
            {
                expect(Token.END_OBJECT, jr);
            }

            // Decoding one open type's contents can register further fields that open types refer
            // to. Results are therefore fetched again after each pass, and the loop ends only when
            // the resolver returns none.
            if (getOption(8))
            {
                Resolver.Results results = null;

                results = resolver.getResults();

                while (results != null)
                {
                    // The resolver is reset before the pass, so fields registered while decoding
                    // this pass's open types go into a new set for the next pass.
                    resolver.reset();

                    while (results.hasMoreResults())
                    {
                        // nextOpenType and nextType are read in pairs. Each open type is decoded
                        // with the type info returned right after it.
                        AbstractOpenType openType = results.nextOpenType();
                        TypeInfo openTypeInfo = results.nextType();

                        // Closing and reopening the tracer traces each open type's value as a
                        // separate unit.
                        if (tracingEnabled())
                        {
                            closeTracer();
                            openTracer();
                        }

                        InputStream cbins = openType.getEncodedValueAsStream();
                        AbstractData dval = null;

                        try
                        {
                            // Each open type gets its own reader over its stored encoding. Because
                            // jr is replaced here, the wrapper's closing brace must already have
                            // been checked above.
                            jr = new JsonStreamReader(cbins);
                            dval = decodeValue(jr, null, openTypeInfo, null,
                                    -1);
                        }
                        catch (DecoderException dx)
                        {
                            throw toDecoderException(dx, openType,
                                    null, null, -1, false);
                        }
                        finally
                        {
                            // Closed in finally, so the stream is released when the contents fail
                            // to decode as well.
                            cbins.close();
                        }

                        // The decoded contents are attached to their open type. A failure above is
                        // reported with the open type as context.
                        openType.setDecodedValue(dval);
                    }

                    results = resolver.getResults();
                }
            }
        }
        catch (Exception x)
        {
            DecoderException dx = toDecoderException(x, top);

            // Allocations made during decoding are destroyed here only when the exception does not
            // take them over. resetAllocations in the finally block runs in every case.
            if (!pushAllocations(dx)) {
                destroyAllocations();
            }

            if ((tracingEnabled()) && (mTracer != null))
            {
                mTracer.trace(new JsonTraceException(dx));
            }

            throw dx;
        }
        finally
        {
            resetAllocations();

            if (tracingEnabled())
            {
                closeTracer();
            }
        }

        return decoded;
    }


    /**
     * Decodes a JSON value of a specific ASN.1 type.
     *
     * @param jr The reader the JSON value is read from.
     * @param val The instance where the decoded data is to be stored, or null
     * to create a new one.
     *
     * @return The decoded value.
     *
     * @throws DecoderException if something went wrong.
     */
    public AbstractData decodeValue(JsonReader jr, AbstractData val,
            TypeInfo ti, FieldInfo fi, int index) throws DecoderException
    {
        AbstractData destination = val;
        AbstractData decoded = null;
        // mNestingLevel counts how deep decodeValue calls are nested. The old level is saved here
        // and restored in the finally block, so the count stays balanced even when an exception
        // escapes. From 64 levels on, the context trace is treated as truncated.
        int savedLevel = mNestingLevel++;

        try
        {
            if (!ti.isUseableByJSON())
            {
                throw new DecoderException(
                        ExceptionDescriptor._rules_not_supp_err,
                        null, "JSON");
            }

            // A null val makes a fresh instance, which is how open type contents are decoded in
            // the resolver loop.
            destination = (val == null) ? ti.createInstance(getProject()) : val;

            if (tracingEnabled())
            {
                traceBeginItem(destination, ti, fi, index);
            }

            decoded = primitive(destination).decode(this, destination,
                    ti, jr);

            if (tracingEnabled())
            {
                traceEndItem(destination, ti, fi, index);
            }
        }
        catch (Exception x)
        {
            DecoderException.wrapException(x);
            throw toDecoderException(x, destination, ti, fi, index,
                    (mNestingLevel < 64));
        }
        catch (OutOfMemoryError e)
        {
            // OutOfMemoryError and StackOverflowError are Errors, not Exceptions, so they need
            // their own catch clauses. Both are reported as _out_stor.
            throw toDecoderException(
                ExceptionDescriptor._out_stor, null, null, destination, ti, fi, index, true);
        }
        catch (StackOverflowError e)
        {
            String msg = "Stack overflow";

            // At this depth the message warns that the context trace that follows is incomplete.
            if (mNestingLevel >= 64)
            {
                msg += " (the context trace information that follows is truncated)";
            }

            throw toDecoderException(ExceptionDescriptor._out_stor, null, msg, destination, ti, fi, index, true);
        }
        finally
        {
            mNestingLevel = savedLevel;
        }

        // Only fields that an open type refers to are registered, and only with option 8 on.
        // Registration happens after the value is fully decoded and is skipped when decoding
        // fails.
        if (fi != null)
        {
            if ((getOption(8)) &&
                    (fi.isReferencedByOpenType()))
            {
                mResolver.registerField(decoded, fi);
            }
        }

        return decoded;
    }


    //-----------------------------------------------------
    // Selection of the primitive encoder / decoder
    //-----------------------------------------------------

    protected Object getPrimitive(BOOLEAN instance)
        { return JsonBOOLEAN.c_primitive; }

    protected Object getPrimitive(INTEGER instance)
        { return JsonInteger.c_primitive; }

    protected Object getPrimitive(HugeInteger instance)
        { return JsonHugeInteger.c_primitive; }

    protected Object getPrimitive(BitString instance)
        { return JsonBitString.c_primitive; }

    protected Object getPrimitive(OctetString instance)
        { return JsonOctetString.c_primitive; }

    protected Object getPrimitive(Null instance)
        { return JsonNull.c_primitive; }

    protected Object getPrimitive(ObjectIdentifier instance)
        { return JsonObjectIdentifier.c_primitive; }

    protected Object getPrimitive(RelativeObjectIdentifier instance)
        { return JsonObjectIdentifier.c_primitive; }

    protected Object getPrimitive(ObjectIdentifierIri instance)
        { return JsonString.c_primitive; }

    protected Object getPrimitive(RelativeObjectIdentifierIri instance)
        { return JsonString.c_primitive; }

    protected Object getPrimitive(ObjectDescriptor instance)
        { return JsonString8.c_primitive; }

    /**
     * External, Set, EmbeddedPDV, UnrestrCharacterString and InstanceOf share the sequence
     * primitive.
     */
    protected Object getPrimitive(External instance)
        { return JsonSequence.c_primitive; }

    protected Object getPrimitive(Real instance)
        { return JsonBinaryReal.c_primitive; }

    protected Object getPrimitive(DecimalReal instance)
        { return JsonDecimalReal.c_primitive; }

    protected Object getPrimitive(MixedReal instance)
        { return JsonMixedReal.c_primitive; }

    protected Object getPrimitive(Enumerated instance)
        { return JsonEnumerated.c_primitive; }

    protected Object getPrimitive(Sequence instance)
        { return JsonSequence.c_primitive; }

    protected Object getPrimitive(SequenceOf instance)
        { return JsonContainer.c_primitive; }

    protected Object getPrimitive(Set instance)
        { return JsonSequence.c_primitive; }

    protected Object getPrimitive(SetOf instance)
        { return JsonContainer.c_primitive; }

    protected Object getPrimitive(NumericString instance)
        { return JsonString.c_primitive; }

    protected Object getPrimitive(PrintableString instance)
        { return JsonString.c_primitive; }

    protected Object getPrimitive(TeletexString instance)
        { return JsonString8.c_primitive; }

    protected Object getPrimitive(VideotexString instance)
        { return JsonString8.c_primitive; }

    protected Object getPrimitive(IA5String instance)
        { return JsonString.c_primitive; }

    protected Object getPrimitive(UTCTime instance)
        { return JsonUTCTime.c_primitive; }

    protected Object getPrimitive(GeneralizedTime instance)
        { return JsonGeneralizedTime.c_primitive; }

    protected Object getPrimitive(GraphicString instance)
        { return JsonString8.c_primitive; }

    protected Object getPrimitive(VisibleString instance)
        { return JsonString.c_primitive; }

    protected Object getPrimitive(GeneralString instance)
        { return JsonString8.c_primitive; }

    protected Object getPrimitive(UTF8String instance)
        { return JsonString.c_primitive; }

    protected Object getPrimitive(UTF8String16 instance)
        { return JsonString.c_primitive; }

    protected Object getPrimitive(UTF8String32 instance)
        { return JsonString32.c_primitive; }

    protected Object getPrimitive(BMPString instance)
        { return JsonString.c_primitive; }

    protected Object getPrimitive(UniversalString instance)
        { return JsonString32.c_primitive; }

    protected Object getPrimitive(Choice instance)
        { return JsonChoice.c_primitive; }

    protected Object getPrimitive(OpenType instance)
        { return JsonOpenType.c_primitive; }

    protected Object getPrimitive(EmbeddedPDV instance)
        { return JsonSequence.c_primitive; }

    protected Object getPrimitive(UnrestrCharacterString instance)
        { return JsonSequence.c_primitive; }

    protected Object getPrimitive(InstanceOf instance)
        { return JsonSequence.c_primitive; }

    protected Object getPrimitive(DeferredComponent instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(HugeBitString instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(HugeOctetString instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(HugeString instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(HugeBMPString instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(HugeUTF8String16 instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(HugeOpenType instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(HugeDeferredComponent instance)
        { return JsonUnimplemented.c_primitive; }

    /**
     * HugeSequenceOf and HugeSetOf share one container primitive.
     */
    protected Object getPrimitive(HugeSequenceOf instance)
        { return JsonHugeContainerOf.c_primitive; }

    protected Object getPrimitive(HugeSetOf instance)
        { return JsonHugeContainerOf.c_primitive; }

    protected Object getPrimitive(HugeRelaySafeSequence instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(HugeRelaySafeSet instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(HugeRelaySafeChoice instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(ContainingBitString instance)
        { return JsonContainingBitString.c_primitive; }

    protected Object getPrimitive(ContainingOctetString instance)
        { return JsonContainingOctetString.c_primitive; }

    protected Object getPrimitive(HugeContainingBitString instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(HugeContainingOctetString instance)
        { return JsonUnimplemented.c_primitive; }

    protected Object getPrimitive(AbstractISO8601Time instance)
        { return JsonISO8601Time.c_primitive; }

    protected Object getPrimitive(ISO8601String instance)
        { return JsonISO8601String.c_primitive; }

    protected Object getPrimitive(RelaySafeSequence instance)
        { return JsonRelaySafeSequence.c_primitive; }

    protected Object getPrimitive(RelaySafeSet instance)
        { return JsonRelaySafeSequence.c_primitive; }

    protected Object getPrimitive(RelaySafeChoice instance)
        { return JsonRelaySafeChoice.c_primitive; }

    protected Object getPrimitive(XRelaySafeEnumerated instance)
        { return JsonRelaySafeEnumerated.c_primitive; }

    //-------------------
    // JSON UTILITIES
    //-------------------

    private void expect(Token token, JsonReader jr)
        throws DecoderException, IOException
    {
        // Consumes exactly one token. Any other token aborts decoding, and the message names both
        // the expected and the read token.
        Token read = jr.nextToken(true);

        if (read != token)
        {
            throw new DecoderException(
                    ExceptionDescriptor._json_unexpected_token,
                    "expecting " + token + ", read " + read);
        }
    }

    public void decodeObject(JsonReader jr)
        throws DecoderException, IOException
    {
        expect(Token.BEGIN_OBJECT, jr);
    }

    public void decodeArray(JsonReader jr) throws DecoderException, IOException
    {
        expect(Token.BEGIN_ARRAY, jr);
    }

    /**
     * Reads the key and the colon and leaves the member's value unread.
     */
    public String nextProperty(JsonReader jr)
        throws DecoderException, IOException
    {
        String propertyName = decodeString(jr);
        expect(Token.COLON, jr);

        return propertyName;
    }

    public void decodeNull(JsonReader jr) throws DecoderException, IOException
    {
        expect(Token.NULL, jr);
    }

    public boolean decodeBoolean(JsonReader jr)
        throws DecoderException, IOException
    {
        boolean b;
        // Only the literals true and false are accepted. Strings or numbers fail as an unexpected
        // token.
        Token token = jr.nextToken(true);

        if (token == Token.TRUE)
        {
            b = true;
        }
        else if (token == Token.FALSE)
        {
            b = false;
        }
        else
        {
            throw new DecoderException(
                    ExceptionDescriptor._json_unexpected_token,
                    String.format(": expected '%1$s' or '%2$s', got '%3$s'",
                    Token.TRUE, Token.FALSE, token));
        }

        return b;
    }

    public long decodeInteger(JsonReader jr)
            throws DecoderException, IOException
    {
        String str = jsonNumber(jr);
        long res;

        try
        {
            // parseLong rejects fractions, exponents and values outside the long range. For
            // example "1.0", "1e3" and "9223372036854775808" all fail with _json_invalid_integer.
            res = Long.parseLong(str);
        }
        catch (NumberFormatException e)
        {
            throw new DecoderException(ExceptionDescriptor._json_invalid_integer,
                    str);
        }

        return res;
    }

    /**
     * Parses the next value as octet string, and return it as array of bytes
     *
     * @param jr the reader to perform the decoding into
     * @return the bytes that represent the decoded value
     * @throws IOException if something IO related went wrong
     * @throws DecoderException if something related to decoding went wrong
     */
    public byte[] decodeOctetString(JsonReader jr)
        throws DecoderException, IOException
    {
        return hstring(jr);
    }

    /**
     * Parses the next value as a character string.
     */
    public String decodeString(JsonReader jr)
        throws DecoderException, IOException
    {
        expect(Token.STRING, jr);

        String s = jr.readJsonString();

        return s;
    }

    /**
     * Parses the next value as a hex string and returns its octets as
     * 8-bit characters.
     */
    public String decodeNonUnicodeString(JsonReader jr)
        throws DecoderException, IOException
    {
        byte[] octets = hstring(jr);
        char[] chars = new char[octets.length];

        for (int idx = 0; idx < octets.length; ++idx)
        {
            // The mask maps signed bytes to 0..255. Without it the byte 0xE9 (-23) would become
            // the char 0xFFE9 instead of 0x00E9.
            chars[idx] = (char)(((short)octets[idx]) & 0xff);
        }

        return new String(chars);
    }

    public int[] decodeUniversalString(JsonReader jr)
            throws DecoderException, IOException
    {
        expect(Token.STRING, jr);

        return jr.readJsonString32();
    }

    public byte[] decodeObjectIdentifier(JsonReader jr, boolean relative)
        throws DecoderException, IOException
    {
        byte[] bin = null;
        String oid = null;

        try
        {
            oid = decodeString(jr);
            // The relative flag selects relative OID syntax. Malformed text is reported with
            // _xml_invalid_oid and the offending string.
            bin = ASN1ObjidFormat.toByteArray(oid, relative, false);
        }
        catch (BadOidFormatException boe)
        {
            throw new DecoderException(
                ExceptionDescriptor._xml_invalid_oid, null, oid);
        }

        return bin;
    }

    final String jsonNumber(JsonReader jr)
        throws DecoderException, IOException
    {
        expect(Token.NUMBER, jr);

        String s = jr.readJsonNumber();

        return s;
    }

    final byte[] hstring(JsonReader jr) throws DecoderException, IOException
    {
        expect(Token.STRING, jr);

        return jr.readHstring();
    }

    public boolean isNullValue(JsonReader jr)
        throws DecoderException, IOException
    {
        boolean isNull = false;
        Token token = jr.nextToken(true);

        if (token == Token.NULL)
        {
            isNull = true;
        }
        else
        {
            // Only a non-null token is pushed back, so the caller reads it again as the start of
            // the value.
            jr.pushback(token);
        }

        return isNull;
    }

    /**
     * Determines if the next token is an object key or the end of the object.
     *
     * @param jr The reader instance which spits out tokens.
     * @param initial On the first call to this method while parsing
     * a JSON object, this parameter should be set to true, whereas on the
     * next calls it should be set to false. This is required because the
     * parsing for the first member key of the object must be different from
     * the next ones (the next ones are preceeded by a comma).
     *
     * @return true if the next token is an object key, or false if it is the
     * end of the object.
     */
    public boolean hasMoreProperties(JsonReader jr, boolean initial)
            throws DecoderException, IOException
    {
        boolean more = false;
        Token token = jr.nextToken(true);

        if (token == Token.END_OBJECT)
        {
            // It's the end of the object, there are no more elements
            more = false;
        }
        else if (initial)
        {
            // We are analyzing the first token of the object,
            // it is pushed back to be read as the first key
            jr.pushback(token);
            // The first token is not checked here. A first key that is not a string is only
            // rejected when the caller reads it.
            more = true;
        }
        else
        {
            // We are not analyzing the first token of the object,
            // this needs to be a comma.
            if (token == Token.COMMA)
            {
                more = true;
            }
            else
            {
                throw new DecoderException(
                        ExceptionDescriptor._json_unexpected_token,
                        String.format(": expected '%1$s' or '%2$s', got '%3$s'",
                        Token.COMMA, Token.END_OBJECT, token));
            }
        }

        return more;
    }

    /**
     * Determines if the next token is an array element or the end of the
     * array.
     *
     * @param jr The reader instance which spits out tokens.
     * @param initial On the first call to this method while parsing
     * a JSON array, this parameter should be set to true, whereas on the
     * next calls it should be set to false. This is required because the
     * parsing for the first element of the array must be different from
     * the next ones (the next ones are preceeded by a comma).
     *
     * @return true if the next token is an array element, or false if it is
     * the end of the array.
     */
    public boolean hasMoreElements(JsonReader jr, boolean initial)
            throws DecoderException, IOException
    {
        boolean more = false;
        Token token = jr.nextToken(true);

        if (token == Token.END_ARRAY)
        {
            // It's the end of the array, there are no more elements
            more = false;
        }
        else if (initial)
        {
            // We are analyzing the first token of the array,
            // it is pushed back to be read as the first element
            jr.pushback(token);
            more = true;
        }
        else
        {
            // We are not analyzing the first token of the array,
            // this needs to be a comma.
            if (token == Token.COMMA)
            {
                more = true;
            }
            else
            {
                throw new DecoderException(
                        ExceptionDescriptor._json_unexpected_token,
                        String.format(": expected '%1$s' or '%2$s', got '%3$s'",
                        Token.COMMA, Token.END_ARRAY, token));
            }
        }

        return more;
    }


    /**
     * Expects a JSON object as it was encoded by the writer, and skip
     * its value.
     */
    protected void skipJsonObject(JsonReader jr)
        throws DecoderException, IOException
    {
        // Precondition: the opening brace has already been consumed by skipValue. An empty object
        // {} ends on the first call.
        if (hasMoreProperties(jr, true))
        {
            do
            {
                expect(Token.STRING, jr);
                // A STRING token only marks the start of the string. Its contents must be read or
                // skipped before the next token is requested.
                jr.skipJsonString();
                expect(Token.COLON, jr);
                skipValue(jr);
            } while (hasMoreProperties(jr, false));
        }
    }

    private void skipJsonArray(JsonReader jr)
        throws DecoderException, IOException
    {
        // Precondition: the opening bracket has already been consumed. An empty array [] ends on
        // the first call.
        if (hasMoreElements(jr, true))
        {
            do
            {
                skipValue(jr);
            } while (hasMoreElements(jr, false));
        }
    }

    /**
     * Expects a single value as it was encoded by the writer, and skip it.
     */
    public void skipValue(JsonReader jr)
        throws DecoderException, IOException
    {
        Token token = jr.nextToken(true);

        if (token == Token.BEGIN_ARRAY)
        {
            skipJsonArray(jr);
        }
        else if (token == Token.BEGIN_OBJECT)
        {
            skipJsonObject(jr);
        }
        else if (token == Token.STRING)
        {
            jr.skipJsonString();
        }
        else if (token == Token.NUMBER)
        {
            // As with strings, the number's digits must be consumed separately after the NUMBER
            // token.
            jr.skipJsonNumber();
        }
        else if (token == Token.FALSE || token == Token.TRUE ||
                    token == Token.NULL)
        {
            // Do nothing, since the end of token tells us the nature of value
        }
        else
        {
            // We could not match the token, return "unknown value"
            throw new DecoderException(
                ExceptionDescriptor._json_unexpected_token,
                String.format(": '%1$s'", token));
        }
    }

    public byte[] captureRawValue(JsonReader jr)
        throws DecoderException, IOException
    {
        byte[] res = null;

        // The capture must enclose exactly one skipValue, so a nested object or array is returned
        // whole, from its first token to its closing bracket.
        jr.beginCapture();
        skipValue(jr);
        res = jr.endCapture();

        return res;
    }



}

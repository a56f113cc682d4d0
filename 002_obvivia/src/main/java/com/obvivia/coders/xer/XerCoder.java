package com.obvivia.coders.xer;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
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
import com.obvivia.asn1.InstanceOf;
import com.obvivia.asn1.MixedReal;
import com.obvivia.asn1.Null;
import com.obvivia.asn1.NumericString;
import com.obvivia.asn1.ObjectDescriptor;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.asn1.PrintableString;
import com.obvivia.asn1.Real;
import com.obvivia.asn1.RelativeObjectIdentifier;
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
import com.obvivia.asn1.VisitorException;
import com.obvivia.asn1.XASN1Project;
import com.obvivia.asn1.XERCoderInterface;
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
import com.obvivia.metadata.EncodedByBasicXER;
import com.obvivia.metadata.EncodedByCanonicalXER;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XERInfo;
import com.obvivia.metadata.XPDUDecoder;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XerCoder extends Coder {

    /**
     * Canonical XER flavor identifier string.
     */
    public static final String CXER_CODER = "Canonical XML Encoding Rules (CXER) Coder";

    /**
     * Basic XER flavor identifier string.
     */
    public static final String XER_CODER = "XML Encoding Rules (XER) Coder";

    /**
     * Variant value for Basic XER.
     */
    public static final int cBASIC_XER = 20;

    /**
     * Variant value for Canonical XER.
     */
    public static final int cCANONICAL_XER = 20+1;

    /**
     * Compact option; when on, no newlines or indentation are written
     * between elements.
     */
    public static final int cCOMPACT = 0x80;

    /**
     * Option flag that can be set to prevent inclusion of the XML declaration
     * ("&lt;?xml ...?&gt;") at the beginning of XER Basic encodings.
     */
    public static final int cNO_XML_DECLARATION = 0x100;

    /**
     * Maximum line length for text-oriented encodings.
     */
    static final int cMAX_LINE_LENGTH = 40;

    /**
     * Reset to zero at the start of each encode, and changed through indent and undent while
     * elements are written.
     */
    protected int mIndentLevel = 0;
    protected int mIndentWidth = 2;

    /**
     * These fields hold the state of the decode in progress, such as the last tag name, the last
     * token ID and reused buffers. One instance therefore should not decode two inputs at the same
     * time.
     */
    private String mTag = null;  // tag and tokenizer definitions
    private int mTokenID;
    private Tokenizer mTokenizer = null;
    private XerReader mSource;
    /**
     * Reused by every string decode and cleared at the start of each one. A returned String is a
     * copy, so later reuse does not change it.
     */
    private StringBuffer mAccumulator = new StringBuffer();
    private XerString32Accumulator mIntAccumulator = new XerString32Accumulator();


    /**
     * Constructs a XerCoder that is not associated with an <code>ASN1Project</code>.
     */
    public XerCoder() {
    }

    /**
     * Constructs a XerCoder associated with the specified project.
     *
     * @param project the ASN1Project instance to associate with this coder.
     */
    public XerCoder(ASN1Project project) {
        super(project);
    }

    /**
     * Constructs a coder instance associated with the specified project.
     *
     * @param project the <code>ASN1Project</code> instance to associate with
     *     this coder.
     * @param coderClass passed on to the <code>Coder</code> constructor.
     * @param version passed on to the <code>Coder</code> constructor.
     * @param coderVersion passed on to the <code>Coder</code> constructor.
     */
    protected XerCoder(ASN1Project project, int coderClass,
        int version, int coderVersion) {
        super(project, coderClass, version, coderVersion);
    }

    /**
     * Map an ASN.1 built-in type name to the name used as its XML tag.
     */
    public String asn1TypeNameToXml(String s){
		// Names with spaces use underscores instead. EXTERNAL, INSTANCE OF, EMBEDDED PDV and
		// CHARACTER STRING all use the SEQUENCE tag, which matches the sequence primitive chosen
		// for those types in getPrimitive. Any other name, such as "INTEGER", is returned
		// unchanged.
		switch (s) {
			case "SET OF":
				return "SET_OF";
			case "EXTERNAL":
				return "SEQUENCE";
			case "BIT STRING":
				return "BIT_STRING";
			case "SEQUENCE OF":
				return "SEQUENCE_OF";
			case "INSTANCE OF":
				return "SEQUENCE";
			case "OCTET STRING":
				return "OCTET_STRING";
			case "RELATIVE-OID":
				return "RELATIVE_OID";
			case "EMBEDDED PDV":
				return "SEQUENCE";
			case "CHARACTER STRING":
				return "SEQUENCE";
			case "OBJECT IDENTIFIER":
				return "OBJECT_IDENTIFIER";
			case "TYPE-IDENTIFIER.&Type":
				return "OPEN_TYPE";
			default:
				break;
		}
		return s;
	}

    /**
     * {@inheritDoc}
     */
    protected void closeTracer() {
        if (mTracer != null) {
            // The end event is sent before closing, so the tracer receives it while still open.
            trace(new XerTraceEnd());
            mTracer.close();
        }
    }

    /**
     * Trace a quoted string, truncated to the tracer's truncation limit.
     */
    void debugString(String string) {
        // With a limit of 10 and a 25-character string, the trace shows the first 9 characters
        // followed by "..." inside quotes. A limit of zero or less turns truncation off. A tracer
        // must already be set.
        int length = string.length();
        int limit = mTracer.getTruncationLimit();
        if (limit > 0 && length > limit) {
            trace(new XerTraceContents("\"" + string.substring(0, limit - 1) + "...\""));
        } else {
            trace(new XerTraceContents("\"" + string + "\""));
        }
    }

    /**
     * {@inheritDoc}
     */
    public AbstractData decode(BitInput source, TypeInfo info)
        throws DecodeFailedException {
        return decode((InputStream) source, info);
    }

    /**
     * {@inheritDoc}
     */
    public AbstractData decode(InputStream source, AbstractData target)
        throws DecoderException {
        AbstractData ret = null;
        try {
            beginDecoding();
            TypeInfo info = null;
            try {
                // The target is used only for its type information. A null target leaves info
                // null, and doDecode then detects the PDU type from the input.
                info = (target == null) ? null : target.getTypeInfo();
            } catch (Exception x) {
                throw DecoderException.wrapException(x);
            }
            // A fresh tokenizer per decode means no token state carries over from an earlier call.
            mTokenizer = new Tokenizer();
            ret = doDecode(source, info);

            // Constraint checking is applied to the decoded value only in this overload. The
            // TypeInfo overload returns the value without validating it.
            if (constraintsEnabled()) { // perform value validation
                decValidate(ret, null);
            }
        } finally {
            // endDecoding runs even when decoding throws, matching the beginDecoding call above.
            endDecoding();
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public AbstractData decode(InputStream source, TypeInfo info)
        throws DecodeFailedException {
        try {
            beginDecoding();
            mTokenizer = new Tokenizer();
            return doDecode(source, info);
        } finally {
            endDecoding();
        }
    }


    /**
     * Decode an XML "empty element tag"; i.e., a single tag of the form
     * "&lt;<em>name</em>/&gt;".
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @return the value of the <em>name</em> field in the empty element tag.
     *
     * @throws DecoderException indicating that an empty element tag was expected but one was not found.
     * @throws IOException indicating a general input failure.
     */
    public String decodeEmptyElementTag(XerReader reader)
        throws DecoderException, IOException {
        mTokenID = mTokenizer.nextToken(reader);
        if (mTokenID != 4) { // empty element tag
            throw new DecoderException(ExceptionDescriptor._xml_empty_tag_expected,
                (Throwable)null, "got " + mTokenizer.formatToken());
        }
        mTag = mTokenizer.getName();
        return mTag;
    }

    /**
     * Decode an XML terminal tag; i.e., a single tag of the form
     * "&lt;/<em>name</em>&gt;".
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @param tag the expected name of the terminal tag.
     *
     * @throws DecoderException indicating that a terminal (i.e., end) tag was expected
     *     but one was not found, or that a terminal tag was found that does
     *     not match the expected value.
     * @throws IOException indicating a general input failure.
     */
    public void decodeEndTag(XerReader reader, String tag)
        throws DecoderException, IOException {
        mTokenID = mTokenizer.nextToken(reader);
        if (mTokenID != 2) { // end tag
            throw new DecoderException(ExceptionDescriptor._xml_end_tag_expected,
                (Throwable) null, "got " + mTokenizer.formatToken());
        }
        mTag = mTokenizer.getName();
        if (!mTag.equals(tag)) {
            throw new DecoderException(ExceptionDescriptor._xml_tags_mismatch,
                (Throwable) null, mTag);
        }
    }

    /**
     * Decode an XML starting tag; i.e., a single tag of the form
     * "&lt;<em>name</em>&gt;", or an empty element tag.
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @return the value of the <em>name</em> field in the tag.
     *
     * @throws DecoderException indicating that neither a start tag nor an
     *     empty element tag was found.
     * @throws IOException indicating a general input failure.
     */
    public String decodeStartTag(XerReader reader)
        throws DecoderException, IOException {
        mTokenID = mTokenizer.nextToken(reader);
        if (mTokenID != 1 && mTokenID != 4) { // start tag or empty element tag
            throw new DecoderException(ExceptionDescriptor._xml_start_tag_or_empty_tag_expected,
                (Throwable) null, "got " + mTokenizer.formatToken());
        }
        mTag = mTokenizer.getName();
        return mTag;
    }

    /**
     * Decode a Unicode string that may contain only 16-bit
     * unicode characters.
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @throws DecoderException if a character does not fit into UCS-2.
     * @throws IOException indicating a general input failure.
     */
    String decodeString16(XerReader reader)
        throws DecoderException, IOException {
        int cc;
        // An empty element tag such as <X/> stands for an empty value and has no content to read.
        if (isEmptyElement()) {
            return "";
        }
        mAccumulator.setLength(0);
        // While reading content, character escapes are recognised and white space is kept as data.
        // Both settings are restored once the first non-character token ends the loop.
        mTokenizer.setEscapeEnabled(true);
        mTokenizer.setWhiteSpaceIgnored(false);
        while (mTokenizer.nextToken(reader) == 8) { // character token
            cc = mTokenizer.getCharValue();
            // Negative values and values above 0xFFFF do not fit in one Java char, so they are
            // rejected instead of being truncated.
            if (cc < 0 || cc > 0XFFFF) {
                throw new DecoderException(ExceptionDescriptor._bad_UTF8_char, 
                    (Throwable) null, "character is too big for UCS-2");
            }
            mAccumulator.append((char) cc);
        }
        mTokenizer.setEscapeEnabled(false);
        mTokenizer.setWhiteSpaceIgnored(true);
        return mAccumulator.toString();
    }

    /**
     * Decode a sequence of characters yielding an array of UTF-32 code
     * points.
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @throws DecoderException if an improperly formatted character or character reference is
     *     found.
     * @throws IOException indicating a general input failure.
     */
    int[] decodeString32(XerReader reader)
        throws DecoderException, IOException {
        // An empty element gives a zero-length array, never null.
        if (isEmptyElement()) {
            int[] ret = new int[0];
            return ret;
        }
        mIntAccumulator.reset();
        mTokenizer.setEscapeEnabled(true);
        mTokenizer.setWhiteSpaceIgnored(false);
        // Code points are stored as they are, with no range check, because the full 32-bit range
        // is allowed here.
        while (mTokenizer.nextToken(reader) == 8) { // character token
            mIntAccumulator.append(mTokenizer.getCharValue());
        }
        mTokenizer.setEscapeEnabled(false);
        mTokenizer.setWhiteSpaceIgnored(true);
        return mIntAccumulator.toIntArray();
    }

    /**
     * Decode a Unicode string that may contain only UCS-2 characters.
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @throws DecoderException if a character does not fit into UCS-2.
     * @throws IOException indicating a general input failure.
     */
    String decodeString8(XerReader reader)
        throws DecoderException, IOException {
        int cc;
        if (isEmptyElement()) {
            return "";
        }
        mAccumulator.setLength(0);
        mTokenizer.setEscapeEnabled(true);
        mTokenizer.setWhiteSpaceIgnored(false);
        while (mTokenizer.nextToken(reader) == 8) { // character token
            cc = mTokenizer.getCharValue();
            if (cc < 0 || cc > 0XFFFF) {
                throw new DecoderException(ExceptionDescriptor._bad_UTF8_char, 
                    (Throwable) null, "character is too big for UCS-2");
            }
            mAccumulator.append((char) cc);
        }
        mTokenizer.setEscapeEnabled(false);
        mTokenizer.setWhiteSpaceIgnored(true);
        return mAccumulator.toString();
    }

    /**
     * Decode the name of a start, empty element or end tag from the specified
     * <code>XerReader</code>.
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @throws DecoderException if a tag is not found in the input stream.
     * @throws IOException indicating an input failure.
     */
    public String decodeTag(XerReader reader)
        throws DecoderException, IOException {
        mTokenID = mTokenizer.nextToken(reader);
        if (mTokenID != 1 && mTokenID != 4
            && mTokenID != 2) { // start, empty element or end tag
            throw new DecoderException(ExceptionDescriptor._xml_start_tag_or_empty_tag_expected,
                (Throwable) null, "got " + mTokenizer.formatToken());
        }
        mTag = mTokenizer.getName();
        return mTag;
    }


    /**
     * Decode an XML element.
     *
     * @param data  a reference to the data to be decoded
     *
     * @param info  a reference to the definition of the type of the data to be decoded
     *
     * @param source a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @param field the field being decoded, used for error context and open type registration
     *
     * @param index the index of the field, used for error context
     *
     * @param tag   the expected name of the element's tag
     *
     * @param ignoreTag  a flag indicating whether the caller has already read the start tag
     *                   for the element; when false, the opening tag is read from the input
     *
     * @return  a reference to the decoded value
     *
     * @throws DecoderException  if there is an error in the XER text
     */
    public AbstractData decodeValue(AbstractData data, TypeInfo info, XerReader source,
        FieldInfo field, int index, String tag, boolean ignoreTag) throws DecoderException {
        // The old nesting level is kept so the finally block restores it even when decoding fails.
        // The depth is then read by the error handlers to decide whether the context trace is cut
        // short.
        int oldLevel = mNestingLevel++;
        try {
            if (!info.isUseableByXER()) {
                throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, (Throwable)null, "XER");
            }

            XerPrimitive pri = primitive(data);

            if (!ignoreTag) {
                String tmpTag = decodeStartTag(source);
                if (!tmpTag.equals(tag)) {
                    throw new DecoderException(ExceptionDescriptor._xml_invalid_start_tag, (Throwable)null, tmpTag);
                }
            }
            // Save the token ID of the opening tag now, because pri.decode reads further tokens
            // and overwrites mTokenID. Only this saved value shows whether an end tag must follow.
            int state = mTokenID;

            if (tracingEnabled()) {
                String refModName = null;
                String asnTypeName = data.getBuiltinTypeInfo().getASN1TypeName();
                if (!info.getASN1ModuleName().equalsIgnoreCase("builtin")) {
                    refModName = info.getASN1TypeName();
                }
                trace(new XerTraceBeginType(refModName, asnTypeName, tag));
            }
            data = pri.decode(this, data, info, source);
            // A null tag means the caller owns the element boundaries, so no end tag is read here.
            if (tag != null) {
                // An empty element tag (ID 4) is complete in itself and has no matching end tag.
                // Reading one here would consume a token that belongs to the enclosing element.
                if (state == 1) { // the element was opened by a start tag
                    decodeEndTag(source, tag);
                }
            }

            if (tracingEnabled()) {
                trace(new XerTraceEndType());
            }
        } catch (Exception x) {
            // When the nesting is 64 or deeper, the last argument is false, so the context trace
            // for very deep values is not extended at every level.
            throw toDecoderException(x, data, info, field, index, mNestingLevel < 64);
        } catch (OutOfMemoryError x) {
            throw toDecoderException(ExceptionDescriptor._out_stor, (Throwable)null, (String)null, data, info, field, index, true);
        } catch (StackOverflowError x) {
            String msg = "Stack overflow";
            if (mNestingLevel >= 64) {
                msg +=" (the context trace information that follows is truncated)";
            }
            throw toDecoderException(ExceptionDescriptor._out_stor, (Throwable)null, msg, data, info, field, index, true);
        } finally {
            mNestingLevel = oldLevel;
        }

        // register the decoded value if it is referenced by an open type
        if (field != null) {
            if (getOption(8)) { // open type resolution
                if (field.isReferencedByOpenType()) {
                    mResolver.registerField(data, field);
                }
            }
        }
        return data;
    }

    /**
     * Return the variant flag value that is used when the variant is not
     * specified through the constructor.
     *
     * @return the variant flag value for this coder.
     */
    public int defaultVariant() {
        return cBASIC_XER;
    }

    /**
     * Coder specific logic for decoding that allows subclassing of the
     * XerCoder
     */
    protected AbstractData doDecode(InputStream source, TypeInfo info)
    throws DecoderException {
        boolean ignoreTag = false;
        TypeInfo typeInfo;
        AbstractData ret = null;
        AbstractData data = null;
        XPDUDecoder pduDecoder = null;
        Resolver resolver = null;

        // The resolver is reset before decoding starts, so fields registered by an earlier decode
        // on this coder are not resolved again.
        if (getOption(8)) { // open type resolution
            resolver = getResolver();
            resolver.reset();
        }

        if (source == null){
            throw new DecoderException(ExceptionDescriptor._bad_argument, (Throwable)null);
        }

        mSource = new XerReader(source);

        // With no type given, the PDU type is detected from the name of the outermost tag. A PDU
        // decoder from the project is then required.
        if (info == null) {
            pduDecoder = getPDUDecoder();
            if (pduDecoder == null) {
                throw new DecoderException(ExceptionDescriptor._bad_argument, (Throwable)null);
            }
            try {
                // The start tag is read here to learn the type name. ignoreTag is set so
                // decodeValue does not try to read the same tag a second time.
                decodeStartTag(mSource);
                ignoreTag = true;
                // mTag holds the name just read by decodeStartTag. A name the PDU decoder does not
                // recognise gives null and is reported as an unknown type below.
                data = pduDecoder.createInstance(mTag);
            } catch (Exception x) {
                throw DecoderException.wrapException(x);
            }
            if (data == null) {
                throw new DecoderException(ExceptionDescriptor._unknown_type, (Throwable) null);
            }
            try {
                typeInfo = data.getTypeInfo();
            } catch (Exception x) {
                throw DecoderException.wrapException(x);
            }
        } else { // a type information descriptor was provided
            try {
                data = info.createInstance();
                typeInfo = info;
            } catch (Exception x) {
                throw DecoderException.wrapException(x);
            }
        }

        try {
            if (tracingEnabled()) {
                openTracer();
            }
            ExceptionDescriptor exc = initPDUInfo(typeInfo);
            if (exc != null) {
                throw new DecoderException(exc, (Throwable) null);
            }
            // The expected tag is the XML form of the built-in type name, for example "SEQUENCE
            // OF" becomes "SEQUENCE_OF". Any type not defined in the "builtin" module uses its own
            // ASN.1 type name instead.
            String tag = data.getBuiltinTypeInfo().getASN1TypeName();
            tag = asn1TypeNameToXml(tag);
            if (!typeInfo.getASN1ModuleName().equalsIgnoreCase("builtin")) {
                tag = typeInfo.getASN1TypeName();
            }
            ret = decodeValue(data, typeInfo, mSource, null, -1, tag, ignoreTag);

            // process open type info, if any
            if (getOption(8)) {
                AbstractOpenType openType = null;
                // Each round resolves the open types registered so far. Decoding their contents
                // can register more fields, so the loop repeats until the resolver has no results.
                while (true) {
                    Resolver.Results results = resolver.getResults();
                    if (results == null) {
                        break;
                    }
                    // Reset before processing this round's results, so that registrations made
                    // while decoding them are collected for the next round and not mixed into this
                    // one.
                    resolver.reset();

                    while (results.hasMoreResults()) {
                        openType = results.nextOpenType();
                        typeInfo = results.nextType();
                        try {
                            data = typeInfo.createInstance();
                        } catch (Exception x) {
                            throw DecoderException.wrapException(x);
                        }

                        if (tracingEnabled()) {
                            // The tracer is closed and reopened so each open type value is traced
                            // as a separate decode.
                            closeTracer();
                            openTracer();
                        }

                        InputStream tempSource = openType.getEncodedValueAsStream();
                        AbstractData decoded;
                        try {
                            tag = data.getBuiltinTypeInfo().getASN1TypeName();
                            tag = asn1TypeNameToXml(tag);
                            if (!typeInfo.getASN1ModuleName().equalsIgnoreCase("builtin")) {
                                tag = typeInfo.getASN1TypeName();
                            }
                            // mSource is replaced by a reader over the open type's stored
                            // encoding. Its contents are decoded with ignoreTag false, so the
                            // start tag must match the computed tag.
                            mSource = new XerReader(tempSource);
                            decoded = decodeValue(data, typeInfo, mSource, null, -1, tag, false);
                        } catch (DecoderException x) {
                            throw toDecoderException(x, openType, null, null, -1, false);
                        } finally {
                            // The stream over the open type's encoding is closed whether or not
                            // its decode succeeds.
                            tempSource.close();
                        }
                        openType.setDecodedValue(decoded);
                    }
                }
            }
        } catch (Exception x) {
            DecoderException ex = toDecoderException(x, ret);
            // If the allocations cannot be handed to the exception, they are destroyed here so a
            // failed decode does not leave them behind.
            if (!pushAllocations(ex)) {
                destroyAllocations();
            }
            if (tracingEnabled()) {
                trace(new XerTraceException(ex));
            }
            throw ex;
        } finally {
            // Runs after both success and failure, so allocation tracking never carries over into
            // the next decode.
            resetAllocations();
            if (tracingEnabled()) {
                closeTracer();
            }
        }
        return ret;
    }

    /**
     * Coder specific logic for encoding, called by the public encode methods.
     * The calling method has the responsibility of closing the stream.
     */
    protected void doEncode(AbstractData data, OutputStream sink, TypeInfo info)
    throws EncoderException {
        XerWriter tempSink = null;

        try {
            if (tracingEnabled()) {
                openTracer();
            }

            // Wrap the OutputStream in an XerWriter
            if (sink instanceof XerWriter) {
                tempSink = (XerWriter) sink;
            } else {
                tempSink = new XerWriter(sink);
            }
            ExceptionDescriptor exc = initPDUInfo(info);
            if (exc != null) {
                throw new EncoderException(exc, (Throwable) null);
            }
            String tag = data.getBuiltinTypeInfo().getASN1TypeName();
            tag = asn1TypeNameToXml(tag);
            if (!info.getASN1ModuleName().equalsIgnoreCase("builtin")) {
                tag = info.getASN1TypeName();
            }
            // ensure zero indent level for each invocation
            mIndentLevel = 0;

            // The XML declaration is written only for Basic XER, and only when cNO_XML_DECLARATION
            // is not set.
            if (needXMLDeclaration()) {
                tempSink.write(getXMLDeclaration());
                newline(tempSink);
            }

            encodeValue(data, info, tempSink, null, -1, tag);

            try {
                // The writer is flushed but not closed. Closing the underlying stream stays with
                // the caller.
                tempSink.flush();
            } catch (IOException x) {
                throw EncoderException.wrapException(x);
            }
        } catch (EncoderException x) {
            if (tracingEnabled()) {
                trace(new XerTraceException(x));
            }
            throw x;
        } catch (Exception x) {
            EncoderException ex = EncoderException.wrapException(x);
            if (tracingEnabled()) {
                trace(new XerTraceException(x));
            }
            throw ex;
        } finally {
            if (tracingEnabled()) {
                closeTracer();
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    public void encode(AbstractData data, BitOutput sink,
        TypeInfo info) throws EncodeFailedException {
        encode(data, (OutputStream) sink, info);
    }

    /**
     * {@inheritDoc}
     */
    public OutputStream encode(AbstractData data, OutputStream sink)
        throws EncoderException{
        TypeInfo typeInfo;
        try {
            beginEncoding();
            if (data == null) {
                throw new EncoderException(ExceptionDescriptor._bad_argument, (Throwable) null);
            }
            // In this overload the value is validated before any output is written, so a
            // constraint failure leaves the sink untouched.
            if (constraintsEnabled()) { // perform value validation
                encValidate(data, null);
            }
            try {
                typeInfo = data.getTypeInfo();
            } catch (Exception x) {
                throw EncoderException.wrapException(x);
            }

            doEncode(data, sink, typeInfo);
        } finally {
            endEncoding();
        }
        return sink;
    }

    /**
     * {@inheritDoc}
     */
    public void encode(AbstractData data, OutputStream sink,
        TypeInfo info) throws EncodeFailedException {
        try {
            beginEncoding();
            if (data == null) {
                throw new EncoderException(ExceptionDescriptor._bad_argument, (Throwable)null);
            }
            // This overload does no constraint validation before encoding.
            doEncode(data, sink, info);
        } finally {
            endEncoding();
        }
    }


    /**
     * Encode an XER element
     *
     * @param data  a reference to the data to be encoded
     *
     * @param info  a reference to the definition of the type of the data
     *     to be encoded
     *
     * @param sink  destination writer
     *
     * @param field  the field being encoded, used for error context
     *
     * @param index  the index of the field, used for error context
     *
     * @param tag  the name of the element's tag
     *
     * @throws EncoderException if an error occurs as indicated by the exception code
     */
    public void encodeValue(AbstractData data, TypeInfo info, XerWriter sink,
        FieldInfo field, int index, String tag) throws EncoderException {

        // restored when this element is done
        int oldLevel = mNestingLevel;


        try {
            if (!info.isUseableByXER()) {
                throw new EncoderException(ExceptionDescriptor._rules_not_supp_err, (Throwable)null, "XER");
            }

            XerPrimitive pri = primitive(data);

            if (tracingEnabled()) {
                String refModName = null;
                String asnTypeName = data.getBuiltinTypeInfo().getASN1TypeName();
                if (!info.getASN1ModuleName().equalsIgnoreCase("builtin")) {
                    refModName = info.getASN1TypeName();
                }
                trace(new XerTraceBeginType(refModName, asnTypeName, tag));
            }

			sink.startTag(tag);

			// The nesting level is raised only after the start tag is written. The finally block
			// restores it on every exit path.
			mNestingLevel++;
			// A user class that implements XERCoderInterface writes its own contents when that
			// interface is enabled. The start and end tags are still written here around it.
			if (isXERCoderInterfaceEnabled() && info.isUserClass() && (data instanceof XERCoderInterface )) {
				((XERCoderInterface) data).encode(sink);
            } else {
                pri.encode(this, data, info, sink);
            }
			sink.endTag(tag);

            if (tracingEnabled()) {
                trace(new XerTraceEndType());
            }
        } catch (Exception x) {
            EncoderException ex = EncoderException.wrapException(x);
            // Each enclosing encodeValue appends its own context, so a failure deep in a value
            // carries the full path of fields down to the point of failure.
            ex.appendToContextTrace(VisitorException.constructContext(info, field, index));
            throw ex;
        } finally {
            mNestingLevel = oldLevel;
        }
    }

    /**
     * Get a token as formatted text
     *
     * @return a String containing the name of the token and all relevant distinguishing
     *      members of the token information (value if a character, name if a tag, etc).
     */
    String formatToken() {
        return mTokenizer.formatToken();
    }

    /**
     * Get the value of a character token
     *
     * @return an int containing the value of the last character token.
     */
    int getCharValue() {
        return mTokenizer.getCharValue();
    }

    /**
     * Construct a default {@link Tracer} to use with this <code>Coder</code> instance.
     * The default implementation returns an instance of <code>XerTracer</code>.
     *
     * @return a default instance of {@link Tracer} to use with this <code>Coder</code>.
     */
    protected Tracer getDefaultTracer() {
        return new XerTracer();
    }

    /**
     * Return an EncodingRules instance identifying the encoding rules
     * associated with this coder.
     *
     * @return the EncodingRules instance.
     */
    public EncodingRules getEncodingRules() {
        // Any variant other than cBASIC_XER reports the canonical rules. validVariant accepts only
        // the two XER variants.
        return mVariant == cBASIC_XER ? EncodedByBasicXER.rules : EncodedByCanonicalXER.rules;
    }

    /**
     * getIndentWidth shows how many spaces are inserted before each new contained element
     */
    public int getIndentWidth() {
       return mIndentWidth;
    }


    /**
     * Get the name of the last token read
     *
     * @return a String containing the name held by the tokenizer.
     */
    String getName() {
        return mTokenizer.getName();
    }

    /**
     * Read a character from a Tokenizer
     *
     * @param reader  local reference to a reader
     *
     * @return      the character value, or -1 at the end of the input
     *
     * @throws DecoderException if a format error occurs
     *
     * @throws IOException  if an I/O error occurs
     */
    int getNextChar(XerReader reader) throws DecoderException, IOException {
        return getNextChar(reader, null);
    }

    /**
     * Read a character from a Tokenizer
     *
     * @param reader  local reference to a reader
     *
     * @param msg the name of the construct being processed to be included in error
     *              messages when this method returns abnormally
     *
     * @return      the character value, or -1 at the end of the input
     *
     * @throws DecoderException if a format error occurs
     *
     * @throws IOException  if an I/O error occurs
     */
    int getNextChar(XerReader reader, String msg) throws DecoderException, IOException {
        // Only a character token or end of input is accepted here. End of input is returned as -1,
        // and any other token fails, with msg placed before the token text in the error.
        mTokenID = mTokenizer.nextToken(reader);
        if (mTokenID == 8) { // character token
           return mTokenizer.getCharValue();
        } else if (mTokenID == 16) { // end of input
           return -1;
        }
        throw new DecoderException(ExceptionDescriptor._xml_item_mismatch, (Throwable) null,
           msg + ": got " + formatToken());
    }

    /**
     * Retrieves the project's PDU Decoder.
     *
     * @return project's PDU Decoder or <code>null</code> if no such decoder
     *     exists.
     *
     * @see XPDUDecoder
     */
    protected XPDUDecoder getPDUDecoder() {
        // The project must be an XASN1Project. Without a project or XER info, PDU detection is
        // unavailable and null is returned.
        XASN1Project proj = (XASN1Project) getProject();
        if (proj == null) {
            return null;
        }
        XERInfo xerinfo = proj.getXERInfo();
        if (xerinfo == null) {
            return null;
        }
        return xerinfo.getPDUDecoder();
    }

    /**
     * Not to be called; the type-specific overloads below are used instead.
     */
    protected Object getPrimitive(AbstractData data) {
        // The AbstractData overload is a fallback that always throws. Each supported type needs
        // its own overload.
        throw new InternalError("This call should not be used!!!");
    }
    /**
     * <p>Implements <code>getPrimitive</code> for type <code>BMPString</code>.</p>
     */
    protected Object getPrimitive(BMPString string) {
        return XerString16.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>BOOLEAN</code>.</p>
     */
    protected Object getPrimitive(BOOLEAN value) {
        return XerBOOLEAN.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>BitString</code>.</p>
     */
    protected Object getPrimitive(BitString string) {
        return XerBitString.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>Choice</code>.</p>
     */
    protected Object getPrimitive(Choice choice) {
        return XerChoice.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>ContainingBitString</code>.</p>
     */
    protected Object getPrimitive(ContainingBitString string) {
        return XerContainingBitString.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>ContainingOctetString</code>.</p>
     */
    protected Object getPrimitive(ContainingOctetString string) {
        return XerContainingOctetString.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>DecimalReal</code>.</p>
     */
    protected Object getPrimitive(DecimalReal real) {
        return XerDecimalReal.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>DeferredComponent</code>.</p>
     */
    protected Object getPrimitive(DeferredComponent component) {
        // Deferred components and the Huge types are mapped to Unimplemented.c_primitive.
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>EmbeddedPDV</code>.</p>
     */
    protected Object getPrimitive(EmbeddedPDV pdv) {
        return XerSequence.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>Enumerated</code>.</p>
     */
    protected Object getPrimitive(Enumerated enumerated) {
        return XerEnumerated.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>External</code>.</p>
     */
    protected Object getPrimitive(External external) {
        return XerSequence.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>GeneralString</code>.</p>
     */
    protected Object getPrimitive(GeneralString string) {
        return XerString8.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>GeneralizedTime</code>.</p>
     */
    protected Object getPrimitive(GeneralizedTime time) {
        return XerGeneralizedTime.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>GraphicString</code>.</p>
     */
    protected Object getPrimitive(GraphicString string) {
        return XerString8.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeBMPString</code>.</p>
     */
    protected Object getPrimitive(HugeBMPString string) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeBitString</code>.</p>
     */
    protected Object getPrimitive(HugeBitString string) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeContainingBitString</code>.</p>
     */
    protected Object getPrimitive(HugeContainingBitString string) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeContainingOctetString</code>.</p>
     */
    protected Object getPrimitive(HugeContainingOctetString string) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeDeferredComponent</code>.</p>
     */
    protected Object getPrimitive(HugeDeferredComponent component) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeInteger</code>.</p>
     */
    protected Object getPrimitive(HugeInteger integer) {
        return XerHugeInteger.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeOctetString</code>.</p>
     */
    protected Object getPrimitive(HugeOctetString string) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeOpenType</code>.</p>
     */
    protected Object getPrimitive(HugeOpenType type) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeRelaySafeChoice</code>.</p>
     */
    protected Object getPrimitive(HugeRelaySafeChoice choice) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeRelaySafeSequence</code>.</p>
     */
    protected Object getPrimitive(HugeRelaySafeSequence sequence) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeRelaySafeSet</code>.</p>
     */
    protected Object getPrimitive(HugeRelaySafeSet set) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeSequenceOf</code>.</p>
     */
    protected Object getPrimitive(HugeSequenceOf of) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeSetOf</code>.</p>
     */
    protected Object getPrimitive(HugeSetOf of) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeString</code>.</p>
     */
    protected Object getPrimitive(HugeString string) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>HugeUTF8String16</code>.</p>
     */
    protected Object getPrimitive(HugeUTF8String16 string) {
        return Unimplemented.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>IA5String</code>.</p>
     */
    protected Object getPrimitive(IA5String string) {
        return XerString8.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>INTEGER</code>.</p>
     */
    protected Object getPrimitive(INTEGER integer) {
        return XerINTEGER.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>InstanceOf</code>.</p>
     */
    protected Object getPrimitive(InstanceOf of) {
        return XerSequence.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>MixedReal</code>.</p>
     */
    protected Object getPrimitive(MixedReal real) {
        return XerMixedReal.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>Null</code>.</p>
     */
    protected Object getPrimitive(Null n) {
        return XerNull.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>NumericString</code>.</p>
     */
    protected Object getPrimitive(NumericString string) {
        return XerString8.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>ObjectDescriptor</code>.</p>
     */
    protected Object getPrimitive(ObjectDescriptor descriptor) {
        return XerString8.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>ObjectIdentifier</code>.</p>
     */
    protected Object getPrimitive(ObjectIdentifier identifier) {
        return XerObjectIdentifier.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>OctetString</code>.</p>
     */
    protected Object getPrimitive(OctetString string) {
        return XerOctetString.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>OpenType</code>.</p>
     */
    protected Object getPrimitive(OpenType type) {
        return XerOpenType.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>PrintableString</code>.</p>
     */
    protected Object getPrimitive(PrintableString string) {
        return XerString8.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>Real</code>.</p>
     */
    protected Object getPrimitive(Real real) {
        return XerBinaryReal.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>RelativeObjectIdentifier</code>.</p>
     */
    protected Object getPrimitive(RelativeObjectIdentifier identifier) {
        return XerObjectIdentifier.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>RelaySafeChoice</code>.</p>
     */
    protected Object getPrimitive(RelaySafeChoice choice) {
        return XerRelaySafeChoice.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>RelaySafeSequence</code>.</p>
     */
    protected Object getPrimitive(RelaySafeSequence sequence) {
        return XerRelaySafeSequence.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>RelaySafeSet</code>.</p>
     */
    protected Object getPrimitive(RelaySafeSet set) {
        return XerRelaySafeSet.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>Sequence</code>.</p>
     */
    protected Object getPrimitive(Sequence sequence) {
        return XerSequence.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>SequenceOf</code>.</p>
     */
    protected Object getPrimitive(SequenceOf of) {
        return XerContainer.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>Set</code>.</p>
     */
    protected Object getPrimitive(Set set) {
        return XerSet.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>SetOf</code>.</p>
     */
    protected Object getPrimitive(SetOf of) {
        return XerSetOf.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>TeletexString</code>.</p>
     */
    protected Object getPrimitive(TeletexString string) {
        return XerString8.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>UTCTime</code>.</p>
     */
    protected Object getPrimitive(UTCTime time) {
        return XerUTCTime.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>UTF8String16</code>.</p>
     */
    protected Object getPrimitive(UTF8String16 string) {
        return XerString16.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>UTF8String32</code>.</p>
     */
    protected Object getPrimitive(UTF8String32 string) {
        return XerString32.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>UTF8String</code>.</p>
     */
    protected Object getPrimitive(UTF8String string) {
        return XerString8.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>UniversalString</code>.</p>
     */
    protected Object getPrimitive(UniversalString string) {
        return XerString32.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>UnrestrCharacterString</code>.</p>
     */
    protected Object getPrimitive(UnrestrCharacterString string) {
        return XerSequence.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>VideotexString</code>.</p>
     */
    protected Object getPrimitive(VideotexString string) {
        return XerString8.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>VisibleString</code>.</p>
     */
    protected Object getPrimitive(VisibleString string) {
        return XerString8.c_primitive;
    }

    /**
     * <p>Implements <code>getPrimitive</code> for type <code>XRelaySafeEnumerated</code>.</p>
     */
    protected Object getPrimitive(XRelaySafeEnumerated enumerated) {
        return XerRelaySafeEnumerated.c_primitive;
    }

    /**
     * Read the character tokens that follow as a string; an empty element
     * yields an empty string.
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @throws DecoderException if the input is not well formed
     *
     * @throws IOException  A general I/O error
     */
    String getString(XerReader reader) throws DecoderException, IOException {
        // Unlike decodeString8 and decodeString16, this method leaves the tokenizer's escape and
        // white-space settings unchanged.
        if (isEmptyElement()) {
            return "";
        }
        mAccumulator.setLength(0);
        while (mTokenizer.nextToken(reader) == 8) { // character token
            mAccumulator.append((char)mTokenizer.getCharValue());
        }
        return mAccumulator.toString();
    }

    /**
     * Read the character tokens that follow as a string, starting with
     * the given character.
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     *  @param cInitial the first character to be included in the string
     *
     * @throws DecoderException if the input is not well formed
     *
     * @throws IOException  A general I/O error
     */
    String getString(XerReader reader, int cInitial) throws DecoderException, IOException {
        // The initial character is usually one already read by the caller, so it is placed first
        // in the result before the remaining characters.
        mAccumulator.setLength(0);
        mAccumulator.append((char)cInitial);
        while (mTokenizer.nextToken(reader) == 8) { // character token
            mAccumulator.append((char)mTokenizer.getCharValue());
        }
        return mAccumulator.toString();
    }

    /**
     * Get the truncation limit of the tracer
     *
     * @return the tracer's truncation limit.
     */
    int getTraceLimit() {
        return mTracer.getTruncationLimit();
    }

    /**
     * Method allowing the subclass to define the appropriate leading text
     * for an XML encoding.
     *
     * @return a string in the appropriate format for an XML declaration
     */
    public String getXMLDeclaration() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    }


    /**
     * Increment the indentation level for tag display when cCOMPACT mode is not enabled
     */
    void indent() {
        ++mIndentLevel;
    }

    /**
     * Only rigorous types are checked. The value returned by attaching the coder to the project
     * picks the outcome: the project itself means success, null (which includes the no-project
     * case) gives _uae, this coder gives _expired, and anything else gives _uae1.
     */
    private ExceptionDescriptor initPDUInfo(TypeInfo info) {
        if (info.isRigorous()) {
            Object typeKey = null;

            if (mProject != null) {
               typeKey = mProject.attach(this);
            }

            if (typeKey == null ) {
                return (ExceptionDescriptor._uae);
            } else if (typeKey == mProject) {
                return (null);
            } else if (typeKey == this) {
                return (ExceptionDescriptor._expired);
            } else {
                return (ExceptionDescriptor._uae1);
            }
        }
        return (null);
    }

    /**
     * Return true if the coder is configured for XER basic encoding
     */
    final boolean isBasic() {
        return mVariant == cBASIC_XER;
    }

    /**
     * Return true if the coder is configured for XER canonical encoding
     */
    final boolean isCanonical() {
        return mVariant == cCANONICAL_XER;
    }

    /**
     * Return true if the compact option is on.  The compact option (always
     * on in canonical XER) suppresses newlines and indentation.
     */
    final boolean isCompact() {
        // Canonical XER counts as compact even when cCOMPACT is not set.
        return (mOptions & cCOMPACT) != 0 || isCanonical();
    }

    /**
     * Return true if the last token read was an "empty tag" of the form
     * &lt;tag/&gt;
     *
     * @return true if the last token read was an empty tag.
     */
    boolean isEmptyElement() {
        // Tests the tokenizer's current token, which is the last token it read, whichever method
        // read it.
        return mTokenizer.getTokenID() == 4; // empty element tag
    }

    /**
     * Return true if the last token read was an "end tag" of the form
     * &lt;/tag&gt;
     *
     * @return true if the last token read was an end tag.
     */
    boolean isEndTag() {
        return mTokenizer.getTokenID() == 2; // end tag
    }

    /**
     * {@inheritDoc}
     *
     * XerCoder supports PDU Detection, so this method returns <code>true</code>
     * if a non-<code>null</code> <code>PDUDecoder</code> instance can be retrieved
     * from the referenced <code>XASN1Project</code> instance.
     *
     * @return <code>true</code> if a <code>PDUDecoder</code> instance can be retrieved
     *      from the <code>XASN1Project</code> instance.
     *
     * @see XPDUDecoder
     */
    public final boolean isPDUDetectionAvailable() {
        return getPDUDecoder() != null;
    }

    /**
     * This option controls whether a leading XML declaration
     * ("&lt;?xml ...?&gt;") is included at the beginning of a Basic XER
     * file.
     *
     * @return true if the option to include an XML declaration is set.
     */
    final boolean needXMLDeclaration() {
        // Canonical XER never writes the declaration, whatever the option says.
        return (mOptions & cNO_XML_DECLARATION) == 0
            && isBasic();
    }

    /**
     * Write a newline and the current indentation, unless the compact option is on.
     *
     * @param writer a local reference to the
     *     <code>XerWriter</code> to which bytes are written.
     *
     * @throws IOException if a newline cannot be written to the indicated destination
     */
    void newline(XerWriter writer) throws IOException {
        // In compact mode, which canonical XER always uses, nothing at all is written, not even
        // the newline.
        if (!isCompact() ) { // add newline and indentation formatting that is irrelevant to the ASN.1 encoding but makes it easier for a human to peruse
            int width;
            writer.write('\n');
            // Spaces are the indent level times the indent width. For example, level 3 with width
            // 2 gives a newline followed by 6 spaces.
            width = mIndentLevel * mIndentWidth;
            for (int i = 0; i < width; i++) {
                writer.write(' ');
            }
        }
    }

    /**
     * Scan the next input token, returning its type as an int.
     *
     * @param src a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @return integer constant indicating the token type
     *
     * @throws DecoderException if the input is not well formed
     *
     * @throws IOException if a more fundamental data read error is encountered
     */
    int nextToken(XerReader src) throws DecoderException, IOException {
        return mTokenID = mTokenizer.nextToken(src);
    }

    /**
     * Open the tracer associated with this <code>Coder</code>, creating
     * the default tracer if none is set.
     */
    protected void openTracer() {
        if (mTracer == null) {
            mTracer = getDefaultTracer();
        }
        mTracer.open();
    }

    protected XerPrimitive primitive(AbstractData data) {
        // The data object chooses its primitive through this coder, so the matching getPrimitive
        // overload decides which primitive is returned.
        return (XerPrimitive) data.selectPrimitive(this);
    }

    /**
     * Push the last token back to the tokenizer.
     */
    void pushBack() {
        mTokenizer.pushBack();
    }

    /**
     * set indentWidth shows how many spaces are inserted before each new contained element
     */
    public void setIndentWidth(int indentWidth) {
       // No check is made. A zero or negative width produces no indentation spaces.
       mIndentWidth = indentWidth;
    }


    /**
     * Skip the contents of an empty or contents-tagged value reading until the
     * ending tag is read.
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @throws DecoderException if the input is not well formed
     *
     * @throws IOException if the input source cannot be read
     */
    void skipContents(XerReader reader) throws DecoderException, IOException {
        // skipContents counts only tags whose name matches mTag, the last tag read. Nested
        // elements with the same name stay balanced, and tags with other names are passed over.
        // For example, skipping after <A> through <A></A></A> stops at the second </A>.
        String tmpTag = mTag;
        int depth = 1;

        // An empty element tag has no contents and no end tag, so there is nothing to skip.
        if (isEmptyElement()) {
            return;
        }
        do {
            reader.setMark();
            mTokenID = mTokenizer.nextToken(reader);
            if (mTokenID == 2 && tmpTag.equals(mTokenizer.getName())) { // end tag
                --depth;
            } else if (mTokenID == 1 && tmpTag.equals(mTokenizer.getName())) { // start tag
                ++depth;
            }
        } while (depth > 0);
    }

    /**
     * Skip the contents of a value, reading until the ending tag
     * is read
     *
     * @param reader a local reference to the
     *     <code>XerReader</code> from which bytes are read.
     *
     * @param traceIsEnabled whether the skipped value is traced
     *
     * @throws DecoderException if the input is not well formed
     *
     * @throws IOException if the input source cannot be read
     */
    void skipContents(XerReader reader, boolean traceIsEnabled) throws DecoderException, IOException {
        if (traceIsEnabled && tracingEnabled()) {
            trace(new XerTraceField("unknown"));
            trace(new XerTraceBeginType(null,"*SKIPPED*", mTag));
            trace(new XerTraceContents("<skipped>"));
        }
        skipContents(reader);
        if (traceIsEnabled && tracingEnabled()) {
            trace(new XerTraceEndType());
        }
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        if (!isCanonical()) {
          return (XER_CODER);
        } else {
          return (CXER_CODER);
        }
    }

    /**
     * Send a trace event to the tracer associated with this <code>Coder</code>.
     *
     * @param event a reference to the <code>TraceEvent</code> instance to be
     *     sent to the tracer.
     */
    protected void trace(TraceEvent event) {
        mTracer.trace(event);
    }


    /**
     * Trace an unknown huge extension value that is relayed.
     */
    public void traceHugeUnknownExtension(int len) {
        trace(new XerTraceField("unknown"));
        trace(new XerTraceBeginType(null,"*RELAYED*; ", null));
        trace(new XerTraceContents("<ValueInFile>"));
        trace(new XerTraceEndType());
    }

    /**
     * Trace an unknown extension value that is relayed.
     */
    public void traceUnknownExtension(byte[] value) {
        trace(new XerTraceField("unknown"));
        trace(new XerTraceBeginType(null,"*RELAYED*; ", null));
        // value must not be null, since its length is read to trace all of its bytes.
        Debug.debugOctets(value, 0, value.length, getTraceLimit());
        trace(new XerTraceEndType());
    }

    /**
     * Decrement the indentation level for tag display when cCOMPACT mode is
     * not enabled.
     */
    void undent() {
        // The level never goes below zero, even if undent is called more often than indent.
        if (mIndentLevel > 0) {
            --mIndentLevel;
        }
    }

    /**
     * <p>Returns the mask of option flags valid for this <code>XerCoder</code>
     * instance.</p>
     *
     * <p><code>XerCoder</code> adds the following option flags:
     * <br>&nbsp;&nbsp;&nbsp;&nbsp;{@link #cCOMPACT cCOMPACT }
     * <br>&nbsp;&nbsp;&nbsp;&nbsp;{@link #cNO_XML_DECLARATION }
     * </p>
     *
     * @return the valid option flags mask
     *
     * @see Coder#getOption
     * @see Coder#setOption
     */
    protected int validOptions() {
        // Adds cCOMPACT and cNO_XML_DECLARATION to the options that every Coder accepts.
        return Coder.getValidOptions() | cCOMPACT | cNO_XML_DECLARATION;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean validVariant(int variant) {
        switch (variant) {
            case cBASIC_XER:
            case cCANONICAL_XER:
                return true;
        }
        return false;
    }

    /**
     * Write a byte array to the specified <code>OutputStream</code>.
     *
     * @param theBytes bytes to be written to the output stream.
     *
     * @param length the number of bytes to write.
     *
     * @param out destination stream.
     *
     * @throws IOException if a write error occurs.
     */
    public void writeBytes(byte[] theBytes, int length, OutputStream out) throws IOException {
        out.write(theBytes, 0, length);
    }

    /**
     * Write a character, escaping control characters and XML markup characters.
     *
     * @param cc  character to encode
     *
     * @param writer a local reference to the
     *     <code>XerWriter</code> to which bytes are written.
     */
    void writeChar(int cc, XerWriter writer) throws IOException {
        // Control characters below 0x20 that have an entry in ctlEscapes are written as an empty
        // element with that name, not as raw characters. Control characters without an entry are
        // written as they are.
        if (cc >= 0 && cc < 0x20 && Tokenizer.ctlEscapes[(char)cc] != null) {
            writer.emptyElement(Tokenizer.ctlEscapes[(char)cc]);
            return;
        } else if (cc == '<') {
            writer.write("&lt;");
        } else if (cc == '>') {
            writer.write("&gt;");
        } else if (cc == '&') {
            writer.write("&amp;");
        } else {
            writer.writeChar(cc);
        }
    }


}

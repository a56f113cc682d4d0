/*
 * Converts ASN.1 values to XML text and back. It sends each value to a per-type handler returned
 * by the getPrimitive overloads through primitive(). Encoding runs encode, then doEncode, then
 * encodeValue; encodeValue writes the element or attribute wrapper around the handler's output.
 * Decoding runs decode, then doDecode, then decodeValue, which reads tags through a shared
 * tokenizer; afterwards doDecode decodes any open-type values it found in further rounds. Handlers
 * share coder state through package-level start/end methods: the current tag, the list, union and
 * attribute flags, and a stack of embedded values tied to nesting levels, so each start call must
 * be paired with its end call.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractContainer;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractOpenType;
import com.obvivia.asn1.AbstractString;
import com.obvivia.asn1.AbstractString16;
import com.obvivia.asn1.AbstractString32;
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
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.Resolver;
import com.obvivia.coders.TraceEvent;
import com.obvivia.coders.Tracer;
import com.obvivia.coders.xer.XerString32Accumulator;
import com.obvivia.metadata.Bounds;
import com.obvivia.metadata.ChoiceInfo;
import com.obvivia.metadata.CollectionInfo;
import com.obvivia.metadata.ContainerInfo;
import com.obvivia.metadata.EncodedByEXER;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.SequenceInfo;
import com.obvivia.metadata.SetInfo;
import com.obvivia.metadata.Tags;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XERInfo;
import com.obvivia.metadata.XNamespace;
import com.obvivia.metadata.XPDUDecoder;
import com.obvivia.metadata.XPiORComment;
import com.obvivia.metadata.XTags;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.UTF8Reader;
import com.obvivia.util.UTF8Writer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.io.Writer;
import java.util.Enumeration;

/**
 * This is the implementation of the Extended XML Encoding Rules.
 *
 * @see Coder
 */

public class EXerCoder extends Coder {

	public static final String EXER_CODER = "Extended XML Encoding Rules (EXER) Coder";

	/**
	 * The basic EXER variant; it is the default and the only variant this coder accepts.
	 */
	public static final int cBASIC_EXER = 30;
	/**
	 * For Marshalling, this option tells the {@link #encode(AbstractData, OutputStream, TypeInfo)} method to write a
	 * compact representation.
	 */
	public static final int cCOMPACT = 0x0080;

	/**
	 * For Marshalling, this option tells the {@link #encode(AbstractData, OutputStream, TypeInfo)} method to not write
	 * out an XML declaration.
	 */
	public static final int cNO_XML_DECLARATION = 0x0100;

	/**
	 * Written before the root element unless the cNO_XML_DECLARATION option bit is set; see
	 * doEncode and needXMLDeclaration.
	 */
	protected static final String cXML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Read through getIndentWidth and stored by setIndentWidth without any range check.
	 */
	protected int mIndentWidth = 2; /*
								 * Number of indentation spaces to include at the beginning of each line in the
								 * encoding.
								 */

	protected EXerWriter mWriter = null;

	/**
	 * Created by the first doDecode and reset at the start of every decode. Most decode helpers
	 * below delegate to it, so they only work once a decode has started.
	 */
	private ETokenizer mTokenizer = null;
	/**
	 * The last tag read by decodeStartTag or decodeTag. reencodeStartTag and skipContents rebuild
	 * or skip the element that this tag opened.
	 */
	ETokenizer.Tag mTag;

	/**
	 * Wraps the input stream of the current decode and is replaced on every doDecode.
	 */
	protected EXerReader mSource = null;

	/**
	 * Set by startDecodingUnion and cleared by endDecodeUnionValue or endDecodingUnion. While it
	 * is set and not converting, decodeString returns at most one string token.
	 */
	boolean mDecodeUnion = false;

	protected EmbedValueStack mEmbValuesStack = new EmbedValueStack(this);

	/**
	 * A stack of containers that receive or supply embedded values. Each entry also stores the
	 * tokenizer nesting level it belongs to and a cursor into the container. The three arrays are
	 * parallel and are indexed together below mTop.
	 */
	static class EmbedValueStack {
		EmbedValueStack(EXerCoder coder) {
			mEmbValuesStack = new AbstractContainer[cINITIAL_SIZE];
			mEmbValuesLevel = new int[cINITIAL_SIZE];
			mEmbValuesIndex = new int[cINITIAL_SIZE];
			mTop = 0;
			mCoder = coder;
		}

		/**
		 * Gives the cursor of the top entry, or 0 when the stack is empty.
		 */
		int getCurrentIndex() {
			if (mTop > 0)
				return mEmbValuesIndex[mTop - 1];
			else
				return 0;
		}

		int getCurrentSize() {
			if (mTop > 0)
				return mEmbValuesStack[mTop - 1].getSize();
			else
				return 0;
		}

		/**
		 * Post-increments the cursor, so each call consumes one value. The cursor is not checked
		 * against the size here; writeEmbedValue checks it before calling.
		 */
		AbstractData getNextEmbedValue() {
			if (mTop > 0)
				return mEmbValuesStack[mTop - 1].getElement(mEmbValuesIndex[mTop - 1]++);
			else
				return null;
		}

		int getSize() {
			return mTop;
		}

		/**
		 * Looks only at the top entry. A level whose entry lies beneath a deeper one reports false
		 * until the deeper entry is popped.
		 */
		boolean levelHasEmbedValues(int level) {
			if (mTop > 0 && mEmbValuesLevel[mTop - 1] == level)
				return true;
			else
				return false;
		}

		/**
		 * True when the stack is empty, every value has been consumed, or the next value is null
		 * or has size zero. The cast requires the container's elements to be strings.
		 */
		boolean nextEmpty() {
			AbstractString nextEmb = null;
			if (mTop > 0 && mEmbValuesStack[mTop - 1].getSize() > mEmbValuesIndex[mTop - 1])
				nextEmb = (AbstractString) mEmbValuesStack[mTop - 1].getElement(mEmbValuesIndex[mTop - 1]);
			return nextEmb == null || nextEmb.getSize() == 0;
		}

		/**
		 * mTop is decremented before the check, so the entry is already removed when the exception
		 * is thrown. The check requires every value to be consumed: for example, a cursor of 2
		 * with 3 elements fails with "2 != 3". The slot is nulled so the stack no longer holds the
		 * container.
		 */
		void pop() throws EncoderException {
			if (mTop-- > 0) {
				int index = mEmbValuesIndex[mTop];
				int size = mEmbValuesStack[mTop].getSize();
				if (size != index)
					throw new EncoderException(ExceptionDescriptor._xml_embed_size, null, "" + index + " != " + size);
				mEmbValuesStack[mTop] = null;
			}
		}

		/**
		 * When full, all three arrays grow by cINCREMENT, so capacity goes 4, 8, 12. A new entry
		 * always starts with its cursor at 0.
		 */
		void push(AbstractContainer value, int level) {
			if (mTop == mEmbValuesStack.length) {
				int newSize = mTop + cINCREMENT;
				int[] index = new int[newSize];
				int[] level2 = new int[newSize];
				AbstractContainer[] value2 = new AbstractContainer[newSize];
				System.arraycopy(mEmbValuesIndex, 0, index, 0, mTop);
				System.arraycopy(mEmbValuesLevel, 0, level2, 0, mTop);
				System.arraycopy(mEmbValuesStack, 0, value2, 0, mTop);
				mEmbValuesIndex = index;
				mEmbValuesLevel = level2;
				mEmbValuesStack = value2;
			}
			mEmbValuesStack[mTop] = value;
			mEmbValuesLevel[mTop] = level;
			mEmbValuesIndex[mTop++] = 0;
		}

		/**
		 * Called at the start of every doEncode and doDecode, so entries left by an earlier failed
		 * run never carry over.
		 */
		void reset() {
			for (int i = 0; i < mTop; i++)
				mEmbValuesStack[i] = null;
			mTop = 0;
		}

		/**
		 * Appends and advances together, so the cursor stays equal to the number of values added
		 * while decoding. The stack must not be empty.
		 */
		void setDefaultEmbedValue(AbstractData value) {
			mEmbValuesStack[mTop - 1].addElement(value);
			mEmbValuesIndex[mTop - 1]++;
		}

		/**
		 * Creates an instance of the container's element type, sets the text as 32-bit or 16-bit
		 * string content, appends it and advances the cursor. Any failure, including a failed
		 * cast, is rethrown as a DecoderException.
		 */
		void setNextEmbedValue(String value) throws DecoderException {
			try {
				AbstractContainer container = mEmbValuesStack[mTop - 1];
				ContainerInfo cInfo = (ContainerInfo) container.getTypeInfo();
				TypeInfo eType = cInfo.getElementType();
				AbstractString aS = (AbstractString) eType.createInstance();
				if (aS instanceof AbstractString32)
					((AbstractString32) aS).setValue(value);
				else if (aS instanceof AbstractString16)
					((AbstractString16) aS).setValue(value);
				else
					throw new Exception("TODO");
				container.addElement(aS);
				mEmbValuesIndex[mTop - 1]++;
			}
			catch (Exception e) {
				throw DecoderException.wrapException(e);
			}
		}

		/**
		 * Throws once the top container is exhausted, for example a cursor of 3 with 3 elements.
		 * Otherwise it encodes the next value with a null name, so encodeValue writes the bare
		 * content with no element tags.
		 */
		void writeEmbedValue(EXerWriter w) throws MetadataException, EncoderException {
			int index = getCurrentIndex();
			int size = getCurrentSize();
			if (index >= size)
				throw new EncoderException(ExceptionDescriptor._xml_embed_size, null, index);

			AbstractData aD = getNextEmbedValue();
			mCoder.encodeValue(aD, aD.getTypeInfo(), w, null, -1, null, null);
		}

		private static final int cINCREMENT = 4;
		private static final int cINITIAL_SIZE = 4;
		private EXerCoder mCoder;
		private AbstractContainer[] mEmbValuesStack;
		private int[] mEmbValuesIndex;
		private int[] mEmbValuesLevel;
		private int mTop;
	}

	/**
	 * Reset to 0 at the start of every doEncode.
	 */
	protected int mIndentLevel = 0;
	private StringBuffer mAccumulator = new StringBuffer();
	/**
	 * Scratch buffer shared by decodeString32 and utf8ToUcs4. Both reset it on entry, so each
	 * result array must be taken before the next call.
	 */
	XerString32Accumulator mIntAccumulator = new XerString32Accumulator();

	boolean mDecodingEmptyContent = false;
	boolean mIsInList = false;
	boolean mIsInAttributeList = false;

	/**
	 * Set by startEncodingAttribute and cleared by the next encodeValue, which then writes an
	 * attribute instead of an element.
	 */
	boolean mNextValueIsAttribute = false;

	/**
	 * Initializes the coder, with default variant (0x1e) and with default options.
	 */

	public EXerCoder() {
		super();
	}

	/**
	 * Initializes the coder, with an associated project, default variant (0x1e) and with default options.
	 */

	public EXerCoder(ASN1Project project) {
		super(project);
	}

	/**
	 * Initializes the coder with a project, explicit variant and explicit options.
	 */

	protected EXerCoder(ASN1Project project, int variant, int options, int growthPolicy) {
		super(project, variant, options, growthPolicy);
	}

	/**
	 * Customizes asn1TypeNameToXml for use in the EXerCoder.
	 *
	 * @param name
	 *            to convert
	 * @return the correct XML name.
	 */

	public String asn1TypeNameToXml(String name) {
		// Switches on the length so that each name is compared only with the few candidates of
		// that length. For example, "BIT STRING" (10 characters) becomes "BIT_STRING", while an
		// unlisted name such as "INTEGER" comes back unchanged. Several wrapper types map to
		// "SEQUENCE", matching their getPrimitive mapping to EXerSequence.
		switch (name.length()) {
		case 6: // "SET OF"
			if ("SET OF".equals(name))
				return "SET_OF";
			break;
		case 8: // "EXTERNAL"
			if ("EXTERNAL".equals(name))
				return "SEQUENCE";
			break;
		case 10: // "BIT STRING"
			if ("BIT STRING".equals(name))
				return "BIT_STRING";
			break;
		case 11: // "SEQUENCE OF", "INSTANCE OF"
			if ("SEQUENCE OF".equals(name))
				return "SEQUENCE_OF";
			else if ("INSTANCE OF".equals(name))
				return "SEQUENCE";
			break;
		case 12: // "OCTET STRING", "RELATIVE-OID", "EMBEDDED PDV"
			if ("OCTET STRING".equals(name))
				return "OCTET_STRING";
			else if ("RELATIVE-OID".equals(name))
				return "RELATIVE_OID";
			else if ("EMBEDDED PDV".equals(name))
				return "SEQUENCE";
			break;
		case 16: // "CHARACTER STRING"
			if ("CHARACTER STRING".equals(name))
				return "SEQUENCE";
			break;
		case 17: // "OBJECT IDENTIFIER"
			if ("OBJECT IDENTIFIER".equals(name))
				return "OBJECT_IDENTIFIER";
			break;
		case 21: // "TYPE-IDENTIFIER.&Type"
			if ("TYPE-IDENTIFIER.&Type".equals(name))
				return "OPEN_TYPE";
		}
		return name;
	}

	/**
	 * Writes nothing unless the writer reports that embedded values are in use. The
	 * MetadataException is wrapped so that callers see only EncoderException.
	 */
	void checkEmbedValues(EXerWriter w) throws EncoderException {
		if (w.useEmbedValues())
			try {
				mEmbValuesStack.writeEmbedValue(w);
			}
			catch (MetadataException e) {
				throw EncoderException.wrapException(e);
			}
	}

	/**
	 * @see com.obvivia.coders.Coder#closeTracer()
	 */
	protected void closeTracer() {
		// Emits the end event before closing; does nothing when no tracer exists.
		if (mTracer == null)
			return;
		mTracer.trace(new EXerTraceEnd());
		mTracer.close();
	}

	/**
	 * @see com.obvivia.coders.Coder#decode(com.obvivia.coders.BitInput, com.obvivia.asn1.TypeInfo)
	 */
	public AbstractData decode(BitInput input, TypeInfo rootTypeInfo) throws DecodeFailedException {
		// Relies on the BitInput also being an InputStream; otherwise the cast fails.
		return decode((InputStream) input, rootTypeInfo);
	}

	/**
	 * Decodes an EXER value from a stream into a Java object.
	 *
	 * @param pdu
	 *            - the input stream to read from.
	 * @param expected
	 *            The Java object that provides the TypeInfo metadata against which to decode.
	 */
	public AbstractData decode(InputStream pdu, AbstractData expected) throws DecoderException {
		// A null expected value leaves the type null, so doDecode picks the root type from the
		// project's PDU decoder. This overload also runs constraint validation on the result; the
		// TypeInfo overload does not.
		AbstractData result = null;

		try {
			beginDecoding();

			TypeInfo expectedType = null;

			try {
				expectedType = expected == null ? null : expected.getTypeInfo();
			}
			catch (Exception e1) {
				throw DecoderException.wrapException(e1);
			}

			result = doDecode(pdu, expectedType);

			if (constraintsEnabled())
				decValidate(result, null);
		} finally {
			// endDecoding runs even after a failure, keeping it paired with beginDecoding.
			endDecoding();
		}

		return result;
	}

	/**
	 * Decodes an EXER value from a stream into a Java object.
	 *
	 * @param pdu
	 *            - the input stream to read from.
	 * @param expected
	 *            The TypeInfo metadata against which to decode.
	 */
	public AbstractData decode(InputStream pdu, TypeInfo expected) throws DecodeFailedException {
		AbstractData result = null;

		try {
			beginDecoding();
			result = doDecode(pdu, expected);
		}

		finally {
			endDecoding();
		}

		return result;
	}

	/**
	 * Reads in an empty-element tag, throwing an exception if the next token is not one.
	 *
	 * @param pdu
	 *            - the input stream to read from.
	 * @throws IOException
	 *             if a problem occurs on the stream.
	 * @throws DecoderException
	 *             if the next token is not an empty-element tag.
	 * @see ETokenizer.Tag
	 */

	protected ETokenizer.Tag decodeEmptyElementTag(EXerReader pdu) throws IOException, DecoderException {
		// Throws with the actual token formatted into the message, so a start tag or text in this
		// position reports what was found.
		int kind = mTokenizer.nextToken(pdu, 8);
		if (kind != 9) // 9: empty-element tag
			throw new DecoderException(ExceptionDescriptor._xml_empty_tag_expected, null, "got: " + mTokenizer.formatToken());
		return mTokenizer.getTagToken();
	}

	/**
	 * Conditionally reads in an empty-element tag; if the next token is not one, it is pushed back and null is
	 * returned.
	 *
	 * @param pdu
	 *            - the input stream to read from.
	 * @throws IOException
	 *             if a problem occurs on the stream.
	 * @throws DecoderException
	 *             if the stream cannot be tokenized.
	 * @see ETokenizer.Tag
	 */

	protected ETokenizer.Tag decodeEmptyElementTagList(EXerReader pdu) throws IOException, DecoderException {
		// Pushes a non-matching token back, so the next reader sees it unchanged.
		int kind = mTokenizer.nextToken(pdu, 8);
		if (kind != 9) {
			mTokenizer.pushbackToken();
			return null;
		}
		return mTokenizer.getTagToken();
	}

	/**
	 * Reads in an end tag with the specified name, throwing an exception if the tag doesn't match.
	 *
	 * @param pdu
	 *            - the input stream to read from.
	 * @param expected
	 *            - the name of the expected tag
	 * @throws IOException
	 *             if a problem occurs on the stream.
	 * @throws DecoderException
	 *             if the next token is not an end tag, or the tag is not the expected one.
	 * @see ETokenizer.Tag
	 */

	protected ETokenizer.Tag decodeEndTag(EXerReader pdu, String expected) throws DecoderException, IOException {

		// Checks the token kind first, then compares the full name, prefix included, with the name
		// captured from the start tag.
		int kind = mTokenizer.nextToken(pdu, 8);
		if (kind != 8) { // 8: end tag
			String msg = "got: " + mTokenizer.formatToken();
			throw new DecoderException(ExceptionDescriptor._xml_end_tag_expected, null, msg);
		}
		ETokenizer.Tag tag = mTokenizer.getTagToken();

		if (!expected.equals(tag.getName()))
			throw new DecoderException(ExceptionDescriptor._xml_tags_mismatch, null, tag.getName());
		return tag;
	}

	/**
	 * Reads in a start tag or an empty-element tag with any name.
	 *
	 * @param pdu
	 *            - the input stream to read from.
	 * @throws DecoderException
	 *             if the next token is neither a start tag nor an empty-element tag
	 * @throws IOException
	 *             if there is an Exception from the Stream methods
	 *
	 * @return tag
	 */
	protected ETokenizer.Tag decodeStartTag(EXerReader pdu) throws DecoderException, IOException {
		// Also stores the tag in mTag for later reencodeStartTag or skipContents calls.
		int kind = mTokenizer.nextToken(pdu, 8);
		if ((kind != 4) && (kind != 9)) // 4: start tag, 9: empty-element tag
			throw new DecoderException(ExceptionDescriptor._xml_start_tag_or_empty_tag_expected, null, null);
		mTag = mTokenizer.getTagToken();
		return mTag;
	}

	/**
	 * Reads in character data up to the next token that is neither a string nor (when converting) a special-character
	 * element.
	 *
	 * @param pdu
	 *            - the input stream to read from.
	 * @throws IOException
	 *             if a problem occurs on the stream.
	 * @throws DecoderException
	 *             if the stream cannot be tokenized.
	 */

	protected String decodeString(EXerReader pdu, boolean converting, int kind, boolean checkspace) throws IOException,
			DecoderException {

		// An empty-element tag has no content, so "" is returned without reading, except when
		// reading an attribute value or a list item, whose text comes from the tokenizer rather
		// than from element content.
		if (decodingAttribute() || mIsInList || !isEmptyElement()) {
			// 0x10 is the STRING bit, the same bit decodeString32 clears; 0x80 is added only while
			// a list is being decoded.
			int flags = kind | 0x10;
			if (isInList()) {
				flags |= 0x80;
			}
			kind = nextToken(pdu, flags);

			// In a union or list, a non-converting read takes at most one string token; any other
			// token yields "" and is not pushed back.
			if ((mDecodeUnion || mIsInList) && !converting) {
				if (kind == 7) {
					// use of getStringToken without embed values is okay here
					return mTokenizer.getStringToken();
				}
				else
					return "";
			}

			// Joins text tokens with characters from special-character empty elements. For
			// example, the text "a", then such an element, then the text "b" give "a", that
			// character and "b" in one string. Any other token is pushed back for the caller, and
			// the loop ends.
			boolean cont = true;
			String ss = "";
			do {

				if (kind == 7) { // 7: string
					ss += mTokenizer.getStringToken();
				}
				else if (kind == 9) {

					int specialCharValue = ETokenizer.specialCharValue(mTokenizer.getTagToken(), checkspace);
					if (specialCharValue != -1)
						ss += (char) specialCharValue;
					else {
						pushbackToken(); // Process tag in calling function.
						cont = false;
					}
				}
				else {
					pushbackToken(); // Process tag in calling function.
					cont = false;
				}
				// A token ended by whitespace ends the value after that token, which separates
				// items in a list.
				if (cont && mTokenizer.isTerminatedByWhitespace()) {
					cont = false; // leave loop
				}
				else if (cont) {
					kind = nextToken(pdu, flags);
				}
			} while (cont);

			return ss;

		}

		return "";

	} // String

	// keep accumulating into an int array
	protected int[] decodeString32(EXerReader pdu, boolean converting, int kind, boolean checkspace) throws IOException,
			DecoderException {
		// An empty element outside an attribute yields a zero-length array.
		if (!decodingAttribute() && isEmptyElement())
			return new int[0];

		mIntAccumulator.reset();

		// With STRING cleared, the tokenizer returns one character per token (kind 6), so code
		// points beyond 16 bits stay whole in the int array.
		int flags = kind & ~0x10; // turn off STRING
		kind = nextToken(pdu, flags);

		// Without conversion, only plain characters are taken, and the first token of any other
		// kind is pushed back.
		if (!converting) {
			while (kind == 6) { // 6: character
				mIntAccumulator.append(mTokenizer.getCharToken());
				kind = nextToken(pdu, flags);
			}
			pushbackToken();
		}
		else {
			while (true) {
				if (kind == 6) {
					mIntAccumulator.append(mTokenizer.getCharToken());
					kind = nextToken(pdu, flags);
				}
				else if (kind == 9) {
					int specialCharValue = ETokenizer.specialCharValue(mTokenizer.getTagToken(), checkspace);
					if (specialCharValue != -1) {
						mIntAccumulator.append(specialCharValue);
						kind = nextToken(pdu, flags);
					}
					else {
						pushbackToken();
						break;
					}
				}
				else { // tagtoken or EOF
					pushbackToken();
					break;
				}
			}
		}

		return mIntAccumulator.toIntArray();
	}

	/**
	 * Reads in the next tag, reading a preceding embedded value first when the current level has embedded values.
	 *
	 * @param pdu
	 *            - the input stream to read from.
	 * @throws IOException
	 *             if a problem occurs on the stream.
	 * @throws DecoderException
	 *             if the next token is not a start tag, empty element tag or end tag
	 */

	protected ETokenizer.Tag decodeTag(EXerReader pdu) throws IOException, DecoderException {
		// When the current nesting level has embedded values and the tokenizer can read one, extra
		// flag bits (including STRING) let the text before the tag come back as a token. Each tag
		// position then records exactly one embedded value: the text, or "" when no text came
		// before the tag.
		int kind = 8;
		boolean sawEmbedValue = false;
		if (levelHasEmbedValues() && mTokenizer.tryToReadEmbedValue()) {
			sawEmbedValue = true;
			kind |= 0x11;
		}
		kind = mTokenizer.nextToken(pdu, kind);
		if (sawEmbedValue) {
			if (kind == 7) {
				mEmbValuesStack.setNextEmbedValue(mTokenizer.getStringToken());
				kind = mTokenizer.nextToken(pdu, 8);
			}
			else
				mEmbValuesStack.setNextEmbedValue("");
		}
		// End tags are accepted too, so callers must check isEndTag before treating the result as
		// a new element.
		if (kind != 4 && kind != 9 && kind != 8)
			throw new DecoderException(ExceptionDescriptor._xml_start_tag_or_empty_tag_expected, null, null);
		mTag = mTokenizer.getTagToken();
		return mTag;
	}

	/**
	 * Decodes one value, usually with its wrapping element. mNestingLevel is raised for the call
	 * and restored in finally. Unless the caller already read the lead tag, or the type is
	 * untagged or any-element, the start tag is read and checked against the expected name and
	 * namespace. The content comes either from the default-for-empty value or from the type's
	 * primitive. An end tag is read only after a real start tag. Fields referenced by open types
	 * are registered with the resolver after a successful decode.
	 */
	public AbstractData decodeValue(AbstractData data, TypeInfo info, EXerReader pdu, FieldInfo fieldInfo,
			int fieldId, ETokenizer.Tag lead, boolean alreadyGotLead)
			throws DecoderException {
		EXerPrimitive primitive;
		boolean wasStart;
		String name = null;
		int oldnestinglevel = mNestingLevel++;
		ETokenizer.Tag tag = lead;
		XTags xtags = getXERInstructions(info);

		// A lead tag counts as a start tag only when the last token is kind 4; an empty-element
		// tag (kind 9) has no end tag to read later.
		if (alreadyGotLead && tag !=null && mTokenizer.getTokenKind() == 4)
			wasStart = true;
		else
			wasStart = false;

		try {
			if (info.isUseableByEXER() == false) {
				throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, null, "EXER");
			}

			primitive = primitive(data);

			// read the start tag unless the caller already did or the type is untagged
			if (!alreadyGotLead && (xtags == null || (!xtags.isUntagged() && !xtags.isAnyElement()))) {
				tag = decodeStartTag(pdu);
				wasStart = mTokenizer.getTokenKind() == 4;
				// Only the root (no field info and field id -1) uses the top-level naming rule of
				// getElementName.
				boolean topLevel = fieldInfo == null && fieldId == -1;
				if (!tag.getLocalName().equals(getElementName(info, topLevel, null))
						|| tag.getNamespace() != getElementNamespace(info)) {
					String msg = tag.getName();
					throw new DecoderException(ExceptionDescriptor._xml_invalid_start_tag, null, msg);
				}
			}

			if (tag != null)
				name = tag.getName();

			// Only values that had a tag are traced here; untagged values produce no begin/end
			// events in this method.
			if (tracingEnabled() && tag != null) {
				String asn1TypeName = null;
				asn1TypeName = data.getBuiltinTypeInfo().getASN1TypeName();

				String elementName = tag.getName();
				String typeName;
				if (info.getASN1ModuleName().equalsIgnoreCase("builtin"))
					typeName = asn1TypeName;
				else
					typeName = info.getASN1TypeName();

				trace(new EXerTraceBeginType(info, asn1TypeName, elementName, tag.getNamespace()));
			}

			AbstractData defaultValue = null;
			// Sequences take the default-for-empty value only when they also use QName; for other
			// types, empty content alone selects the default.
			if (xtags != null && xtags.isDefaultForEmpty()
					&& (!(info instanceof SequenceInfo) || xtags.isUseQname())) {
				if (isEmptyContent()) {
					defaultValue = (AbstractData) xtags.getProperties().getDefaultValue().clone();
				}
			}
			if (defaultValue != null) {
				data = defaultValue;
			}
			else {
				data = primitive.decode(this, data, info, pdu);
			}
			if (wasStart)
				decodeEndTag(pdu, name);

			if (tracingEnabled() && tag != null)
				trace(new EXerTraceEndType());
		}
		catch (Exception e) {
			// Context tracing stops below 64 nesting levels, keeping the context trace short for
			// deep recursion.
			boolean doTrace = mNestingLevel < 64;
			throw toDecoderException(e, data, info, fieldInfo, fieldId, doTrace);
		}
		catch (OutOfMemoryError e) {
			throw toDecoderException(ExceptionDescriptor._out_stor, null, null, data, info, fieldInfo, fieldId, true);
		}
		catch (StackOverflowError e) {
			// Beyond 64 levels the stack-overflow message states that the context trace is
			// truncated.
			boolean trunc = mNestingLevel < 64;
			StringBuffer buf = new StringBuffer();
			buf.append("Stack overflow");
			if (!trunc)
				buf.append(" (the context trace information that follows is truncated)");
			throw toDecoderException(ExceptionDescriptor._out_stor, null, buf.toString(), data, info, fieldInfo,
					fieldId, true);
		}
		finally {
			mNestingLevel = oldnestinglevel;
		}

		// option 8 enables open type resolution
		if (fieldInfo != null && getOption(8) && fieldInfo.isReferencedByOpenType())
			mResolver.registerField(data, fieldInfo);

		return data;
	}

	boolean decodingAttribute() {
		return mTokenizer.isDecodingFromAttributeValue();
	}

	/**
	 * Returns the default value for the variant option for this coder.
	 *
	 * @return cBASIC_EXER
	 * @see #cBASIC_EXER
	 */
	public int defaultVariant() {
		return cBASIC_EXER;
	}

	/**
	 * Prepares reader, tokenizer and embedded-value stack, decodes the root, then runs open-type
	 * rounds. When open type resolution (option 8) is on, the resolver is reset so that fields
	 * from an earlier decode are not resolved again.
	 */
	protected AbstractData doDecode(InputStream pdu, TypeInfo expected) throws DecoderException {
		Resolver resolver = null;
		boolean gotLead = false;
		AbstractData data = null;

		// option 8 enables open type resolution
		if (getOption(8)) {
			resolver = getResolver();
			resolver.reset();
		}

		// Checked before the reader is built, so a null stream fails with _bad_argument rather
		// than inside EXerReader.
		if (pdu == null)
			throw new DecoderException(ExceptionDescriptor._bad_argument, null);

		mSource = new EXerReader(pdu);

		if (mTokenizer == null)
			mTokenizer = new ETokenizer();
		// Tokenizer state and the embedded-value stack are cleared before the namespaces are
		// loaded, so nothing from a previous document remains.
		mTokenizer.resetState();
		mEmbValuesStack.reset();
		mTokenizer.setKnownNamespaces(getNamespaces());

		// consume a leading token of kind 1, if present
		try {
			int kind = mTokenizer.nextToken(mSource, 8);
			if (kind != 1)
				mTokenizer.pushbackToken();
		}
		catch (Exception e) {
			throw DecoderException.wrapException(e);
		}

		// With no expected type, the root tag is read here and its local name and namespace choose
		// the type. gotLead stops decodeValue from reading that tag a second time.
		if (expected == null) {
			XPDUDecoder xmldecoder = getPDUDecoder();
			if (xmldecoder == null)
				throw new DecoderException(ExceptionDescriptor._bad_argument, null);
			try {
				mTag = decodeStartTag(mSource);
				gotLead = true;
				data = xmldecoder.createInstance(mTag.getLocalName(), mTag.getNamespace());
			}

			catch (Exception e) {
				throw DecoderException.wrapException(e);
			}
			// The PDU decoder returns null for an unrecognised root tag, which is reported as
			// _unknown_type.
			if (data == null)
				throw new DecoderException(ExceptionDescriptor._unknown_type, null);
			try {
				expected = data.getTypeInfo();
			}
			catch (Exception e) {
				throw DecoderException.wrapException(e);
			}
		}
		else {
			try {
				data = expected.createInstance();
			}
			catch (Exception e1) {
				throw DecoderException.wrapException(e1);
			}
		}

		AbstractData result = null;
		try {
			if (tracingEnabled())
				openTracer();

			// A non-null descriptor from initPDUInfo aborts before any content is read.
			ExceptionDescriptor ed = initPDUInfo(expected);
			if (ed != null)
				throw new DecoderException(ed, null);

			getElementName(expected, true, null);
			getElementNamespace(expected);

			result = decodeValue(data, expected, mSource, null, -1, mTag, gotLead);

			if (getOption(8)) {

				Resolver.Results results = null;
				// Decoding open-type values can register more fields, so results are fetched again
				// after each round until none remain. The resolver is reset first so that only new
				// registrations feed the next round.
				for (results = resolver.getResults(); results != null; results = resolver.getResults()) {
					resolver.reset();
					while (results.hasMoreResults()) {
						AbstractOpenType aot = results.nextOpenType();
						TypeInfo ti = results.nextType();
						AbstractData unoCode = null;
						try {
							unoCode = ti.createInstance();
						}
						catch (Exception e) {
							throw DecoderException.wrapException(e);
						}

						// The tracer is closed and reopened so each open-type value gets its own
						// trace.
						if (tracingEnabled()) {
							closeTracer();
							openTracer();
						}
						InputStream oi = aot.getEncodedValueAsStream();
						try {
							getElementName(ti, true, null);
							// Each open-type value is decoded from its own encoded bytes through a
							// new reader, as a root value without a lead tag.
							unoCode = decodeValue(unoCode, ti, new EXerReader(oi), null, -1, null, false);
						}
						finally {
							oi.close();
						}

						aot.setDecodedValue(unoCode);
					}
				}
			}
		}
		catch (Exception e) {
			// Allocations are handed on with the exception if pushAllocations accepts them and are
			// destroyed otherwise; resetAllocations then runs in finally on every path.
			DecoderException de = toDecoderException(e, result);
			if (!pushAllocations(de))
				destroyAllocations();
			if (tracingEnabled())
				trace(new EXerTraceException(de));
			throw de;
		}
		finally {
			resetAllocations();
			if (tracingEnabled())
				closeTracer();
		}

		return result;
	}

	void doneAttribute() {
		mTokenizer.doneAttribute();
	}

	/**
	 * Encodes a Java object into an EXER value on a stream.
	 *
	 * @param code
	 *            - the Java object to encode.
	 * @param pdu
	 *            - the output stream to write to.
	 */

	protected void doEncode(AbstractData code, OutputStream pdu, TypeInfo rootTypeInfo) throws EncoderException {
		// Prepares the writer, works out the root element name and namespaces, and writes the
		// document through encodeValue.
		try {
			XTags xtags = null;

			if (tracingEnabled())
				openTracer();

			if (mWriter == null)
				mWriter = new EXerWriter(pdu, this);

			mWriter.open(pdu);
			// Cleared here so that embedded values from a failed earlier encode are not written
			// into this document.
			mEmbValuesStack.reset();

			ExceptionDescriptor ed = initPDUInfo(rootTypeInfo);
			if (ed != null)
				throw new EncoderException(ed, null);

			String elementName = null;
			XNamespace elementNs = null;

			xtags = getXERInstructions(rootTypeInfo);
			// An any-element root gets no name, so encodeValue writes its content without root
			// element tags.
			if (xtags == null || !xtags.isAnyElement()) {
				elementName = getElementName(rootTypeInfo, true, null);
				elementNs = getElementNamespace(rootTypeInfo);
			}

			String XMLProlog = null;
			mIndentLevel = 0;
			if (needXMLDeclaration()) {
				XMLProlog = cXML_DECLARATION;
				mWriter.addNewline();
			}

			mWriter.setXMLProlog(XMLProlog);

			// Namespaces necessary for data, with respect to rootTypeInfo
			XNamespace[] nsa = extractRequiredNamespaces(getNamespaces(), code, rootTypeInfo);

			mWriter.initNamespaceTable(nsa);
			mWriter.startDocument();
			encodeValue(code, rootTypeInfo, mWriter, null, -1, elementName, elementNs);
			mWriter.endDocument();

		}
		catch (EncoderException e) {
			if (tracingEnabled())
				trace(new EXerTraceException(e));
			throw e;
		}
		catch (Exception e) {
			// Exceptions that are not already EncoderExceptions are wrapped; the trace records the
			// original exception, while the caller gets the wrapper.
			EncoderException ne = EncoderException.wrapException(e);
			if (tracingEnabled())
				trace(new EXerTraceException(e));
			throw ne;
		}
		finally {
			if (tracingEnabled())
				closeTracer();
		}
	}

	/**
	 * Relies on the BitOutput also being an OutputStream; otherwise the cast fails.
	 */
	public void encode(AbstractData code, BitOutput output, TypeInfo rootTypeInfo) throws EncodeFailedException {
		encode(code, (OutputStream) output, rootTypeInfo);
	}

	/**
	 * Encodes a Java object into an EXER value on a stream.
	 *
	 * @param code
	 *            - the Java object to encode.
	 * @param pdu
	 *            - the output stream to write to.
	 * @return the output stream.
	 */
	public OutputStream encode(AbstractData code, OutputStream pdu) throws EncoderException {
		// Checks for null, runs constraint validation when enabled, and takes the root type from
		// the value itself. The same stream is returned so calls can be chained.
		try {
			beginEncoding();

			if (code == null)
				throw new EncoderException(ExceptionDescriptor._bad_argument, null);

			if (constraintsEnabled())
				encValidate(code, null);

			TypeInfo rootTypeInfo;
			try {
				rootTypeInfo = code.getTypeInfo();
			}
			catch (Exception e) {
				throw EncoderException.wrapException(e);
			}

			doEncode(code, pdu, rootTypeInfo);
		} finally {
			endEncoding();
		}

		return pdu;
	}

	/**
	 * The caller supplies the root type, and no constraint validation runs, unlike the
	 * two-argument overload.
	 */
	public void encode(AbstractData code, OutputStream pdu, TypeInfo rootTypeInfo) throws EncodeFailedException {
		try {
			beginEncoding();

			if (code == null)
				throw new EncoderException(ExceptionDescriptor._bad_argument, null);

			doEncode(code, pdu, rootTypeInfo);
		} finally {
			endEncoding();
		}
	}

	/**
	 * Writes one value. An attribute is written when the previous caller flagged one; otherwise an
	 * element is written, tags included, when a name is given. Processing instructions or comments
	 * can go before the tag, before the value, after the value and after the tag. Content is
	 * skipped when the primitive reports that the value matches the default-for-empty value.
	 * Errors are wrapped with the type and field context, so failures in nested values build up a
	 * path.
	 */
	protected void encodeValue(AbstractData data, TypeInfo info, EXerWriter w, FieldInfo fieldInfo, int fieldId,
			String name, XNamespace ns) throws EncoderException {
		int oldnestinglevel = mNestingLevel;
		XTags xtags = getXERInstructions(info);

		try {
			if (info.isUseableByEXER() == false) {
				throw new EncoderException(ExceptionDescriptor._rules_not_supp_err, null, "EXER");
			}

			EXerPrimitive primitive = primitive(data);

			if (tracingEnabled()) {
				String asn1TypeName = data.getBuiltinTypeInfo().getASN1TypeName();
				trace(new EXerTraceBeginType(info, asn1TypeName, name, ns));
			}

			XPiORComment piOrComment = null;
			if (mNextValueIsAttribute) {
				// Cleared before the value is written, so nested values are not also taken as
				// attributes.
				mNextValueIsAttribute = false;
				w.startAttribute(name, ns);
				if (isXERCoderInterfaceEnabled() && info.isUserClass() && data instanceof XERCoderInterface) {
					// User-coded values write raw text; the replacement filter is set to 0 and
					// UTF-8 conversion is turned off during the call, then both are restored.
					int filter = w.getReplacementFilter();
					w.setReplacementFilter(0);
					boolean conversion = w.setUTF8Conversion(false);
					((XERCoderInterface) data).encode(w);
					w.setReplacementFilter(filter);
					w.setUTF8Conversion(conversion);
				}
				else
					primitive.encode(this, data, info, w);
				w.endAttribute(name, ns);
			}
			else {
				if (xtags != null && xtags.isPIOrComment())
					piOrComment = xtags.getProperties().getPiORComment();

				// List items and untagged values (null name) share the enclosing element, so no
				// tags are written for them.
				if (name != null && !isInList()) {
					if (piOrComment != null) {
						String beforeTag = piOrComment.getPIOrCommentBT();
						if (beforeTag != null)
							w.piOrComment(beforeTag);
					}
					w.startElement(name, ns);
				}

				if (piOrComment != null) {
					String beforeValue = piOrComment.getPIOrCommentBV();
					if (beforeValue != null)
						w.pushPiOrCommentBeforeValue(beforeValue);
				}

				AbstractData defaultValue = null;
				if (xtags != null && xtags.isDefaultForEmpty())
					defaultValue = xtags.getProperties().getDefaultValue();

				// When checkDefaultForEmpty reports a match, no content is written, leaving an
				// empty element that the decoder reads back as the default.
				if (defaultValue == null || !primitive.checkDefaultForEmpty(data, info, defaultValue)) {
					mNestingLevel++;
					// The byte count taken before the content lets the check below tell whether
					// the content wrote anything.
					long written = w.getBytesWritten();
					if (isXERCoderInterfaceEnabled() && info.isUserClass() && data instanceof XERCoderInterface) {
						// checkStartTag runs before user code writes directly to the writer.
						w.checkStartTag();
						int filter = w.getReplacementFilter();
						w.setReplacementFilter(0);
						boolean conversion = w.setUTF8Conversion(false);
						((XERCoderInterface) data).encode(w);
						w.setReplacementFilter(filter);
						w.setUTF8Conversion(conversion);
					}
					else
						primitive.encode(this, data, info, w);

					// empty content would stand for the default value, so write a space instead
					if (defaultValue != null && !xtags.isUseNil() && !xtags.isEmbedValues()
							&& written == w.getBytesWritten())
						w.characters(' ');
				}

				if (piOrComment != null) {
					String afterValue = piOrComment.getPIOrCommentAV();
					if (afterValue != null)
						w.piOrComment(afterValue);
				}

				if (name != null && !isInList()) {
					w.endElement(name, ns);
					if (piOrComment != null) {
						String afterTag = piOrComment.getPIOrCommentAT();
						if (afterTag != null)
							w.piOrComment(afterTag);
					}
				}
			}

			if (tracingEnabled())
				trace(new EXerTraceEndType());
		}
		catch (Exception e) {
			EncoderException ee = EncoderException.wrapException(e);
			ee.appendToContextTrace(VisitorException.constructContext(info, fieldInfo, fieldId));
			throw ee;
		}
		finally {
			mNestingLevel = oldnestinglevel;
		}
	}

	void endAttributeList() {
		mIsInAttributeList = false;
	}

	/**
	 * Clears the union flag and also ends the union value in the tokenizer; endDecodingUnion only
	 * clears the flag.
	 */
	void endDecodeUnionValue() {
		mDecodeUnion = false;
		mTokenizer.endDecodeUnionValue();
	}

	void endDecodingUnion() {
		mDecodeUnion = false;
	}

	void endList() {
		mIsInList = false;
	}

	/**
	 * Returns null when the project has no namespace table. Otherwise it returns the needed
	 * namespaces in table order, possibly as an empty array; for example, 3 available with only
	 * the first and third needed gives an array of 2.
	 */
	protected XNamespace[] extractRequiredNamespaces(XNamespace[] availableNsTbl, AbstractData value, TypeInfo typeInfo)
			throws MetadataException {

		getXERInstructions(typeInfo);

		if (availableNsTbl == null)
			return null;

		XNamespace[] tmpTbl = new XNamespace[availableNsTbl.length];

		int l = 0;

		for (int a = 0; a < availableNsTbl.length; ++a)
			if (namespaceNeededForData(availableNsTbl[a], value, typeInfo))
				tmpTbl[l++] = availableNsTbl[a];

		XNamespace[] v = new XNamespace[l];
		if (l != 0)
			System.arraycopy(tmpTbl, 0, v, 0, l);

		return v;
	}

	int getCharToken() {
		return mTokenizer.getCharToken();
	}

	/**
	 * Returns null when there is no project or no XER info. The project must be an XASN1Project,
	 * or the cast fails.
	 */
	protected XNamespace getControlNamespace() {
		XNamespace cns = null;
		XASN1Project proj = (XASN1Project) getProject();
		if (proj != null) {
			XERInfo xeri = proj.getXERInfo();
			if (xeri != null)
				cns = xeri.getControlNamespace();
		}
		return cns;
	}

	/**
	 * Builds the value that an empty element stands for. Sequences and sets fill only mandatory
	 * fields, recursively. A choice takes an untagged alternative whose encoding can be empty.
	 * Containers get as many empty elements as their lower bound, so SIZE(2..5) gives 2. Any other
	 * type returns null.
	 */
	AbstractData getDataForEmpty(TypeInfo typeInfo) throws InstantiationException, MetadataException,
			ClassNotFoundException, IllegalAccessException {
		AbstractData v = null;
		if (typeInfo instanceof SequenceInfo || typeInfo instanceof SetInfo) {
			CollectionInfo cInfo = (CollectionInfo) typeInfo;
			Fields fields = cInfo.getFields();
			int n = fields.count();
			v = typeInfo.createInstance();
			for (int i = 0; i < n; i++) {
				FieldInfo fInfo = fields.getFieldInfo(i);
				if (!(fInfo.isOptional() || fInfo.hasDefault())) {
					AbstractData vComp = getDataForEmpty(fInfo.getTypeInfo());
					((AbstractCollection) v).setComponent(vComp, fInfo.getFieldId());
				}
			}
		}
		else if (typeInfo instanceof ChoiceInfo) {
			ChoiceInfo cInfo = (ChoiceInfo) typeInfo;
			Fields fields = cInfo.getFields();
			int n = fields.count();
			v = typeInfo.createInstance();
			for (int i = 0; i < n; i++) {
				FieldInfo fInfo = fields.getFieldInfo(i);
				TypeInfo fType = fInfo.getTypeInfo();
				XTags xTags = getXERInstructions(fType);
				if (xTags != null && xTags.isUntagged() && hasEmptyEncoding(fType)) {
					Choice u = (Choice) v;
					// The loop does not stop at a match, so when several alternatives qualify, the
					// last one is chosen. Chosen flags are 1-based, hence i + 1.
					u.setChosenFlag(i + 1);
					u.setChosenValue(getDataForEmpty(fType));
				}
			}
		}
		else if (typeInfo instanceof ContainerInfo) {
			ContainerInfo cInfo = (ContainerInfo) typeInfo;
			Bounds b = cInfo.getBounds();
			// A missing bound, or a missing or zero lower bound, means the container may stay
			// empty.
			boolean isEmpty = b == null || !b.hasLowerBound() || b.getLowerBound() == 0;
			v = typeInfo.createInstance();
			if (!isEmpty) {
				long n = b.getLowerBound();
				TypeInfo eType = cInfo.getElementType();
				for (long l = 0; l < n; l++) {
					AbstractData vElement = getDataForEmpty(eType);
					((AbstractContainer) v).addElement(vElement);
				}
			}
		}
		return v;
	}

	protected Tracer getDefaultTracer() {
		return new EXerTracer();
	}

	/**
	 * Resolution order: null for an untagged non-root value or any-element; then an explicit XER
	 * name; then the caller's eName; then the ASN.1 type name, with builtin names mapped by
	 * asn1TypeNameToXml. For example, a builtin OCTET STRING becomes "OCTET_STRING", while a type
	 * from a user module keeps its own name.
	 */
	protected String getElementName(TypeInfo info, boolean top, String eName) {

		XTags xtags = getXERInstructions(info);

		if (xtags != null) {
			if ((!top && xtags.isUntagged()) || xtags.isAnyElement())
				return null;

			if (xtags.hasName()) {
				String xName = xtags.getName();
				// At the root, a null XER name falls through, so the root element always gets a
				// name.
				if (xName != null || !top)
					return xName;
			}
		}

		if (eName != null)
			return eName;

		String moduleName = info.getASN1ModuleName();
		String typeName = info.getASN1TypeName();

		if (moduleName != null && !moduleName.equalsIgnoreCase("builtin"))
			return typeName;

		return asn1TypeNameToXml(typeName);
	}

	protected XNamespace getElementNamespace(TypeInfo info) {

		XTags xtags = getXERInstructions(info);
		// A namespace applies only to a tagged, qualified element; in every other case null (no
		// namespace) is returned.
		if (xtags != null && !xtags.isUntagged() && !xtags.isAnyElement() && xtags.isQualified())
			return xtags.getNamespace();

		return null;
	}

	public EmbedValueStack getEmbedValues() {
		return mEmbValuesStack;
	}

	/**
	 * Returns the encoding rules object for the rules represented by this coder.
	 *
	 * @return {@link com.obvivia.metadata.EncodedByEXER#rules rules}
	 */

	public EncodingRules getEncodingRules() {
		return EncodedByEXER.rules;
	}

	public int getIndentWidth() {
		return mIndentWidth;
	}

	/**
	 * Reads the tokenizer's token field directly, unlike getTokenKind used elsewhere.
	 */
	int getLastTokenKind() {
		return mTokenizer.mToken;
	}

	public XNamespace getNamespace(String prefix) {
		return mTokenizer.getNamespace(prefix);
	}

	/**
	 * Get an array of Namespaces in the project. Note: the array and the namespaces in it should not be modified.
	 * Returns null if none are available.
	 */
	protected XNamespace[] getNamespaces() {
		XNamespace[] nsTbl = null;
		XASN1Project proj = (XASN1Project) getProject();
		if (proj != null) {
			XERInfo xeri = proj.getXERInfo();
			if (xeri != null)
				nsTbl = xeri.getNamespaces();
		}
		return nsTbl;
	}

	/**
	 * Returns the code point of a character token. Both an end tag (pushed back for the caller)
	 * and end of input give -1, so callers must check isEndTag to tell them apart. Any other token
	 * is an error that includes errMessageContext.
	 */
	int getNextChar(EXerReader pdu, String errMessageContext, int flag) throws DecoderException, IOException {

		int kind = mTokenizer.nextToken(pdu, flag);
		if (kind == 6)
			return mTokenizer.getCharToken();
		else if (kind == 8) {
			mTokenizer.pushbackToken();
			return -1;
		}
		else if (kind == -1) // end of input
			return -1;
		else
			throw new DecoderException(ExceptionDescriptor._xml_item_mismatch, null, errMessageContext + ": got "
					+ mTokenizer.formatToken());
	}

	/**
	 * Null means no project-wide PDU detection, which makes decoding without an expected type fail
	 * in doDecode.
	 */
	protected XPDUDecoder getPDUDecoder() {
		XPDUDecoder xmldecoder = null;
		XASN1Project proj = (XASN1Project) getProject();
		if (proj != null) {
			XERInfo xeri = proj.getXERInfo();
			if (xeri != null)
				xmldecoder = xeri.getEXerPDUDecoder();
		}

		return xmldecoder;
	}

	/**
	 * Each overload returns the handler for one value class. The string types listed here share
	 * EXerString. EXTERNAL, EMBEDDED PDV, INSTANCE OF and CHARACTER STRING use EXerSequence. The
	 * Huge, RelaySafe, Containing and Deferred kinds map to Unimplemented.c_primitive.
	 */
	protected Object getPrimitive(BMPString T) {
		return EXerString.getInstance();
	}

	protected Object getPrimitive(BOOLEAN T) {
		return EXerBOOLEAN.getInstance();
	}

	protected Object getPrimitive(BitString T) {
		return EXerBitString.getInstance();
	}

	protected Object getPrimitive(Choice T) {
		return EXerChoice.c_primitive;
	}

	protected Object getPrimitive(ContainingBitString T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(ContainingOctetString T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(DecimalReal T) {
		return EXerDecimalReal.getInstance();
	}

	protected Object getPrimitive(DeferredComponent T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(EmbeddedPDV T) {
		return EXerSequence.getInstance();
	}

	protected Object getPrimitive(Enumerated T) {
		return EXerEnumerated.getInstance();
	}

	protected Object getPrimitive(External T) {
		return EXerSequence.getInstance();
	}

	protected Object getPrimitive(GeneralString T) {
		return EXerString.getInstance();
	}

	protected Object getPrimitive(GeneralizedTime T) {
		return EXerGeneralizedTime.getInstance();
	}

	protected Object getPrimitive(GraphicString T) {
		return EXerString.getInstance();
	}

	protected Object getPrimitive(HugeBMPString T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeBitString T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeContainingBitString T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeContainingOctetString T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeDeferredComponent T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeInteger T) {
		return EXerHugeInteger.getInstance();
	}

	protected Object getPrimitive(HugeOctetString T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeOpenType T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeRelaySafeChoice T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeRelaySafeSequence T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeRelaySafeSet T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeSequenceOf T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeSetOf T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeString T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(HugeUTF8String16 T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(IA5String T) {
		return EXerString.getInstance();
	}

	protected Object getPrimitive(INTEGER T) {
		return EXerINTEGER.getInstance();
	}

	protected Object getPrimitive(InstanceOf T) {
		return EXerSequence.getInstance();
	}

	protected Object getPrimitive(MixedReal T) {
		return EXerMixedReal.getInstance();
	}

	protected Object getPrimitive(Null T) {
		return EXerNULL.getInstance();
	}

	protected Object getPrimitive(NumericString T) {
		return EXerString.getInstance();
	}

	protected Object getPrimitive(ObjectDescriptor T) {
		return EXerString.getInstance();
	}

	/**
	 * OBJECT IDENTIFIER and RELATIVE-OID share one handler.
	 */
	protected Object getPrimitive(ObjectIdentifier T) {
		return EXerObjectIdentifier.getInstance();
	}

	protected Object getPrimitive(OctetString T) {
		return EXerOctetString.getInstance();
	}

	protected Object getPrimitive(OpenType T) {
		return EXerOpenType.c_primitive;
	}

	protected Object getPrimitive(PrintableString T) {
		return EXerString.getInstance();
	}

	protected Object getPrimitive(Real T) {
		return EXerBinaryReal.getInstance();
	}

	protected Object getPrimitive(RelativeObjectIdentifier T) {
		return EXerObjectIdentifier.getInstance();
	}

	protected Object getPrimitive(RelaySafeChoice T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(RelaySafeSequence T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(RelaySafeSet T) {
		return Unimplemented.c_primitive;
	}

	protected Object getPrimitive(Sequence T) {
		return EXerSequence.getInstance();
	}

	protected Object getPrimitive(SequenceOf T) {
		return EXerContainer.getInstance();
	}

	protected Object getPrimitive(Set T) {
		return EXerSet.getInstance();
	}

	protected Object getPrimitive(SetOf T) {
		return EXerContainer.getInstance();
	}

	protected Object getPrimitive(TeletexString T) {
		return EXerString.getInstance();
	}

	protected Object getPrimitive(UTCTime T) {
		return EXerUTCTime.getInstance();
	}

	protected Object getPrimitive(UTF8String16 T) {
		return EXerUTF8String16.getInstance();
	}

	protected Object getPrimitive(UTF8String32 T) {
		return EXerString32.getInstance();
	}

	/**
	 * UTF8String has its own handler, separate from those for UTF8String16 and UTF8String32.
	 */
	protected Object getPrimitive(UTF8String T) {
		return EXerRawUTF8.getInstance();
	}

	protected Object getPrimitive(UniversalString T) {
		return EXerString32.getInstance();
	}

	protected Object getPrimitive(UnrestrCharacterString T) {
		return EXerSequence.getInstance();
	}

	protected Object getPrimitive(VideotexString T) {
		return EXerString.getInstance();
	}

	protected Object getPrimitive(VisibleString T) {
		return EXerString.getInstance();
	}

	protected Object getPrimitive(XRelaySafeEnumerated T) {
		return Unimplemented.c_primitive;
	}

	/**
	 * Outside attributes, empty content yields "". Otherwise one token is read with the STRING bit
	 * set; unlike the flag overload, its kind is not checked before the string is taken.
	 */
	String getString(EXerReader pdu) throws DecoderException, IOException {
		if (!decodingAttribute() && isEmptyContent())
			return "";
		int kind = 0x10;
		if (isInList())
			kind |= 0x80;
		mTokenizer.nextToken(pdu, kind);
		return mTokenizer.getStringToken();
	}

	/**
	 * A non-string token is pushed back and "" is returned, so the caller can then read that tag.
	 */
	String getString(EXerReader pdu, int flag) throws DecoderException, IOException {
		if (!decodingAttribute() && isEmptyContent())
			return "";
		int kind = flag | 0x10;
		if (isInList())
			kind |= 0x80;
		kind = mTokenizer.nextToken(pdu, kind);
		if (kind == 7)
			return mTokenizer.getStringToken();
		else {
			mTokenizer.pushbackToken();
			return "";
		}
	}

	String getStringToken() {
		return mTokenizer.getStringToken();
	}

	ETokenizer.Tag getTagToken() {
		return mTokenizer.getTagToken();
	}

	/**
	 * Null when the type carries no tags, and most callers treat null as "no XER instructions".
	 */
	protected XTags getXERInstructions(TypeInfo T) {
		Tags tags = T.getTags();
		return tags != null ? tags.getXTags() : null;
	}

	/**
	 * Mirrors getDataForEmpty. A sequence or set qualifies when every mandatory field is untagged
	 * and can itself be empty (no mandatory fields means true). A choice qualifies when any
	 * untagged alternative can be empty. A container qualifies when its lower bound is absent or
	 * zero, or else when its element type qualifies. Every other type gives false.
	 */
	boolean hasEmptyEncoding(TypeInfo info) throws MetadataException {
		if (info instanceof SequenceInfo || info instanceof SetInfo) {
			CollectionInfo cInfo = (CollectionInfo) info;
			Fields fields = cInfo.getFields();
			int n = fields.count();
			for (int i = 0; i < n; i++) {
				FieldInfo fInfo = fields.getFieldInfo(i);
				if (!(fInfo.isOptional() || fInfo.hasDefault())) {
					TypeInfo fType = fInfo.getTypeInfo();
					XTags xTags = getXERInstructions(fType);
					if (xTags == null || !xTags.isUntagged() || !hasEmptyEncoding(fType))
						return false;
				}
			}
			return true;
		}
		else if (info instanceof ChoiceInfo) {
			ChoiceInfo cInfo = (ChoiceInfo) info;
			Fields fields = cInfo.getFields();
			int n = fields.count();
			for (int i = 0; i < n; i++) {
				FieldInfo fInfo = fields.getFieldInfo(i);
				TypeInfo fType = fInfo.getTypeInfo();
				XTags xTags = getXERInstructions(fType);
				if (xTags != null && xTags.isUntagged() && hasEmptyEncoding(fType))
					return true;
			}
			return false;
		}
		else if (info instanceof ContainerInfo) {
			ContainerInfo cInfo = (ContainerInfo) info;
			Bounds b = cInfo.getBounds();
			boolean isEmpty = b == null || !b.hasLowerBound() || b.getLowerBound() == 0;
			if (isEmpty)
				return true;
			TypeInfo eType = cInfo.getElementType();
			return hasEmptyEncoding(eType);
		}
		else
			return false;
	}

	/**
	 * Only rigorous types are checked. The project's attach result decides: null (or no project)
	 * gives _uae, the project itself passes, this coder gives _expired, and anything else gives
	 * _uae1. Non-rigorous types always pass.
	 */
	private ExceptionDescriptor initPDUInfo(TypeInfo typeInfo) {
		if (typeInfo.isRigorous()) {
			Object owner = null;
			if (mProject != null)
				owner = mProject.attach(this);
			if (owner == null)
				return ExceptionDescriptor._uae;
			else if (owner == mProject)
				;
			else if (owner == this)
				return ExceptionDescriptor._expired;
			else
				return ExceptionDescriptor._uae1;
		}
		else
			return null;

		return null;
	}

	final boolean isCompact() {
		return (mOptions & cCOMPACT) != 0;
	}

	boolean isDecodingEmptyContent() {
		return mDecodingEmptyContent;
	}

	boolean isDecodingUnion() {
		return mDecodeUnion;
	}

	/**
	 * isEmptyContent asks the tokenizer about content, while isEmptyElement only tests whether the
	 * last token was an empty-element tag (kind 9).
	 */
	boolean isEmptyContent() {
		return mTokenizer.isEmpty();
	}

	boolean isEmptyElement() {
		return mTokenizer.getTokenKind() == 9;
	}

	boolean isEncodingAttribute() {
		return mNextValueIsAttribute;
	}

	boolean isEndTag() {
		return mTokenizer.getTokenKind() == 8;
	}

	boolean isInAttributeList() {
		return mIsInAttributeList;
	}

	boolean isInList() {
		return mIsInList;
	}

	boolean isOpenType(AbstractData aVal) {

		return primitive(aVal).isOpenType();
	}

	/**
	 * True if the project provides a PDU decoder for EXER.
	 */
	public final boolean isPDUDetectionAvailable() {
		return getPDUDecoder() != null;
	}

	protected boolean levelHasEmbedValues() {
		// Uses the tokenizer's nesting level, the same level pushEmbedValues records, so the two
		// must run at the same depth.
		return mEmbValuesStack.levelHasEmbedValues(mTokenizer.getNestingLevel());
	}

	/**
	 * Decides, by recursing through the value, whether namespace ns has to be declared for it. A
	 * field whose name is set to null counts as untagged here, as do untagged, any-element and
	 * any-attribute types, so those never need ns for their own tag.
	 */
	protected boolean namespaceNeededForData(XNamespace ns, AbstractData value, TypeInfo typeInfo)
			throws MetadataException {

		XTags xtags = getXERInstructions(typeInfo);

		boolean isUntagged = xtags != null && ((xtags.hasName() && xtags.getName() == null) || xtags.isUntagged());

		// a tagged element in this namespace needs it directly; otherwise look at the contents
		if ((xtags == null || !(isUntagged || xtags.isAnyElement() || xtags.isAnyAttributes()))
				&& getElementNamespace(typeInfo) == ns)
			return true;

		if (value instanceof AbstractCollection) {
			AbstractCollection col = (AbstractCollection) value;
			CollectionInfo colType = (CollectionInfo) typeInfo;
			int n = colType.getFields().count();
			// One leading field is skipped for embedValues and another for useOrder; fields with
			// any-attributes or any-element are ignored.
			int start = 0;
			if (xtags != null && xtags.isEmbedValues())
				++start;
			if (xtags != null && xtags.isUseOrder())
				++start;
			for (int i = start; i < n; i++) {
				FieldInfo finfo = colType.getFields().getFieldInfo(i);
				XTags xtags2 = getXERInstructions(finfo.getTypeInfo());
				int id = finfo.getFieldId();
				if (xtags2 != null && (xtags2.isAnyAttributes() || xtags2.isAnyElement()))
					;
				else if (col.componentIsPresent(id)) {
					if (namespaceNeededForData(ns, col.getComponent(id), finfo.getTypeInfo())) {
						return true;
					}
				}
				else if (xtags2 != null && !xtags2.isAttribute() && xtags != null && xtags.isUseNil()
						&& ns == getControlNamespace())
					return true;
			}

			return false;
		}
		else if (value instanceof Choice) {
			Choice u = (Choice) value;

			int id = u.getChosenFlag();
			ChoiceInfo uInfo = (ChoiceInfo) typeInfo;
			// Chosen flags are 1-based. Alternatives after the first need the control namespace
			// when useType or useUnion applies, and the chosen value is always examined with the
			// type at index id - 1.
			if (id > 1)
				if (xtags != null && (xtags.isUseType() || xtags.isUseUnion()) && ns == getControlNamespace())
					return true;
			if (namespaceNeededForData(ns, u.getTrueChosenValue(), uInfo.getFields().getFieldInfo(id - 1).getTypeInfo()))
				return true;
		}
		else if (value instanceof AbstractContainer) {
			// List-encoded containers are not examined. Other containers need ns when the element
			// type is tagged in it, or when any element needs it.
			if (xtags == null || !xtags.isList()) {
				AbstractContainer vector = (AbstractContainer) value;
				int n = vector.getSize();
				ContainerInfo listInfo = (ContainerInfo) typeInfo;
				TypeInfo elementType = listInfo.getElementType();
				if (elementType != null) {
					xtags = getXERInstructions(elementType);
					if (xtags != null)
						if (ns == getElementNamespace(elementType))
							return true;
				}
				for (int i = 0; i < n; i++) {
					AbstractData data = vector.getElement(i);
					if (namespaceNeededForData(ns, data, data.getTypeInfo()))
						return true;
				}
			}
		}
		else if (value instanceof AbstractString) {
			// A string needs the ASN.1 namespace only when its instructions have namespaceAll.
			if (XNamespace.cASN1 == ns && xtags != null && xtags.isNamespaceAll())
				return true;
		}

		return false;
	}

	final boolean needXMLDeclaration() {
		return (mOptions & cNO_XML_DECLARATION) == 0;
	}

	int nextToken(EXerReader pdu, int flag) throws DecoderException, IOException {
		return mTokenizer.nextToken(pdu, flag);
	}

	protected void openTracer() {
		if (mTracer == null)
			mTracer = getDefaultTracer();
		mTracer.open();
	}

	XMLQName parseQName(String qname) throws DecoderException {
		return new XMLQName(qname);
	}

	void popEmbedValues() throws EncoderException {
		mEmbValuesStack.pop();
	}

	protected EXerPrimitive primitive(AbstractData value) {
		return (EXerPrimitive) value.selectPrimitive(this);
	}

	void pushEmbedValues(AbstractContainer vector) {
		// Records the tokenizer's current nesting level, so levelHasEmbedValues matches only at
		// this depth; popEmbedValues then checks that every value was consumed.
		mEmbValuesStack.push(vector, mTokenizer.getNestingLevel());
	}

	void pushbackToken() throws IOException { // used during decodestring
		mTokenizer.pushbackToken();
	}

	/**
	 * Rebuilds the text of mTag as a start tag: the name, one xmlns declaration per tokenizer
	 * namespace pair, then each attribute with its prefix and original quote character. A '/' is
	 * added for an empty-element tag. Characters are written one by one as UTF-8.
	 */
	protected void reencodeStartTag(OutputStream tag) throws IOException {
		String aName = null;
		String aPrefix = null;
		String aUri = null;
		String aValueString = null;

		tag.write('<');
		aName = mTag.getName();
		int len = aName.length();
		for (int i = 0; i < len; i++) {
			char c = aName.charAt(i);
			UTF8Writer.writeChar(c, tag);
		}

		Enumeration ns = mTokenizer.getNamespaces();
		// The enumeration must alternate prefix and namespace, since two elements are read per
		// pass. A null prefix produces a plain xmlns declaration.
		while (ns.hasMoreElements()) {
			aPrefix = (String) ns.nextElement();
			aUri = ((XNamespace) ns.nextElement()).getURI();
			tag.write(' '); // Write xmlns:aPrefix="aUri"
			tag.write('x');
			tag.write('m');
			tag.write('l');
			tag.write('n');
			tag.write('s');
			if (aPrefix != null) {
				tag.write(':');
				len = aPrefix.length();
				for (int i = 0; i < len; i++) {
					char c = aPrefix.charAt(i);
					UTF8Writer.writeChar(c, tag);
				}
			}
			tag.write('=');
			tag.write('\"');
			len = aUri.length();
			for (int i = 0; i < len; i++) {
				char c = aUri.charAt(i);
				UTF8Writer.writeChar(c, tag);
			}
			tag.write('\"');
		}

		int n = mTag.numberOfAttributes();
		for (int i = 0; i < n; i++) {
			aName = mTag.getAttributeName(i);
			XNamespace aNs = mTag.getAttributeNamespace(i);
			aValueString = mTag.getAttributeValue(i);
			char delim = mTag.getAttributeQuote(i);
			aPrefix = null;
			if (aNs != null)
				aPrefix = mTokenizer.getPrefix(aNs);
			if (aPrefix != null)
				aName = aPrefix + ":" + aName;

			tag.write(' ');
			len = aName.length();
			for (int j = 0; j < len; j++) {
				char c = aName.charAt(j);
				UTF8Writer.writeChar(c, tag);
			}
			tag.write('=');
			tag.write(delim);
			len = aValueString.length();
			for (int j = 0; j < len; j++) {
				char c = aValueString.charAt(j);
				UTF8Writer.writeChar(c, tag);
			}
			tag.write(delim);
		}

		if (isEmptyElement())
			tag.write('/');
		tag.write('>');

	}

	/**
	 * Same output as the OutputStream version, but the characters go to the Writer without UTF-8
	 * encoding here.
	 */
	protected void reencodeStartTag(Writer tag) throws IOException {
		String aName = null;
		String aPrefix = null;
		String aUri = null;
		String aValueString = null;

		tag.write('<');
		aName = mTag.getName();
		tag.write(aName, 0, aName.length());

		Enumeration ns = mTokenizer.getNamespaces();
		while (ns.hasMoreElements()) {
			aPrefix = (String) ns.nextElement();
			aUri = ((XNamespace) ns.nextElement()).getURI();
			tag.write(" xmlns", 0, 6);
			if (aPrefix != null) {
				tag.write(':');
				tag.write(aPrefix, 0, aPrefix.length());
			}
			tag.write('=');
			tag.write('\"');
			tag.write(aUri, 0, aUri.length());
			tag.write('\"');
		}

		int n = mTag.numberOfAttributes();
		for (int i = 0; i < n; i++) {
			aName = mTag.getAttributeName(i);
			XNamespace aNs = mTag.getAttributeNamespace(i);
			aValueString = mTag.getAttributeValue(i);
			char delim = mTag.getAttributeQuote(i);
			aPrefix = null;
			if (aNs != null)
				aPrefix = mTokenizer.getPrefix(aNs);
			if (aPrefix != null)
				aName = aPrefix + ":" + aName;

			tag.write(' ');
			tag.write(aName, 0, aName.length());
			tag.write('=');
			tag.write(delim);
			tag.write(aValueString, 0, aValueString.length());
			tag.write(delim);
		}

		if (isEmptyElement())
			tag.write('/');
		tag.write('>');

	}

	void rewindUnionValue() {
		mTokenizer.rewindUnionValue();
	}

	void selectAttribute(int kind) {
		mTokenizer.selectAttribute(kind);
	}

	void setDecodingEmptyContent(boolean flag) {
		mDecodingEmptyContent = flag;
	}

	void setDefaultEmbedValue(AbstractData aVal) {
		mEmbValuesStack.setDefaultEmbedValue(aVal);
	}

	/**
	 * @param indentWidth
	 *            - number of indentation spaces
	 */
	public void setIndentWidth(int indentWidth) {
		mIndentWidth = indentWidth;
	}

	void setNextEmbedValue(String s) throws DecoderException {
		mEmbValuesStack.setNextEmbedValue(s);
	}
	
	/**
	 * Skips the element opened by mTag. Only start and end tags with the same name change the
	 * count, so nested same-name elements balance: in <a><a/><b/></a>, the empty tags leave the
	 * count at 1 and the final </a> brings it to 0. An empty-element tag returns at once.
	 */
	void skipContents(EXerReader source) throws DecoderException, IOException {
		String tagName = mTag.getName();
		int tagCount = 1;

		if (isEmptyElement()) {
			return;
		}

		do {
			source.setMark();
			int kind = mTokenizer.nextToken(source, 0);
			if (kind == 8 && tagName.equals(mTokenizer.getTagToken().getName())) {
				--tagCount;
			}
			else if (kind == 4 && tagName.equals(mTokenizer.getTagToken().getName())) {
				++tagCount;
			}
		} while (tagCount > 0);
	}

	void skipContents(EXerReader source, boolean trace) throws DecoderException, IOException {

		// Note that trace should be true only for those contents intended to be skipped.

		if (trace && tracingEnabled()) {
			trace(new EXerTraceField("unknown"));
			trace(new EXerTraceBeginType(null, "*SKIPPED*", mTag.getLocalName(), mTag.getNamespace()));
			trace(new EXerTraceContents("<skipped>"));
		}

		skipContents(source);

		if (trace && tracingEnabled())
			trace(new EXerTraceEndType());
	}

	void startAttributeList() {
		mIsInAttributeList = true;
	}

	/**
	 * Uses the same flag value 17 as decodeTag's embedded-value read, plus 0x80 inside a list.
	 */
	void startDecodeUnionValue(EXerReader pdu) throws IOException, DecoderException {
		int kind = 17;
		if (isInList())
			kind |= 0x80;
		mTokenizer.startDecodeUnionValue(pdu, kind);
	}

	void startDecodingUnion() {
		mDecodeUnion = true;
	}

	void startEncodingAttribute() {
		mNextValueIsAttribute = true;

	}

	void startList() {
		mIsInList = true;
	}

	protected void trace(TraceEvent event) {
		mTracer.trace(event);
	}

	protected int traceLimit() {
		return mTracer.getTruncationLimit();
	}

	void ungetChar(int peekChar) throws IOException {
		mTokenizer.ungetChar(peekChar);
	}

	protected int[] utf8ToUcs4(byte[] utf8, int offset, int limit) throws UTFDataFormatException {
		// limit arrives as a length and becomes an end index. For example, offset 2 with length 3
		// reads bytes 2 to 4, with each character's width taken from its lead byte.
		limit = limit + offset;
		int p = offset;
		mIntAccumulator.reset();

		while (p < limit) {
			int cLen = UTF8Reader.charWidth(utf8[p]);
			int c = UTF8Reader.readChar(utf8, p, cLen);
			mIntAccumulator.append(c);
			p += cLen;
		}

		return mIntAccumulator.toIntArray();
	}

	protected int validOptions() {
		// Adds the two EXER options to the base set, so only these extra bits are accepted.
		int opts = Coder.getValidOptions();
		opts |= cCOMPACT;
		opts |= cNO_XML_DECLARATION;
		return opts;
	}

	protected boolean validVariant(int v) {
		// Only cBASIC_EXER is accepted.
		if (v == cBASIC_EXER)
			return true;
		return false;
	}

	protected void writeBase64(EXerWriter w, byte[] data, int offset, int length) throws IOException, MetadataException,
			EncoderException {
		// A zero length writes nothing, not even the surrounding newlines.
		if (length == 0)
			return;
		w.addNewline();
		w.characters(data, offset, length, 65540);
		w.addNewline();
	}

	protected void writeHstring(EXerWriter w, byte[] data, int offset, int length) throws IOException,
			MetadataException, EncoderException {
		w.characters(data, offset, length, 2);
	}

	/**
	 * Parses an optional "prefix:local" name with surrounding whitespace. Each part must start
	 * with a letter or '_' and continue with name characters. The namespace comes from the
	 * tokenizer's in-scope prefixes, or from its default (null prefix) when no prefix is given.
	 * For example, " x:foo " gives local name "foo" in x's namespace.
	 */
	class XMLQName {
		String name;
		XNamespace ns;

		XMLQName(String aString) throws DecoderException {
			int n = aString.length();
			String name = null;
			String nsPrefix = null;
			XNamespace ns = null;
			int i = 0;
			int prefixStart = -1;

			while (i < n && EXerChars.isWhitespace(aString.charAt(i)))
				i++;
			if (i == n)
				throw new DecoderException(ExceptionDescriptor._xml_name_expected, null, aString);
			int tokenStart = i;
			char c = aString.charAt(i++);
			if (EXerChars.isLetter(c) || c == '_') {

			}
			else
				throw new DecoderException(ExceptionDescriptor._xml_name_expected, null, aString);
			while (i < n) {
				c = aString.charAt(i);
				// A colon ends the prefix, and the local part starts right after it.
				if (c == ':') {
					prefixStart = i;
					i++;
					break;
				}
				if (EXerChars.isWhitespace(c))
					break;
				if (EXerChars.isNameChar(c))
					;
				else
					throw new DecoderException(ExceptionDescriptor._xml_name_expected, null, aString);
				i++;
			}
			if (prefixStart != -1) {
				nsPrefix = aString.substring(tokenStart, prefixStart);
				ns = getNamespace(nsPrefix);
				tokenStart = i;
				c = aString.charAt(i++);
				if (EXerChars.isLetter(c) || c == '_') {

				}
				else
					throw new DecoderException(ExceptionDescriptor._xml_name_expected, null, aString);
				while (i < n) {
					c = aString.charAt(i);
					if (EXerChars.isWhitespace(c))
						break;
					if (EXerChars.isNameChar(c))
						;
					else
						throw new DecoderException(ExceptionDescriptor._xml_name_expected, null, aString);
					i++;
				}
			}
			else
				ns = getNamespace(null);

			int tokenEnd = i;
			// Only whitespace may follow the name; "a b" is rejected.
			while (i < n) {
				if (!EXerChars.isWhitespace(aString.charAt(i)))
					throw new DecoderException(ExceptionDescriptor._xml_name_expected, null, aString);
				i++;
			}
			name = aString.substring(tokenStart, tokenEnd);
			this.name = name;
			this.ns = ns;
		}

		String getLocalName() {
			return name;
		}

		XNamespace getNs() {
			return ns;
		}
	}
}

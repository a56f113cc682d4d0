/*
 * Encodes and decodes collection values (records of named fields) as XML elements and attributes,
 * driven by per-type XER instructions from the coder. On decode, decodeAttributes maps the
 * attributes of the coder's current start tag onto attribute fields. Unmatched attributes go to
 * the nil marker, to a wildcard string container, to skipAttribute or to an error.
 * verifyFieldsPresence then checks mandatory and extension fields against the shared BitSet of
 * assigned field positions. On encode, encode_internal writes attributes while it scans the
 * fields, then writes the element fields in declared order or in the order given by an order
 * component, or writes a nil marker. AttributeWildcard converts between the stored "uri
 * name='value'" strings and the parts the writer needs.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractContainer;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractString;
import com.obvivia.asn1.AbstractString16;
import com.obvivia.asn1.Enumerated;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.CollectionInfo;
import com.obvivia.metadata.ContainerInfo;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XNamespace;
import com.obvivia.metadata.XNamespaceRestriction;
import com.obvivia.metadata.XTagDecoder;
import com.obvivia.metadata.XTags;
import com.obvivia.metadata.XTagsProperties;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.util.BitSet;

/**
 * Subclasses may override checkUnknownExtensions, skipAttribute and skipContents; the encode and
 * attribute-decode logic here is shared by all of them.
 */
abstract class EXerCollection extends EXerPrimitive {

	private static int mEmbStackLen = 0;
	/**
	 * Local name of the nil marker attribute; it is written in, and recognized only in, the
	 * coder's control namespace.
	 */
	private static String cNIL_IDENT_ATTR = "nil";
	/**
	 * Value written for the nil marker; on decode "1" is accepted as well.
	 */
	private static String cXSD_TRUE = "true";

	/**
	 * Walks the fields in declared order and remembers the first absent mandatory extension field;
	 * if any later extension field is present, it throws naming that first one. Example:
	 * extensions A (mandatory, absent) then B (present) fail with A's name, while A absent and
	 * nothing after it passes. Removed fields are ignored.
	 */
	protected void checkExtensions(AbstractCollection val, Fields fields)
			throws EncoderException, MetadataException {
		FieldInfo fieldInf;
		int numberFields = fields.count();
		FieldInfo notSetMandatory = null;
		for (int i = 0; i < numberFields; ++i) {
			fieldInf = fields.getFieldInfo(i);
			int id = fieldInf.getFieldId();
			if (fieldInf.isRemoved()) {
				continue;
			}
			if (fieldInf.isExtension()) {
				if (!val.componentIsPresent(id)) {
					if (!fieldInf.isOptional()) {
						// Only the earliest absent mandatory extension is kept, so the error
						// always names the first gap.
						if (notSetMandatory == null)
							notSetMandatory = fieldInf;
					}
				} else {
					if (notSetMandatory != null) {
						throw new EncoderException(
								ExceptionDescriptor._mandatory_field, null,
								notSetMandatory.getFieldName());
					}
				}
			}
		}
		// Trailing absent mandatory extensions are an error only when the hook reports unknown
		// extensions; with the default hook they never are.
		if (checkUnknownExtensions(val)) {
			if (notSetMandatory != null)
				throw new EncoderException(
						ExceptionDescriptor._mandatory_field, null,
						notSetMandatory.getFieldName());
		}
	}

	/**
	 * Hook for subclasses that track unrecognized extension values; returning true makes trailing
	 * absent mandatory extensions an error in checkExtensions.
	 */
	protected boolean checkUnknownExtensions(AbstractCollection val) {
		return false;
	}

	/**
	 * Holds a parsed canonical attribute wildcard; instances are created by
	 * parseAnyAttribute.
	 */
	static class AttributeWildcard {
		private String mName;
		/**
		 * Null when the wildcard string had no namespace token.
		 */
		private String mUri;
		private String mValue;
		/**
		 * The quote character that delimited the value, kept so the encoder writes the attribute
		 * back with the same quote.
		 */
		private char mQuote;

		static boolean isQuote(char c) {
			return (c == '\'' || c == '"');
		}

		/**
		 * Only space, tab, newline and carriage return count as white space here.
		 */
		static boolean isWSpace(char c) {
			return (c == ' ' || c == '\t' || c == '\n' || c == '\r');
		}

		/**
		 * Stores the parts as given, with no checks; parseAnyAttribute is what validates the text.
		 */
		AttributeWildcard(String name, String uri, String value, char quote)
				throws BadAttributeWildcardFormatException {
			mName = name;
			mUri = uri;
			mValue = value;
			mQuote = quote;
		}

		public String getName() {
			return mName;
		}

		public char getQuote() {
			return mQuote;
		}

		public String getUri() {
			return mUri;
		}

		public String getValue() {
			return mValue;
		}

		/**
		 * This method parses attribute wild cards of the forms:
		 * [namespaceURI ]name = 'value' and [namespaceURI ]name = "value"
		 * 
		 * where any number of white spaces is allowed around equality sign.
		 */
		public static AttributeWildcard parseAnyAttribute(String val)
				throws BadAttributeWildcardFormatException {
			// p is the scan position, s the start of the current token and eb the exclusive end of
			// the token that ends at white space or '='.
			int l = val.length();
			int p = 0, s;
			String name;
			String uri = null;
			String value;
			char quote;
			int eb;
			// Empty or all-whitespace input fails here.
			for (p = 0; p < l && isWSpace(val.charAt(p)); ++p) {
			}
			if (p == l)
				throw new BadAttributeWildcardFormatException("NCName absent");
			s = p;
			// The first token runs up to white space or '='; hitting the end first means there is
			// no '=' at all.
			for (; p < l && !isWSpace(val.charAt(p)) && val.charAt(p) != '=';
					++p) {

			}
			if (p == l)
				throw new BadAttributeWildcardFormatException(
						"Equal sign absent");
			eb = p;
			// A token followed by white space is either the name (and '=' comes next) or the
			// namespace URI (and another token comes next).
			if (isWSpace(val.charAt(p))) {
				for (p++; p < l && isWSpace(val.charAt(p)); ++p) {
				}
				if (p == l)
					throw new BadAttributeWildcardFormatException(
							"Equal absent");
				// Example "urn:x a = 'v'": the first token "urn:x" is followed by 'a', not '=', so
				// it becomes the URI and "a" is scanned as the name.
				if (val.charAt(p) != '=') {
					uri = val.substring(s, eb);
					s = p;
					for (p++; p < l && !isWSpace(val.charAt(p))
							&& val.charAt(p) != '='; ++p) {
					}
					if (p == l)
						throw new BadAttributeWildcardFormatException(
								"Equal absent");
					eb = p;
					for (; p < l && isWSpace(val.charAt(p)); ++p) {
					}
					// After the name only white space and then '=' may follow, so a third token is
					// rejected.
					if (p == l || val.charAt(p) != '=')
						throw new BadAttributeWildcardFormatException(
								"Equal absent");
				}
			}
			name = val.substring(s, eb);
			// Steps over the '='.
			p++;
			for (; p < l && isWSpace(val.charAt(p)); ++p) {
			}
			if (p == l)
				throw new BadAttributeWildcardFormatException(
						"Start quote absent");
			quote = val.charAt(p);
			// The value must open with a single or double quote; the same character must close it.
			if (!isQuote(quote))
				throw new BadAttributeWildcardFormatException(
						"Start quote absent");

			p++;
			s = p;
			// The value ends at the first matching quote, with no escape handling: "x=\"it's\""
			// gives the value it's, but a value cannot contain its own quote.
			for (; p < l && val.charAt(p) != quote; ++p) {
			}
			if (p == l)
				throw new BadAttributeWildcardFormatException("End quote absent");
			value = val.substring(s, p);
			++p;
			// Only white space may follow the closing quote.
			for (; p < l && isWSpace(val.charAt(p)); ++p) {
			}
			if (p != l)
				throw new BadAttributeWildcardFormatException(
						"Garbage at the end of the attribute" + p + " " + l);
			return new AttributeWildcard(name, uri, value, quote);
		}
	}

	/**
	 * This exception is thrown when attribute wildcard can not be parsed
	 */
	static class BadAttributeWildcardFormatException extends Exception {
		public BadAttributeWildcardFormatException() {
			super();
		}

		public BadAttributeWildcardFormatException(String mess) {
			super(mess);
		}
	}

	/**
	 * Fills baseVal from the attributes of coder.mTag and records each filled field position in
	 * assigned. A first pass classifies fields, a second pass consumes the XML attributes, and a
	 * last pass requires every non-optional attribute field to be assigned.
	 */
	protected void decodeAttributes(EXerCoder coder, AbstractCollection baseVal,
			CollectionInfo collectionInfo, EXerReader is,
			XTagDecoder branchControl, BitSet assigned)
			throws MetadataException, DecoderException {
		XTags xerInstructions = coder.getXERInstructions(collectionInfo);
		
		Fields classFields = collectionInfo.getFields();
		int numberOfFields = classFields.count();
		boolean isExtensible = collectionInfo.isExtensible();
		// The nil marker is honoured only when the collection itself carries useNil instructions.
		boolean processAbsent = (xerInstructions == null) ? false : xerInstructions.isUseNil(); 
		// Stays -1 when no optional element field exists.
		int nilIdentFieldIndex = -1; 
		// Positions of attribute fields; only the first cAttr entries are used.
		int[] attrFields = new int[numberOfFields];
		int cAttr = 0;
		FieldInfo fieldInf = null;
		AbstractContainer anyAttrContainer = null;
		XNamespaceRestriction namespaceValidator = null;
		for (int i = 0; i < numberOfFields; ++i, fieldInf = null) {
			fieldInf = classFields.getFieldInfo(i);
			XTags fieldInstructions = coder.getXERInstructions(fieldInf.getTypeInfo());
			if (processAbsent) {
				// Each optional field that is neither an attribute nor a wildcard overwrites the
				// index, so the last such field becomes the target of the nil marker.
				if (fieldInf.isOptional()
						&& ((fieldInstructions == null) || (!fieldInstructions
								.isAttribute()&&!fieldInstructions.isAnyAttributes()))) {
					nilIdentFieldIndex = i;
				}
			}
			if (fieldInstructions == null) {
				continue;
			}

			if (fieldInstructions.isAttribute()) {
				attrFields[cAttr++] = i;
			}
			
			// The wildcard container is created, set and marked assigned before any attribute is
			// read, so it is present even when it ends up empty. If several wildcard fields exist,
			// the last one and its namespace restriction win.
			if(fieldInstructions.isAnyAttributes()) {
				XTags copyInst = coder.getXERInstructions(fieldInf.getTypeInfo());
				XTagsProperties prop = copyInst!=null ? copyInst.getProperties() : null;
				namespaceValidator = prop!=null ? prop.getNamespaceRestriction() : null;
				FieldInfo colFieldInfo = fieldInf;
				TypeInfo colFieldInfo2 = ((ContainerInfo)fieldInf.getTypeInfo()).getElementType();
				int fieldId = fieldInf.getFieldId();
				anyAttrContainer = (AbstractContainer)baseVal.createInstance(fieldId);
				baseVal.setComponent(anyAttrContainer, fieldId);

				assigned.set(i);
			}

		}
		ETokenizer.Tag tag = coder.mTag;
		int numberOfXmlAttributes = tag.numberOfAttributes();
		for (int i = 0; i < numberOfXmlAttributes; ++i) {
			String xmlAttrName = tag.getAttributeName(i);
			XNamespace xmlAttrNamespace = tag.getAttributeNamespace(i);
			int index;
			// branchControl, when supplied, resolves the field by namespace and name; otherwise
			// the attribute fields are searched linearly.
			if (branchControl != null)
				index = branchControl.getFieldIndex(xmlAttrNamespace, xmlAttrName);
			else
				index = getAttributeFieldIndex(coder, xmlAttrNamespace,
						xmlAttrName, classFields, attrFields, cAttr);
			// attrName is "uri name", or just the name without a namespace, matching the form
			// parseAnyAttribute reads back.
			if (index < 0) {
				String attrName = "";
				if (xmlAttrNamespace != null) {
					attrName += xmlAttrNamespace.getURI() + " ";
				}
				attrName += xmlAttrName;
				// Namespaces are compared by reference. A value of "true" or "1" after trimming
				// marks the nil target as assigned; any other value is ignored.
				if (processAbsent && xmlAttrName.equals(cNIL_IDENT_ATTR)
						&& xmlAttrNamespace == coder.getControlNamespace()) {
					xmlAttrName = tag.getAttributeValue(i).trim();
					if (xmlAttrName.equals(cXSD_TRUE) || xmlAttrName.equals("1")) {
						assigned.set(nilIdentFieldIndex);
					} 
				} else if(xmlAttrNamespace != coder.getControlNamespace()) {
					// With no namespace restriction, every non-control attribute is accepted into
					// the wildcard container.
					if((anyAttrContainer!=null) && (namespaceValidator == null || namespaceValidator.isValidNamespace(xmlAttrNamespace))) {
						char quote = 0;
						xmlAttrName=tag.getAttributeValue(i);
						quote = tag.getAttributeQuote(i);
						AbstractString16 attr = (AbstractString16)anyAttrContainer.createInstance();
						// Example: namespace urn:x, name a, value v and quote '"' are stored as
						// urn:x a="v".
						attr.setValue(attrName + "=" + quote + xmlAttrName + quote);
						anyAttrContainer.addElement(attr);
					} else {
					   // Only extensible types tolerate unknown attributes; skipAttribute does
					   // nothing by default.
					   if(isExtensible) {
						   skipAttribute(coder, xmlAttrNamespace, xmlAttrName, tag.getAttributeValue(i));
						} else {
							throw new DecoderException(
								ExceptionDescriptor._xml_unknown_attribute,
								null, attrName);
						}
					}
				}
			} else {
				fieldInf = classFields.getFieldInfo(index);
				// An attribute that maps to a removed field is rejected rather than ignored.
				if (fieldInf.isRemoved()) {
					String err = "field '";
					err += fieldInf.getFieldName();
					err += "'";
					throw new DecoderException(
							ExceptionDescriptor._ber_field_removed, err);
				}
				// A field already set by an earlier attribute in this tag cannot be set again.
				if (assigned.get(index)) {
					// the attribute is already assigned

					String attrName = "";
					if (xmlAttrNamespace != null) {
						attrName += xmlAttrNamespace.getURI() + " ";
					}
					attrName += xmlAttrName;

					String err = "field '";
					err += fieldInf.getFieldName();
					err += "'";
					throw new DecoderException(
							ExceptionDescriptor._xml_attr_repeated, err,
							attrName);
				}
				assigned.set(index);
				TypeInfo fieldInfo = fieldInf.getTypeInfo();
				int fieldId = fieldInf.getFieldId();
				AbstractData newValue = baseVal.createInstance(fieldId);
				// The decode of attribute i is bracketed by selectAttribute and doneAttribute on
				// the coder; the pair must stay around decodeValue.
				coder.selectAttribute(i);
				newValue = coder.decodeValue(newValue, fieldInfo, is, fieldInf, -1, null,
						true);
				coder.doneAttribute();
				baseVal.setComponent(newValue, fieldId);
			}
		}
		// The nil marker cannot satisfy this check, because its target is never an attribute
		// field.
		for (int i = 0; i < cAttr; ++i) {
			if (!assigned.get(attrFields[i])) {
				fieldInf = classFields.getFieldInfo(attrFields[i]);
				if (!fieldInf.isOptional()) {
					throw new DecoderException(
							ExceptionDescriptor._field_omit, null,
							fieldInf.getFieldName());
				}
			}
		}
	}

	/**
	 * Encode XML collection value.
	 * 
	 * @param coder
	 *            The coder.
	 * @param baseVal
	 *            The value to encode.
	 * @param baseInfo
	 *            The information about the value.
	 * @param os
	 *            The output stream.
	 * 
	 * @exception EncoderException
	 *                may be thrown in various cases like: inconsistency between
	 *                EXerCollection constraints and metadata, required component
	 *                missed and so on.
	 */
	protected void encode(EXerCoder coder, AbstractData baseVal, TypeInfo baseInfo,
			EXerWriter os) throws EncoderException {
		// Every failure inside, including metadata and wildcard errors, reaches callers as an
		// EncoderException through wrapException.
		try {
			encode_internal(coder, baseVal, baseInfo, os);
		} catch (Exception ex) {
			throw EncoderException.wrapException(ex);
		}
	}

	/**
	 * In useQname mode the value is written as a QName from component 0 (an optional prefix) and
	 * component 1 (the local text). Otherwise the leading embed and order fields are read,
	 * attributes and wildcards are written during one scan, element fields are gathered into
	 * selector, and then they are written in turn or replaced by a nil marker.
	 */
	private void encode_internal(EXerCoder coder, AbstractData baseVal, TypeInfo baseInfo,
			EXerWriter os) throws Exception {
		AbstractCollection collection = (AbstractCollection) baseVal;
		CollectionInfo collectionInfo = (CollectionInfo) baseInfo;
		// Counts the leading special fields (embed values first, then order) and is where the
		// ordinary field scan begins.
		int p = 0;
		boolean attributesEncoded = false;

		XTags xerInstructions = coder.getXERInstructions(baseInfo);
		Fields classFields = collectionInfo.getFields();
		int numFields = classFields.count();
		AbstractContainer order = null;
		AbstractContainer embed = null;
		// Holds field positions of element fields to write. Without an order component it is
		// packed by selected; with one, every element field gets a slot, and an absent optional
		// field gets 0.
		int[] selector = new int[numFields + 1];
		int selectorSize = 0;
		int selected = 0;
 		if (xerInstructions != null && xerInstructions.isUseQname()) {
			String prefix = null;

			if (collection.componentIsPresent(p)) {
				prefix = ((AbstractString) collection.getComponent(p))
						.stringValue();
			}
			String text = ((AbstractString) collection.getComponent(1))
					.stringValue();
			// An attribute value gets writeQName; inside a list only the content is written; as
			// element content the prefix's namespace is declared first.
			if (coder.isEncodingAttribute())
				os.writeQName(prefix, text);
			else if (coder.isInList()) {
				os.writeQNameContent(prefix, text);
			} else {
				os.declareNamespace(prefix);
				os.writeQNameContent(prefix, text);
			}

		} else {
			// Extension consistency is checked before any output is produced.
			if (collectionInfo.isExtensible())
				checkExtensions(collection, classFields);
			// The embed-values field must be the first field, and the order field comes right
			// after it, or first when there is no embed field.
			if (xerInstructions != null && xerInstructions.isEmbedValues()) {
				FieldInfo embInfo = classFields.getFieldInfo(p++);
				embed = (AbstractContainer) collection
					.getComponent(embInfo.getFieldId());
			}
			boolean orderIsPresent = false;
			if (xerInstructions != null && xerInstructions.isUseOrder()) {
				orderIsPresent = true;
				FieldInfo orderInfo = classFields.getFieldInfo(p++);
				order = (AbstractContainer) collection.getComponent(orderInfo.getFieldId());
			}

			for (int i = p; i < numFields; ++i) {
				FieldInfo fieldInfo = classFields.getFieldInfo(i);
				XTags fieldInstructions = coder.getXERInstructions(fieldInfo.getTypeInfo());
				// Attribute fields are written during the scan, before any child element; QName
				// and list attributes declare the namespaces they need beforehand.
				if (fieldInstructions != null&& fieldInstructions.isAttribute()) {
				  if (collection.componentIsPresent(i)) {
					if (fieldInstructions.isUseQname()) {
						AbstractCollection value = (AbstractCollection) collection
							.getComponent(fieldInfo.getFieldId());
						AbstractString namespace = (AbstractString) value
								.getComponent(0);
						if (namespace != null) {
							String uri = namespace.stringValue();
							os.declareNamespace(uri);
						}
					} else if(fieldInstructions.isList()) {
						AbstractContainer value = (AbstractContainer) collection.getComponent(fieldInfo.getFieldId());
						EXerContainer.declareNamespacesNeededForList(coder,value,os);
					}
					coder.startEncodingAttribute();
					encodeField(coder, collection, fieldInfo, os);
				  }
				} else if(fieldInstructions != null && fieldInstructions.isAnyAttributes()){
					AbstractContainer value = (AbstractContainer)collection
							.getComponent(fieldInfo.getFieldId());
					int size = value.getSize();
					String attr = null;
					try {
						for(int j = 0; j < size; ++j) {
							attr = ((AbstractString)value.getElement(j)).stringValue();
							AttributeWildcard forCanonAttr = AttributeWildcard.parseAnyAttribute(attr );
							os.startAttribute(forCanonAttr.getName(),forCanonAttr.getUri(), forCanonAttr.getQuote());
							os.characters(forCanonAttr.getValue());
							os.endAttribute(forCanonAttr.getName(), null);
						}
					} catch (BadAttributeWildcardFormatException e) {
						throw new EncoderException(
								ExceptionDescriptor._xml_anyattr_wrong,
								null, attr);
					}
				} else {
					// Example with order: f2 present, f3 absent optional, f4 present gives
					// selector [2,0,4], selectorSize 3, selected 2. Without order it gives [2,4].
					if (collection.componentIsPresent(i)) {
						if (orderIsPresent) {
							selector[selectorSize++] = i;
						} else {
							selector[selected] = i;
						}
						selected++;
					} else if (!fieldInfo.isOptional()) {
						throw new EncoderException(
								ExceptionDescriptor._mandatory_field, null,
								fieldInfo.getFieldName());
					} else if (orderIsPresent) {
						selector[selectorSize++] = 0;
					}
				}
			}
			// The order component must hold exactly one entry per present element field.
			if(order != null) {
				if((selected != order.getSize())) {
					throw new EncoderException(ExceptionDescriptor._xml_order_size, null, selected);
				}
			}
			AbstractData trimmedValue = null;
			if(embed != null) {
  		    // The embed list is pushed unless nil encoding is in use with no element present; in
  		    // that case a non-empty embed list is an error.
  		    if(!xerInstructions.isUseNil() || selected > 0) {			
				 os.pushEmbedValues((AbstractContainer)collection.getComponent(classFields.getFieldInfo(0).getFieldId()));
			} else if(embed.getSize() > 0){
				throw new EncoderException(ExceptionDescriptor._xml_embed_size, null, embed.getSize());
			}
			}
			boolean whiteSpacesVariable = true;
			long prev = 0;
			// prev records the output size so the default-for-empty check below can tell whether
			// anything was written.
			if (xerInstructions == null || !xerInstructions.isUseNil()) {
				prev = os.getBytesWritten();
				int n;
				for (int i = 0; i < selected; ++i) {
					FieldInfo fieldInfo;
					if (order != null) {
						// The order entry n indexes selector. With selector [2,0,4], order [2,0]
						// writes f4 then f2. A used slot is negated (4 becomes -5), so reusing n
						// gives the duplicate error, and a 0 slot gives the wrong-order error.
						n = (int)((Enumerated)order.getElement(i)).longValue();
						int l = selector[n];
						if (l < 0)
							throw new EncoderException(
									ExceptionDescriptor._xml_dubl_val, null,
									classFields.getFieldInfo(n + 1)
											.getFieldName());

						fieldInfo = classFields.getFieldInfo(l);

						if (n > selectorSize)
							throw new EncoderException(
									ExceptionDescriptor._xml_wrong_order, null);
						if (l == 0)
							throw new EncoderException(
									ExceptionDescriptor._xml_wrong_order, null);
						fieldInfo = classFields.getFieldInfo(l);
						selector[n] = -selector[n] - 1;
					} else {
						fieldInfo = classFields.getFieldInfo(selector[i]);
					}
					XTags fieldInstructions = coder.getXERInstructions(fieldInfo.getTypeInfo());
					// A newline is added only when the writer treats white space as insignificant
					// and the field is tagged and either collapses white space or is not text. The
					// value for the last field also decides the closing newline.
					whiteSpacesVariable = os.whitespacesNotSignificant()
							&& (fieldInstructions == null || (!(fieldInstructions.isUntagged())
							&& ((fieldInstructions.isWhitespaceCollapse()) || !(fieldInstructions
									.isText()))));
					if (fieldInstructions != null && fieldInstructions.isList() && fieldInstructions.isAttribute()) {
						AbstractContainer value = (AbstractContainer) collection.getComponent(fieldInfo.getFieldId());
						EXerContainer.declareNamespacesNeededForList(coder,value,os);
					}
					if (whiteSpacesVariable)
						os.addNewline();
					trimmedValue = collection.getComponent(fieldInfo.getFieldId());
					// encodeField returns false for fields it skips, so this flag is set only when
					// some field was actually written.
					attributesEncoded |= encodeField(coder, collection, fieldInfo, os);
				}
				if (whiteSpacesVariable && attributesEncoded)
					os.addNewline();
			} else {
				// With useNil, no present element field yields nil="true" in the control
				// namespace; otherwise only the first selected field is written as the content.
				if (selected == 0) {
					XNamespace ns = coder.getControlNamespace();
					os.startAttribute(cNIL_IDENT_ATTR, ns);
					os.characters(cXSD_TRUE);
					os.endAttribute(cNIL_IDENT_ATTR, ns);
				} else {
					FieldInfo fieldInfo = classFields.getFieldInfo(selector[0]);
					trimmedValue = collection.getComponent(fieldInfo.getFieldId());
					prev = os.getBytesWritten();
					coder.encodeValue(trimmedValue, fieldInfo.getTypeInfo(), os,
							fieldInfo, -1, null, null);
					// If the content wrote nothing and the value differs from the default, a
					// single space is written so the element is not left empty, since empty
					// content under default-for-empty stands for the default.
					if (xerInstructions.isDefaultForEmpty()
							&& !xerInstructions.isEmbedValues() &&
							!xerInstructions.getProperties().getDefaultValue().abstractEqualTo(trimmedValue)
							&& prev == os.getBytesWritten())
						os.characters(' ');
				}
			}
			// The same check for the non-nil path, using the last field written as trimmedValue.
			if (xerInstructions != null && xerInstructions.isDefaultForEmpty()
					&& !xerInstructions.isEmbedValues()
					&& trimmedValue!=null && !xerInstructions.getProperties().getDefaultValue().abstractEqualTo(trimmedValue)
					&& prev == os.getBytesWritten())
				os.characters(' ');
		}
	}
	
	/**
	 * Returns whether a value was handed to the coder. Removed fields and absent optional fields
	 * without a default return false; an absent optional field with a default writes the default.
	 */
	private boolean encodeField(EXerCoder coder, AbstractCollection colVal, FieldInfo fieldInfo, EXerWriter os)
		throws MetadataException, EncoderException {
			AbstractData fieldValue = null;
			int fieldId = fieldInfo.getFieldId();

			TypeInfo memberType = fieldInfo.getTypeInfo();
			if (fieldInfo.isRemoved()) {
				return false;
			}
			if (fieldInfo.isOptional()) {
				if (!colVal.componentIsPresent(fieldId)) {
					if (!fieldInfo.hasDefault()) {
						return false;
					} else {
						fieldValue = fieldInfo.getDefaultValue();
					}
				}else{
					fieldValue = colVal.getComponent(fieldId);
				}
			} else {
				fieldValue = colVal.getComponent(fieldId);
			}
			// This check comes after the default lookup, so an absent extension is skipped even
			// when it has a default.
			if (fieldInfo.isExtension() &&
					!colVal.componentIsPresent(fieldId)) {
				return false;
			}
			if (coder.tracingEnabled()) {
				coder.trace(new EXerTraceField(fieldInfo.getFieldName()));
			}
			coder.encodeValue(fieldValue, memberType, os,
							fieldInfo, -1, coder.getElementName(memberType, false, fieldInfo
								.getFieldName()), coder.getElementNamespace(memberType));
			return true;
	}
		
	/**
	 * Returns the field position of the attribute field whose coder-derived name equals name and
	 * whose namespace is the same object, with null matching only null; returns -1 when none
	 * matches.
	 */
	protected int getAttributeFieldIndex(EXerCoder coder, XNamespace namespace,
			String name, Fields classFields, int[] attributes, int cAttributes)
			throws MetadataException {
		for (int i = 0; i < cAttributes; ++i) {
			FieldInfo fieldInfo = classFields.getFieldInfo(attributes[i]);
			TypeInfo fieldType = fieldInfo.getTypeInfo();
			String fieldName = coder.getElementName(fieldType, false, fieldInfo.getFieldName());
			XNamespace ns = coder.getElementNamespace(fieldType);
			if (name.equals(fieldName)) {
				if (namespace == ns) {
					return attributes[i];
				}
			}
		}
		return -1;
	}

	/**
	 * Allows to skip the attribute that is not recognized as belonging to
	 * EXerCollection. By default this operation does nothing. The subclasses
	 * may override this method.
	 */
	protected void skipAttribute(EXerCoder coder,XNamespace namespace, String localName,
			String attributeValue) {

	}

	/**
	 * This method allows to customize skipping unknown tags. By default it
	 * delegates to the coder.
	 */
	protected void skipContents(EXerCoder coder, EXerReader is, OpenTypeDecoderStream out,
			AbstractCollection valueToDecode) throws DecoderException,
			IOException {
		coder.skipContents(is, true);

	}

	/**
	 * Root fields that are absent, mandatory and without default throw _field_omit. Extension
	 * fields are handled per field or per run of grouped fields. leaderIndex marks the earliest
	 * missing mandatory one, and it is checked once some member at or after it is assigned, or
	 * when skippedAny is true.
	 */
	protected void verifyFieldsPresence(Fields fields, BitSet assigned,
			boolean skippedAny) throws MetadataException, DecoderException {
		int numOfFields = fields.count();
		int leaderIndex = numOfFields;
		int i = 0;
		while (i < numOfFields) {
			FieldInfo fieldInfo = fields.getFieldInfo(i);
			if (fieldInfo.isExtension()) {
				int l = i;
				boolean groupAssigned = false;
				boolean measure = false;
				// For a grouped run, leaderIndex becomes the first missing mandatory member, and
				// measure records that the gap lies inside a group.
				if (fieldInfo.isGrouped()) {
					boolean isGroup = fieldInfo.isGroup();
					do {
						boolean instanceAssigned = assigned.get(l);
						groupAssigned |= instanceAssigned;
						if (!instanceAssigned && !fieldInfo.isOptional()
								&& !fieldInfo.hasDefault() && !measure) {
							measure = true;
							leaderIndex = l;
						}
						++l;
						if (l < numOfFields) {
							fieldInfo = fields.getFieldInfo(l);
						}
					} while (l < numOfFields && fieldInfo.isGroup(isGroup));
				} else {
					// For a single extension field, leaderIndex keeps the earliest missing
					// mandatory field seen across earlier extensions.
					groupAssigned = assigned.get(l);
					if (!groupAssigned && !fieldInfo.isOptional()
							&& !fieldInfo.hasDefault() && l < leaderIndex) {
						leaderIndex = l;
					}
					++l;
				}
				i = l;
				// An extension with nothing assigned is not checked unless skippedAny is set,
				// which forces the check.
				if (groupAssigned == false && !skippedAny)
					continue;
				if (l <= leaderIndex)
					continue;
				// Example: E1 at position 3 is mandatory and absent, and E2 at 4 is assigned. At
				// i=3, leaderIndex becomes 3 and the loop continues; at i=4, l=5, so the scan from
				// 3 to 4 finds E1 and throws _mandatory_field.
				for (int j = leaderIndex; j < l; ++j) {
					FieldInfo absenceMakesGroup = fields.getFieldInfo(j);
					if ( !assigned.get(j) && !absenceMakesGroup.isOptional()
							&& !absenceMakesGroup.hasDefault()) {
						String err = "field '";
						err += absenceMakesGroup.getFieldName();
						err += "'";
						if (measure)
							throw new DecoderException(
									ExceptionDescriptor._ber_mandatory_field_in_group,
									err);
						throw new DecoderException(
								ExceptionDescriptor._mandatory_field, err);
					}
				}
				// Reset after a successful check so the next extension starts with no pending gap.
				leaderIndex = numOfFields;
			} else {
				if ((!assigned.get(i)) && !fieldInfo.isOptional()
						&& !fieldInfo.hasDefault()) {
					String err = "field '";
					err += fieldInfo.getFieldName();
					err += "'";
					throw new DecoderException(
							ExceptionDescriptor._field_omit, err);
				}
				++i;
			}
		}
	}

}

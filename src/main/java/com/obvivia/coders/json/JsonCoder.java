package com.obvivia.coders.json;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractObjectIdentifier;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.ContentHandler;
import com.obvivia.asn1.OctetString;
import com.obvivia.coders.Coder;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.Tracer;
import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.BadOidFormatException;
import com.obvivia.util.BadOidValueException;
import com.obvivia.util.BitTool;
import com.obvivia.util.ExceptionDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * JSON coder. Only the BASIC_JSON variant is valid. Encoding goes through JSONEncodable values and
 * a JsonWriter; decoding goes through JSONDecodable values and a JsonReader.
 */
public class JsonCoder extends Coder {

   /**
    * JSON encoding / decoding variant
    */
   public static final int BASIC_JSON = 14;

   protected static final int DEFAULT_VARIANT = BASIC_JSON;

   /**
    * Default JSON options.
    */
   protected static final int DEFAULT_OPTIONS = 0;

   /**
    * These defaults are static, so setDefaultVariant affects every JsonCoder in the JVM, not just
    * one instance.
    */
   static int cDefaultVariant = DEFAULT_VARIANT;
   static int cDefaultOptions = DEFAULT_OPTIONS;

   private static final String cCONTAINING_WRAPPER = "containing";

   /**
    * Identifying string.
    */
   public static final String JSON_CODER = "JSON Encoding Rules (JSON) Coder";

   /**
    * Number of spaces used for each nesting level. An indent of 2 spaces is the default.
    */
   protected int mIndentWidth = 2;


   /**
    * Creates a JsonCoder for the given project.
    *
    * @param p the ASN.1 project
    */
   public JsonCoder(ASN1Project p) {
      super(p);
   }

   public JsonCoder(ASN1Project p, int variant, int options, int reserved) {
      super(p, variant, options, reserved);
   }

   @Override
   protected boolean validVariant(int v) {
      return isValidVariant(v);
   }

   @Override
   protected int defaultVariant() {
      return getDefaultVariant();
   }

   @Override
   protected int defaultOptions() {
      return getDefaultOptions();
   }

   @Override
   protected int validOptions() {
      // Adds the bits this class tests (in isCompact and the methods below) to the options
      // accepted by the base class.
      return getValidOptions()
             | cCOMPACT
             | cJSON_ENCODE_ABSENT_COMPONENTS
             | cJSON_ENCODE_IMPLIED_VALUES
             | cJSON_ENCODE_CONTAINED_VALUES_AS_TEXT;
   }

   //#region options

   /**
    * Gets the default options value.
    *
    * @return Options value.
    */
   public static int getDefaultOptions() {
      return cDefaultOptions;
   }

   final boolean isCompact() {
      return ((mOptions & cCOMPACT) != 0);
   }

   /**
    * Determines whether the encoding of "ABSENT" component/field is enabled in the JsonCoder.
    *
    * @return <c>true</c> if "ABSENT" components shall be encoded; otherwise, <c>false</c>. By default, the
    *         encoding of "ABSENT" components is disabled.
    */
   public boolean isEncodingOfAbsentComponentsEnabled() {
      return ((getOptions() & cJSON_ENCODE_ABSENT_COMPONENTS) != 0);
   }

   /**
    * Determines whether the encoding of "IMPLIED" values (e.g. "booleanValue": true) is enabled in the
    * JsonCoder.
    *
    * @return <c>true</c> if "IMPLIED" values shall be encoded; otherwise, <c>false</c>. By default, the
    *         encoding of "IMPLIED" values is disabled.
    */
   public boolean isEncodingOfImpliedValuesEnabled() {
      return ((getOptions() & cJSON_ENCODE_IMPLIED_VALUES) != 0);
   }

   //#endregion

   //#region variants

   public static boolean isValidVariant(int v) { return (v == BASIC_JSON); }

   public static int getDefaultVariant() { return cDefaultVariant; }

   /**
    * An invalid variant is not rejected. It falls back to BASIC_JSON, and the value actually
    * stored is returned.
    */
   public static int setDefaultVariant(int variant) {
      cDefaultVariant = isValidVariant(variant)
                        ? variant
                        : BASIC_JSON;
      return cDefaultVariant;
   }

   //#endregion


   /**
    * Identifies this coder (<c>JsonCoder.JSON_CODER</c>).
    *
    * @return the coder name
    */
   @Override
   public String toString(){ return JSON_CODER; }

   //#region coder_conf
   protected ExceptionDescriptor initPDUInfo(){
       // Maps the result of mProject.attach to an error. With no project, or a null result, it
       // returns _uae. The project itself means success (null). This coder means _expired.
       // Anything else means _uae1.
       Object p = null;
       if (mProject != null) p = mProject.attach(this);

       if (p == null) return ExceptionDescriptor._uae;
       else if (p == mProject) return null;// success
       else if (p == this) return ExceptionDescriptor._expired;
       else return ExceptionDescriptor._uae1;
   }
   //#endregion

   //#region encode

   @Override
   public OutputStream encode(AbstractData from, OutputStream to)
   throws EncoderException {
      OutputStream res;

      // beginEncoding is paired with endEncoding in the finally block, so the bracket is closed
      // even when encoding throws.
      try{
         beginEncoding();
         JSONEncodable ps;
         if (from == null)
            throw new EncoderException(ExceptionDescriptor._bad_argument, null);

         // A value that is not JSONEncodable is reported as "rules not supported" if it is a PDU,
         // and as "not a PDU" otherwise.
         try { ps = (JSONEncodable)from; }
         catch(ClassCastException e){
            if (from.isPDU())
               throw new EncoderException(ExceptionDescriptor._rules_not_supp_err, null, "JSON");
            else
               throw new EncoderException(ExceptionDescriptor._not_a_PDU, null);
         }

         try {
            JsonWriter out = new JsonWriter(this, to);
            out.setIndentWidth(mIndentWidth);

   //#region coder_conf
            ExceptionDescriptor ire = initPDUInfo();
            // The attach check runs on every encode call. Its EncoderException is thrown inside
            // the try below and passes through wrapException like any other failure.
            if (ire != null) throw new EncoderException(ire, null);
   //#endregion

         if (getProject().supportsConstraints() && constraintsEnabled()) {
            // Validation runs before ps.encode, so a constraint failure stops before the value is
            // written.
            encValidate(from);
         }

            ps.encode(this, out);

            // Pushes buffered writer output into 'to' before returning it. The caller's stream is
            // not closed.
            out.flush();
            res = to;
         }
         catch (Exception e) {
            throw EncoderException.wrapException(e);
         }
      }
      finally { endEncoding(); }

      return res;
   }

   /**
   * Encodes a string value as a JSON string.
   *
   * @param value the string value<br>
   * @param out The output stream
   * @see JsonWriter
   */
  public void encodeString(String value, JsonWriter out)
        throws IOException {
        out.writeString(value);
    }

  /**
  * Encodes a string given as an array of code points as a JSON string.
  *
  * @param value   the code points<br>
  * @param out   The output stream
  * @see JsonWriter
  */
  public void encodeUniversalString(int[] value,JsonWriter out)
   throws IOException {
       out.writeString(value);
   }

   /**
    * Encodes IntegerType from "data".
    *
    * @param data (long) IntegerType s value
    * @param out   The output stream
    * @see JsonWriter
    */
   public void encodeInteger(long data,JsonWriter out)
   throws IOException {
       out.writeNumber(data);
   }

   /**
    * Encodes IntegerType from "data".
    *
    * @param data (String) IntegerType s value as decimal text
    * @param out   The output stream
    * @see JsonWriter
    */
   public void encodeInteger(String data,JsonWriter out)
     throws IOException {
       out.writeNumber(data);
   }

   public JsonCoder(Coder aOther) {
      super(aOther);
   }

   /**
    * Encodes a BIT STRING value. A fixed-size BIT STRING is written as a hex string;
    * otherwise an object with "value" (hex string) and "length" properties is written.
    *
    * @param value   The BitString value<br>
    * @param length The BitString length<br>
    * @param fixedSize the fixed size of the BIT STRING, or a negative value if the size is variable<br>
    * @param out The output stream<br>
    * @see JsonWriter
    *
    */
   public void encodeBitString(byte[] value, int length, int fixedSize, JsonWriter out)
   throws IOException, EncoderException {
   // A non-negative fixedSize means a fixed size, and length must equal it. For example, size
   // 12 gives (12+7)/8 = 2 octets, written as a hex string. A variable size of 10 bits gives
   // {"value": <2 octets hex>, "length": 10}.
   if (fixedSize >= 0) {
            if(length != fixedSize)
                 throw new EncoderException(ExceptionDescriptor._sizeConstraint,null,"length = "+length);
                int valBytes = (fixedSize+7)/8;
                out.encodeOctetString(value,valBytes);
            }
            else {
                out.beginObject(); // BEGIN Object
                out.encodeKey("value"); // "value" name
                int valBytes = (length+7)/8;
                out.encodeOctetString(value,valBytes);
                out.writeSeparator(); // comma
                out.encodeKey("length"); // "length" name
                out.writeNumber(length);
                out.endObject(); // END Object
            }

   }


   /**
    * Encodes BIT STRING with a NAMED BITS list using the fixed size given by fixedSize.
    */
    public void encodeBitStringWithNamedBits(byte[] value, int length, int fixedSize, JsonWriter out)
   throws IOException, EncoderException {
   // Named-bit values are always written as (fixedSize+7)/8 octets. A value shorter than the
   // fixed size is padded from the bytes of 'value', so 'value' must hold at least that many
   // bytes.
   if(length < fixedSize) {
        // Encode as Hex string
        int valBytes = (fixedSize+7)/8;
                out.encodeOctetString(value, valBytes);
   } else {
        // Check how many bits we have to encode
        int sigBits = BitTool.countSignificantBits(value, length);
        // A longer value is accepted only if BitTool reports no more significant bits than the
        // fixed size. The extra bytes are then dropped. For example, size 5 with length 16 writes
        // 1 octet.
        if(sigBits > fixedSize)
                 throw new EncoderException(ExceptionDescriptor._sizeConstraint, null, "length = "+length);
        int valBytes = (fixedSize+7)/8;
        out.encodeOctetString(value, valBytes);
        }
   }


   /**
   * Encodes ObjectIdentifierType object.
   *
   * @param value   The ObjectIdentifierType value<br>
   * @param out   The output stream<br>
   */

    public void encodeObjectIdentifier(AbstractObjectIdentifier value,JsonWriter out)
    throws EncoderException {
        try{
            int length = value.byteArrayValue().length;
            // An OID with no content bytes writes nothing, not even an empty string, so the
            // caller's key is left without a value.
            if (length > 0) {
                String oidStr = value.formatOID(true);
                out.writeString(oidStr);
            }
        }
        catch(IOException ex) {throw EncoderException.wrapException(ex);}
        catch(BadOidValueException ux) {throw EncoderException.wrapException(ux);}
    }

    /**
     * Encodes ABSENT component to JSON
     *
     * @param aOut the output stream
     * @param aKey the component name
     * @throws IOException
     */
    public void encodeAbsentComponent(JsonWriter aOut, String aKey) throws IOException {
      // An ABSENT component is written as "key": null. Separators between properties are left to
      // the caller.
      aOut.encodeKey(aKey);
      aOut.writeNull();
   }

    /**
     * Decodes the value without the begin/end decoding bracketing done by {@link #decode}.
     *
     * @param in the source stream
     * @param to the value to decode into
     * @return the decoded value
     * @throws DecoderException
     */
    public AbstractData doDecode(InputStream in, AbstractData to) throws DecoderException {
       // Same work as decode, but without beginDecoding/endDecoding, so callers that are already
       // inside a decoding bracket can nest it.
       JsonReader inStream;

       if (in == null) throw new DecoderException(ExceptionDescriptor._bad_argument, null);
       inStream = new JsonStreamReader(in);

       //#region conf
         ExceptionDescriptor ire = initPDUInfo();
       if (ire != null) throw new DecoderException(ire, null);
       //#endregion

       try {
          // The decoder may return a different object than 'to'. The returned one is validated and
          // returned.
          to = ((JSONDecodable) to).decode(this, inStream);
          if (getProject().supportsConstraints() && constraintsEnabled()) decValidate(to);
       }
       catch (OutOfMemoryError | StackOverflowError e) {
          DecoderException de = DecoderException.wrapError(e);
          de.appendFieldContext(null, to.getTypeName());
          throw de;
       }

       return to;
    }

    @Override
    public AbstractData decode(InputStream inStream, AbstractData outData) throws DecoderException {
       try {
          beginDecoding();
          return doDecode(inStream, outData);
       }
       finally { endDecoding(); }
    }

   @Override
   protected Tracer getDefaultTracer() {
      throw new UnsupportedOperationException("Not supported yet.");
   }


   public int getIndentWidth() {
      return mIndentWidth;
   }

   /**
    * Read by encode when it creates its writer, so a change takes effect on the next encode call.
    */
   public void setIndentWidth(int aIndentWidth) {
      mIndentWidth = aIndentWidth;
   }

   /**
    * Creates an <i>aside</i> output stream for JSON encoding. An aside output is a temporary
    * output stream with same encoding settings as the main stream. Writing to the aside
    * stream has no effect on the main stream. Content written to the aside stream can be
    * read back from its source with the {@link #saveAsByteArray(JsonWriter)} method.
    *
    * @return the newly created aside output stream
    */
   public JsonWriter createAsideOutput() {
      return new JsonWriter(this, new ByteArrayOutputStream());
   }

   /**
    * Returns the content written to an aside output previously obtained from
    * {@link #createAsideOutput()}
    * @param aside aside output to read the content from
    * @return byte array with the content
    */
   public byte[] saveAsByteArray(JsonWriter aside) {
      // Only writers from createAsideOutput are valid here. Any other sink fails the cast.
      return ((ByteArrayOutputStream) aside.getSink()).toByteArray();
   }

   /**
    * Creates <i>aside</i> input stream for JSON decoding. An aside input is a temporary
    * input stream with same encoding rules as the main stream. The content
    * read from the aside stream does not affect the main stream.
    *
    * @param bytes the content to create the aside stream from
    * @return the newly created aside input stream
    */
   public JsonReader createAsideInput(byte[] bytes) {
      return new JsonStreamReader(new ByteArrayInputStream(bytes));
   }

   /**
    * Creates <i>aside</i> input stream from the JSON encoded content of a BIT STRING.
    * @param bytes the content of the BIT STRING to create the aside input stream from
    * @param bits the number of significant bits in the BIT STRING
    * @return the newly created aside input stream
    */
   public JsonReader createAsideInput(byte[] bytes, int bits)
                                     throws DecoderException {
      // Only whole octets can be read as JSON text. For example, 24 bits gives 3 bytes read. Bytes
      // beyond bits/8 are ignored.
      if ((bits & 7) != 0) {
         throw new DecoderException(ExceptionDescriptor._inval_enc, null,
             "the length of the BIT STRING must be a multiple of 8 bits"
             + " because its content is encoded by JSON");
      }
      return new JsonStreamReader(new ByteArrayInputStream(bytes, 0, bits/8));
   }

   /**
    * TRUE_OR_FALSE covers both boolean literals, so peekValue callers must still read the actual
    * value.
    */
   static public enum ValueKind {
      NULL, TRUE_OR_FALSE, NUMBER, STRING, ARRAY, OBJECT
   }

   /**
    * Throws a decoding exception if next token is not of the expected type.
    * @param expected expected token
    * @param in reader
    * @throws DecoderException if a different token is found in the input stream
    * @throws IOException to propagate I/O errors
    */
   private void expect(Token expected, JsonReader in)
         throws DecoderException, IOException {
      // The token is consumed even on mismatch. It is not pushed back before the exception is
      // thrown.
      Token tk = in.nextToken(true);
      if (tk != expected) {
        throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null,
              "expecting " + expected + ", read " + tk);
      }
   }

   public void decodeObject(JsonReader in) throws DecoderException, IOException {
      expect(Token.BEGIN_OBJECT, in);
   }

   public void decodeEndObject(JsonReader in) throws DecoderException, IOException {
      expect(Token.END_OBJECT, in);
   }

   public void decodeArray(JsonReader in) throws DecoderException, IOException {
      expect(Token.BEGIN_ARRAY, in);
   }

   public void decodeEndArray(JsonReader in) throws DecoderException, IOException {
      expect(Token.END_ARRAY, in);
   }

   /**
    * Base constructor.
    */
   protected JsonCoder() {}

   /**
    * This is not meant to be used by applications, but by rules implementations.
    *
    * Decodes the "name" of the next JSON property, and leaves the reader before the JSON value.
    *
    * It also advances the reader to skip the whitespace characters, if necessary.
    *
    * @param in the reader
    * @return the property name
    * @throws DecoderException
    * @throws IOException
    */
   public String nextProperty(JsonReader in) throws DecoderException, IOException {
      // Consumes the name string and the colon, leaving the reader at the property value.
      String ret = decodeString(in);
      expect(Token.COLON, in);
      return ret;
   }

   public void nextColon(JsonReader in) throws DecoderException, IOException {
      expect(Token.COLON, in);
   }

   @Override
   public void decodePartial(InputStream inStream, ContentHandler consumer) throws DecoderException {
      throw DecoderException.wrapException(new UnsupportedOperationException("JSON partial decoding not supported yet."));
   }

   public ValueKind peekValue(JsonReader in) throws DecoderException, IOException {
      // Every value token is pushed back, so the next read sees it again. A token that cannot
      // start a value (comma, colon, closing bracket) is consumed and reported as an error.
      Token tk = in.nextToken(true);
      switch (tk) {
         case BEGIN_ARRAY:
            in.pushback(tk);
            return ValueKind.ARRAY;
         case BEGIN_OBJECT:
            in.pushback(tk);
            return ValueKind.OBJECT;
         case STRING:
            in.pushback(tk);
            return ValueKind.STRING;
         case NUMBER:
            in.pushback(tk);
            return ValueKind.NUMBER;
         case FALSE:
         case TRUE:
            in.pushback(tk);
            return ValueKind.TRUE_OR_FALSE;
         case NULL:
            in.pushback(tk);
            return ValueKind.NULL;
         default:
            throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null,
                  String.format("expecting JSON value, got '%1$s'", tk));
      }
   }

   public void decodeNull(JsonReader in) throws DecoderException, IOException {
      expect(Token.NULL, in);
   }

   public boolean decodeBoolean(JsonReader in) throws DecoderException, IOException {
      // The token is consumed whether or not it is a boolean.
      Token tk = in.nextToken(true);
      if (tk == Token.TRUE) {
         return true;
      }
      else if (tk == Token.FALSE) {
         return false;
      }
      else {
         throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null,
               String.format("expected '%1$s' or '%2$s', got '%3$s'", Token.TRUE, Token.FALSE, tk));
      }
   }

   /**
    * Decodes OCTET STRING (as hex string).
    *
    * @param in the reader
    * @return the octets
    * @throws DecoderException
    * @throws IOException
    */
   public byte[] decodeOctetString(JsonReader in) throws DecoderException, IOException {
      return hstring(in);
   }

   /**
    * Decodes OCTET STRING (as base64 string).
    *
    * @param in the reader
    * @return the octets
    * @throws DecoderException
    * @throws IOException
    */
   public byte[] decodeOctetStringBase64(JsonReader in) throws DecoderException, IOException {
      expect(Token.STRING, in);
      return in.readBase64string();
   }

   public String decodeString(JsonReader in)
                             throws DecoderException, IOException {
      expect(Token.STRING, in);
      return in.readJsonString();
   }

   public String decodeUTF8String16(JsonReader in)
         throws DecoderException, IOException {
      expect(Token.STRING, in);
      return in.readJsonUTF8String16();
   }

   /**
    * Decodes a hex string into octets and returns them as a Java String,
    * one character per octet.
    */
   public String decodeString8(JsonReader in)
                              throws DecoderException, IOException {
      byte[] octets = hstring(in);
      char[] chars = new char[octets.length];
      for (int i=0; i<octets.length; i++) {
         chars[i] = (char) (octets[i] & 0xFF);
      }
      return new String(chars);
   }

   public int[] decodeUniversalString(JsonReader in)
                                     throws DecoderException, IOException {

      expect(Token.STRING, in);
      return in.readJsonString32();
   }

   public byte[] decodeObjectIdentifier(JsonReader in, boolean relative)
                                       throws DecoderException, IOException {
      String oidStr = null;
      try {
         oidStr = decodeString(in);
         return ASN1ObjidFormat.toByteArray(oidStr, relative, false);
      }
      catch(BadOidFormatException ex) {
         throw new DecoderException(ExceptionDescriptor._xml_invalid_oid, null, oidStr);
      }
   }

	public final long decodeUnsignedLong(JsonReader in)
			throws DecoderException, IOException {

		// Accepts decimal digits only. A '-', '.', or exponent raises a NumberFormatException, not
		// a DecoderException. Overflow raises an ArithmeticException when the next digit would
		// exceed 64 bits; values from 2^63 up come back as negative longs. Both exceptions are
		// unchecked and escape as they are.
		final String numText = jsonNumber(in);

		long rc = 0;
		for (int i = 0; i < numText.length(); i++) {
			char c = numText.charAt(i);
			int d = Character.digit(c, 10);
			if (d == -1) {
				throw new NumberFormatException();
			}
			else if (Long.compareUnsigned(rc, Long.divideUnsigned(-1L - d, 10)) > 0) {
				throw new ArithmeticException("numeric overflow");
			}
			rc = rc * 10 + d;
		}
		return rc;
	}

	public final String jsonNumber(JsonReader in)
			throws DecoderException, IOException {

		expect(Token.NUMBER, in);
		return in.readJsonNumber();
	}

   private byte[] hstring(JsonReader in)
                         throws DecoderException, IOException {
      expect(Token.STRING, in);
      return in.readHstring();
   }

   /** Probes for a null value; any other token is pushed back to the reader.
    *
    * @param in JSON source stream
    * @return {@code true} if the next value is null, {@code false} otherwise
    * @throws DecoderException error decoding the field
    * @throws IOException error reading the source stream
    */
   public boolean isNullValue(JsonReader in)
                             throws DecoderException, IOException {
      // A null token is consumed. Any other token is pushed back for the next read.
      Token tk = in.nextToken(true);
      if (tk == Token.NULL) {
         return true;
      }
      in.pushback(tk);
      return false;
   }

   void setBase(int aBase) {
      base = aBase;
   }

   /** Skips the current property value and the remaining properties of the current JSON object.
    * Used by extensible entities to skip unknown fields.
    *
    * @param in JSON source reader
    * @throws DecoderException any decoding error. Typically a badly formed JSON source stream.
    * @throws IOException any I/O error reading the source stream
    */
   public void skipRemainingProperties(JsonReader in)
                                      throws DecoderException, IOException {
      // Precondition: the name and colon of the current property have already been read. On
      // return, the closing '}' of the object has been consumed.
      skipValue(in);
      while (hasMoreProperties(in, false)) {
         expect(Token.STRING, in);
         in.skipJsonString();
         expect(Token.COLON, in);
         skipValue(in);
      }
   }

   /** Checks whether current JSON object has more properties or not.
    *
    * @param in decoding source
    * @param aPeek force peek reading
    * @return {@code true} if there are more properties
    * @throws DecoderException parsing error
    * @throws IOException source read errors
    */
   public boolean hasMoreProperties(JsonReader in, boolean aPeek)
                                   throws DecoderException, IOException {
      // With aPeek set (right after '{', where no comma may appear), any token other than '}' is
      // pushed back and true is returned without checking it. Without aPeek, only ',' or '}' is
      // valid, and either one is consumed. The closing '}' is always consumed.
      Token tk = in.nextToken(true);
      if (tk == Token.END_OBJECT) {
         return false;
      }
      else if (aPeek) {
         in.pushback(tk);
         return true;
      }
      else if (tk == Token.COMMA) {
         return true;
      }
      else {
         throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null,
               String.format("expected '%1$s' or '%2$s', got '%3$s'", Token.COMMA, Token.END_OBJECT, tk));
      }
   }

   public boolean hasMoreElements(JsonReader in, boolean aPeek)
                                   throws DecoderException, IOException {
      // Same rules as hasMoreProperties, applied to ']' and array elements.
      Token tk = in.nextToken(true);
      if (tk == Token.END_ARRAY) {
         return false;
      }
      else if (aPeek) {
         in.pushback(tk);
         return true;
      }
      else if (tk == Token.COMMA) {
         return true;
      }
      else {
         throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null,
               String.format("expected '%1$s' or '%2$s', got '%3$s'", Token.COMMA, Token.END_ARRAY, tk));
      }
   }

   /**
    * Called after '{' has been consumed. The peek lets an empty object {} end without a property
    * being read.
    */
   private void skipJsonObject(JsonReader i)
                              throws DecoderException, IOException {
      if (hasMoreProperties(i, true)) {
         do {
            expect(Token.STRING, i);
            i.skipJsonString();
            expect(Token.COLON, i);
            skipValue(i);
         }
         while (hasMoreProperties(i, false));
      }
   }

   /**
    * Called after '[' has been consumed. The peek lets an empty array [] end without an element
    * being read.
    */
   private void skipJsonArray(JsonReader i)
                              throws DecoderException, IOException {
      if (hasMoreElements(i, true)) {
         do {
            skipValue(i);
         }
         while (hasMoreElements(i, false));
      }
   }

   /** Skips an JSON value in the source stream. Nested objects and arrays are skipped recursively.
    *
    * @param i source JSON stream
    */
   public void skipValue(JsonReader i)
                        throws DecoderException, IOException {
      // Nested objects and arrays recurse, so stack depth grows with the nesting depth of the
      // input.
      Token tk = i.nextToken(true);
      switch (tk) {
         case BEGIN_OBJECT: skipJsonObject(i); break;
         case BEGIN_ARRAY: skipJsonArray(i); break;
         case STRING: i.skipJsonString(); break;
         case NUMBER: i.skipJsonNumber(); break;
         case TRUE:
         case FALSE:
         case NULL:
            break;
         default:
            throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null, String.format("'%1$s'", tk));
      }
   }

   /** Reads an JSON value from the source and returns it as a byte array with the raw content.
    * Higher level calls should generally be used.
    *
    * @param i source JSON stream
    * @return raw JSON source slice for the whole value
    */
   public byte[] captureRawValue(JsonReader i)
                                throws DecoderException, IOException {
      // Whitespace is skipped before capture starts, so the captured bytes begin exactly at the
      // value.
      i.advanceToNextToken(true);
      i.beginCapture();
      skipValue(i);
      return i.endCapture();
   }

   public long decodeInteger(JsonReader i)
                            throws DecoderException, IOException {
      String intStr = jsonNumber(i);
      try {
         // Long.parseLong rejects fractions, exponents and values outside the long range. Each of
         // these is reported with the offending text.
         return Long.parseLong(intStr);
      }
      catch (NumberFormatException nfe) {
         throw new DecoderException(ExceptionDescriptor._json_invalid_integer, null, intStr);
      }
   }

   /**
    * Linear search that returns the first matching index, so with duplicate names the earlier one
    * wins. Returns -1 when the name is absent. A null aName throws.
    */
   public int resolveName(String[] aNames, String aName) {
      for (int i=0; i<aNames.length; i++) {
         if (aName.equals(aNames[i])) {
            return i;
         }
      }
      return -1;
   }

   //#region bit string
   /**
    * Decodes BIT STRING value.
    *
    * @param aLength  length (from definition)
    * @param in       Reader being used for decoding
    * @param buffer   mutable value
    * @return BitString value
    */
   public BitString decodeBitString(int aLength, JsonReader in, BitString buffer)
                                      throws DecoderException, IOException {
      Token next = in.nextToken(true);
      // The bare-string form carries no bit count, so it is allowed only for a fixed length
      // (aLength != -1).
      if (next == Token.STRING) {
         if (aLength == -1) {
            throw new DecoderException(ExceptionDescriptor._json_invalid_bit_string, null,
                  "the BIT STRING has variable length but is encoded as JSON string");
         }
         buffer.setValue(in.readHstring(), aLength);
         return buffer;
      }
      else if (next == Token.BEGIN_OBJECT) {
         // '{' is already consumed here. The first property name is read before delegating.
         return decodeBitString(aLength, in, buffer, nextProperty(in));
      }
      else {
         throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null,
               String.format("expected '%1$s' or '%2$s', got '%3$s'", Token.STRING, Token.BEGIN_OBJECT, next));
      }
   }

   /**
    * Decodes BIT STRING value, contextually after opening the object and reading
    * the first property name.
    *
    * @param aLength  length (from definition)
    * @param in       Reader being used for decoding
    * @param buffer   mutable value
    * @param aFirstProperty name of the first property, already read
    * @return BitString value
    */
   public BitString decodeBitString(int aLength, JsonReader in, BitString buffer, String aFirstProperty)
                                      throws DecoderException, IOException {
      // Properties may come in any order. A repeated property overwrites the earlier one, and an
      // unknown name is an error. With a fixed aLength, a "length" property is still read, but
      // aLength is used.
      String n, lenStr = null;
      byte[] hexBytes = null;
      n = aFirstProperty;

      do {
         if (n.equals("length")) {
            lenStr = jsonNumber(in);
         } else if (n.equals("value")) {
            hexBytes = hstring(in);
         } else {
            throw new DecoderException(ExceptionDescriptor._json_invalid_bit_string, null,
                  String.format("the '%1$s' property is unknown", n));
         }
         // Consumes the closing '}', so the whole object has been read on return.
         if (!hasMoreProperties(in, false)) {
            break;
         }
         n = nextProperty(in);
      }
      while (true);

      if (hexBytes == null) {
         throw new DecoderException(ExceptionDescriptor._json_invalid_bit_string, null,
               "the 'value' property is missing");
      }

      if (aLength == -1) {
         if (lenStr == null) {
            throw new DecoderException(ExceptionDescriptor._json_invalid_bit_string, null,
                  "the 'length' property is missing");
         }
         try {
            aLength = Integer.parseInt(lenStr);
         }
         catch (NumberFormatException nfe) {
            throw new DecoderException(ExceptionDescriptor._json_invalid_bit_string, null,
                  String.format("invalid 'length' {%1$s}", lenStr));
         }
      }

      buffer.setValue(hexBytes, aLength);
      return buffer;
   }
   //#endregion

   //#region containing wrapper

   private int base = 0;

   /**
    * Writes {"containing": and the caller then writes the contained value. endContainingWrapper
    * closes the object.
    */
   public void beginContainingWrapper(JsonWriter out) throws IOException {
      out.beginObject();
      out.encodeKey(cCONTAINING_WRAPPER);
   }
   public void endContainingWrapper(JsonWriter out) throws IOException {
      out.endObject();
   }
   public void endContainingWrapper(JsonReader in) throws IOException, DecoderException {
      expect(Token.END_OBJECT, in);
   }

   public boolean decodeWrappedBitString(int aSizeConstraint, JsonReader in, BitString value)
         throws DecoderException, IOException {
      // Returns true only when the wrapper is found and getOption(32) is set. The reader is then
      // left at the contained value, with '}' unread, and the caller must decode the value and
      // call endContainingWrapper(JsonReader). Otherwise the raw JSON of the contained value is
      // stored and false is returned.
      if (peekValue(in) == ValueKind.OBJECT) {

         decodeObject(in);
         String prop = nextProperty(in);

         if (cCONTAINING_WRAPPER.equals(prop)) {
            if (getOption(cENCDEC_CONTAINED_VALUE)) {
               return true;
            }
            value.setValue(captureRawValue(in));
            decodeEndObject(in);
         }
         else {
            // An object that is not the wrapper is an ordinary {"value","length"} BIT STRING whose
            // first property name has already been read.
            decodeBitString(aSizeConstraint, in, value, prop);
         }
      }
      else {
         decodeBitString(aSizeConstraint, in, value);
      }
      return false;
   }

   public boolean decodeWrappedOctetString(JsonReader in, OctetString to)
         throws DecoderException, IOException {
      if (peekValue(in) == ValueKind.OBJECT) {
         // For an OCTET STRING, an object is only valid as the containing wrapper. Its return
         // value follows the same rules as decodeWrappedBitString.
         return decodeWrappedOctetStringFromText(in, to);
      }

      to.setValue(decodeOctetString(in));
      return false;
   }

   public boolean decodeWrappedOctetStringBase64(JsonReader in, OctetString to)
         throws DecoderException, IOException {
      if (peekValue(in) == ValueKind.OBJECT) {
         return decodeWrappedOctetStringFromText(in, to);
      }

      to.setValue(decodeOctetStringBase64(in));
      return false;
   }

   private boolean decodeWrappedOctetStringFromText(JsonReader in, OctetString to)
         throws DecoderException, IOException {
      decodeObject(in);
      String prop = nextProperty(in);

      // Any first property other than "containing" is rejected. There is no object form of a plain
      // OCTET STRING.
      if (cCONTAINING_WRAPPER.equals(prop)) {
         if (getOption(cENCDEC_CONTAINED_VALUE)) {
            return true;
         }
         to.setValue(captureRawValue(in));
         decodeEndObject(in);
      }
      else {
         throw new DecoderException(ExceptionDescriptor._json_invalid_octet_string, null,
            String.format("the '%1$s' property is unknown", prop));
      }
      return false;
   }
   //#endregion

   int getBase() {
      return base;
   }
}

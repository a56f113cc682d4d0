package com.obvivia.coders.per;

import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * Contains methods to encode and decode generated instances of the GeneralizedTime
 * <P>
 * Generated instances of GeneralizedType are described in the implementation
 * as instances of the type {@link com.obvivia.asn1.GeneralizedTime GeneralizedTime}.
 * <P>
 * The simplified encoding and decoding methods in the {@link com.obvivia.coders.per.PerCoder PerCoder} class allow
 * the user to encode Java objects into binary PER streams written into a file, and to
 * decode them from the PER streams.  The following code sample shows how to encode an
 * object of type <code>GeneralizedTime</code> into a file named data.per:
 * <P>
 * <blockquote><pre>
 * PerCoder coder = new PerCoder();
 * OutputBitStream stream = new OutputBitStream();
 * GeneralizedTime v = new GeneralizedTime("952322001515.5102-0800");
 * coder.encode (v, stream);
 * byte[] encodedData = stream.getData();
 * FileOutputStream outputFile = new FileOutputStream ("data.per");
 * outputFile.write (encodedData);
 * outputFile.close ();
 * </pre></blockquote>
 * <P>
 * The following section of code shows how to read the file "data.per" and decode it into 
 * an object of the same type.  The remainder of the sample shows how to print the object out:
 * <P>
 * <blockquote><pre>
 * FileInputStream inputFile = new FileInputStream ("data.per");
 * byte[] encodedData = new byte[inputFile.available()];
 * inputFile.read (encodedData);
 * inputFile.close ();
 * InputBitStream stream = new InputBitStream (encodedData); 
 * PerCoder coder = new PerCoder ();
 * GeneralizedTime v = new GeneralizedTime ();
 * coder.decode (stream, v);
 * System.out.println (v.toString());
 * </pre></blockquote>
 * 
 * @see PerCoder
 */
public class PerGeneralizedTime extends PerTime {

	/************************************************
	 *  	 Encode Methods
	 ************************************************/

    /**
    * Encodes an instance of a Generalized Time value according to the type 
    * defined by the ASN.1 type reference GeneralizedTime.
    * <p>
    * Use {@link com.obvivia.coders.per.PerCoder PerCoder} methods to encode instances of the type.
    * For example, instances of the <code>GeneralizedTime</code> type are encoded by the coder method 
    * <a href="../../../com/obvivia/coders/per/PerCoder.html#encode(com.obvivia.asn1.AbstractData, com.obvivia.coders.OutputBitStream)">encode</a>(
    * {@link com.obvivia.asn1.AbstractData AbstractData} v, {@link com.obvivia.coders.OutputBitStream OutputBitStream} out).
    * <P>
    * @param coder 	PerCoder instance that encodes the message
    * @param time	the value to be encoded.
    * @param out	The generated message is appended to the contents of this writable binary stream.
    * @return Returns the number of bytes appended to OutputBitStream <CODE>out</CODE> for this message.
    * @throws EncoderException 	If an encoding error occurs.
    */
public static int encode(PerCoder coder,
                         GeneralizedTime time,
                         OutputBitStream out)
        throws EncoderException {
    // Range checks run only when the coder has constraints enabled. Otherwise any value that can
    // be formatted is encoded.
    try {
        if (coder.constraintsEnabled()) {
            int millisecond = time.getMillisecond();
            // The millisecond must lie between 0 and 999. For example, 1000 is rejected with a
            // _bad_time error before the string is built.
            if ((millisecond < 0)||(millisecond > 999))
                throw new BadTimeValueException("Millisecond = " + millisecond);
            validateTime(time);
        }

        // A canonical coder uses the canonical format. Both formats produce a string that
        // encodeTime writes the same way.
        String timeString = (coder.isCanonical() ?
            ASN1TimeFormat.formatCanonicalGeneralizedTime(time) :
            ASN1TimeFormat.formatGeneralizedTime(time));
        return encodeTime(coder, timeString, out);
    }
    catch (BadTimeValueException x) {
        throw EncoderException.wrapException(
            new EncoderException(ExceptionDescriptor._bad_time, null, x.getMessage()), x);
    }
    catch (Exception exception) {
        throw EncoderException.wrapException(exception);
    }
}

	/************************************************
	 *  	 Decode Methods
	 ************************************************/

    /**
    * Decodes and returns an instance of a Generalized Time difned by type reference GeneralizedTime.
    * <p>
    * Use {@link com.obvivia.coders.per.PerCoder PerCoder} methods to decode instances of the type.
    * For example, instances of the <code>GeneralizedTime</code> type are decoded by the coder method 
    * <a href="../../../com/obvivia/coders/per/PerCoder.html#decode(com.obvivia.coders.InputBitStream)">decode</a>( 
    * {@link com.obvivia.coders.InputStream InputStream} in, <code>GeneralizedTime.class</code>).
    * <P>
    * The method gets an encoded <CODE>GeneralizedTime</CODE> instance from InputBitStream <CODE>in</CODE>
    * starting at its <CODE>next</CODE> <CODE>readPosition</CODE>,
    * according to the definition of <CODE>GeneralizedTime</CODE>.
    * 
    * @param coder	PerCoder used to decode the message.
    * @param in 	The encoded message is obtained  starting at
    * 		the next readPosition of this binary InputBitStream.
    * @param val	When val is not null, its value is set from the decoded data
    * 		and it is returned.  When val is null, a new instance is allocated and returned.
    * @return		Returns an instance of type GeneralizedTime defined by ASN.1 Type Reference GeneralizedTime.  If val is not null, it is returned as the return value.
    * @throws DecoderException 	If a decoding error occurs.
    * @see InputBitStream
    */
public static GeneralizedTime decode(PerCoder coder,
                                     InputBitStream in,
                                     GeneralizedTime val)
        throws DecoderException {
    try {
        // decodeTime sits in only one branch of the conditional, so the stream is read exactly
        // once. Strict coding chooses the canonical parser. val may be null, so the parser's
        // return value is the one kept.
        val = (coder.isStrictCodingEnabled() ?
            ASN1TimeFormat.parseCanonicalGeneralizedTime(decodeTime(coder, in), val) :
            ASN1TimeFormat.parseGeneralizedTime(decodeTime(coder, in), val));

        // The checks apply to the parsed value and only with constraints enabled, matching encode.
        if (coder.constraintsEnabled()) {
            int millisecond = val.getMillisecond();
            if ((millisecond < 0)||(millisecond > 999))
                throw new BadTimeValueException("Millisecond = " + millisecond);
            validateTime(val);
        }
    }
    catch (BadTimeValueException x) {
        throw DecoderException.wrapException(
            new DecoderException(ExceptionDescriptor._bad_time, null, x.getMessage()), x);
    }
    catch (BadTimeFormatException x) {
        // A string that does not parse is reported as _inval_enc. A string that parses but has
        // out-of-range parts is reported as _bad_time.
        throw DecoderException.wrapException(
            new DecoderException(ExceptionDescriptor._inval_enc, null, x.getMessage()), x);
    }
    catch (Exception exception) {
        throw DecoderException.wrapException(exception);
    }
    return val;
}

	/************************************************
	 *  	 Skip Methods
	 ************************************************/

    /**
    * Skips the next encoded instance of a Generalized Time type defined by ASN.1 Reference GeneralizedTime.
    * <p>
    * Use {@link com.obvivia.coders.per.PerCoder PerCoder} method to skip instances of the type.
    * For example, instances of the <code>GeneralizedTime</code> type are skipped by the coder method 
    * <a href="../../../com/obvivia/coders/per/PerCoder.html#skip(com.obvivia.coders.InputBitStream)">skip</a>( 
    * {@link com.obvivia.coders.InputStream InputStream} in, <code>GeneralizedTime.class</code>).
    * <P>
    * 
    * @param coder	PerCoder used to decode the message.
    * @param in 	The encoded message is skipped  starting at
    * 		the next readPosition of this binary InputBitStream.
    * @throws DecoderException 	If a decoding error occurs.
    * @see InputBitStream
    */
public static void skip(PerCoder coder,
                        InputBitStream in)
        throws DecoderException {
    try {
        // Skipping neither parses nor validates. A string that decode would reject can still be
        // skipped.
        skipTime(coder, in);
    }
    catch (Exception exception) {
        throw DecoderException.wrapException(exception);
    }
}


}

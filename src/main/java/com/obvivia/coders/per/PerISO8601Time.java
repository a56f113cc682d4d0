package com.obvivia.coders.per;

import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.ISO8601TimeInterface;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.metadata.TimeInfo;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.ISO8601TimeFormat;

/**
 * Contains methods to encode and decode instances of the ISO8601Time character string types:
 * TIME, TIME-OF-DAY, DATE, and DATE-TIME.
 * <p>
 * Generated instances of the TIME type are described in the implementation
 * as instances of the type {@link com.obvivia.asn1.TIME TIME}.
 * Generated instances of the TIME-OF-DAY type are described in the implementation
 * as instances of the type {@link com.obvivia.asn1.TIME_OF_DAY TIME_OF_DAY}.
 * Generated instances of the DATE type are described in the implementation
 * as instances of the type {@link com.obvivia.asn1.DATE DATE}.
 * Generated instances of the DATE-TIME type are described in the implementation
 * as instances of the type {@link com.obvivia.asn1.DATE_TIME DATE_TIME}.
 * <P>
 * The simplified encoding and decoding methods in the {@link com.obvivia.coders.per.PerCoder PerCoder} class allow
 * the user to encode Java objects into binary PER streams written into a file, and to
 * decode them from the PER streams.  The following code sample shows how to encode an
 * object of type <code>DATE_TIME</code> into a file named data.per:
 * <P>
 * <blockquote><pre>
 * PerCoder coder = new PerCoder ();
 * OutputBitStream stream = new OutputBitStream ();
 * DATE_TIME v = new DATE_TIME ("20020924118232123-0800");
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
 * DATE_TIME v = new DATE_TIME ();
 * coder.decode (stream, v);
 * System.out.println (v.toString());
 * </pre></blockquote>
 * 
 * @see PerCoder
 */
public class PerISO8601Time extends PerISO8601String {

	/*************************************************************
	*												
	*				Protected Methods										
	*												
	*************************************************************/

    /**
    * Throws a BadTimeValueException if the time value is not within the valid range.
    * @param time		Date-time to validate
    * @param typeIndex PER type index associated with the date-time value.
    * @exception BadTimeValueException Thrown if the time value is out of range.
    */
	protected static boolean validateTime(AbstractISO8601Time time, 
                                          int typeIndex)
	throws BadTimeValueException {
        // durations (type index 34) are not range checked
        if (typeIndex == 34)
            return true;
		// component indices: 1 year, 2 month, 4 day, 7 hour, 8 minute, 9 second;
		// Integer.MIN_VALUE marks an absent component
		int value = time.get(1);
		// Integer.MIN_VALUE marks an absent component, so each check runs only for components the
		// value holds. For example, a DATE with no hour is never checked against 0 to 24.
		if (value != Integer.MIN_VALUE &&
			(value < 1582 || value > 9999))
			throw new BadTimeValueException("The year component of the time value shall be between 1582 and 9999");
		value = time.get(2);
		if (value != Integer.MIN_VALUE &&  
			(value < 1 || value > 12))
			throw new BadTimeValueException("The month component of the time value shall be between 01 and 12");
		value = time.get(4);
		// The day is checked against 1 to 31 regardless of month or year, so a day of 31 passes in
		// any month here.
		if (value != Integer.MIN_VALUE &&  
			(value < 1 || value > 31))
			throw new BadTimeValueException("The day component of the time value shall be between 01 and 31");
		value = time.get(7); 
		// Hour 24 is accepted, as is second 60 in the check further below.
		if (value != Integer.MIN_VALUE &&  
			(value < 0 || value > 24))
			throw new BadTimeValueException("The hour component of the time value shall be between 00 and 24");
		value = time.get(8); 
		if (value != Integer.MIN_VALUE &&  
			(value < 0 || value > 59)) 
			throw new BadTimeValueException("The minute component of the time value shall be between 00 and 59");
		value = time.get(9); 
		if (value != Integer.MIN_VALUE &&  
			(value < 0 || value > 60)) 
			throw new BadTimeValueException("The second component of the time value shall be between 00 and 60");
        // The method returns true or throws. Callers ignore the return value.
        return true;
	}



	/************************************************
	 *  	 Encode Methods
	 ************************************************/

    /**
    * Encodes an instance of an ISO8601Time value according to the time string type index
    * given in <b>typeIndex</b>.
    * <p>
    * Use PerCoder methods to encode instances of ISO8601Time types.
    * For example, instances of the <code>DATE</code> type are encoded by the coder method 
    * <a href="../../../com/obvivia/coders/per/PerCoder.html#encode(com.obvivia.asn1.AbstractData, int, com.obvivia.coders.OutputBitStream)">encode</a>(
    * {@link com.obvivia.asn1.AbstractData AbstractData} v, int 31, {@link com.obvivia.coders.OutputBitStream OutputBitStream} out).
    * <P>
    * @param coder PerCoder instance that encodes the message
    * @param time AbstractISO8601Time instance type that is encoded
    * @param typeIndex PER type index indicating the ISO8601Time type to encode.
    * @param info	Information related to the ISO8601 type.
    * @param out	The generated message is appended to the contents of this writable binary stream.
    * @return Returns the number of bytes appended to  OutputBitStream <b>out</b> for this message.
    * @exception EncoderException Thrown if an encoding error occurs.
    */
public static int encode(PerCoder coder,
                         AbstractISO8601Time time,
                         int typeIndex,
                         TimeInfo info,
                         OutputBitStream out)
        throws EncoderException {
    try {
        // Validation comes before formatting, so an out-of-range component is reported as
        // _bad_time instead of being encoded. Without constraints enabled, no check is made.
        if (coder.constraintsEnabled())
            validateTime(time, typeIndex);
        String timeString = ISO8601TimeFormat.formatAbstractISO8601Time(time, false, typeIndex);
        return PerISO8601String.encodeTime(coder, timeString, info, out);
    }
    catch (BadTimeValueException x) {
        // The BadTimeValueException is kept as the cause, and its message becomes the error
        // detail.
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
    * Decodes and returns an instance of a ISO8601Time type
    * given in <b>typeIndex</b>.
    * The four types are defined by the standards in ISO8601.
    * <p>
    * Use {@link com.obvivia.coders.per.PerCoder PerCoder} methods to decode instances of ISO8601Time types.
    * For example, instances of the <code>DATE</code> type are decoded by the coder method 
    * <a href="../../../com/obvivia/coders/per/PerCoder.html#decode(com.obvivia.coders.InputBitStream, int)">decode</a>( 
    * {@link com.obvivia.coders.InputStream InputStream} in, 31).
    * <P>
    * The method gets an encoded ISO8601Time instance from InputBitStream <b>in</b>
    * starting at its <b>next readPosition</b>
    * according to the definition to the corresponding type.
    * 
    * @param coder PerCoder used to decode the message.
    * @param in 	The input bit stream that holds the encoded message, which is obtained starting at the <b>next readPosition</b> of this binary InputBitStream.
    * @param time	If not null, this instance is filled from the decoded data and returned.
    * 			Otherwise, a new instance is allocated and returned.  When the return value 
    * 			is not the same instance as this parameter, the caller should not rely on its
    * 			value.
    * @param typeIndex PER type index indicating the ISO8601Time type to decode.
    * @return		Returns an instance of type ISO8601Time defined by
    * 			<b>typeIndex</b> to the PerCoder class.
    * @param info	Information related to the ISO8601 type.
    * @exception DecoderException Thrown if a decoding error occurs.
    * @see InputBitStream
    */
public static AbstractISO8601Time decode(PerCoder coder,
                                         InputBitStream in,
                                         AbstractISO8601Time time,
                                         int typeIndex,
                                         TimeInfo info)
        throws DecoderException {
    try {
        // parseTime chooses the parser by typeIndex. An unknown index throws a DecoderException
        // that is not caught here and propagates unchanged. Any DecoderException from decodeTime
        // also passes through unwrapped.
        time = (AbstractISO8601Time) parseTime(PerISO8601String.decodeTime(coder, in, info), time, typeIndex);
        // Validation runs on the parsed value. It covers the same components and the same duration
        // exemption as encode.
        if (coder.constraintsEnabled())
            validateTime(time, typeIndex);
    }
    catch (BadTimeValueException x) {
        // Unlike encode, only the message is carried over and no cause is attached.
        throw new DecoderException(ExceptionDescriptor._bad_time, null, x.getMessage());
    }
    catch (BadTimeFormatException x) {
        throw new DecoderException(ExceptionDescriptor._inval_enc, null, x.getMessage());
    }
    return time;
}

	/************************************************
	 *  	 Skip Methods
	 ************************************************/

    /**
    * Skips the next encoded instance of a ISO8601Time type
    * given in <b>typeIndex</b>.
    * The four types are defined by the standards in ISO8601.
    * <p>
    * Use {@link com.obvivia.coders.per.PerCoder PerCoder} methods to skip instances of ISO8601Time types.
    * For example, instances of the <code>DATE</code> type are skipped by the coder method 
    * <a href="../../../com/obvivia/coders/per/PerCoder.html#skip(com.obvivia.coders.InputBitStream, int)">skip</a>( 
    * {@link com.obvivia.coders.InputStream InputStream} in, 31).
    * <P>
    * 
    * @param coder PerCoder used to decode the message.
    * @param in 	The input bit stream that holds the encoded message, which is skipped starting at the <b>next readPosition</b> of this binary InputBitStream.
    * @param time	Not used.
    * @param typeIndex PER type index indicating the ISO8601Time type to skip.
    * @param info	Information related to the ISO8601 type.
    * @exception DecoderException Thrown if a decoding error occurs.
    * @see InputBitStream
    */
public static void skip(PerCoder coder,
                        InputBitStream in,
                        AbstractISO8601Time time,
                        int typeIndex,
                        TimeInfo info)
        throws DecoderException {
    try {
        // time and typeIndex play no part in skipping. Only the string framing described by info
        // is consumed, with no parsing or range checks.
        PerISO8601String.skip(coder, in, info);
    }
    catch (BadTimeValueException x) {
        throw new DecoderException(ExceptionDescriptor._bad_time, null, x.getMessage());
    }
    catch (BadTimeFormatException x) {
        throw new DecoderException(ExceptionDescriptor._inval_enc, null, x.getMessage());
    }
}


	/*************************************************************
	*												
	*				Protected Methods										
	*												
	*************************************************************/

protected static ISO8601TimeInterface parseTime(String timeString,
                             AbstractISO8601Time time,
                             int typeIndex)
throws BadTimeFormatException, DecoderException {
    // Indices 31 to 34 select DATE, TIME-OF-DAY, DATE-TIME and duration. Index 34 is the one
    // validateTime exempts from range checks.
    switch (typeIndex) {
        case 31 : // DATE
            return ISO8601TimeFormat.parseISO8601Date(timeString, time);
        case 32 : // TIME-OF-DAY
            return ISO8601TimeFormat.parseISO8601TimeOfDay(timeString, time);
        case 33 : // DATE-TIME
            return ISO8601TimeFormat.parseISO8601DateTime(timeString, time);
        case 34 : // duration
            return ISO8601TimeFormat.parseISO8601Duration(timeString, time);
        default : 
            // Any other index is reported as _bad_time with no detail. It is never treated as a
            // format error.
            throw new DecoderException(ExceptionDescriptor._bad_time,null,null);
    }
}

}

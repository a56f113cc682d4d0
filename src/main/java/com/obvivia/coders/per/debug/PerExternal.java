/*
 * Writes and reads a PER EXTERNAL value, and can emit a trace of each component to the coder.
 * encode first writes a three-bit presence preamble for direct-reference, indirect-reference and
 * data-value-descriptor. It then writes each present component in that order, followed by the
 * encoding CHOICE index and its alternative. decode reads the same bits in the same order and
 * fills the caller's External object in place. Each component sits in its own try block that
 * attaches the field name and type to any error, and each traced field is closed with an end item.
 */
package com.obvivia.coders.per.debug;

import com.obvivia.asn1.BitString;
import com.obvivia.asn1.External;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ObjectDescriptor;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

//------------------------------------------------------------------------------
//! Debug Version of PER External Manager
//------------------------------------------------------------------------------
public class PerExternal extends com.obvivia.coders.per.PerExternal
{
//------------------------------------------------------------------------------
//! 			Encoder method
//------------------------------------------------------------------------------

public static int encode(
		PerCoder coder,
		External value,
		OutputBitStream bitBuffer,
		boolean isTracing)
throws EncoderException, IOException
{
	int encodeBits = 0;
	// The three presence bits form the preamble and must stay in this order, because decode reads
	// them back by position; they count as 3 bits in the returned total.
	bitBuffer.writeBit(value._direct_reference != null);
	bitBuffer.writeBit(value._indirect_reference != null);
	bitBuffer.writeBit(value._data_value_descriptor != null);
	encodeBits += 3;
	if (isTracing) {
		coder.trace(new PerTraceCollection(false, false));
		// The count starts at 1 for the encoding CHOICE, which is always written, and adds one per
		// present optional component; for example, only a direct-reference gives 2.
		int count = 1;
		if (value._direct_reference != null) ++count;
		if (value._indirect_reference != null) ++count;
		if (value._data_value_descriptor != null) ++count;
		coder.trace(new PerTraceComponents(count));
	}
	if (value._direct_reference != null) {
		if (isTracing) coder.trace(
				new PerTraceField(
						"direct-reference",
						null,
						"OBJECT IDENTIFIER"));
		try {
			// The identifier's content octets go through the octet encoder in the parent package,
			// which takes no tracing flag, so the trace records for this field are built here
			// instead.
			encodeBits += com.obvivia.coders.per.PerOctets.encode(coder,
					value._direct_reference.byteArrayValue(),
					bitBuffer);
			if (isTracing) {
				byte[] octets = value._direct_reference.byteArrayValue();
				// The traced width is eight bits per content octet, or 0 for a null array; for
				// example, a 3-octet identifier traces as 24 bits.
				coder.trace(new PerTracePrimitive(octets == null ? 0 : 8*octets.length, 0, false, false, true));
				coder.trace(new PerTraceContents(Debug.debugObjid(octets, false, coder.traceLimit())));
				coder.trace(new PerTraceEndItem());
			}
		} catch (Exception ee){
			// Any failure, including a runtime exception, is converted to an EncoderException
			// tagged with this field's name and type, so the message locates the failing
			// component.
			EncoderException eee = EncoderException.wrapException(ee);
			eee.appendFieldContext("direct-reference", "OBJECT IDENTIFIER");
			throw eee;
		}
	}
	if (value._indirect_reference != null) {
		if (isTracing) coder.trace(new PerTraceField("indirect-reference",null,"INTEGER"));
		try {
			// The indirect reference is written as an unconstrained whole number taken from its
			// long value.
			encodeBits += coder.encodeUnconstrainedWholeNumber(value._indirect_reference.longValue(),
				bitBuffer);
			if (isTracing){
				coder.trace(new PerTracePrimitive(coder.numberWidth(),0,false, false, coder.numberLengthEncoded()));
				coder.trace(new PerTraceContents(value._indirect_reference.longValue()));
				coder.trace(new PerTraceEndItem());
			}
		} catch (Exception ee){
			EncoderException eee = EncoderException.wrapException(ee);
			eee.appendFieldContext("indirect-reference", "INTEGER");
			throw eee;
		}
	}
	if (value._data_value_descriptor != null) {
		if (isTracing)
			coder.trace(new PerTraceField("data-value-descriptor",null,"ObjectDescriptor"));
		try {
			encodeBits += PerNKMCString.encode(coder,
				value._data_value_descriptor.stringValue(),
				bitBuffer,
				isTracing);
		} catch (Exception ee){
			EncoderException eee = EncoderException.wrapException(ee);
			eee.appendFieldContext("data-value-descriptor", "ObjectDescriptor");
			throw eee;
		}
		// The end item is traced only after the descriptor encodes without error, and it closes
		// the field record opened above.
		if (isTracing) coder.trace(new PerTraceEndItem());
	}
	if (isTracing)
		coder.trace(new PerTraceField("encoding",null,"CHOICE"));
	try {
		// The chosen flag is 1-based. Any flag outside 1 to 3, such as 0 or 4, raises _bad_choice
		// before the choice index is written, and the outer catch tags that error with the
		// encoding field.
		int choiceFlag = value._encoding.getChosenFlag();
		if (choiceFlag < 1 || choiceFlag > 3)
			throw new EncoderException(ExceptionDescriptor._bad_choice,null,choiceFlag);
		// The index is written 0-based in the range 0 to 2, and decode adds 1 back; for example,
		// octet-aligned with flag 2 is written as 1.
		encodeBits += coder.encodeConstrainedWholeNumber(choiceFlag-1, 0, 2, bitBuffer);
		if (isTracing) coder.trace(new PerTraceChoice(choiceFlag, false, false, true));
		switch (choiceFlag) {
			case 1:
			if (isTracing)
				coder.trace(new PerTraceField("single-ASN1-type",null,"ABSTRACT-SYNTAX.&Type"));
			try {
				// If the chosen value is not of the type this alternative expects, the cast fails
				// and is reported with this alternative's field context, as in the other two
				// cases.
				OpenType openType = (OpenType)value._encoding.getChosenValue();
				encodeBits += PerOpenType.encode(coder, openType, bitBuffer, isTracing);
			} catch (Exception ee){
				EncoderException eee = EncoderException.wrapException(ee);
				eee.appendFieldContext("single-ASN1-type", "ABSTRACT-SYNTAX.&Type");
				throw eee;
			}
			if (isTracing) coder.trace(new PerTraceEndItem());
			break;
			case 2:
			if (isTracing)
				coder.trace(new PerTraceField("octet-aligned",null,"OCTET STRING"));
			try {
				OctetString octets = (OctetString)value._encoding.getChosenValue();
				if (isTracing) coder.trace( new PerTracePrimitive(false, false));
				encodeBits += PerOctets.encode(coder, octets.byteArrayValue(), bitBuffer, isTracing);
			} catch (Exception ee){
				EncoderException eee = EncoderException.wrapException(ee);
				eee.appendFieldContext("octet-aligned", "OCTET STRING");
				throw eee;
			}
			if (isTracing) coder.trace(new PerTraceEndItem());
			break;
			case 3:
			if (isTracing)
				coder.trace(new PerTraceField("arbitrary",null,"BIT STRING"));
			try {
				BitString bits = (BitString)value._encoding.getChosenValue();
				// The bit count comes from getSize rather than from the byte array length, and it
				// is passed as both size arguments.
				int totalbits = bits.getSize();
				if (isTracing) coder.trace( new PerTracePrimitive(false, false));
				encodeBits += PerBitstring.encode(coder, bits.byteArrayValue(),
					totalbits, totalbits, bitBuffer, isTracing);
			} catch (Exception ee){
				EncoderException eee = EncoderException.wrapException(ee);
				eee.appendFieldContext("arbitrary", "BIT STRING");
				throw eee;
			}
			if (isTracing) coder.trace(new PerTraceEndItem());
			break;
		} // switch
	} catch (EncoderException ex) {
		ex.appendFieldContext("encoding","CHOICE");
		throw ex;
	}
	// Closes the collection record opened before the components.
	if (isTracing) coder.trace(new PerTraceEndItem());
	// The total counts the three preamble bits plus the bits each component encoder reports.
	return encodeBits;
}
//------------------------------------------------------------------------------
//! 			Decoder method
//------------------------------------------------------------------------------
public static External decode(
	PerCoder coder,
	InputBitStream bitBuffer,
	External value,
	boolean isTracing)
throws DecoderException, IOException
{
	byte[] octets;
	// The presence bits are read in the same order in which encode writes them.
	boolean hasDirectReference = bitBuffer.readBit();
	boolean hasIndirectReference = bitBuffer.readBit();
	boolean hasDescriptor = bitBuffer.readBit();
	if (isTracing) {
		coder.trace(new PerTraceCollection(false, false));
		int count = 1;
		if (hasDirectReference == true) ++count;
		if (hasIndirectReference == true) ++count;
		if (hasDescriptor == true) ++count;
		coder.trace(new PerTraceComponents(count));
	}
	if (hasDirectReference) {
		if (isTracing) coder.trace(
				new PerTraceField(
						"direct-reference",
						null,
						"OBJECT IDENTIFIER"));
		try {
			octets = com.obvivia.coders.per.PerOctets.decode(coder, bitBuffer, -1);
			if (isTracing) {
				coder.trace(new PerTracePrimitive(octets == null ? 0 : 8*octets.length, 0, false, false, true));
				coder.trace(new PerTraceContents(Debug.debugObjid(octets, false, coder.traceLimit())));
				coder.trace(new PerTraceEndItem());
			}
			// An existing ObjectIdentifier is reused through setValue, otherwise a new one is
			// created. The value argument must be non-null, because its fields are read and
			// written directly.
			if (value._direct_reference == null)
				value._direct_reference = new ObjectIdentifier(octets);
			else value._direct_reference.setValue(octets);
		} catch (Exception ee){
			DecoderException eee = DecoderException.wrapException(ee);
			eee.appendFieldContext("direct-reference", "OBJECT IDENTIFIER");
			throw eee;
		}
	} else value._direct_reference = null;
	if (hasIndirectReference) {
		if (isTracing) coder.trace(new PerTraceField("indirect-reference",null,"INTEGER"));
		try {
			long number = coder.decodeUnconstrainedWholeNumber(bitBuffer);
			if (isTracing) {
				coder.trace(new PerTracePrimitive(coder.numberWidth(),0,false, false, coder.numberLengthEncoded()));
				coder.trace(new PerTraceContents(number));
				coder.trace(new PerTraceEndItem());
			}
			if (value._indirect_reference == null)
				value._indirect_reference = new INTEGER(number);
			else value._indirect_reference.setValue(number);
		} catch (Exception ee){
			DecoderException eee = DecoderException.wrapException(ee);
			eee.appendFieldContext("indirect-reference", "INTEGER");
			throw eee;
		}
	} else value._indirect_reference = null;
	if (hasDescriptor) {
		if (isTracing)
			coder.trace(new PerTraceField("data-value-descriptor",null,"ObjectDescriptor"));
		try {
			// The descriptor decoder receives the tracing flag, so unlike the two fields above, no
			// primitive or contents record is traced here.
			String oString = PerNKMCString.decode(coder, bitBuffer, isTracing);
			if (value._data_value_descriptor == null)
				value._data_value_descriptor = new ObjectDescriptor(oString);
			else value._data_value_descriptor.setValue(oString);
		} catch (Exception ee){
			DecoderException eee = DecoderException.wrapException(ee);
			eee.appendFieldContext("data-value-descriptor", "ObjectDescriptor");
			throw eee;
		}
		if (isTracing) coder.trace(new PerTraceEndItem());
	} else value._data_value_descriptor = null;
	if (isTracing)
		coder.trace(new PerTraceField("encoding",null,"CHOICE"));
	try {
		// The 0-based index is read from the range 0 to 2 and traced as the 1-based flag; for
		// example, reading 2 selects case 3, arbitrary.
		int choiceFlag = (int)coder.decodeConstrainedWholeNumber(bitBuffer, 0, 2);
		if (isTracing) coder.trace(new PerTraceChoice(choiceFlag+1, false, false, true));
		if (choiceFlag < 0 || choiceFlag > 2)
			throw new DecoderException(ExceptionDescriptor._bad_choice,null,choiceFlag);
		// The Encoding holder is created only when it is missing, so a reused holder keeps its
		// identity and the setter replaces its chosen alternative.
		if (value._encoding == null) value._encoding = new External.Encoding();
		switch (choiceFlag+1) {
		case 1:
			if (isTracing) {
				coder.trace(new PerTraceField("single-ASN1-type",null,"ABSTRACT-SYNTAX.&Type"));
				coder.trace( new PerTracePrimitive(false, false));
			}
			try {
				byte[] oTypeBytes = PerOctets.decode(coder, bitBuffer, -1, isTracing);
				value._encoding.setSingle_ASN1_type(
					new OpenType(oTypeBytes));
			} catch (Exception ee){
				DecoderException eee = DecoderException.wrapException(ee);
				eee.appendFieldContext("single-ASN1-type", "ABSTRACT-SYNTAX.&Type");
				throw eee;
			}
			if (isTracing) coder.trace(new PerTraceEndItem());
			break;
		case 2:
			if (isTracing) {
				coder.trace(new PerTraceField("octet-aligned",null,"OCTET STRING"));
				coder.trace( new PerTracePrimitive(false, false));
			}
			try {
				byte[] oStringBytes = PerOctets.decode(coder, bitBuffer, -1, isTracing);
				value._encoding.setOctet_aligned(
					new OctetString(oStringBytes));
			} catch (Exception ee){
				DecoderException eee = DecoderException.wrapException(ee);
				eee.appendFieldContext("octet-aligned", "OCTET STRING");
				throw eee;
			}
			if (isTracing) coder.trace(new PerTraceEndItem());
			break;
		case 3:
			if (isTracing) {
				coder.trace(new PerTraceField("arbitrary",null,"BIT STRING"));
				coder.trace( new PerTracePrimitive(false, false));
			}
			try {
				value._encoding.setArbitrary(
					PerBitstring.decode(coder, bitBuffer, -1, new BitString((byte[])null,0), isTracing));
			} catch (Exception ee){
				DecoderException eee = DecoderException.wrapException(ee);
				eee.appendFieldContext("arbitrary", "BIT STRING");
				throw eee;
			}
			if (isTracing) coder.trace(new PerTraceEndItem());
			break;
		} // switch
	} catch (DecoderException ex) {
		ex.appendFieldContext("encoding","CHOICE");
		throw ex;
	}
	if (isTracing) coder.trace(new PerTraceEndItem());
	// The same object that was passed in is returned, now filled in.
	return value;
}
} // PerExternal

; /* EOF: PerExternal.java */

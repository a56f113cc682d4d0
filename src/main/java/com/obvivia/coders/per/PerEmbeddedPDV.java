package com.obvivia.coders.per;

import com.obvivia.asn1.EmbeddedPDV;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.Null;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.UnrestrCharacterString;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/*
 * 	This class provides PER encoding and decoding routines for the ASN.1 EMBEDDED PDV
 * 	and CHARACTER STRING built-in types.
 */
public class PerEmbeddedPDV {
	/*
	 *	PER Encode/Decode Methods for EmbeddedPDV
	 */

	/**
	 *	PER encode an EmbeddedPDV value
	 *
	 *	@param pe the PerCoder instance to use
	 *	@param v the EmbeddedPDV value to encode
	 *	@param header if true, the identification element is not encoded
	 *	@param buf the OutputBitStream to store the encoded bytes in
	 *
	 *	@return the length of the encoding
	 *
	 *	@throws  EncoderException  if the value cannot be encoded
	 */
	public static int encodeEPDV (PerCoder pe, EmbeddedPDV v, boolean header, OutputBitStream buf) throws EncoderException {
		// When header is true the identification is omitted, so the decoder must be given the same
		// identification through its id argument, or it will read the data bytes as a CHOICE
		// index.
		int len = 0;

		try {
			if (!header)
				len += encodeIdentification(pe, v._identification, buf);
		} catch (Exception e) {
			EncoderException ee = EncoderException.wrapException (e);
			ee.appendFieldContext("identification", "CHOICE");
			throw ee;
		}
		try {
			// The data-value always follows the identification. decodeEPDV and skipEPDV read the
			// two in this same order.
			len += PerOctets.encode(pe, v._data_value.byteArrayValue(), buf);
		} catch (Exception e) {
			EncoderException ee = EncoderException.wrapException (e);
			ee.appendFieldContext("data-value", "OCTET STRING");
			throw ee;
		}
		return (len);
	}

	/**
	 *	PER encode a CHARACTER STRING value
	 *
	 *	@param pe the PerCoder instance to use
	 *	@param v the UnrestrCharacterString value to encode
	 *	@param header if true, the identification element is not encoded
	 *	@param buf the OutputBitStream to store the encoded bytes in
	 *
	 *	@return the length of the encoding
	 *
	 *	@throws  EncoderException if the value cannot be encoded
	 */
	public static int encodeUCS (PerCoder pe, UnrestrCharacterString v, boolean header, OutputBitStream buf) throws EncoderException {
		int len = 0;

		try {
			// Same rule as encodeEPDV: skipping the identification here has to be matched by a
			// non-null id when the value is decoded.
			if (!header)
				len += encodeIdentification(pe, v._identification, buf);
		} catch (Exception e) {
			EncoderException ee = EncoderException.wrapException (e);
			ee.appendFieldContext("identification", "CHOICE");
			throw ee;
		}
		try {
			len += PerOctets.encode(pe, v._string_value.byteArrayValue(), buf);
		} catch (Exception e) {
			EncoderException ee = EncoderException.wrapException (e);
			ee.appendFieldContext("string-value", "OCTET STRING");
			throw ee;
		}
		return (len);
	}

	/**
	 *	PER decode an EmbeddedPDV value
	 *
	 *	@param pe the PerCoder instance to use
	 *	@param in the InputBitStream to get the encoded bytes from
	 *	@param v an existing EmbeddedPDV instance to store results in
	 *	@param id the value to use for the identification element (or null)
	 *
	 *	@return the decoded EmbeddedPDV
	 *
	 *	@throws  DecoderException if the value cannot be decoded
	 */
	public static EmbeddedPDV decodeEPDV (PerCoder pe, InputBitStream in, EmbeddedPDV v, EmbeddedPDV.Identification id) throws DecoderException {
		try {
			// A null id means the identification is in the stream. An existing instance is reused,
			// and a new one is created only when the field is empty.
			if (id ==  null) {
				if (v._identification  == null)
					v._identification = new EmbeddedPDV.Identification ();
				decodeIdentification(pe, in, v._identification);
			} else 
				v._identification = id;
		} catch (Exception e) {
			DecoderException de = DecoderException.wrapException (e);
			de.appendFieldContext("identification", "CHOICE");
			throw de;
		}
		try {
			byte[] bytes = PerOctets.decode(pe, in, -1);
			// An existing OctetString is updated in place, so other holders of that object also
			// see the new bytes.
			if (v._data_value != null)
				v._data_value.setValue(bytes);
			else 
				v._data_value = new OctetString (bytes);
				
		} catch (Exception e) {
			DecoderException de = DecoderException.wrapException (e);
			de.appendFieldContext("data-value", "OCTET STRING");
			throw de;
		}
		return(v);
	}

	/**
	 *	PER decode a CHARACTER STRING value
	 *
	 *	@param pe the PerCoder instance to use
	 *	@param in the InputBitStream to get the encoded bytes from
	 *	@param v an existing UnrestrCharacterString instance to store results in
	 *	@param id the value to use for the identification element (or null)
	 *
	 *	@return the decoded UnrestrCharacterString
	 *
	 *	@throws  DecoderException if the value cannot be decoded
	 */
	public static UnrestrCharacterString decodeUCS (PerCoder pe, InputBitStream in, UnrestrCharacterString v, EmbeddedPDV.Identification id) throws DecoderException {
		try {
			if (id ==  null) {
				// A null id means the identification is read from the stream into the existing
				// instance, which is created if absent.
				if (v._identification  == null)
					v._identification = new EmbeddedPDV.Identification ();
				decodeIdentification(pe, in, v._identification);
			} else 
				v._identification = id;
		} catch (Exception e) {
			DecoderException de = DecoderException.wrapException (e);
			de.appendFieldContext("identification", "CHOICE");
			throw de;
		}
		try {
			byte[] bytes = PerOctets.decode(pe, in, -1);
			// An existing string-value is overwritten in place, and a new OctetString is created
			// only when the field is null.
			if (v._string_value != null)
				v._string_value.setValue(bytes);
			else 
				v._string_value = new OctetString (bytes);
				
		} catch (Exception e) {
			DecoderException de = DecoderException.wrapException (e);
			de.appendFieldContext("string-value", "OCTET STRING");
			throw de;
		}
		return(v);
	}

	/**
	 *	PER skip an encoded EmbeddedPDV.
	 *
	 *	@param pe the PerCoder instance to use
	 *	@param in bits to decode
	 *	@param id the known identification value (or null if it is encoded)
	 *
	 *	@throws  DecoderException  if the value cannot be skipped
	 */
	public static void skipEPDV (PerCoder pe, InputBitStream in, EmbeddedPDV.Identification id) throws DecoderException {
		try {
			// The skip must consume exactly what decodeEPDV reads for the same id, or the stream
			// position drifts.
			if (id == null)
				skipIdentification(pe, in);
		} catch (Exception e) {
			DecoderException de = DecoderException.wrapException (e);
			de.appendFieldContext("identification", "CHOICE");
			throw de;
		}
		try {
			// data-value
			PerOctets.skip(pe, in, -1);
		} catch (Exception e) {
			DecoderException de = DecoderException.wrapException (e);
			de.appendFieldContext("data-value", "OCTET STRING");
			throw de;
		}
	}

	/**
	 *	PER skip an encoded CHARACTER STRING.
	 *
	 *	@param pe the PerCoder instance to use
	 *	@param in bits to decode
	 *	@param id the known identification value (or null if it is encoded)
	 *
	 *	@throws  DecoderException  if the value cannot be skipped
	 */
	public static void skipUCS (PerCoder pe, InputBitStream in, EmbeddedPDV.Identification id) throws DecoderException {
		try {
			// This must mirror decodeUCS: the identification is skipped only when it was encoded.
			if (id == null)
				skipIdentification(pe, in);
		} catch (Exception e) {
			DecoderException de = DecoderException.wrapException (e);
			de.appendFieldContext("identification", "CHOICE");
			throw de;
		}
		try {
			PerOctets.skip(pe, in, -1);
		}  catch (Exception e) {
			DecoderException de = DecoderException.wrapException (e);
			de.appendFieldContext("string-value", "OCTET STRING");
			throw de;
		}
	}

	/**
	 *	PER encode a Identification CHOICE value.
	 *
	 *	@param pe the PerCoder instance to use
	 *	@param v the value to encode
	 *	@param buf  buffer to put encoded bytes in
	 *
	 *	@return the length of the encoding
	 *
	 *	@throws  EncoderException  if the value cannot be encoded
	 */
	public static int encodeIdentification ( PerCoder pe, EmbeddedPDV.Identification v, OutputBitStream buf)
	throws EncoderException, IOException {
		int len = 0;
		// Chosen flags are 1-based (1..6), while the encoded CHOICE index is 0-based (0..5).
		int whichone = v.getChosenFlag(); // get index of selected alternative

		// validate index of selected alternative
		if (whichone < 1 || whichone > 6)
			throw new EncoderException (ExceptionDescriptor._bad_choice, (String) null, whichone) ;

		// encode index of selected alternative
		len += pe.encodeConstrainedWholeNumber(whichone - 1, 0, 5, buf);

		// encode selected alternative value
		switch (whichone) {
			case EmbeddedPDV.Identification.syntaxes_chosen:
				try {
					// The cast must match the chosen flag. The object identifiers are written as
					// length-prefixed content octets through PerOctets, not as separate arcs.
					EmbeddedPDV.Identification.Syntaxes value = (EmbeddedPDV.Identification.Syntaxes)v.getChosenValue();
					try {
						// abstract is written before transfer. decodeIdentification reads them
						// back in that order.
						len += PerOctets.encode(pe, value._abstract.byteArrayValue(), buf);
					} catch (Exception e) {
						EncoderException ee = EncoderException.wrapException (e);
						ee.appendFieldContext("abstract", "OBJECT IDENTIFIER");
						throw ee;
					}
					try {
						len += PerOctets.encode(pe, value._transfer.byteArrayValue(), buf);
					} catch (Exception e) {
						EncoderException ee = EncoderException.wrapException (e);
						ee.appendFieldContext("transfer", "OBJECT IDENTIFIER");
						throw ee;
					}
				} catch (EncoderException ee) {
					ee.appendFieldContext("syntaxes", "SEQUENCE");
					throw ee;
				}
				break;
			case EmbeddedPDV.Identification.syntax_chosen:
				try {
					ObjectIdentifier value = (ObjectIdentifier)v.getChosenValue();
					len += PerOctets.encode(pe, value.byteArrayValue(), buf);
				} catch (Exception e) {
					EncoderException ee = EncoderException.wrapException (e);
					ee.appendFieldContext("syntax", "OBJECT IDENTIFIER");
					throw ee;
				}
				break;
			case EmbeddedPDV.Identification.presentation_context_id_chosen:
				try {
					INTEGER value = (INTEGER)v.getChosenValue();
					// presentation-context-id has no bounds here, so it uses the unconstrained
					// whole number form.
					len += pe.encodeUnconstrainedWholeNumber(value.longValue(), buf);
				} catch (Exception e) {
					EncoderException ee = EncoderException.wrapException (e);
					ee.appendFieldContext("presentation-context-id", "INTEGER");
					throw ee;
				}
				break;
			case EmbeddedPDV.Identification.context_negotiation_chosen:
				try {
					EmbeddedPDV.Identification.Context_negotiation value = (EmbeddedPDV.Identification.Context_negotiation)v.getChosenValue();
					try {
						// The integer comes first and the transfer-syntax OID second, and the
						// decoder relies on that order.
						len += pe.encodeUnconstrainedWholeNumber(value._presentation_context_id.longValue(), buf);
					} catch (Exception e) {
						EncoderException ee = EncoderException.wrapException (e);
						ee.appendFieldContext("presentation-context-id", "INTEGER");
						throw ee;
					}
					try {
						len += PerOctets.encode(pe, value._transfer_syntax.byteArrayValue(), buf);
					} catch (Exception e) {
						EncoderException ee = EncoderException.wrapException (e);
						ee.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
						throw ee;
					}
				} catch (EncoderException ee) {
					ee.appendFieldContext("context-negotiation", "SEQUENCE");
					throw ee;
				}
				break;
			case EmbeddedPDV.Identification.transfer_syntax_chosen:
				try {
					ObjectIdentifier value = (ObjectIdentifier)v.getChosenValue();
					len += PerOctets.encode(pe, value.byteArrayValue(), buf);
				} catch (Exception e) {
					EncoderException ee = EncoderException.wrapException (e);
					ee.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
					throw ee;
				}
				break;
			// Flag 6 (fixed) lands here. It is a NULL alternative, so only the index written above
			// is emitted.
			default:
				break;
		}

		return(len);
	}

	/**
	 *	PER decode a Identification CHOICE value.
	 *
	 *	@param pe the PerCoder to use
	 *	@param buf the InputBitStream to get the encoded bits from
	 *	@param v an existing instance to use to store values
	 *
	 *	@return the given instance holding the decoded value
	 *
	 *	@throws DecoderException if the value cannot be decoded
	 */
	public static EmbeddedPDV.Identification decodeIdentification ( PerCoder pe, InputBitStream buf, EmbeddedPDV.Identification v)
	throws DecoderException, IOException {
		// The index is read with the same 0..5 bounds the encoder used.
		int whichone = (int)pe.decodeConstrainedWholeNumber(buf, 0, 5);

		if (whichone < 0 || whichone > 5)
			throw new DecoderException (ExceptionDescriptor._bad_choice, (String) null, whichone + 1);
		switch (whichone + 1) {
			case EmbeddedPDV.Identification.syntaxes_chosen:
				try {
					// The alternative is built in a fresh object and attached to v only after both
					// OIDs decode.
					EmbeddedPDV.Identification.Syntaxes value = new EmbeddedPDV.Identification.Syntaxes ();
					try {
						value._abstract = new ObjectIdentifier(PerOctets.decode(pe, buf, -1));
					} catch (Exception e) {
						DecoderException de = DecoderException.wrapException (e);
						de.appendFieldContext("abstract", "OBJECT IDENTIFIER");
						throw de;
					}
					try {
						value._transfer = new ObjectIdentifier(PerOctets.decode(pe, buf, -1));
					} catch (Exception e) {
						DecoderException de = DecoderException.wrapException (e);
						de.appendFieldContext("transfer", "OBJECT IDENTIFIER");
						throw de;
					}
					v.setSyntaxes(value);
				} catch (DecoderException de) {
					de.appendFieldContext("syntaxes", "SEQUENCE");
					throw de;
				}
				break;
			case EmbeddedPDV.Identification.syntax_chosen:
				try {
					v.setSyntax(new ObjectIdentifier(PerOctets.decode(pe, buf, -1)));
				} catch (Exception e) {
					DecoderException de = DecoderException.wrapException (e);
					de.appendFieldContext("syntax", "OBJECT IDENTIFIER");
					throw de;
				}
				break;
			case EmbeddedPDV.Identification.presentation_context_id_chosen:
				try {
					v.setPresentation_context_id(pe.decodeUnconstrainedWholeNumber(buf));
				} catch (Exception e) {
					DecoderException de = DecoderException.wrapException (e);
					de.appendFieldContext("presentation-context-id", "INTEGER");
					throw de;
				}
				break;
			case EmbeddedPDV.Identification.context_negotiation_chosen:
				try {
					// As with syntaxes, v is changed only once both members have been read.
					EmbeddedPDV.Identification.Context_negotiation value = new EmbeddedPDV.Identification.Context_negotiation ();
					try {
						value._presentation_context_id = new INTEGER(pe.decodeUnconstrainedWholeNumber(buf));
					} catch (Exception e) {
						DecoderException de = DecoderException.wrapException (e);
						de.appendFieldContext("presentation-context-id", "INTEGER");
						throw de;
					}
					try {
						value._transfer_syntax = new ObjectIdentifier(PerOctets.decode(pe, buf, -1));
					} catch (Exception e) {
						DecoderException de = DecoderException.wrapException (e);
						de.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
						throw de;
					}
					v.setContext_negotiation(value);
				} catch (DecoderException de) {
					de.appendFieldContext("context-negotiation", "SEQUENCE");
					throw de;
				}
				break;
			case EmbeddedPDV.Identification.transfer_syntax_chosen:
				try {
					v.setTransfer_syntax(new ObjectIdentifier(PerOctets.decode(pe, buf, -1))); 
				} catch (Exception e) {
					DecoderException de = DecoderException.wrapException (e);
					de.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
					throw de;
				}
				break;
			case EmbeddedPDV.Identification.fixed_chosen:
				// fixed carries no content bits, so only the shared NULL value is set.
				v.setFixed(Null.VALUE);
				break;
			default:
				break;
		}

		return(v);
	}

	/**
	 *	PER skip an encoded Identification CHOICE value.
	 *
	 *	@param pe the PerCoder to use
	 *	@param in the InputBitStream to get the encoded bits from
	 *
	 *	@throws  DecoderException  if the value cannot be skipped
	 */
	public static void skipIdentification (PerCoder pe, InputBitStream in)
	throws DecoderException, IOException {
		// Each case below must consume exactly the bits the matching case in decodeIdentification
		// reads.
		int whichone = (int)pe.decodeConstrainedWholeNumber(in, 0, 5);

		// validate index of alternative to decode
		if (whichone < 0 || whichone > 5)
			throw new DecoderException (ExceptionDescriptor._bad_choice, (String) null, whichone + 1);

		// skip alternative to decode
		switch (whichone + 1) {
			// syntaxes holds two length-prefixed OIDs, so two skips are needed.
			case EmbeddedPDV.Identification.syntaxes_chosen:
				try {
					try {
						PerOctets.skip(pe, in, -1);
					} catch (Exception e) {
						DecoderException de = DecoderException.wrapException (e);
						de.appendFieldContext("abstract", "OBJECT IDENTIFIER");
						throw de;
					}
					try {
						PerOctets.skip(pe, in, -1);
					} catch (Exception e) {
						DecoderException de = DecoderException.wrapException (e);
						de.appendFieldContext("transfer", "OBJECT IDENTIFIER");
						throw de;
					}
				} catch (DecoderException de) {
					de.appendFieldContext("syntaxes", "SEQUENCE");
					throw de;
				}
				break;
			case EmbeddedPDV.Identification.syntax_chosen:
				try {
					PerOctets.skip(pe, in, -1);
				} catch (Exception e) {
					DecoderException de = DecoderException.wrapException (e);
					de.appendFieldContext("syntax", "OBJECT IDENTIFIER");
					throw de;
				}
				break;
			case EmbeddedPDV.Identification.presentation_context_id_chosen:
				try {
					pe.skipUnconstrainedWholeNumber(in);
				} catch (Exception e) {
					DecoderException de = DecoderException.wrapException (e);
					de.appendFieldContext("presentation-context-id", "INTEGER");
					throw de;
				}
				break;
			// context-negotiation is an unconstrained integer followed by one OID, skipped in that
			// order.
			case EmbeddedPDV.Identification.context_negotiation_chosen:
				try {
					try {
						pe.skipUnconstrainedWholeNumber(in);
					} catch (Exception e) {
						DecoderException de = DecoderException.wrapException (e);
						de.appendFieldContext("presentation-context-id", "INTEGER");
						throw de;
					}
					try {
						PerOctets.skip(pe, in, -1);
					} catch (Exception e) {
						DecoderException de = DecoderException.wrapException (e);
						de.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
						throw de;
					}
				} catch (DecoderException de) {
					de.appendFieldContext("context-negotiation", "SEQUENCE");
					throw de;
				}
				break;
			case EmbeddedPDV.Identification.transfer_syntax_chosen:
				try { 
					PerOctets.skip(pe, in, -1);
				} catch (Exception e) {
					DecoderException de = DecoderException.wrapException (e);
					de.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
					throw de;
				}
				break;
			// Index 5 (fixed) lands here, and it has no content to skip.
			default:
				break;
		}

		return;
	}

}

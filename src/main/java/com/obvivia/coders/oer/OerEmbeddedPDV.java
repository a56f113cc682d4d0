/*
 * Writes and reads EMBEDDED PDV and unrestricted character string values through an OerCoder, as
 * an identification CHOICE followed by one octet string that holds the data or string value. The
 * encode methods return the sum of the counts returned by each coder write. The decode methods
 * fill a caller-supplied object and reuse its fields where present. encodeIdentification,
 * decodeIdentification and skipIdentification share one mapping of six alternatives to tags 0x8000
 * through 0x8005, so they must be changed together. A caller that encodes with
 * encodeEncodingWrapper true must decode or skip with a non-null identification, because no
 * identification octets are then in the stream.
 */
package com.obvivia.coders.oer;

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

/**
 * Encoder/decoder for class: EmbeddedPDV.
 * 
 * @see com.obvivia.asn1.EmbeddedPDV
 */
public   class    OerEmbeddedPDV 
{
    /**
     * Encode class: EmbeddedPDV.
     * 
     * @see com.obvivia.asn1.EmbeddedPDV
     */
    public static int encodeEPDV(OerCoder _coder, EmbeddedPDV _embeddedPDV, boolean encodeEncodingWrapper, OutputBitStream _outStr)  throws EncoderException {
        // Counts from both parts are summed here; with the wrapper flag set, only the data octets
        // are counted.
        int _bytesEncoded = 0;

        try {
            // When encodeEncodingWrapper is true the identification is left out entirely, so the
            // matching decode or skip call must be given the identification instead of reading it.
            if (!encodeEncodingWrapper) {
                _bytesEncoded += OerEmbeddedPDV.encodeIdentification(_coder,  _embeddedPDV._identification, _outStr);
            }
        }
        catch (Exception e) {
            // Wrapping keeps the failure as an EncoderException and records which field was being
            // written. Each enclosing catch adds its own context in turn, innermost first.
            EncoderException exc = EncoderException.wrapException(e);
            exc.appendFieldContext("identification", "CHOICE");
            throw exc;
        }
        
        try {
            // The data value goes through encodeOctets with the same -1 argument that decodeEPDV
            // passes to decodeOctets, so both sides handle the field alike.
            byte[] _data = _embeddedPDV._data_value.byteArrayValue();
            _bytesEncoded += _coder.encodeOctets(_data, -1,  _outStr);
        }
        catch (Exception e) {
            EncoderException exc = EncoderException.wrapException(e);
            exc.appendFieldContext("data-value", "OCTET STRING");
            throw exc;
        }

        return _bytesEncoded;
    }

    /**
     * Encode class: UnrestrCharacterString.
     * 
     * @see com.obvivia.asn1.UnrestrCharacterString
     */
    public static  int encodeUCS(OerCoder _coder, UnrestrCharacterString _unrestrCharacterString, boolean encodeEncodingWrapper, OutputBitStream _outStr)  throws EncoderException {
        // Same layout as encodeEPDV: an optional identification, then the string value, so the
        // reading side uses the same decodeIdentification.
        int _bytesEncoded = 0;

        try {
            if (!encodeEncodingWrapper) {
                _bytesEncoded += OerEmbeddedPDV.encodeIdentification(_coder,  _unrestrCharacterString._identification, _outStr);
            }
        }
        catch (Exception e) {
            EncoderException exc = EncoderException.wrapException(e);
            exc.appendFieldContext("identification", "CHOICE");
            throw exc;
        }

        try {
            // The string value is written as raw octets, not as text; decodeUCS restores it into
            // an OctetString.
            byte[] _data = _unrestrCharacterString._string_value.byteArrayValue();
            _bytesEncoded += _coder.encodeOctets(_data, -1, _outStr);
        }
        catch (Exception e) {
            EncoderException exc = EncoderException.wrapException(e);
            exc.appendFieldContext("string-value", "OCTET STRING");
            throw exc;
        }
        return _bytesEncoded;
    }

    
    
    /**
     * OER Encoding for CHOICE: EmbeddedPDV Identification
     */
    public static int encodeIdentification(OerCoder _coder, EmbeddedPDV.Identification _identification, OutputBitStream _outStr) throws EncoderException, java.io.IOException {
        /** This is the value which will be returned by the function */
        int _bytesEncoded = 0; 

        try {
            // Chosen flags run from 1 to 6 and pick the alternative. Each flag writes tag 0x8000
            // plus the flag minus one, so flag 3 (presentation-context-id) writes 0x8002.
            int _choice = _identification.getChosenFlag();
            // Rejecting out-of-range flags here is why the switch below needs no default; a flag
            // such as 0 or 7 would otherwise match no case and write nothing without error.
            if (_choice < 1 || _choice > 6) {
                throw new EncoderException(ExceptionDescriptor._bad_choice, null, _choice);
            }
            switch (_choice) {
                case 1: { // CHOICE: syntaxes
                    try {
                        // The cast relies on getChosenValue matching the flag. A mismatch raises
                        // ClassCastException, which the catch below wraps with syntaxes context.
                        EmbeddedPDV.Identification.Syntaxes _syntaxes = (EmbeddedPDV.Identification.Syntaxes) _identification.getChosenValue();
                    
                        // The tag must come before the content because decodeIdentification reads
                        // the tag first to choose how to parse the rest.
                        _bytesEncoded += _coder.encodeTag((short) 0x8000, _outStr);

                        try {
                            // OIDs are written as their content octets from byteArrayValue.
                            // decodeIdentification checks those octets before rebuilding the
                            // ObjectIdentifier.
                            byte[] _tmpValue = _syntaxes._abstract.byteArrayValue();

                            _bytesEncoded += _coder.encodeOctets(_tmpValue, -1, _outStr);
                        } catch (Exception e) {
                            EncoderException _ex = EncoderException.wrapException(e);
                            _ex.appendFieldContext("abstract", "OBJECT IDENTIFIER");
                            throw _ex;
                        }
                        
                        try {
                            // transfer follows abstract, and decodeIdentification and
                            // skipIdentification read them in this order.
                            byte[] _tmpValue = _syntaxes._transfer.byteArrayValue();

                            _bytesEncoded += _coder.encodeOctets(_tmpValue, -1, _outStr);
                        } catch (Exception e) {
                            EncoderException _ex = EncoderException.wrapException(e);
                            _ex.appendFieldContext("transfer", "OBJECT IDENTIFIER");
                            throw _ex;
                        }
                        
                    }
                    catch (Exception e){
                        EncoderException _ex = EncoderException.wrapException(e);
                        // Element context is added on top of the field context from the inner
                        // catch. A bad transfer OID therefore reports transfer, then syntaxes,
                        // then identification.
                        _ex.appendElementContext("syntaxes", "SEQUENCE", 0);
                        throw _ex;
                    }
                } break; // syntaxes
                case 2: { // CHOICE: syntax
                    try {
                        ObjectIdentifier _syntax = (ObjectIdentifier) _identification.getChosenValue();
                    
                        _bytesEncoded += _coder.encodeTag((short) 0x8001, _outStr);

                        byte[] _tmpValue = _syntax.byteArrayValue();
                        // The single syntax OID is written exactly like each field of syntaxes;
                        // only the tag tells the two alternatives apart.
                        _bytesEncoded += _coder.encodeOctets(_tmpValue, -1, _outStr);
                    }
                    catch (Exception e){
                        EncoderException _ex = EncoderException.wrapException(e);
                        _ex.appendElementContext("syntax", "OBJECT IDENTIFIER", 0);
                        throw _ex;
                    }
                } break; // syntax
                case 3: { // CHOICE: presentation-context-id
                    try {
                        INTEGER _presentation_context_id = (INTEGER) _identification.getChosenValue();
                    
                        _bytesEncoded += _coder.encodeTag((short) 0x8002, _outStr);
                        // The value goes through longValue, so a long is written;
                        // decodeIdentification reads it back with decodeUnrestrictedSignedInteger.
                        _bytesEncoded += _coder.encodeUnrestrictedSignedInteger(_presentation_context_id.longValue(), _outStr);
                    }
                    catch (Exception e){
                        EncoderException _ex = EncoderException.wrapException(e);
                        _ex.appendElementContext("presentation-context-id", "INTEGER", 0);
                        throw _ex;
                    }
                } break; // presentation-context-id
                case 4: { // CHOICE: context-negotiation
                    try {
                        EmbeddedPDV.Identification.Context_negotiation _context_negotiation = (EmbeddedPDV.Identification.Context_negotiation) _identification.getChosenValue();
                    
                        _bytesEncoded += _coder.encodeTag((short) 0x8003, _outStr);
                        
                        try {
                            // presentation-context-id comes first and transfer-syntax second, the
                            // same order in which decodeIdentification reads them.
                            _bytesEncoded += _coder.encodeUnrestrictedSignedInteger(_context_negotiation._presentation_context_id.longValue(), _outStr);                                
                        } catch (Exception e) {
                            EncoderException _ex = EncoderException.wrapException(e);
                            _ex.appendFieldContext("presentation-context-id", "INTEGER");
                            throw _ex;
                        }
                        
                        try {
                            byte[] _tmpValue = _context_negotiation._transfer_syntax.byteArrayValue();
                            
                            _bytesEncoded += _coder.encodeOctets(_tmpValue, -1, _outStr);                                
                        } catch (Exception e) {
                            EncoderException _ex = EncoderException.wrapException(e);
                            _ex.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
                            throw _ex;
                        }
                        
                    }
                    catch (Exception e){
                        EncoderException _ex = EncoderException.wrapException(e);
                        _ex.appendElementContext("context-negotiation", "SEQUENCE", 0);
                        throw _ex;
                    }
                } break; // context-negotiation
                case 5: { // CHOICE: transfer-syntax
                    try {
                        ObjectIdentifier _transfer_syntax = (ObjectIdentifier) _identification.getChosenValue();
                    
                        // Tag 0x8004 keeps transfer-syntax apart from syntax (0x8001), although
                        // both carry a single OID written the same way.
                        _bytesEncoded += _coder.encodeTag((short) 0x8004, _outStr);

                        byte[] _tmpValue = _transfer_syntax.byteArrayValue();
                        _bytesEncoded += _coder.encodeOctets(_tmpValue, -1, _outStr);
                    }
                    catch (Exception e){
                        EncoderException _ex = EncoderException.wrapException(e);
                        _ex.appendElementContext("transfer-syntax", "OBJECT IDENTIFIER", 0);
                        throw _ex;
                    }
                } break; // transfer-syntax
                case 6: { // CHOICE: fixed
                    try {
                        // NULL has no content, only the tag is written
                        _bytesEncoded += _coder.encodeTag((short) 0x8005, _outStr);
                    }
                    catch (Exception e){
                        EncoderException _ex = EncoderException.wrapException(e);
                        _ex.appendElementContext("fixed", "NULL", 0);
                        throw _ex;
                    }
                } break; // fixed
            } // switch
        }
        catch (Exception e) {
            EncoderException _ex = EncoderException.wrapException(e);
            _ex.appendFieldContext("identification", "CHOICE");
            throw _ex;
        }

        return _bytesEncoded;
    }

    /**
     * Decode class: EmbeddedPDV
     * 
     * @see com.obvivia.asn1.EmbeddedPDV
     */
    public static EmbeddedPDV decodeEPDV(OerCoder _coder, InputBitStream _inStr, EmbeddedPDV _reuse, EmbeddedPDV.Identification _identification) throws DecoderException {
        // Start decoding fields for unextended object
        try {
            // A null identification means it is in the stream and must be read. A non-null one is
            // taken as it is and nothing is read for it, which matches encodeEPDV with the wrapper
            // flag set.
            if (_identification == null) {
                // _reuse must not be null. decodeIdentification needs an object to fill, so one is
                // allocated when the reuse object has none.
                if (_reuse._identification == null) {
                    _reuse._identification = new EmbeddedPDV.Identification();
                }

                // decodeIdentification returns the same object it was given, after one of its
                // setters stores the alternative chosen by the tag.
                _reuse._identification = OerEmbeddedPDV.decodeIdentification(_coder, _inStr, _reuse._identification);
            }
            else {
                // The supplied object is assigned by reference, so _reuse and the caller share one
                // Identification.
                _reuse._identification = _identification;
            }
        }
        catch (Exception e) {
            DecoderException _ex = DecoderException.wrapException(e);
            _ex.appendFieldContext("identification", "CHOICE");
            throw _ex;
        }

        try {
            // The data octets follow the identification in the stream, or start the value when the
            // identification was supplied.
            byte[] _data = _coder.decodeOctets(_inStr, -1);

            // An existing OctetString is refilled with setValue, so a reused object keeps its
            // instance; a new one is created only when the field is null.
            if (_reuse._data_value != null) {
                _reuse._data_value.setValue(_data);
            }
            else {
                _reuse._data_value = new OctetString(_data);
            }
        }
        catch (Exception e) {
            DecoderException _ex = DecoderException.wrapException(e);
            _ex.appendFieldContext("data-value", "OCTET STRING");
            throw _ex;
        }
 
        return _reuse;
   }


    /**
     * Moves the stream past one EMBEDDED PDV value without building objects, reading the same
     * parts in the same order as decodeEPDV.
     */
    public static void skipEPDV(OerCoder _coder, InputBitStream _inStr, EmbeddedPDV.Identification _identification) throws DecoderException {

        // Start decoding fields for unextended object
        try {
            if (_identification == null) {
                // With a supplied identification nothing is in the stream for it, so only the data
                // octets remain to skip.
                OerEmbeddedPDV.skipIdentification(_coder, _inStr);
            }
        }
        catch (Exception e) {
            DecoderException _ex = DecoderException.wrapException(e);
            _ex.appendFieldContext("identification", "CHOICE");
            throw _ex;
        }

        try {
            // skipOctets consumes the octet field with the same -1 argument as decodeOctets but
            // returns no bytes.
            _coder.skipOctets(_inStr, -1);
        }
        catch (Exception e) {
            DecoderException _ex = DecoderException.wrapException(e);
            _ex.appendFieldContext("data-value", "OCTET STRING");
            throw _ex;
        }
    }

    /**
     * Decode class: UnrestrCharacterString
     * 
     * @see com.obvivia.asn1.UnrestrCharacterString
     */
    public static  UnrestrCharacterString decodeUCS(OerCoder _coder, InputBitStream _inStr, UnrestrCharacterString _reuse, EmbeddedPDV.Identification _identification) throws DecoderException {
         // Start decoding fields for unextended object
        try {
            // Same rule as decodeEPDV: the identification is read only when none is supplied, and
            // _reuse must not be null.
            if (_identification == null) {
                if (_reuse._identification == null) {
                    _reuse._identification = new EmbeddedPDV.Identification();
                }
                
                _reuse._identification = OerEmbeddedPDV.decodeIdentification(_coder, _inStr, _reuse._identification);
            }
            else {
                _reuse._identification = _identification;
            }
        }
        catch (Exception e) {
            DecoderException _ex = DecoderException.wrapException(e);
            _ex.appendFieldContext("identification", "CHOICE");
            throw _ex;
        }

        try {
            // The string value is kept as bytes; no character decoding is done here.
            byte[] _data = _coder.decodeOctets(_inStr, -1);
            
            if (_reuse._string_value != null) {
                _reuse._string_value.setValue(_data);
            }
            else {
                // A missing string value is created from the decoded bytes; an existing one is
                // refilled in place above.
                _reuse._string_value = new OctetString(_data);
            }
        }
        catch (Exception e) {
            DecoderException _ex = DecoderException.wrapException(e);
            _ex.appendFieldContext("string-value", "OCTET STRING");
            throw _ex;
        }

        return _reuse;
    }

    /**
     * Skips one unrestricted character string value. It differs from skipEPDV only in the field
     * name reported on failure.
     */
    public static void skipUCS(OerCoder _coder, InputBitStream _inStr, EmbeddedPDV.Identification _identification) throws DecoderException {

         // Start decoding fields for unextended object
        try {
            if (_identification == null) {
                OerEmbeddedPDV.skipIdentification(_coder, _inStr);
            }
        }
        catch (Exception e) {
            DecoderException _ex = DecoderException.wrapException(e);
            _ex.appendFieldContext("identification", "CHOICE");
            throw _ex;
        }

        try {
            _coder.skipOctets(_inStr, -1);
        }
        catch (Exception e) {
            DecoderException _ex = DecoderException.wrapException(e);
            _ex.appendFieldContext("string-value", "OCTET STRING");
            throw _ex;
        }
    }

    /**
     * OER Decoding for CHOICE: EmbeddedPDV Identification
     */
    public static EmbeddedPDV.Identification decodeIdentification(OerCoder _coder, InputBitStream _inStr, EmbeddedPDV.Identification _reuse) throws DecoderException, java.io.IOException {
        try {
            // The flag stays true unless a case below completes, so a tag outside 0x8000 to 0x8005
            // reaches the check after the switch.
            boolean _unknownTag = true;
            // The tag picks the alternative: tag 0x8000 plus n corresponds to chosen flag n plus
            // one on the encoding side, so 0x8003 means context-negotiation.
            short _tag = _coder.decodeTag(_inStr);
            switch (_tag) {
                case (short) 0x8000: { // syntaxes
                    try {
                        // A new Syntaxes object is built each time, so the alternative previously
                        // held by _reuse is replaced, not updated.
                        EmbeddedPDV.Identification.Syntaxes _syntaxes = new EmbeddedPDV.Identification.Syntaxes();
                        
                        try {
                            byte[] _tmpArray = _coder.decodeOctets(_inStr, -1);
                            int _tmpLength = _tmpArray.length;

                            // An empty OID is rejected unless the coder allows relaxed decoding.
                            // In relaxed mode zero octets pass on to the ObjectIdentifier
                            // constructor.
                            if (!_coder.relaxedDecodingEnabled() && (_tmpLength == 0)) {
                                throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                            }
                            // the last subidentifier octet must not have the continuation bit set
                            if ((_tmpLength > 0) && ((_tmpArray[_tmpLength - 1] & 0xff) >= 0x80)) {
                                throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                            }

                            _syntaxes._abstract = new ObjectIdentifier(_tmpArray);
                        }
                        catch (Exception e) {
                            DecoderException _ex = DecoderException.wrapException(e);
                            _ex.appendFieldContext("abstract", "OBJECT IDENTIFIER");
                            throw _ex;
                        }
                        
                        try {
                            byte[] _tmpArray = _coder.decodeOctets(_inStr, -1);
                            int _tmpLength = _tmpArray.length;

                            if (!_coder.relaxedDecodingEnabled() && (_tmpLength == 0)) {
                                throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                            }
                            // Same last-octet test as for abstract. For the octets 0x2A 0x86 the
                            // last is 0x86, which is at least 0x80, so the value is rejected; 0x2A
                            // 0x03 passes.
                            if ((_tmpLength > 0) && ((_tmpArray[_tmpLength - 1] & 0xff) >= 0x80)) {
                                throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                            }

                            _syntaxes._transfer = new ObjectIdentifier(_tmpArray);
                        }
                        catch (Exception e) {
                            DecoderException _ex = DecoderException.wrapException(e);
                            _ex.appendFieldContext("transfer", "OBJECT IDENTIFIER");
                            throw _ex;
                        }

                        // Set before setSyntaxes; if the setter throws, the catch rethrows anyway,
                        // so the flag is never read in that case.
                        _unknownTag = false;
                        
                        // Both OIDs are checked before the setter runs, so _reuse changes only
                        // after the whole sequence has been read.
                        _reuse.setSyntaxes(_syntaxes);
                    } catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("syntaxes", "SEQUENCE", 0);
                        throw _ex;
                    }
                } break; // syntaxes
                case (short) 0x8001: { // syntax
                    try {
                        byte[] _tmpArray = _coder.decodeOctets(_inStr, -1);
                        int _tmpLength = _tmpArray.length;

                        // The syntax, transfer-syntax and context-negotiation OIDs get the same
                        // two checks as the syntaxes fields.
                        if (!_coder.relaxedDecodingEnabled() && (_tmpLength == 0)) {
                            throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                        }
                        if ((_tmpLength > 0) && ((_tmpArray[_tmpLength - 1] & 0xff) >= 0x80)) {
                            throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                        }
                        
                        _reuse.setSyntax(new ObjectIdentifier(_tmpArray));

                        _unknownTag = false;                        
                    } catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("syntax", "OBJECT IDENTIFIER", 0);
                        throw _ex;
                    }
                } break; // syntax
                case (short) 0x8002: { // presentation-context-id
                    try {
                        // A fresh INTEGER is stored, so the previous chosen value in _reuse is
                        // replaced and not changed in place.
                        INTEGER _presentation_context_id = new INTEGER();
                        _presentation_context_id.setValue(_coder.decodeUnrestrictedSignedInteger(_inStr)); 
                        _reuse.setPresentation_context_id(_presentation_context_id); 

                        _unknownTag = false;
                    } catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("presentation-context-id", "INTEGER", 0);
                        throw _ex;
                    }
                } break; // presentation-context-id
                case (short) 0x8003: { // context-negotiation
                    try {
                        EmbeddedPDV.Identification.Context_negotiation _context_negotiation = new EmbeddedPDV.Identification.Context_negotiation(); 

                        try {
                            // The INTEGER is allocated only if the new Context_negotiation left
                            // the field null.
                            if (_context_negotiation._presentation_context_id == null) {
                                _context_negotiation._presentation_context_id = new INTEGER();
                            }

                            _context_negotiation._presentation_context_id.setValue(_coder.decodeUnrestrictedSignedInteger(_inStr));
                        }
                        catch (Exception e) {
                            DecoderException _ex = DecoderException.wrapException(e);
                            _ex.appendFieldContext("presentation-context-id", "INTEGER");
                            throw _ex;
                        }

                        try {
                            byte[] _tmpArray = _coder.decodeOctets(_inStr, -1);
                            int _tmpLength = _tmpArray.length;

                            if (!_coder.relaxedDecodingEnabled() && (_tmpLength == 0)) {
                                throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                            }
                            if ((_tmpLength > 0) && ((_tmpArray[_tmpLength - 1] & 0xff) >= 0x80)) {
                                throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                            }

                            _context_negotiation._transfer_syntax = new ObjectIdentifier(_tmpArray);
                        }
                        catch (Exception e) {
                            DecoderException _ex = DecoderException.wrapException(e);
                            _ex.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
                            throw _ex;
                        }

                        // The setter runs only after both fields have been read and checked.
                        _reuse.setContext_negotiation(_context_negotiation); 

                        _unknownTag = false;
                    } catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("context-negotiation", "SEQUENCE", 0);
                        throw _ex;
                    }
                } break; // context-negotiation
                case (short) 0x8004: { // transfer-syntax
                    try {
                        byte[] _tmpArray = _coder.decodeOctets(_inStr, -1);
                        int _tmpLength = _tmpArray.length;

                        if (!_coder.relaxedDecodingEnabled() && (_tmpLength == 0)) {
                            throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                        }
                        if ((_tmpLength > 0) && ((_tmpArray[_tmpLength - 1] & 0xff) >= 0x80)) {
                            throw new DecoderException(ExceptionDescriptor._inval_enc, null);
                        }

                        _reuse.setTransfer_syntax(new ObjectIdentifier(_tmpArray));

                        _unknownTag = false;                        
                    } catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("transfer-syntax", "OBJECT IDENTIFIER", 0);
                        throw _ex;
                    }
                } break; // transfer-syntax
                case (short) 0x8005: { // fixed
                    try {
                        // No octets follow this tag. The alternative is set from a new Null object
                        // alone, which matches encodeIdentification writing only the tag.
                        _reuse.setFixed(new Null()); 

                        _unknownTag = false;
                    } catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("fixed", "NULL", 0);
                        throw _ex;
                    }
                } break; // fixed

            } // switch

            // Reached with the flag still true only when the tag matched no case; the error
            // carries the tag value.
            if (_unknownTag) { // Unknown tag
                throw new DecoderException(ExceptionDescriptor._unknown_field, null, _tag);
            }
        } // outer try
        catch (Exception e) {
            // Every failure inside, including the unknown tag, gets identification CHOICE context
            // added last.
            DecoderException _ex = DecoderException.wrapException(e);
            _ex.appendFieldContext("identification", "CHOICE");
            throw _ex;
        }

        return _reuse;
    }

    /**
     * Moves the stream past one identification CHOICE by its tag, consuming the same parts as
     * decodeIdentification without building objects.
     */
    public static void skipIdentification(OerCoder _coder, InputBitStream _inStr) throws DecoderException, java.io.IOException {
        try {
            boolean _unknownTag = true;
            short _tag = _coder.decodeTag(_inStr);
            switch (_tag) {
                case (short) 0x8000: { // syntaxes
                    try {
                        try {
                            // The abstract OID is passed over as raw octets. The empty and
                            // last-octet checks that decodeIdentification applies are not made
                            // while skipping.
                            _coder.skipOctets(_inStr, -1);
                        }
                        catch (Exception e) {
                            DecoderException _ex = DecoderException.wrapException(e);
                            _ex.appendFieldContext("abstract", "OBJECT IDENTIFIER");
                            throw _ex;
                        }
                        
                        try {
                            _coder.skipOctets(_inStr, -1);
                        }
                        catch (Exception e) {
                            DecoderException _ex = DecoderException.wrapException(e);
                            _ex.appendFieldContext("transfer", "OBJECT IDENTIFIER");
                            throw _ex;
                        }

                        _unknownTag = false;
                    }
                    catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("syntaxes", "SEQUENCE", 0);
                        throw _ex;
                    }
                } break; // syntaxes
                case (short) 0x8001: { // syntax
                    try {
                        // Skipping a single OID needs only one skipOctets call, the same as for
                        // transfer-syntax under tag 0x8004.
                        _coder.skipOctets(_inStr, -1);

                        _unknownTag = false;
                    }
                    catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("syntax", "OBJECT IDENTIFIER", 0);
                        throw _ex;
                    }
                } break; // syntax
                case (short) 0x8002: { // presentation-context-id
                    try {
                        // skipUnrestrictedSignedInteger consumes the encoding that
                        // decodeUnrestrictedSignedInteger would read.
                        _coder.skipUnrestrictedSignedInteger(_inStr);

                        _unknownTag = false;
                    } catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("presentation-context-id", "INTEGER", 0);
                        throw _ex;
                    }
                } break; // presentation-context-id
                case (short) 0x8003: { // context-negotiation
                    try {
                        try {
                            // The order must match the encoder: the integer comes before the
                            // transfer-syntax octets.
                            _coder.skipUnrestrictedSignedInteger(_inStr);
                        }
                        catch (Exception e) {
                            DecoderException _ex = DecoderException.wrapException(e);
                            _ex.appendFieldContext("presentation-context-id", "INTEGER");
                            throw _ex;
                        }

                        try {
                            _coder.skipOctets(_inStr, -1);
                        }
                        catch (Exception e) {
                            DecoderException _ex = DecoderException.wrapException(e);
                            _ex.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
                            throw _ex;
                        }

                        _unknownTag = false;
                    } catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("context-negotiation", "SEQUENCE", 0);
                        throw _ex;
                    }
                } break; // context-negotiation
                case (short) 0x8004: { // transfer-syntax
                    try {
                        _coder.skipOctets(_inStr, -1);

                        _unknownTag = false;
                    } catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("transfer-syntax", "OBJECT IDENTIFIER", 0);
                        throw _ex;
                    }
                } break; // transfer-syntax
                case (short) 0x8005: { // fixed
                    try {
                        // The fixed alternative has no content, so finding its tag is enough to
                        // mark it as known.
                        _unknownTag = false;
                    } catch (Exception e) {
                        DecoderException _ex = DecoderException.wrapException(e);
                        _ex.appendElementContext("fixed", "NULL", 0);
                        throw _ex;
                    }
                } break; // fixed
            } // switch

            // As in decodeIdentification, an unmatched tag throws with the tag value even when
            // only skipping.
            if (_unknownTag) { // Unknown tag
                throw new DecoderException(ExceptionDescriptor._unknown_field, null, _tag);
            }
        }
        catch (Exception e) {
            DecoderException _ex = DecoderException.wrapException(e);
            _ex.appendFieldContext("identification", "CHOICE");
            throw _ex;
        }

    }





}

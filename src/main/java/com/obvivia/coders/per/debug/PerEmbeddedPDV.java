/*
 * Encodes and decodes, in PER, the two-part body shared by EMBEDDED PDV and unrestricted CHARACTER
 * STRING values, and emits trace records through the coder when the trace flag is set. encodeEPDV
 * and encodeUCS write the identification CHOICE through encodeIdentification and then the octet
 * payload through PerOctets. decodeEPDV and decodeUCS read the same layout back through
 * decodeIdentification and PerOctets into an object the caller supplies. Each component sits in
 * its own try block, so a failure is rethrown as an encoder or decoder exception tagged with the
 * field name and type, and nested fields add their own tags as the exception passes outward. The
 * encoder's omitIdentification flag and the decoder's identification argument must agree, because
 * either one takes the identification out of the bit stream.
 */
package com.obvivia.coders.per.debug;

import com.obvivia.asn1.EmbeddedPDV;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.Null;
import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.UnrestrCharacterString;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 * This class provides encode/decode methods for the EmbeddedPDV type that do
 * per encoding and produce debug output.
 */

public class PerEmbeddedPDV extends com.obvivia.coders.per.PerEmbeddedPDV
{
    /**
     * Encodes the components of an EMBEDDED PDV value, identification first and then data-value,
     * and returns the number of bits written to dest. When omitIdentification is true the
     * identification is left out and only data-value is written. The reader must then supply the
     * identification to decodeEPDV, or the two sides will read different bit layouts.
     */
    public static int encodeEPDV(PerCoder coder, EmbeddedPDV embeddedPDV, boolean omitIdentification, OutputBitStream dest, boolean trace) throws EncoderException {
        // Running total of bits written. Each component encoder returns its own count, so the
        // result is the identification bits, if written, plus the payload bits.
        int bits = 0;

        // Trace records are produced only when trace is true. The component count traced is 1
        // when identification is skipped and 2 otherwise, so it matches what is actually written.
        if (trace) {
            // The records bracket the structure: a collection header and component count come
            // first, then a field record, the field's contents and an end-item record for each
            // component. A trace reader can pair each field with its end.
            coder.trace(new PerTraceCollection(false, false));
            coder.trace(new PerTraceComponents(omitIdentification ? 1 : 2));
        }
        try {
            if (!omitIdentification) {
                if(trace)
                    coder.trace(new PerTraceField("identification", null, "CHOICE"));
                // encodeIdentification writes the choice index and then the chosen alternative.
                // Its own catch blocks have already tagged the inner field, such as abstract or
                // syntaxes, before an exception reaches the catch below.
                bits += encodeIdentification(coder, embeddedPDV._identification, dest, trace);
                if(trace) coder.trace(new PerTraceEndItem());
            }
        }
        catch (Exception e) {
            // Any exception is caught here, including an IOException from writing the index.
            // Callers therefore see only EncoderException. The identification tag is added after
            // any inner tags, giving a path such as abstract, syntaxes, identification, innermost
            // first.
            EncoderException ee = EncoderException.wrapException(e);
            ee.appendFieldContext("identification", "CHOICE");
            throw ee;
        }
        try {
            if(trace) {
                coder.trace(new PerTraceField("data-value", null, "OCTET STRING"));
                coder.trace(new PerTracePrimitive(false, false));
            }
            // The payload goes to PerOctets as a byte array together with the trace flag, so
            // PerOctets emits the contents record itself. The object identifiers in
            // encodeIdentification are instead traced by hand.
            bits += PerOctets.encode(coder, embeddedPDV._data_value.byteArrayValue(), dest, trace);
            if(trace) coder.trace(new PerTraceEndItem());
        }
        catch (Exception e) {
            EncoderException ee = EncoderException.wrapException(e);
            ee.appendFieldContext("data-value", "OCTET STRING");
            throw ee;
        }

        return bits;
    }

    /**
     * Same layout as encodeEPDV, but the second component is string-value, taken from the
     * character string value. omitIdentification again controls whether identification is written.
     */
    public static int encodeUCS(PerCoder coder, UnrestrCharacterString unrestrCharacterString, boolean omitIdentification, OutputBitStream dest, boolean trace) throws EncoderException {
        int bits = 0;

        if (trace) {
            coder.trace(new PerTraceCollection(false, false));
            coder.trace(new PerTraceComponents(omitIdentification ? 1 : 2));
        }
        try {
            if (!omitIdentification) {
                if(trace)
                    coder.trace(new PerTraceField("identification", null, "CHOICE"));
                bits += encodeIdentification(coder, unrestrCharacterString._identification, dest, trace);
                if(trace) coder.trace(new PerTraceEndItem());
            }
        }
        catch (Exception e) {
            EncoderException ee = EncoderException.wrapException(e);
            ee.appendFieldContext("identification", "CHOICE");
            throw ee;
        }
        try {
            if(trace) {
                coder.trace(new PerTraceField("string-value", null, "OCTET STRING"));
                coder.trace(new PerTracePrimitive(false, false));
            }
            // Only the field read and the trace names differ from encodeEPDV. The same bytes after
            // the identification therefore encode to the same bits whether they come from
            // data-value or string-value.
            bits += PerOctets.encode(coder, unrestrCharacterString._string_value.byteArrayValue(), dest, trace);
            if(trace) coder.trace(new PerTraceEndItem());
        }
        catch (Exception e) {
            EncoderException ee = EncoderException.wrapException(e);
            ee.appendFieldContext("string-value", "OCTET STRING");
            throw ee;
        }

        return bits;
    }

    /**
     * Reads the layout written by encodeEPDV into result and returns that same object. When
     * identification is non-null, the stream holds no identification, so nothing is read for it
     * and the argument is stored as given. When it is null, the choice is read from src. result
     * must not be null, since its fields are read and assigned. Component objects already held by
     * result are reused and overwritten.
     */
    public static EmbeddedPDV decodeEPDV(PerCoder coder, InputBitStream src, EmbeddedPDV result, EmbeddedPDV.Identification identification, boolean trace) throws DecoderException {
        if (trace) {
            coder.trace(new PerTraceCollection(false, false));
            // A count of 1 when the identification is supplied mirrors encodeEPDV's count of 1 for
            // omitIdentification, so traces from both sides line up.
            coder.trace(new PerTraceComponents(identification != null ? 1 : 2));
        }
        try {
            if (identification == null) {
                // An identification object already held by result is reused, and
                // decodeIdentification sets one alternative on it. A new one is created only when
                // the field is null.
                if (result._identification == null) result._identification = new EmbeddedPDV.Identification();
                if(trace) coder.trace(new PerTraceField("identification", null, "CHOICE"));
                decodeIdentification(coder, src, result._identification, trace);
                if(trace) coder.trace(new PerTraceEndItem());
            }
            else {
                // The supplied object is stored by reference, so later changes the caller makes to
                // it are seen through result.
                result._identification = identification;
            }
        }
        catch (Exception e) {
            DecoderException de = DecoderException.wrapException(e);
            de.appendFieldContext("identification", "CHOICE");
            throw de;
        }

        try {
            if(trace) {
                coder.trace(new PerTraceField("data-value", null, "OCTET STRING"));
                coder.trace(new PerTracePrimitive(false, false));
            }
            // The payload is read with the trace flag, so PerOctets emits its own contents record,
            // as the matching encode call does.
            byte[] newValue = PerOctets.decode(coder, src, -1, trace);
            if(trace) coder.trace(new PerTraceEndItem());
            // Reusing an existing OctetString through setValue means any other reference to that
            // object now sees the new bytes. A new OctetString is made only when the field is
            // null.
            if (result._data_value != null)
                result._data_value.setValue(newValue);
            else
                result._data_value = new OctetString(newValue);
        }
        catch (Exception e) {
            DecoderException de = DecoderException.wrapException(e);
            de.appendFieldContext("data-value", "OCTET STRING");
            throw de;
        }

        // The object passed in is returned, not a copy.
        return result;
    }

    /**
     * Works like decodeEPDV but for unrestricted character strings. The second component is
     * string-value and lands in result._string_value. The identification handling and the reuse of
     * existing objects are the same.
     */
    public static UnrestrCharacterString decodeUCS(PerCoder coder, InputBitStream src, UnrestrCharacterString result, EmbeddedPDV.Identification identification, boolean trace) throws DecoderException {
        if (trace) {
            coder.trace(new PerTraceCollection(false, false));
            coder.trace(new PerTraceComponents(identification != null ? 1 : 2));
        }
        try {
            if (identification == null) {
                if (result._identification == null) result._identification = new EmbeddedPDV.Identification();
                if(trace) coder.trace(new PerTraceField("identification", null, "CHOICE"));
                decodeIdentification(coder, src, result._identification, trace);
                if(trace) coder.trace(new PerTraceEndItem());
            }
            else {
                result._identification = identification;
            }
        }
        catch (Exception e) {
            DecoderException de = DecoderException.wrapException(e);
            de.appendFieldContext("identification", "CHOICE");
            throw de;
        }

        try {
            if(trace) {
                coder.trace(new PerTraceField("string-value", null, "OCTET STRING"));
                coder.trace(new PerTracePrimitive(false, false));
            }
            byte[] newValue = PerOctets.decode(coder, src, -1, trace);
            if(trace) coder.trace(new PerTraceEndItem());
            if (result._string_value != null)
                result._string_value.setValue(newValue);
            else
                result._string_value = new OctetString(newValue);
        }
        catch (Exception e) {
            DecoderException de = DecoderException.wrapException(e);
            de.appendFieldContext("string-value", "OCTET STRING");
            throw de;
        }

        return result;
    }

    /**
     * Writes the identification CHOICE as a constrained index followed by the chosen alternative,
     * and returns the bits written. The alternative comes from getChosenFlag, which must be 1 to
     * 6, or the method throws before writing anything. Object identifiers go out as octets via
     * PerOctets, integers as unconstrained whole numbers, and the fixed NULL alternative adds no
     * bits. IOException is declared because the index write sits outside every try block.
     */
    public static int encodeIdentification(PerCoder coder, EmbeddedPDV.Identification identification, OutputBitStream dest, boolean trace) throws EncoderException, IOException
    {
        int alt = 0;
        int bits = 0;

        alt = identification.getChosenFlag();
        // Checking before the write means an invalid flag leaves nothing in dest.
        if( (alt < 1) || (alt > 6))
            throw new EncoderException(ExceptionDescriptor._bad_choice, null, alt);

        // The 1-based flag becomes a 0-based index in 0..5; for example, context-negotiation, flag
        // 4, is written as 3. A range of six values takes a three-bit field under PER's
        // constrained whole number rules.
        bits += coder.encodeConstrainedWholeNumber(alt - 1, 0L, 5L, dest);

        // The choice record carries the 1-based flag, and decodeIdentification traces the same
        // flag, so both sides show the same alternative number.
        if(trace) coder.trace(new PerTraceChoice(alt, false, false, true));
        // No default branch is needed, because the range check above leaves only flags 1 to 6.
        switch (alt) {
        case 1:
            if(trace) coder.trace(new PerTraceField("syntaxes", null, "SEQUENCE"));
            try {
                // getChosenValue returns the alternative as a general object, and the cast must
                // match the flag. The flag and the stored value on the Identification therefore
                // have to agree.
                EmbeddedPDV.Identification.Syntaxes syntaxes = (EmbeddedPDV.Identification.Syntaxes) identification.getChosenValue();
                if(trace) {
                    coder.trace(new PerTraceCollection(false, false));
                    coder.trace(new PerTraceComponents(2));
                    coder.trace(new PerTraceField("abstract", null, "OBJECT IDENTIFIER"));
                }
                try {
                    byte[] val = syntaxes._abstract.byteArrayValue();
                    // The three-argument PerOctets.encode does no tracing. The field is traced
                    // here instead, so the contents can be formatted by Debug.debugObjid with the
                    // coder's trace limit. The bit length in the primitive record is the octet
                    // count times eight, so a 6-byte identifier is traced as 48 bits.
                    bits += PerOctets.encode(coder, val, dest);
                    if(trace) {
                        coder.trace(new PerTracePrimitive
                            ((val == null) ? 0L : val.length * 8, 0, false, false, true));
                        coder.trace(new PerTraceContents(Debug.debugObjid(val, false, coder.traceLimit())));
                        coder.trace(new PerTraceEndItem());
                    }
                }
                catch (Exception e) {
                    // This inner catch tags a failure with abstract. The outer catch then adds
                    // syntaxes, so the context reads from the innermost field outward.
                    EncoderException ee = EncoderException.wrapException(e);
                    ee.appendFieldContext("abstract", "OBJECT IDENTIFIER");
                    throw ee;
                }
                if(trace) coder.trace(new PerTraceField("transfer", null, "OBJECT IDENTIFIER"));
                try {
                    byte[] val = syntaxes._transfer.byteArrayValue();
                    bits += PerOctets.encode(coder, val, dest);
                    if(trace) {
                        coder.trace(new PerTracePrimitive
                            ((val == null) ? 0L : val.length * 8, 0, false, false, true));
                        coder.trace(new PerTraceContents(Debug.debugObjid(val, false, coder.traceLimit())));
                        coder.trace(new PerTraceEndItem());
                    }
                }
                catch (Exception e) {
                    EncoderException ee = EncoderException.wrapException(e);
                    ee.appendFieldContext("transfer", "OBJECT IDENTIFIER");
                    throw ee;
                }
            }
            catch (EncoderException ee) {
                // Only EncoderException is caught here, because the inner catches have already
                // turned any failure while writing either identifier into one.
                ee.appendFieldContext("syntaxes", "SEQUENCE");
                throw ee;
            }
            // This end item closes the syntaxes field opened before the try, after both inner
            // items have closed their own.
            if(trace) coder.trace(new PerTraceEndItem());
            break;
        case 2:
            if(trace) coder.trace(new PerTraceField("syntax", null, "OBJECT IDENTIFIER"));
            try {
                // A single object identifier, written and traced the same way as each member of
                // syntaxes.
                ObjectIdentifier oid = (ObjectIdentifier)identification.getChosenValue();
                byte[] val = oid.byteArrayValue();
                bits += PerOctets.encode(coder, val, dest);
                if(trace) {
                    coder.trace(new PerTracePrimitive
                        ((val == null) ? 0L : val.length * 8, 0, false, false, true));
                    coder.trace(new PerTraceContents(Debug.debugObjid(val, false, coder.traceLimit())));
                    coder.trace(new PerTraceEndItem());
                }
            }
            catch (Exception e) {
                EncoderException ee = EncoderException.wrapException(e);
                ee.appendFieldContext("syntax", "OBJECT IDENTIFIER");
                throw ee;
            }
            break;
        case 3:
            if(trace) coder.trace(new PerTraceField("presentation-context-id", null, "INTEGER"));
            try {
                INTEGER val = (INTEGER)identification.getChosenValue();
                // The INTEGER's long value is written as an unconstrained whole number. The width
                // and whether a length was encoded are asked of the coder after the write, for the
                // trace record.
                bits += coder.encodeUnconstrainedWholeNumber(val.longValue(), dest);
                if(trace) {
                    coder.trace(new PerTracePrimitive
                            (coder.numberWidth(), 0, false, false, coder.numberLengthEncoded()));
                    coder.trace(new PerTraceContents(val.longValue()));
                    coder.trace(new PerTraceEndItem());
                }
            }
            catch (Exception e) {
                EncoderException ee = EncoderException.wrapException(e);
                ee.appendFieldContext("presentation-context-id", "INTEGER");
                throw ee;
            }
            break;
        case 4:
            if(trace) coder.trace(new PerTraceField("context-negotiation", null, "SEQUENCE"));
            try {
                EmbeddedPDV.Identification.Context_negotiation context_negotiation = (EmbeddedPDV.Identification.Context_negotiation) identification.getChosenValue();
                if(trace) {
                    coder.trace(new PerTraceCollection(false, false));
                    coder.trace(new PerTraceComponents(2));
                    coder.trace(new PerTraceField("presentation-context-id", null, "INTEGER"));
                }
                try {
                    // Uses the same integer encoding as alternative 3, followed by the
                    // transfer-syntax identifier. decodeIdentification reads the two back in this
                    // same fixed order.
                    bits += coder.encodeUnconstrainedWholeNumber (context_negotiation._presentation_context_id.longValue(), dest);
                    if(trace) {
                        coder.trace(new PerTracePrimitive
                                (coder.numberWidth(), 0, false, false, coder.numberLengthEncoded()));
                        coder.trace(new PerTraceContents(context_negotiation._presentation_context_id.longValue()));
                        coder.trace(new PerTraceEndItem());
                    }
                }
                catch (Exception e) {
                    EncoderException ee = EncoderException.wrapException(e);
                    ee.appendFieldContext("presentation-context-id", "INTEGER");
                    throw ee;
                }
                if(trace) coder.trace(new PerTraceField("transfer-syntax", null, "OBJECT IDENTIFIER"));
                try {
                    byte[] val = context_negotiation._transfer_syntax.byteArrayValue();
                    bits += PerOctets.encode(coder, val, dest);
                    if(trace) {
                        coder.trace(new PerTracePrimitive
                            ((val == null) ? 0L : val.length * 8, 0, false, false, true));
                        coder.trace(new PerTraceContents(Debug.debugObjid(val, false, coder.traceLimit())));
                        coder.trace(new PerTraceEndItem());
                    }
                }
                catch (Exception e) {
                    EncoderException ee = EncoderException.wrapException(e);
                    ee.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
                    throw ee;
                }
            }
            catch (EncoderException ee) {
                ee.appendFieldContext("context-negotiation", "SEQUENCE");
                throw ee;
            }
            if(trace) coder.trace(new PerTraceEndItem());
            break;
        case 5:
            if(trace) coder.trace(new PerTraceField("transfer-syntax", null, "OBJECT IDENTIFIER"));
            try {
                // Same layout as the syntax alternative; only the index and the trace name differ.
                ObjectIdentifier oid = (ObjectIdentifier)identification.getChosenValue();
                byte[] val = oid.byteArrayValue();
                bits += PerOctets.encode(coder, val, dest);
                if(trace) {
                    coder.trace(new PerTracePrimitive
                        ((val == null) ? 0L : val.length * 8, 0, false, false, true));
                    coder.trace(new PerTraceContents(Debug.debugObjid(val, false, coder.traceLimit())));
                    coder.trace(new PerTraceEndItem());
                }
            }
            catch (Exception e) {
                EncoderException ee = EncoderException.wrapException(e);
                ee.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
                throw ee;
            }
            break;
        case 6:
            if(trace) {
                // fixed is a NULL, so nothing is written after the index and bits keeps the count
                // from the index write. Only trace records are produced.
                coder.trace(new PerTraceField("fixed", null, "NULL"));
                coder.trace(new PerTracePrimitive(0L, 0, false, false, false));
                coder.trace(new PerTraceContents("NULL"));
                coder.trace(new PerTraceEndItem());
            }
            break;
        }

        return bits;
    }
    /**
     * Reads an identification CHOICE written by encodeIdentification, sets the chosen alternative
     * on result, and returns result. The index is read as a constrained whole number in 0..5 and
     * turned into the 1-based flag used by the switch. Each alternative's value is fully decoded
     * before its setter is called, so a failure partway through never reaches the setter.
     */
    public static EmbeddedPDV.Identification decodeIdentification(PerCoder coder, InputBitStream src, EmbeddedPDV.Identification result, boolean trace) throws DecoderException, IOException {
        // These bounds must match the encoder's 0..5 index range, or the two sides will disagree
        // on the width of the index field.
        int chosen = (int) coder.decodeConstrainedWholeNumber(src, 0L, 5L);

        // The choice is traced as the 1-based chosen flag, as the encoder traces it, before the
        // range check, so an out-of-range index still shows up in the trace.
        if(trace) coder.trace(new PerTraceChoice(chosen + 1, false, false, true));
        // Rejects any index outside 0..5 that the coder returns. The exception reports the 1-based
        // flag, so an index of 6 is reported as 7, the numbering encodeIdentification uses.
        if (chosen < 0 || chosen > 5)
            throw new DecoderException(ExceptionDescriptor._bad_choice, null, chosen + 1);

        // Adding 1 makes the case labels match encodeIdentification's flags; for example, index 3
        // selects case 4, context-negotiation.
        switch (chosen + 1) {
        case 1:
            if(trace) coder.trace(new PerTraceField("syntaxes", null, "SEQUENCE"));
            try {
                // A fresh Syntaxes object is filled here and set on result only after both
                // identifiers have been read.
                EmbeddedPDV.Identification.Syntaxes syntaxes = new EmbeddedPDV.Identification.Syntaxes();
                if(trace) {
                    coder.trace(new PerTraceCollection(false, false));
                    coder.trace(new PerTraceComponents(2));
                    coder.trace(new PerTraceField("abstract", null, "OBJECT IDENTIFIER"));
                }
                try {
                    // The three-argument PerOctets.decode does no tracing, so the bytes are read
                    // back from the new ObjectIdentifier for the trace record. Its bit length is
                    // eight times the octet count.
                    syntaxes._abstract = new ObjectIdentifier(PerOctets.decode(coder, src, -1));
                    if(trace) {
                        byte[] val = syntaxes._abstract.byteArrayValue();
                        coder.trace(new PerTracePrimitive
                            ((val == null) ? 0L : val.length * 8, 0, false, false, true));
                        coder.trace(new PerTraceContents(Debug.debugObjid(val, false, coder.traceLimit())));
                        coder.trace(new PerTraceEndItem());
                    }
                }
                catch (Exception e) {
                    DecoderException de = DecoderException.wrapException(e);
                    de.appendFieldContext("abstract", "OBJECT IDENTIFIER");
                    throw de;
                }
                if(trace) coder.trace(new PerTraceField("transfer", null, "OBJECT IDENTIFIER"));
                try {
                    syntaxes._transfer = new ObjectIdentifier(PerOctets.decode(coder, src, -1));
                    if(trace) {
                        byte[] val = syntaxes._transfer.byteArrayValue();
                        coder.trace(new PerTracePrimitive
                            ((val == null) ? 0L : val.length * 8, 0, false, false, true));
                        coder.trace(new PerTraceContents(Debug.debugObjid(val, false, coder.traceLimit())));
                        coder.trace(new PerTraceEndItem());
                    }
                }
                catch (Exception e) {
                    DecoderException de = DecoderException.wrapException(e);
                    de.appendFieldContext("transfer", "OBJECT IDENTIFIER");
                    throw de;
                }
                result.setSyntaxes(syntaxes);
            }
            catch (DecoderException de) {
                // The inner catches have already turned any failure into a DecoderException tagged
                // abstract or transfer. This catch adds syntaxes as the next level out.
                de.appendFieldContext("syntaxes", "SEQUENCE");
                throw de;
            }
            if(trace) coder.trace(new PerTraceEndItem());
            break;
        case 2:
            if(trace) coder.trace(new PerTraceField("syntax", null, "OBJECT IDENTIFIER"));
            try {
                ObjectIdentifier val = new ObjectIdentifier(PerOctets.decode(coder, src, -1));
                if(trace) {
                    byte[] value = val.byteArrayValue();
                    coder.trace(new PerTracePrimitive
                        ((value == null) ? 0L : value.length * 8, 0, false, false, true));
                    coder.trace(new PerTraceContents(Debug.debugObjid(value, false, coder.traceLimit())));
                    coder.trace(new PerTraceEndItem());
                }
                // The alternative is set only after decoding and tracing succeed. A failure leaves
                // this setter uncalled.
                result.setSyntax(val);
            }
            catch (Exception e) {
                DecoderException de = DecoderException.wrapException(e);
                de.appendFieldContext("syntax", "OBJECT IDENTIFIER");
                throw de;
            }
            break;
        case 3:
            if(trace) coder.trace(new PerTraceField("presentation-context-id", null, "INTEGER"));
            try {
                // Read as an unconstrained whole number into a long. The trace width comes from
                // the coder after the read, as on the encode side.
                long val = coder.decodeUnconstrainedWholeNumber(src);
                if(trace) {
                    coder.trace(new PerTracePrimitive
                        (coder.numberWidth(), 0, false, false, coder.numberLengthEncoded()));
                    coder.trace(new PerTraceContents(val));
                    coder.trace(new PerTraceEndItem());
                }
                result.setPresentation_context_id(val);
            }
            catch (Exception e) {
                DecoderException de = DecoderException.wrapException(e);
                de.appendFieldContext("presentation-context-id", "INTEGER");
                throw de;
            }
            break;
        case 4:
            if(trace) coder.trace(new PerTraceField("context-negotiation", null, "SEQUENCE"));
            try {
                EmbeddedPDV.Identification.Context_negotiation context_negotiation = new EmbeddedPDV.Identification.Context_negotiation();
                if(trace) {
                    coder.trace(new PerTraceCollection(false, false));
                    coder.trace(new PerTraceComponents(2));
                    coder.trace(new PerTraceField("presentation-context-id", null, "INTEGER"));
                }
                try {
                    // The member is wrapped in a new INTEGER. Alternative 3, by contrast, passes
                    // the long straight to its setter.
                    context_negotiation._presentation_context_id = new INTEGER(coder.decodeUnconstrainedWholeNumber(src));
                    if(trace) {
                        coder.trace(new PerTracePrimitive
                            (coder.numberWidth(), 0, false, false, coder.numberLengthEncoded()));
                        coder.trace(new PerTraceContents(context_negotiation._presentation_context_id.longValue()));
                        coder.trace(new PerTraceEndItem());
                    }
                }
                catch (Exception e) {
                    DecoderException de = DecoderException.wrapException(e);
                    de.appendFieldContext("presentation-context-id", "INTEGER");
                    throw de;
                }
                if(trace) coder.trace(new PerTraceField("transfer-syntax", null, "OBJECT IDENTIFIER"));
                try {
                    context_negotiation._transfer_syntax = new ObjectIdentifier(PerOctets.decode(coder, src, -1));
                    if(trace) {
                        byte[] val = context_negotiation._transfer_syntax.byteArrayValue();
                        coder.trace(new PerTracePrimitive
                            ((val == null) ? 0L : val.length * 8, 0, false, false, true));
                        coder.trace(new PerTraceContents(Debug.debugObjid(val, false, coder.traceLimit())));
                        coder.trace(new PerTraceEndItem());
                    }
                }
                catch (Exception e) {
                    DecoderException de = DecoderException.wrapException(e);
                    de.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
                    throw de;
                }
                // Set only after both members have been read, in the order encodeIdentification
                // writes them.
                result.setContext_negotiation(context_negotiation);
            }
            catch (DecoderException de) {
                de.appendFieldContext("context-negotiation", "SEQUENCE");
                throw de;
            }
            if(trace) coder.trace(new PerTraceEndItem());
            break;
        case 5:
            if(trace) coder.trace(new PerTraceField("transfer-syntax", null, "OBJECT IDENTIFIER"));
            try {
                // Decoded and traced the same way as the syntax alternative; only the setter
                // differs.
                ObjectIdentifier val = new ObjectIdentifier(PerOctets.decode(coder, src, -1));
                if(trace) {
                    byte[] value = val.byteArrayValue();
                    coder.trace(new PerTracePrimitive
                        ((value == null) ? 0L : value.length * 8, 0, false, false, true));
                    coder.trace(new PerTraceContents(Debug.debugObjid(value, false, coder.traceLimit())));
                    coder.trace(new PerTraceEndItem());
                }
                result.setTransfer_syntax(val);
            }
            catch (Exception e) {
                DecoderException de = DecoderException.wrapException(e);
                de.appendFieldContext("transfer-syntax", "OBJECT IDENTIFIER");
                throw de;
            }
            break;
        case 6:
            if(trace) {
                coder.trace(new PerTraceField("fixed", null, "NULL"));
                coder.trace(new PerTracePrimitive(0L, 0, false, false, false));
                coder.trace(new PerTraceContents("NULL"));
                coder.trace(new PerTraceEndItem());
            }
            // Nothing is read for fixed, and the alternative is set to the shared Null.VALUE
            // instance.
            result.setFixed(Null.VALUE);
            break;
        }

        // The object passed in is returned, now holding the decoded alternative.
        return result;

    }
}

/*
 * Turns BER encoder and decoder events into trace records: each public trace method first asks the
 * coder whether tracing is enabled and, only then, builds a BerTrace event (type begin and end,
 * field, element, tag and length, contents, exception, end-of-contents) and hands it to
 * coder.trace. Many value kinds are rendered to text by the shared Debug helpers, with the coder's
 * trace limit passed in so long values are shortened. The debugHuge methods never read their
 * source and trace a fixed "<ValueInFile>" marker instead. configureSubtracer links a contained
 * value's coder to this coder's tracer and returns the writer that traceBeginContaining takes.
 */
package com.obvivia.coders.ber;

import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.AbstractObjectIdentifier;
import com.obvivia.asn1.AbstractReal;
import com.obvivia.asn1.AbstractString;
import com.obvivia.asn1.AbstractString16;
import com.obvivia.asn1.AbstractString32;
import com.obvivia.asn1.AbstractTime;
import com.obvivia.asn1.BOOLEAN;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.DecimalReal;
import com.obvivia.asn1.HugeInteger;
import com.obvivia.asn1.MixedReal;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.Real;
import com.obvivia.coders.Coder;
import com.obvivia.coders.Debug;
import com.obvivia.coders.Tracer;
import com.obvivia.util.BadTimeValueException;

import java.io.StringWriter;

/**
 * All members are static and no state is kept here, so the coder passed in supplies the tracing
 * switch, the trace limit and the place events go.
 */
public class BerDebug
{
    
    public static void traceEOC(BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceEOC());
        }
    }
    
    public static void traceBeginType(String type, String name, int
        numTags, boolean tagless, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceBeginType(type, name, numTags, tagless));
        }
    }
    
    public static void traceEndType(BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceEndType());
        }
    }
    
    public static void traceBeginContaining(StringWriter vstream, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceBeginContaining(vstream));
        }
    }
    
    public static void traceEndContaining(Coder contained, boolean isopentype,
        BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceEndContaining(contained, isopentype));
        }
    }
    
    public static void traceException(Exception e, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceException(e));
        }
    }
    
    public static void traceField(String name, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceField(name));
        }
    }

    public static void traceElement(int index, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceElement(index));
        }
    }
    
    /**
     * Returns len unchanged, so a call can wrap a decoded length and still yield it whether or not
     * tracing is on.
     */
    public static int traceTagLength(int tag, int firstOctet, int len,  
        BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            // The encoding counts as constructed if bit 0x20 is set in the first octet read, or in
            // the octet reached by shifting tag right by BerCoder's first-octet offset; a first
            // octet of 0x30 gives 0x30 & 0x20 = 0x20, so cons is true.
            boolean cons = (((firstOctet & 0x20) != 0) ||
                ((((tag >> BerCoder.getTagFirstOctetBitOffset(tag)) & 0x20) != 0)));
            coder.trace(new BerTraceTagLength(tag, cons, len));
        }
        return len;
    }

    public static void traceContents(long val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceContents(val));
        }
    }

    public static void traceContents(String val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceContents(val));
        }
    }

    public static void traceContents(BOOLEAN val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            // BOOLEAN values appear as the words TRUE or FALSE rather than as their octet.
            coder.trace(new BerTraceContents(val.booleanValue() ? "TRUE" : "FALSE"));
        }
    }
    
    public static void traceContents(AbstractString val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            // Traced through its Java string, so Debug.debugChars applies the trace limit to it
            // like any 8-bit string.
            debugString(val.stringValue(), coder);
        }
    }

    // For 16-bit char strings.
    public static void traceContents(AbstractString16 val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            debugString(val.stringValue(), coder);
        }
    }

    // For 32-bit char strings.
    public static void traceContents(AbstractString32 val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            // The code-point array is fetched twice, once for the data and once for its length,
            // and traced in full from index 0.
            debugWideChars(val.intArrayValue(), 0, val.intArrayValue().length, coder);
        }
    }
    
    // For ISO8601 DATE and TIME
    public static void traceContents(AbstractISO8601Time val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            try
            {
                // A time that cannot be formatted becomes an exception trace event, so
                // BadTimeValueException never reaches the caller of a trace method.
                debugString(val.toFormattedString(true), coder);
            }
            catch (BadTimeValueException ex)
            {
                traceException(ex, coder);
            }
        }
    }

    // For AbstractTime
    public static void traceContents(AbstractTime time, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            try
            {
                debugString(time.formatTime(), coder);
            }
            catch (BadTimeValueException ex)
            {
                traceException(ex, coder);
            }
        }
    }
    
    public static void traceContents(BitString val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            // The array length is passed as the octet capacity; a 3-octet array holding a 20-bit
            // value traces 20 bits with a capacity of 24.
            debugBits(val.byteArrayValue(), 0, val.getSize(), val.byteArrayValue().length,
                coder);
        }
    }
    
    public static void traceContents(OctetString val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            debugOctets(val.byteArrayValue(), coder);
        }
    }

    public static void traceContents(byte[] bytes, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            debugOctets(bytes, coder);
        }
    }
    
    public static void traceContents(AbstractObjectIdentifier val, boolean relObid, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            debugObjid(val.byteArrayValue(), relObid, coder);
        }
    }
    
    public static void traceContents(HugeInteger val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            // BigInteger.toByteArray gives the minimal big-endian two's-complement form, so 255 is
            // traced as the two octets 00 FF.
            debugOctets(val.bigIntegerValue().toByteArray(), coder);
        }
    }
    
    public static void traceContents(Real val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceContents(Debug.debugReal(val)));
        }
    }
    
    public static void traceContents(DecimalReal val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            coder.trace(new BerTraceContents(Debug.debugDecimalReal(val)));
        }
    }
    
    public static void traceContents(MixedReal val, BerCoder coder)
    {
        if (coder.tracingEnabled())
        {
            AbstractReal value = val.getValue();
            // A MixedReal with no value traces nothing; a Real uses the binary real formatter and
            // any other value is cast to DecimalReal.
            if (value != null)
            {
                if (value instanceof Real)
                {
                    coder.trace(new BerTraceContents(Debug.debugReal((Real)value)));
                }
                else
                {
                    coder.trace(new BerTraceContents(Debug.debugDecimalReal((DecimalReal)value)));
                }
            }
        }
    }
    
    // For 8-bit char strings.
    static void debugString(String s, BerCoder coder)
    {
        int limit = coder.getTraceLimit();
        coder.trace(new BerTraceContents(Debug.debugChars(s, 0, s.length(), limit)));
    }
    
    static void debugHugeString(Object stream, BerCoder coder)
    {
        coder.trace(new BerTraceContents("<ValueInFile>"));
    }

    public static void debugString(byte[] b, BerCoder coder)
    {
        // A null array maps to length 0, so the overload below never indexes it.
        debugString(b, 0, (b == null) ? 0 : b.length, coder);
    }

    // For 8-bit char strings.
    public static void debugString(byte[] bytes, int offset, int length,
        BerCoder coder)
    {
        int limit = coder.getTraceLimit();
        boolean elide = false;
        // Only a positive limit truncates, and it allows twice the limit in bytes: with limit 10
        // and 25 bytes, 20 are shown and elide is set; a limit of zero or below shows everything.
        if ((limit > 0) && (length > (2 * limit)))
        {
            elide = true;
            length = 2 * limit;
        }
        // Capacity is two quotes plus one char per byte, plus three for the ellipsis when
        // truncated.
        int bufferLength = 2 + length;
        if (elide)
        {
            bufferLength += 3;
        }
        StringBuilder sb = new StringBuilder(bufferLength);
        sb.append('"');
        for (int i = offset; i < offset + length; i++)
        {
            // Masking with 255 maps each byte to the char of the same unsigned value, so 0xE9
            // becomes U+00E9 instead of a negative number.
            sb.append((char)(bytes[i] & 255));
        }
        if (elide)
        {
            sb.append("...");
        }
        sb.append('"');
        coder.trace(new BerTraceContents(sb.toString()));
    }
    
    private static void debugOctets(byte[] data, BerCoder coder)
    {
        int limit = coder.getTraceLimit();
        // data.length is read directly, so callers must pass a non-null array here, unlike the
        // String overload below.
        coder.trace(new BerTraceContents(Debug.debugOctets(data, 0, data.length, limit)));
    }
    
    static void debugHugeOctets(Object source, int offset, int length, BerCoder coder)
    {
        coder.trace(new BerTraceContents("<ValueInFile>"));
    }
    
    static void debugOctets(String data, BerCoder coder)
    {
        int limit = coder.getTraceLimit();
        // A null string is traced with length 0.
        int length = (data == null) ? 0 : data.length();
        coder.trace(new BerTraceContents(Debug.debugOctets(data, 0, length, limit)));
    }
    
    public static void debugBits(byte[] data, int skip, int length, 
        int maxsize, BerCoder coder)
    {
        int limit = coder.getTraceLimit();
        // maxsize counts octets, so it is multiplied by 8 to give Debug.debugBits its capacity in
        // bits.
        coder.trace(new BerTraceContents(Debug.debugBits(data, skip, length, 8*maxsize, limit, true)));
    }
    
    public static void debugHugeBits(Object source, int skip, int length, int maxsize, 
        BerCoder coder)
    {
        coder.trace(new BerTraceContents("<ValueInFile>"));
    }

    static void debugObjid(byte[] oid, boolean relOid, BerCoder coder)
    {
        // The relOid flag and the trace limit go unchanged to Debug.debugObjid along with the
        // encoded bytes.
        coder.trace(new BerTraceContents(Debug.debugObjid(oid, relOid, coder.getTraceLimit())));
    }
    
    // For 16-bit and 32-bit char strings.
    public static void debugWideChars(String s, int length, int bytelen, BerCoder coder)
    {
        int limit = coder.getTraceLimit();
        coder.trace(new BerTraceContents(Debug.debugWideChars(s, length, bytelen, limit)));
    }
    
    // For 16-bit strings.
    public static void debugWideChars(byte[] bytes, int offset, int bytelen,
        BerCoder coder)
    {
        int limit = coder.getTraceLimit();
        // Each character takes two bytes, so an odd trailing byte is dropped; with limit 5 and
        // bytelen 40, the 20 characters are cut to 6 and only 12 bytes reach the converter.
        int length = bytelen / 2;
        if ((limit > 0) && (length > limit))
        {
            // Make sure the string converter truncates the string.
            length = limit + 1;
        }
        // The converter is sized in characters, matching the possibly cut length.
        String16Converter conv = new String16Converter(length);
        try
        {
            // Any conversion failure is swallowed so tracing never stops the coder; whatever the
            // converter holds is still traced.
            conv.write(bytes, offset, length * 2);
        }
        catch (Exception ex)
        {
        }
        coder.trace(new BerTraceContents(Debug.debugWideChars(conv.toString(), 0, length, limit)));
    }
    
     // For 32-bit strings.
     public static void debug4ByteChars(byte[] bytes, int offset, int bytelen,
        BerCoder coder)
    {
        int limit = coder.getTraceLimit();
        // Same scheme with four bytes per character: bytelen 30 gives 7 characters and the two
        // leftover bytes are ignored.
        int length = bytelen / 4;
        if ((limit > 0) && (length > limit))
        {
            // Make sure the string converter truncates the string.
            length = limit + 1;
        }
        String32Converter conv = new String32Converter(length);
        try
        {
            conv.write(bytes, offset, length * 4);
        }
        catch (Exception ex)
        {
        }
        coder.trace(new BerTraceContents(Debug.debugWideChars(conv.toIntArray(), 0, length, limit)));
    }
    
    // For 16-bit and 32-bit char strings.
    static void debugHugeWideChars(Object stream, int length, int bytelen, 
        BerCoder coder)
    {
        coder.trace(new BerTraceContents("<ValueInFile>"));
    }
    
    public static void debugWideChars(int[] data, int offset, int length, 
        BerCoder coder)
    {
        int limit = coder.getTraceLimit();
        coder.trace(new BerTraceContents(Debug.debugWideChars(data, offset, length, limit)));
    }

    public static StringWriter configureSubtracer(Coder contained, boolean configure,
        BerCoder coder)
    {
        StringWriter vstream = null;
        if (coder.tracingEnabled())
        {
            // The cast requires that a BER coder carries a BerTracer whenever tracing is enabled.
            BerTracer tracer = (BerTracer)coder.getTracer();
            Tracer subtracer = contained.getTracer();
            // The parent tracer configures the contained coder's tracer as its child, with the
            // configure flag passed through, and supplies the writer returned to the caller.
            vstream = tracer.configureChildTracer(subtracer, configure);
            // The configured subtracer is set back on the contained coder so its own events go
            // through it.
            contained.setTracer(subtracer);
        }
        // Null when tracing is off.
        return vstream;
    }
}

/*
 * Writes decimal-format REAL values as JSON and reads them back through the inherited decodeReal
 * with base 10. Infinities, NaN and negative zero become an object with a "specialValue" key.
 * Every other value is written from the value's own decimal text, either as a bare number or
 * inside an object chosen by the low two format bits.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractReal;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.RealInfo;
import com.obvivia.metadata.TypeInfo;

import java.io.IOException;

/// \cond
/**
 * Class used by JSON runtime code for decimal REAL values.
 * <p/>
 * User code should NOT use it.
 */
public class JsonDecimalReal extends JsonReal
{
    protected JsonDecimalReal() {}

    /**
     * Shared instance; the class has no instance fields.
     */
    static JsonDecimalReal c_primitive = new JsonDecimalReal();
    
    /**
     * Encode a real type.
     */
    @Override
    protected void encode(
        JsonCoder coder,
        AbstractData data,
        TypeInfo typeInfo,
        JsonWriter writer) throws EncoderException, IOException
    {
        int format = ((RealInfo)typeInfo).getFormat();
        
        AbstractReal realData = (AbstractReal)data;
        
        String specialValue = null;
                
        // These checks use the AbstractReal predicates, not a double conversion. The first one
        // that matches picks the special string.
        if (realData.isPositiveInfinity()) {
            specialValue = "INF";        
        }        
        else if (realData.isNegativeInfinity()) {
            specialValue = "-INF";            
        }
        else if (realData.isNaN()) {
            specialValue = "NaN";
        }
        else if (realData.isNegativeZero()) {
            specialValue = "-0";
        }
                
        if (specialValue != null) {
            
            if (coder.tracingEnabled()) {
                coder.trace(new JsonTraceContentInfo("object, specialValue"));
                coder.trace(new JsonTraceContents(specialValue));
            }
            
            writer.beginObject();
            writer.encodeKey("specialValue");
            writer.writeString(specialValue);
            writer.endObject();
                    
            return;
        }
        
        // The decimal text from the data is written verbatim as the JSON number, so its form
        // decides what the output looks like.
        String decimalValue = realData.decimalValue();
        
        // Formats 0 and 1 give an object with a "value" key, and only format 0 adds base 10.
        // Formats 2 and 3 give a bare number, e.g. format 2 writes just the decimal text.
        boolean explicitObject = (format & 0x03) < 2;
        
        if (explicitObject) {
            
            writer.beginObject();
            
            if (format == 0) {            
                writer.encodeKey("base");
                writer.write("10");
                writer.writeSeparator();
            }
            
            writer.encodeKey("value");            
        }
        
        if (coder.tracingEnabled()) {
            // The trace shows base 2 for formats 1 and 2 and base 10 otherwise. It marks the base
            // "(not encoded)" whenever the format is nonzero.
            int debugBase = (format != 0) && (format <= 2) ? 2 : 10;
            coder.trace(new JsonTraceContentInfo(String.format("%s, base = %d%s", explicitObject ? "object" : "number", debugBase, format != 0 ? " (not encoded)" : "")));
            coder.trace(new JsonTraceContents(decimalValue));
        }
        
        writer.write(decimalValue);
        
        if (explicitObject) {
            writer.endObject();
        }
    }
    
    /**
     * Decode a real type.
     */
    @Override
    protected AbstractData decode(
        JsonCoder coder,
        AbstractData data,
        TypeInfo typeInfo,
        JsonReader reader) throws DecoderException, IOException
    {
        // Decoding is delegated to the inherited decodeReal with base 10, matching the base
        // written for format 0.
        return decodeReal(coder, data, typeInfo, reader, 10);
    }
}
/// \endcond

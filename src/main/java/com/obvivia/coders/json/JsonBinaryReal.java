/*
 * Writes binary-format REAL values as JSON and reads them back through the inherited decodeReal
 * helper with base 2. Encoding first turns NaN, negative zero and the two infinities into an
 * object with a "specialValue" key. Every other value is written from Double.toString, either as a
 * bare number or inside an object, depending on the low two bits of the type's format.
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
 * Class used by JSON runtime code for binary REAL values.
 * <p/>
 * User code should NOT use it.
 */
public class JsonBinaryReal extends JsonReal
{
    /**
     * Instances come from the static c_primitive below; the class has no instance fields, so one
     * instance can serve every call.
     */
    protected JsonBinaryReal() {}

    static JsonBinaryReal c_primitive = new JsonBinaryReal();
    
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
        double realValue = ((AbstractReal)data).doubleValue();
        int format = ((RealInfo)typeInfo).getFormat();
        
        String specialValue = null;
        
        if (Double.isNaN(realValue)) {
            specialValue = "NaN";
        }
        else if (Double.doubleToLongBits(realValue) == Double.doubleToLongBits(-0.0)) {
            specialValue = "-0";
        }
        else if(realValue == Double.POSITIVE_INFINITY) {
            specialValue = "INF";
        }
        else if (realValue == Double.NEGATIVE_INFINITY) {
            specialValue = "-INF";           
        }
                
        // Special values always use the object form, whatever the format, and return before the
        // format is looked at.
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
        
        // The low two format bits choose the layout. Format 0 writes an object with base 2 and a
        // "value" key, and format 1 writes an object with only "value". Formats 2 and 3 write a
        // bare number, so 1.5 under format 3 is written just as 1.5.
        boolean explicitObject = (format & 0x03) < 2;
        
        if (explicitObject) {
            writer.beginObject();
            
            if (format == 0) {            
                writer.encodeKey("base");
                writer.write("2");
                writer.writeSeparator();
            }
            
            writer.encodeKey("value");            
        }
        
        // Double.toString uses as many digits as needed to tell the value apart, and an exponent
        // for large or small magnitudes, e.g. 1.0E10; the text goes out unchanged as the JSON
        // number.
        String decimalValue = Double.toString(realValue);
        
        if (coder.tracingEnabled()) {
            // The trace reports base 10 only for formats above 2 and base 2 otherwise. It marks
            // the base "(not encoded)" for any nonzero format, because only format 0 writes the
            // base key.
            int debugBase = (format > 2) ? 10 : 2;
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
        // Decoding is delegated to the inherited decodeReal with base 2, matching the base this
        // encoder writes when the format is 0.
        return decodeReal(coder, data, typeInfo, reader, 2);
    }
}
/// \endcond

package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BOOLEAN;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

/**
 * XerBOOLEAN is the coder for BOOLEAN types.
 */
class XerBOOLEAN extends XerPrimitive 
{
        /**
         * This is the constant instance.  There is never any reason
         * to create additional XerBOOLEAN coders.  This is a stateless
         * object.
         */
        static XerBOOLEAN c_primitive = new XerBOOLEAN();


        /**
         * The no-arg constructor is protected to prevent other classes
         * from creating instances.  Other classes should use the global constant.
         */
        protected XerBOOLEAN()
        {
        }

        /**
         * Decode a boolean value.
         * @param coder is the coder object
         * @param decodee is the <CODE>BOOLEAN</CODE> instance to fill in
         * @param info contains the metadata
         * @param reader is the byte source
         * @return a BOOLEAN value, <CODE>TRUE</CODE> or <CODE>FALSE</CODE>.
         */
        public AbstractData decode(XerCoder coder, 
                                   AbstractData decodee, 
                                   TypeInfo info,
                                   XerReader reader)
                throws DecoderException, java.io.IOException
        {
                BOOLEAN value = (BOOLEAN) decodee;
                // The value is carried as the name of an empty element, so only this tag token is
                // read and there is no text content.
                String token = coder.decodeEmptyElementTag(reader);

                // Is is "true" ?

                boolean bval = false;

                // Matching is exact and case-sensitive. Only "true" or "false" is accepted;
                // anything else, such as "TRUE" or "1", throws.
                if (token.equals("true"))
                        bval = true;
                else if (token.equals("false"))
                        bval = false;
                else 
                        throw new DecoderException(ExceptionDescriptor._xml_invalid_bool, null,
                                                   "got " + coder.formatToken());

                // Return the decoded value

                value.setValue(bval);

                // The trace shows the ASN.1 form TRUE/FALSE, while the XML form is lowercase.
                if (coder.tracingEnabled())
                        coder.trace(new XerTraceContents(value.booleanValue() ?
                                                         "TRUE" : "FALSE"));
                // The same instance passed in is filled and returned.
                return (decodee);
        }

        /**
         * Encode a boolean value.
         * @param coder is the coder object
         * @param encodee is the <CODE>BOOLEAN</CODE> instance
         * @param info contains the metadata
         * @param writer is the byte sink
         */
        public void encode(XerCoder coder, AbstractData encodee,
                           TypeInfo info, XerWriter writer)
                throws EncoderException, java.io.IOException
        {
                BOOLEAN value = (BOOLEAN) encodee;

                if (coder.tracingEnabled())
                        coder.trace(new XerTraceContents(value.booleanValue() ?
                                                         "TRUE" : "FALSE"));

                // Emit the boolean value

                writer.emptyElement(value.booleanValue() ? "true" : "false");
        }

    /**
     * BOOLEAN is XML-VALUE LIST.
     */
    public boolean isXMLValueList()
    {
        // Returning true marks BOOLEAN as written by value name, as the empty elements true and
        // false, rather than as text.
        return true;
    }
}

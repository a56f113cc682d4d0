/*
 * Encodes and decodes character strings held in AbstractString and AbstractString16 values.
 * Decoding reads either one base64 token, whose bytes are turned into a String as UTF-8, or
 * content handed to EXerCoder.decodeString with whitespace options taken from the type's XTags.
 * Encoding writes the string as character data through writeContent. It cuts the text at each
 * control character that has a name in ctlEscapes and writes that character as an empty element of
 * that name. EXerString32 overrides traceContents, writeContent and decode to handle int-array
 * strings.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractString;
import com.obvivia.asn1.AbstractString16;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XNamespace;
import com.obvivia.metadata.XTags;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 * One shared instance is kept in c_primitive and returned by getInstance.
 */
class EXerString
    extends EXerPrimitive
{
    static EXerPrimitive c_primitive = new EXerString();

    /**
     * Indexed by character codes 0 to 31. A non-null entry is the element name written for that
     * character. The null entries at 9, 10 and 13 leave those characters in the ordinary text.
     */
    static final String ctlEscapes[] = {
        "nul", "soh", "stx", "etx", "eot", "enq", "ack", "bel",
        "bs",  null,   null,  "vt",  "ff",  null,  "so",  "si",
        "dle", "dc1", "dc2", "dc3", "dc4", "nak", "syn", "etb",
        "can", "em",  "sub", "esc", "is4", "is3", "is2", "is1"
    };
    static EXerPrimitive getInstance()
    {
        return c_primitive;
    }

    protected boolean isUCS() {
        return true;
    }

    /**
     * Traces the first chars_to_write characters, cut to the coder's trace limit.
     */
    protected void traceContents(EXerCoder xer_coder, AbstractString as, int chars_to_write) {
        int trace_mode = xer_coder.traceLimit();
        xer_coder.trace(new EXerTraceContents(Debug.debugChars(as.stringValue(),
                                                               0,
                                                               chars_to_write,
                                                               trace_mode)));
    }

    protected boolean isUnicode() {
        return true;
    }
    protected AbstractData decode(EXerCoder xer_coder, AbstractData thisVal,
                                  TypeInfo typeInfo, EXerReader in)
        throws DecoderException, java.io.IOException
    {
        AbstractString16 str = (AbstractString16)thisVal;
        try {
            XTags xtags = xer_coder.getXERInstructions(typeInfo);
            int options;
            String val;
            if( xtags != null && xtags.isBase64() ) {
                // In base64 mode the string token is read only for token types 6 and 7. Any other
                // token is pushed back for the caller, and the value becomes the empty string.
                options = 16;
                if( xer_coder.isInList() )
                    options |= 0x80;

                int type = xer_coder.nextToken(in,options);
                if( type == 6 ||
                        type == 7 ) {
                    String base64Str = xer_coder.getStringToken();
                    byte[] bytes = Base64Tools.decode(base64Str.getBytes());
                    // The String constructor replaces malformed UTF-8 sequences instead of
                    // failing.
                    val = new String( bytes, "UTF-8");
                }
                else {
                    xer_coder.pushbackToken();
                    val = "";
                }
            }
            else {
                // Whether the text is read as element content or as an attribute value follows the
                // coder's current decodingAttribute state.
                boolean is_element = !xer_coder.decodingAttribute();
                // Base options are 25. Only one whitespace bit is ever added: 0x20 for replace, or
                // 0x40 for collapse when replace is not set.
                options = 25;

                boolean namespaceAll = xtags != null && xtags.isNamespaceAll();
                if (xtags != null) {
                    if (xtags.isWhitespaceReplace())
                        options |= 0x20;
                    else if (xtags.isWhitespaceCollapse())
                        options |= 0x40;
                }

                val = xer_coder.decodeString(in, is_element,
                                             options,
                                             namespaceAll);
            }

            str.setValue(val);

            if( xer_coder.tracingEnabled() ) {
                int trace_mode = xer_coder.traceLimit();
                xer_coder.trace( new EXerTraceContents( Debug.debugChars( val, 0, val.length(), trace_mode ) ));
            }
            return thisVal;
        }
        catch (Exception e) {
            // Every failure, including base64 and charset errors, is rethrown as a
            // DecoderException.
            throw com.obvivia.coders.DecoderException.wrapException(e);
        }
    }

    protected void encode(EXerCoder xer_coder, AbstractData thisVal,
                          TypeInfo typeInfo,
                          EXerWriter out)
        throws EncoderException
    {
        try {
            AbstractString str = (AbstractString)thisVal;
            int length = str.getSize();
            XTags xer = xer_coder.getXERInstructions(typeInfo);
            // Any-element strings are written whole as a wildcard, with no validation, tracing or
            // escaping.
            if( xer != null && xer.isAnyElement() ) {
                int writeFlags = 1;
                if( !isUCS() )
                    writeFlags |= 0x10000;
                writeContent(out, str, 0, length, length, writeFlags, true);
                return;
            }
            // With whitespace collapse, an invalid string throws before anything is written.
            if( xer != null && xer.isWhitespaceCollapse())
                validateWhitespace( str );

            XNamespace ns = null;
            if( xer != null && xer.isNamespaceAll() )
                ns = XNamespace.cASN1;

            if( xer_coder.tracingEnabled() )
                traceContents(xer_coder, str, length);

            isUnicode();
            boolean base64_string = xer != null && xer.isBase64();

            int writeFlags = 1;

            // Base64 replaces the 1 flag with 4 and turns off the control-character escapes below,
            // so every character goes through the final writeContent.
            if( base64_string ) {
                writeFlags = 4;
            }

            // isUCS and isUnicode return true in this class, so these bits are added only when an
            // override returns false.
            if( !isUCS() )
                writeFlags |= 0x10000;

            if( !isUnicode() )
                writeFlags |= 0x20000;

            int stretch_start = 0;
            for( int i = 0; i < length; i++ ) {
                int c = str.getChar(i);
                String esc = null;

                if( !base64_string && c < 32 ) {
                    if( ctlEscapes[c] != null )
                        esc = ctlEscapes[c];
                }
                if( esc != null ) {
                    writeContent(out,str,stretch_start,i,length,writeFlags, false);
                    stretch_start = i+1;
                    if( c < 32 ) {
                        // ns is the ASN.1 namespace only when namespace-all is set; otherwise it
                        // is null.
                        out.emptyElementCheckNamespace( esc, ns);
                    }
                    else {
                        out.characters( esc, writeFlags );
                    }
                }
            }

            writeContent(out,str,stretch_start,length, length, writeFlags, false);
        } catch( Exception e ) {
            throw EncoderException.wrapException(e);
        }
    }

    /**
     * Accepts only strings with no leading or trailing space and never two spaces in a row, and
     * only the space character is checked. "a b" passes, while " a", "a " and "a  b" each throw.
     * An empty string returns at once.
     */
    protected void validateWhitespace(AbstractString str) throws EncoderException {
        // Validate string
        int left = 0;
        int right = str.getSize();

        if( right <= 0 ) return;

        // Check first and last characters
        int c = str.getChar( left );
        if( c == ' ' )
            throw new EncoderException(ExceptionDescriptor._xml_collapse_ws, null);

        c = str.getChar( right - 1);

        if( c == ' ' )
            throw new EncoderException(ExceptionDescriptor._xml_collapse_ws, null);

        // Check subsequent characters
        int sawWS = 0;
        for( int i = 0; i < right; i++ ) {
            c = str.getChar(i);
            if( c == ' ' ) {
                sawWS++;
                if( sawWS > 1) {
                    throw new EncoderException(ExceptionDescriptor._xml_collapse_ws, null);
                }
            }
            else {
                sawWS = 0;
            }
        }
    }

    protected void writeWildcard(EXerWriter out,  AbstractString str, int options )
        throws IOException, EncoderException, MetadataException
    {
        out.wildcard(str.stringValue(), options);
    }

    /**
     * Writes the characters from left up to right. The empty and whole-string cases avoid a
     * substring call, and isWildcard sends the text to wildcard instead of characters.
     */
    protected void writeContent(EXerWriter out,  AbstractString str,
                                int left, int right, int length, int options,
                                boolean isWildcard)
        throws IOException, EncoderException, MetadataException
    {
        String s = null;
        if( length == 0 )
            s = "";
        else if( left == 0 && right == length ) {
            s = str.stringValue();
        }
        else if( left < right ) {
            s = str.stringValue().substring(left,right);
        }
        if( isWildcard )
            out.wildcard(s, options);
        else
            out.characters(s, options);
    }

}

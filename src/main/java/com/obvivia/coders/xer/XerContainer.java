package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractContainer;
import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ContainerInfo;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;

/**
 * XerContainer is the coder for SEQUENCE {...} or SET {...} containers of ASN.1 types, 
 * e.g., a SEQUENCE of integers, or a SET {...} of OCTET STRINGs.
 */
class XerContainer extends XerPrimitive 
{
        /**
         * This is the constant instance.
         */
        public static XerContainer c_primitive = new XerContainer();

        /**
         * The no-arg constructor is protected to prevent other classes
         * from creating instances.  Other classes should use the global constant.
         */
        protected XerContainer()
        {
        }

        /**
         * Decode an XML collection container.  The container may be empty.
         * @param coder is the coder object, possibly in BASIC encoding mode
         * @param decodee is the <CODE>Container</CODE> instance to fill in
         * @param info contains the metadata
         * @param reader is the input byte source
         * @return a Container instance
         */
        public AbstractData decode(XerCoder coder, AbstractData decodee, 
                                   TypeInfo info, XerReader reader)
                throws DecoderException, java.io.IOException
        {
            try {
                ContainerInfo cInfo = (ContainerInfo) info;

                TypeInfo elemInfo = cInfo.getElementType();
                String tagName = null;

                AbstractData temp = null;

                int elementNum = 0;

                AbstractContainer c = (AbstractContainer) decodee;

                // Get the element name from the TypeInfo, or create one

                AbstractData element = c.createInstance();
                // The first element instance is made up front so its coder can be looked up. It
                // then serves as the first decoded element rather than being discarded.
                temp = element;
                XerPrimitive coderPrim = coder.primitive(element);        

                // Element tags are needed unless the element type is written as an XML value list
                // with a non-empty encoding; in that case tagName stays null.
                if (!(coderPrim.isXMLValueList() && !coderPrim.encodingIsEmpty())) {    

                    // At this point the decodee should be a Container and there
                    // should be a tag name to decode each of its elements.

                    tagName = cInfo.getElementName();

                    // Without an explicit element name, a type from a module other than builtin
                    // supplies its ASN.1 type name. A builtin type supplies the XML name of its
                    // builtin type.
                    if (tagName == null) {
                        if (!elemInfo.getASN1ModuleName().equalsIgnoreCase("builtin"))
                            tagName = elemInfo.getASN1TypeName();
                        else {
                            TypeInfo btinfo = element.getBuiltinTypeInfo();            
                            tagName = coder.asn1TypeNameToXml(btinfo.getASN1TypeName());
                        }
                    }
                }

                // Decode each element of the container

                coder.indent();

                // An empty element decodes to a container with no elements.
                if (!coder.isEmptyElement())

                    while (true) {
                        // The next tag is only peeked and is pushed back either way. The end tag
                        // is left for the caller, and a start tag is read again by decodeValue.
                        coder.decodeTag(reader);

                        if (coder.isEndTag()) {
                            coder.pushBack();
                            break;
                        } else
                            coder.pushBack();

                        // From the second element on, a fresh instance is created for each one.
                        if (temp == null)
                            temp = c.createInstance();

                        if (coder.tracingEnabled())
                            coder.trace(new XerTraceElement(elementNum));

                        temp = coder.decodeValue(temp, elemInfo, reader, null, elementNum, tagName, (tagName == null));
                        c.addElement(temp);
                        temp = null;
                        ++elementNum;
                    }

                coder.undent();
                return (decodee);

            } catch(MetadataException me) {
                throw DecoderException.wrapException(me);
            }
        }


        /**
         * Encode a container.
         * @param coder is the coder object, possibly in BASIC encoding mode
         * @param encodee is the <CODE>Container</CODE> instance
         * @param info contains the metadata
         * @param writer is the byte sink
         */
        public void encode(XerCoder coder, AbstractData encodee, TypeInfo info, XerWriter writer)
                throws EncoderException, java.io.IOException
        {
            AbstractContainer c = (AbstractContainer) encodee;
            ContainerInfo cInfo = (ContainerInfo) info;

            try {
                int nElements = c.getSize();

                TypeInfo elemInfo = cInfo.getElementType();
                String tagName = null;
                boolean indentIt = false;

                // An empty container writes nothing, not even a newline.
                if (nElements == 0)
                    return;

                // Get the element name from the TypeInfo, or create one

                AbstractData protoType = c.getElement(0);
                // The first element stands for all of them, and its coder decides both the tag
                // name and the layout.
                XerPrimitive coderPrim = coder.primitive(protoType);        
                // Element coders that emit their own newlines, such as XerChoice, get no extra
                // indent or newline here. All others get one line per element.
                indentIt = coderPrim.doesNewline() == false;
                if (!(coderPrim.isXMLValueList() && !coderPrim.encodingIsEmpty())) {    
                    tagName = cInfo.getElementName();

                    if (tagName == null) {
                        if (!elemInfo.getASN1ModuleName().equalsIgnoreCase("builtin"))
                            tagName = elemInfo.getASN1TypeName();
                        else {
                            TypeInfo btinfo = protoType.getBuiltinTypeInfo();            
                            tagName = coder.asn1TypeNameToXml(btinfo.getASN1TypeName());
                        }
                    }
                }

                if (indentIt)
                    coder.indent();
                for (int i=0; i < nElements; i++) {

                    if (coder.tracingEnabled())
                        coder.trace(new XerTraceElement(i));
                    if (indentIt)
                        coder.newline(writer);

                    // tagName is null here when elements are written as value lists.
                    coder.encodeValue(c.getElement(i), elemInfo, writer, null, i, tagName);
                }

                if (indentIt)
                    coder.undent();
                if (indentIt && nElements > 0)
                    coder.newline(writer);

            } catch(MetadataException me) {
                throw EncoderException.wrapException(me);
            }
        }
}

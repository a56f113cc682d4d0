package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractContainer;
import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ContainerInfo;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;

import java.io.IOException;

/// \cond
/**
 * JSON coder for container types. This class is not part of the public API
 * and should NOT be used by customer-code.
 */
class JsonContainer extends JsonPrimitive {
    static JsonContainer c_primitive = new JsonContainer();

    protected JsonContainer() {
    }

    /**
     * Encode container. The container is iterated and each element is encoded
     * using the element-type <code>TypeInfo</code>.
     */
    @Override
    public void encode(JsonCoder coder, AbstractData data, TypeInfo typeInfo,
            JsonWriter writer) throws EncoderException, IOException {

        AbstractContainer container = (AbstractContainer) data;
        ContainerInfo pContInfo = (ContainerInfo) typeInfo;

        try {
            int iCount = container.getSize();
            TypeInfo pElementType = pContInfo.getElementType();

            writer.beginArray();
            
            for (int index = 0; index < iCount; index++) {      
                
                // The separator goes before every element but the first, so an empty container
                // writes [].
                if (index > 0) {
                    writer.writeSeparator();
                }
                
                // List items have no FieldInfo, so null is passed and the element's position is
                // given instead.
                coder.encodeValue(container.getElement(index), writer, pElementType, null, index);
            }

            writer.endArray();            

        } catch (MetadataException e) {
            throw EncoderException.wrapException(e);
        }
    }

    /**
     * Decode container data. This method iteratively allocates a data instance
     * for each element by calling the
     * <code>AbstractContainer.createInstance()</code> method.
     */
    @Override
    public AbstractData decode(JsonCoder coder, AbstractData data,
            TypeInfo typeInfo, JsonReader reader) throws DecoderException,
            IOException {
        try {
            ContainerInfo pContInfo = (ContainerInfo) typeInfo;
            TypeInfo pElementType = pContInfo.getElementType(coder.getProject());
            AbstractData elementData = null;
            AbstractContainer container = (AbstractContainer) data;
            int index = 0;

            coder.decodeArray(reader);

            // The first call passes true and later calls pass false. An empty array skips the loop
            // and leaves the container unchanged.
            if (coder.hasMoreElements(reader, true)) {

                do {
                    // Each element gets a fresh instance from the container and is appended, so
                    // elements already in the container are kept.
                    elementData = coder.decodeValue(reader, container.createInstance(), pElementType, null, index);

                    container.addElement(elementData);

                    ++index;
                } while (coder.hasMoreElements(reader, false));
            }

            return data;
        } catch (MetadataException e) {
            throw DecoderException.wrapException(e);
        }
    }

}
/// \endcond

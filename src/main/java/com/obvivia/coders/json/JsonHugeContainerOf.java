package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.HugeContainer;
import com.obvivia.asn1.ObjectReader;
import com.obvivia.asn1.ObjectStorage;
import com.obvivia.asn1.ObjectWriter;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ContainerInfo;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;

import java.io.IOException;

/**
 * Class used by JSON runtime code for HugeContainer values, whose
 * elements are kept in an object storage.
 * <p/>
 * This class is NOT part of the public API and user code should NOT use it.
 * 
 */
class JsonHugeContainerOf extends JsonPrimitive {
    static JsonHugeContainerOf c_primitive = new JsonHugeContainerOf();

    protected JsonHugeContainerOf() {
    }

    /**
     * Encode container. The container is iterated and each element is encoded
     * using the element-type <code>TypeInfo</code>.
     */
    @Override
    public void encode(JsonCoder coder, AbstractData data, TypeInfo typeInfo,
            JsonWriter writer) throws EncoderException, IOException {

        HugeContainer hugeContainer = (HugeContainer) data;
        ObjectStorage objectStorage = hugeContainer.objectStorageValue();

        ContainerInfo containerInfo = (ContainerInfo) typeInfo;
        int iCount = hugeContainer.getSize();
        /* A negative size means the element count is unknown; read until the storage is exhausted. */
        boolean infiniteSize = false;
        if (iCount < 0) {
            infiniteSize = true;
        }

        ObjectReader objectReader = null;
        try {
            TypeInfo elementType = containerInfo.getElementType();

            objectReader = objectStorage.getReader();
            
            writer.beginArray();
            int index = 0;
            // With a known size, exactly iCount elements are read. With an unknown size, the loop
            // ends when the reader runs out, so an empty storage writes [].
            while ((infiniteSize && objectReader.hasMoreObjects()) || 
                   ((!infiniteSize) && index < iCount)) {
                if (index > 0) {
                    writer.writeSeparator();
                }
                
                AbstractData memberData = (AbstractData) objectReader.readObject();

                coder.encodeValue(memberData, writer, elementType, null, index);

                // Each element is released once it is written, so written elements are not kept.
                memberData.delete();
                index++;
            }
            writer.endArray();
        }
        catch (MetadataException e) {
            throw EncoderException.wrapException(e);
        }
        finally {
            // The reader is closed even when encoding fails.
            if (objectReader != null) {
                objectReader.close();
            }
        }
    }

    /**
     * Decode container data. This method iteratively allocates a data
     * instance for each element by calling the
     * <code>AbstractContainer.createInstance()</code> method.
     */
    @Override
    public AbstractData decode(JsonCoder coder, AbstractData data,
            TypeInfo typeInfo, JsonReader reader) throws DecoderException,
            IOException {                
        ObjectWriter objectWriter = null;
        try {
            ContainerInfo pContInfo = (ContainerInfo) typeInfo;
            TypeInfo pElementType = pContInfo.getElementType(coder.getProject());
            HugeContainer hugeContainer = (HugeContainer) data;
            int index = 0;

            // The storage comes from the coder, and elements are streamed into it rather than kept
            // in the container.
            ObjectStorage objectStorage = (ObjectStorage) coder.allocate(hugeContainer, 2);
            objectWriter = objectStorage.getWriter(false);
            
            coder.decodeArray(reader);

            if (coder.hasMoreElements(reader, true)) {
                do {
                    // Each decoded element is written to storage and then released; index counts
                    // positions from 0.
                    AbstractData intermediate = coder.decodeValue(reader, hugeContainer.createInstance(), pElementType, null, index);
                    objectWriter.writeObject(intermediate);
                    intermediate.delete();
                    ++index;
                } while (coder.hasMoreElements(reader, false));
            }

            // The container receives the storage only after the whole array is read; a failure
            // leaves it unset.
            hugeContainer.setValue(objectStorage);
        } catch (MetadataException e) {
            throw DecoderException.wrapException(e);
        }
        finally {
            // The writer is closed on both success and failure, and after setValue on success.
            if (objectWriter != null) {
                objectWriter.close();
            }
        }

        return data;
    }
}

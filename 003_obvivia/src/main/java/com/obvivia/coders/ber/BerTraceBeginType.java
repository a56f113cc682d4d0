/*
 * Holds what BerTracer needs when decoding of a type begins: the type and built-in names, how many
 * tags precede the contents, and whether the type is tagless.
 */
package com.obvivia.coders.ber;

import com.obvivia.coders.TraceEvent;

class BerTraceBeginType extends TraceEvent {

    BerTraceBeginType(String typeName, String builtinName, int numTags, boolean tagless) {
        mTypeName = typeName;
        mBuiltinName = builtinName;
        mNumTags = numTags;
        mTagless = tagless;
    }

    String getItemName() {
        // With no type name only the built-in name is shown, as "INTEGER"; otherwise both, as "Age
        // INTEGER".
        if (mTypeName == null)
            return mBuiltinName;
        else
            return mTypeName + " " + mBuiltinName;
    }

    int getNumTags() {
        return mNumTags;
    }

    boolean isTagless() {
        return mTagless;
    }

    @Override
    public final int getEventID() {
        return cEventID;
    }

    String mTypeName = null;
    String mBuiltinName = null;
    int mNumTags = 0;
    boolean mTagless = false;
    /**
     * Drawn once from the shared sequence counter when the class loads; BerTracer.trace compares
     * getEventID against it to pick a handler.
     */
    static final int cEventID = BerTraceBeginType.cSequenceNumber.incrementAndGet();
}

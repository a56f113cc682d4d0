/*
 * Trace event that carries an XML tag, a namespace and a built-in type name, plus the XER
 * instructions taken from the type's tags. It also carries the ASN.1 type name, but only for types
 * from a module other than "builtin".
 */
package com.obvivia.coders.exer;

import com.obvivia.coders.TraceEvent;
import com.obvivia.metadata.Tags;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XNamespace;
import com.obvivia.metadata.XTags;

public class EXerTraceBeginType extends TraceEvent {
    String mTag;
    XTags mXTags = null;
    String mBuiltinName = null;
    String mName = null;
    XNamespace mNamespace = null;

    /**
     * Every instance reports the same event ID, the hash code of this class.
     */
    static final int cEventID = EXerTraceBeginType.class.hashCode();

    EXerTraceBeginType(TypeInfo ti, String bname, String tag, XNamespace ns) {
        Tags tags = null;

        if( ti != null ) {
            tags = ti.getTags();
        }

        if( tags != null )
            mXTags = tags.getXTags();

        // A null ti, or a type from the "builtin" module, leaves mName null; a null ti also leaves
        // mXTags null.
        if( ti != null && !ti.getASN1ModuleName().equals("builtin"))
            mName = ti.getASN1TypeName();

        mBuiltinName = bname;
        mTag = tag;
        mNamespace = ns;
    }
    public final int getEventID(){
        return cEventID;
    }

    public String getBuiltinTypeName() {
        return mBuiltinName;
    }

    public XTags getXERInstructions() {
        return mXTags;
    }

    public String getTypeName() {
        return mName;
    }

    public String getXMLTag() {
        return mTag;
    }

    public XNamespace getNamespace() {
        return mNamespace;
    }
}

/*
 * Plain holder for one parsed XML tag: its name, its namespace, whether it was an empty element,
 * and its attributes. The constructor and set fill the same four fields, so set can refill an
 * existing instance.
 */
package com.obvivia.coders.exer;

import com.obvivia.metadata.XNamespace;

class EXerTag {
    String mName;
    XNamespace mNamespace;
    boolean mIsEmpty;
    Attributes mAttributes;

    public EXerTag() {
    }

    public EXerTag(String name, XNamespace ns, boolean empty,  Attributes attrs) {
        set(name,ns, empty, attrs);
    }

    public void set(String name, XNamespace ns, boolean empty,  Attributes attrs) {
        mName = name;
        mNamespace = ns;
        mIsEmpty = empty;
        mAttributes = attrs;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    public Attributes getAttributes() {
        return mAttributes;
    }

    public XNamespace getNamespace() {
        return mNamespace;
    }
    public String getName() {
        return mName;
    }
}

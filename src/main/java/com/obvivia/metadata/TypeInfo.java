package com.obvivia.metadata;

import com.obvivia.asn1.AbstractData;

/**
 * TypeInfo describes the type of an AbstractData-derived class that
 * represents an ASN.1 type.
 */
public class TypeInfo
{


    /**
     * Constructor.
     * @param tags  tags that describe the type
     * @param className  Java class name of the AbstractData type
     * @param asn1Name  ASN.1 type name
     * @param flags  attributes of the type that control coder behavior
     * @param constraints  ASN.1 type constraints
     */
    public TypeInfo (Tags tags, QName className, QName asn1Name, int flags, Constraints constraints)
    {
        mTags = tags;
        mClassName = className;
        mAsn1Name = asn1Name;
        mFlags = flags;
        mConstraints = constraints;
    }


    /**
     * Create the TypeInfo for the type class with the specified name.
     * @param  className - a fully-qualified class name
     */
    public static TypeInfo forName(String className) throws MetadataException {
	// Loads the class and calls its static no-argument getStaticTypeInfo reflectively. Any failure
	// becomes a MetadataException carrying only the original exception's text, not its stack
	// trace. Examples are a missing class, a missing method, or a result that is not a TypeInfo.
	try {
	    Class  cls;
	    if (cUseThreadContextClassLoader)
		cls = Class.forName(className,true,Thread.currentThread().getContextClassLoader());
	    else
		cls = Class.forName(className);
	    return (TypeInfo)cls.getMethod("getStaticTypeInfo",(Class[])null).invoke(null,(Object[])null);
	    }
	catch (Exception ex)
	    { throw new MetadataException(ex.toString()); }
    }
    /**
     * Create the TypeInfo for the type class with the specified name using
     * the class loader of the instance.
     * @param  className - a fully-qualified class name
     */
    public static TypeInfo forName(String className, Object instance) throws MetadataException {
	// When the context loader is not in use, instance must be non-null. A null instance throws
	// NullPointerException, which is caught and reported as MetadataException.
	try {
	    Class  cls;
	    if (cUseThreadContextClassLoader)
		cls = Class.forName(className,true,Thread.currentThread().getContextClassLoader());
	    else
		cls = Class.forName(className,true,instance.getClass().getClassLoader());
	    return (TypeInfo)cls.getMethod("getStaticTypeInfo",(Class[])null).invoke(null,(Object[])null);
	    }
	catch (Exception ex)
	    { throw new MetadataException(ex.toString()); }
    }



    /**
     * Return the list of tags that describe the type.
     */
    public Tags getTags()
    {
        return mTags;
    }


    /**
     * Return the Java class name of this AbstractData type.
     */
    public String getClassName()
    {
        return mClassName.getName();
    }


    /**
     * Return the Java class of this AbstractData type.
     * @exception  ClassNotFoundException  the class could not be loaded
     */
    public Class getJavaClass()
    throws ClassNotFoundException 
    {
        // The class is cached after the first successful load, and later calls ignore both the
        // loader setting and any instance. Both getJavaClass overloads share mClass, so whichever
        // runs first decides which loader supplied it.
        if (mClass == null) {
	    if (cUseThreadContextClassLoader)
		mClass = Class.forName (getClassName(),true,Thread.currentThread().getContextClassLoader());
	    else
                mClass = Class.forName (getClassName());
	}

        return mClass;
    }


    /**
     * Return the Java class of this AbstractData type.
     * Use the class loader of the specified Object to load
     * the class if the thread context class loader is not to be used.
     * @exception  ClassNotFoundException  the class could not be loaded
     */
    public Class getJavaClass(Object instance)
    throws ClassNotFoundException 
    {
        // Shares the mClass cache with getJavaClass(), so the instance's loader is used only if no
        // class is cached yet.
        if (mClass == null) {
	    if (cUseThreadContextClassLoader)
		mClass = Class.forName (getClassName(),true,Thread.currentThread().getContextClassLoader());
	    else
                mClass = Class.forName (getClassName(),true,instance.getClass().getClassLoader());
	}

        return mClass;
    }


    /**
     * Return the name of the type in "module.type" format.
     */
    public String getName()
    {
        // Without an ASN.1 name, getName, getASN1TypeName and getASN1ModuleName return fixed
        // placeholder text instead of null.
        if (mAsn1Name != null)
            return mAsn1Name.getName();
        else
            return "Module.Type";
   }


    /**
     * Return the type name of the type.
     */
    public String getASN1TypeName()
    {
        if (mAsn1Name != null)
            return mAsn1Name.getClassName();
        else
            return "Type";
    }


    /**
     * Return the module name of the type.
     */
    public String getASN1ModuleName()
    {
        if (mAsn1Name != null)
            return mAsn1Name.getPackageName();
        else
            return "Module";
    }


    /**
     * Test whether the ASN.1 type is extensible.
     */
    public boolean isExtensible()
    {
        return (mFlags & cEXTENSIBLE) != 0;
    }

    /**
     * Test whether the java class is a new scope
     */
    public boolean isNewScope()
    {
        return (mFlags & cNEW_SCOPE) != 0;
    }

    
    /**
     * Test whether the java class has the INC_SCOPE flag set
     */
    public boolean isIncScope()
    {
        return (mFlags & cINC_SCOPE) != 0;
    }

    
    /**
     * Test whether the java class has the NEW_SCOPE or INC_SCOPE flag set
     */
    public boolean isScope()
    {
        // Equivalent to (mFlags & (cNEW_SCOPE | cINC_SCOPE)) != 0. It is true if either bit is
        // set.
        return ((mFlags & cNEW_SCOPE)| (mFlags & cINC_SCOPE)) != 0;
    }



    /**
     * Test whether the ASN.1 type is primitive.
     */
    public boolean isPrimitive()
    {
        return (mFlags & cDEFINITE) != 0;
    }


    /**
     * Test whether the ASN.1 type can be used with PER (including CanonicalPER)
     */
    public boolean isUseableByPER()
    {
        // PER, BER, XER, EXER, OER and JSON usability are stored as "not usable" bits, so a flags
        // value of 0 means usable by all of them.
        return (mFlags & cNOT_USABLE_BY_PER) == 0;
    }


    /**
     * Test whether the ASN.1 type can be used with BER.
     */
    public boolean isUseableByBER()
    {
        return (mFlags & cNOT_USABLE_BY_BER) == 0;
    }


    /**
     * Test whether the ASN.1 type can be used with XER (including CanonicalXER).
     */
    public boolean isUseableByXER()
    {
        return (mFlags & cNOT_USABLE_BY_XER) == 0;
    }


	/**
     * Test whether the ASN.1 type can be used with EXER (including CanonicalEXER).
     */
    public boolean isUseableByEXER()
    {
        return (mFlags & cNOT_USABLE_BY_EXER) == 0;
    }


   /**
     * Test whether the ASN.1 type can be used with DER.
     */
    public boolean isUseableByDER()
    {
        // DER and CER use positive bits instead. With flags 0, isUseableByDER and isUseableByCER
        // return false.
        return (mFlags & cDER_USED) != 0;
    }

    
    /**
     * Test whether the ASN.1 type can be used with CER
     */
    public boolean isUseableByCER()
    {
    	return (mFlags & cCER_USED) != 0;
    }


    public boolean isUseableByOER()
    {
        return (mFlags & cNOT_USABLE_BY_OER) == 0;
    }
    
    
    public boolean isUseableByJSON()
    {
    	return (mFlags & cNOT_USABLE_BY_JSON) == 0;
    }


    /**
     * Nullable and sorted are also stored as negative bits. Each is true unless cNOT_NULLABLE or
     * cNOT_SORTED is set.
     */
    public boolean isNullable()
    {
        return (mFlags & cNOT_NULLABLE) == 0;
    }


    /**
     * Test whether the type has the RIGOROUS flag set.
     */
    public boolean isRigorous()
    {
        return (mFlags & cRIGOROUS) != 0;
    }

    public boolean isSorted()
    {
        return (mFlags & cNOT_SORTED) == 0;
    }


    public boolean isUserClass()
    {
        return (mFlags & cUSER_CLASS)  != 0;
    }



    public boolean isSimpleType()
    {
        return true;
    }


    public Constraints getConstraints()
    {
        return mConstraints;
    }


    /**
     * Create a new instance of the Java class that represents this AbstractData type.
     * The object instance can then be decoded.
     */
    public AbstractData createInstance ()
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // The class needs an accessible no-argument constructor. Class.newInstance passes on any
        // exception that constructor throws without wrapping it.
        return (AbstractData) getJavaClass().newInstance();
    }
    

    /**
     * Create a new instance of the Java class that represents this AbstractData type.
     * The object instance can then be decoded.
     * Use the specified Object to load the class if the thread context class loader is
     * not to be used.
     */
    public AbstractData createInstance (Object asn1object)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        return (AbstractData) getJavaClass(asn1object).newInstance();
    }
    

    // lists of tags that describe this AbstractData type
    protected Tags mTags;
    
    // Java class name of the AbstractData type
    protected QName mClassName;
    
    // Java class of the AbstractData type
    protected Class mClass = null;

    // ASN.1 type name
    protected QName mAsn1Name;

    // type attribute flags
    protected int mFlags;

    // constraints
    protected Constraints mConstraints;


    // attribute flag values
    protected static final int cNOT_USABLE_BY_PER = 1;
    /**
     * Each flag is a distinct power of two, so flags combine with |. For example, cEXTENSIBLE |
     * cDER_USED = 4 | 64 = 68. The values 32 and 16384 are not assigned in this list.
     */
    protected static final int cDEFINITE = 2;
    protected static final int cEXTENSIBLE = 4;
    protected static final int cNOT_USABLE_BY_BER = 8;
    protected static final int cRIGOROUS = 16;
    protected static final int cDER_USED = 64;
    protected static final int cDEFFERED_ELEMENTS = 128;
    protected static final int cINC_SCOPE = 256;
    protected static final int cNEW_SCOPE = 512;
    protected static final int cIMPLICIT_TAG = 1024;
    protected static final int cNOT_SORTED = 2048;
    protected static final int cNOT_USABLE_BY_XER = 4096;
    protected static final int cNOT_USABLE_BY_EXER = 8192;
    protected static final int cEMBEDDED_PDV_PREDEFINED_OPTION = 32768;   // bit used by EmbeddedPDV
    protected static final int cUSER_CLASS = 65536;
    protected static final int cCER_USED = 131072;
    protected static final int cNOT_USABLE_BY_OER = 262144;
    protected static final int cNOT_USABLE_BY_JSON = 524288;
    protected static final int cNOT_NULLABLE = 1048576;


    // use The Thread's context class loader when loading 
    // a class, rather than the class loader of the object
    private static boolean cUseThreadContextClassLoader = false;
    
    /*
     * Returns if The Thread's context class loader is used when 
     * loading a class rather than the class loader of the object.
     *
     */
    public static boolean isUseThreadContextClassLoader()
    {
	return cUseThreadContextClassLoader;
    }
    /**
     * Sets if The Thread's context class loader is used when 
     * loading a class rather than the class loader of the object.
     * The default value is false.
     */
    public static void setUseThreadContextClassLoader(boolean val)
    {
	// This is a static setting that applies to every later load by any TypeInfo. Classes already
	// cached in mClass are not reloaded.
	cUseThreadContextClassLoader = val;
    }

}

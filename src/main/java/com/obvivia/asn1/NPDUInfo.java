/*
 * Loads a native runtime library once, when the class initializes, and then creates the shared
 * instance. It picks the 64-bit library name if any probed system property mentions 64. Project
 * attachment goes to the native method with enum strings enabled.
 */
package com.obvivia.asn1;

import com.obvivia.util.ExceptionDescriptor;

/**
 * Native PDU information; loads the JOSS runtime library matching the
 * JVM's bitness.
 *
 * @see com.obvivia.asn1.PDUInfo
 */

public class NPDUInfo extends PDUInfo {

    private static final String[] keys =
    {
        "sun.arch.data.model",
        "com.ibm.vm.bitmode",
        "os.arch"
    };

	
    public static NPDUInfo info;
    static {
    	boolean runBit64 = false;
    	for (String keyStr : keys) {
    		String checkBit64 = System.getProperty(keyStr);
    		// A missing property counts as not 64-bit, and the first match stops the search.
    		runBit64 = ((checkBit64 != null) && checkBit64.contains("64"));
    		if (runBit64) {
    			break;
    		}
    	}
    	try	{
    		if (runBit64) {
    			System.loadLibrary("JOSS64");
    		} else {
    			System.loadLibrary("JOSS");
    		}
    	} catch (Throwable t) {
    		System.out.println(ExceptionDescriptor._uae2.getMessage());
    		throw (new ExceptionInInitializerError(t));
    	}
    	info = new NPDUInfo();
    }
    
    native void attach( Object si, boolean use_enum_strings );

    @Override
    void attach( ASN1Project _proj ) {
    	attach(_proj, true);
    }
}

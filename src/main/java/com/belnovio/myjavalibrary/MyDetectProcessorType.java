package com.belnovio.myjavalibrary;

import android.util.Log;

/**
 * Detects the processor type through the native DetectProcessorType library.
 * All queries return false if the library could not be loaded.
 */
public class MyDetectProcessorType {
	private static String logtag = "MyDetectProcessorType";
	/**
	 * This starts true and is cleared only if loading the library fails. The public queries check
	 * it so they never call an unbound native method, which would throw UnsatisfiedLinkError.
	 */
	private boolean mbLibraryLoadedOK = true;
	
	// ########################################################################################
	public MyDetectProcessorType() {
        try {
            // Each instance tries the load again. Loading the same library a second time in one
            // class loader has no further effect.
            System.loadLibrary("DetectProcessorType");
        } catch (UnsatisfiedLinkError e) {
        	Log.e(logtag, "MyDetectProcessorType() UnsatisfiedLinkError " + e);
        	mbLibraryLoadedOK = false;
        }
	}

	// ########################################################################################
	public boolean Is_aarch64() {
		return !mbLibraryLoadedOK ? false : Isaarch64Native();	// this is a native function
	}
	
	// ########################################################################################
	public boolean Is_x86_64() {
		return !mbLibraryLoadedOK ? false : Isx8664Native();	// this is a native function
	}
	
	// ########################################################################################
	public boolean IsARMv7() {
		return !mbLibraryLoadedOK ? false : IsARMv7Native();	// this is a native function	
	}

	// ########################################################################################
	public boolean IsX86() {
		return !mbLibraryLoadedOK ? false : IsX86Native();		// this is a native function
	}

	// ########################################################################################
	public boolean HaveNEON() {
		return !mbLibraryLoadedOK ? false : HaveNEONNative(); 	// this is a native function
	}
	
	// ###################################################################
	private static native boolean HaveNEONNative();
	private static native boolean IsARMv7Native();
	private static native boolean IsX86Native();
	private static native boolean Isaarch64Native();
	private static native boolean Isx8664Native();

}

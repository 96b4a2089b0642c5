package com.mivefen.juliet;

/**
 * Tracing helpers; the logging methods are no-ops
 * 
 */
public class Trace {
	
	/**
	 * Holds every s and ss message in memory. 10000 is only the initial capacity; the buffer keeps
	 * growing.
	 */
	public static final StringBuffer allTrace = new StringBuffer(10000);
	
	public static void s(String s) {
		allTrace.append("\n> " + s);
	}
	
	public static void ss(String s) {
		allTrace.append("\n    " + s);
		// d is a no-op, so the buffer is the only record of this message.
		d("SAVE", s);
	}

	// debug
	public static void d(String tag, String s) {
	}
	
	// warning
	public static void w(String tag, String s) {
	}
	
	// information
	public static void i(String tag, String s) {
	}
	
	// verbose
	public static void v(String tag, String s) {
	}
	
	// error
	public static void e(String tag, String s) {
	}
}

package com.mivefen.juliet;

/**
 * These are constant flags, so trace code guarded by a false flag is dropped at compile time.
 */
public interface Debug {
	/** Enables/disables the minimized tracing of the application */
	public static final boolean LOG = false;
	/** Enables/disables tracing of web-server communication */
	public static final boolean SERVER = false;
	/** Enables/disables tracing of data base calls */
	public static final boolean DATA_BASE = false;

	/** Enables/disables tracing of camera related tasks and the progress */
	public static final boolean CAMERA = false;

	/** Enables/disables tracing of polling this is very spammy and you should try to avoid unless you want logcat to blow up */
	public static final boolean POLLING = false;

}

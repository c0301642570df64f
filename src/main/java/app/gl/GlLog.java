package app.gl;

import android.opengl.GLES20;
import android.util.Log;

// A small class for logging problems in OpenGL ES
public class GlLog {

	public static String tag = "";

	private static boolean hasError = false;
	private static String lastMessage = "GLES20ExampleRenderer";

	// Call this method after every OpenGL ES call to detect, if an error
	// occurred
	public static void checkGlError(String op) {
		int error;
		// glGetError returns one recorded error per call, so looping drains all pending errors and
		// a later check only sees errors from later calls.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			hasError = true;
			lastMessage = op + ": glError " + error;
			Log.e(tag, lastMessage + "");
		}
	}

	// Print a stack trace as an error, if there was a programming bug
	public static void logStackTrace(StackTraceElement[] s) {
		hasError = true;
		GlLog.lastMessage = "";
		// With a null array the error flag is still set and the message cleared, but nothing is
		// logged.
		if (s != null) {
			for (StackTraceElement e : s) {
				GlLog.lastMessage += e.toString();
			}
			Log.e(tag, GlLog.lastMessage + "");
		}
	}

	// Call this method after every OpenGL ES call to detect, if an warning
	// occurred
	public static void checkGlWarning(String op) {
		int error;
		// This drains the same error queue as checkGlError, but logs each error as a warning and
		// leaves hasError unchanged.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			lastMessage = op + ": glWarning " + error;
			Log.w(tag, lastMessage + "");
		}
	}

	// Print a stack trace as a warning, if there was a programming bug
	public static void logStackTraceWarning(StackTraceElement[] s) {
		GlLog.lastMessage = "";
		for (StackTraceElement e : s) {
			GlLog.lastMessage += e.toString();
		}
		Log.w(tag, GlLog.lastMessage + "");
	}

	// Use this method to print an error, if you spotted a programming bug
	public static void logError(String msg) {
		hasError = true;
		lastMessage = msg;
		Log.e(tag, lastMessage + "");
	}

	// Use this method to print a warning, if you spotted a programming bug
	public static void logWarning(String msg) {
		lastMessage = msg;
		Log.w(tag, lastMessage + "");
	}

}

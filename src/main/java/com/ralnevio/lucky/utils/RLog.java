/*
 * Sends log messages to logcat under one fixed tag and, when WRITE_LOCAL_FILE is set, also appends
 * them to a file on external storage. Each level has a tagged overload, which adds the thread name
 * through genMsg, and an untagged one, which builds a tag from the calling stack frame through
 * genMsgTag. Both routes end in write, which opens the shared static PrintStream lazily through
 * init and clears initialized when that stream is missing or has failed, so the next entry tries
 * to open it again. LOG_ENABLED gates every output.
 */
package com.ralnevio.lucky.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Locale;

public class RLog {
	private final static String TAG = RLog.class.getName();

	private final static String LOG_TAG_STRING = "lucky";

	public static boolean LOG_ENABLED = true;

	/**
	 * Off by default; when set, each logging call also opens or reuses the shared file stream.
	 */
	public static boolean WRITE_LOCAL_FILE = false;

	private static PrintStream logStream;
	private static boolean initialized = false;

	final static int LOG_LEVEL = 0;
	final static int LOG_LEVEL_DEBUG = 1 << 1;
	final static int LOG_LEVEL_INFO = 1 << 2;
	final static int LOG_LEVEL_WARN = 1 << 3;
	final static int LOG_LEVEL_ERROR = 1 << 4;

	final static int LOG_DISABLE = 1 << 5;

	final static String LOG_FILE_NAME = "lucky.log";

	/**
	 * %tF and %tT each consume one argument, so write passes the same Date twice; an entry reads
	 * as date and time, level, tag, then the message, each bracketed except the message.
	 */
	final static String LOG_ENTRY_FORMAT = "[%tF %tT][%s][%s]%s";

	public static void d(String tag, String msg) {
		if (LOG_ENABLED) {
			final String s = genMsg(tag, msg);
			Log.d(LOG_TAG_STRING, s);
			// The file entry receives s, which already holds the tag, so tagged calls show the tag
			// both in its bracket and inside the message.
			write("D", tag, s, null);
		}
	}

	public static void d(String msg) {
		if (LOG_ENABLED) {
			String tag = genMsgTag();
			Log.d(LOG_TAG_STRING, tag + " | " + msg);
			write("D", tag, msg, null);
		}
	}

	public static void i(String tag, String msg) {
		if (LOG_ENABLED) {
			final String s = genMsg(tag, msg);
			Log.i(LOG_TAG_STRING, s);
			write("I", tag, s, null);
		}
	}

	public static void i(String msg) {
		if (LOG_ENABLED) {
			String tag = genMsgTag();
			Log.i(LOG_TAG_STRING, tag + " | " + msg);
			write("I", tag, msg, null);
		}
	}

	public static void w(String tag, String msg) {
		if (LOG_ENABLED) {
			final String s = genMsg(tag, msg);
			Log.w(LOG_TAG_STRING, s);
			write("W", tag, s, null);
		}
	}

	public static void w(String msg) {
		if (LOG_ENABLED) {
			String tag = genMsgTag();
			Log.w(LOG_TAG_STRING, tag + " | " + msg);
			write("W", tag, msg, null);
		}
	}

	public static void e(String tag, String msg) {
		if (LOG_ENABLED) {
			final String s = genMsg(tag, msg);
			Log.e(LOG_TAG_STRING, s);
			write("E", tag, s, null);
		}
	}

	public static void e(String msg) {
		if (LOG_ENABLED) {
			String tag = genMsgTag();
			Log.e(LOG_TAG_STRING, tag + " | " + msg);
			write("E", tag, msg, null);
		}
	}

	public static void e(String tag, String msg, Throwable error) {
		if (LOG_ENABLED) {
			final String s = genMsg(tag, msg);
			Log.e(LOG_TAG_STRING, s, error);
			write("E", tag, s, error);
		}
	}

	public static void e(String msg, Throwable error) {
		if (LOG_ENABLED) {
			String tag = genMsgTag();
			Log.e(LOG_TAG_STRING, tag + " | " + msg, error);
			write("E", tag, msg, error);
		}
	}

	private static void write(String level, String tag, String msg,
			Throwable error) {
		if (WRITE_LOCAL_FILE) {
			if (!initialized)
				init();
			// checkError flushes and reports any earlier write failure; on failure the entry is
			// dropped and initialized is cleared so the next write calls init again, which closes
			// the old stream first.
			if (logStream == null || logStream.checkError()) {
				initialized = false;
			} else {
				Date d = new Date();
				logStream.printf(LOG_ENTRY_FORMAT, // date
						d, d, level, tag, msg);
				logStream.println();
				if (error != null) {
					error.printStackTrace(logStream);
					logStream.println();
				}
			}
		}
	}

	public synchronized static void init() {
		if (!initialized)
			try {
				File sd = Environment.getExternalStorageDirectory()
						.getAbsoluteFile();
				if (sd != null) {
					File f = new File(sd, LOG_FILE_NAME);
					f.createNewFile();
					Log.d(LOG_TAG_STRING, TAG + " : Log to file : " + f);
					if (logStream != null) {
						logStream.close();
					}
					// The stream appends to any existing file, and autoflush pushes each entry out
					// at its println; if anything above throws, initialized stays false and the
					// next write tries again.
					logStream = new PrintStream(new FileOutputStream(f, true),
							true);
					initialized = true;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG_STRING, "init log stream failed", e);
			}
	}

	@Override
	protected void finalize() throws Throwable {
		// This is an instance method, so it closes the shared static stream only when some RLog
		// object is collected; the static logging methods never create one.
		super.finalize();
		if (logStream != null) {
			logStream.close();
		}
	}

	private static String genMsg(String tag, String msg) {
		// For tag Net on thread main this yields "Net: [main]  : msg", with two spaces before the
		// colon.
		tag = tag + ": [" + Thread.currentThread().getName() + "] ";
		return tag + " : " + msg;
	}

	/**
	 * 得到msg的tag
	 * 
	 * @return String
	 */
	private static String genMsgTag() {
		String logMsg = "";
		String threadName = Thread.currentThread().getName();

		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// Index 4 assumes a fixed call depth: the frames that read the stack, genMsgTag, the
		// one-argument overload, then its caller; calling genMsgTag from any other depth reports
		// the wrong frame.
		StackTraceElement ste = st[4];
		String className = ste.getClassName();
		String methodName = ste.getMethodName();
		int lineNumber = ste.getLineNumber();

		int index = className.lastIndexOf(".");
		className = className.substring(index + 1, className.length());

		logMsg = String.format(Locale.getDefault(), "%s [%s] [%s %d]",
				className, threadName, methodName, lineNumber);
		return logMsg;
	}

}

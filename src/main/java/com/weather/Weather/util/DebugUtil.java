/*
 * Writes diagnostic files to the root of external storage, a heap dump and the stack trace of an
 * error, and reads the error file back. Every path first checks that external storage is mounted
 * and skips its work when it is not. Failures while writing are logged, not thrown, so callers
 * such as error handlers carry on.
 */
package com.weather.Weather.util;

import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.common.io.Files;
import com.weather.Weather.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * Utilities for capturing debugging information
 */
public final class DebugUtil {
	
	private static final String FILENAME_HPROF = "twc.hprof";
	private static final String FILENAME_TEXT_ERROR = "twc.err";
	private static final String TAG = "TWCDebug";
	
	/**
	 * grab the HPROF dump and save it to the SDCard
	 */
	public static void dumpHprofData() {
		Log.i(TAG, "dumpHprofData start");

		// determine where the destination file should go
		String destFilename = getHprofDestinationFilename();
		// An unmounted card gives null, and this variant returns silently; the Context overload
		// below reports it with a toast instead.
		if (destFilename == null) {
	    return;
	  }

		// save an HPROF file
		try {
			Debug.dumpHprofData(destFilename);
		} catch (Exception e) {
			Log.e(TAG, "dump hprof: " + e);
		}
	}
	
	public static void dumpHprofData(Context context) {
		Log.i(TAG, "dumpHprofData start1");

		// determine where the destination file should go
		String destFilename = getHprofDestinationFilename();
		if (destFilename == null) {
			// The context is optional; with null, only the log records the outcome.
			if (context != null) {
				Toast.makeText(context, "Dump hprof failed; destination not found", Toast.LENGTH_SHORT).show();
			}
	    return;
	  }

		// save an HPROF file
		try {
			if (context != null) {
				Toast.makeText(context, R.string.hprof_dump, Toast.LENGTH_SHORT).show();
			}
			Debug.dumpHprofData(destFilename);
		} catch (Exception e) {
			if (context != null) {
				Toast.makeText(context, context.getString(R.string.hprof_dump_exception) + e, Toast.LENGTH_SHORT).show();
			}
			Log.e(TAG, "dump hprof: " + e);
		}
	}
	
	/**
	 * grab the TEXT error stack and save it to the SDCard
	 */
	public static void dumpTextErrorData(Thread thread, Throwable throwable) {
		Log.i(TAG, "dumpTextErrorData start");

		if (throwable == null) return;
		
		// determine where the destination file should go
		String destFilename = getTextErrorDestinationFilename();
		if (destFilename == null) {
	    return;
	  }

		// save text error data to a file
		PrintStream ps = null;
		try {
			// append=false truncates the file, so only the latest error is kept, with a threadName
			// line before the stack trace.
			ps = new PrintStream(new FileOutputStream(new File(destFilename), false));
			
	    if (thread == null) {
	            ps.println("threadName=null");
	    } else {
	            ps.println("threadName=" + thread.getName());
	    }
	
			throwable.printStackTrace(ps);
		} catch (Exception e) {
			Log.e(TAG, "dump text error: " + e);
		} finally {
			// Closing here also covers a write that failed midway; an error from close is ignored.
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					// don't care
				}
			}
		}
	}
	
	public static String getHprofDestinationFilename() {

		String state = Environment.getExternalStorageState();
	  if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Log.i(TAG, "getHprofDestinationFilename: SDCard not mounted, skip hprof");
	    return null;
	  }

		// The file name is fixed, so each dump replaces the previous one.
		return new File(Environment.getExternalStorageDirectory(), FILENAME_HPROF).toString();
	}
	
	public static String getTextErrorDestinationFilename() {

		String state = Environment.getExternalStorageState();
	  if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Log.i(TAG, "getTextErrorDestinationFilename: SDCard not mounted, skip hprof");
	    return null;
	  }

		return new File(Environment.getExternalStorageDirectory(), FILENAME_TEXT_ERROR).toString();
	}
	
	public static String getTextErrorFileContents() {
		String result = "";
		
		// check sdcard
		String state = Environment.getExternalStorageState();
	  if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Log.i(TAG, "getTextErrorDestinationFilename: SDCard not mounted, skip getTextError");
	    return result;
	  }
	  
	  // read file
	  File textErrFile = new File(Environment.getExternalStorageDirectory(), FILENAME_TEXT_ERROR);
	  try {
	  	// Read with the platform default charset, which the PrintStream above also uses; a read
	  	// failure, such as no error file yet, leaves the empty result.
	  	result = Files.toString(textErrFile, Charset.defaultCharset());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}

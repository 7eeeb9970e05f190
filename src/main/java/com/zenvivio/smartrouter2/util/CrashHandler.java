/*
 * Handles a crash by appending the device model, Android release and build fingerprint to the
 * exception's stack trace, logging the printed trace and, when external storage is mounted,
 * writing it and a logcat dump to files there. The handler ends by killing its own process.
 */
package com.zenvivio.smartrouter2.util;

import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class CrashHandler implements Thread.UncaughtExceptionHandler 
{
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public CrashHandler()
	{
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	private void saveLogcat(String filename_base) {
		DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis());
		String filename = filename_base + ".txt";
		try {
			LogcatWriter.dumpLogcat(filename);
		} catch (IOException e) {
			Log.e("AppCrashHandler", "Cannot write logcat to disk");
		}
	}
	/**
	 * Appends ".txt" and overwrites any existing file; a file that cannot be opened is reported
	 * and skipped, and the writers are closed in finally even after a write error.
	 */
	private void writeToFile( String msg, String filename ) {
		 	DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis());
			filename += ".txt";
			
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(filename); 
			} catch (FileNotFoundException e) {e.printStackTrace(); return;}
			OutputStreamWriter wrt = new OutputStreamWriter(fOut);
			BufferedWriter bw = new BufferedWriter(wrt);
			try {
				bw.write(msg);
				bw.newLine();
			} catch (IOException e) {e.printStackTrace();}
			finally 
			{
				try {bw.close();wrt.close();}
				catch (IOException e) {e.printStackTrace();} 
			}
		 }
	
	@Override
    public void uncaughtException(Thread thread, Throwable ex) 
    {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		   
		StackTraceElement[] stackTrace = ex.getStackTrace();
		
		// append device model, version and fingerprint to the trace
		StackTraceElement[] trace = Arrays.copyOf(stackTrace, stackTrace.length + 3);
		 trace[stackTrace.length + 0] = new StackTraceElement("Android", "MODEL", Build.MODEL, -1);
		 trace[stackTrace.length + 1] = new StackTraceElement("Android", "VERSION", Build.VERSION.RELEASE, -1);
		 trace[stackTrace.length + 2] = new StackTraceElement("Android", "FINGERPRINT", Build.FINGERPRINT, -1);
		// setStackTrace replaces the exception's own trace, so printStackTrace ends with three
		// extra frames such as "at Android.MODEL(<model>)", the value sitting in the file-name
		// slot because the line number is -1.
		ex.setStackTrace(trace);
		ex.printStackTrace(printWriter);
		String msg = stringWriter.toString();  
		printWriter.close();  
		Log.e("AppCrashHandler", msg);
		
		// Without mounted external storage the trace only reaches the log; otherwise it goes to
		// <storage>/smartrouter2_crash.txt and the log dump to <storage>/smartrouter2_logcat.txt.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			String path_const = Environment.getExternalStorageDirectory().getPath();
			writeToFile( msg, path_const + "/smartrouter2_crash");
 			saveLogcat(path_const + "/smartrouter2_logcat");
		}
		
		android.os.Process.killProcess(android.os.Process.myPid());
	  }
}

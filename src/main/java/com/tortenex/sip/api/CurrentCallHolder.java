/*
 * Keeps the number of the current call as the whole content of a file private to the app, and
 * reads back its first line. Any caller with a Context of this app can therefore read the last
 * value written. I/O failures are only logged, never rethrown.
 */
package com.tortenex.sip.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CurrentCallHolder
{
	private static final String THIS_FILE = CurrentCallHolder.class.getName();

	/**
	 * The name is the class's fully qualified name plus ".txt", kept in the app's private files
	 * directory.
	 */
	private static final String FILE_NAME = THIS_FILE+".txt"; 
	
	
	public static void setCurrentCallName(Context context, String numberToCall) {
		
	     try {
	       // MODE_PRIVATE truncates the file, so only the most recent number is kept. A null
	       // numberToCall would throw NullPointerException at getBytes, and this method does not
	       // catch it.
	       FileOutputStream fos = context.openFileOutput(FILE_NAME,Context.MODE_PRIVATE);
	       try {
	    	   fos.write(numberToCall.getBytes());
	    	   Log.d(THIS_FILE, "Wrote ccn: "+numberToCall);
	        } finally {
	           fos.close();
	        }
	     }
	     catch(FileNotFoundException ex) {
	    	 Log.e(THIS_FILE, "Error saving current call name", ex);
	     } 
	     catch(IOException ex) {
	    	 Log.e(THIS_FILE, "I/O Error saving current call name", ex);
	     }
	}
	
	public static String getCurrentCallName(Context context) {
		// This stays null when nothing has been saved yet, when reading fails, or when the file is
		// empty, because readLine returns null at end of stream.
		String retval = null;
	     try {
	       FileInputStream fis = context.openFileInput(FILE_NAME);
	       try {
	    	   BufferedReader in = new BufferedReader(new InputStreamReader(fis)); 
	    	   retval = in.readLine();
	    	   Log.d(THIS_FILE, "Read ccn: "+retval);
	        } finally {
	           fis.close();
	        }
	     }
	     catch(FileNotFoundException ex) {
	    	 Log.e(THIS_FILE, "Error saving current call name", ex);
	     } 
	     catch(IOException ex) {
	    	 Log.e(THIS_FILE, "I/O Error saving current call name", ex);
	     }
	     
	     return retval;
	}
}

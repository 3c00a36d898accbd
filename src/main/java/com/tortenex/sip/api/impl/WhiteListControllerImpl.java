/*
 * Keeps a set of white-listed domain strings and stores it in app-private storage with Java
 * serialization. updateWhiteList builds the set from the caller's domains plus four fixed entries,
 * and isDomainInWhiteList checks a domain against it. saveWhitelistURLs and loadWhitelistURLs
 * write the whole set to one private file and read it back. Every method locks on the instance, so
 * a lookup never sees a half-built set.
 */
package com.tortenex.sip.api.impl;

import android.content.Context;
import android.util.Log;

import com.tortenex.sip.api.AWhiteListController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

public class WhiteListControllerImpl extends AWhiteListController {
	
	private static final String THIS_FILE = "TortenexWLController";		// log tag
	
	/**
	 * Null until updateWhiteList or a successful load assigns it, and while it is null every
	 * lookup is allowed. A load can also set it back to null if null was saved.
	 */
	private Set<String> whiteListedDomains;
	
	/**
	 * Replaces the white-listed domains with the given ones plus some fixed domains
	 */
	@Override
	public synchronized void updateWhiteList(Set<String> domains)
	{
		Log.d(THIS_FILE, "***** updateWhiteList *****");
		// Copies the caller's set, so later changes to that set don't reach the white list.
		// Duplicates collapse, and a null argument throws before the old set is replaced.
		whiteListedDomains = new HashSet<String>(domains);
		
		// always add some domains
		whiteListedDomains.add("/www/");
		whiteListedDomains.add("company.example");
		whiteListedDomains.add("service.example");
		whiteListedDomains.add("whatsmyuseragent.com");
		
		for (String domain : whiteListedDomains){
			Log.d(THIS_FILE, domain + " added to white-list");
		}
	}
	
	@Override
	public synchronized boolean isDomainInWhiteList(String domain)
	{
		Log.d(THIS_FILE, "isDomainInWhiteList: " + domain);
		
		if (whiteListedDomains == null)
		{
			return true;	// white list not set yet, allow all URLs
		}

		Log.d(THIS_FILE, "white list is initialized");
		return whiteListedDomains.contains(domain);
	}
	
	@Override
	public synchronized void saveWhitelistURLs(Context appContext)
	{
		Log.d(THIS_FILE, "*** saving whitelist ***");
		String filename = "whiteListURLs.txt";
		FileOutputStream fileOutStream = null;
		try {
			fileOutStream = appContext.openFileOutput(filename, Context.MODE_PRIVATE );
			ObjectOutputStream objOutStream = new ObjectOutputStream(fileOutStream);

			// Writes the set as one serialized object and replaces any earlier file. If the set is
			// still null, null is written, and a later load brings back the allow-all state.
			objOutStream.writeObject(whiteListedDomains);

			objOutStream.close();
		} catch(FileNotFoundException e){
			Log.d(THIS_FILE, "File 'whiteListURLs.txt' not found -- this shouldn't happen as Context.openFileOutput creates the file if it does not exist.");
			Log.d(THIS_FILE, e.getMessage());
		} catch(IOException e) {
			Log.d(THIS_FILE, e.getMessage());
		} finally {
			// Releases the file when writing failed before objOutStream.close().
			try {
				if (fileOutStream != null) {
					fileOutStream.close();
				}
			} catch (IOException ignorable) {}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void loadWhitelistURLs(Context appContext)
	{
		Log.d(THIS_FILE, "*** loading whitelist ***");
		String filename = "whiteListURLs.txt";
		FileInputStream fileInStream = null;
		try {
			fileInStream = appContext.openFileInput(filename);
			ObjectInputStream objInStream = new ObjectInputStream(fileInStream);
			
			// Replaces the current set with the saved one. On any exception the assignment never
			// runs, and the previous set, possibly null, stays in use.
			whiteListedDomains = (Set<String>) objInStream.readObject();
			
			objInStream.close();
		} catch(FileNotFoundException e){
			Log.d(THIS_FILE, "File 'whiteListURLs.txt' not found -- if this is the first time the program has run, it will be created when onPause is called from an Activity.");
			Log.d(THIS_FILE, e.getMessage());
		} catch(IOException e) {
			// An empty or truncated file raises an EOFException, which has no message.
			Log.d(THIS_FILE, e.toString());
		} catch (ClassNotFoundException e) {
			Log.d(THIS_FILE, e.getMessage());
		} finally {
			// Releases the file when reading failed before objInStream.close().
			try {
				if (fileInStream != null) {
					fileInStream.close();
				}
			} catch (IOException ignorable) {}
		}
	}
}

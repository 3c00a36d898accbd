/*
 * Parses the raw plist resource named "countries" into ICountry objects and caches the result in
 * one shared manager. Flag images are loaded from PNG assets only when asked for. getSharedManager
 * must be called before any parse or flag lookup, because it sets the context reference both
 * depend on, and each call replaces that reference. preCacheCountryList fills the cache on a
 * background thread, so later getCountryList calls can return the cached list.
 */
package com.tortenex.sip.api.impl;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.IPListSimpleObject;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.tortenex.sip.api.ICountry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

public class CountryManager {

	public static final String THIS_FILE = "CountryManager";
	
	/**
	 * This instance is created eagerly and holds all of the manager's state. Other code, including
	 * ContryImpl, reaches it through this field.
	 */
	protected static CountryManager sharedCountryManager = new CountryManager();
	
	/**
	 * Being weak, this reference can be cleared once the context is collected, and get() then
	 * returns null.
	 */
	protected WeakReference<Context> ctxRef;
	
	protected ArrayList<ICountry> countryList;
	
	protected class ContryImpl implements ICountry {
		
		private String name;
		
		private int dialCode;
		
		private String isoCode;
		
		public ContryImpl(String name, int dialCode, String isoCode) {
			super();
			this.name = name;
			this.dialCode = dialCode;
			this.isoCode = isoCode;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getDialCode() {
			return dialCode;
		}

		@Override
		public String getIsoCode() {
			return isoCode;
		}
		
		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public void setDialCode(int dialCode) {
			this.dialCode = dialCode;
		}

		@Override
		public void setIsoCode(String isoCode) {
			this.isoCode = isoCode;
		}

		@Override
		public Bitmap getFlag() {
			Bitmap bitmap; 
			try {
				// The context comes from the shared manager, not from the enclosing instance. The
				// path uses the lower-cased ISO code, so "GB" opens flags/gb.png. A missing file
				// raises IOException and the method returns null.
				Context ctx = sharedCountryManager.ctxRef.get();
				AssetManager assetMan = ctx.getAssets();
				InputStream istr = assetMan.open("flags/"+isoCode.toLowerCase()+".png");
				
				bitmap = BitmapFactory.decodeStream(istr);
				istr.close();
			} catch (IOException ioErr) {
				Log.d(THIS_FILE, ioErr.getMessage());
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		public String toString() {
			return name;
		}
		
		
	}
	
	public static CountryManager getSharedManager(Context context) {
		sharedCountryManager.ctxRef = new WeakReference<Context>(context);
		return sharedCountryManager;
	}
	
	/**
	 * Both methods are synchronized on the manager. A caller arriving while the pre-cache thread
	 * is parsing therefore waits, then receives the same cached list instead of parsing again.
	 */
	public synchronized ArrayList<ICountry> getCountryList() {
		if(sharedCountryManager.countryList== null) {
			sharedCountryManager.countryList = this.parseCountryPList();
		}
		return sharedCountryManager.countryList;
	}
	
	/**
	 * Trigger a parse of the list of countries in a background thread so that it's ready for the user.
	 */
	public synchronized void preCacheCountryList() {
		// Only the thread start is inside this lock. The parse itself takes getCountryList's lock
		// on the new thread, so this method returns at once.
		Runnable backgroundTask = new Runnable() {
			public void run() { sharedCountryManager.getCountryList(); }
		};
		new Thread(backgroundTask).start();
	}
	
	@SuppressWarnings("unchecked")
	protected ArrayList<ICountry> parseCountryPList() {
	
		ArrayList<ICountry> countryList = new ArrayList<ICountry>();
		PListXMLParser pListParser = new PListXMLParser();
		PListXMLHandler pListHandler = new PListXMLHandler();
		pListParser.setHandler(pListHandler);
		try {

	       	Context ctx = sharedCountryManager.ctxRef.get();
	       	String packageName = ctx.getPackageName();
	       	Resources resources = ctx.getResources();
	       	// The resource is looked up by name at runtime, and getIdentifier returns 0 when no
	       	// raw resource has that name.
	       	int countryResourceId = resources.getIdentifier("countries", "raw", packageName);
			pListParser.parse(ctx.getResources().openRawResource(countryResourceId));
		} catch(IOException err) {
		    Log.d(THIS_FILE, err.getMessage());
		}
		

		
	       // The expected shape is a root array of sections, each an array of dicts with string
	       // values for Name, DialingCode and ISOCode. The loops flatten the sections into one
	       // list in file order. Any other element type causes a ClassCastException.
	       Array countrySections = (Array)pListHandler.getPlist().getRootElement();
	       
	       for(ListIterator<PListObject> iter = countrySections.listIterator(); iter.hasNext(); ) {
	    	   Array section = (Array) iter.next();
	    	   for(ListIterator<PListObject> nextIter = section.listIterator(); nextIter.hasNext();) {
	    		   Dict entry = (Dict) nextIter.next();
	    		   Hashtable<String, PListObject> settings = new Hashtable<String, PListObject>(entry.getConfigMap());
	    		   IPListSimpleObject<String> nameObj   = (IPListSimpleObject<String>)settings.get("Name");
	    		   IPListSimpleObject<String> dialCodeObj = (IPListSimpleObject<String>)settings.get("DialingCode");
	    		   IPListSimpleObject<String> isoCODEObj  = (IPListSimpleObject<String>)settings.get("ISOCode");
	    		   
	    		   String name = nameObj.getValue();
	    		   String dialCode = dialCodeObj.getValue();
	    		   String isoCode = isoCODEObj.getValue();
	    		   
	    		   // The dial code is stored as a string and parsed here, so "44" becomes 44. A
	    		   // non-numeric value throws NumberFormatException.
	    		   ContryImpl countryImpl = new ContryImpl(name, Integer.parseInt(dialCode), isoCode);
	    		   countryList.add(countryImpl);    		   
	    	   }
	       }
		
	       return countryList;
	}
	
}

/*
 * Starts the app's web UI in Cordova and keeps a SIP service running beside it. On create it loads
 * the start page, sets a fixed user agent and passes a stored push registration id to
 * TortenexPhoneClient, or sends a C2DM registration request when none is stored. It then starts
 * the SIP service on a worker thread. onStop broadcasts an unregister, and onRestart starts the
 * service again, so the two are paired over the activity's visible life. The serviceIntent field
 * is built once and reused by every start.
 */
package com.tortenex.now;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import com.dravibex.tortenex.voip.TortenexPhoneClient;
import com.csipsimple.api.SipConfigManager;
import com.tortenex.sip.PreferenceKeys;
import com.tortenex.sip.api.impl.CountryManager;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class NowApp extends CordovaActivity
{
    private static final String USER_AGENT = "Mozilla/5.0 (TortenexClient/Android-Phone; U; Android 0.5; en-us) " +
            "AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16";
    private static final String THIS_FILE = "NowApp";
    private Intent serviceIntent;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Android only accepts window feature requests before any content is added, so these calls
        // must come before super.onCreate and loadUrl.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        super.onCreate(savedInstanceState);
        // The init override below also starts the background parse of the country list, so that
        // work begins before the page loads.
        init();
        super.loadUrl(Config.getStartUrl());

       
        // appView exists only after init(), so the user agent can be set only at this point.
        appView.getSettings().setUserAgentString(USER_AGENT);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// With a stored id the getString default is never used. Without one a registration request
    	// is sent instead, and this method does not handle its reply.
    	if (sharedPreferences.contains(PreferenceKeys.C2DM_REGISTRATON_ID)) {
    		String registrationID = sharedPreferences.getString(PreferenceKeys.C2DM_REGISTRATON_ID, ""); 
    		TortenexPhoneClient.setRegistrationId(registrationID);
    	} else {
    		Intent c2dmRegistrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
    		// In the C2DM protocol the "app" extra carries a PendingIntent that identifies the
    		// requesting application.
    		c2dmRegistrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
    		c2dmRegistrationIntent.putExtra("sender", "push-sender@company.example");
    		startService(c2dmRegistrationIntent);
    	}   
    	
    	startSipService();
    }
    
    @Override
    public void init() {
    	super.init();
    	// Passing the application context rather than the activity means the manager's weak
    	// reference points at an object that lives as long as the process.
    	CountryManager sharedCountryManager = CountryManager.getSharedManager(getApplicationContext());
    	sharedCountryManager.preCacheCountryList();
    }
    
    @Override
 	public void onStop()
    {
         super. onStop();
         Log.d(THIS_FILE, "Stopping.. ");
         // This unregister broadcast is undone by startSipService in onRestart.
         disconnect();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        startSipService();
    }
    
    private void startSipService() {
	
	    Log.d(THIS_FILE, "startSipService()");
	    // The intent is reused across restarts, and putExtra simply overwrites the same extra each
	    // time.
	    if(serviceIntent == null) {
			serviceIntent = new Intent("com.csipsimple.service.SipService");
	    }
		Thread t = new Thread("StartSip"){
			public void run() {
	            Log.d(THIS_FILE, "StartSip Asynch Call()");
	            // These preferences are written on the worker thread before startService is
	            // called, so they are already set when the service is started.
	            SipConfigManager.setPreferenceIntegerValue(NowApp.this.getApplicationContext(), "echo_mode", 1);
                SipConfigManager.setPreferenceBooleanValue(NowApp.this.getApplicationContext(), "use_wifi_in", true);
                SipConfigManager.setPreferenceBooleanValue(NowApp.this.getApplicationContext(), "use_wifi_out", true);
               
                serviceIntent.putExtra("outgoing_activity", new ComponentName(NowApp.this, NowApp.class));
	            startService(serviceIntent);
			};
		};
		t.start();
    }
 	
    private void disconnect() {
    	   
    	Log.d(THIS_FILE, "Disconnecting... ");
    	Intent outInt = new Intent("com.csipsimple.service.ACTION_OUTGOING_UNREGISTER");
    	// This carries the same component name as the start intent built in startSipService.
    	outInt.putExtra("outgoing_activity", new ComponentName(this, NowApp.class));		
    	sendBroadcast(outInt);
      
    }
    
   

}

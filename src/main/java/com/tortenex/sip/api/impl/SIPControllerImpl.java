/*
 * A process-wide controller that, on first creation, binds the SIP service and registers a
 * connectivity receiver. It manages accounts through the SipProfile content provider and places
 * calls through the bound ISipService. Registering a profile first deletes every existing profile,
 * which also broadcasts a service restart request. A call waits up to five seconds for the binding
 * and then dials from the last active profile. needsServiceRestart is set through its setter and
 * consumed by restartAllServicesDueToNetworkChange.
 */
package com.tortenex.sip.api.impl;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipProfile;
import com.csipsimple.service.SipService;
import com.tortenex.sip.api.ISIPController;

import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the ISIPController
 */
public class SIPControllerImpl implements ISIPController { 

	
	/**
	 * Set once by getInstance. The constructor binds a service and registers a receiver, so each
	 * extra instance would repeat both.
	 */
	private static SIPControllerImpl THE_SIP_CONTROLLER_IMPL;
	
	private static final String	THIS_FILE = "SIPControllerImpl";
	
	/**
	 * PBX_URI serves as both registrar and proxy, while PBX_DOMAIN is the host part of account ids
	 * and call targets.
	 */
	private static final String PBX_URI = "sip:sip.voicepbx.example";
			
	private static final String PBX_DOMAIN = "sip.voicepbx.example";
	
	/**
	 * This field is volatile because onServiceConnected writes it on the main thread, while
	 * WaitForService reads it from the calling thread.
	 */
	private volatile ISipService service;
	
	private boolean needsServiceRestart = false;
	
	/**
	 * Service connection for the Sip Service. 
	 */
	 private ServiceConnection connection = new ServiceConnection() {
		
		
		public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(THIS_FILE, "Service is connected");
            service = ISipService.Stub.asInterface(binder);
        }
        
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(THIS_FILE, "Service is disconnected");
        }
    };
	
    /**
     * Binds the sip service and registers for connectivity changes.
     * @param context
     */
	public SIPControllerImpl(Context context) {
	  Log.d(THIS_FILE, "Binding SipService to service connection");
	  // Binding is asynchronous, and BIND_AUTO_CREATE creates the service when needed. service
	  // therefore stays null until onServiceConnected runs.
	  context.bindService(new Intent(context, SipService.class), connection, Context.BIND_AUTO_CREATE);
	  
	  Log.d(THIS_FILE, "######## REGISTERING ConnectivityChangeReceiver ###### ");
	  context.registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	  Log.d(THIS_FILE, "######## REGISTERING ConnectivityChangeReceiver - DONE ###### ");

	}
	
	/**
	 * Returns the shared controller, creating it on first use.
	 */
	public static synchronized SIPControllerImpl getInstance(Context context) {
		// Only the context from the first call is used. Later calls ignore their argument.
		if(THE_SIP_CONTROLLER_IMPL == null) {
			THE_SIP_CONTROLLER_IMPL = new SIPControllerImpl(context);
		}
		
		return THE_SIP_CONTROLLER_IMPL;
	}

	
	  public void disconnectService(Context context) {
	        try
	        {
	            // unbindService throws IllegalArgumentException when the connection is not bound,
	            // and any such exception is ignored here.
	            context.unbindService(this.connection);
	        } catch(Exception ignorable)
	        {}
	    }


	    public boolean isNeedsServiceRestart()
	    {
	        return this.needsServiceRestart;
	    }


	    public void setNeedsServiceRestart(boolean needsServiceRestart)
	    {
	        this.needsServiceRestart = needsServiceRestart;
	    }

	    public void restartAllServicesDueToNetworkChange(Context context)
	    {

	        // The flag is cleared whether or not a restart happened, so one request leads to at
	        // most one askThreadedRestart. service must already be bound at this point.
	        if (this.needsServiceRestart) {
	            try {
	                Log.d(THIS_FILE, "$$$$$ CALLING askThreadedRestart");
	                service.askThreadedRestart();
	            } catch (RemoteException e) {
	                System.err.println("Service can't be called to askThreadedRestart");
	                e.printStackTrace();
	            }
	        }
	        this.needsServiceRestart = false;
	    }

	    private void restartAsync(final Context context) {
	    	
	    	Log.d(THIS_FILE, "Call restartAsynch");
	    	// The broadcast is sent on a new thread, so callers such as disconnectAll return
	    	// without waiting.
	    	Thread async = new Thread() {
	    		
	    		public void run() {
	    			
	    			Log.d(THIS_FILE, "Restarting SipService");
	    			Intent intent = new Intent("com.csipsimple.service.ACTION_SIP_REQUEST_RESTART");
	    			context.sendBroadcast(intent);
	    		}
	    	};
	    	
	    	async.start();
	    }
	    
	    
	    /* (non-Javadoc)
	     * @see com.tortenex.sip.api.ISIPController#registerSipProfile(android.content.Context, java.lang.String, java.lang.String)
	     */
	  public void registerSipProfile(Context context, String userName, String password) {
		  Log.d(THIS_FILE, "Register Simple Sip Profile");
		  SipProfile simpleProfile = createDefaultSipProfile();
          // For example, userName "john doe" gives "john doe <sip:john%20doe@PBX_DOMAIN>", because
          // Uri.encode escapes the space.
          simpleProfile.acc_id = userName + " <sip:" + Uri.encode(userName) + "@" + PBX_DOMAIN + ">";
          simpleProfile.display_name = userName;
          // The password sits in the data field, and the default profile marks that data as a
          // plain password.
          simpleProfile.data = password;
          simpleProfile.username = userName;
	      registerSipProfile(context, simpleProfile);
	  }
	  
	  /**
	   * @return a profile for the PBX with digest auth over TCP
	   */
	  private SipProfile createDefaultSipProfile() {
          final SipProfile sipProfile = new SipProfile();
          sipProfile.reg_uri = PBX_URI;
          sipProfile.realm = "*";
          sipProfile.scheme = SipProfile.CRED_SCHEME_DIGEST;
          sipProfile.datatype = SipProfile.CRED_DATA_PLAIN_PASSWD;
          sipProfile.transport = 2; // TCP
          sipProfile.proxies = new String[] {PBX_URI};
          return sipProfile;
	      
	  }
	    
	    /*
	     * (non-Javadoc)
	     * @see com.tortenex.sip.api.ISIPController#registerSipProfile(android.content.Context, com.csipsimple.api.SipProfile)
	     */
	    public void registerSipProfile(Context context, SipProfile sipProfile)
	    {
	        Log.d(THIS_FILE, "Register Complex SipProfile");
	        // Existing profiles are deleted before the insert so that only this profile remains.
	        // The restart broadcast from disconnectAll runs on its own thread, so it is not
	        // ordered against the insert.
	        this.disconnectAll(context);
	        context.getContentResolver().insert(SipProfile.ACCOUNT_URI, sipProfile.getDbContentValues());
	        // This loop only logs the ids now stored.
	        List<SipProfile> sipProfilesRegistered = SipProfile.getAllProfiles(context, false);
	        Iterator<SipProfile> iter = sipProfilesRegistered.iterator();
	        while (iter.hasNext()) {
	            SipProfile profile = iter.next();
	            Log.d(THIS_FILE, "Sip Profile Registered: " + profile.id);
	        }
	    }

	
	    /*
	     * (non-Javadoc)
	     * @see com.tortenex.sip.api.ISIPController#disconnectAll(android.content.Context)
	     */
	public void disconnectAll(Context context) {
		Log.d(THIS_FILE, "Disconnect All From Service");
		// Passing false lists every profile, active or not, as in sipProfileIsRegistered below.
		List<SipProfile> sipProfilesRegistered = SipProfile.getAllProfiles(context, false);
		for(Iterator<SipProfile> nextSipProfileIter = sipProfilesRegistered.iterator(); nextSipProfileIter.hasNext();) {
			SipProfile nextSipProfile = nextSipProfileIter.next();
			Log.d(THIS_FILE, "Deleting Profile: "+nextSipProfile.display_name+"/"+nextSipProfile.id);
			// Each profile is deleted through its id-specific URI.
			context.getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_URI, nextSipProfile.id), null, null);
		}
		restartAsync(context);
	}

	/**
	 * Wait up to 5 seconds for the sip service to be bound.  Returns true if the service is not null, false if the service is null. 
	 * @return - true if service isn't null
	 * @throws InterruptedException
	 */
	private boolean WaitForService() throws InterruptedException {
		
		// The loop polls once per second up to five times, blocking the caller for about five
		// seconds at worst. onServiceConnected is delivered on the main thread, so a wait run on
		// the main thread cannot see the binding complete.
		if ( service == null )
        {
            Log.d(THIS_FILE, "Service is null, sleeping");
            int counter = 0;
            while (counter < 5 && service == null)
            {
                System.out.println("Sleeping for 1 sec, waiting for service to be bound");
                Thread.sleep(1*1000);
                ++counter;
            }
        }
		
		if (service == null) {
			Log.d(THIS_FILE, "Service is still null");
		}
		return null != service;
	}
	
	/**
	 * Initiate a call using the Phone / SIP Service.
	 */
	public void initiateCall(Context context, String numberToCall, String displayName) {
		
		try {
			if(WaitForService()) {
			
	            if ( TextUtils.isEmpty(numberToCall) )
	            {
	                Log.d(THIS_FILE, "Number is null/empty");
	            }else
	            {
	                Log.d(THIS_FILE, "Initiate call to "+numberToCall);
	                
	                // The last active profile is used as the caller
	                Long   accountToUse = new Long(-1);
	                List<SipProfile> allSipProfiles = SipProfile.getAllProfiles(context, true);
	                Iterator<SipProfile> sipProfIter = allSipProfiles.iterator();
	                while (sipProfIter.hasNext()) {
	                    SipProfile sipProfile = sipProfIter.next();
	                    accountToUse = sipProfile.id;
	                }
	                if ( accountToUse.longValue() != -1)
	                {
	                    Log.d(THIS_FILE, "Found account to call from");
	                    
	                    try {
	                        // For example, numberToCall "1234" becomes "sip:1234@" followed by
	                        // PBX_DOMAIN.
	                        String sipUriToCall = "sip:" + numberToCall + "@"+PBX_DOMAIN;
	                        Log.d(THIS_FILE, "CALLING "+sipUriToCall);
	                        // The profile id is narrowed to an int for makeCall.
	                        service.makeCall(sipUriToCall, accountToUse.intValue());
	                    } catch (RemoteException e) {
	                        System.err.println("Service can't be called to make the call");
	                        e.printStackTrace();
	                    }
	                }
	                else
	                {
	                    System.err.println("No accounts found to call from");
	                }
	            }
			}
		} catch (Exception ex) {
			// This catches InterruptedException from WaitForService along with any other failure,
			// and only logs it.
			Log.e(THIS_FILE, "Error making call", ex);
		}
	}

	/**
	 * Return true if a sip profile has been registered.
	 */
	@Override
	public boolean sipProfileIsRegistered(Context context) {
        boolean sipProfileIsRegistered = false;
        
        // Any stored profile counts as registered, whether it is active or not.
        List<SipProfile> allSipProfiles = SipProfile.getAllProfiles(context, false /* showOnlyActive */);
        if (!allSipProfiles.isEmpty())
        {
        	sipProfileIsRegistered = true;
        }
        
        return sipProfileIsRegistered;
	}

}

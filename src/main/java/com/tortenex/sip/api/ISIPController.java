package com.tortenex.sip.api;

import android.content.Context;

import com.csipsimple.api.SipProfile;

/**
 * API for controlling SIP-related functions.
 *
 */
public interface ISIPController {
	
	/**
	 * Register the given SipProfile with the sip service. 
	 * @param context - the context to use
	 * @param sipProfile - the SipProfile to register
	 */
	public void registerSipProfile(Context context, SipProfile sipProfile);
	
	/**
	 * Register a default SipProfile built from the given login and password.
	 */
	public void registerSipProfile(Context context, String userName, String password);
	
	/**
	 * Disconnect all sip profiles.
	 * 
	 * @param context
	 */
	public void disconnectAll(Context context);
	
	/**
	 * Initiate a call to the given destination string. 
	 *
	 */
	public void initiateCall(Context context, String numberToCall, String displayName);
	
	/**
	 * True when at least one SIP profile is stored.
	 */
	public boolean sipProfileIsRegistered(Context context);
}

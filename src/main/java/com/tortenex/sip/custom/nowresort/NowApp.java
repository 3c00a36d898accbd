/*
 * Runs the app's Cordova web UI as an activity and ties the SIP background service to the
 * activity's lifecycle. onCreate loads the start page with a fixed User-Agent, then either reuses
 * a stored C2DM registration id or requests one, and then starts the SIP service. onStop
 * broadcasts an unregister request, and onRestart starts the service again.
 */
package com.tortenex.sip.custom.nowresort;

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

public class NowApp extends CordovaActivity {
	private static final String THIS_FILE = "NowApp";

	private Intent serviceIntent;
	private static final String USER_AGENT = "Mozilla/5.0 (TortenexClient/Android-Phone; U; Android 0.5; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, because Android accepts window features only before
		// content is added.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);

		super.onCreate(savedInstanceState);

		init();

		// load the configured start page
		super.loadUrl(Config.getStartUrl());

		// set the custom User-Agent header
		appView.getSettings().setUserAgentString(USER_AGENT);

		//
		// check if a C2DM notification registration id has been received yet --
		// if not ask for one
		//
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A stored id is passed on instead of registering again. Without one, a C2DM REGISTER
		// request is sent, and nothing in this class stores the reply.
		if (prefs.contains(PreferenceKeys.C2DM_REGISTRATON_ID)) {
			String registrationID = prefs.getString(PreferenceKeys.C2DM_REGISTRATON_ID, "");
			TortenexPhoneClient.setRegistrationId(registrationID);
		} else {
			Intent registrationIntent = new Intent(
					"com.google.android.c2dm.intent.REGISTER");
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this,
					0, new Intent(), 0));
			registrationIntent.putExtra("sender", "sender@company.example");
			startService(registrationIntent);
		}

		startSipService();
	}

	@Override
	public void init() {
		super.init();

		// pre-cache country list
		CountryManager sharedCountryManager = CountryManager
				.getSharedManager(getApplicationContext());
		sharedCountryManager.preCacheCountryList();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(THIS_FILE, "Stopping.. ");
		// Unregisters each time the activity stops; onRestart starts the service again.
		disconnect();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		startSipService();
	}

	private void startSipService() {
		Log.d(THIS_FILE, "startSipService()");

		// Created once and reused, so each restart puts the outgoing_activity extra on the same
		// intent again and overwrites the earlier value.
		if (serviceIntent == null) {
			serviceIntent = new Intent("com.csipsimple.service.SipService");
		}

		// The preference writes and startService run off the main thread. The three settings are
		// written first, so they are in place before each start request is sent.
		Thread startThread = new Thread("StartSip") {
			public void run() {
				Log.d(THIS_FILE, "StartSip Asynch Call()");
				SipConfigManager.setPreferenceIntegerValue(
						getApplicationContext(),
						"echo_mode",
						1);
				SipConfigManager.setPreferenceBooleanValue(
						getApplicationContext(), "use_wifi_in",
						true);
				SipConfigManager.setPreferenceBooleanValue(
						getApplicationContext(), "use_wifi_out",
						true);
				serviceIntent.putExtra("outgoing_activity",
						new ComponentName(NowApp.this, NowApp.class));
				startService(serviceIntent);
			}
		};
		startThread.start();
	}

	private void disconnect() {
		Log.d(THIS_FILE, "Disconnecting... ");
		Intent intent = new Intent(
				"com.csipsimple.service.ACTION_OUTGOING_UNREGISTER");
		// Names this activity, the same value given as the outgoing_activity extra when the
		// service was started.
		intent.putExtra("outgoing_activity", new ComponentName(this,
				NowApp.class));
		sendBroadcast(intent);
	}

}

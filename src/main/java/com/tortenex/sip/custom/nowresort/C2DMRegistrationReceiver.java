/*
 * Takes the registration id from the broadcast extras, writes it to the default shared preferences
 * so a later launch can reuse it without asking C2DM again, and passes it to TortenexPhoneClient
 * for the current run.
 */
package com.tortenex.sip.custom.nowresort;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravibex.tortenex.voip.TortenexPhoneClient;
import com.tortenex.sip.PreferenceKeys;

/**
 * Receives C2DM's answer to NowApp's registration request. The registration id is stored for the
 * next start and handed to TortenexPhoneClient for getDeviceToken.
 */
public class C2DMRegistrationReceiver extends BroadcastReceiver {
	private static final String THIS_FILE = "C2DMRegistrationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without this extra gives null here.
		String registrationId = intent.getStringExtra("registration_id");
		Log.d(THIS_FILE, "C2DM registration received");
		// A null id clears the stored key, since putString with null acts as remove; commit writes
		// before the receiver returns, so a reader right after sees the value.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PreferenceKeys.C2DM_REGISTRATON_ID, registrationId).commit();
		TortenexPhoneClient.setRegistrationId(registrationId);
	}
}

/*
 * Turns each connectivity broadcast into a pending-restart mark on the shared SIP controller and
 * does no restart itself, so several changes before the next check still give one restart.
 */
package com.tortenex.sip.api.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Flags the shared SIP controller for a restart on each connectivity change;
 * restartAllServicesDueToNetworkChange() reads and clears the flag.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

	private static final String THIS_FILE = "ConnectivityChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(THIS_FILE, "Connectivity changed");
		SIPControllerImpl.getInstance(context).setNeedsServiceRestart(true);
	}
}

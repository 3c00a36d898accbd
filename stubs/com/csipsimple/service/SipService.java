/*
 * Stand-in for the embedded SIP service (com.csipsimple.service.SipService). No SIP stack, PBX or
 * audio device is behind it: a call made through its binder is kept as an active call session, and
 * a restart drops the sessions, as a restarted SIP stack holds no call.
 */
package com.csipsimple.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;

import java.util.ArrayList;
import java.util.List;

/**
 * A session stays in the list until askThreadedRestart clears it, since nothing here ends a call.
 */
public class SipService extends Service {

	private final List<SipCallSession> calls = new ArrayList<SipCallSession>();

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void makeCall(String callee, int accountId) {
			synchronized (calls) {
				calls.add(new SipCallSession(callee, accountId, true));
			}
		}

		@Override
		public SipCallSession[] getCalls() {
			synchronized (calls) {
				return calls.toArray(new SipCallSession[calls.size()]);
			}
		}

		@Override
		public void askThreadedRestart() {
			synchronized (calls) {
				calls.clear();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}

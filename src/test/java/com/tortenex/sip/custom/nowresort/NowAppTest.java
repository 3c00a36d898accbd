/*
 * Launches NowApp through NowAppHost and checks what start-up leaves behind: the loaded page and
 * user agent, the started services in order, the SIP preferences written, and the country list
 * loaded in the background. It then checks the unregister sent on stop and the new registration on
 * return. The second test stores a registration id first, so no C2DM request may be started and
 * getDeviceToken must answer with the stored id.
 */
package com.tortenex.sip.custom.nowresort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.csipsimple.api.SipConfigManager;
import com.tortenex.sip.api.impl.CountryManager;
import com.tortenex.testing.LenientServiceIntentShadow;
import com.tortenex.testing.NowAppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

/** Launching the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LenientServiceIntentShadow.class)
public class NowAppTest {

	@Test
	public void launchLoadsStartPageAsksC2dmStartsSipServiceAndUnregistersOnStop() throws Exception {
		// Empties the cached country list by reflection, so the await further down passes only if
		// the launch loads the list again.
		Field countryList = CountryManager.class.getDeclaredField("countryList");
		countryList.setAccessible(true);
		countryList.set(CountryManager.getSharedManager(null), null);
		NowAppHost host = new NowAppHost().launch();
		ShadowApplication app = shadowOf(host.app);

		assertEquals(NowAppHost.START_URL, shadowOf(host.appView).getLastLoadedUrl());
		assertTrue(host.appView.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (TortenexClient/Android-Phone;"));

		// getNextStartedService takes intents in start order, so the C2DM request has to be read
		// before the SIP service start.
		Intent c2dm = app.getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", c2dm.getAction());
		assertNotNull(c2dm.getParcelableExtra("app"));
		// The SIP service start comes later, after background work, so the test waits for it.
		NowAppHost.await(() -> app.peekNextStartedService() != null);
		Intent sip = app.getNextStartedService();
		assertEquals("com.csipsimple.service.SipService", sip.getAction());
		assertEquals(new ComponentName(host.app, NowApp.class), sip.getParcelableExtra("outgoing_activity"));
		SharedPreferences sipPrefs = host.app.getSharedPreferences(SipConfigManager.PREFS_NAME, 0);
		assertEquals(1, sipPrefs.getInt("echo_mode", 0));
		assertTrue(sipPrefs.getBoolean("use_wifi_in", false));
		assertTrue(sipPrefs.getBoolean("use_wifi_out", false));
		NowAppHost.await(() -> countryList.get(CountryManager.getSharedManager(host.app)) != null);

		host.controller.pause().stop();
		// The most recent broadcast must be the unregister sent as the activity stops.
		Intent unregister = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
		assertEquals("com.csipsimple.service.ACTION_OUTGOING_UNREGISTER", unregister.getAction());
		assertEquals(new ComponentName(host.app, NowApp.class), unregister.getParcelableExtra("outgoing_activity"));

		// Returning runs onRestart, onStart and onResume, and the SIP service has to be started
		// again there.
		host.controller.restart().resume();
		NowAppHost.await(() -> app.peekNextStartedService() != null);
		assertEquals("registered again on return", "com.csipsimple.service.SipService", app.getNextStartedService().getAction());
	}

	@Test
	public void storedRegistrationIdIsReusedWithoutAskingC2dm() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("c2dmRegistrationId", "stored-id").commit();
		NowAppHost host = new NowAppHost().launch();

		NowAppHost.await(() -> shadowOf(host.app).peekNextStartedService() != null);
		assertEquals("com.csipsimple.service.SipService", shadowOf(host.app).getNextStartedService().getAction());
		// Null proves SIP was the only service started, so no REGISTER intent went to C2DM.
		assertNull(shadowOf(host.app).getNextStartedService());
		String callbackId = host.exec("getDeviceToken", "[]");
		// The whole result string is the failure message, to show what came back instead.
		assertTrue(host.results(), host.results().contains(callbackId + " {\"token\":\"stored-id\"}"));
	}
}

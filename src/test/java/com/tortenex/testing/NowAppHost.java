/*
 * Stands in for the page's JavaScript. Every plugin call and every result poll is a
 * WebChromeClient.onJsPrompt call whose default value starts with gap and carries the secret from
 * the first gap_init prompt. Replies pile up in one string that tests search with contains.
 * calls() queries the SIP service binder directly, and idle and await drain the main looper so
 * posted work runs before a check. launch() must come before exec or results, because both need
 * appView and the secret.
 */
package com.tortenex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.JsPromptResult;

import com.csipsimple.api.ISipService;
import com.csipsimple.api.SipCallSession;
import com.csipsimple.service.SipService;
import com.tortenex.sip.api.impl.SIPControllerImpl;
import com.tortenex.sip.custom.nowresort.NowApp;

import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * A new app process as Android makes it: the SIP service's binder registered for bindService, no
 * SIP controller yet. launch() starts NowApp; exec() calls the plugin the way cordova.js does.
 */
public class NowAppHost {
	public static final String START_URL = "file:///android_asset/www/index.html";

	public final Application app = RuntimeEnvironment.getApplication();
	public final ISipService sipService;
	public ActivityController<NowApp> controller;
	public CordovaWebView appView;
	private String secret;
	private int callbacks;
	private String results = "";

	public NowAppHost() throws Exception {
		// Clears the controller singleton by reflection, so no controller carries over from an
		// earlier test.
		Field controllerInstance = SIPControllerImpl.class.getDeclaredField("THE_SIP_CONTROLLER_IMPL");
		controllerInstance.setAccessible(true);
		controllerInstance.set(null, null);
		// Binding to SipService in the app gets this same in-process binder, once it is registered
		// below.
		IBinder binder = Robolectric.setupService(SipService.class).onBind(null);
		sipService = ISipService.Stub.asInterface(binder);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), binder);
	}

	public NowAppHost launch() {
		controller = Robolectric.buildActivity(NowApp.class).setup();
		appView = (CordovaWebView) controller.get().findViewById(100);
		// The secret returned here must be repeated in every later gap: and gap_poll: prompt.
		secret = prompt("", "gap_init:0");
		return this;
	}

	private String prompt(String message, String defaultValue) {
		// The listener ignores confirm and cancel; only the string the chrome client sets is read.
		JsPromptResult result = new JsPromptResult(r -> { });
		appView.getWebChromeClient().onJsPrompt(appView, START_URL, message, defaultValue, result);
		return result.getStringResult();
	}

	/** Calls the plugin action; returns the callback id its results carry. */
	public String exec(String action, String jsonArgs) {
		// Ids count up per host, so the third exec gets TortenexPhoneClient3 and its reply can be
		// told apart.
		String callbackId = "TortenexPhoneClient" + (++callbacks);
		// Results that are ready right away come back from the prompt itself, and a null return
		// adds nothing.
		results += nullToEmpty(prompt(jsonArgs, "gap:[" + secret + ",\"TortenexPhoneClient\",\"" + action + "\",\"" + callbackId + "\"]"));
		idle();
		return callbackId;
	}

	/** The plugin results sent to the page so far, as cordova.js reads them. */
	public String results() {
		results += nullToEmpty(prompt("", "gap_poll:" + secret));
		return results;
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public SipCallSession[] calls() throws Exception {
		return sipService.getCalls();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work done on other threads. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Gives up after ten seconds; each round drains the main looper, then sleeps 10 ms so
		// other threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(10);
		}
	}
}

/*
 * Calls each plugin action through NowAppHost.exec, the same bridge prompt the page uses, and
 * checks the effects in three places: the bridge results it has gathered, the profiles and calls
 * held by the in-process SIP service, and the dialogs, activities and broadcasts Robolectric
 * records. Each test gets a freshly launched host. A reply is found by its code, the callback id
 * exec returned, and its payload; for example, the second exec of a test that succeeds with no
 * data answers "S01 TortenexPhoneClient2 {}".
 */
package com.dravibex.tortenex.voip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.csipsimple.api.SipCallSession;
import com.csipsimple.api.SipProfile;
import com.sun.net.httpserver.HttpServer;
import com.tortenex.sip.api.AWhiteListController;
import com.tortenex.sip.api.CurrentCallHolder;
import com.tortenex.sip.ui.DialpadTortenex;
import com.tortenex.testing.LenientServiceIntentShadow;
import com.tortenex.testing.NowAppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** The plugin's actions, called from the page through Cordova's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LenientServiceIntentShadow.class)
public class TortenexPhoneClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private NowAppHost host;

	@Before
	public void launch() throws Exception {
		host = new NowAppHost().launch();
	}

	/**
	 * Passing false returns every stored profile, whether active or not.
	 */
	private List<SipProfile> profiles() {
		return SipProfile.getAllProfiles(host.app, false);
	}

	@Test
	public void registerAccountReplacesStoredProfilesWithOneForThePbx() {
		// The second registration must replace the first rather than add a second profile.
		host.exec("registerAccount", "[\"alice\",\"secret1\"]");
		host.exec("registerAccount", "[\"bob\",\"secret2\"]");

		List<SipProfile> stored = profiles();
		assertEquals(1, stored.size());
		SipProfile bob = stored.get(0);
		// The account id, registrar and proxy all point at the PBX host; only the user name comes
		// from the arguments.
		assertEquals("bob <sip:bob@sip.voicepbx.example>", bob.acc_id);
		assertEquals("bob", bob.username);
		assertEquals("secret2", bob.data);
		assertEquals("sip:sip.voicepbx.example", bob.reg_uri);
		assertEquals(SipProfile.CRED_SCHEME_DIGEST, bob.scheme);
		assertEquals(2, bob.transport);
		assertArrayEquals(new String[] {"sip:sip.voicepbx.example"}, bob.proxies);
	}

	@Test
	public void disconnectAccountDeletesEveryProfileAndAsksForRestart() throws Exception {
		host.exec("registerAccount", "[\"alice\",\"secret1\"]");
		// The callback id is TortenexPhoneClient2, because registerAccount used the first one.
		String callbackId = host.exec("disconnectAccount", "[]");

		assertTrue(host.results().contains("S01 " + callbackId + " {}"));
		assertTrue(profiles().isEmpty());
		// Waits for the restart broadcasts, counting all of them since launch, so register and
		// disconnect together must have sent at least two.
		NowAppHost.await(() -> shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> "com.csipsimple.service.ACTION_SIP_REQUEST_RESTART".equals(i.getAction())).count() >= 2);
	}

	@Test
	public void networkChangeRestartsTheServiceOnce() throws Exception {
		host.exec("registerAccount", "[\"alice\",\"secret1\"]");
		host.exec("makeCall", "[\"100\",\"Desk\"]");
		// No connectivity broadcast has come yet, so the flag is clear and the call made above
		// must survive.
		String callbackId = host.exec("restartAllServicesDueToNetworkChange", "[]");
		assertTrue(host.results().contains("S01 " + callbackId + " {}"));
		assertEquals("no change, no restart", 1, host.calls().length);

		// Idling delivers the broadcast to ConnectivityChangeReceiver, which sets the flag.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		NowAppHost.idle();
		// This check reads the flag and restarts, and the restart drops the call.
		host.exec("restartAllServicesDueToNetworkChange", "[]");
		assertEquals("the restart drops the calls", 0, host.calls().length);

		host.exec("makeCall", "[\"101\",\"Desk\"]");
		// The restart above cleared the flag and no broadcast followed, so this second check
		// leaves call 101 alone.
		host.exec("restartAllServicesDueToNetworkChange", "[]");
		assertEquals("one change, one restart", 1, host.calls().length);
	}

	@Test
	public void makeCallCallsThePbxFromTheLastActiveProfile() throws Exception {
		// Disconnecting first leaves no profile to call from.
		host.exec("disconnectAccount", "[]");
		host.exec("makeCall", "[\"5551234\",\"Nobody\"]");
		assertEquals("no profile, no call", 0, host.calls().length);

		host.exec("registerAccount", "[\"alice\",\"secret1\"]");
		// Inserted after alice's profile, so an action that ignored the active state could pick
		// it.
		SipProfile inactive = new SipProfile();
		inactive.active = false;
		host.app.getContentResolver().insert(SipProfile.ACCOUNT_URI, inactive.getDbContentValues());
		host.exec("makeCall", "[\"5551234\",\"Bob Smith\"]");

		SipCallSession[] calls = host.calls();
		assertEquals(1, calls.length);
		// The dialled number becomes the user part of a URI at the PBX host.
		assertEquals("sip:5551234@sip.voicepbx.example", calls[0].getRemoteContact());
		// The call must come from the first active profile by id, which is alice's.
		assertEquals(SipProfile.getAllProfiles(host.app, true).get(0).id, calls[0].getAccId());
		// The second argument is kept as the current call's name.
		assertEquals("Bob Smith", CurrentCallHolder.getCurrentCallName(host.app));

		// An empty number is dropped, so the count stays at the one call made above.
		host.exec("makeCall", "[\"\",\"Empty\"]");
		assertEquals("an empty number makes no call", 1, host.calls().length);
	}

	@Test
	public void showDialPadAsksForLoginUntilAProfileIsStored() {
		String callbackId = host.exec("showDialPad", "[]");
		// The action still succeeds without a profile, but it shows an alert in place of the
		// dialpad.
		assertTrue(host.results().contains("S01 " + callbackId));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please log in before using the dialpad.", shadowOf(alert).getMessage());
		assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// Null means NowApp started no activity.
		assertEquals(null, shadowOf(host.controller.get()).getNextStartedActivity());

		host.exec("registerAccount", "[\"alice\",\"secret1\"]");
		host.exec("showDialPad", "[]");
		assertEquals(DialpadTortenex.class.getName(),
				shadowOf(host.controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void postPhotoPostsTheImageAsJpeg() throws Exception {
		// A fixed 3000-byte pattern that the server must receive byte for byte.
		byte[] image = new byte[3000];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		File file = folder.newFile("photo.jpg");
		Files.write(file.toPath(), image);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// A one-slot array lets the handler lambda, which may only capture effectively final
		// variables, pass the header out.
		String[] contentType = new String[1];
		// Port 0 lets the system pick a free port, which is read back into the URL below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			contentType[0] = exchange.getRequestHeaders().getFirst("Content-type");
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(received);
			}
			// The length 2 matches the "ok" body written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
			String callbackId = host.exec("postPhoto", "[\"file://" + file + "\",\"" + url + "\"]");
			assertTrue(host.results().contains("S01 " + callbackId));
			assertArrayEquals(image, received.toByteArray());
			assertEquals("image/jpeg", contentType[0]);

			// A path that does not exist fails with the F09 code and the message text after the
			// callback id.
			String missing = host.exec("postPhoto", "[\"file://" + file + ".missing\",\"" + url + "\"]");
			assertTrue(host.results().contains("F09 " + missing + " sImage File not found."));
		} finally {
			// Stops the server even when an assertion above fails, so the port is freed.
			server.stop(0);
		}
	}

	@Test
	public void deviceTokenIsTheC2dmRegistrationId() {
		// The category is the app's package, so the app's registration receiver accepts the
		// broadcast; idling then delivers it before the token is asked for.
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory(host.app.getPackageName()).putExtra("registration_id", "reg-42");
		host.app.sendBroadcast(registration);
		NowAppHost.idle();
		String callbackId = host.exec("getDeviceToken", "[]");

		assertTrue(host.results().contains("S01 " + callbackId + " {\"token\":\"reg-42\"}"));
		// The receiver also keeps the id under this preference key, which is the key a later
		// launch reads.
		assertEquals("reg-42", PreferenceManager.getDefaultSharedPreferences(host.app).getString("c2dmRegistrationId", null));
	}

	@Test
	public void whiteListAllowsGivenAndFixedDomainsOnly() {
		String callbackId = host.exec("updateWhiteListURLS", "[\"shop.example\",\"news.example\"]");
		assertTrue(host.results().contains("S01 " + callbackId + " {}"));

		AWhiteListController whiteList = AWhiteListController.getInstance();
		assertTrue(whiteList.isDomainInWhiteList("shop.example"));
		assertTrue(whiteList.isDomainInWhiteList("news.example"));
		// company.example was never passed but is allowed, so the list keeps fixed domains beside
		// the given ones, while evil.example is refused.
		assertTrue(whiteList.isDomainInWhiteList("company.example"));
		assertFalse(whiteList.isDomainInWhiteList("evil.example"));
	}

	@Test
	public void activityIndicatorShowsTheMessageThenHides() {
		host.exec("showActivityIndicator", "[\"Uploading\"]");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Uploading", shadowOf(dialog).getMessage());
		String callbackId = host.exec("hideActivityIndicator", "[]");
		assertTrue(host.results().contains("S01 " + callbackId + " {}"));
		assertFalse(dialog.isShowing());

		// With no argument the message falls back to Loading...
		host.exec("showActivityIndicator", "[]");
		assertEquals("Loading...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void cameraOptionsReturnThePickedTitle() {
		// Each option is an object with a title, and the titles become the alert items in the same
		// order.
		String callbackId = host.exec("showCameraOptions", "[[{\"title\":\"Take Photo\"},{\"title\":\"Choose Existing\"}]]");
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] {"Take Photo", "Choose Existing"}, options.getItems());

		// Clicking item 1 answers with that item's title as the payload.
		options.clickOnItem(1);
		assertTrue(host.results().contains("S01 " + callbackId + " sChoose Existing"));
	}
}

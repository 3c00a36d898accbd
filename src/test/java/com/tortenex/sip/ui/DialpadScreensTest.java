/*
 * Builds DialpadTortenex on a host whose SIP controller already holds alice's profile and never
 * launches NowApp. It presses views looked up by resource name and checks the dial text, the
 * country button and the calls reaching the in-process SIP service. Contacts come from the
 * ContactsProvider below, and the country picker is built from the dialpad's request intent with
 * its result fed back by hand. The last test checks that the white list survives pause and resume.
 */
package com.tortenex.sip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortenex.sip.api.AWhiteListController;
import com.tortenex.sip.api.CurrentCallHolder;
import com.tortenex.sip.api.ICountry;
import com.tortenex.sip.api.impl.SIPControllerImpl;
import com.tortenex.testing.NowAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** The dialpad and the country picker. */
@RunWith(RobolectricTestRunner.class)
public class DialpadScreensTest {

	/** A contacts provider holding one phone row, standing where Android's own would. */
	public static class ContactsProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor's columns are whatever the caller projected, here the name and number
			// loadContact asks for.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only phone row 7 exists; any other Uri gets an empty cursor, which loadContact turns
			// into an empty ContactInfo.
			if (uri.equals(Uri.withAppendedPath(Phone.CONTENT_URI, "7"))) {
				// The number is formatted on purpose, to show the dial text keeps the formatting
				// while the call strips it.
				cursor.newRow().add(Phone.DISPLAY_NAME, "Ann Lee").add(Phone.NUMBER, "(555) 123-4567");
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining methods do nothing, because the dialpad only queries.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private NowAppHost host;
	private ActivityController<DialpadTortenex> dialpad;

	@Before
	public void openDialpad() throws Exception {
		host = new NowAppHost();
		SIPControllerImpl.getInstance(host.app).registerSipProfile(host.app, "alice", "secret1");
		dialpad = Robolectric.buildActivity(DialpadTortenex.class).setup();
		// Runs the work the dialpad posted while it started.
		NowAppHost.idle();
	}

	private void press(String name) {
		Activity activity = dialpad.get();
		// Looking views up by name needs no generated R class in the test.
		activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
	}

	private String text(String name) {
		Activity activity = dialpad.get();
		return ((TextView) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()))).getText().toString();
	}

	@Test
	public void digitsBackspaceAndCallButtonDialThroughTheSipService() throws Exception {
		int bound = shadowOf(host.app).getBoundServiceConnections().size();
		dialpad.recreate();
		// Recreating must release the old instance's service connection, so the count ends where
		// it started.
		assertEquals("a recreated dialpad releases its old binding", bound, shadowOf(host.app).getBoundServiceConnections().size());

		// The taps below arrive before the SIP service connection does.
		dialpad = Robolectric.buildActivity(DialpadTortenex.class).create();
		// With no saved choice the country is United States, which puts +1 in front of the first
		// digit.
		assertEquals("United States (+1)", text("tortenex_dialpad_country_button"));
		press("tortenex_dialpad_button5");
		press("tortenex_dialpad_buttonstar");
		press("tortenex_dialpad_button0");
		press("tortenex_dialpad_buttonpound");
		// The keys 5, *, 0 and # follow the +1 prefix, giving +15*0#.
		assertEquals("+15*0#", text("tortenex_dialpad_text"));
		// Four backspaces remove the four typed keys one at a time, which leaves +1.
		for (int i = 0; i < 4; i++) {
			press("tortenex_dialpad_backspace_button");
		}
		assertEquals("+1", text("tortenex_dialpad_text"));
		// One more backspace removes the whole +1 at once, not just the 1.
		press("tortenex_dialpad_backspace_button");
		assertEquals("the code goes last, with its plus", "", text("tortenex_dialpad_text"));
		// Backspace on empty text changes nothing.
		press("tortenex_dialpad_backspace_button");
		assertEquals("", text("tortenex_dialpad_text"));

		// With the prefix gone, 42 is dialled exactly as typed.
		press("tortenex_dialpad_button4");
		press("tortenex_dialpad_button2");
		press("tortenex_dialpad_call_button");
		NowAppHost.await(() -> host.calls().length == 1);
		assertEquals("sip:42@sip.voicepbx.example", host.calls()[0].getRemoteContact());
		// A second press during the active call is refused and only logged.
		press("tortenex_dialpad_call_button");
		NowAppHost.await(() -> ShadowLog.getLogsForTag("Tortenex Dialpad").stream()
				.anyMatch(log -> log.msg.equals("Cannot initiate call while in call")));
		assertEquals("no new call while one is active", 1, host.calls().length);
	}

	@Test
	public void pickedContactNumberIsDialledWithoutFormatting() throws Exception {
		// Registers the provider under the contacts authority, so queries on Phone Uris reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		press("tortenex_dialpad_contacts_button");
		ShadowActivity shadow = shadowOf(dialpad.get());
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Phone.CONTENT_URI, pick.getData());

		// Delivers row 7 as the pick result, as the contacts app would.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
		// The picked number is appended after +1 unchanged, brackets, space and dash included.
		NowAppHost.await(() -> text("tortenex_dialpad_text").equals("+1(555) 123-4567"));
		press("tortenex_dialpad_call_button");
		NowAppHost.await(() -> host.calls().length == 1);
		// The call drops everything but the plus and the digits, so +1(555) 123-4567 becomes
		// +15551234567.
		assertEquals("sip:+15551234567@sip.voicepbx.example", host.calls()[0].getRemoteContact());
		// The call name keeps the dial text with its formatting.
		assertEquals("+1(555) 123-4567", CurrentCallHolder.getCurrentCallName(host.app));
	}

	@Test
	public void countryPickerListsFiltersAndReturnsTheCountry() throws Exception {
		press("tortenex_dialpad_country_button");
		ShadowActivity shadow = shadowOf(dialpad.get());
		Intent request = shadow.getNextStartedActivityForResult().intent;
		// Robolectric does not start the requested activity itself, so the picker is built from
		// the request intent.
		ActivityController<CountryCodeSelector> picker = Robolectric.buildActivity(CountryCodeSelector.class, request).setup();
		CountryCodeSelector selector = picker.get();
		ListView list = (ListView) selector.findViewById(selector.getId("id", "country_list"));
		ListAdapter countries = list.getAdapter();
		// Every country must have a flag, and its ISO code is the failure message that names the
		// one missing.
		assertEquals(243, countries.getCount());
		for (int i = 0; i < countries.getCount(); i++) {
			assertNotNull(((ICountry) countries.getItem(i)).getIsoCode(), ((ICountry) countries.getItem(i)).getFlag());
		}
		TextView cell = (TextView) countries.getView(0, null, list).findViewById(selector.getId("id", "country_code_text"));
		// Each row shows the dial code without a plus.
		assertEquals("93", cell.getText().toString());

		((TextView) selector.findViewById(selector.getId("id", "search_field"))).setText("united k");
		// "united k" matches United Kingdom regardless of case; the filter applies later, so the
		// test waits for the count.
		NowAppHost.await(() -> countries.getCount() == 1);
		ICountry uk = (ICountry) countries.getItem(0);
		assertEquals("United Kingdom", uk.getName());

		// Checking the box saves the chosen country as the default, which the rebuilt dialpad at
		// the end confirms.
		selector.findViewById(selector.getId("id", "default_checkbox")).performClick();
		// Row 0 is the single filtered match, and clicking it finishes the picker with its result.
		list.performItemClick(null, 0, 0);
		assertTrue(selector.isFinishing());
		Intent result = shadowOf(selector).getResultIntent();
		assertEquals(44, result.getIntExtra("dialCode", 0));
		assertEquals("GB", result.getStringExtra("isoCode"));
		// The result is fed back by hand, because the picker was built by hand.
		shadow.receiveResult(request, shadowOf(selector).getResultCode(), result);
		assertEquals("United Kingdom (+44)", text("tortenex_dialpad_country_button"));
		press("tortenex_dialpad_button7");
		// Digits typed after the change follow the new +44 prefix.
		assertEquals("+447", text("tortenex_dialpad_text"));

		dialpad = Robolectric.buildActivity(DialpadTortenex.class).setup();
		assertEquals("saved as default", "United Kingdom (+44)", text("tortenex_dialpad_country_button"));
	}

	@Test
	public void whiteListIsSavedOnPauseAndLoadedOnResume() {
		AWhiteListController whiteList = AWhiteListController.getInstance();
		whiteList.updateWhiteList(Collections.singleton("saved.example"));
		// Pausing saves the list that holds saved.example; resuming loads it back over the
		// later.example update.
		dialpad.pause();
		whiteList.updateWhiteList(Collections.singleton("later.example"));
		dialpad.resume();

		assertTrue(whiteList.isDomainInWhiteList("saved.example"));
		assertFalse(whiteList.isDomainInWhiteList("later.example"));
	}
}

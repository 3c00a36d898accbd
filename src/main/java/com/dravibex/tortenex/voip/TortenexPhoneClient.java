/*
 * Bridges JavaScript calls from a Cordova web view to native SIP calling, dialogs and a photo
 * upload. Cordova calls execute with an action name and a JSON argument array, and execute hands
 * the arguments to one private handler per action. Most handlers call into SIPControllerImpl or
 * AWhiteListController, or post a Runnable to the UI thread, then answer through the
 * CallbackContext. The static registrationId and progressDialog fields are shared by every
 * instance. Activity-indicator calls must be matched so that a later hide finds the dialog that
 * the last show stored.
 */
package com.dravibex.tortenex.voip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tortenex.sip.api.AWhiteListController;
import com.tortenex.sip.api.CurrentCallHolder;
import com.tortenex.sip.api.impl.SIPControllerImpl;
import com.tortenex.sip.ui.DialpadTortenex;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TortenexPhoneClient extends CordovaPlugin {

	/**
	 * Log tag used by most handlers; execute logs under its own shorter tag.
	 */
	private static final String THIS_FILE = "com.dravibex.tortenex.voip.TortenexPhoneClient";
	/**
	 * Static, so a value set before any plugin instance exists is still returned by
	 * getDeviceToken; it stays null until setRegistrationId is called.
	 */
	private static String registrationId = null;

	private static final String REGISTER_ACCOUNT = "registerAccount";
	private static final String DISCONNECT_ACCOUNT = "disconnectAccount";
	private final static String RESTART_SERVICE_NETWORK_CHANGE_ACTION = "restartAllServicesDueToNetworkChange";

	private static final String MAKE_CALL = "makeCall";
	private static final String SHOW_DIAL_PAD = "showDialPad";
	private static final String POST_PHOTO = "postPhoto";

	private static final String GET_DEVICE_TOKEN = "getDeviceToken";

	private static final String UPDATE_WHITE_LIST_URLS = "updateWhiteListURLS";

	private static final String SHOW_CAMERA_OPTIONS_ACTION = "showCameraOptions";
	private static final String SHOW_ACTIVITY_INDICATOR = "showActivityIndicator";
	private static final String HIDE_ACTIVITY_INDICATOR = "hideActivityIndicator";

	/**
	 * Static handle to the one indicator dialog currently tracked; it is read and written only
	 * inside Runnables that run on the UI thread.
	 */
	private static ProgressDialog progressDialog;


	/**
	 * Sets the static registration ID that getDeviceToken returns to the plugin caller.
	 */
	public static void setRegistrationId(String regId) {
		registrationId = regId;
	}
	
	public void initialize(CordovaInterface cordova, CordovaWebView webView){
		super.initialize(cordova, webView);

	}

	/**
	 * Matches action names case-insensitively, so "MAKECALL" also selects makeCall. A missing
	 * array index makes getString throw JSONException, which leaves execute before any handler
	 * runs. Returning false for an unknown name tells Cordova that the action was not handled.
	 */
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

		Log.d("TortenexPhoneClient", "Plugin called with action: " + action);



		if (action.equalsIgnoreCase(REGISTER_ACCOUNT)) {
			String userName = data.getString(0);
			String password = data.getString(1);
			registerAccount(userName,password,callbackContext);
			return true;
		} else if (action.equalsIgnoreCase(DISCONNECT_ACCOUNT)) {
			disconnectAccount(callbackContext);
			return true;
		} else if (action.equalsIgnoreCase(RESTART_SERVICE_NETWORK_CHANGE_ACTION)) {
			restartAllServicesDueToNetworkChange(callbackContext);
			return true;
		} else if (action.equalsIgnoreCase(MAKE_CALL)) {
			String phoneNumber = data.getString(0);
			String displayHumanName = data.getString(1);
			makeCall(phoneNumber,displayHumanName,callbackContext);
			return true;
		} else if (action.equalsIgnoreCase(SHOW_DIAL_PAD)) {
			showDialPad(callbackContext);
			return true;
		} else if (action.equalsIgnoreCase(POST_PHOTO)){
			Uri imageUri = Uri.parse(data.getString(0));
			Uri postBackUri = Uri.parse(data.getString(1));
			postPhoto(imageUri,postBackUri,callbackContext);
			return true;
		} else if (action.equalsIgnoreCase(GET_DEVICE_TOKEN)) {
			getDeviceToken(callbackContext);
			return true;
		}	else if (action.equalsIgnoreCase(UPDATE_WHITE_LIST_URLS)) {
			// A HashSet drops repeated URLs, so ["a","a","b"] yields two entries; an empty array
			// yields an empty set that is still passed on.
			Set<String> whiteListURLs = new HashSet<String> ();
			for (int i = 0; i < data.length(); i++) {
				whiteListURLs.add(data.getString(i));		
			}
			
			updateWhiteListURLS(whiteListURLs,callbackContext);
			return true;
		} else if (action.equalsIgnoreCase(SHOW_ACTIVITY_INDICATOR)) {
			// Used only when JavaScript passes no arguments; any first argument, even an empty
			// string, replaces it.
			String message= "Loading...";
			if (data.length() > 0) {
				message = data.getString(0);
			}
			showActivityIndicator(message,callbackContext);
			return true;
		} else if (action.equalsIgnoreCase(HIDE_ACTIVITY_INDICATOR)) {
			hideActivityIndicator(callbackContext);
			return true;
		} else if(action.equalsIgnoreCase(SHOW_CAMERA_OPTIONS_ACTION)) {
			showCameraOptions(data.getJSONArray(0), callbackContext);
			return true;
		}
	
		return false;
	}

	
	private void registerAccount(String userName, String password, CallbackContext cb) {
			Log.d(THIS_FILE,"login for: "+userName);
			// Reports OK as soon as registerSipProfile returns; the callback carries no
			// registration outcome, only an empty JSON object.
			SIPControllerImpl sipController = SIPControllerImpl.getInstance(cordova.getActivity().getApplicationContext());
			sipController.registerSipProfile(cordova.getActivity().getApplicationContext(),userName,password);
			cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject()));
	}
	
	private void restartAllServicesDueToNetworkChange(CallbackContext cb) {
		Context ctx = cordova.getActivity().getApplicationContext();
		SIPControllerImpl sipController = SIPControllerImpl.getInstance(ctx);
		sipController.restartAllServicesDueToNetworkChange(ctx); 
		cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject()));
	}
	
	private void disconnectAccount(CallbackContext cb) {
		Context ctx = cordova.getActivity().getApplicationContext();
		SIPControllerImpl sipController = SIPControllerImpl.getInstance(ctx);
		sipController.disconnectAll(ctx); 
		cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject()));
	
	}

	private void makeCall(String phoneNumber, String userName,	
			CallbackContext cb) {
		// Only a null name becomes "Unknown" for CurrentCallHolder; initiateCall still receives
		// userName exactly as passed.
		String callName = userName;
		if (callName == null) {
			callName = "Unknown";	
		} 
		CurrentCallHolder.setCurrentCallName(cordova.getActivity().getApplicationContext(),callName);
		SIPControllerImpl sipController = SIPControllerImpl.getInstance(cordova.getActivity().getApplicationContext());
		sipController.initiateCall(cordova.getActivity().getApplicationContext(),phoneNumber,userName);
		cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject()));
	}

	private void showDialPad(CallbackContext cb) {
		Log.d(THIS_FILE,"Show Dial Pad");
		SIPControllerImpl sipController = SIPControllerImpl.getInstance(cordova.getActivity().getApplicationContext());
		// Either branch ends in cb.success(), so JavaScript gets success whether the dial pad
		// opened or the login alert was shown.
		if (sipController.sipProfileIsRegistered(cordova.getActivity().getApplicationContext())) {
			cordova.getActivity().startActivity(new Intent(cordova.getActivity(), DialpadTortenex.class));
		} else {
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run(){
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cordova.getActivity());
					// Strings are looked up by resource name through getId, so the host app's
					// package must define alert_login_required and ok.
					alertBuilder.setMessage(cordova.getActivity().getString(getId("string","alert_login_required")));
					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					};

				alertBuilder.setPositiveButton(cordova.getActivity().getString(getId("string","ok")),positiveListener);
				alertBuilder.show();
				}
			});	      
		}
		cb.success();
	}
	
	private void getDeviceToken(CallbackContext cb) {
		try {
			JSONObject retval = new JSONObject();
			// If no token has been set, putting null into an org.json JSONObject removes the key,
			// so the caller receives {} rather than a "token" field.
			retval.put("token", registrationId);
			cb.success(retval);
		} catch (JSONException e) {
			cb.error(e.getMessage());
		}
	}
	
	

	private void updateWhiteListURLS(Set<String> domains,CallbackContext cb) {
		AWhiteListController.getInstance().updateWhiteList(domains);
		cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject()));
	}

	/**
	 * Shows an indeterminate progress dialog on the UI thread; public so that
	 * code outside the plugin actions can use the activity indicator.
	 * @param message text shown in the dialog
	 */
	public synchronized void showActivityIndicator(final String message) {

		Log.d(THIS_FILE, "Starting activity indicator show thread");
		// The dialog must be created on the UI thread, so the work is posted; synchronized covers
		// only the posting, and the Runnable runs later.
		Runnable dialogThread = new Runnable() {
			@Override
			public void run() {
				Log.d(THIS_FILE, "Showing activity indicator");
				// Dismisses any earlier dialog first, so two shows in a row leave one visible
				// dialog and never lose track of one.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(cordova.getActivity(), "", message, true);
			}
		};
		cordova.getActivity().runOnUiThread(dialogThread);
	}

	private synchronized void showActivityIndicator(String message,CallbackContext callbackContext) {
		showActivityIndicator(message);
		// OK is sent right away, often before the posted Runnable has displayed the dialog.
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject()));
	}

	private synchronized void hideActivityIndicator(CallbackContext callbackContext) {

		Log.d(THIS_FILE, "Starting activity indicator hide thread");
		Runnable dialogThread = new Runnable() {
			@Override
			public void run() {
				Log.d(THIS_FILE, "Hiding activity indicator");

				// The null check makes a hide without a prior show, or a second hide, do nothing.
				// Setting the field to null lets the next show start fresh.
				if (progressDialog != null) {
					progressDialog.dismiss();
					Log.d(THIS_FILE, "Activity indicator hidden");
					progressDialog = null;
				}
			}
		};
		cordova.getActivity().runOnUiThread(dialogThread);
		// Like show, this answers before the UI thread has run the dismissal.
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject()));

	}

	private void postPhoto(Uri uri, Uri postBackUrl, CallbackContext callbackContext) {

		InputStream imageStream = null;
		try {
			// The URI is resolved through the ContentResolver, so both content: and file: URIs
			// from JavaScript can be opened.
			imageStream = cordova.getActivity().getContentResolver().openInputStream(uri);

		} catch (FileNotFoundException e) {
			Log.e(THIS_FILE, "Could not find image file to load at " + uri);
			callbackContext.error("Image File not found.");
			// Returns before the finally block below, so no stream exists to close on this path.
			return;
		}
		try {
			// Any IOException from post becomes one error message naming the target URL;
			// HttpURLConnection also throws from getInputStream on 4xx and 5xx statuses, so such
			// replies arrive here.
			post(postBackUrl,imageStream);					
			callbackContext.success();
		} catch (IOException ioe) {
			Log.e(THIS_FILE, "Error posting image", ioe);
			callbackContext.error("Could not post image to " + postBackUrl);
		}
		finally {
			try{
				imageStream.close();
			} catch (Exception e) {
				// ignore
			}
		}

	}
	
	 /**
	  * Uploads the raw stream as the request body and only logs the response; the caller learns of
	  * failure only through IOException. The stream is not closed here, since postPhoto owns it.
	  */
	 public void post(Uri uri, InputStream contentStream) throws IOException {
	  
	  
	  URL u = new URL(uri.toString());
	  URLConnection c = u.openConnection();
	  
	  // Must be set before getOutputStream, which would otherwise fail because output is disabled
	  // by default.
	  c.setDoOutput(true);
	  
	  // The content type is always image/jpeg, whatever format the stream holds.
	  if (c instanceof HttpURLConnection) {
	    ((HttpURLConnection)c).setRequestMethod("POST");
	    ((HttpURLConnection)c).addRequestProperty("Content-type", "image/jpeg");
	  }
	  
	  OutputStream out = c.getOutputStream();
	  
	  try {
	    
	    byte buf[] = new byte[1024];
	    int read; 
	    // Copies in chunks of at most 1024 bytes: a 2500-byte image is written as 1024, 1024 and
	    // then 452 bytes. The loop ends when read returns -1 at end of stream.
	    while((read = contentStream.read(buf)) > 0)
	      out.write(buf, 0, read);
	    
	  } finally {
	    // Closing the output stream completes the request body, so the response is read only after
	    // this.
	    out.close();
	  }
	  
	  if (c instanceof HttpURLConnection) {
	    Log.d(THIS_FILE,"Status: " + ((HttpURLConnection)c).getResponseCode() + "/" + ((HttpURLConnection)c).getResponseMessage());    
	  }
	  
	  // Each response line is written to the log and then discarded; nothing from the body reaches
	  // the caller.
	  BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
	  String s;
	  try {
	    Log.d(THIS_FILE,"Output");      
	    while((s = in.readLine()) != null)
	      Log.d(THIS_FILE,s);
	    
	    
	  } finally {
	    in.close();
	  }
	
	  
	  }

	/**
	 * Every button object needs a "title" string, or JSONException is thrown before any dialog
	 * appears. The callback fires only when an item is tapped, with that item's title; items is
	 * final so the click listener can read it.
	 */
	private void showCameraOptions(JSONArray buttons, final CallbackContext callbackContext) throws JSONException {
		final CharSequence[] items = new CharSequence[buttons.length()];
		for (int i = 0, len = buttons.length(); i < len; i++) {
			items[i] = buttons.getJSONObject(i).getString("title");
		}

		Log.d(THIS_FILE, "Creating show camera options thread");
		Runnable dialogThread = new Runnable() {
			@Override
			public void run() {
				Log.d(THIS_FILE, "Showing camera options");
				AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
				builder.setTitle("Select Picture Source");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						callbackContext.success(items[item].toString());
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		};
		cordova.getActivity().runOnUiThread(dialogThread);
	}
	
	/**
	 * Resolves a resource ID by type and name in the host app's package; Resources.getIdentifier
	 * returns 0 when no such resource exists.
	 */
	private int getId(String group, String key) {
		  String packageName = cordova.getActivity().getPackageName();
		  return cordova.getActivity().getResources().getIdentifier(key, group, packageName);
		}

}

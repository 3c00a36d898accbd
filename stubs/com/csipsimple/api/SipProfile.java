/*
 * Stand-in for the embedded SIP service's account profile (com.csipsimple.api.SipProfile), which no
 * registry serves: only the fields and members this app uses, stored through AccountsProvider.
 */
package com.csipsimple.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SipProfile {

	public static final String CRED_SCHEME_DIGEST = "Digest";
	public static final int CRED_DATA_PLAIN_PASSWD = 0;
	public static final Uri ACCOUNT_URI = Uri.parse("content://com.csipsimple.db/accounts");

	public long id = -1;
	public boolean active = true;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	public String realm;
	public String scheme;
	public int datatype;
	public String data;
	public String username;
	public int transport;
	public String[] proxies;

	public SipProfile() {
	}

	private SipProfile(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow("id"));
		active = c.getInt(c.getColumnIndexOrThrow("active")) != 0;
		display_name = c.getString(c.getColumnIndexOrThrow("display_name"));
		acc_id = c.getString(c.getColumnIndexOrThrow("acc_id"));
		reg_uri = c.getString(c.getColumnIndexOrThrow("reg_uri"));
		realm = c.getString(c.getColumnIndexOrThrow("realm"));
		scheme = c.getString(c.getColumnIndexOrThrow("scheme"));
		datatype = c.getInt(c.getColumnIndexOrThrow("datatype"));
		data = c.getString(c.getColumnIndexOrThrow("data"));
		username = c.getString(c.getColumnIndexOrThrow("username"));
		transport = c.getInt(c.getColumnIndexOrThrow("transport"));
		String proxy = c.getString(c.getColumnIndexOrThrow("proxy"));
		proxies = TextUtils.isEmpty(proxy) ? null : TextUtils.split(proxy, "\\|");
	}

	/**
	 * The columns AccountsProvider stores; id is left out so that the provider assigns it.
	 */
	public ContentValues getDbContentValues() {
		ContentValues values = new ContentValues();
		values.put("active", active ? 1 : 0);
		values.put("display_name", display_name);
		values.put("acc_id", acc_id);
		values.put("reg_uri", reg_uri);
		values.put("realm", realm);
		values.put("scheme", scheme);
		values.put("datatype", datatype);
		values.put("data", data);
		values.put("username", username);
		values.put("transport", transport);
		values.put("proxy", proxies == null ? null : TextUtils.join("|", proxies));
		return values;
	}

	public static List<SipProfile> getAllProfiles(Context context, boolean onlyActive) {
		List<SipProfile> profiles = new ArrayList<SipProfile>();
		Cursor c = context.getContentResolver().query(ACCOUNT_URI, null,
				onlyActive ? "active=?" : null, onlyActive ? new String[] {"1"} : null, "id");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					profiles.add(new SipProfile(c));
				}
			} finally {
				c.close();
			}
		}
		return profiles;
	}
}

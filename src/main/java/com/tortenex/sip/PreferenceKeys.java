/*
 * Holds the shared-preference key names for the push registration id and the default dialer
 * country.
 */
package com.tortenex.sip;

public class PreferenceKeys {

	public final static String C2DM_REGISTRATON_ID = "c2dmRegistrationId";
	public final static String DEFAULT_DIALER_COUNTRY_DIAL_CODE = "dialerCountryDialCode";
	public final static String DEFAULT_DIALER_COUNTRY_ISO_CODE = "dialerCountryIsoCode";
	public final static String DEFAULT_DIALER_COUNTRY_NAME = "dialerCountryName";
}

/*
 * Describes a dialer country by name, numeric dial code, ISO code and flag image, with setters for
 * the first three.
 */
package com.tortenex.sip.api;

import android.graphics.Bitmap;

public interface ICountry {
	public String getName();
	public int getDialCode();
	public String getIsoCode();
	public Bitmap getFlag();
	
	public void setName(String name);
	public void setDialCode(int dialCode);
	public void setIsoCode(String isoCode);
}

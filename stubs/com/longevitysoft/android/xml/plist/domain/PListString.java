/*
 * Replacement for the plist parser library's string element.
 */
package com.longevitysoft.android.xml.plist.domain;

public class PListString implements IPListSimpleObject<String> {

	private final String value;

	public PListString(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}

/*
 * Replacement for the plist parser library's <dict> element: its keys and values.
 */
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict implements PListObject {

	private final Map<String, PListObject> configMap = new LinkedHashMap<String, PListObject>();

	public Map<String, PListObject> getConfigMap() {
		return configMap;
	}
}

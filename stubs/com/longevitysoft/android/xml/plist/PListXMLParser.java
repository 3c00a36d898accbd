/*
 * Replacement for the plist parser library's PListXMLParser, which no registry serves: dd-plist
 * parses the XML plist, and this turns its objects into the domain types for the handler.
 */
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListString;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class PListXMLParser {

	private PListXMLHandler handler;

	public void setHandler(PListXMLHandler handler) {
		this.handler = handler;
	}

	public void parse(InputStream is) throws IOException {
		NSObject root;
		try {
			root = PropertyListParser.parse(is);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Could not parse plist: " + e.getMessage(), e);
		}
		handler.setPlist(new PList(convert(root)));
	}

	private static PListObject convert(NSObject object) {
		if (object instanceof NSArray) {
			Array array = new Array();
			for (NSObject item : ((NSArray) object).getArray()) {
				array.add(convert(item));
			}
			return array;
		}
		if (object instanceof NSDictionary) {
			Dict dict = new Dict();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
				dict.getConfigMap().put(entry.getKey(), convert(entry.getValue()));
			}
			return dict;
		}
		// Numbers, booleans, dates and data all become a PListString of dd-plist's toString text,
		// unlike the library, which gives each of these its own element class.
		return new PListString(object.toString());
	}
}

/*
 * Replacement for the plist parser library's PListObject: any element of a plist.
 */
package com.longevitysoft.android.xml.plist.domain;

public interface PListObject {
}

/*
 * Replacement for the plist parser library's IPListSimpleObject: an element holding one value.
 */
package com.longevitysoft.android.xml.plist.domain;

public interface IPListSimpleObject<T> extends PListObject {

	public T getValue();
}

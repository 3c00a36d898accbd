/*
 * Builds a pick intent on the phone-number table, then reads the picked row's name and number into
 * a ContactInfo. The Uri that pick returns is the one loadContact expects, so the two methods are
 * used as a pair.
 */
package com.tortenex.sip.ui.contacts;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Picks a phone number from the contacts and reads the picked row.
 */
public class ContactAccessor
{
    private static final ContactAccessor INSTANCE = new ContactAccessor();

    public static ContactAccessor getInstance()
    {
        return INSTANCE;
    }

    /**
     * Picks among the phone numbers, so the returned Uri is a phone row.
     */
    public Intent getPickContactIntent()
    {
        return new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
    }

    public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri)
    {
        ContactInfo contactInfo = new ContactInfo();
        // The projection order fixes the indexes read below: column 0 is the name and column 1 is
        // the number.
        Cursor cursor = contentResolver.query(contactUri, new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
        try
        {
            // A null cursor or an empty result leaves both fields null, so the caller always gets
            // a ContactInfo and never null.
            if (cursor != null && cursor.moveToFirst())
            {
                contactInfo.setDisplayName(cursor.getString(0));
                contactInfo.setPhoneNumber(cursor.getString(1));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return contactInfo;
    }
}

/*
 * Holds the two values loadContact reads from a picked phone row. Both stay null when the row was
 * missing, and the setters neither check nor format what they store.
 */
package com.tortenex.sip.ui.contacts;

/**
 * The display name and phone number of a contact picked from the contacts.
 */
public class ContactInfo
{
    private String displayName;
    private String phoneNumber;

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }
}

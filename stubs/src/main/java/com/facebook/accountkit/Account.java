// Stand-in for Facebook Account Kit (no servers behind it).
package com.facebook.accountkit;

public final class Account
{
    private final String id;
    private final PhoneNumber phoneNumber;
    private final String email;

    Account(final String id, final PhoneNumber phoneNumber, final String email)
    {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.email = email;
    }

    public String getId()
    {
        return id;
    }

    public PhoneNumber getPhoneNumber()
    {
        return phoneNumber;
    }

    /**
     * Null for a phone sign-in.
     */
    public String getEmail()
    {
        return email;
    }
}

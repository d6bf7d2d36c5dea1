// Stand-in for Facebook Account Kit (no servers behind it).
package com.facebook.accountkit;

public final class PhoneNumber
{
    private final String rawPhoneNumber;

    PhoneNumber(final String rawPhoneNumber)
    {
        this.rawPhoneNumber = rawPhoneNumber;
    }

    public String getRawPhoneNumber()
    {
        return rawPhoneNumber;
    }
}

// Stand-in for Facebook Account Kit (no servers behind it).
package com.facebook.accountkit;

public final class AccessToken
{
    private final String token;

    AccessToken(final String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }
}

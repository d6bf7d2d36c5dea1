// Stand-in for Facebook Account Kit (no servers behind it).
package com.facebook.accountkit;

/**
 * Unlike the SDK's result, this one carries no authorization code, only a token.
 */
public final class AccountKitLoginResult
{
    private final boolean cancelled;
    private final AccountKitError error;
    private final AccessToken accessToken;

    AccountKitLoginResult(final boolean cancelled, final AccountKitError error, final AccessToken accessToken)
    {
        this.cancelled = cancelled;
        this.error = error;
        this.accessToken = accessToken;
    }

    public boolean wasCancelled()
    {
        return cancelled;
    }

    public AccountKitError getError()
    {
        return error;
    }

    public AccessToken getAccessToken()
    {
        return accessToken;
    }
}

// Stand-in for the Facebook SDK (no servers behind it).
package com.facebook;

public class FacebookAuthorizationException extends FacebookException
{
    public FacebookAuthorizationException(final String message)
    {
        super(message);
    }
}

// Stand-in for the Facebook SDK (no servers behind it).
package com.facebook;

public class FacebookException extends RuntimeException
{
    public FacebookException(final String message)
    {
        super(message);
    }
}

// Stand-in for the Facebook SDK (no servers behind it).
package com.facebook;

public final class FacebookRequestError
{
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(final int errorCode, final String errorMessage)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Returns only the stored message; the SDK falls back to its exception's message when there is
     * none.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }
}

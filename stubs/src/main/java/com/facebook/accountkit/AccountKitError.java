// Stand-in for Facebook Account Kit (no servers behind it).
package com.facebook.accountkit;

public final class AccountKitError
{
    /**
     * Only two of the SDK's error types exist here; the SDK's enum has many more.
     */
    public enum Type
    {
        INTERNAL_ERROR("An internal error occurred"),
        LOGIN_INVALIDATED("No account logged in");

        private final String message;

        Type(final String message)
        {
            this.message = message;
        }

        public String getMessage()
        {
            return message;
        }
    }

    private final Type errorType;
    private final String userFacingMessage;

    AccountKitError(final Type errorType, final String userFacingMessage)
    {
        this.errorType = errorType;
        this.userFacingMessage = userFacingMessage;
    }

    public Type getErrorType()
    {
        return errorType;
    }

    public String getUserFacingMessage()
    {
        return userFacingMessage;
    }
}

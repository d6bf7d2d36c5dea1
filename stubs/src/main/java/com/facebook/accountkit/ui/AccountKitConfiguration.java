// Stand-in for Facebook Account Kit (no servers behind it).
package com.facebook.accountkit.ui;

import java.io.Serializable;

/**
 * Serializable so it goes in the intent extra AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION.
 */
public final class AccountKitConfiguration implements Serializable
{
    private final LoginType loginType;
    private final AccountKitActivity.ResponseType responseType;

    private AccountKitConfiguration(final LoginType loginType, final AccountKitActivity.ResponseType responseType)
    {
        this.loginType = loginType;
        this.responseType = responseType;
    }

    public static class AccountKitConfigurationBuilder
    {
        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;

        public AccountKitConfigurationBuilder(final LoginType loginType, final AccountKitActivity.ResponseType responseType)
        {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfiguration build()
        {
            return new AccountKitConfiguration(loginType, responseType);
        }
    }
}

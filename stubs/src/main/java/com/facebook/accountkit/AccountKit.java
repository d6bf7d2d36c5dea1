// Stand-in for Facebook Account Kit (no servers behind it).
package com.facebook.accountkit;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.accountkit.ui.AccountKitActivity;

/**
 * Reads the stand-in AccountKitActivity's answer and keeps the sign-in it holds as the current
 * account until logOut.
 */
public final class AccountKit
{
    private static Account currentAccount;

    private AccountKit()
    {
    }

    /**
     * Null when there is no intent. An "error" extra gives an error; a token makes its account
     * (id and phone number from the intent, no email) the current one; otherwise the result is
     * cancelled as the intent says.
     */
    public static AccountKitLoginResult loginResultWithIntent(final Intent data)
    {
        if (data == null)
        {
            return null;
        }
        String error = data.getStringExtra(AccountKitActivity.EXTRA_ERROR);
        if (error != null)
        {
            return new AccountKitLoginResult(false, new AccountKitError(AccountKitError.Type.INTERNAL_ERROR, error), null);
        }
        String token = data.getStringExtra(AccountKitActivity.EXTRA_ACCESS_TOKEN);
        if (token != null)
        {
            currentAccount = new Account(data.getStringExtra(AccountKitActivity.EXTRA_ACCOUNT_ID),
                    new PhoneNumber(data.getStringExtra(AccountKitActivity.EXTRA_PHONE_NUMBER)), null);
            return new AccountKitLoginResult(false, null, new AccessToken(token));
        }
        return new AccountKitLoginResult(data.getBooleanExtra(AccountKitActivity.EXTRA_CANCELLED, false), null, null);
    }

    /**
     * Answers on the main thread: the current account, or an error when no one is signed in.
     */
    public static void getCurrentAccount(final AccountKitCallback<Account> callback)
    {
        final Account account = currentAccount;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (account != null)
                {
                    callback.onSuccess(account);
                }
                else
                {
                    callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED, "Please log in again."));
                }
            }
        });
    }

    public static void logOut()
    {
        currentAccount = null;
    }
}

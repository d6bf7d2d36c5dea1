// Stand-in for Facebook Account Kit (no servers behind it).
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT>
{
    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}

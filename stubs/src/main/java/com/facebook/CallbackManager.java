// Stand-in for the Facebook SDK (no servers behind it).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.login.LoginResult;

/**
 * Hands the stand-in FacebookActivity's answer to the callback LoginManager registered.
 */
public class CallbackManager
{
    public static class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> callback;

    private CallbackManager()
    {
    }

    /**
     * The callback last registered gets the results.
     */
    public void registerCallback(final FacebookCallback<LoginResult> callback)
    {
        this.callback = callback;
    }

    /**
     * Answers only the login's request code. An "error" extra gives onError; RESULT_OK gives
     * onSuccess with a token (made current) for the name and email typed, the user id a number
     * from the email (from the name when no email was typed); anything else gives onCancel.
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode != FacebookActivity.REQUEST_CODE || callback == null)
        {
            return false;
        }
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null)
        {
            callback.onError(new FacebookException(error));
        }
        else if (resultCode == Activity.RESULT_OK && data != null)
        {
            String name = data.getStringExtra("name");
            String email = data.getStringExtra("email");
            String key = TextUtils.isEmpty(email) ? name : email;
            // The SDK gets the user id from its servers; here it is a number hashed from the typed
            // email, or from the name when no email was typed.
            String userId = Integer.toString(key.hashCode() & Integer.MAX_VALUE);
            AccessToken accessToken = new AccessToken("token-" + userId, userId, name, email);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
        else
        {
            callback.onCancel();
        }
        return true;
    }
}

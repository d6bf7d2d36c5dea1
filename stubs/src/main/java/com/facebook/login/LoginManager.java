// Stand-in for the Facebook SDK (no servers behind it).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Logs in through the stand-in FacebookActivity; the caller's onActivityResult hands its answer
 * to the CallbackManager.
 */
public class LoginManager
{
    private static final LoginManager instance = new LoginManager();

    private LoginManager()
    {
    }

    public static LoginManager getInstance()
    {
        return instance;
    }

    public void registerCallback(final CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
    {
        callbackManager.registerCallback(callback);
    }

    /**
     * Starts FacebookActivity for result with request code 64206. The permissions are not asked
     * for: the form gives name and email.
     */
    public void logInWithReadPermissions(final Activity activity, final Collection<String> permissions)
    {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), FacebookActivity.REQUEST_CODE);
    }

    public void logOut()
    {
        // Clears only the token; the Facebook SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}

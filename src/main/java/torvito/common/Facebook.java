/*
 * Wraps the Facebook SDK login. login registers a callback on the one static CallbackManager and
 * starts a read-permission login. On success it fetches id, name, email and verified through a
 * Graph "me" request and passes them, with the access token, to the Listener as a Bundle. Graph
 * errors, JSON errors and SDK errors arrive through onFailure, and a cancelled login calls neither
 * listener method. The hosting activity must forward its activity results to handleActivityResult,
 * or the login callback never runs.
 */
package torvito.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import torvito.core.Config;
import torvito.core.Result;
import torvito.util.Utils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook
{
    /**
     * Created once in the static block and shared by every login call. handleActivityResult routes
     * results into it.
     */
    private static CallbackManager callbackManager;

    public interface Listener
    {
        void onSuccess(Bundle data);
        void onFailure(Exception e, String message);
    }

    static
    {
        callbackManager=CallbackManager.Factory.create();
    }

    public static void initialize(final Context context)
    {
        FacebookSdk.sdkInitialize(context);
    }

    public static void login(final Activity activity, final Listener listener)
    {

        final LoginManager loginManager=LoginManager.getInstance();

        loginManager.registerCallback(callbackManager,new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(final LoginResult loginResult)
            {
                GraphRequest request=GraphRequest.newMeRequest(loginResult.getAccessToken(),new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(final JSONObject object, final GraphResponse response)
                    {
                        // A Graph error is reported with a null exception and a message built from
                        // its code and text.
                        if (response.getError()!=null)
                        {
                            listener.onFailure(null,"Error code:"+response.getError().getErrorCode()+"\nError message:"+response.getError().getErrorMessage());
                        }
                        else
                        {
                            try
                            {
                                Bundle data=new Bundle();
                                data.putString("from","facebook");
                                // When Config.fbTestId is set, it replaces the real id and the
                                // name becomes empty. fbTestEmail likewise replaces a returned
                                // email.
                                data.putString("id",Config.fbTestId==null ? object.getString("id") : Config.fbTestId);
                                data.putString("name",Config.fbTestId==null ? object.getString("name") : "");
                                // A missing "verified" key makes getString throw JSONException,
                                // which is reported through onFailure below.
                                data.putString("verified",object.getString("verified"));
                                if (object.has("email"))
                                {
                                    data.putString("email",Config.fbTestEmail==null ? object.getString("email") : Config.fbTestEmail);
                                } else {
                                    data.putString("email",object.getString("id")+"@facebook.com");
                                }
                                data.putString("access_token",loginResult.getAccessToken().getToken());
                                listener.onSuccess(data);
                            }
                            catch (final JSONException e)
                            {
                                listener.onFailure(e,"JSONException:"+e.getMessage());
                            }
                        }
                    }
                });
                Bundle parameters=new Bundle();
                // Limits the reply to these four fields. The request runs asynchronously, so the
                // listener is called later from the Graph callback.
                parameters.putString("fields","id, name, email, verified");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(final FacebookException e)
            {
                // An authorization error logs out any current token before the failure is
                // reported.
                if (e instanceof FacebookAuthorizationException)
                {
                    if (AccessToken.getCurrentAccessToken()!=null)
                    {
                        loginManager.logOut();
                    }
                }

                // The raw message and exception are passed on only when the device is online and
                // the message matches none of the three connection texts. Otherwise a generic
                // network message goes out with a null exception, so offline failures always look
                // the same.
                if (Utils.isOnline() && !(e.getMessage().equalsIgnoreCase("CONNECTION_FAILURE: CONNECTION_FAILURE") ||
                        e.getMessage().equalsIgnoreCase("net::ERR_NAME_NOT_RESOLVED") ||
                        e.getMessage().equalsIgnoreCase("Couldn't find the URL.")))
                {
                    listener.onFailure(e,"error:"+e.getMessage());
                }
                else
                {
                    listener.onFailure(null,Result.getErrorMessage(torvito.core.Error.NETWORK));
                }
            }
        });

        // Asks for public_profile and email. The outcome comes back through the activity's result,
        // which must reach handleActivityResult.
        loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile","email"));
    }

    public static void logout()
    {
        LoginManager.getInstance().logOut();
    }

    /**
     * Results with null data are ignored and never reach the login callback.
     */
    public static void handleActivityResult(final int requestCode, final int result, final Intent data)
    {
        if (callbackManager!=null && data!=null)
        {
            callbackManager.onActivityResult(requestCode,result,data);
        }
    }
}

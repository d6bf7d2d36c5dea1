// Stand-in for the Facebook SDK (no servers behind it).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Answers the "me" request with the sign-in its token was made from: id, name, email (left out
 * when none was typed) and verified, limited to the "fields" parameter (id and name without it).
 */
public class GraphRequest
{
    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(final AccessToken accessToken, final GraphJSONObjectCallback callback)
    {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(final AccessToken accessToken, final GraphJSONObjectCallback callback)
    {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(final Bundle parameters)
    {
        this.parameters = parameters;
    }

    /**
     * Calls the callback on the main thread.
     */
    public void executeAsync()
    {
        final JSONObject object;
        final GraphResponse response;
        if (accessToken == null)
        {
            object = null;
            response = new GraphResponse(new FacebookRequestError(104, "An access token is required to request this resource."));
        }
        else
        {
            object = me();
            response = new GraphResponse(null);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onCompleted(object, response);
            }
        });
    }

    private JSONObject me()
    {
        String fields = parameters == null ? null : parameters.getString("fields");
        List<String> names = Arrays.asList((fields == null ? "id,name" : fields).replace(" ", "").split(","));
        JSONObject object = new JSONObject();
        try
        {
            if (names.contains("id"))
            {
                object.put("id", accessToken.getUserId());
            }
            if (names.contains("name"))
            {
                object.put("name", accessToken.getName());
            }
            if (names.contains("email") && accessToken.getEmail() != null && !accessToken.getEmail().isEmpty())
            {
                object.put("email", accessToken.getEmail());
            }
            if (names.contains("verified"))
            {
                // Always true here; the Graph API reports the account's own status.
                object.put("verified", true);
            }
        }
        catch (final JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return object;
    }
}

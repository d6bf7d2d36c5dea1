// Stand-in for the Facebook SDK (no servers behind it).
package com.facebook;

/**
 * The token of a sign-in made in the stand-in FacebookActivity. It keeps the name and email typed
 * there, which GraphRequest answers with.
 */
public class AccessToken
{
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final String name;
    private final String email;

    AccessToken(final String token, final String userId, final String name, final String email)
    {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken()
    {
        return token;
    }

    public String getUserId()
    {
        return userId;
    }

    String getName()
    {
        return name;
    }

    String getEmail()
    {
        return email;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(final AccessToken accessToken)
    {
        // The token is held in memory only, unlike the SDK, which also caches it across app
        // restarts.
        currentAccessToken = accessToken;
    }
}

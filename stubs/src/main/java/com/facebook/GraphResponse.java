// Stand-in for the Facebook SDK (no servers behind it).
package com.facebook;

public class GraphResponse
{
    private final FacebookRequestError error;

    GraphResponse(final FacebookRequestError error)
    {
        this.error = error;
    }

    /**
     * Null when the request succeeded.
     */
    public FacebookRequestError getError()
    {
        return error;
    }
}

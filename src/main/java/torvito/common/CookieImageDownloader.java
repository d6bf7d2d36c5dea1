/*
 * Picasso downloader that adds the cookie string from Http.getCookie to every image request it
 * opens.
 */
package torvito.common;

import android.content.Context;
import android.net.Uri;

import torvito.core.Http;

import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CookieImageDownloader extends UrlConnectionDownloader
{
    public CookieImageDownloader(final Context context)
    {
        super(context);
    }

    @Override
    protected HttpURLConnection openConnection(final Uri uri) throws IOException
    {
        HttpURLConnection connection=super.openConnection(uri);
        // Set right after the superclass opens the connection and before anything is read, because
        // HttpURLConnection rejects request properties once it is connected.
        connection.setRequestProperty("Cookie",Http.getCookie());
        return connection;
    }
}

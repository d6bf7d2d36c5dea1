package torvito.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a page (an update or an offer) outside the app, in the app that handles its url.
 */
public class Update
{
    /**
     * This throws ActivityNotFoundException when no app handles the url. openUrl swallows that
     * case instead.
     */
    public static void launch(final Activity activity, final String url)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
    }

    public static void openUrl(final Context context, final String url)
    {
        Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        // NEW_TASK lets a context that is not an Activity, such as the application, start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // no app here opens this url
        }
    }
}

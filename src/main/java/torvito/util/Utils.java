/*
 * Static helpers used across the app, nearly all working through the application context from App:
 * toasts, sharing the invite text, running script in a screen's web view, describing the network,
 * parsing URL queries, checking permissions and reading device, locale and package facts. None of
 * the methods keeps state between calls.
 */
package torvito.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import torvito.core.App;

import com.moo.bucks.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {

    /**
     * A long toast; the context may be any context, not only an activity.
     */
    public static void showMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shares the invite text (app name, invite code and url) with an app the user picks.
     */
    public static void shareInvite(Context context, String code, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start the
        // chooser target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, ResourcesUtil.getString(R.string.share_subject));
        // share_message receives three arguments in this order: app name, invite code, invite url.
        intent.putExtra(Intent.EXTRA_TEXT, String.format(ResourcesUtil.getString(R.string.share_message),
                ResourcesUtil.getString(R.string.app_name), code, url));
        context.startActivity(intent);
    }

    /**
     * Runs the script in the activity's web view (R.id.web) on the main thread.
     */
    public static void handleCallback(final String js, final Activity activity) {
        // Callable from any thread; the WebView is only touched on the main thread, as Android
        // requires. The activity must contain a WebView with the id web.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((WebView) activity.findViewById(R.id.web)).loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * "vpn", "wifi", "mobile" or "none".
     */
    public static String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork needs API 23, so below that a VPN is not detected and is reported by
        // the type of the underlying connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return "vpn";
            }
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, ethernet included, gives "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * Splits "a=b&c=d" into its keys and URL-decoded values, in order.
     */
    public static Map<String, String> parseQuery(String query) {
        // LinkedHashMap keeps the pairs in query order; a repeated key keeps its first position
        // but takes the last value.
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        try {
            for (String pair : query.split("&")) {
                // Only the first '=' splits, so "x=1=2" maps x to "1=2"; a pair without '=' maps
                // to "", so "a=b%20c&d" gives a → "b c", d → "".
                int index = pair.indexOf('=');
                if (index < 0) {
                    map.put(pair, "");
                } else {
                    // Only values are decoded, and URLDecoder also turns '+' into a space; keys
                    // stay as written.
                    map.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this wrap is not reached in
            // practice.
            throw new RuntimeException(e);
        }
        return map;
    }

    public static Map<String, String> getQueryParameters(String url) {
        // The encoded query keeps its escapes so that parseQuery decodes each value once; a URL
        // with no query gives null and so an empty map.
        return parseQuery(Uri.parse(url).getEncodedQuery());
    }

    public static boolean hasPermissions(String[] permissions) {
        // True only when every listed permission is granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(App.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidEmail(CharSequence email) {
        // null is rejected before the pattern runs.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Now, in seconds.
     */
    public static int getTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String getAppId() {
        return getPackageName();
    }

    /**
     * The country of the default locale, or null when it has none.
     */
    public static String getCountryCode() {
        String country = Locale.getDefault().getCountry();
        // A locale with only a language, such as "en", has an empty country and yields null.
        return country.isEmpty() ? null : country;
    }

    public static String getFbNativeDescription() {
        return "";
    }

    /**
     * The device's ANDROID_ID (no phone permission is used).
     */
    public static String getImei() {
        return getAndroidId();
    }

    public static String getPackageName() {
        return App.getContext().getPackageName();
    }

    public static String getUdid() {
        // Gives the same value as getImei.
        return getAndroidId();
    }

    private static String getAndroidId() {
        return Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    private static PackageInfo getPackageInfo() {
        try {
            // Flags 0 ask for no extra package details; versionName and versionCode are filled
            // without them.
            return App.getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens the privacy policy page in the browser.
     */
    public static void openPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourcesUtil.getString(R.string.privacy_policy_url)));
        // Started from the application context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(intent);
    }

    /**
     * Removes the web view from its parent and destroys it; null is ignored.
     */
    public static void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        // Detaching first keeps the parent layout from holding a destroyed view.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Unlike getNetworkType, a VPN is not told apart here; true whenever any active network is
        // connected.
        return info != null && info.isConnected();
    }
}

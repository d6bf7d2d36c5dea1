/*
 * Receives the install-referrer broadcast and URL-decodes its "referrer" extra. Utils.parseQuery
 * turns the decoded text into a map, and for each key equal to "ivc" (ignoring case) a local
 * "login.referral.received" broadcast carries that value under "ivc". It then passes the original
 * intent on to the app's other receivers for the same action, calling each one's onReceive
 * directly on a fresh instance.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;

import torvito.core.Logger;
import torvito.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Logger.info("ReferralReceiver, referrer=" + referrer);
        if (referrer != null) {
            try {
                // For example, "ivc%3DAB12%26x%3D1" decodes to "ivc=AB12&x=1" before parsing.
                String decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
                Map<String, String> params = Utils.parseQuery(decodedReferrer);
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.equalsIgnoreCase("ivc")) {
                        Logger.info("INVITE_CODE:ivc");
                        Intent broadcast = new Intent("login.referral.received");
                        broadcast.putExtra("ivc", params.get(key));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                    }
                }
            } catch (final UnsupportedEncodingException | IllegalArgumentException e) {
                // ignore referrer
            }
        }

        // resend to all other receivers
        Intent forwardIntent = new Intent("com.android.vending.INSTALL_REFERRER");
        // Setting the package limits the lookup to receivers declared by this app.
        forwardIntent.setPackage(context.getApplicationContext().getPackageName());
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infoList = pm.queryBroadcastReceivers(forwardIntent, 0);
        for (ResolveInfo resolveInfo : infoList) {
            try {
                Class<?> receiver = Class.forName(resolveInfo.activityInfo.name);
                // This class is skipped, since calling its own onReceive would repeat the
                // forwarding without end.
                if (!getClass().equals(receiver)) {
                    // Each receiver needs an accessible no-argument constructor; a class that
                    // cannot be loaded or created is skipped, and the rest are still called in
                    // turn on this thread.
                    BroadcastReceiver originalReceiver = (BroadcastReceiver) receiver.newInstance();
                    if (originalReceiver != null) {
                        originalReceiver.onReceive(context, intent);
                    }
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                // ignore referrer
            }
        }
    }
}

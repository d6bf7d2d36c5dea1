/*
 * startAdTracking does work only when force is true. It first clears the stored invitation code
 * and the referral flag. It then starts TorvitoAdTrackingService with an ampersand-joined string
 * of user data, the current HTTP cookie and the debug flag. With force false it only logs.
 */
package torvito.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.torvito.TorvitoAdTrackingService;

import java.util.ArrayList;
import java.util.List;

public class Ad
{
    public interface NativeAdsListener
    {

    }

    public static void startAdTracking(final Context context, final boolean force)
    {
        SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
        String invitationCode=pref.getString("pref_invitation_code","");

        SharedPreferencesUtil sp=new SharedPreferencesUtil(context);

        Logger.debug("force:"+force);
        if (force)
        {
            sp.putInt("enable_referral",0);
            pref.edit().putString("pref_invitation_code","").apply();
            Intent intent=new Intent(context,TorvitoAdTrackingService.class);

            List<String> data=new ArrayList<>();

            // A null response or a null mail leaves out the "em" entry. The remaining entries are
            // always added, except "cc" when no country code is found.
            ProfileResponse profileResponse=ProfileBackend.loadProfile();
            if (profileResponse!=null && profileResponse.profile.u_mail!=null)
            {
                data.add("em="+profileResponse.profile.u_mail);
            }
            data.add("ivc="+invitationCode);
            data.add("phm="+ Build.MODEL);
            String countryCode=Utils.getCountryCode();
            if (countryCode!=null) data.add("cc="+countryCode);
            data.add("grp=mc");
            // Example: no mail, code X1, model Pixel and country US give
            // "ivc=X1&phm=Pixel&cc=US&grp=mc". Values are joined as they are.
            intent.putExtra("moolocker_data",TextUtils.join("&",data));
            intent.putExtra("moolocker_cookie",Http.getCookie());
            intent.putExtra("moolocker_debug",Config.DEBUG);
            context.startService(intent);
        }
    }

    public static void requestNativeAds(final Context context,final NativeAdsListener listener)
    {
    }
}

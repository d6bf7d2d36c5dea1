/*
 * Handles a push broadcast whose "data" bundle carries a JSON string under "custom". When that
 * JSON has an "a" object, the app's Gson parses it into a PushResponse. The message is then
 * classified into an attributes map, and redeem messages also store share image and text filled
 * with the user's invite code. Finally it flags the redeem tab for refresh and shows a
 * notification. Any exception, such as a missing bundle or malformed JSON, is swallowed by the
 * outer catch, and nothing is shown.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.PushResponse;
import torvito.common.CustomNotification;
import torvito.core.App;
import torvito.core.Logger;
import torvito.fragment.ProfileRedeemTabFragment;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;

import com.google.gson.JsonSyntaxException;
import com.moo.bucks.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("data");
        try {
            Log.d("OneSignal", bundle.getString("custom"));
            JSONObject data = new JSONObject(bundle.getString("custom"));

            if (data.has("a")) {
                PushResponse pushResponse = null;
                try {
                    // A JsonSyntaxException leaves pushResponse null, so no notification appears
                    // for that message.
                    pushResponse = App.getGson().fromJson(data.getJSONObject("a").toString(), PushResponse.class);
                } catch (JsonSyntaxException e) {
                    // ignore broken message
                }

                if (pushResponse != null) {
                    Map<String, String> eventAttributes = new HashMap<>();
                    // A message without app_name counts as a redeem message only if its title
                    // equals the redeem title string, ignoring case.
                    if (pushResponse.app_name == null) {
                        if (pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_redeem_title))) {
                            eventAttributes.put("redeem_info", pushResponse.contentText);

                            String downloadUrl = null;
                            String prefilledText = null;

                            ProfileResponse myProfile = ProfileBackend.loadProfile();
                            // Both the loaded profile and its invite code must be present, or
                            // nothing is stored.
                            if (myProfile != null && myProfile.profile.invite_code != null) {
                                if (pushResponse.cashout_image != null) {
                                    // Every "{INVITE_CODE}" placeholder is replaced; for example,
                                    // "img/{INVITE_CODE}.png" with code AB12 becomes
                                    // "img/AB12.png".
                                    downloadUrl = pushResponse.cashout_image.replace("{INVITE_CODE}", myProfile.profile.invite_code);
                                }
                                if (pushResponse.cashout_share != null) {
                                    prefilledText = pushResponse.cashout_share.replace("{INVITE_CODE}", myProfile.profile.invite_code);
                                }

                                Logger.debug("notification,imageUrl:" + downloadUrl);
                                Logger.debug("notification,inviteUrl:" + prefilledText);

                                // A missing cashout field leaves its stored value null.
                                SharedPreferencesUtil util = new SharedPreferencesUtil(context);
                                util.putString("cashback_image", downloadUrl);
                                util.putString("cashback_url", prefilledText);
                            }
                        }
                    } else {
                        // An empty app_name adds no attribute, but the message is still shown
                        // below.
                        if (!pushResponse.app_name.isEmpty()) {
                            if (pushResponse.new_share == null) {
                                eventAttributes.put("referral_info", pushResponse.contentText);
                            } else {
                                // "retention" and "cashback" are matched ignoring case; any other
                                // non-null new_share is filed under install_info.
                                if (pushResponse.new_share.equalsIgnoreCase("retention")) {
                                    eventAttributes.put("retention_info", pushResponse.contentText);
                                } else if (pushResponse.new_share.equalsIgnoreCase("cashback")) {
                                    eventAttributes.put("cashback_info", pushResponse.contentText);
                                } else {
                                    eventAttributes.put("install_info", pushResponse.contentText);
                                }
                            }
                        }
                    }

                    // Set for every message that parsed, whichever branch it took.
                    ProfileRedeemTabFragment.setNeedsRefresh(true);

                    CustomNotification.showNotification(context, pushResponse, null);
                }
            }
        } catch (Throwable t) {
            // ignore broken message
        }
    }
}

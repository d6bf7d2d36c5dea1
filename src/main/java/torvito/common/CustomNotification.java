/*
 * Builds and posts one notification from a push payload. It replaces any earlier one, since every
 * notification uses the same id. The expanded layout depends on the payload: a rate button for the
 * redeem title when app_name is null, a referral share button for a non-local push matching the
 * torvito title when a profile loads, and a plain layout otherwise. When no intent is passed, one
 * for ProfileActivity is built with extras chosen from app_name, new_share, title, page and link.
 * Static fields keep the context and manager between calls, so cancelNotification acts only after
 * a show.
 */
package torvito.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import torvito.activity.ProfileActivity;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.PushResponse;
import torvito.core.Logger;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moo.bucks.R;

public class CustomNotification
{
    /**
     * Never changed in this class, so each new notification replaces the one before.
     */
    private static int notificationId=1;
    private static NotificationManager notificationManager;
    private static Context context;

    public static void showNotification(final Context context, PushResponse pushResponse, Intent intent)
    {
        // Assigned before the null check, so a null context also overwrites the saved one.
        CustomNotification.context=context;
        if (context==null) return;

        Notification.Builder builder=new Notification.Builder(context);

        Notification notification;
        long when=System.currentTimeMillis();

        // Before Jelly Bean the deprecated getNotification is used, because Builder.build was
        // added in API 16.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
        {
            builder.setContentTitle(pushResponse.title);
            builder.setContentText(pushResponse.contentText);
            builder.setSmallIcon(R.drawable.ic_moo);
            builder.setWhen(when);
            notification=builder.getNotification();
        }
        else
        {
            builder.setContentTitle(pushResponse.title);
            builder.setContentText(pushResponse.contentText);
            builder.setSmallIcon(R.drawable.ic_moo);
            builder.setWhen(when);

            // setColor exists only from Lollipop (API 21).
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                builder.setColor(ContextCompat.getColor(CustomNotification.context,R.color.primary));
            }

            notification=builder.build();
        }

        notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        RemoteViews contentView;

        // With no app_name, only the redeem title gets the rate layout, and every other title gets
        // the plain one. The title must be non-null in both branches.
        if (pushResponse.app_name==null)
        {
            if (pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_redeem_title)))
            {
                contentView=new RemoteViews(context.getPackageName(),R.layout.custom_notification_button_rate);

                // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from a
                // notification, outside any activity.
                Intent rateIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+Utils.getPackageName()));

                contentView.setOnClickPendingIntent(R.id.share_button,PendingIntent.getActivity(CustomNotification.context,
                        0,rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),0));
            }
            else
            {
                contentView=new RemoteViews(context.getPackageName(),R.layout.layout_custom_notification);
            }
        }
        else
        {
            contentView=new RemoteViews(context.getPackageName(),R.layout.layout_custom_notification);

            // Shows the referral share button only for a non-local push with no new_share value
            // whose title matches the torvito title. It also needs a profile to be loaded, because
            // the message uses the invite code and URL.
            if (!pushResponse.app_name.equalsIgnoreCase("local")
                    && pushResponse.new_share==null
                    && pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_torvito_title)))
            {
                ProfileResponse profile=ProfileBackend.loadProfile();

                if (profile!=null)
                {
                    contentView=new RemoteViews(context.getPackageName(),R.layout.custom_notification_button_referral);

                    final Intent shareIntent=new Intent(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,context.getResources().getString(R.string.share_subject));
                    // share_message is formatted with three arguments in this order: app name,
                    // invite code, invite URL.
                    shareIntent.putExtra(Intent.EXTRA_TEXT,String.format(ResourcesUtil.getString(R.string.share_message),
                            ResourcesUtil.getString(R.string.app_name),profile.profile.invite_code,profile.profile.invite_url));
                    contentView.setOnClickPendingIntent(R.id.share_button,PendingIntent.getActivity(CustomNotification.context,
                            0,shareIntent,0));
                }
            }
        }

        // All three layouts are filled through ids from com.facebook.R, so each must contain views
        // with those ids.
        contentView.setImageViewBitmap(com.facebook.R.id.image,BitmapFactory.decodeResource(context.getResources(),R.mipmap.icon));
        contentView.setTextViewText(com.facebook.R.id.title,pushResponse.title);
        contentView.setTextViewText(com.facebook.R.id.text,pushResponse.contentText);

        // Only the expanded view is custom. The collapsed view comes from the builder's title and
        // text.
        notification.bigContentView=contentView;

        // Default flags, used as they are when the caller passes its own intent.
        int flag=PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

        if (intent==null)
        {
            intent=new Intent(context,ProfileActivity.class);

            if (pushResponse.app_name!=null)
            {

                // Example: app_name "x" with new_share "cashback" opens the cashback section. A
                // null or any other new_share opens the invite section.
                if (pushResponse.new_share!=null && pushResponse.new_share.equalsIgnoreCase("cashback"))
                {
                    intent.putExtra("profile.cashback",true);
                }
                else
                {
                    intent.putExtra("profile.invite",true);
                }
            }
            else
            {
                // Redeem, refund and reject titles all open the redeem section. Other titles add
                // no section extra.
                if (pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_redeem_title)) ||
                        pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_refund_title)) ||
                        pushResponse.title.equalsIgnoreCase(ResourcesUtil.getString(R.string.notification_reject_title)))
                {
                    intent.putExtra("profile.redeem",true);
                }
            }


            if (pushResponse.page!=null && !pushResponse.page.isEmpty())
            {
                intent.putExtra("profile.viewpager.page",pushResponse.page);
                // Same value as the default, so a page alone keeps FLAG_ONE_SHOT.
                flag=PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
            }

            if (pushResponse.link!=null && !pushResponse.link.isEmpty())
            {
                intent.putExtra("other_url",pushResponse.link);
                // A link drops FLAG_ONE_SHOT. Because it is checked after page, a push with both a
                // page and a link ends with FLAG_UPDATE_CURRENT alone.
                flag=PendingIntent.FLAG_UPDATE_CURRENT;
            }
        }

        notification.contentIntent=PendingIntent.getActivity(context,0,intent,flag);

        // Assigned rather than OR-ed, so it replaces any flags the builder set.
        notification.flags=Notification.FLAG_AUTO_CANCEL;
        notification.defaults|=Notification.DEFAULT_LIGHTS;
        notification.defaults|=Notification.DEFAULT_SOUND;
        notification.defaults|=Notification.DEFAULT_VIBRATE;

        notification.priority=Notification.PRIORITY_MAX;

        // clear previous notification
        cancelNotification();

        //show notification
        notificationManager.notify(notificationId,notification);
        // Logged after notify, with the same fixed id every time.
        Logger.debug("OneSignal:CustomNotification:"+notificationId);
    }

    /**
     * Does nothing until showNotification has stored a manager.
     */
    public static void cancelNotification()
    {
        if(notificationManager!=null) notificationManager.cancel(notificationId);
    }
}

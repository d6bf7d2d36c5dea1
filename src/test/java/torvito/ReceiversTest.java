/*
 * Checks the app's broadcast receivers under Robolectric. OneSignal background pushes become
 * notifications whose layout follows the payload, and tapping one opens ProfileActivity on the
 * right tab, dialog or web page. A connectivity change restarts ad tracking with the signed-in
 * member's data. The push tests first sign in and store the profile, because payload placeholders
 * and share texts are filled with that member's invite code. The main looper is idled after every
 * broadcast, since receivers and the work they post run there.
 */
package torvito;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.moo.bucks.R;
import com.torvito.TorvitoAdTrackingService;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import torvito.activity.ProfileActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.ProfileAdapter;
import torvito.backend.LoginBackend;
import torvito.backend.ProfileBackend;
import torvito.core.Http;
import torvito.fragment.ProfileRedeemTabFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversTest extends AppTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records every posted notification; push() reads the
     * list back from it.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * ProfileRedeemTabFragment keeps its refresh flag behind a static setter, so it outlives a
     * test; clearing it after each one keeps a value set in one test from reaching the next.
     */
    @After
    public void resetRefresh()
    {
        ProfileRedeemTabFragment.setNeedsRefresh(false);
    }

    @Test
    public void pushesShowTheirLayoutAndOpenTheProfileTab()
    {
        // The payloads below need a signed-in member with a stored profile; that member's invite
        // code, RETURN, is what the share texts and placeholders expect.
        signInAndFetchProfile();

        // With app_name Game this payload gets the referral layout with its share button; the
        // local push below gets the plain layout instead.
        Notification invite = push("{\"a\":{\"title\":\"Coins earned\",\"contentText\":\"A friend joined\",\"app_name\":\"Game\"}}");
        assertEquals(R.layout.custom_notification_button_referral, invite.bigContentView.getLayoutId());
        // Inflating the RemoteViews into a throwaway parent gives real views, so the test can read
        // the texts and click the button the system would draw.
        View view = invite.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Coins earned", text(view, com.facebook.R.id.title));
        assertEquals("A friend joined", text(view, com.facebook.R.id.text));
        // The share button starts an ACTION_SEND chooser whose text carries the member's code,
        // RETURN.
        view.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("RETURN"));
        // Tapping the notification opens the profile with the invite tab selected in its pager.
        ProfileActivity profile = open(invite).get();
        assertEquals(ProfileAdapter.tabInvite, ((ViewPager) profile.findViewById(R.id.viewpager)).getCurrentItem());

        Notification local = push("{\"a\":{\"title\":\"Coins earned\",\"contentText\":\"Daily bonus\",\"app_name\":\"local\","
                + "\"link\":\"http://app.rewards.example/bonus\"}}");
        // After this second push the manager still holds one notification, so the new push
        // replaced the invite one rather than adding a second.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(R.layout.layout_custom_notification, local.bigContentView.getLayoutId());
        // The profile opened by this notification passes the link on: it starts WebviewActivity as
        // an other_page, with the URL in other_url.
        profile = open(local).get();
        Intent page = shadowOf(profile).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("other_page", page.getStringExtra("webview.type.page"));
        assertEquals("http://app.rewards.example/bonus", page.getStringExtra("other_url"));
    }

    @Test
    public void redeemPushShowsTheCashoutDialogOnce()
    {
        signInAndFetchProfile();

        // Both {INVITE_CODE} placeholders are filled with the member's code, and a payload with
        // cashout fields gets the rate layout.
        Notification redeem = push("{\"a\":{\"title\":\"Redeem approved\",\"contentText\":\"Paid\","
                + "\"cashout_image\":\"http://app.rewards.example/cashout/{INVITE_CODE}.png\","
                + "\"cashout_share\":\"I got paid! Code {INVITE_CODE}\"}}");
        assertEquals(R.layout.custom_notification_button_rate, redeem.bigContentView.getLayoutId());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The filled image URL is already stored in default preferences when the push arrives,
        // before anyone taps it.
        assertEquals("http://app.rewards.example/cashout/RETURN.png", prefs.getString("cashback_image", null));

        ActivityController<ProfileActivity> controller = open(redeem);
        ProfileActivity profile = controller.get();
        // The profile.redeem extra on the tapped intent is what makes the profile show the cashout
        // dialog.
        assertTrue(profile.getIntent().getBooleanExtra("profile.redeem", false));
        DialogFragment dialog = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("cashout_dialog");
        assertTrue(dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        // The positive click posts its work to the main looper, so idling it lets the share
        // activity start before it is checked.
        ShadowLooper.idleMainLooper();
        Intent share = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I got paid! Code RETURN", share.getStringExtra(Intent.EXTRA_TEXT));

        // Pausing and resuming runs the resume path again on the same intent; the dialog must not
        // be shown a second time.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("cashout_dialog"));
    }

    @Test
    public void pushWithoutActionOrBrokenShowsNothing()
    {
        // Each payload lacks something: no a object here, a is an array next, then text that is
        // not JSON, then an a object with no title, then a broadcast with no data bundle. None of
        // them may post a notification or crash the receiver.
        push("{\"title\":\"Coins earned\"}");
        push("{\"a\":[1,2]}");
        push("not json");
        push("{\"a\":{\"contentText\":\"No title\"}}");
        Intent noData = new Intent("com.onesignal.BackgroundBroadcast.RECEIVE");
        app.sendBroadcast(noData);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void networkChangeRetriesAdTrackingOncePerSecond()
    {
        signInAndFetchProfile();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // RETRY_TRACKING marks tracking as still owed, and the invitation code is sent along with
        // it.
        prefs.edit().putBoolean("RETRY_TRACKING", true).putString("pref_invitation_code", "FRIEND").apply();
        String cookie = Http.getCookie();
        assertTrue(cookie.startsWith("session="));

        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TorvitoAdTrackingService.class.getName(), service.getComponent().getClassName());
        assertEquals("em=returning@example.com&ivc=FRIEND&phm=" + Build.MODEL + "&cc=" + Locale.getDefault().getCountry() + "&grp=mc",
                service.getStringExtra("moolocker_data"));
        assertEquals(cookie, service.getStringExtra("moolocker_cookie"));
        // The invitation code is blanked once it has been handed to the service, so a later retry
        // does not send it again.
        assertEquals("", prefs.getString("pref_invitation_code", null));

        // Only 500 ms pass before the next change, which is inside one second of the first retry,
        // so no second service may start.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Signs the preloaded member in and fetches the profile, which ProfileBackend stores. */
    private void signInAndFetchProfile()
    {
        Bundle params = new Bundle();
        params.putString("id", "917938287");
        params.putString("from", "facebook");
        // These two params log in the member preloaded under that id; a failure here would break
        // every push test that calls this.
        assertTrue(new LoginBackend().login(params).isSuccess());
        assertTrue(new ProfileBackend(app).fetchProfile(null).isSuccess());
        assertTrue(ProfileBackend.isProfileStored());
    }

    /** Sends a OneSignal payload the way the system delivers it; returns the notification shown, if any. */
    private Notification push(String custom)
    {
        Bundle data = new Bundle();
        // The JSON goes under the custom key of the data bundle, and the action matches
        // OneSignal's background broadcast, so the receiver parses it as a real push.
        data.putString("custom", custom);
        Intent intent = new Intent("com.onesignal.BackgroundBroadcast.RECEIVE");
        intent.putExtra("data", data);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Only the first notification is returned; the tests that push twice rely on the manager
        // holding one entry.
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** Taps the notification: starts the activity its content intent names. */
    private ActivityController<ProfileActivity> open(Notification notification)
    {
        // The saved intent of the content PendingIntent is exactly what a tap would start.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        // setup() runs create, start and resume; idling afterwards lets posted work such as
        // showing the cashout dialog finish before the caller checks it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Assumes the view with this id is a TextView; any other view type fails the cast.
     */
    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

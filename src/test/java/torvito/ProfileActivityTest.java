/*
 * Robolectric tests of the profile screen and the web, pending-list and debug screens it opens,
 * run against a local backend server whose settings each test may edit and restart. signedIn
 * registers a member through the app's own backend calls and opens ProfileActivity; tab, page,
 * texts and find then reach the current pager page and read the text views a user would see. The
 * server counts profile requests, which lets tests prove when the screen fetches again. Config
 * fields a test changes are put back by AppTest after each test.
 */
package torvito;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.moo.bucks.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import torvito.activity.PendingActivity;
import torvito.activity.ProfileActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.HistoryAdapter;
import torvito.adapter.ProfileAdapter;
import torvito.backend.Link;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.HistoryResponse;
import torvito.core.Config;
import torvito.fragment.RedeemWebViewFragment;
import torvito.receiver.PushNotificationReceiver;
import torvito.stub.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extending AppTest gives each test a fresh backend server, clears retained and cached state, and
 * restores Config afterwards.
 */
public class ProfileActivityTest extends AppTest
{
    /**
     * The Robolectric application; its shadow records activities and services started with it, and
     * it resolves string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** LocalBroadcastManager's instance outlives a test in this JVM, with the receivers of earlier tests' screens. */
    @Before
    public void forgetLocalReceivers() throws Exception
    {
        // Clearing the lazily created singleton makes the next getInstance build a manager with no
        // receivers registered.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Signs a new member up with the app's own calls, as the sign-in screen does, and opens the profile screen. */
    private ActivityController<ProfileActivity> signedIn()
    {
        // id, name, email and access_token are the fields register reads from the bundle.
        Bundle member = new Bundle();
        member.putString("id", "2001");
        member.putString("name", "New Member");
        member.putString("email", "new@example.com");
        member.putString("access_token", "token");
        // Both calls return their result directly and are checked before the screen opens, so the
        // member exists when the first profile fetch arrives.
        assertTrue(new NoticeBackend().fetchNotice().isSuccess());
        assertTrue(new LoginBackend().register(member).isSuccess());
        // Set before open, so the screen is created with the stored flag already on.
        ProfileBackend.setProfileStored(true);
        return open(new Intent());
    }

    private ActivityController<ProfileActivity> open(Intent intent)
    {
        // setClass points any intent, with whatever extras it carries, at ProfileActivity; setup
        // runs it up to visible.
        return Robolectric.buildActivity(ProfileActivity.class, intent.setClass(app, ProfileActivity.class)).setup();
    }

    /** Restarts the stand-in with changed settings. */
    private void settings(Consumer<JsonObject> change) throws Exception
    {
        // Read fresh from the file each time, so one test's edits never carry into another.
        JsonObject settings = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend-settings.json")))).getAsJsonObject();
        change.accept(settings);
        // The proxy is set again after the restart because it pointed at the stopped server.
        backend.stop();
        backend = BackendServer.start(settings);
        BackendServer.useAsProxy(backend);
    }

    /** A friend signs up with this code on another phone. */
    private static void signUpElsewhere(String name, String code) throws Exception
    {
        // Sent through the proxy set by useAsProxy, so it reaches the backend server as a second
        // phone would. name.hashCode gives a repeatable id per name for sid and udid, and spaces
        // become '+' for the query, e.g. "Friend One" → nm=Friend+One.
        try (InputStream in = new URL("http://www.ads.example/?act=register&op=reg&sid=" + name.hashCode()
                + "&nm=" + name.replace(' ', '+') + "&ivc=" + code + "&udid=phone-" + name.hashCode()).openStream())
        {
            // Reading the body to its end makes sure the server has handled the sign-up before the
            // test goes on.
            in.readAllBytes();
        }
    }

    private static ViewPager pager(ProfileActivity activity)
    {
        return (ViewPager) activity.findViewById(R.id.viewpager);
    }

    /** Shows that tab, as a swipe does, and gives its view. */
    private static View tab(ProfileActivity activity, int position)
    {
        pager(activity).setCurrentItem(position);
        // The page's fragment view is created on later main-looper passes, which waitFor runs.
        waitFor(() -> page(activity) != null);
        return page(activity);
    }

    private static View page(ProfileActivity activity)
    {
        // Asks the adapter for the fragment at the current position; its view is null until that
        // fragment has been created.
        return ((ProfileAdapter) pager(activity).getAdapter()).getItem(pager(activity).getCurrentItem()).getView();
    }

    /** Lays the view out on a tall screen and gives the shown texts that contain part, top to bottom. */
    private static List<String> texts(View view, String part)
    {
        // part "" matches every text, since contains("") is always true; several tests use it to
        // read all shown texts.
        return shown(view).stream().map(t -> t.getText().toString()).filter(t -> t.contains(part)).collect(Collectors.toList());
    }

    private static TextView find(View view, String text)
    {
        // get() throws when no shown text equals text, which fails the test.
        return shown(view).stream().filter(t -> t.getText().toString().equals(text)).findFirst().get();
    }

    private static List<TextView> shown(View view)
    {
        // Lists only create rows that fit in their height, so an 8000-pixel height makes all rows
        // of these tests exist.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 8000);
        List<TextView> views = new ArrayList<>();
        collect(view, views);
        return views;
    }

    private static void collect(View view, List<TextView> views)
    {
        // Depth-first in child order, so results come top to bottom for vertical layouts. Buttons
        // count as TextViews; a hidden or gone group is skipped with all its children.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
        {
            views.add((TextView) view);
        }
        else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private String string(int id)
    {
        return app.getString(id);
    }

    @Test
    public void tabsFollowTheShopSwitch()
    {
        // With the shop switched on the screen has four tabs.
        assertEquals(Arrays.asList("Redeem", "Shop", "History", "Invite friends"), titles(signedIn().get()));
        // Switching the shop off replaces Shop and History with a single Play tab; AppTest
        // restores the field after the test.
        Config.shopEnabled = false;
        assertEquals(Arrays.asList("Redeem", "Play", "Invite friends"), titles(open(new Intent()).get()));
        // With no History tab, the cashback deep link falls back to Redeem.
        ViewPager pager = pager(open(new Intent().putExtra("profile.cashback", true)).get());
        assertEquals("Redeem", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    /** The title the tab strip shows over each page. */
    private static List<String> titles(ProfileActivity activity)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager(activity).getAdapter().getCount(); i++)
        {
            // false skips the scroll animation, so the strip only needs the settle that follows to
            // update.
            pager(activity).setCurrentItem(i, false);
            settle();
            // The strip's text views are previous, current and next, in that order, so index 1 is
            // the current title even when the previous one is empty.
            titles.add(texts(activity.findViewById(R.id.pager_tab_strip), "").get(1));
        }
        return titles;
    }

    @Test
    public void redeemTabShowsTheCreditsOpensTheRedeemPageAndFetchesAgainAfterALinkThere()
    {
        ActivityController<ProfileActivity> profile = signedIn();
        // Credits are filled once the first profile fetch answers.
        TextView credits = (TextView) profile.get().findViewById(R.id.credits);
        waitFor(() -> credits.getText().length() > 0);
        assertEquals("0", credits.getText().toString());
        assertEquals("USD", ((TextView) profile.get().findViewById(R.id.currency)).getText().toString());
        // Without enable_referral_sdk no ad tracking service is started.
        assertNull(shadowOf(app).getNextStartedService());
        // Two rounds on the same screen: a plain visit and close, then a visit with a link
        // followed. The request count is cumulative: the first fetch makes 1, the plain round
        // keeps 1, the followed round adds one to reach 2.
        for (boolean follow : new boolean[]{false, true})
        {
            profile.get().findViewById(R.id.redeem_button).performClick();
            Intent intent = shadowOf(profile.get()).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("redeem.type.page", intent.getStringExtra("webview.type.page"));
            ActivityController<WebviewActivity> web = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
            // Mirrors Android's order when a new screen covers the profile: the new one is set up,
            // then the old one pauses and stops.
            profile.pause().stop();
            assertTrue(web.get().getSupportFragmentManager().findFragmentByTag("redeem.type.page") instanceof RedeemWebViewFragment);
            WebView page = (WebView) web.get().findViewById(R.id.web);
            waitFor(() -> Link.cashoutUrl.equals(shadowOf(page).getLastLoadedUrl()));
            if (follow)
            {
                // Calling the client as a link click would sets shouldNotify on
                // RedeemWebViewFragment.
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Link.cashoutUrl + "step=2");
            }
            // Pausing the web screen before restarting the profile and destroying it afterwards
            // follows the order Android uses when going back.
            web.get().onBackPressed();
            web.pause();
            profile.restart().start().resume();
            web.stop().destroy();
            // Gives any refetch time to reach the server before counting.
            settle();
            assertEquals(follow ? 2 : 1, backend.profileRequests());
        }
    }

    @Test
    public void redeemTabFetchesAgainAfterAPush()
    {
        ActivityController<ProfileActivity> profile = signedIn();
        // The first profile fetch must be counted before the push, so the second count proves a
        // refetch.
        waitFor(() -> backend.profileRequests() == 1);
        profile.pause().stop();
        Bundle data = new Bundle();
        // The push payload: a "custom" JSON string whose "a" object holds the notification's title
        // and contentText.
        data.putString("custom", "{\"a\": {\"title\": \"Redeem approved\", \"contentText\": \"Your redeem is on its way.\"}}");
        new PushNotificationReceiver().onReceive(app, new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", data));
        // The push arrives while the screen is stopped; the refetch happens once it is shown
        // again.
        profile.restart().start().resume();
        waitFor(() -> backend.profileRequests() == 2);
    }

    @Test
    public void aProfileWithTheReferralSdkOnStartsAdTracking() throws Exception
    {
        settings(s -> s.addProperty("enable_referral_sdk", 1));
        signedIn();
        // peek leaves the service in the queue for the get in the next line.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("com.torvito.TorvitoAdTrackingService", shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Waits for the profile, shows the invite tab and gives the code its share row shows. */
    private String inviteCode(ProfileActivity activity)
    {
        // The invite tab's data comes with the profile, so the first fetch must be done.
        waitFor(() -> backend.profileRequests() == 1);
        View invite = tab(activity, ProfileAdapter.tabInvite);
        waitFor(() -> !texts(invite, "Earn 10% of your friends' redeems for life").isEmpty());
        return ((TextView) invite.findViewById(R.id.code)).getText().toString();
    }

    @Test
    public void inviteTabSharesTheCode()
    {
        ProfileActivity activity = signedIn().get();
        String code = inviteCode(activity);
        // The reward line below works the example out: 10% of 5000 coins is 500 coins.
        assertEquals(6, code.length());
        assertEquals(1, texts(page(activity), "When a friend redeems 5000 coins, you get 10% of it: 500 coins.").size());

        find(page(activity), "Share my code").performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // shareInvite fills share_message with the app name, the code and an invite url that
        // carries the same code as ivc.
        assertEquals("Join me on Moo Bucks! Sign up with my invitation code " + code
                + " for bonus coins: http://app.rewards.example/invite/?ivc=" + code, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inviteTabClaimsTheGemsOfAFriendOnce() throws Exception
    {
        ActivityController<ProfileActivity> profile = signedIn();
        signUpElsewhere("Friend One", inviteCode(profile.get()));
        // Pausing and resuming makes the screen fetch again and pick up the new friend.
        profile.pause().resume();
        View invite = page(profile.get());
        waitFor(() -> texts(invite, "").containsAll(Arrays.asList(string(R.string.invite_header_pending), "Friend One")));

        TextView claim = find(invite, string(R.string.claim));
        // Two quick clicks: the first claim succeeds and the second is refused, giving exactly one
        // toast of each.
        claim.performClick();
        claim.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.showedToast(string(R.string.success_claim_gem)));
        assertTrue(ShadowToast.showedToast(string(R.string.fail_claim_gem)));
        waitFor(() -> texts(invite, "").contains(string(R.string.invite_header_complete)));
        List<String> shown = texts(invite, "");
        // Once claimed, the friend moves under the complete header and the last three texts are
        // the header, the name and 5.
        assertEquals(Arrays.asList(string(R.string.invite_header_complete), "Friend One", "5"), shown.subList(shown.size() - 3, shown.size()));
        assertTrue(texts(invite, string(R.string.invite_header_pending)).isEmpty());
    }

    @Test
    public void inviteTabListsAllPendingFriendsOnThePendingScreen() throws Exception
    {
        ActivityController<ProfileActivity> profile = signedIn();
        String code = inviteCode(profile.get());
        // Six friends, one more than the invite tab lists.
        for (int i = 1; i <= 6; i++)
        {
            signUpElsewhere("Friend " + i, code);
        }
        profile.pause().resume();
        View invite = page(profile.get());
        waitFor(() -> texts(invite, "See all").size() == 1);
        // The tab lists five friends and offers See all for the rest.
        assertEquals(5, texts(invite, "Friend ").size());

        ((View) find(invite, "See all").getParent()).performClick();
        Intent intent = shadowOf(profile.get()).getNextStartedActivity();
        assertEquals(PendingActivity.class.getName(), intent.getComponent().getClassName());
        // Type 1 is the value the invite tab passes to the pending screen.
        assertEquals(1, intent.getIntExtra("type", 0));
        View list = Robolectric.buildActivity(PendingActivity.class, intent).setup().get().findViewById(R.id.container);
        waitFor(() -> texts(list, "Friend ").size() == 6);
    }

    @Test
    public void inviteTabWithoutFriendsOrInvitesShowsTheEmptyText() throws Exception
    {
        // With inviting off and no friends, the tab has nothing to list.
        settings(s -> s.addProperty("allow_invite", false));
        View invite = tab(signedIn().get(), ProfileAdapter.tabInvite);
        waitFor(() -> texts(invite, "").contains(string(R.string.invite_tab_empty)));
    }

    private static JsonObject cashback(String name, int timestamp)
    {
        JsonObject o = new JsonObject();
        o.addProperty("id", name);
        o.addProperty("name", name);
        // Coins and timestamp are sent as strings.
        o.addProperty("coins", "100");
        o.addProperty("timestamp", String.valueOf(timestamp));
        return o;
    }

    @Test
    public void historyTabShowsTheCashbackNewestFirst() throws Exception
    {
        settings(s -> {
            JsonArray pending = new JsonArray();
            // Days out of order, so the sort must come from the timestamps; day 6 gives 1700000000
            // + 6 × 86400 = 1700518400, the newest.
            for (int day : new int[]{3, 1, 6, 2, 5, 4})
            {
                pending.add(cashback("Shop " + day, 1700000000 + day * 86400));
            }
            JsonArray completed = new JsonArray();
            completed.add(cashback("Old shop", 1600000000));
            completed.add(cashback("Newer shop", 1650000000));
            s.getAsJsonObject("cashback").add("pending", pending);
            s.getAsJsonObject("cashback").add("completed", completed);
        });
        ProfileActivity activity = signedIn().get();
        View history = tab(activity, ProfileAdapter.tabHistory);
        waitFor(() -> texts(history, "").contains("Old shop"));
        // The pending header and See all come first.
        assertEquals(Arrays.asList(string(R.string.pending_cashback), "See all"), texts(history, "").subList(0, 2));
        // "hop" matches both "Shop" and "shop": five newest pending rows (Shop 1 left for the full
        // list), then completed ones newest first.
        assertEquals(Arrays.asList("Shop 6", "Shop 5", "Shop 4", "Shop 3", "Shop 2", "Newer shop", "Old shop"), texts(history, "hop"));

        ((View) find(history, "See all").getParent()).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PendingActivity.class.getName(), intent.getComponent().getClassName());
        // Type 3 is the value the history tab passes to the pending screen.
        assertEquals(3, intent.getIntExtra("type", 0));
        View list = Robolectric.buildActivity(PendingActivity.class, intent).setup().get().findViewById(R.id.container);
        waitFor(() -> texts(list, "Shop 1").size() == 1);
        // The full pending list has all six, newest first.
        assertEquals(Arrays.asList("Shop 6", "Shop 5", "Shop 4", "Shop 3", "Shop 2", "Shop 1"), texts(list, "Shop "));
    }

    @Test
    public void historyRowsChangeTogetherWithTheirNotice()
    {
        // null and 2 are passed as the adapter's second and third arguments.
        HistoryAdapter adapter = new HistoryAdapter(app, null, 2);
        adapter.setHistory(null);
        ShadowLooper.idleMainLooper();
        HistoryResponse none = new HistoryResponse();
        none.pending = none.completed = new Object[0];
        adapter.setHistory(none);
        // Right after the update the four rows set up for null are still counted.
        assertEquals(4, adapter.getItemCount());
        ShadowLooper.idleMainLooper();
        // The change to zero rows takes effect on the main looper, so rows and notice switch in
        // the same pass.
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void historyTabWithoutCashbackShowsTheEmptyTextAfterARetry() throws Exception
    {
        settings(s -> s.remove("cashback"));
        ProfileActivity activity = signedIn().get();
        // The profile fetch must finish first, so the broken connection below only affects the
        // history fetch.
        waitFor(() -> backend.profileRequests() == 1);
        // the backend can't be reached while the tab fetches the history
        System.setProperty("https.proxyPort", "1");
        View history = tab(activity, ProfileAdapter.tabHistory);
        waitFor(() -> texts(history, "").contains(string(R.string.connection_problem)));
        // Points the proxy back at the server, so the retry can succeed.
        BackendServer.useAsProxy(backend);
        history.findViewById(R.id.retry).performClick();
        waitFor(() -> texts(history, "").contains(string(R.string.history_tab_empty)));
    }

    @Test
    public void deepLinksSelectTheirTabOrOpenTheirPage()
    {
        signedIn();
        // Each boolean extra selects the tab with that title.
        String[][] links = {{"profile.invite", "Invite friends"}, {"profile.cashback", "History"}, {"profile.redeem", "Redeem"}};
        for (String[] link : links)
        {
            ViewPager pager = pager(open(new Intent().putExtra(link[0], true)).get());
            assertEquals(link[1], pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        }
        // This extra takes the page index as a string; "1" selects the second tab, Shop.
        ViewPager pager = pager(open(new Intent().putExtra("profile.viewpager.page", "1")).get());
        assertEquals("Shop", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        // other_url makes the profile screen start a WebviewActivity, which must load that url.
        ProfileActivity activity = open(new Intent().putExtra("other_url", "http://app.rewards.example/news/")).get();
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView page = (WebView) web.findViewById(R.id.web);
        waitFor(() -> "http://app.rewards.example/news/".equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void debugPanelSwitchesAConfigField()
    {
        // Config.DEBUG is off by default, so the toolbar has no debug item.
        assertNull(((Toolbar) signedIn().get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_debug));

        // Only screens created after the switch show the debug item; AppTest restores the field.
        Config.DEBUG = true;
        Menu menu = ((Toolbar) open(new Intent()).get().findViewById(R.id.toolbar)).getMenu();
        settle();
        menu.performIdentifierAction(R.id.action_debug, 0);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking the switch flips the field whatever its starting value.
        boolean dummyData = Config.dummyData;
        dialog.findViewById(R.id.dummy_data_switch).performClick();
        assertEquals(!dummyData, Config.dummyData);
    }
}

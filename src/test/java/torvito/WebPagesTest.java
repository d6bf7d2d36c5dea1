/*
 * Tests WebviewActivity and the web-backed tabs and dialogs. Each page must load with the App-Key
 * header and the session cookie, the JavaScript bridges must route shop, spin and outside links,
 * and MooDialog and PlayDialog must show, remember and act on their types. Pages run either in
 * WebviewActivity, built from an intent with a webview.type.page extra plus URL extras, or as tab
 * fragments added to a plain AppCompatActivity. Robolectric's ShadowWebView records loaded URLs,
 * headers, history, bridges and the WebViewClient, so tests drive navigation by calling the client
 * and bridge methods directly. The test class is also the MooDialog.Listener and logs each
 * callback into heard.
 */
package torvito;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableLayout;
import android.widget.TextView;

import com.moo.bucks.R;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import torvito.activity.WebviewActivity;
import torvito.backend.LoginBackend;
import torvito.backend.Link;
import torvito.dialog.MooDialog;
import torvito.dialog.PlayDialog;
import torvito.fragment.PlayTabFragment;
import torvito.fragment.ShopTabFragment;
import torvito.fragment.SpinWheelWebViewFragment;
import torvito.util.SharedPreferencesUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends AppTest implements MooDialog.Listener
{
    private static final String SHOP = "http://www.webshop.example/deal?id=7";
    private static final String OFFER = "http://app.rewards.example/play/offer";
    /**
     * ELSEWHERE is on a host none of the pages here load from; it stands in every check where a
     * link leaves the page's own host.
     */
    private static final String ELSEWHERE = "http://games.example/free";

    /**
     * Listener callbacks in the order they arrive, compared as one string.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void everyPageLoadsWithTheAppKeyOnItsOwnHostAndTheSessionRetriesAndRefreshes() throws Exception
    {
        Bundle member = new Bundle();
        // Logs in with the sid of the first member in the backend settings, so every page below
        // has a session cookie to pass on.
        member.putString("id", backend.settings().getAsJsonArray("members").get(0).getAsJsonObject().get("sid").getAsString());
        assertTrue(new LoginBackend().login(member).isSuccess());

        // One check per page type: the three WebviewActivity pages built from extras and the two
        // tab fragments, each with the URL it must load.
        checkPage(web(open("redeem.type.page", "url", Link.cashoutUrl)), Link.cashoutUrl);
        checkPage(web(open("cashback_page", "url", SHOP, "title", "Shoe Shop")), SHOP);
        checkPage(web(open("spin_page", "spin_url", OFFER)), OFFER);
        checkPage(web(host(ShopTabFragment.newInstance(null)).get()), Link.cashbackUrl);
        checkPage(web(host(PlayTabFragment.newInstance(null, null)).get()), Link.mooplayUrl);
    }

    @Test
    public void shopTabExplainsCashbackOnceThenOpensTheShopAndSendsPlainLinksToTheBrowser()
    {
        AppCompatActivity activity = host(ShopTabFragment.newInstance(null)).get();
        ShopTabFragment.CashbackJavascriptInterface cashback = (ShopTabFragment.CashbackJavascriptInterface) shadowOf(web(activity)).getJavascriptInterface("cashback");

        // The bridge shows the dialog itself; on a device it runs on a WebView thread.
        cashback.performClick(SHOP, "Shoe Shop");
        // The first bridge click shows the cashback explanation and starts nothing until the user
        // confirms it.
        MooDialog dialog = (MooDialog) shown(activity.getSupportFragmentManager(), "cashback_dialog");
        assertTrue(text(dialog, R.id.content).startsWith("Buy from a partner shop"));
        assertNull(started(activity));
        // Confirming opens the shop as a cashback_page with the clicked URL.
        click(dialog, R.id.positive_button);
        assertPage(started(activity), "cashback_page", "url", SHOP);

        // MooDialog stored dialog_cashback as seen, so a second shop click opens the page directly
        // without the dialog.
        cashback.performClick("http://www.webshop.example/books", "Book Shop");
        assertPage(started(activity), "cashback_page", "url", "http://www.webshop.example/books");
        assertNull(shown(activity.getSupportFragmentManager(), "cashback_dialog"));

        // Called with the URL alone, this bridge method sends the link to the browser instead of a
        // cashback page.
        cashback.performClick(ELSEWHERE);
        assertBrowser(activity, ELSEWHERE);
    }

    @Test
    public void cashbackPageSearchesTheKeywordAndBackGoesBackInThePageFirst()
    {
        WebviewActivity activity = open("cashback_page");
        WebView web = web(activity);
        assertEquals(Link.cashbackUrl, last(web));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("salt & pepper 20%", true);
        // Worked example: space becomes %20, & becomes %26 and % becomes %25, and the result is
        // appended to the cashback URL as ?kw=.
        assertEquals(Link.cashbackUrl + "?kw=salt%20%26%20pepper%2020%25", last(web));
        // The title is only set once the page reports it has finished loading.
        shadowOf(web).getWebViewClient().onPageFinished(web, last(web));
        assertEquals("salt & pepper 20%", activity.getSupportActionBar().getTitle());

        // With two history entries the first back press goes back inside the web view; after that
        // the history no longer allows going back, so the second press finishes the activity.
        shadowOf(web).pushEntryToHistory(Link.cashbackUrl);
        shadowOf(web).pushEntryToHistory(Link.cashbackUrl + "?kw=shoes");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playTabSendsOtherSitesToTheBrowserOpensSpinLinksAndAnswersPopUps() throws Exception
    {
        int[] claims = {0};
        // The affiliate state is static; resetting it keeps an earlier test's value from showing
        // the affiliate dialog here.
        PlayTabFragment.setAffiliateState(false, null);
        // The callback counts claims, so the test can see how often popUp reports one.
        AppCompatActivity activity = host(PlayTabFragment.newInstance(null, () -> claims[0]++)).get();
        WebView web = web(activity);

        // The outside link goes to the browser, while the web view stays on the play page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ELSEWHERE);
        assertBrowser(activity, ELSEWHERE);
        assertEquals(Link.mooplayUrl, last(web));

        PlayTabFragment.PlayJavascriptInterface play = (PlayTabFragment.PlayJavascriptInterface) shadowOf(web).getJavascriptInterface("play");
        play.performClick(OFFER);
        assertPage(started(activity), "spin_page", "spin_url", OFFER);

        // The page calls popUp on the bridge's own thread; its toast or dialog shows on the main thread.
        CompletableFuture.runAsync(() -> play.popUp(3, true)).get();
        // The bridge posts its work to the main thread, so the looper is idled before the toast is
        // read.
        ShadowLooper.idleMainLooper();
        // With 3 the tab toasts claim_gem and calls the callback once; with 0 below it shows
        // PlayDialog instead.
        assertEquals(activity.getString(R.string.claim_gem), ShadowToast.getTextOfLatestToast());
        assertEquals(1, claims[0]);
        CompletableFuture.runAsync(() -> play.popUp(0, true)).get();
        assertTrue(shown(activity.getSupportFragmentManager(), "play_dialog") instanceof PlayDialog);
    }

    @Test
    public void spinPageTagsConfirmsAndCountsGemsThenThePlayTabOffersTheAffiliate() throws Exception
    {
        // The affiliate dialog on the play tab needs this backend setting turned on.
        backend.settings().addProperty("allow_gambling_ads", true);
        PlayTabFragment.setAffiliateState(false, null);
        // Tags are cleared so the vip tag read below can only come from this test's attachTag.
        OneSignal.getTags().clear();
        PlayTabFragment tab = PlayTabFragment.newInstance(null, null);
        ActivityController<AppCompatActivity> tabHost = host(tab);
        ((PlayTabFragment.PlayJavascriptInterface) shadowOf(web(tabHost.get())).getJavascriptInterface("play")).performClick(OFFER);
        Intent spinIntent = started(tabHost.get());
        // The tab is paused and stopped while the spin page is in front, as it would be under
        // another activity; restarting it later triggers the affiliate offer.
        tabHost.pause().stop();

        ActivityController<WebviewActivity> spin = Robolectric.buildActivity(WebviewActivity.class, spinIntent).setup();
        WebView web = web(spin.get());
        SpinWheelWebViewFragment.PlayJavascriptInterface bridge = (SpinWheelWebViewFragment.PlayJavascriptInterface) shadowOf(web).getJavascriptInterface("play");
        // The bridge posts the gem count to the toolbar counter, so the test waits for the text
        // instead of reading it at once.
        bridge.updateGem(7);
        waitFor(() -> "7".equals(((TextView) spin.get().findViewById(R.id.total_gem)).getText().toString()));

        // attachTag sets the OneSignal tag and then runs the callback name as a javascript: URL in
        // the same page.
        bridge.attachTag("vip", "gold", "tagged()");
        assertEquals("gold", OneSignal.getTags().get("vip"));
        waitFor(() -> "javascript:tagged()".equals(last(web)));

        // The page calls confirmDialog on the bridge's own thread; the dialog shows on the main thread.
        CompletableFuture.runAsync(() -> bridge.confirmDialog("Spin again?", "It costs one gem.", "spin()")).get();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("It costs one gem.", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming runs the third argument as javascript:spin() in the page.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "javascript:spin()".equals(last(web)));
        spin.pause().stop().destroy();

        // Bringing the tab back shows the affiliate offer, which lives in its child fragment
        // manager.
        tabHost.restart().resume();
        FragmentManager children = tab.getChildFragmentManager();
        waitFor(() -> children.findFragmentByTag("affiliate_dialog") != null);
        MooDialog offer = (MooDialog) shown(children, "affiliate_dialog");
        assertEquals("Play and earn", text(offer, R.id.title));
        TableLayout rows = (TableLayout) offer.getView().findViewById(R.id.content_layout);
        assertEquals("Earn coins for each level", ((TextView) rows.getChildAt(0).findViewById(R.id.content)).getText().toString());
        assertEquals("Coins arrive within a day.", text(offer, R.id.disclaimer));
        click(offer, R.id.positive_button);
        // Accepting the offer opens the spin URL in the browser.
        assertBrowser(tabHost.get(), OFFER);
    }

    @Test
    public void playDialogLearnOpensTheBlogGetOpensTheSiteAndCloseCloses()
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Learn opens the blog as an other_page with the blog title, and Get opens the site in the
        // browser and dismisses the dialog.
        PlayDialog.newInstance(null).show(fragments, "play_dialog");
        click(shown(fragments, "play_dialog"), R.id.learn_button);
        Intent learn = started(activity);
        assertEquals("other_page", learn.getStringExtra("webview.type.page"));
        WebviewActivity blog = Robolectric.buildActivity(WebviewActivity.class, learn).setup().get();
        assertEquals("http://www.rewards-app.example/blog/how-to-earn-money-playing-games/", last(web(blog)));
        assertEquals(blog.getString(R.string.blog), blog.getSupportActionBar().getTitle());

        click(shown(fragments, "play_dialog"), R.id.get_button);
        assertBrowser(activity, "http://rewards-app.example/");
        assertNull(shown(fragments, "play_dialog"));

        // A new dialog is shown because Get dismissed the first one; Close must dismiss this one
        // too.
        PlayDialog.newInstance(null).show(fragments, "play_dialog");
        click(shown(fragments, "play_dialog"), R.id.close);
        assertNull(shown(fragments, "play_dialog"));
    }

    @Test
    public void mooDialogShowsEachTypeRemembersItAndClosesOrConfirms()
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Each row pairs a dialog_type with the start of the text it must show.
        String[][] types = {{"dialog_install", "Install the app"}, {"dialog_cashback", "Buy from a partner shop"},
                {"dialog_third_party", "This offer is run by a partner"}, {"dialog_no_app_offer", "There are no app offers"},
                {"dialog_cashout", "Your redeem was successful!"}, {"dialog_gem", activity.getString(R.string.daily_gem_dialog_content)}};
        for (String[] type : types)
        {
            Bundle arguments = new Bundle();
            arguments.putString("dialog_type", type[0]);
            MooDialog.newInstance(this, arguments).show(fragments, "moo");
            assertTrue(type[0], text(shown(fragments, "moo"), R.id.content).startsWith(type[1]));
            // Showing a dialog stores its type as true in preferences, except dialog_third_party,
            // which is never stored.
            assertEquals(type[0], !type[0].equals("dialog_third_party"), new SharedPreferencesUtil(activity).getBoolean(type[0], false));
            click(shown(fragments, "moo"), R.id.close);
            assertNull(shown(fragments, "moo"));
        }

        // dialog_gem with dialog_gem_ready false shows the not-ready text and hides the positive
        // button.
        Bundle notReady = new Bundle();
        notReady.putString("dialog_type", "dialog_gem");
        notReady.putBoolean("dialog_gem_ready", false);
        MooDialog.newInstance(this, notReady).show(fragments, "moo");
        assertEquals(activity.getString(R.string.daily_gem_dialog_not_ready_content), text(shown(fragments, "moo"), R.id.content));
        assertEquals(View.GONE, shown(fragments, "moo").getView().findViewById(R.id.positive_button).getVisibility());
        // The log is cleared so only the ready dialog's callbacks are compared.
        heard.clear();
        notReady.putBoolean("dialog_gem_ready", true);
        MooDialog.newInstance(this, notReady).show(fragments, "ready");
        click(shown(fragments, "ready"), R.id.positive_button);
        assertNull(shown(fragments, "ready"));
        // Confirming calls onDialogConfirmed with the type before onDialogDismissed, and the
        // dialog closes.
        assertEquals("[confirmed dialog_gem, dismissed]", heard.toString());
    }

    /**
     * The page rules: App-Key to its own host only, another site opened outside a page with a bridge, the session in the CookieManager
     * (emptied for the next page), Retry, pull-to-refresh.
     */
    private static void checkPage(WebView web, String url) throws Exception
    {
        ShadowWebView page = shadowOf(web);
        assertEquals(url, page.getLastLoadedUrl());
        assertEquals(url, "stub-app-key", appKey(page));
        // Robolectric's CookieManager matches a cookie whose domain ends with the name asked for: ask for the host's parent.
        String host = Uri.parse(url).getHost();
        // Worked example: for host app.rewards.example the lookup uses rewards.example. A host
        // with no dot gives indexOf -1, so the whole host is used.
        assertTrue(url, String.valueOf(CookieManager.getInstance().getCookie(host.substring(host.indexOf('.') + 1))).contains("session="));
        // Cookies are removed so the next page's check can only pass on a cookie it set itself.
        CookieManager.getInstance().removeAllCookies(null);

        WebViewClient client = page.getWebViewClient();
        // A link on the same host loads in the same web view and keeps the App-Key header.
        client.shouldOverrideUrlLoading(web, "https://" + host + "/next");
        assertEquals("https://" + host + "/next", page.getLastLoadedUrl());
        assertEquals(url, "stub-app-key", appKey(page));
        client.shouldOverrideUrlLoading(web, ELSEWHERE);
        // A page without a bridge loads the outside link in place without the header; a page with
        // a bridge sends it to the browser.
        if (page.getJavascriptInterface("cashback") == null && page.getJavascriptInterface("play") == null)
        {
            assertEquals(ELSEWHERE, page.getLastLoadedUrl());
            assertNull(url, appKey(page));
        }
        else
        {
            assertBrowser((Activity) web.getContext(), ELSEWHERE);
        }

        View error = web.getRootView().findViewById(R.id.error);
        // A load error shows the error view and hides the web view; Retry hides the error again
        // and reloads the failed URL, here ELSEWHERE, without the header.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", ELSEWHERE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(web.isShown());
        web.getRootView().findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(ELSEWHERE, page.getLastLoadedUrl());
        assertNull(url, appKey(page));

        // SwipeRefreshLayout keeps its listener in the private mListener field; reading it by
        // reflection lets the test fire the refresh a pull would, and it breaks if the support
        // library renames the field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        int reloads = page.getReloadInvocations();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(web.getRootView().findViewById(R.id.swipeContainer))).onRefresh();
        // The refresh must reload the page exactly once.
        assertEquals(url, reloads + 1, page.getReloadInvocations());
    }

    @Override
    public void onDialogConfirmed(String type)
    {
        heard.add("confirmed " + type);
    }

    @Override
    public void onDialogDismissed()
    {
        heard.add("dismissed");
    }

    private static String appKey(ShadowWebView page)
    {
        // Null when the last load carried no extra headers, which is how the tests check that the
        // key was left off.
        return page.getLastAdditionalHttpHeaders() == null ? null : page.getLastAdditionalHttpHeaders().get("App-Key");
    }

    @Test
    public void aPageWithoutItsTypeStaysEmptyAndOneWithoutExtrasCloses()
    {
        // A type extra that is null still gives the intent an extras bundle, so the activity stays
        // open but adds no fragment; an intent with no extras at all finishes at once.
        WebviewActivity empty = open(null);
        assertFalse(empty.isFinishing());
        assertEquals(0, ((ViewGroup) empty.findViewById(R.id.webview_fragment_placeholder)).getChildCount());
        assertTrue(Robolectric.buildActivity(WebviewActivity.class, new Intent()).setup().get().isFinishing());
    }

    private static WebviewActivity open(String type, String... extras)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("webview.type.page", type);
        // Extras are key and value pairs, so an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2)
        {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    /** A tab in a plain activity, as ProfileActivity's pager holds it. */
    private static ActivityController<AppCompatActivity> host(Fragment tab)
    {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // commitNow adds the tab at once, so its views and web view exist when the controller is
        // returned.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return controller;
    }

    /** The activity's web view, once the page asked it to load. */
    private static WebView web(Activity activity)
    {
        WebView web = (WebView) activity.findViewById(R.id.web);
        // Waits until the page has asked to load a URL, so callers can read the last URL right
        // away.
        waitFor(() -> last(web) != null);
        return web;
    }

    private static String last(WebView web)
    {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The dialog fragment of this tag once its dialog shows, or null when there is none. */
    private static DialogFragment shown(FragmentManager fragments, String tag)
    {
        // Idling first lets pending show and dismiss transactions run; the result is null when
        // there is no fragment, no dialog yet or a hidden one.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) fragments.findFragmentByTag(tag);
        Dialog dialog = fragment == null ? null : fragment.getDialog();
        return dialog != null && dialog.isShowing() ? fragment : null;
    }

    private static String text(DialogFragment dialog, int id)
    {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private static void click(DialogFragment dialog, int id)
    {
        dialog.getView().findViewById(id).performClick();
    }

    private static Intent started(Activity activity)
    {
        // Each call pops one recorded start, so a check that reads it consumes it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertPage(Intent intent, String type, String extra, String url)
    {
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("webview.type.page"));
        assertEquals(url, intent.getStringExtra(extra));
    }

    private static void assertBrowser(Activity activity, String url)
    {
        // A browser hand-off is an ACTION_VIEW intent whose data is the exact URL.
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}

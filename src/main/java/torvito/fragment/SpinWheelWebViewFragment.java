/*
 * Hosts the wheel web page in a WebView, with its own toolbar as the activity's action bar and,
 * when gems are enabled, a gem counter. onResume calls startLoad until loaded is set. startLoad
 * runs the "redeem_fragment.init" task, which puts the notice's app key in headersMap and sets the
 * Http domain. onBackgroundResult then loads url with that map, or shows the error view. Page
 * script calls the "play" bridge to open a PlayDialog, send a OneSignal tag, ask a yes/no question
 * that runs script on yes, or update the gem count and PlayTabFragment's affiliate state.
 */
package torvito.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.PlayDialog;
import torvito.util.Utils;

import com.moo.bucks.R;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

public class SpinWheelWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        BackgroundWorker.Callbacks {

    private WebView webView;
    private ProgressBar loadingIndicator;
    private SwipeRefreshLayout swipeRefresh;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private BackgroundWorker worker;
    /**
     * Becomes true only in onBackgroundResult before the first load and is never reset; it decides
     * whether onResume starts init and whether reloadPage reloads or restarts init.
     */
    private boolean loaded;
    /**
     * Never null after onCreate, because it falls back to Link.wheelUrl. It is both the first page
     * loaded and the home host that headersFor compares against.
     */
    private String url;
    /**
     * Set by onReceivedError and cleared by reloadPage once that address has been retried.
     */
    private String failedUrl;
    /**
     * Bound only when Config.GEMS_ENABLED is set; otherwise it stays null, and updateGem then
     * skips its screen update.
     */
    private TextView totalGem;
    private View gemContainer;
    /**
     * Cached in onCreateView; the bridge methods use it to run work on the UI thread and
     * onPageFinished uses it to set the title.
     */
    private AppCompatActivity activity;

    /**
     * headersFor returns this same instance for same-host URLs, and shouldOverrideUrlLoading
     * compares by identity, so it must stay a single map.
     */
    private Map<String, String> headersMap = new HashMap<>();

    public static SpinWheelWebViewFragment newInstance(Bundle extras) {
        SpinWheelWebViewFragment fragment = new SpinWheelWebViewFragment();
        fragment.setArguments(extras != null ? extras : new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_spin_webview, container, false);

        // Reported every time the view is created, not once per fragment.
        Analytics.trackScreen(SpinWheelWebViewFragment.class.getSimpleName());

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        activity = (AppCompatActivity) getActivity();
        // The fragment's toolbar replaces the activity's action bar. Its title is blank until
        // onPageFinished puts in the page title.
        activity.setSupportActionBar(toolbar);
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setTitle("");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        webView = (WebView) rootView.findViewById(R.id.web);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        retryButton = (Button) rootView.findViewById(R.id.retry);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefresh.setColorSchemeResources(R.color.primary);
        gemContainer = rootView.findViewById(R.id.gem_container);

        // The gem container stays as the layout defines it unless gems are enabled; only then is
        // the counter filled from the stored profile.
        if (Config.GEMS_ENABLED) {
            gemContainer.setVisibility(View.VISIBLE);
            totalGem = (TextView) rootView.findViewById(R.id.total_gem);

            ProfileResponse profile = ProfileBackend.loadProfile();
            if (profile != null) {
                totalGem.setText(profile.profile.gems);
            }
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new CustomWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        loadingIndicator.setVisibility(View.VISIBLE);
        // Exposes the popUp, attachTag, confirmDialog and updateGem methods to page script under
        // the name "play".
        webView.addJavascriptInterface(new PlayJavascriptInterface(), "play");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView and onResume, so url is settled before any load or
        // host check.
        Bundle extras = getArguments();
        if (extras != null) {
            url = extras.getString("spin_url");
            Logger.debug("OneSignal:spin_url:" + url);
        }

        if (url == null) {
            url = Link.wheelUrl;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the play menu items to the host's options menu.
        inflater.inflate(R.menu.menu_play, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        swipeRefresh.setOnRefreshListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        swipeRefresh.setOnRefreshListener(this);
        retryButton.setOnClickListener(this);

        if (!loaded) {
            startLoad();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        swipeRefresh.setOnRefreshListener(null);
        retryButton.setOnClickListener(null);

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.destroyWebView(webView);
    }

    private void startLoad() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieSyncManager.createInstance must run before getInstance is used in
        // onPause and onPageFinished.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }
        cookieManager.setAcceptCookie(true);
        worker.execute("redeem_fragment.init", null, this);
    }

    // Retries the failed URL if there is one, otherwise reloads or restarts the init task
    private void reloadPage() {
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        if (failedUrl == null) {
            if (loaded) {
                webView.reload();
            } else {
                startLoad();
            }
        } else {
            webView.loadUrl(failedUrl, headersFor(failedUrl));
            failedUrl = null;
        }
    }

    // The App-Key header only goes to the host the page was first loaded from
    private Map<String, String> headersFor(String target) {
        String host = target == null ? null : Uri.parse(target).getHost();
        String home = url == null ? null : Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(home) ? headersMap : new HashMap<String, String>();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                reloadPage();
                break;
        }
    }

    @Override
    public Result onBackgroundTask(String task, Bundle extras) {
        Result result = null;

        if (task.equals("redeem_fragment.init")) {

            // The notice supplies the App-Key header sent with every page request
            NoticeResponse notice = NoticeBackend.getCachedNotice();

            if (notice == null) {
                result = new NoticeBackend().fetchNotice();
                if (result.isSuccess()) {
                    notice = (NoticeResponse) result.getData();
                } else {
                    return result;
                }
            }

            // If the notice has no app_key, init still succeeds, and pages load without the
            // header.
            if (notice != null && notice.app_key != null) {
                headersMap.put("App-Key", notice.app_key);
            }

            if (Config.DEV) {
                Http.resetDomain();
            } else {
                Http.setDomain(".rewards.example");
            }

            // A Result with no data marks the end of init; onBackgroundResult only checks
            // isSuccess.
            result = new Result(null);
        }

        return result;
    }

    @Override
    public void onBackgroundResult(String task, Result result) {

        if (task.equals("redeem_fragment.init")) {
            if (result.isSuccess()) {
                // Guards against a second result from an init started again by retry, so the page
                // is loaded only once.
                if (!loaded) {
                    loaded = true;
                    // Loads url exactly as resolved in onCreate, with no query added.
                    webView.loadUrl(url, headersMap);
                }
            } else {
                // failedUrl stays null, so retry runs init again through startLoad.
                loadingIndicator.setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                errorLabel.setText(R.string.connection_problem);
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRefresh() {
        if (loaded) {
            reloadPage();
        } else {
            // Before the first load there is nothing to reload, so the spinner is just stopped.
            swipeRefresh.setRefreshing(false);
        }
    }

    public class PlayJavascriptInterface {

        @JavascriptInterface
        public void popUp(final int opt) {
            // Bridge methods are called off the UI thread, so the dialog is shown from a Runnable
            // on the activity's UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only opt 0 opens the dialog, on page 1; any other value does nothing.
                    if (opt == 0) {
                        Bundle extras = new Bundle();
                        extras.putInt("page", 1);
                        PlayDialog.newInstance(extras).show(getActivity().getSupportFragmentManager(), "play_dialog");
                    }
                }
            });
        }

        @JavascriptInterface
        public void attachTag(String key, String value, String callbackJs) {
            Logger.debug("attachTag");
            // Subscribes the device before sending the key/value tag. A non-null callbackJs goes
            // to Utils.handleCallback together with the activity.
            OneSignal.setSubscription(true);
            OneSignal.sendTag(key, value);

            if (callbackJs != null) {
                Utils.handleCallback(callbackJs, getActivity());
            }
        }

        @JavascriptInterface
        public void confirmDialog(final String title, final String body, final String callback) {
            Logger.debug("callback:" + callback);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog cannot be cancelled, so the user must pick yes or no. Only yes
                    // runs the callback, posted to the WebView as a "javascript:" URL; no just
                    // closes it.
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog))
                            .setCancelable(false)
                            .setTitle(title)
                            .setMessage(body)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    webView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl("javascript:" + callback);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            });


        }

        @JavascriptInterface
        public void updateGem(final int gem) {

            // Runs on the bridge thread even when gems are disabled. For gem 0 with a counter
            // present, the posted Runnable below later sets the state to false with the current
            // URL, so false is the last state in that case.
            if (gem == 0) {
                PlayTabFragment.setAffiliateState(true, null);
            }

            if (totalGem != null) {
                Logger.debug("updateGem:" + gem);
                // The counter and the WebView's URL must be touched on the UI thread, so both the
                // affiliate update and the new count run there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("mWebView:" + webView.getUrl());
                        PlayTabFragment.setAffiliateState(false, webView.getUrl());
                        totalGem.setText(String.valueOf(gem));
                    }
                });
            }
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CookieSyncManager.getInstance().sync();
            webView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);

            // Shows the loaded page's own title in the toolbar once it finishes.
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(view.getTitle());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            super.onReceivedError(view, errorCode, description, url);
            // Remembered so retry reloads the failing address itself.
            failedUrl = url;
            loadingIndicator.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the page's own host, the one headersFor gives the App-Key, loads here beside the bridge;
            // any other link opens outside the app
            if (headersFor(url) == headersMap) {
                view.loadUrl(url, headersMap);
            } else {
                Update.openUrl(getContext(), url);
            }
            // Always true, so the WebView never follows a tapped link on its own; same-host links
            // are loaded with headersMap and every other link goes to Update.openUrl.
            return true;
        }
    }
}

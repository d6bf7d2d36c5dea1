/*
 * Hosts the play tab, a WebView that loads the play URL with an App-Key header, keeps cookies, and
 * lets page scripts call back into the app through a "play" JavaScript object. The first resume
 * runs the init task in the background: it takes the cached notice or fetches one, copies its app
 * key into the headers and sets the Http domain, and its success loads the page once. Static flags
 * set through setAffiliateState are read on later resumes: one fetches affiliate details and shows
 * a dialog, the other detaches, reattaches and re-inits the fragment. Links on the play host stay
 * in the WebView with the headers, other links open outside it, and load errors show a retry view
 * that reloads the failed URL.
 */
package torvito.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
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

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AffiliateResponse;
import torvito.backend.model.NoticeResponse;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.MooDialog;
import torvito.dialog.PlayDialog;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moo.bucks.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlayTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, BackgroundWorker.Callbacks, MooDialog.Listener {

    /**
     * These statics are shared by every instance and outlive any single fragment.
     * setAffiliateState writes them and onResume reads and clears the two flags.
     */
    private static boolean isRefresh;
    private static String encodedAffiliateParam;
    private static boolean allowGamblingAds;
    /**
     * Set by newInstance, so the listener from the most recent call is the one notified when gems
     * are claimed.
     */
    private static Listener listener;

    public interface Listener {
        void onGemsClaimed();
    }

    private WebView webView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    /**
     * Filled by the init task. Only loads to the play host send these headers.
     */
    private Map<String, String> headers = new HashMap<>();

    private BackgroundWorker worker;
    private ProfileBackend profileBackend;

    /**
     * Set just before the first load of the play URL and reset by restartFragment. It decides
     * whether onResume re-inits or checks the static flags.
     */
    private boolean pageLoaded;
    /**
     * The URL from the last affiliate response, opened when the affiliate dialog is confirmed.
     */
    private String affiliateUrl;
    /**
     * Set in onPause so an affiliate result that arrives while paused doesn't show its dialog.
     */
    private boolean paused;
    /**
     * The URL that last failed to load, used once by reloadPage and then cleared.
     */
    private String pendingUrl;

    private SwipeRefreshLayout swipeRefresh;

    public static PlayTabFragment newInstance(Bundle arguments, Listener newListener) {
        listener = newListener;
        PlayTabFragment fragment = new PlayTabFragment();
        if (arguments == null) {
            arguments = new Bundle();
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_webview_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        retryButton = (Button) rootView.findViewById(R.id.retry);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefresh.setColorSchemeResources(R.color.primary);

        // A worker is created here so the backend can be looked up and retained before
        // onActivityCreated, which replaces the worker with a new one.
        worker = new BackgroundWorker(getActivity());

        profileBackend = (ProfileBackend) worker.getRetained("profile_backend");
        if (profileBackend == null) {
            profileBackend = new ProfileBackend(getContext());
            worker.retain("profile_backend", profileBackend);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new CustomWebViewClient());

        WebSettings ws = webView.getSettings();
        // JavaScript and DOM storage are turned on for the page, which reaches
        // PlayJavascriptInterface through the name "play".
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        webView.addJavascriptInterface(new PlayJavascriptInterface(), "play");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        retryButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // The listeners are set again because onPause clears them, and a pause-resume cycle
        // without a stop doesn't pass through onStart.
        retryButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);

        if (pageLoaded) {
            Logger.debug("sIsRefresh:" + isRefresh);
            // Each flag is cleared before it is acted on, so a single setAffiliateState call
            // causes at most one affiliate fetch and one restart.
            if (allowGamblingAds) {
                allowGamblingAds = false;
                worker.execute("play_webview.affiliate", null, this);
            }
            if (isRefresh) {
                isRefresh = false;
                restartFragment();
            }

        } else {
            initWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        retryButton.setOnClickListener(null);
        swipeRefresh.setOnRefreshListener(null);
        // Cookie syncing stops while paused. onPageFinished syncs again after each page load.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.destroyWebView(webView);
    }

    private void initWebView() {
        CookieManager cookieManager = CookieManager.getInstance();
        // CookieSyncManager is created only below Lollipop. On newer versions CookieManager is
        // used directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }
        cookieManager.setAcceptCookie(true);
        worker.execute("play_webview.init", null, this);
    }

    /**
     * There are three cases. With a pending failed URL, that URL is loaded (with the headers if it
     * is on the play host) and then cleared. Without one, a loaded page is reloaded, and an
     * unloaded page starts the init task.
     */
    private void reloadPage() {
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        if(pendingUrl == null) {
            if (pageLoaded) {
                webView.reload();
            } else {
                initWebView();
            }
        } else {
            if (isPlayHost(pendingUrl)) {
                webView.loadUrl(pendingUrl, headers);
            } else {
                webView.loadUrl(pendingUrl);
            }
            pendingUrl = null;
        }
    }

    /**
     * Detaching and reattaching rebuilds the fragment's view. Clearing pageLoaded first lets the
     * init result load the play URL again.
     */
    private void restartFragment() {
        pageLoaded = false;

        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commit();
        }
        initWebView();
    }

    private String getPlayUrl() {
        return Link.mooplayUrl;
    }

    /**
     * Compares the hosts case-insensitively. A null URL, or a URL with no host, counts as off the
     * play host. Only the exact host matches, so a subdomain of the play host doesn't.
     */
    private boolean isPlayHost(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String playHost = Uri.parse(getPlayUrl()).getHost();
        return host != null && playHost != null && host.equalsIgnoreCase(playHost);
    }

    @Override
    public void onDialogConfirmed(String tag) {
        switch (tag) {
            case "dialog_affiliate":
                if(affiliateUrl != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(affiliateUrl)));
                }
                break;
        }
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                reloadPage();
                break;
        }
    }

    /**
     * Gambling ads are allowed only when a URL is given and the cached notice permits them. A null
     * URL keeps the earlier encoded parameter. If UTF-8 encoding failed, the parameter would
     * become null.
     */
    public static void setAffiliateState(boolean isRefresh, String url) {
        PlayTabFragment.isRefresh = isRefresh;
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        allowGamblingAds = (url != null && notice != null && notice.allow_gambling_ads);
        if (url != null) {
            String encoded = null;
            try {
                encoded = URLEncoder.encode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            encodedAffiliateParam = encoded;
        }
    }

    @Override
    public Result onBackgroundTask(String action, Bundle args) {
        Result result = null;
        // A missing cached notice is fetched. A failed fetch returns its own result, so the
        // failure reaches the error view in onBackgroundResult.
        if (action.equals("play_webview.init")) {
            NoticeResponse notice = NoticeBackend.getCachedNotice();
            if (notice == null) {
                result = new NoticeBackend().fetchNotice();
                if (!result.isSuccess()) {
                    return result;
                } else {
                    notice = (NoticeResponse) result.getData();
                }
            }
            if (notice != null && notice.app_key != null) {
                headers.put("App-Key", notice.app_key);
            }
            // Config.DEBUG chooses between resetting the Http domain and setting a fixed cookie
            // domain.
            if (Config.DEBUG) {
                Http.resetDomain();
            } else {
                Http.setDomain(".rewards.example");
            }
            // Returns a new Result(null) that carries no data. The init branch in
            // onBackgroundResult reads only isSuccess from it.
            result = new Result(null);
        } else if (action.equals("play_webview.affiliate")) {
            // Uses the encoded parameter from the last setAffiliateState call that had a URL.
            result = profileBackend.fetchAffiliate(encodedAffiliateParam);
        }
        return result;
    }

    @Override
    public void onBackgroundResult(String action, Result result) {
        if (action.equals("play_webview.init")) {
            if (result.isSuccess()) {
                // The pageLoaded check keeps a repeated init result from loading the play URL a
                // second time.
                if (!pageLoaded) {
                    pageLoaded = true;
                    webView.loadUrl(getPlayUrl(), headers);
                }
            } else {
                // On failure the WebView is made invisible and the connection error is shown, and
                // retry runs the init again.
                loadingIndicator.setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                errorLabel.setText(R.string.connection_problem);
                errorView.setVisibility(View.VISIBLE);
            }
        } else if (action.equals("play_webview.affiliate")) {
            if (result.isSuccess()) {
                AffiliateResponse response = (AffiliateResponse) result.getData();

                Bundle args = new Bundle();
                args.putString("dialog_type", "dialog_affiliate");
                args.putString("dialog_affiliate_title", response.title);
                args.putString("dialog_affiliate_disclaimer", response.disclaimer);
                args.putString("cashout_image_url", response.logo);
                // The benefits array is copied into an ArrayList because Bundle stores string
                // lists only in that form.
                args.putStringArrayList("dialog_affiliate_content", new ArrayList<>(Arrays.asList(response.benefits)));

                affiliateUrl = response.url;

                MooDialog dialog = MooDialog.newInstance(this, args);
                // The dialog isn't shown while the fragment is paused, so a result that arrives
                // late is dropped rather than queued.
                if (!dialog.isAdded() && !paused) {
                    dialog.show(getChildFragmentManager(), "affiliate_dialog");
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads only after the page has loaded once. Otherwise the spinner is
        // simply stopped.
        if (pageLoaded) {
            reloadPage();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Drives the loading indicator, the error view and the refresh spinner from WebView page
     * events, and decides where each link opens.
     */
    public class CustomWebViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Flushes cookies after each finished page, then shows the WebView and stops both
            // spinners.
            CookieSyncManager.getInstance().sync();
            webView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The failing URL is kept so that retry reloads that page rather than the start page.
            pendingUrl = failingUrl;
            loadingIndicator.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isPlayHost(url)) {
                view.loadUrl(url, headers);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    /**
     * Its methods are called from the page's script through the "play" object added in
     * onViewCreated.
     */
    public class PlayJavascriptInterface {

        @JavascriptInterface
        public void performClick(String link) {
            Logger.debug("webview link:" + link);

            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "spin_page");
            intent.putExtra("spin_url", link);
            startActivity(intent);
        }

        @JavascriptInterface
        public void popUp(final int gem, final boolean uiAction) {
            Logger.debug("gem:" + gem);
            // A positive gem count means gems were claimed, so listeners are notified and a
            // message is shown only if the page asks. Zero or a negative count opens PlayDialog on
            // page 1 instead. Both happen on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gem > 0) {
                        if (uiAction) {
                            Utils.showMessage(ResourcesUtil.getString(R.string.claim_gem), getActivity());
                        }
                        if(listener != null) {
                            listener.onGemsClaimed();
                        }
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("page", 1);
                        PlayDialog.newInstance(args).show(getActivity().getSupportFragmentManager(), "play_dialog");
                    }
                }
            });
        }
    }
}

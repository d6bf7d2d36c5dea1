/*
 * Shows a web page in a WebView inside a pull-to-refresh scroll view, once a background init step
 * has produced the "App-Key" request header. onResume calls startLoad until loaded is set.
 * startLoad turns on cookies and runs the "cashback_webview.init" task on the worker, which fills
 * headers and sets the Http domain. onBackgroundResult then loads initialUrl with those headers,
 * or shows the error view. Page script reaches the fragment through the "cashback" bridge, and
 * CustomWebViewClient drives the indicator, the error view and failedUrl, which retry and
 * swipe-refresh use in reloadPage.
 */
package torvito.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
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
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.Update;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.MooDialog;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moo.bucks.R;

import java.util.HashMap;
import java.util.Map;

public class ShopTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        BackgroundWorker.Callbacks,
        MooDialog.Listener {

    private NestedScrollView scrollView;
    private WebView webView;
    private ProgressBar loadingIndicator;
    private SwipeRefreshLayout swipeRefresh;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    /**
     * Created in onActivityCreated, which runs before onResume, so startLoad always finds it set.
     */
    private BackgroundWorker worker;
    /**
     * Null unless the arguments carry "url"; buildUrl then falls back to Link.cashbackUrl, and
     * headersFor takes its home host from the result.
     */
    private String url;
    private String title;
    /**
     * Becomes true only in onBackgroundResult, just before the first loadUrl, and is never reset.
     * It decides whether onResume starts init and whether reloadPage reloads or restarts init.
     */
    private boolean loaded;
    /**
     * Filled by onBackgroundTask and then passed to loadUrl. headersFor returns this very instance
     * for same-host URLs, and shouldOverrideUrlLoading tests for it by identity (==), so it must
     * not be replaced with a new map.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Set by onReceivedError and cleared by reloadPage after one retry, so each failure is retried
     * once per tap or pull.
     */
    private String failedUrl;

    /**
     * Written by the two-argument performClick, possibly well before openCashbackPage reads them
     * after the user confirms the dialog.
     */
    private String cashbackUrl;
    private String cashbackTitle;

    public static ShopTabFragment newInstance(Bundle extras) {
        ShopTabFragment fragment = new ShopTabFragment();
        // A null argument becomes an empty Bundle, so getArguments in onCreate is non-null and url
        // and title simply stay null.
        fragment.setArguments(extras != null ? extras : new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle extras = getArguments();
        if (extras != null) {
            url = extras.getString("url");
            title = extras.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_webview_tab, container, false);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.scrollView);
        webView = (WebView) rootView.findViewById(R.id.web);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        retryButton = (Button) rootView.findViewById(R.id.retry);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefresh.setColorSchemeResources(R.color.primary);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Installed before any load, so every page event and link tap goes through the client
        // below.
        webView.setWebViewClient(new CustomWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Exposes both performClick overloads to page script under the name "cashback". JavaScript
        // picks the overload by the number of arguments it passes.
        webView.addJavascriptInterface(new CashbackJavascriptInterface(), "cashback");

        // Stays visible until the first onPageFinished, or until init or the page fails.
        loadingIndicator.setVisibility(View.VISIBLE);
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
        // Listeners are set again here and removed in onPause, so retry and pull-to-refresh act
        // only while the fragment is resumed.
        retryButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);

        // After a failed init, loaded is still false, so coming back to the fragment starts init
        // again.
        if (!loaded) {
            startLoad();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        retryButton.setOnClickListener(null);
        swipeRefresh.setOnRefreshListener(null);
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Utils.destroyWebView(webView);
    }

    @Override
    public void onDialogConfirmed(String dialogType) {
        // Only the cashback confirmation leads anywhere; any other dialog type is ignored.
        switch (dialogType) {
            case "dialog_cashback":
                openCashbackPage();
                break;
        }

    }

    @Override
    public void onDialogDismissed() {

    }

    @Override
    public Result onBackgroundTask(String task, Bundle extras) {
        Result result = null;

        // Any other task name falls through and returns null.
        if (task.equals("cashback_webview.init")) {

            // The notice supplies the App-Key header sent with every page request
            NoticeResponse notice = NoticeBackend.getCachedNotice();

            // The cached notice is used when there is one. Otherwise the notice is fetched, and a
            // failed fetch returns that Result unchanged, so onBackgroundResult shows the
            // connection error.
            if (notice == null) {
                result = new NoticeBackend().fetchNotice();
                if (result.isSuccess()) {
                    notice = (NoticeResponse) result.getData();
                } else {
                    return result;
                }
            }

            // A notice without app_key still lets init finish; pages just load without the header.
            if (notice != null && notice.app_key != null) {
                headers.put("App-Key", notice.app_key);
            }

            if (Config.DEV) {
                Http.resetDomain();
            } else {
                Http.setDomain(".rewards.example");
            }

            // A Result with no data marks init as done; onBackgroundResult only checks isSuccess.
            result = new Result(null);
        }

        return result;
    }

    @Override
    public void onBackgroundResult(String task, Result result) {
        if (task.equals("cashback_webview.init")) {
            if (result.isSuccess()) {
                // Init can be started by both onResume and retry before the first load; this guard
                // keeps any later result from loading the page a second time.
                if (!loaded) {
                    loaded = true;
                    String url = initialUrl();
                    Logger.debug("CashbackWebViewFragment, url=" + url);
                    webView.loadUrl(url, headers);
                }
            } else {
                // failedUrl stays null here, so the retry button goes through startLoad and runs
                // init again.
                loadingIndicator.setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                errorLabel.setText(R.string.connection_problem);
                errorView.setVisibility(View.VISIBLE);
            }
        }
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
    public void onRefresh() {
        // Before the first load there is nothing to reload, so the spinner is simply stopped.
        if (loaded) {
            reloadPage();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Returns true when the WebView consumed the back press by going back in its history, so the
     * caller can skip its own back handling.
     */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private void startLoad() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieSyncManager.createInstance must run before getInstance is used in
        // onPause and onPageFinished.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }
        cookieManager.setAcceptCookie(true);
        worker.execute("cashback_webview.init", null, this);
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

    private String buildUrl(String keyword) {
        if (url == null) {
            String target = Link.cashbackUrl;
            target += keyword == null ? "" : "?kw=" + keyword;
            return target;
        } else {
            return Config.DEBUG_URL ? url + (url.contains("?") ? "&" : "?") + "dbg=1" : url;
        }
    }

    private String initialUrl() {
        return buildUrl(null);
    }

    // The App-Key header only goes to the host the page was first loaded from
    private Map<String, String> headersFor(String target) {
        String host = target == null ? null : Uri.parse(target).getHost();
        String home = Uri.parse(initialUrl()).getHost();
        return host != null && host.equalsIgnoreCase(home) ? headers : new HashMap<String, String>();
    }

    public class CashbackJavascriptInterface {

        @JavascriptInterface
        public void performClick(String url) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Only a web link is handed on, to the browser: the page opens no other app's screen
            if (URLUtil.isNetworkUrl(url)) {
                startActivity(i);
            }
        }

        @JavascriptInterface
        public void performClick(String url, String title) {

            // Stored first, so the page opens with this url and title whether it opens now or
            // after the dialog's confirmation reaches onDialogConfirmed.
            cashbackTitle = title;
            cashbackUrl = url;

            // When the "dialog_cashback" preference is true, the confirmation is skipped and the
            // page opens at once.
            if (!new SharedPreferencesUtil(getContext()).getBoolean("dialog_cashback", false)) {
                Bundle extras = new Bundle();
                extras.putString("dialog_type", "dialog_cashback");
                MooDialog.newInstance(ShopTabFragment.this, extras).show(getActivity().getSupportFragmentManager(), "cashback_dialog");
            } else {
                openCashbackPage();
            }
        }
    }

    public void openCashbackPage() {
        // Hands the stored url and title to WebviewActivity as a "cashback_page"; both are null if
        // page script never called the two-argument performClick.
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "cashback_page");
        intent.putExtra("url", cashbackUrl);
        intent.putExtra("title", cashbackTitle);
        startActivity(intent);
    }

    public class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.debug("onPageFinished, url=" + url);
            // Flushes cookies after every page, using the instance that startLoad prepared.
            CookieSyncManager.getInstance().sync();

            // Each newly finished page starts at the top of the outer scroll view instead of at
            // the previous page's offset.
            scrollView.fullScroll(View.FOCUS_UP);

            webView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            super.onReceivedError(view, errorCode, description, url);
            // Remembered so retry reloads the failing address itself, not whatever page was shown
            // before.
            failedUrl = url;
            loadingIndicator.setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                // If the link is the terms-of-service URL from the stored profile, it opens in an
                // external viewer before any host check applies.
                ProfileResponse profile = ProfileBackend.loadProfile();
                if (profile != null && url.equals(profile.tos)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
            }

            // Only the page's own host, the one headersFor gives the App-Key, loads here beside the bridge;
            // any other link, a mail, phone or store one too, opens outside the app
            if (headersFor(url) == headers) {
                view.loadUrl(url, headers);
            } else {
                Update.openUrl(getContext(), url);
            }
            // Always true: the WebView never loads a tapped link by itself, so same-host pages
            // always go through loadUrl with the header.
            return true;
        }
    }
}

/*
 * Hosts a WebView that shows either a cashback search page or, when a url or title argument is
 * given, a single given page. That choice picks the layout, the toolbar title and whether the
 * search menu appears. On the first resume, initSession starts a background task that gets a
 * notice (cached or fetched), stores its app key as the App-Key header and sets the Http domain.
 * The task's result then triggers the first load with those headers. The loaded flag, the headers
 * map and failedUrl are shared by the lifecycle methods, the WebViewClient, the retry paths and
 * the "cashback" JavaScript bridge.
 */
package torvito.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moo.bucks.R;

import java.util.HashMap;
import java.util.Map;

public class CashbackWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnClickListener, View.OnFocusChangeListener, BackgroundWorker.Callbacks, MooDialog.Listener {
    /**
     * Filled with App-Key by the background init task and sent only to the initial page's host
     * through headersFor. shouldOverrideUrlLoading compares this map's identity, not just its
     * contents.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Set by onReceivedError so the next retry reloads that exact URL instead of the current page.
     * It is cleared once reloadPage has used it.
     */
    private String failedUrl;

    private WebView webView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private SwipeRefreshLayout swipeContainer;
    private BackgroundWorker worker;
    private NestedScrollView scrollView;

    private String url;
    private String pageTitle;

    /**
     * Becomes true only when the init task succeeds and the initial URL is requested. Until then,
     * each resume reruns initSession and pull-to-refresh does nothing.
     */
    private boolean loaded;
    private MenuItem searchItem;
    private SearchView searchView;
    private String query;
    /**
     * Set by the two-argument JavaScript performClick and read by openWebviewActivity, possibly
     * later, once the confirmation dialog is confirmed.
     */
    private String dialogUrl;
    private String dialogTitle;

    /**
     * A null bundle is replaced by an empty one. With no url and no title, the fragment runs in
     * search mode.
     */
    public static CashbackWebViewFragment newInstance(Bundle arguments) {
        CashbackWebViewFragment fragment = new CashbackWebViewFragment();
        if (arguments == null) {
            arguments = new Bundle();
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            url = arguments.getString("url");
            pageTitle = arguments.getString("title");
            query = arguments.getString("query");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Either argument selects the single-page layout. Only the search layout has the scroll
        // view, so scrollView stays null in this mode and onPageFinished skips scrolling.
        if (url != null || pageTitle != null) {
            view = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_cashback_webview, container, false);
            scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        }

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The fragment's own toolbar becomes the activity's action bar, so the cast requires an
        // AppCompatActivity host.
        activity.setSupportActionBar(toolbar);

        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            if (url == null && pageTitle == null) {
                supportActionBar.setTitle(query);
                supportActionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
            } else {
                supportActionBar.setTitle(null);
            }

            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }

        webView = (WebView) view.findViewById(R.id.web);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.primary);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView.setWebViewClient(new CustomWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Exposed to page scripts as window.cashback, and both performClick overloads can be
        // called from JavaScript.
        webView.addJavascriptInterface(new CashbackJavascriptInterface(), "cashback");

        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search menu exists only in search mode. With a url or title argument, searchItem and
        // searchView stay null.
        if (url == null && pageTitle == null) {
            inflater.inflate(R.menu.menu_cashback, menu);

            searchItem = menu.findItem(R.id.search);
            if (searchItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

                if (searchView != null) {
                    SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
                    if (searchText != null) {
                        searchText.setHintTextColor(Color.WHITE);
                    }

                    searchView.setIconifiedByDefault(true);
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnQueryTextFocusChangeListener(this);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
        retryButton.setOnClickListener(this);
        swipeContainer.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are set again here because onPause clears them, and a pause-resume cycle does
        // not pass through onStart.
        retryButton.setOnClickListener(this);
        swipeContainer.setOnRefreshListener(this);
        // Runs the init task on the first resume, and again after a failed init, because loaded
        // stays false until success.
        if (!loaded) {
            initSession();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        retryButton.setOnClickListener(null);
        swipeContainer.setOnRefreshListener(null);
        // Cookie syncing stops while paused; onPageFinished syncs again after each page load.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.destroyWebView(webView);
    }

    /**
     * Lets the host activity route back presses into the WebView history. False means there is no
     * view or no earlier entry, so the activity should handle back itself.
     */
    public boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    private void initSession() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop the CookieSyncManager must be created before getInstance is called, as
        // onPageFinished and onPause do.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }

        cookieManager.setAcceptCookie(true);
        worker.execute("cashback_webview.init", null, this);
    }

    /**
     * Shared by the retry button and pull-to-refresh. A recorded failed URL takes priority and is
     * reloaded with the headers its host qualifies for. Otherwise a loaded page reloads, and a
     * session that never initialised restarts the init task.
     */
    private void reloadPage() {
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        if (failedUrl == null) {
            if (loaded) {
                webView.reload();
            } else {
                initSession();
            }
        } else {
            webView.loadUrl(failedUrl, headersFor(failedUrl));
            failedUrl = null;
        }
    }

    /**
     * In search mode the keyword becomes the encoded kw parameter: "red shoes" gives
     * "?kw=red%20shoes", a null query gives the bare cashback URL, and an empty query still yields
     * "?kw=". A given url is used as is, except in debug builds, where dbg=1 is appended with & if
     * it already has a query string. For example, "...?a=1" becomes "...?a=1&dbg=1".
     */
    private String buildUrl(String query) {
        if (url == null) {
            return Link.cashbackUrl + (query == null ? "" : "?kw=" + Uri.encode(query));
        }
        return Config.DEBUG ? url + (url.contains("?") ? "&" : "?") + "dbg=1" : url;
    }

    /**
     * Rebuilt on every call from the query argument, not from a keyword submitted later through
     * search.
     */
    private String getInitialUrl() {
        return buildUrl(query);
    }

    // The App-Key header only goes to the host the page was first loaded from
    private Map<String, String> headersFor(String target) {
        // A null target, or one without a host, yields a null host and therefore an empty map.
        // Hosts compare case-insensitively, so "Shop.Example" matches "shop.example".
        String host = target == null ? null : Uri.parse(target).getHost();
        String home = Uri.parse(getInitialUrl()).getHost();
        // Returns the very same headers instance on a match, which shouldOverrideUrlLoading checks
        // with ==. Otherwise it returns a fresh empty map.
        return host != null && host.equalsIgnoreCase(home) ? headers : new HashMap<String, String>();
    }

    @Override
    public void onDialogConfirmed(String dialogType) {
        // Only the cashback dialog type opens the activity; other types are ignored.
        switch (dialogType) {
            case "dialog_cashback":
                openWebviewActivity();
                break;
        }
    }

    @Override
    public void onDialogDismissed() {

    }

    @Override
    public Result onBackgroundTask(String id, Bundle args) {
        Result result = null;
        switch (id) {
            case "cashback_webview.init":
                // A cached notice avoids the network. A failed fetch is returned as is, which
                // leaves the headers and the domain untouched and makes onBackgroundResult show
                // the error view.
                NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
                if (noticeResponse == null) {
                    Result fetchNoticeResult = new NoticeBackend().fetchNotice();
                    if (fetchNoticeResult.isSuccess()) {
                        noticeResponse = (NoticeResponse)fetchNoticeResult.getData();
                    } else {
                        return fetchNoticeResult;
                    }
                }

                // Without an app key, no App-Key header is set and pages load without it.
                if (noticeResponse != null && noticeResponse.app_key != null) {
                    headers.put("App-Key", noticeResponse.app_key);
                }

                // Dev builds reset the Http domain; all other builds set it to the fixed domain
                // before the first page load.
                if (Config.DEV) {
                    Http.resetDomain();
                } else {
                    Http.setDomain(".webshop.example");
                }

                result = new Result(null);
                break;
        }

        return result;
    }

    @Override
    public void onBackgroundResult(String id, Result result) {
        switch (id) {
            case "cashback_webview.init":
                // The loaded check keeps a repeated init result from loading the start page twice.
                if (result.isSuccess()) {
                    if (!loaded) {
                        loaded = true;
                        String initialUrl = getInitialUrl();
                        Logger.debug("CashbackWebViewFragment, url=" + initialUrl);
                        webView.loadUrl(initialUrl, headers);
                    }
                } else {
                    loadingIndicator.setVisibility(View.GONE);
                    // INVISIBLE keeps the web view's space in the layout while the error view is
                    // shown.
                    webView.setVisibility(View.INVISIBLE);

                    errorLabel.setText(R.string.connection_problem);
                    errorView.setVisibility(View.VISIBLE);
                }
                break;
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
        // Before the first successful init there is nothing to reload, so the spinner is just
        // stopped here. After that, onPageFinished stops it once the reload ends.
        if (loaded) {
            reloadPage();
        } else {
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String keyword) {
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        String url = buildUrl(keyword);

        ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(keyword.isEmpty() ? getString(R.string.cashback) : keyword);
        }

        webView.loadUrl(url, headers);
        MenuItemCompat.collapseActionView(searchItem);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; searches run only on
        // submit.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            searchView.setQueryHint(getString(R.string.search));
        } else {
            MenuItemCompat.collapseActionView(searchItem);
        }
    }

    /**
     * Starts WebviewActivity, tagged with the cashback page type, for the URL and title last
     * passed to the two-argument performClick.
     */
    public void openWebviewActivity() {
        Intent intent = new Intent(getContext(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "cashback_page");
        intent.putExtra("url", dialogUrl);
        intent.putExtra("title", dialogTitle);
        startActivity(intent);
    }

    public class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            Logger.debug("onPageFinished, url=" + url);

            // Persists cookies the page set; this pairs with stopSync in onPause.
            CookieSyncManager.getInstance().sync();

            if (scrollView != null) {
                scrollView.fullScroll(View.FOCUS_UP);
            }

            // Undoes the INVISIBLE set by an error or a failed init once any page finishes.
            CashbackWebViewFragment.this.webView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);

            // In search mode the title follows the loaded URL. A non-empty kw parameter such as
            // "?kw=shoes" titles the bar "shoes"; a missing or empty one falls back to the
            // cashback label.
            if (CashbackWebViewFragment.this.url == null && pageTitle == null) {
                ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
                if (supportActionBar != null) {
                    String title = null;
                    Map<String, String> params = Utils.getQueryParameters(url);
                    if (params.containsKey("kw")) {
                        String keyword = params.get("kw");
                        if (keyword != null && !keyword.isEmpty()) {
                            title = keyword;
                        }
                    }

                    supportActionBar.setTitle(title == null ? getString(R.string.cashback) : title);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Remembered for reloadPage, which reloads this URL rather than the current one.
            CashbackWebViewFragment.this.failedUrl = failingUrl;
            loadingIndicator.setVisibility(View.GONE);
            CashbackWebViewFragment.this.webView.setVisibility(View.INVISIBLE);

            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A link equal to the profile's terms URL goes to an external viewer instead of the
            // WebView. When no profile is loaded, this check is skipped.
            if (url != null) {
                ProfileResponse profileResponse = ProfileBackend.loadProfile();
                if (profileResponse != null) {
                    if (url.equals(profileResponse.tos)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                }
            }

            // Only the page's own host, the one headersFor gives the App-Key, loads here beside the bridge;
            // any other link opens outside the app
            if (headersFor(url) == headers) {
                view.loadUrl(url, headers);
            } else {
                Update.openUrl(getContext(), url);
            }
            // Both branches return true, so the WebView never follows a link on its own.
            return true;
        }
    }

    public class CashbackJavascriptInterface {

        /**
         * Opens the URL outside the app. A URL that fails isNetworkUrl is dropped without
         * feedback.
         */
        @JavascriptInterface
        public void performClick(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Only a web link is handed on, to the browser: the page opens no other app's screen
            if (URLUtil.isNetworkUrl(url)) {
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void performClick(String url, String title) {
            // The target is stored first because openWebviewActivity reads these fields either
            // right away or later through onDialogConfirmed. A stored "dialog_cashback" flag of
            // true skips the dialog; false or missing shows it, with this fragment as its
            // listener.
            dialogTitle = title;
            dialogUrl = url;
            if (new SharedPreferencesUtil(getContext()).getBoolean("dialog_cashback", false)) {
                openWebviewActivity();
            } else {
                Bundle arguments = new Bundle();
                arguments.putString("dialog_type", "dialog_cashback");
                MooDialog.newInstance(CashbackWebViewFragment.this, arguments).show(getActivity().getSupportFragmentManager(), "cashback_dialog");
            }

        }

    }

}

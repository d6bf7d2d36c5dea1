/*
 * Shows the page given by the "url" argument in a WebView, with its own toolbar, loading spinner,
 * error panel with a retry button, and pull-to-refresh. Loading happens in two stages. While
 * loaded is false, onResume calls startInit, which enables cookies and hands the
 * "webview_fragment.init" token to the BackgroundWorker. onBackgroundResult then does the first
 * loadUrl and sets loaded. A failure in either stage shows the error panel, and retryLoad, reached
 * from the retry button or a swipe, decides whether to reload the failed address, reload the
 * current page or rerun the init task.
 */
package torvito.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moo.bucks.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts a WebView for the "url" argument; before the first load a background task puts an App-Key
 * header in place and syncs the session cookies, and the header is then sent only with same-host
 * links.
 */
public class WebviewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackgroundWorker.Callbacks {
    /**
     * Created in onActivityCreated, which runs before the first onResume, so startInit always
     * finds it set.
     */
    private BackgroundWorker worker;

    private WebView webView;
    private ProgressBar progressBar;

    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private SwipeRefreshLayout swipeRefresh;

    private String url;
    /**
     * Set by onReceivedError and cleared by retryLoad once it reloads that address; while it is
     * non-null, onPageFinished leaves the error panel showing.
     */
    private String pendingUrl;
    /**
     * Turns true only in onBackgroundResult. It keeps a later onResume or a late worker result
     * from loading the start page a second time.
     */
    private boolean loaded;

    private String title;

    private Toolbar toolbar;

    /**
     * Filled on the worker thread in onBackgroundTask and read on the UI thread; it stays empty
     * if the notice has no app_key.
     */
    private Map<String, String> headers = new HashMap<>();


    /**
     * A null bundle is replaced by an empty one, so onCreate always finds arguments; url and title
     * are then just null.
     */
    public static WebviewFragment newInstance(Bundle bundle) {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments((bundle != null) ? bundle : new Bundle());
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Either value may be absent; the title is applied only when it is non-empty.
            this.url = bundle.getString("url");
            this.title = bundle.getString("webview.title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_webview, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        webView = (WebView) view.findViewById(R.id.web);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeRefresh.setColorSchemeResources(R.color.primary);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.webView.setWebViewClient(new CustomWebViewClient());
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The spinner stays up from view creation until a page finishes or an error hides it.
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.worker = new BackgroundWorker(getActivity());

        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        // The layout's toolbar becomes the activity's action bar; the cast requires the host to be
        // an AppCompatActivity.
        activity.setSupportActionBar(this.toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (this.title != null && !this.title.isEmpty()) {
                actionBar.setTitle(this.title);
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        this.retryButton.setOnClickListener(this);
        this.swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These listeners are set again because onPause clears them, and returning from a pause
        // calls onResume without onStart.
        this.retryButton.setOnClickListener(this);
        this.swipeRefresh.setOnRefreshListener(this);

        // The init task runs only until the first successful load; after that, resuming does not
        // reload.
        if (!this.loaded) {
            this.startInit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        this.retryButton.setOnClickListener(null);
        this.swipeRefresh.setOnRefreshListener(null);

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Utils.destroyWebView(this.webView);
    }


    private void startInit() {
        CookieManager cookieManager = CookieManager.getInstance();
        // CookieSyncManager is needed only below Lollipop; from Lollipop on, CookieManager
        // persists cookies by itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this.getContext());
        }
        cookieManager.setAcceptCookie(true);

        // No arguments are passed; the token is what both onBackgroundTask and onBackgroundResult
        // match on.
        this.worker.execute("webview_fragment.init", null, this);
    }

    private void retryLoad() {
        this.errorView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);

        // After a page error, pendingUrl holds the failing address, which is loaded with
        // headersFor and then cleared. With no pending address, a loaded WebView simply reloads,
        // and before the first load the whole init task runs again.
        if (this.pendingUrl == null) {
            if (this.loaded) {
                this.webView.reload();
            } else {
                this.startInit();
            }
        } else {
            this.webView.loadUrl(this.pendingUrl, this.headersFor(this.pendingUrl));
            this.pendingUrl = null;
        }
    }

    private Map<String, String> headersFor(String target) {
        if (this.url == null || target == null) {
            return new HashMap<>();
        }
        Uri base = Uri.parse(this.url);
        Uri dest = Uri.parse(target);
        String host = base.getHost();
        String scheme = dest.getScheme();
        if (host != null && host.equalsIgnoreCase(dest.getHost()) && scheme != null
                && (scheme.equalsIgnoreCase(base.getScheme()) || scheme.equalsIgnoreCase("https"))) {
            return this.headers;
        }
        return new HashMap<>();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            this.retryLoad();
        }
    }


    @Override
    public Result onBackgroundTask(String token, Bundle args) {
        // Runs on the worker thread; any other token gets a null result.
        if (token.equals("webview_fragment.init")) {
            Result result;
            // A cached notice skips the network call; a failed fetch is returned at once, so
            // onBackgroundResult shows the error view.
            NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
            if (noticeResponse == null) {
                result = new NoticeBackend().fetchNotice();
                if (result.isSuccess()) {
                    noticeResponse = (NoticeResponse) result.getData();
                } else {
                    return result;
                }
            }

            // A successful fetch may still carry no notice or no app_key, and then the headers
            // stay empty.
            if (noticeResponse != null && noticeResponse.app_key != null) {
                this.headers.put("App-Key", noticeResponse.app_key);
            }

            // Http's domain is reset when Config.DEV is set and fixed to one value otherwise.
            if (Config.DEV) {
                Http.resetDomain();
            } else {
                Http.setDomain(".rewards.example");
            }

            // A success with no data; onBackgroundResult only checks isSuccess.
            return new Result(null);
        } else {
            return null;
        }
    }

    @Override
    public void onBackgroundResult(String token, Result result) {
        if (token.equals("webview_fragment.init")) {
            if (result.isSuccess()) {
                if (!this.loaded) {
                    this.loaded = true;
                    // The first load sends the headers unconditionally, because the target is the
                    // base url itself.
                    this.webView.loadUrl(this.url, this.headers);
                }
            } else {
                // loaded stays false here, so the next retry or swipe reruns the init task rather
                // than reloading.
                this.progressBar.setVisibility(View.GONE);

                // INVISIBLE hides the page but keeps its layout space.
                this.webView.setVisibility(View.INVISIBLE);

                this.errorLabel.setText(R.string.connection_problem);
                this.errorView.setVisibility(View.VISIBLE);
                this.swipeRefresh.setRefreshing(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The refresh listener is attached only from onStart, after onCreateView has set webView.
        if (this.webView != null) {
            this.retryLoad();
        }
    }


    /**
     * Reads and writes the enclosing fragment's views and pendingUrl; it is installed in
     * onViewCreated.
     */
    public class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Shown for every navigation, including link loads and reloads.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            CookieSyncManager.getInstance().sync();

            // WebView can report a finish after an error too, so while an address is pending the
            // page stays hidden and the error panel stays up.
            if (pendingUrl == null) {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            // The refresh spinner stops after every finish, whether or not an error is pending.
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // A later error overwrites an earlier one, so only the last failing address is
            // retried.
            pendingUrl = failingUrl;

            progressBar.setVisibility(View.GONE);

            webView.setVisibility(View.INVISIBLE);

            errorLabel.setText(R.string.connection_problem);
            errorView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each link is reloaded through loadUrl so that headersFor decides whether the App-Key
            // header goes along; returning true tells WebView the navigation is handled.
            view.loadUrl(url, headersFor(url));
            return true;
        }
    }
}

package torvito.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.moo.bucks.R;

/**
 * The redeem page. shouldNotify becomes true once the user follows a link in the page, so that
 * WebviewActivity asks the profile screen to fetch again when the page closes.
 */
public class RedeemWebViewFragment extends WebviewFragment {
    public boolean shouldNotify;

    public static RedeemWebViewFragment newInstance(Bundle bundle) {
        RedeemWebViewFragment fragment = new RedeemWebViewFragment();
        // A null bundle becomes an empty one, so getArguments never returns null for this
        // fragment.
        fragment.setArguments((bundle != null) ? bundle : new Bundle());
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView webView = (WebView) view.findViewById(R.id.web);
        webView.setWebViewClient(new CustomWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WebView calls this only for navigations started inside the page, not for the
                // app's own loadUrl, so the first load leaves the flag false; once set it stays
                // set.
                shouldNotify = true;
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }
}

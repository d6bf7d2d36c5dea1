/*
 * Shows one web-page fragment, chosen by the launching intent's "webview.type.page" extra, and
 * passes all intent extras on as that fragment's arguments. onCreate colours the status bar and
 * copies the extras into a new bundle. It maps "tracking_url" (or, for other_page, "other_url")
 * onto the "url" key, then adds the fragment under a tag equal to its page type. Those tags are
 * the state the later callbacks share: back and home presses are first offered to a cashback
 * fragment found by tag, and onDestroy looks up redeem and spin fragments by tag to decide whether
 * to send a local "webview.receiver" broadcast.
 */
package torvito.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import torvito.core.Analytics;
import torvito.core.Logger;
import torvito.fragment.CashbackWebViewFragment;
import torvito.fragment.RedeemWebViewFragment;
import torvito.fragment.SpinWheelWebViewFragment;
import torvito.fragment.WebviewFragment;
import torvito.util.ResourcesUtil;

import com.moo.bucks.R;

public class WebviewActivity extends AppCompatActivity {

    /**
     * Set in onCreate only when the intent carries extras, and null otherwise.
     */
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status-bar colour API exists only from Lollipop on, so older devices keep the
        // theme's default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The window must not be translucent and must draw system-bar backgrounds before
            // setStatusBarColor has any visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.secondary));
        }
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            // A fresh bundle lets the "url" key be added or replaced without writing into the
            // intent's own extras.
            Bundle bundle = new Bundle();
            bundle.putAll(intent.getExtras());
            String url = intent.getStringExtra("tracking_url");
            if (url != null) {
                // With tracking_url "x", the fragment receives url "x". Without tracking_url, any
                // "url" already among the extras stays as it was.
                bundle.putString("url", url);
            }

            fragmentManager = getSupportFragmentManager();
            // String.valueOf turns a missing page type into the text "null", which matches no
            // case. An unknown or missing type therefore adds no fragment and leaves an empty
            // placeholder.
            switch (String.valueOf(intent.getStringExtra("webview.type.page"))) {
                case "spin_page":
                    Logger.log("OneSignal:WebviewActivity:spin");
                    // The transaction tag equals the page type, and onDestroy finds the spin
                    // fragment by this tag.
                    fragmentManager.beginTransaction().replace(R.id.webview_fragment_placeholder, SpinWheelWebViewFragment.newInstance(bundle), "spin_page").commit();
                    Analytics.trackScreen("SpinWheelWebViewFragment");
                    break;
                case "redeem.type.page":
                    fragmentManager.beginTransaction().replace(R.id.webview_fragment_placeholder, RedeemWebViewFragment.newInstance(bundle), "redeem.type.page").commit();
                    Analytics.trackScreen("RedeemDialog");
                    break;
                case "cashback_page":
                    // Tagged cashback_page so the back and home handlers can find this fragment
                    // and offer it the press first.
                    fragmentManager.beginTransaction().replace(R.id.webview_fragment_placeholder, CashbackWebViewFragment.newInstance(bundle), "cashback_page").commit();
                    Analytics.trackScreen("CashbackWebViewFragment");
                    break;
                case "other_page":
                    // other_url is put into the bundle after tracking_url, so for other_page it
                    // wins when both are present.
                    String otherUrl = intent.getStringExtra("other_url");
                    if (otherUrl != null) {
                        bundle.putString("url", otherUrl);
                    }
                    fragmentManager.beginTransaction().replace(R.id.webview_fragment_placeholder, WebviewFragment.newInstance(bundle), "other_page").commit();
                    Analytics.trackScreen("OtherWebViewFragment");
                    break;
            }
        } else {
            // With no intent or no extras there is nothing to display, so the activity closes at once.
            finish();
        }
    }

    /**
     * Home first goes to a shown cashback fragment. Either way true is returned, and the activity
     * finishes only when the fragment did not consume the press. All other items fall through to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            Fragment fragment = fragmentManager.findFragmentByTag("cashback_page");
            if (fragment != null && fragment instanceof CashbackWebViewFragment) {
                handled = ((CashbackWebViewFragment) fragment).handleBackPress();
            }
            if (handled) {
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        boolean handled = false;
        // fragmentManager is only assigned when the intent had extras, hence the null guard.
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentByTag("cashback_page");
            if (fragment != null && fragment instanceof CashbackWebViewFragment) {
                // The fragment's handleBackPress decides. A true result consumes the press and
                // keeps the activity open.
                handled = ((CashbackWebViewFragment) fragment).handleBackPress();
            }
        }

        // Only a press the cashback page left unconsumed reaches the default back handling.
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The broadcasts run before super.onDestroy, while the fragments can still be found by
        // their tags.
        if (fragmentManager != null) {
            if (fragmentManager.findFragmentByTag("redeem.type.page") instanceof RedeemWebViewFragment) {
                // A redeem page sends the broadcast only when its shouldNotify flag is set,
                // whereas a spin page sends it every time.
                if (((RedeemWebViewFragment) fragmentManager.findFragmentByTag("redeem.type.page")).shouldNotify) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("webview.receiver"));
                }
            }

            if (fragmentManager.findFragmentByTag("spin_page") instanceof SpinWheelWebViewFragment) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("webview.receiver"));
            }
        }
        super.onDestroy();
    }
}

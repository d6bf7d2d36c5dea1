/*
 * Shows the member's profile pages from ProfileAdapter in a swipeable ViewPager. The extras of the
 * starting intent, or of a later one delivered to the running activity, pick a page or open
 * WebviewActivity. On each resume, a stored "cashback_image" preference is turned into a one-time
 * cashout MooDialog. Confirming that dialog shares the stored "cashback_url" text with another
 * app. As listener for the play tab and the history, it marks the redeem tab for a refetch when
 * gems are claimed, and it rebuilds the current page when the history changes.
 */
package torvito.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import torvito.adapter.ProfileAdapter;
import torvito.core.Config;
import torvito.dialog.DebugDialog;
import torvito.dialog.MooDialog;
import torvito.fragment.PlayTabFragment;
import torvito.fragment.ProfileRedeemTabFragment;
import torvito.listener.OnHistoryListener;

import com.moo.bucks.R;

/**
 * The screen every sign-in ends on: ProfileAdapter's tabs in a ViewPager. A push opens it with
 * extras that select a tab ("profile.redeem", "profile.invite", "profile.cashback",
 * "profile.viewpager.page") or open a web page ("other_url").
 */
public class ProfileActivity extends AppCompatActivity implements PlayTabFragment.Listener, OnHistoryListener, MooDialog.Listener {

    private ViewPager viewPager;
    private ProfileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The PagerTabStrip inside the ViewPager shows the adapter's page titles.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new ProfileAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);

        // After a recreation the pager keeps its page and the extras were already handled.
        if (savedInstanceState == null) {
            handleExtras(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity, not this newer one.
        setIntent(intent);
        // onNewIntent is called when the existing activity receives a new intent instead of being
        // created, so onCreate's handling would not see these extras.
        handleExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Left by PushNotificationReceiver after a redeem push; removed so the dialog shows once.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String image = prefs.getString("cashback_image", null);
        if (image != null) {
            prefs.edit().remove("cashback_image").apply();
            Bundle arguments = new Bundle();
            // This type string is the one onDialogConfirmed matches to share the cashback url.
            arguments.putString("dialog_type", "dialog_cashout");
            arguments.putString("cashout_image_url", image);
            MooDialog.newInstance(this, arguments).show(getSupportFragmentManager(), "cashout_dialog");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With Config.DEBUG false no menu is inflated, so the debug item handled in
        // onOptionsItemSelected can never be picked.
        if (Config.DEBUG) {
            getMenuInflater().inflate(R.menu.menu_profile, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_debug) {
            DebugDialog.newInstance(null).show(getSupportFragmentManager(), "debug_dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleExtras(Intent intent) {
        if (intent == null) {
            return;
        }

        // The chain means only the first set flag counts: with both "profile.redeem" and
        // "profile.invite" true, the redeem tab is shown. "profile.cashback" selects the history
        // tab.
        if (intent.getBooleanExtra("profile.redeem", false)) {
            viewPager.setCurrentItem(ProfileAdapter.tabRedeem);
        } else if (intent.getBooleanExtra("profile.invite", false)) {
            viewPager.setCurrentItem(ProfileAdapter.tabInvite);
        } else if (intent.getBooleanExtra("profile.cashback", false)) {
            viewPager.setCurrentItem(ProfileAdapter.tabHistory);
        }

        // This runs after the flags, so a valid page number overrides them: "profile.redeem" true
        // with page "0" ends on page 0.
        String page = intent.getStringExtra("profile.viewpager.page");
        if (page != null) {
            try {
                int position = Integer.parseInt(page);
                // Out-of-range numbers such as "-1" or one equal to getCount() leave the current
                // page unchanged.
                if (position >= 0 && position < adapter.getCount()) {
                    viewPager.setCurrentItem(position);
                }
            } catch (NumberFormatException e) {
                // not a page number: the page stays as it is
            }
        }

        // This is independent of the page choice, so a single intent can both select a tab and
        // open a web page over it.
        String otherUrl = intent.getStringExtra("other_url");
        if (otherUrl != null) {
            Intent webIntent = new Intent(this, WebviewActivity.class);
            webIntent.putExtra("webview.type.page", "other_page");
            webIntent.putExtra("other_url", otherUrl);
            startActivity(webIntent);
        }
    }

    @Override
    public void onGemsClaimed() {
        // A static flag that ProfileRedeemTabFragment checks on its next onResume, which then
        // fetches the profile again.
        ProfileRedeemTabFragment.setNeedsRefresh(true);
    }

    @Override
    public void onHistoryChanged() {
        // Re-attaching the current page makes it create its view and load again.
        Fragment fragment = adapter.getItem(viewPager.getCurrentItem());
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
        }
    }

    @Override
    public void onDialogConfirmed(String type) {
        // Only "dialog_cashout" has an action; other types fall through and do nothing.
        switch (type) {
            case "dialog_cashout":
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String text = prefs.getString("cashback_url", null);
                // The url is removed as soon as it is read, so it is shared at most once. If none
                // was stored, EXTRA_TEXT is null.
                prefs.edit().remove("cashback_url").apply();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onDialogDismissed() {

    }
}

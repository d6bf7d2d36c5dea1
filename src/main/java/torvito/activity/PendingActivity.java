/*
 * Shows one pending list chosen by the integer "type" intent extra: 1 adds an invite tab fragment
 * and 3 adds a history tab fragment, each with its own toolbar title, while any other value leaves
 * the container empty and the title unset. The same type is passed to the fragment in a bundle and
 * mapped to an analytics label on every resume. Toolbar up navigation closes the activity.
 */
package torvito.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import torvito.core.Analytics;
import torvito.core.BackgroundWorker;
import torvito.core.Result;
import torvito.fragment.HistoryTabFragment;
import torvito.fragment.InviteTabFragment;
import torvito.listener.OnHistoryListener;
import torvito.util.ResourcesUtil;

import com.moo.bucks.R;

import java.util.LinkedHashMap;

public class PendingActivity extends AppCompatActivity implements BackgroundWorker.Callbacks, OnHistoryListener {

    private final String fragmentTag = "InviteFragment";
    /**
     * Stays -1 when the intent lacks the extra, so no title, fragment or analytics label is
     * chosen.
     */
    private int pageType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar color can only be set from Lollipop on, and the translucent flag must be
        // cleared and the system bar background flag added for the color to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesUtil.getColor(R.color.secondary));
        }
        setContentView(R.layout.activity_pending);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final Intent intent = getIntent();
        if (intent != null && intent.hasExtra("type"))
            pageType = intent.getIntExtra("type", pageType);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (pageType == 1)
                actionBar.setTitle(R.string.invite_header_pending);
            else if (pageType == 3)
                actionBar.setTitle(R.string.pending_cashback);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Only adds the fragment on first creation; after recreation the fragment manager restores
        // the existing one, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            Bundle b = new Bundle();
            b.putInt("type", pageType);
            if (pageType == 1)
                getSupportFragmentManager().beginTransaction().add(R.id.container, InviteTabFragment.newInstance(b), "PENDING_REFERRER").commit();
            else if (pageType == 3)
                getSupportFragmentManager().beginTransaction().add(R.id.container, HistoryTabFragment.newInstance(b), "PENDING_CASHBACK").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For types other than 1 or 3 the map stays empty but the screen is still tracked.
        final LinkedHashMap<String, String> extra = new LinkedHashMap<>();
        if (pageType == 1)
            extra.put("type", "referrer");
        else if (pageType == 3)
            extra.put("type", "cashback_pending");
        Analytics.trackScreen("PendingActivity", extra);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is consumed after finishing; every other item falls through to the default
        // handling.
        boolean handle = true;
        if (item.getItemId() == android.R.id.home)
            finish();
        else
            handle = super.onOptionsItemSelected(item);
        return handle;
    }

    @Override
    public Result onBackgroundTask(String task, Bundle args) {
        return null;
    }

    @Override
    public void onBackgroundResult(String task, Result result) {

    }

    @Override
    public void onHistoryChanged() {

    }

}

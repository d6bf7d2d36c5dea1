/*
 * Shows the member's credits, currency and redeem credit, and opens the cashout page in
 * WebviewActivity from the Redeem button. onActivityCreated creates the BackgroundWorker that
 * onStart's receiver and onResume use. The fetch runs ProfileBackend.fetchProfile on a worker
 * thread, and its result fills the text views or shows the error message. Every fetch goes through
 * restartTask, so when fetches overlap only the newest result reaches the views.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Profile;
import torvito.backend.model.ProfileResponse;
import torvito.common.Ad;
import torvito.core.BackgroundWorker;
import torvito.core.Result;
import torvito.util.Utils;

import com.moo.bucks.R;

/**
 * First profile tab: the member's credits and a Redeem button. The profile is fetched on the first
 * resume, on a resume after setNeedsRefresh(true), and when WebviewActivity broadcasts
 * "webview.receiver".
 */
public class ProfileRedeemTabFragment extends Fragment implements View.OnClickListener, BackgroundWorker.Callbacks {
    /**
     * Static, so it is shared by every instance and outlives recreation.
     * ProfileActivity.onGemsClaimed sets it, and the first resume that sees it clears it.
     */
    private static boolean needsRefresh;

    private TextView credits;
    private TextView currency;
    private TextView redeemCredit;
    private Button redeemButton;
    private BackgroundWorker worker;
    /**
     * Per instance, so a recreated fragment fetches again on its first resume.
     */
    private boolean fetched;

    /**
     * Registered only between onStart and onStop, so it restarts the fetch only while the fragment
     * is started.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // restartTask drops the result of any fetch still in flight.
            worker.restartTask("profile_backend.get_profile", null, ProfileRedeemTabFragment.this);
        }
    };

    public static ProfileRedeemTabFragment newInstance(Bundle arguments) {
        // An empty Bundle replaces null, so getArguments is never null for fragments made here.
        if (arguments == null) {
            arguments = new Bundle();
        }

        ProfileRedeemTabFragment fragment = new ProfileRedeemTabFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static void setNeedsRefresh(boolean refresh) {
        needsRefresh = refresh;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_redeem, container, false);

        credits = (TextView) view.findViewById(R.id.credits);
        currency = (TextView) view.findViewById(R.id.currency);
        redeemCredit = (TextView) view.findViewById(R.id.redeem_credit);
        redeemButton = (Button) view.findViewById(R.id.redeem_button);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because onStart's receiver and onResume both need it; it is tied to the
        // activity's class for retained objects.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set in onStart and cleared in onStop, like the receiver, so clicks are handled only
        // while the fragment is started.
        redeemButton.setOnClickListener(this);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("webview.receiver"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // First resume: fetched is false, so it fetches. A later resume with the flag false does
        // nothing. After gems are claimed, the next resume fetches and clears the flag.
        if (!fetched || needsRefresh) {
            fetched = true;
            needsRefresh = false;
            worker.restartTask("profile_backend.get_profile", null, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        redeemButton.setOnClickListener(null);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.redeem_button:
                Intent intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "redeem.type.page");
                intent.putExtra("url", Link.cashoutUrl);
                startActivity(intent);
                break;
        }
    }

    @Override
    public Result onBackgroundTask(String id, Bundle args) {
        Result result = null;
        switch (id) {
            case "profile_backend.get_profile":
                result = new ProfileBackend(getContext()).fetchProfile(null);
                break;
        }

        // Unknown ids return null, but onBackgroundResult handles only the same id, so that null
        // is never used.
        return result;
    }

    @Override
    public void onBackgroundResult(String id, Result result) {
        switch (id) {
            case "profile_backend.get_profile":
                if (result.isSuccess()) {
                    // The data is null when the answer could not be read.
                    ProfileResponse response = (ProfileResponse) result.getData();
                    // A readable answer whose success is false leaves the views unchanged and
                    // shows no message.
                    if (response != null && response.success) {
                        Profile profile = response.profile;
                        credits.setText(profile.getCredits());
                        currency.setText(profile.getCurrency());
                        redeemCredit.setText(profile.getRedeemCredit());
                        // enable_referral_sdk is boxed, so it is null-checked before comparing;
                        // only the value 1 starts ad tracking.
                        if (profile.enable_referral_sdk != null && profile.enable_referral_sdk == 1) {
                            Ad.startAdTracking(getContext(), true);
                        }
                    }
                } else {
                    // Offline, network and unreadable-data errors show the app's strings; a CUSTOM
                    // error shows the server's own text.
                    Utils.showMessage(result.getErrorMessage(), getActivity());
                }
                break;
        }
    }

}

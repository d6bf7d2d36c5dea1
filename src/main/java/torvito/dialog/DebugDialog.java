/*
 * Shows a debug dialog of switches, each mirroring one static boolean in Config, plus a text line
 * with the app's version name, version code and analytics id. onCreateDialog inflates the layout
 * and caches every view in fields. onStart copies each Config flag onto its switch and only then
 * registers this fragment as that switch's listener. onCheckedChanged writes a toggled switch's
 * new state straight back to the matching Config field, found by view id. Config is therefore the
 * shared state, and the view fields must be set by onCreateDialog before onStart dereferences
 * them.
 */
package torvito.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import torvito.core.Config;
import torvito.util.Utils;

import com.moo.bucks.R;

public class DebugDialog extends AppCompatDialogFragment implements CompoundButton.OnCheckedChangeListener {
    private TextView versionText;
    /**
     * Each switch field maps one-to-one to a Config boolean, so adding one means touching
     * onCreateDialog, onStart, onStop and onCheckedChanged together.
     */
    private SwitchCompat torvitoSwitch;
    private SwitchCompat facebookSwitch;
    private SwitchCompat videoSwitch;
    private SwitchCompat mopubSwitch;
    private SwitchCompat updateSwitch;
    private SwitchCompat upgradeSwitch;
    private SwitchCompat forceSwitch;
    private SwitchCompat inStoreSwitch;
    private SwitchCompat retentionSwitch;
    private SwitchCompat dailyClaimSwitch;
    private SwitchCompat dummyDataSwitch;
    private SwitchCompat testCashbackSwitch;
    private SwitchCompat enableGamblingSwitch;
    private SwitchCompat enableAllowInviteSwitch;

    /**
     * A null bundle is replaced by an empty one, so the fragment always has a non-null arguments
     * Bundle; the shown code never reads it.
     */
    public static DebugDialog newInstance(Bundle bundle) {
        DebugDialog fragment = new DebugDialog();
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        // The parent is null because the view is handed to the AlertDialog through setView rather
        // than attached to a container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_debug, null);

        versionText = (TextView)view.findViewById(R.id.version);
        torvitoSwitch = (SwitchCompat)view.findViewById(R.id.torvito_switch);
        facebookSwitch = (SwitchCompat)view.findViewById(R.id.facebook_switch);
        videoSwitch = (SwitchCompat) view.findViewById(R.id.video_switch);
        mopubSwitch = (SwitchCompat) view.findViewById(R.id.mopub_switch);
        updateSwitch = (SwitchCompat) view.findViewById(R.id.update_switch);
        upgradeSwitch = (SwitchCompat) view.findViewById(R.id.upgrade_switch);
        forceSwitch = (SwitchCompat) view.findViewById(R.id.force_switch);
        inStoreSwitch = (SwitchCompat) view.findViewById(R.id.in_store_switch);
        retentionSwitch = (SwitchCompat) view.findViewById(R.id.retention_switch);
        dailyClaimSwitch = (SwitchCompat) view.findViewById(R.id.daily_claim_switch);
        dummyDataSwitch = (SwitchCompat) view.findViewById(R.id.dummy_data_switch);
        testCashbackSwitch = (SwitchCompat) view.findViewById(R.id.test_cashback_switch);
        enableGamblingSwitch = (SwitchCompat) view.findViewById(R.id.enable_gambling_switch);
        enableAllowInviteSwitch = (SwitchCompat) view.findViewById(R.id.enable_allow_invite);

        // The OK button has no click listener, so it only closes the dialog; there is no save step
        // because every toggle has already been written to Config by onCheckedChanged.
        return new AlertDialog.Builder(getContext()).setView(view).setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The text is rebuilt on every start; with version name "1.2" and code 12 the first line
        // reads "1.2, 12", and the analytics id follows on the next line.
        versionText.setText(Utils.getVersionName() + ", " + Utils.getVersionCode() +
                "\nAnalytics id:" + Config.analyticsId + "\n");
        // setChecked runs before the listener is attached for each switch, so syncing the switch
        // to Config's value does not fire onCheckedChanged and write that value back.
        torvitoSwitch.setChecked(Config.torvitoEnabled);
        torvitoSwitch.setOnCheckedChangeListener(this);
        facebookSwitch.setChecked(Config.facebookEnabled);
        facebookSwitch.setOnCheckedChangeListener(this);
        videoSwitch.setChecked(Config.videoEnabled);
        videoSwitch.setOnCheckedChangeListener(this);
        mopubSwitch.setChecked(Config.mopubEnabled);
        mopubSwitch.setOnCheckedChangeListener(this);
        updateSwitch.setChecked(Config.updateEnabled);
        updateSwitch.setOnCheckedChangeListener(this);
        upgradeSwitch.setChecked(Config.upgradeEnabled);
        upgradeSwitch.setOnCheckedChangeListener(this);
        forceSwitch.setChecked(Config.forceEnabled);
        forceSwitch.setOnCheckedChangeListener(this);
        inStoreSwitch.setChecked(Config.inStoreEnabled);
        inStoreSwitch.setOnCheckedChangeListener(this);
        retentionSwitch.setChecked(Config.retentionEnabled);
        retentionSwitch.setOnCheckedChangeListener(this);
        dailyClaimSwitch.setChecked(Config.dailyClaimEnabled);
        dailyClaimSwitch.setOnCheckedChangeListener(this);
        dummyDataSwitch.setChecked(Config.dummyData);
        dummyDataSwitch.setOnCheckedChangeListener(this);
        testCashbackSwitch.setChecked(Config.testCashback);
        testCashbackSwitch.setOnCheckedChangeListener(this);
        enableGamblingSwitch.setChecked(Config.gamblingEnabled);
        enableGamblingSwitch.setOnCheckedChangeListener(this);
        enableAllowInviteSwitch.setChecked(Config.allowInvite);
        enableAllowInviteSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners are detached while stopped; onStart sets every switch from Config again and
        // reattaches them, which picks up changes made elsewhere in the meantime.
        torvitoSwitch.setOnCheckedChangeListener(null);
        facebookSwitch.setOnCheckedChangeListener(null);
        videoSwitch.setOnCheckedChangeListener(null);
        mopubSwitch.setOnCheckedChangeListener(null);
        updateSwitch.setOnCheckedChangeListener(null);
        upgradeSwitch.setOnCheckedChangeListener(null);
        forceSwitch.setOnCheckedChangeListener(null);
        inStoreSwitch.setOnCheckedChangeListener(null);
        retentionSwitch.setOnCheckedChangeListener(null);
        dailyClaimSwitch.setOnCheckedChangeListener(null);
        dummyDataSwitch.setOnCheckedChangeListener(null);
        testCashbackSwitch.setOnCheckedChangeListener(null);
        enableGamblingSwitch.setOnCheckedChangeListener(null);
        enableAllowInviteSwitch.setOnCheckedChangeListener(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The switch is matched by its layout id; a button whose id is not listed here changes
        // nothing.
        switch (compoundButton.getId()) {
            case R.id.torvito_switch:
                Config.torvitoEnabled = isChecked;
                break;
            case R.id.facebook_switch:
                Config.facebookEnabled = isChecked;
                break;
            case R.id.video_switch:
                Config.videoEnabled = isChecked;
                break;
            case R.id.mopub_switch:
                Config.mopubEnabled = isChecked;
                break;
            case R.id.update_switch:
                Config.updateEnabled = isChecked;
                break;
            case R.id.upgrade_switch:
                Config.upgradeEnabled = isChecked;
                break;
            case R.id.force_switch:
                Config.forceEnabled = isChecked;
                break;
            case R.id.in_store_switch:
                Config.inStoreEnabled = isChecked;
                break;
            case R.id.retention_switch:
                Config.retentionEnabled = isChecked;
                break;
            case R.id.daily_claim_switch:
                Config.dailyClaimEnabled = isChecked;
                break;
            case R.id.dummy_data_switch:
                Config.dummyData = isChecked;
                break;
            case R.id.test_cashback_switch:
                Config.testCashback = isChecked;
                break;
            case R.id.enable_gambling_switch:
                Config.gamblingEnabled = isChecked;
                break;
            // This case uses the id enable_allow_invite, without the "_switch" suffix, and it must
            // stay the same id that onCreateDialog looks up.
            case R.id.enable_allow_invite:
                Config.allowInvite = isChecked;
                break;
        }
    }
}

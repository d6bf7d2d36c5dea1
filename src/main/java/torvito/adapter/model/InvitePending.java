/*
 * Binds a referral that has not paid out yet into an invite row, using the referral and the user's
 * profile to fill the name, a gem amount, a message, and a claim button. Unqualified referrals get
 * the second pending text and a visible claim button tagged with the row position. Others get a
 * message quoting a bonus coin amount. The profile may be null, and each read of it is guarded.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Referrer;
import torvito.core.App;
import torvito.util.ResourcesUtil;

import com.moo.bucks.R;

public class InvitePending {
    private final Referrer referrer;
    private final ProfileResponse profile;

    public InvitePending(Referrer referrer, ProfileResponse profile) {
        this.referrer = referrer;
        this.profile = profile;
    }

    public void bind(InvitePending.ViewHolder holder, int position) {
        if (holder.image != null) {
            App.getImageLoader().load(R.drawable.ico_pending_referral).into(holder.image);
        }

        if (holder.nameText != null) {
            holder.nameText.setText(referrer.r_name);
        }

        // The gem amount is written only when it is positive, so a zero or absent value leaves the
        // view's previous text.
        if (holder.coinText != null && profile != null && profile.profile != null && profile.profile.referral_gem > 0) {
            holder.coinText.setText(String.valueOf(profile.profile.referral_gem));
        }
        if (holder.messageText != null) {
            if (isUnqualified()) {
                holder.messageText.setText(ResourcesUtil.getString(R.string.invite_referral_pending_content2));
            } else {
                // Falls back through three sources: the referral's bonus_coins, then the profile's
                // default_referrer_coin parsed as an integer, then 50. Example: bonus_coins 0 with
                // default "abc" fails to parse, stays 0, and becomes 50. A default of "0" also
                // ends at 50.
                int bonus_coins = referrer.bonus_coins;
                if (bonus_coins == 0) {
                    if (profile != null && profile.profile != null && profile.profile.default_referrer_coin != null) {
                        try {
                            bonus_coins = Integer.valueOf(profile.profile.default_referrer_coin);
                        } catch (NumberFormatException e) {
                            // unparsable value: fall back to the default below
                        }
                    }
                    if (bonus_coins == 0) {
                        bonus_coins = 50;
                    }
                }
                holder.messageText.setText(String.format(ResourcesUtil.getString(R.string.invite_referral_pending_content),
                        bonus_coins));
            }
        }
        if (holder.claimButton != null) {
            holder.claimButton.setVisibility(isUnqualified() ? View.VISIBLE : View.GONE);
            holder.claimButton.setText(ResourcesUtil.getString(R.string.claim));
            // Holds the position only while the button is visible. Clearing it otherwise stops a
            // reused view from keeping an earlier row's position.
            holder.claimButton.setTag(isUnqualified() ? position : null);
        }
    }

    public Referrer getReferrer() {
        return referrer;
    }

    private boolean isUnqualified() {
        return referrer.unqualified;
    }

    public static class ViewHolder {
        public ImageView image;
        public TextView coinText;
        public TextView nameText;
        public TextView messageText;
        public Button claimButton;

        public ViewHolder(View v) {
            image = v.findViewById(com.facebook.R.id.image);
            coinText = v.findViewById(R.id.coin);
            nameText = v.findViewById(R.id.name);
            messageText = v.findViewById(R.id.message);
            claimButton = v.findViewById(R.id.claim);
        }
    }
}

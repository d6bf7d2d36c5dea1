/*
 * Binds the share card on the invite screen from the user's profile. It fills a title quoting the
 * lifetime earning percentage, share and redeem messages, and the invite code, and tags the share
 * button with the row position. Nothing is written when the profile or its inner profile is null.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import torvito.backend.model.ProfileResponse;
import torvito.util.ResourcesUtil;

import com.moo.bucks.R;

public class InviteShare {

    private final ProfileResponse profile;

    public InviteShare(ProfileResponse profile) {
        this.profile = profile;
    }

    public void bind(InviteShare.ViewHolder holder, int position) {
        if (profile != null && profile.profile != null) {
            if (profile.profile.lifetime_earned != null) {
                String lifetimeEarned = profile.profile.lifetime_earned;
                // Strips the percent sign and takes that share of 5000 using integer division.
                // Example: "7%" gives 7, then 5000 * 7 / 100 = 350, which the redeem message shows
                // next to the raw "7%" and 5000.
                int reward = Integer.parseInt(lifetimeEarned.replace("%", ""));
                reward = 5000 * reward / 100;
                if (holder.title != null) {
                    holder.title.setText(String.format(ResourcesUtil.getString(R.string.earn_title_invite_lifetime), lifetimeEarned));
                }
                if (holder.message != null && profile.profile.invited_coin != null) {
                    holder.message.setText(String.format(ResourcesUtil.getString(R.string.invite_message_share), profile.profile.invited_coin));
                }
                if (holder.message2 != null) {
                    holder.message2.setText(String.format(ResourcesUtil.getString(R.string.invite_message_redeem), lifetimeEarned, 5000, reward));
                }
            }
            if (holder.code != null && profile.profile.invite_code != null) {
                holder.code.setText(profile.profile.invite_code);
            }

            // The tag is set whenever the inner profile exists, even when lifetime_earned or
            // invite_code is missing.
            if (holder.shareButton != null) {
                holder.shareButton.setTag(position);
            }
        }
    }

    public static class ViewHolder {
        public TextView title;
        public TextView code;
        public TextView message;
        public TextView message2;
        public Button shareButton;

        public ViewHolder(View v) {
            title = v.findViewById(com.facebook.R.id.title);
            code = v.findViewById(R.id.code);
            message = v.findViewById(R.id.message);
            message2 = v.findViewById(R.id.message_2);
            shareButton = v.findViewById(R.id.share);
        }
    }
}

/*
 * Binds a referral that has paid out into an invite row: a pending-style icon, the referred name,
 * and a reward figure with matching artwork. The nested holder resolves views once per row, bind
 * fills those present, and getReferrer returns the wrapped referral.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.Referrer;
import torvito.core.App;

import com.moo.bucks.R;

public class InviteCompleted {
    private final Referrer referrer;

    public InviteCompleted(Referrer referrer) {
        this.referrer = referrer;
    }

    public void bind(InviteCompleted.ViewHolder holder, int position) {
        if (holder.image != null) {
            App.getImageLoader().load(R.drawable.ico_pending).into(holder.image);
        }

        if (holder.message != null && referrer != null && referrer.r_name != null) {
            holder.message.setText(referrer.r_name);
        }

        // Picks the amount in three steps: coins first, then bonus_coins when coins is zero, then
        // gems whenever gems is positive, which also swaps in the gem image. Example: coins 0,
        // bonus_coins 20, gems 0 shows "20" with a coin image, while gems 3 shows "3" with a gem
        // image.
        if (holder.coinText != null && referrer != null) {
            int coins = referrer.coins;
            if (coins == 0) {
                coins = referrer.bonus_coins;
            }

            if (referrer.gems > 0) {
                coins = referrer.gems;
                App.getImageLoader().load(R.drawable.img_gem_display).into(holder.coinImage);
            } else {
                App.getImageLoader().load(R.drawable.img_coin_completed).into(holder.coinImage);
            }

            holder.coinText.setText(String.valueOf(coins));
        }
    }

    public Referrer getReferrer() {
        return referrer;
    }

    public static class ViewHolder {
        public ImageView image;
        public TextView coinText;
        public TextView message;
        public ImageView coinImage;

        public ViewHolder(View v) {
            image = v.findViewById(com.facebook.R.id.image);
            coinText = v.findViewById(R.id.coin);
            message = v.findViewById(R.id.message);
            coinImage = v.findViewById(R.id.coin_image);
        }
    }
}

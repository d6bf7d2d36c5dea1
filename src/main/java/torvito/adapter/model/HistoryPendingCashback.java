/*
 * Binds a cashback that may still be in progress into a history row. The completed flag and the
 * coin string decide the coin artwork, the subtitle, and whether the coin amount is shown at all.
 * Both inputs are fixed at construction, and bind resets visibility and text before deciding,
 * because the holder's views are reused across rows.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.Cashback;
import torvito.core.App;
import torvito.util.ResourcesUtil;

import com.moo.bucks.R;

public class HistoryPendingCashback {
    private Cashback cashback;
    /**
     * True selects the completed coin image and hides the subtitle. False enables the processing
     * and verifying subtitle logic further down.
     */
    private boolean completed;

    public HistoryPendingCashback(Cashback cb, boolean completed) {
        this.cashback = cb;
        this.completed = completed;
    }

    public void bind(HistoryPendingCashback.ViewHolder holder, int position) {
        if (holder.icon != null) {
            App.getImageLoader().load(cashback.icon).into(holder.icon);
        }
        if (holder.coinText != null) {
            holder.coinText.setText(String.valueOf(cashback.coins));
        }
        if (holder.coinImage != null) {
            App.getImageLoader().load(completed ? R.drawable.img_coin_completed : R.drawable.img_coin_add).into(holder.coinImage);
        }
        if (holder.nameText != null) {
            holder.nameText.setText(cashback.name);
        }
        if (holder.subtitle != null) {
            holder.subtitle.setVisibility(completed ? View.GONE : View.VISIBLE);
            // Cleared so the branches below start from empty text, which means a pending entry
            // with an empty coin string ends with a blank subtitle.
            holder.subtitle.setText(null);
        }

        // Shown by default, and hidden only for a pending amount of zero or a null amount.
        // Example: pending with coins "0" and no description hides the coins and shows the
        // processing text. Coins "40" with description "Shipped" keeps the coins visible and shows
        // "Shipped", because the description overrides either status string.
        holder.coinContainer.setVisibility(View.VISIBLE);
        if (!completed && cashback.coins != null && !cashback.coins.isEmpty()) {
            if (Integer.parseInt(cashback.coins) == 0) {
                holder.coinContainer.setVisibility(View.GONE);
                holder.subtitle.setText(ResourcesUtil.getText(R.string.processing));
            } else {
                holder.subtitle.setText(ResourcesUtil.getText(R.string.verifying_purchase));
            }
            if (cashback.description != null && !cashback.description.isEmpty()) {
                holder.subtitle.setText(cashback.description);
            }
        } else if (cashback.coins == null) {
            holder.coinContainer.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder {
        public ImageView icon;
        public ImageView coinImage;
        public TextView coinText;
        public TextView nameText;
        public TextView subtitle;
        public View coinContainer;

        public ViewHolder(View v) {
            icon = v.findViewById(com.facebook.R.id.icon);
            coinImage = v.findViewById(R.id.coin_image);
            coinText = v.findViewById(R.id.coin);
            nameText = v.findViewById(R.id.name);
            subtitle = v.findViewById(R.id.subtitle);
            coinContainer = v.findViewById(R.id.coin_container);
        }
    }
}

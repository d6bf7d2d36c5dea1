/*
 * Binds a finished cashback entry into a history row: a fixed cashback icon, the entry's name, and
 * its coin amount beside a completed-coin image. The nested holder resolves the row's views once,
 * bind fills whichever of them exist, and getCashback returns the wrapped entry.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.Cashback;
import torvito.core.App;

import com.moo.bucks.R;

public class HistoryCompletedCashback {
    private Cashback cashback;

    public HistoryCompletedCashback(Cashback c) {
        this.cashback = c;
    }

    /**
     * Each block is skipped when its view is absent from the layout or the entry lacks the data,
     * so a null name leaves whatever text the reused view already held.
     */
    public void bind(HistoryCompletedCashback.ViewHolder holder, int position) {
        if (holder.image != null) {
            App.getImageLoader().load(R.drawable.ico_cashback).into(holder.image);
        }

        if (holder.message != null && cashback != null && cashback.name != null) {
            holder.message.setText(cashback.name);
        }

        if (holder.coinText != null && cashback != null) {
            App.getImageLoader().load(R.drawable.img_coin_completed).into(holder.coinImage);
            holder.coinText.setText(cashback.coins);
        }
    }

    public Cashback getCashback() {
        return cashback;
    }

    /**
     * Looks up the four views once per row. findViewById returns null for ids absent from the
     * inflated layout.
     */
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

/*
 * Binds a section header in the invite and history lists. It picks the title from a numeric status
 * and can expose a "more" text plus a tap layout tagged with the row position. The one-argument
 * constructor leaves that tag off. bind hides the more text and clears the tag first, because
 * holders are reused and an earlier row may have set them.
 */
package torvito.adapter.model;

import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.moo.bucks.R;

public class InviteHeader {
    /**
     * 2 selects the completed title, 1 the pending one, and 3 the pending-cashback one. Any other
     * value leaves the title text unchanged.
     */
    private int status;
    private boolean showTag;

    public InviteHeader(int status) {
        this(status, false);
    }

    public InviteHeader(int status, boolean showTag) {
        this.status = status;
        this.showTag = showTag;
    }

    public int getStatus() {
        return status;
    }

    public void bind(InviteHeader.ViewHolder holder, int position) {
        if (holder.moreText != null) {
            holder.moreText.setVisibility(View.INVISIBLE);
        }

        if (holder.tapLayout != null) {
            holder.tapLayout.setTag(null);
        }

        if (status == 2) {
            if (holder.nameText != null) {
                holder.nameText.setText(R.string.invite_header_complete);
            }
        } else {
            if (holder.nameText != null) {
                if (status == 1) {
                    holder.nameText.setText(R.string.invite_header_pending);
                } else if (status == 3) {
                    holder.nameText.setText(R.string.pending_cashback);
                }
            }

            // The more text and the tag are enabled only for headers that are not completed, so
            // with status 2 showTag has no effect.
            if (showTag) {
                if (holder.moreText != null) {
                    holder.moreText.setVisibility(View.VISIBLE);
                }

                if (holder.tapLayout != null) {
                    holder.tapLayout.setTag(position);
                }
            }
        }
    }

    public static class ViewHolder {
        public LinearLayout tapLayout;
        public TextView nameText;
        public AppCompatTextView moreText;

        public ViewHolder(View v) {
            View tap = v.findViewById(R.id.tap);
            // tapLayout stays null unless the tap view exists and is a LinearLayout.
            if (tap != null && tap instanceof LinearLayout) {
                tapLayout = (LinearLayout) tap;
            }
            nameText = v.findViewById(R.id.name);
            moreText = v.findViewById(R.id.more);
        }
    }
}

/*
 * Wraps one history-list row so that the view lookups for all four row types run once, against the
 * same item view. Any id missing from the inflated layout comes back null, and the matching binder
 * skips that view.
 */
package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.HistoryCompletedCashback;
import torvito.adapter.model.HistoryPendingCashback;
import torvito.adapter.model.InviteHeader;
import torvito.adapter.model.InviteLoading;

public class HistoryViewHolder extends RecyclerView.ViewHolder {
    public final InviteHeader.ViewHolder inviteHeader;
    public final InviteLoading.ViewHolder inviteLoading;
    public final HistoryPendingCashback.ViewHolder historyPending;
    public final HistoryCompletedCashback.ViewHolder historyCompleted;

    /**
     * Builds all four sub-holders whatever the row type is, so the adapter can hand any matching
     * model the holder it needs without searching the view again.
     */
    public HistoryViewHolder(View itemView) {
        super(itemView);
        inviteHeader = new InviteHeader.ViewHolder(itemView);
        inviteLoading = new InviteLoading.ViewHolder(itemView);
        historyPending = new HistoryPendingCashback.ViewHolder(itemView);
        historyCompleted = new HistoryCompletedCashback.ViewHolder(itemView);
    }
}

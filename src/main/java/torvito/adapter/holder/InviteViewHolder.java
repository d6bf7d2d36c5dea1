/*
 * Wraps one invite-list row and resolves the views for header, share card, completed and pending
 * referrals, and loading rows in a single pass over the same item view. The adapter can then bind
 * whichever model occupies the row.
 */
package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.InviteCompleted;
import torvito.adapter.model.InviteHeader;
import torvito.adapter.model.InviteLoading;
import torvito.adapter.model.InvitePending;
import torvito.adapter.model.InviteShare;

public class InviteViewHolder extends RecyclerView.ViewHolder {
    public InviteHeader.ViewHolder inviteHeader;
    public InviteShare.ViewHolder inviteShare;
    public InviteCompleted.ViewHolder inviteCompleted;
    public InvitePending.ViewHolder invitePending;
    public InviteLoading.ViewHolder inviteLoading;

    /**
     * Each sub-holder runs its own findViewById calls. Views a given layout lacks stay null, and
     * each binder checks for that before writing.
     */
    public InviteViewHolder(View itemView) {
        super(itemView);
        inviteHeader = new InviteHeader.ViewHolder(itemView);
        inviteShare = new InviteShare.ViewHolder(itemView);
        inviteCompleted = new InviteCompleted.ViewHolder(itemView);
        invitePending = new InvitePending.ViewHolder(itemView);
        inviteLoading = new InviteLoading.ViewHolder(itemView);
    }
}

/*
 * Builds invite-screen rows from the user profile and a referral history: a share card, pending
 * and completed referrer sections, and loading placeholders. Each setter stores its input and
 * calls rebuildItems, which rebuilds all rows from both fields, so the rows reflect whatever has
 * arrived so far. The new list is swapped in on the main looper together with
 * notifyDataSetChanged. Each row's class fixes its view type, layout and binder. onClick uses the
 * position stored in a view's tag to report header taps, share clicks and claim clicks to the
 * Listener.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.holder.InviteViewHolder;
import torvito.adapter.model.InviteCompleted;
import torvito.adapter.model.InviteHeader;
import torvito.adapter.model.InviteLoading;
import torvito.adapter.model.InvitePending;
import torvito.adapter.model.InviteShare;
import torvito.backend.NoticeBackend;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Referrer;

import com.moo.bucks.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InviteAdapter extends RecyclerView.Adapter<InviteViewHolder> implements View.OnClickListener {

    private final Context context;
    /**
     * 1 gives a bare pending list. Any other value gives the sectioned layout with a share card
     * and headers.
     */
    private final int mode;
    private List<Object> items = new ArrayList<>();
    /**
     * Null until setHistory is called. While it is null, the sectioned layout shows loading rows
     * under each header.
     */
    private HistoryResponse history;
    /**
     * Handed to each pending row and to onShareClick, and it may still be null when the pending
     * rows are built.
     */
    private ProfileResponse profile;
    private final Listener listener;

    public InviteAdapter(Context context, Listener listener, int mode) {
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    public void setProfile(ProfileResponse profile) {
        this.profile = profile;
        rebuildItems();
    }

    public void setHistory(HistoryResponse history) {
        this.history = history;
        rebuildItems();
    }

    /**
     * Reads both fields on each call, so the rows combine the latest profile and history that this
     * call sees.
     */
    public void rebuildItems() {
        final List<Object> items = new ArrayList<>();
        // mode 1 lists only the pending referrers, without headers
        if (mode == 1) {

            if (history != null) {
                if (history.pending != null) {
                    if (history.pending.length > 0) {
                        List<Referrer> list = new ArrayList<>();
                        // Entries that are not Referrer instances are dropped.
                        for (Object child : history.pending) {
                            if (child instanceof Referrer) {
                                list.add((Referrer) child);

                            }
                        }
                        // Newest first, by the integer timestamp.
                        Collections.sort(list, new Comparator<Referrer>() {
                            @Override
                            public int compare(Referrer o1, Referrer o2) {
                                // Descending order: timestamps 300 and 100 give 100 - 300 = -200,
                                // so the referrer stamped 300 comes first.
                                return o2.timestamp - o1.timestamp;
                            }
                        });

                        for (Referrer referrer : list) {
                            // In this mode every pending referrer is listed, with no five-row cap
                            // and no header.
                            items.add(new InvitePending(referrer, profile));
                        }
                    }
                }
            }


        } else {

            // The share card needs both a profile and a cached notice that allows invites. Without
            // a cached notice, the card is left out.
            NoticeResponse response = NoticeBackend.getCachedNotice();
            if (profile != null && response != null) {
                if(response.allow_invite){
                    items.add(new InviteShare(profile));
                }
            }

            if (history != null) {
                if (history.pending != null) {
                    if (history.pending.length > 0) {

                        List<Object> list = new ArrayList<>();
                        for (Object child : history.pending) {
                            if (child instanceof Referrer) {
                                // Rows are wrapped before sorting, so the comparator reads each
                                // InvitePending's referrer timestamp.
                                list.add(new InvitePending((Referrer) child, profile));
                            }
                        }

                        if (!list.isEmpty()) {
                            Collections.sort(list, new Comparator<Object>() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    int time1 = 0;
                                    if (o1 instanceof InvitePending) {
                                        time1 = ((InvitePending) o1).getReferrer().timestamp;
                                    }
                                    int time2 = 0;
                                    if (o2 instanceof InvitePending) {
                                        time2 = ((InvitePending) o2).getReferrer().timestamp;
                                    }
                                    return time2 - time1;
                                }
                            });

                            // show at most five pending entries
                            boolean hasMore = list.size() > 5;
                            // With 8 pending referrers, hasMore is true, the five newest are kept,
                            // and the header is flagged that more exist.
                            if (hasMore) {
                                list = list.subList(0, 5);
                            }

                            if (!list.isEmpty()) {
                                // Status 1 marks the pending header, and that status is what
                                // onHeaderTap reports.
                                items.add(new InviteHeader(1, hasMore));
                                items.addAll(list);
                            }
                        }
                    }
                }
            } else {
                // With no history yet, the pending header and a loading row follow the share card,
                // if it was added.
                items.add(new InviteHeader(1, false));
                items.add(new InviteLoading());
            }
            if (history != null) {
                if (history.completed != null) {
                    if (history.completed.length > 0) {

                        List<Object> list = new ArrayList<>();
                        for (Object child : history.completed) {
                            if (child instanceof Referrer) {
                                // Non-Referrer entries are dropped, so an array holding only other
                                // types adds no completed section.
                                list.add(new InviteCompleted((Referrer) child));
                            }
                        }

                        if (!list.isEmpty()) {
                            Collections.sort(list, new Comparator<Object>() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    int time1 = 0;
                                    if (o1 instanceof InviteCompleted) {
                                        time1 = ((InviteCompleted) o1).getReferrer().timestamp;
                                    }
                                    int time2 = 0;
                                    if (o2 instanceof InviteCompleted) {
                                        time2 = ((InviteCompleted) o2).getReferrer().timestamp;
                                    }
                                    return time2 - time1;
                                }
                            });

                            if (!list.isEmpty()) {
                                // Status 2 marks the completed header, and the completed section
                                // is never capped.
                                items.add(new InviteHeader(2, false));
                                items.addAll(list);
                            }
                        }
                    }
                }
            } else {
                // Without history, the completed section adds its own header and loading row after
                // the pending pair.
                items.add(new InviteHeader(2, false));
                items.add(new InviteLoading());
            }
        }


        // The new rows are swapped in and notifyDataSetChanged runs together on the UI thread,
        // regardless of the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InviteAdapter.this.items = items;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * For a position past the end, this returns null instead of throwing.
     */
    public Object getItem(int position) {
        int size = items.size();

        Object object = null;
        if (size > 0) {
            if (position < size) {
                object = items.get(position);
            }
        }
        return object;
    }

    /**
     * Empties the rows and tells the RecyclerView that the data changed.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Empties the rows without notifying the RecyclerView.
     */
    public void clearItems() {
        items.clear();
    }

    @Override
    public InviteViewHolder onCreateViewHolder(ViewGroup viewGroup, int typeView) {
        int layoutId = 0;
        // view types: 1 header, 2 completed, 3 pending, 4 loading, 5 share
        switch (typeView) {
            case 1:
                layoutId = R.layout.layout_invite_header;
                break;
            case 2:
                layoutId = R.layout.layout_invite_complete;
                break;
            case 3:
                layoutId = R.layout.layout_invite_pending;
                break;
            case 4:
                layoutId = R.layout.layout_loading;
                break;

            case 5:
                layoutId = R.layout.layout_invite_share;
                break;
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        InviteViewHolder holder = new InviteViewHolder(view);
        // The adapter handles clicks on each tap, share and claim view the holder has, so all
        // three arrive in onClick.
        if (holder.inviteHeader.tapLayout != null) {
            holder.inviteHeader.tapLayout.setOnClickListener(this);
        }

        if (holder.inviteShare.shareButton != null) {
            holder.inviteShare.shareButton.setOnClickListener(this);
        }

        if (holder.invitePending.claimButton != null) {
            holder.invitePending.claimButton.setOnClickListener(this);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(InviteViewHolder holder, int position) {
        Object item = items.get(position);
        // The view type picks both the model cast and the holder part, so it must stay in step
        // with getItemViewType.
        int typeView = getItemViewType(position);
        if (typeView == 1) {
            ((InviteHeader) item).bind(holder.inviteHeader, position);
        } else if (typeView == 2) {
            ((InviteCompleted) item).bind(holder.inviteCompleted, position);
        } else if (typeView == 3) {
            ((InvitePending) item).bind(holder.invitePending, position);
        } else if (typeView == 5) {
            ((InviteShare) item).bind(holder.inviteShare, position);
        } else if (typeView == 4) {
            ((InviteLoading) item).bind(holder.inviteLoading, position);
        }

    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // A row of any other class keeps the base adapter's view type.
        int typeView = super.getItemViewType(position);
        if (item instanceof InviteHeader) {
            typeView = 1;
        } else if (item instanceof InviteCompleted) {
            typeView = 2;
        } else if (item instanceof InvitePending) {
            typeView = 3;
        } else if (item instanceof InviteShare) {
            typeView = 5;
        } else if (item instanceof InviteLoading) {
            typeView = 4;
        }
        return typeView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {

            Object tag = view.getTag();
            if (tag != null) {
                // The tag carries the row position as an Integer, which is used to look the row up
                // again.
                int position = (int) tag;
                Object item = getItem(position);
                switch (view.getId()) {
                    case R.id.tap:
                        if (item instanceof InviteHeader) {
                            listener.onHeaderTap(((InviteHeader) item).getStatus());
                        }
                        break;
                    case R.id.share:
                        // Share passes the adapter's current profile rather than anything read
                        // from the row.
                        listener.onShareClick(profile);
                        break;
                    case R.id.claim:
                        // Claim casts the row to InvitePending, so the claim view is expected only
                        // on pending rows.
                        listener.onClaimClick(((InvitePending) item).getReferrer());
                        break;
                }

            }
        }
    }

    /**
     * Implemented by the hosting screen to receive share, claim and header-tap events.
     */
    public interface Listener {

        void onShareClick(ProfileResponse profile);

        void onClaimClick(Referrer referrer);

        void onHeaderTap(int status);

    }
}

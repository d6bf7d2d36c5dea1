/*
 * Turns a cashback history response into ordered RecyclerView rows: section headers, loading
 * placeholders, pending cashbacks and completed cashbacks. setHistory stores the response and
 * rebuilds the whole row list. That list is built on the side, then swapped in on the main looper
 * together with notifyDataSetChanged. Each row's class fixes its view type, which picks both the
 * layout inflated in onCreateViewHolder and the binder used in onBindViewHolder. Header taps reach
 * onClick, which reads the row position from the tapped view's tag and reports the header's status
 * to the Listener.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.holder.HistoryViewHolder;
import torvito.adapter.model.HistoryCompletedCashback;
import torvito.adapter.model.HistoryPendingCashback;
import torvito.adapter.model.InviteHeader;
import torvito.adapter.model.InviteLoading;
import torvito.backend.model.Cashback;
import torvito.backend.model.HistoryResponse;

import com.moo.bucks.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> implements View.OnClickListener {

    private Context context;
    /**
     * Picks the row layout that rebuildItems builds: 3 gives a bare pending list, and any other
     * value gives a sectioned list with headers.
     */
    private int mode;
    /**
     * Replaced as a whole on the main looper by rebuildItems, and read for the count, view types
     * and binding.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Null until setHistory is called. While it is null, the sectioned mode shows loading rows
     * under each header.
     */
    private HistoryResponse historyResponse;
    /**
     * Dropped by release, after which onClick ignores every tap.
     */
    private Listener listener;


    public HistoryAdapter(Context context, Listener listener, int mode) {
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    public void setHistory(HistoryResponse history) {
        this.historyResponse = history;
        rebuildItems();
    }

    private void rebuildItems() {
        // This local list shadows the field, so the visible rows stay untouched until the posted
        // swap runs.
        final List<Object> items = new ArrayList<>();
        // mode 3 lists only the pending cashbacks, without headers
        if (mode == 3) {
            if (historyResponse != null) {
                if (historyResponse.pending != null) {
                    if (historyResponse.pending.length > 0) {
                        List<Cashback> list = new ArrayList<>();
                        // Entries that are not Cashback instances are skipped.
                        for (Object child : historyResponse.pending) {
                            if (child instanceof Cashback) {
                                list.add((Cashback) child);
                            }
                        }
                        Collections.sort(list, new Comparator<Cashback>() {
                            @Override
                            public int compare(Cashback cashback, Cashback cashback2) {
                                // A timestamp that does not parse as an integer sorts as 0, so
                                // such entries land after every positive timestamp.
                                int time1 = 0;
                                int time2 = 0;
                                try {
                                    time1 = Integer.valueOf(cashback.timestamp);
                                } catch (NumberFormatException ignore) {
                                }

                                try {
                                    time2 = Integer.valueOf(cashback2.timestamp);
                                } catch (NumberFormatException ignore) {
                                }
                                // Descending order: timestamps 200 and 100 give 100 - 200 = -100,
                                // so the entry stamped 200 comes first.
                                return time2 - time1;
                            }
                        });

                        for (Cashback cashback : list) {
                            // In this mode every pending cashback is listed, with no five-row cap
                            // and no header.
                            items.add(new HistoryPendingCashback(cashback, false));
                        }
                    }
                }
            }
        } else {

            if (historyResponse != null) {
                if (historyResponse.pending != null) {
                    if (historyResponse.pending.length > 0) {
                        List<Cashback> list = new ArrayList<>();
                        for (Object child : historyResponse.pending) {
                            if (child instanceof Cashback) {
                                list.add((Cashback) child);
                            }
                        }

                        // When no Cashback survives the filter, the whole pending section is left
                        // out, header included.
                        if (!list.isEmpty()) {
                            Collections.sort(list, new Comparator<Cashback>() {
                                @Override
                                public int compare(Cashback o1, Cashback o2) {
                                    int time1 = 0;
                                    int time2 = 0;
                                    try {
                                        time1 = Integer.valueOf(o1.timestamp);
                                    } catch (NumberFormatException ignore) {
                                    }

                                    try {
                                        time2 = Integer.valueOf(o2.timestamp);
                                    } catch (NumberFormatException ignore) {
                                    }
                                    return time2 - time1;
                                }
                            });

                            // show at most five pending entries
                            boolean hasMore = list.size() > 5;
                            // With 7 pending entries, hasMore is true, the list is cut to the five
                            // newest, and the header is told that more exist.
                            if (hasMore) {
                                // subList is only a view of the sorted list, and the loop below
                                // copies its entries into the rows.
                                list = list.subList(0, 5);
                            }

                            if (!list.isEmpty()) {

                                // Status 3 marks the pending header, and that status is what
                                // onHeaderTap later receives.
                                items.add(new InviteHeader(3, hasMore));

                                for (Object child : list) {
                                    if (child instanceof Cashback) {
                                        items.add(new HistoryPendingCashback((Cashback) child, false));
                                    }
                                }
                            }
                        }

                    }
                }
            } else {
                // With no response yet, the pending section shows its header above a loading row.
                items.add(new InviteHeader(3, false));
                items.add(new InviteLoading());
            }

            if (historyResponse != null) {
                if (historyResponse.completed != null) {
                    if (historyResponse.completed.length > 0) {

                        // Completed entries are wrapped before sorting, so the comparator unwraps
                        // each HistoryCompletedCashback to reach its timestamp.
                        List<Object> list = new ArrayList<>();
                        for (Object child : historyResponse.completed) {
                            if (child instanceof Cashback) {
                                list.add(new HistoryCompletedCashback((Cashback) child));
                            }
                        }

                        if (!list.isEmpty()) {
                            Collections.sort(list, new Comparator<Object>() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    int time1 = 0;
                                    if (o1 instanceof HistoryCompletedCashback) {
                                        try {
                                            time1 = Integer.valueOf(((HistoryCompletedCashback) o1).getCashback().timestamp);
                                        } catch (NumberFormatException ignore) {
                                        }
                                    }
                                    int time2 = 0;
                                    if (o2 instanceof HistoryCompletedCashback) {
                                        try {
                                            time2 = Integer.valueOf(((HistoryCompletedCashback) o2).getCashback().timestamp);
                                        } catch (NumberFormatException ignore) {
                                        }
                                    }
                                    return time2 - time1;
                                }
                            });

                            // Status 2 marks the completed header. Unlike the pending section,
                            // every completed row is shown.
                            items.add(new InviteHeader(2));
                            items.addAll(list);
                        }
                    }
                }
            } else {
                // Without a response, the completed section also shows its header and a loading
                // row, after the pending pair.
                items.add(new InviteHeader(2, false));
                items.add(new InviteLoading());
            }
        }

        // The new rows are swapped in and the RecyclerView notified together on the main looper,
        // even when setHistory is called from another thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HistoryAdapter.this.items = items;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * For a position past the end, such as 5 in a five-row list, this returns null instead of
     * throwing.
     */
    public Object getItem(int position) {
        int size = items.size();

        Object result = null;
        if (size > 0) {
            if (position < size) {
                result = items.get(position);
            }
        }
        return result;
    }

    /**
     * Empties the rows and drops the listener without notifying the RecyclerView.
     */
    public void release() {
        items.clear();
        listener = null;
    }

    /**
     * Unlike release, this tells the RecyclerView that the data changed and keeps the listener.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int typeView) {
        int layoutId = 0;
        // view types: 1 header, 2 loading, 3 pending, 4 completed
        switch (typeView) {
            case 1:
                layoutId = R.layout.layout_invite_header;
                break;
            case 3:
                layoutId = R.layout.layout_history_cashback;
                break;
            case 4:
                layoutId = R.layout.layout_invite_complete;
                break;
            case 2:
                layoutId = R.layout.layout_loading;
                break;
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        HistoryViewHolder holder = new HistoryViewHolder(view);
        // Where the holder has a tap view, the adapter itself becomes its click handler, so header
        // taps reach onClick.
        if (holder.inviteHeader.tapLayout != null) {
            holder.inviteHeader.tapLayout.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        Object item = items.get(position);
        // The view type decides which model class the row is cast to and which part of the holder
        // it binds. It must stay in step with getItemViewType.
        int typeView = getItemViewType(position);
        if (typeView == 1) {
            ((InviteHeader) item).bind(holder.inviteHeader, position);
        } else if (typeView == 3) {
            ((HistoryPendingCashback) item).bind(holder.historyPending, position);
        } else if (typeView == 4) {
            ((HistoryCompletedCashback) item).bind(holder.historyCompleted, position);
        } else if (typeView == 2) {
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
        } else if (item instanceof HistoryPendingCashback) {
            typeView = 3;
        } else if (item instanceof HistoryCompletedCashback) {
            typeView = 4;
        } else if (item instanceof InviteLoading) {
            typeView = 2;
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
                // The view's tag carries the row position as an Integer, which is used to look the
                // row up again.
                int position = (int) tag;
                Object item = getItem(position);
                switch (view.getId()) {
                    // Only the tap view is handled, and only when the row at that position is a
                    // header.
                    case R.id.tap:
                        if (item instanceof InviteHeader) {
                            listener.onHeaderTap(((InviteHeader) item).getStatus());
                        }
                        break;
                }

            }
        }
    }

    /**
     * Receives the status of a tapped header.
     */
    public interface Listener {

        void onHeaderTap(int status);
    }
}

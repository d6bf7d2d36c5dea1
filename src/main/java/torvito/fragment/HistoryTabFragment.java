/*
 * Shows one history tab built from the user's cashback history, which a background task loads on
 * each resume. onActivityCreated gets or creates an adapter and two backends that the worker keeps
 * under string keys, so they outlive recreation of the fragment. Only the tab without a "type"
 * argument releases them, in onDestroy. The task result goes to onBackgroundResult, which shows
 * the list, an empty message or an error with retry. The empty message reuses the error view. The
 * host activity must implement OnHistoryListener.
 */
package torvito.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.activity.PendingActivity;
import torvito.adapter.HistoryAdapter;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Cashback;
import torvito.backend.model.HistoryResponse;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.listener.OnHistoryListener;

import com.moo.bucks.R;

public class HistoryTabFragment extends Fragment implements View.OnClickListener, HistoryAdapter.Listener, BackgroundWorker.Callbacks {
    /**
     * -1 when the "type" argument is absent. That value marks the tab that releases the shared
     * retained objects.
     */
    private int type;
    private RecyclerView recyclerView;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private BackgroundWorker worker;

    /**
     * When set, the next onResume with type -1 clears the adapter before refetching.
     */
    private boolean needsRefresh;

    private OnHistoryListener listener;
    private HistoryAdapter adapter;
    /**
     * The two backends are kept under two separate retained keys. Only refreshBackend runs the
     * history fetch, while historyBackend is the one whose request is cancelled on destroy.
     */
    private ProfileBackend historyBackend;
    private ProfileBackend refreshBackend;

    public static HistoryTabFragment newInstance(Bundle arguments) {
        if (arguments == null) {
            arguments = new Bundle();
        }

        HistoryTabFragment fragment = new HistoryTabFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        type = -1;
        if (arguments != null && arguments.containsKey("type")) {
            type = arguments.getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

        // Slows item-add animations to one second, so rows added by setHistory animate in visibly.
        itemAnimator.setAddDuration(1000);
        recyclerView.setItemAnimator(itemAnimator);
        loadingView = view.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        worker = new BackgroundWorker(getActivity());
        // Reuses the backend retained under this key by an earlier instance; a new one is created
        // and retained only when none exists.
        historyBackend = (ProfileBackend)worker.getRetained("profile_backend.history");
        if (historyBackend == null) {
            historyBackend = new ProfileBackend(getContext());
            worker.retain("profile_backend.history", historyBackend);
        }

        // A retained adapter keeps its rows across recreation, and it carries the type of the
        // instance that first created it.
        adapter = (HistoryAdapter)worker.getRetained("history_adapter");
        if (adapter == null) {
            adapter = new HistoryAdapter(getContext(), this, type);
            worker.retain("history_adapter", adapter);
        }
        recyclerView.setAdapter(adapter);

        refreshBackend = (ProfileBackend) worker.getRetained("profile_backend_history");
        if (refreshBackend == null) {
            refreshBackend = new ProfileBackend(getContext());
            worker.retain("profile_backend_history", refreshBackend);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        retryButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not an OnHistoryListener fails here at attach, with a message naming
            // the activity.
            listener = (OnHistoryListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnHistoryListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh && type == -1) {
            needsRefresh = false;
            adapter.clear();
        }

        // The fetch is requested on each resume, including the first, so the list refreshes
        // whenever the tab comes back into view.
        worker.restartTask("profile_backend.get_history", null, this);
    }

    @Override
    public void onStop() {
        super.onStop();

        retryButton.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // only the tab without a type argument releases the retained adapter and backends
        if (type == -1) {
            if (worker != null) {
                worker.release("history_adapter");
                worker.release("profile_backend.history");
                worker.release("profile_backend_history");
            }
            // The adapter is released and the history request cancelled. Typed tabs leave both in
            // place for the untyped tab to release.
            if (adapter != null) {
                adapter.release();
                adapter = null;
            }
            if (historyBackend != null) {
                historyBackend.cancelProfileRequest();
                historyBackend = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                worker.restartTask("profile_backend.get_history", null, this);
                break;
        }
    }

    @Override
    public void onHeaderTap(int status) {
        Logger.debug("onMoreButtonClick:" + status);
        Intent intent = new Intent(getContext(), PendingActivity.class);
        intent.putExtra("type", status);
        startActivity(intent);

    }

    @Override
    public Result onBackgroundTask(String id, Bundle args) {
        Result result = null;
        switch (id) {
            case "profile_backend.get_history":
                // Guards against a missing backend by creating one and retaining it under the same
                // key before fetching the "cashback" history.
                if (refreshBackend == null) {
                    refreshBackend = new ProfileBackend(getContext());
                    worker.retain("profile_backend_history", refreshBackend);
                }
                result = refreshBackend.fetchHistory("cashback");
                break;
        }

        return result;
    }

    @Override
    public void onBackgroundResult(String id, Result result) {
        switch (id) {
            case "profile_backend.get_history":
                // A null result also counts as a failure.
                if (result != null && result.isSuccess()) {
                    HistoryResponse historyResponse = (HistoryResponse)result.getData();
                    // The tab counts as empty only when neither list holds a Cashback entry. For
                    // example, two completed entries of another type and no pending ones still
                    // show the empty message.
                    boolean noCashbackCompleted = true;
                    for (Object history : historyResponse.completed) {
                        if (history instanceof Cashback) {
                            noCashbackCompleted = false;
                        }
                    }

                    boolean noCashbackPending = true;
                    for (Object history : historyResponse.pending) {
                        if (history instanceof Cashback) {
                            noCashbackPending = false;
                        }
                    }

                    if (noCashbackCompleted && noCashbackPending) {
                        showEmpty();
                    } else {
                        showHistory(historyResponse);
                    }
                } else {
                    // A failure shows the error view with the retry button, which showEmpty may
                    // have hidden earlier.
                    loadingIndicator.setVisibility(View.GONE);
                    retryButton.setVisibility(View.VISIBLE);
                    errorLabel.setText(R.string.connection_problem);
                    errorView.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    /**
     * Does nothing without an adapter. Otherwise it hides the loading and error views, shows the
     * list and hands the whole response to the adapter.
     */
    public void showHistory(HistoryResponse response) {
        if (adapter != null) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }

            adapter.setHistory(response);
        }

    }

    /**
     * Reuses the error view for the empty message. The retry button is hidden, and the loading
     * container stays visible with only its spinner hidden; the list's visibility is left
     * unchanged.
     */
    public void showEmpty() {
        if (loadingView != null) {
            loadingIndicator.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
        if (errorLabel != null) {
            errorLabel.setText(R.string.history_tab_empty);
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

}

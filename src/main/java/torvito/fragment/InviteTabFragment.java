/*
 * Shows the invite tab as a list that combines the cached profile with the referrer history loaded
 * in the background. Each resume draws the cached profile at once and restarts the history task.
 * When that task succeeds, the history goes to the adapter, unless neither the completed nor the
 * pending list holds a Referrer and the cached notice doesn't allow invites, in which case an
 * empty message replaces the list. The ProfileBackend and InviteAdapter are kept through the
 * BackgroundWorker's retain store under fixed keys. Claiming a referrer's gem runs a second task
 * that re-fetches the history when it succeeds.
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
import torvito.adapter.InviteAdapter;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Referrer;
import torvito.backend.model.Response;
import torvito.common.Ad;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.listener.OnHistoryListener;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moo.bucks.R;

public class InviteTabFragment extends Fragment implements View.OnClickListener, InviteAdapter.Listener, Ad.NativeAdsListener, BackgroundWorker.Callbacks {

    /**
     * Stays -1 when the arguments carry no "type". Only a -1 page clears the adapter on refresh
     * and releases retained objects on destroy.
     */
    private int pageType;

    private RecyclerView recyclerView;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private ProfileBackend profileBackend;
    private InviteAdapter adapter;
    private BackgroundWorker worker;
    /**
     * Read and reset only in onResume, and only for pageType -1.
     */
    private boolean needsRefresh;
    private ProfileResponse profileResponse;

    private OnHistoryListener historyListener;

    /**
     * A null bundle is replaced by an empty one, so the fragment always has arguments for onCreate
     * to read.
     */
    public static InviteTabFragment newInstance(Bundle arguments) {
        if (arguments == null) {
            arguments = new Bundle();
        }
        InviteTabFragment fragment = new InviteTabFragment();
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        pageType = -1;
        if (arguments != null && arguments.containsKey("type")) {
            pageType = arguments.getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // New rows animate in over 1000 ms rather than the default add duration.
        itemAnimator.setAddDuration(1000);
        recyclerView.setItemAnimator(itemAnimator);
        loadingView = rootView.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        retryButton = (Button) rootView.findViewById(R.id.retry);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        worker = new BackgroundWorker(getActivity());
        // Looking up the retained backend first means a recreated fragment reuses the backend
        // instance stored under this key instead of making a new one.
        profileBackend = (ProfileBackend) worker.getRetained("profile_backend.invite");
        if (profileBackend == null) {
            profileBackend = new ProfileBackend(getContext());
            worker.retain("profile_backend.invite", profileBackend);
        }

        // The key doesn't include pageType, so a retained adapter keeps the pageType of the
        // fragment that built it.
        adapter = (InviteAdapter) worker.getRetained("invite_adapter");
        if (adapter == null) {
            adapter = new InviteAdapter(getContext(), this, pageType);
            worker.retain("invite_adapter", adapter);
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The retry listener is set here and cleared in onStop, so clicks are handled only while
        // the fragment is started.
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needsRefresh && pageType == -1) {
            needsRefresh = false;
            adapter.clear();
        }

        // Passing null draws only the cached profile. The history arrives later through
        // onBackgroundResult and calls loadContent again.
        loadContent(null);

        // The history fetch runs again on every resume, so returning to the tab refreshes the
        // referrer lists.
        worker.restartTask("profile_backend.history_invite", null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnHistoryListener. Otherwise attaching fails with a
            // ClassCastException whose message names the activity.
            historyListener = (OnHistoryListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnHistoryListener");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Fragments with any other pageType leave the retained adapter and backend in the worker
        // store.
        if (pageType == -1) {
            if (worker != null) {
                worker.release("invite_adapter");
                worker.release("profile_backend.invite");
            }
            if (adapter != null) {
                adapter.clearItems();
                adapter = null;
            }
            if (profileBackend != null) {
                profileBackend.cancelProfileRequest();
                profileBackend = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Retry doesn't reload here. It hands the request to the host activity through
        // onHistoryChanged.
        switch (v.getId()) {
            case R.id.retry:
                if (historyListener != null) {
                    historyListener.onHistoryChanged();
                }
                break;
        }
    }

    @Override
    public Result onBackgroundTask(String action, Bundle args) {
        // The action strings must match the ones passed to restartTask and execute. Any other
        // action returns a null Result.
        switch (action) {
            case "profile_backend.history_invite":
                // Runs on the worker thread. The backend can be null here if onDestroy already
                // cleared it, so it is recreated and retained again. It is read once, as onDestroy
                // on the main thread may clear it meanwhile.
                ProfileBackend backend = profileBackend;
                if (backend == null) {
                    backend = profileBackend = new ProfileBackend(getContext());
                    worker.retain("profile_backend.invite", backend);
                }
                return backend.fetchHistory("referrer");
            case "profile_backend.update_gem":
                backend = profileBackend;
                if (backend == null) {
                    backend = profileBackend = new ProfileBackend(getContext());
                    worker.retain("profile_backend.invite", backend);
                }
                // The gem URL is read from the "gem_url" argument that onClaimClick puts in, with
                // null as the default.
                return backend.fetchFromUrl(args.getString("gem_url", null));
        }
        return null;
    }

    @Override
    public void onBackgroundResult(String action, Result result) {
        switch (action) {
            case "profile_backend.history_invite":
                // A null or failed result changes nothing, so the view stays as loadContent(null)
                // left it.
                if (result != null && result.isSuccess()) {
                    HistoryResponse history = (HistoryResponse) result.getData();

                    // For example, one Referrer in completed and nothing in pending sets showEmpty
                    // to false, so the history is loaded. Both lists without a Referrer, plus a
                    // missing notice or allow_invite false, show the empty state.
                    boolean showEmpty = true;
                    for (Object o : history.completed) {
                        if (o instanceof Referrer)
                            showEmpty = false;
                    }
                    for (Object o : history.pending) {
                        if (o instanceof Referrer) {
                            showEmpty = false;
                        }
                    }

                    NoticeResponse notice = NoticeBackend.getCachedNotice();
                    // A cached notice that allows invites keeps the list visible even when there
                    // are no referrers at all.
                    if (notice != null && notice.allow_invite) {
                        showEmpty = false;
                    }

                    if (showEmpty) {
                        showEmptyState();
                    } else {
                        loadContent(history);
                    }
                }
                break;
            case "profile_backend.update_gem":
                // On success the history task is restarted, so the claimed referrer's state is
                // refreshed. A response whose success flag is false shows the failure message
                // instead.
                if (result.isSuccess()) {
                    Response response = (Response) result.getData();
                    Logger.debug("Update gem:" + response.success);
                    if (response.success) {
                        Utils.showMessage(ResourcesUtil.getString(R.string.success_claim_gem), getActivity());
                        worker.restartTask("profile_backend.history_invite", null, this);
                    } else {
                        Utils.showMessage(ResourcesUtil.getString(R.string.fail_claim_gem), getActivity());
                    }
                }
                break;
        }
    }

    /**
     * Does nothing without an adapter. Otherwise it hides the loading views, pushes the cached
     * profile (if any) into the adapter, shows the list, hides the error view, and sets the
     * history only when it is non-null.
     */
    public void loadContent(HistoryResponse history) {
        Logger.debug("startLoading:");
        if (adapter != null) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
            }

            // ProfileBackend.loadProfile is a static call, so the profile comes from its stored
            // copy rather than from this fragment's backend. When it returns null, setProfile is
            // skipped.
            profileResponse = ProfileBackend.loadProfile();
            if (profileResponse != null && adapter != null) {
                loadingIndicator.setVisibility(View.GONE);
                adapter.setProfile(profileResponse);

                Ad.requestNativeAds(getContext(), InviteTabFragment.this);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
            }

            // A null history leaves whatever history the adapter already holds.
            if (history != null) {
                adapter.setHistory(history);
            }
        }
    }

    /**
     * Reuses the error view to show the invite_tab_empty text. The retry button is hidden because
     * there is nothing to retry.
     */
    public void showEmptyState() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
        if (errorLabel != null) {
            errorLabel.setText(R.string.invite_tab_empty);
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHeaderTap(int status) {
        // The tapped header's status is passed to PendingActivity as its "type" extra.
        Intent intent = new Intent(getContext(), PendingActivity.class);
        intent.putExtra("type", status);
        startActivity(intent);
    }

    @Override
    public void onClaimClick(Referrer referrer) {
        Logger.debug("referrer != null:" + (referrer != null));
        String url = null;
        // A null referrer, or one without a gem_url, starts no request.
        if (referrer != null) {
            Logger.debug("referrer gem_url:" + referrer.gem_url);
            url = referrer.gem_url;
        }

        if (url != null) {
            Bundle args = new Bundle();
            args.putString("gem_url", url);
            // Uses execute rather than restartTask, so each claim click submits its own update_gem
            // task.
            worker.execute("profile_backend.update_gem", args, this);
        }
    }

    @Override
    public void onShareClick(ProfileResponse response) {
        // Shares the invite code and invite URL from the given profile response.
        Utils.shareInvite(getContext(), response.profile.invite_code, response.profile.invite_url);
    }

}

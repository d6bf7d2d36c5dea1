/*
 * Welcome screen with three tappable views, a Facebook button, a mobile-number button and an
 * invite link, whose taps go to the host activity through Listener. onAttach captures the
 * listener, onStart wires the clicks to onClick, and onDestroy drops both. A screen view is
 * tracked once for each fragment creation.
 */
package torvito.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import torvito.core.Analytics;

import com.moo.bucks.R;

public class WelcomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Implemented by the host activity; onAttach picks it up only if the context implements
     * it.
     */
    public interface Listener {
        void onFacebookClick();
        void onMobileNumberClick();
        void onInviteLinkClick();
    }


    private View facebookButton, mobileButton;
    private TextView inviteLink;
    private Listener listener;


    public static WelcomeFragment newInstance(Bundle bundle) {
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments((bundle != null) ? bundle : new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackScreen("WelcomeFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        facebookButton = view.findViewById(R.id.btn_fb);
        mobileButton = view.findViewById(R.id.btn_mobile_number);
        inviteLink = (TextView) view.findViewById(R.id.invite_link);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement Listener, listener stays null and every tap is ignored.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The views exist by now because onCreateView runs before onStart.
        facebookButton.setOnClickListener(this);
        mobileButton.setOnClickListener(this);
        inviteLink.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
        facebookButton.setOnClickListener(null);
        mobileButton.setOnClickListener(null);
        inviteLink.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        // Taps arriving after onDestroy, or with no listener, do nothing; view ids other than the
        // three buttons also fall through.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_fb:
                    listener.onFacebookClick();
                    break;
                case R.id.btn_mobile_number:
                    listener.onMobileNumberClick();
                    break;
                case R.id.invite_link:
                    listener.onInviteLinkClick();
                    break;
            }
        }
    }

    public void hideInviteLink() {
        // inviteLink is assigned only in onCreateView, so calls made before the view exists are
        // skipped.
        if (inviteLink != null) {
            inviteLink.setVisibility(View.GONE);
        }
    }

}

/*
 * Shows one page of a four-page onboarding sequence, chosen by the "page" argument that
 * newInstance stores and onCreate reads back. onCreateView binds the views, then onViewCreated
 * fills in the background colour, image, title and description for pages 0 to 3, and shows the sub
 * view only on page 3. showReferral can later replace the image with a referral block. It uses the
 * bound views, so onCreateView must have run before it is called.
 */
package torvito.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.model.InviteResponse;
import torvito.core.App;
import torvito.util.ResourcesUtil;

import com.moo.bucks.R;
import com.squareup.picasso.Callback;

public class BoardingFragment extends Fragment {

    /**
     * Page number taken from the "page" argument. It stays 0 when there are no arguments, so such
     * a fragment shows the first page.
     */
    private int pageIndex;

    private View container;
    private ImageView mainImage;
    private TextView title;
    private TextView description;
    private View subView;

    private View referralLayout;
    private ImageView referralAvatar;
    private ProgressBar referralAvatarProgress;

    /**
     * The page goes into the arguments bundle rather than a field, so onCreate can read it back
     * after the system recreates the fragment.
     */
    public static BoardingFragment newInstance(int page) {
        BoardingFragment fragment = new BoardingFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            pageIndex = args.getInt("page", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);

        this.container = view.findViewById(R.id.container);
        mainImage = (ImageView)view.findViewById(R.id.main_image);
        title = (TextView)view.findViewById(R.id.title);
        description = (TextView)view.findViewById(R.id.description);
        subView = view.findViewById(R.id.sub);

        referralLayout = view.findViewById(R.id.referral_layout);
        referralAvatar = (ImageView)view.findViewById(R.id.referral_avatar);
        referralAvatarProgress = (ProgressBar)view.findViewById(R.id.referral_avatar_progress);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The sub view is hidden first, so every page except 3 leaves it hidden. An index outside
        // 0 to 3 matches no case and keeps the layout's own colour, image and texts.
        subView.setVisibility(View.GONE);
        switch (pageIndex) {
            case 0:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.red));
                App.getImageLoader().load(R.drawable.img_onboard_1).into(mainImage);
                title.setText(R.string.on_boarding_1_title);
                description.setText(R.string.on_boarding_1_description);
                break;
            case 1:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.orange));
                App.getImageLoader().load(R.drawable.img_onboard_2).into(mainImage);
                title.setText(R.string.on_boarding_2_title);
                description.setText(R.string.on_boarding_2_description);
                break;
            case 2:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
                App.getImageLoader().load(R.drawable.img_onboard_3).into(mainImage);
                title.setText(R.string.on_boarding_3_title);
                description.setText(R.string.on_boarding_3_description);
                break;
            case 3:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.blue));
                App.getImageLoader().load(R.drawable.img_onboard_4).into(mainImage);
                title.setText(R.string.on_boarding_4_title);
                description.setText(R.string.on_boarding_4_description);
                subView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Swaps the page image for the referral block. When the invite carries an avatar, it is loaded
     * with a callback that hides the spinner on success, or on failure after falling back to the
     * share icon. With a null avatar the spinner is left as the layout sets it. With a null
     * fullname the title and description keep the page's texts. Otherwise the referral title
     * format receives fullname first and coin second.
     */
    public void showReferral(InviteResponse inviteResponse) {
        mainImage.setVisibility(View.GONE);
        referralLayout.setVisibility(View.VISIBLE);
        if (inviteResponse.avatar != null) {
            App.getImageLoader().load(inviteResponse.avatar).into(referralAvatar, new Callback() {
                @Override
                public void onSuccess() {
                    referralAvatarProgress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    App.getImageLoader().load(R.drawable.ic_share).into(referralAvatar);
                    referralAvatarProgress.setVisibility(View.GONE);
                }
            });
        }

        if (inviteResponse.fullname != null) {
            title.setText(String.format(ResourcesUtil.getString(R.string.login_referral_title), inviteResponse.fullname, inviteResponse.coin));
            description.setText(R.string.on_boarding_1_referral_description);
        }
    }


}

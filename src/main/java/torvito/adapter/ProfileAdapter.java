package torvito.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import torvito.core.Config;
import torvito.fragment.HistoryTabFragment;
import torvito.fragment.InviteTabFragment;
import torvito.fragment.PlayTabFragment;
import torvito.fragment.ProfileRedeemTabFragment;
import torvito.fragment.ShopTabFragment;
import torvito.util.ResourcesUtil;

import com.moo.bucks.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileAdapter extends FragmentStatePagerAdapter {
    /**
     * These static tab indexes are shared by every instance. The constructor sets those of the
     * tabs it adds to their positions, and those of the tabs it leaves out to -1, which selects
     * the first tab.
     */
    public static int tabRedeem = 0;
    public static int tabShop = 1;
    public static int tabHistory = 2;
    public static int tabPlay = 3;
    public static int tabInvite = 4;
    private List<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();

    public ProfileAdapter(FragmentManager fm, PlayTabFragment.Listener listener) {
        super(fm);

        // Titles and fragments must be appended in the same order, so that getPageTitle(position)
        // labels the fragment returned by getItem(position).
        titles.add(ResourcesUtil.getString(R.string.redeem_tab_title));
        tabShop = tabHistory = tabPlay = -1;

        // Shop takes precedence over play: when both flags are set, only the shop and history tabs
        // are added.
        if (Config.shopEnabled) {
            tabShop = 1;
            tabHistory = 2;
            titles.add(ResourcesUtil.getString(R.string.shop));
            titles.add(ResourcesUtil.getString(R.string.history));
        } else if (Config.playEnabled) {
            tabPlay = 1;
            titles.add(ResourcesUtil.getString(R.string.play_tab_title));
        }

        tabInvite = titles.size();
        titles.add(ResourcesUtil.getString(R.string.notification_invite));

        fragments.clear();
        fragments.add(ProfileRedeemTabFragment.newInstance(null));
        if (Config.shopEnabled) {
            fragments.add(ShopTabFragment.newInstance(null));
            fragments.add(HistoryTabFragment.newInstance(null));
        } else if (Config.playEnabled) {
            fragments.add(PlayTabFragment.newInstance(null, listener));
        }
        fragments.add(InviteTabFragment.newInstance(null));
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null when there are no fragments, for example after clearFragments.
        if (fragments.size() == 0 || position > fragments.size()) {
            return null;
        }
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Empties the list without touching the titles, so getCount() then reports zero pages.
     */
    public void clearFragments() {
        fragments.clear();
    }
}

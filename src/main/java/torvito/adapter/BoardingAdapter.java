/*
 * Feeds a fixed five-page onboarding pager. Positions 0 to 3 are BoardingFragment pages built from
 * their index, and the last position is a WelcomeFragment with empty arguments.
 */
package torvito.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import torvito.fragment.BoardingFragment;
import torvito.fragment.WelcomeFragment;

public class BoardingAdapter extends FragmentPagerAdapter {

    private int pageCount = 5;

    public BoardingAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int pos) {
        // With pageCount 5, only position 4 becomes the welcome page.
        if (pos == pageCount - 1) {
            return WelcomeFragment.newInstance(new Bundle());
        }
        return BoardingFragment.newInstance(pos);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}

package in.zalrelin.android.ethermine.ui.fragments;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import in.zalrelin.android.ethermine.core.models.Account;

/** Reads the account that a page of MainActivity's pager was given. */
public final class Pages {

    public static Account accountOf(ViewPager pager, int position) {
        return ((BaseFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position)).getAccount();
    }
}

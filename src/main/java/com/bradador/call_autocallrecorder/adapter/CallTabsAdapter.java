/*
 * Supplies the call-list pager with four tabs: all, outgoing, incoming and important calls. Titles
 * are read from string resources once, in the constructor. Index i of the titles array and case i
 * of getItem must describe the same tab. getCount follows the titles array length, so adding a tab
 * means extending both.
 */
package com.bradador.call_autocallrecorder.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bradador.call_autocallrecorder.R;
import com.bradador.call_autocallrecorder.calllist.CallListFragment;
import com.bradador.call_autocallrecorder.calllist.ImportantCallListFragment;
import com.bradador.call_autocallrecorder.calllist.IncomingCallListFragment;
import com.bradador.call_autocallrecorder.calllist.OutgoingCallListFragment;

public class CallTabsAdapter extends FragmentPagerAdapter {
    private String[] titles;
    Context context;

    public CallTabsAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        titles = new String[4];
        titles[0] = context.getString(R.string.pager_title_all);
        titles[1] = context.getString(R.string.pager_title_out);
        titles[2] = context.getString(R.string.pager_title_in);
        titles[3] = context.getString(R.string.pager_title_important);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    /**
     * A new fragment is built for each index requested; any index outside 0 to 3 falls back to the
     * all-calls fragment.
     */
    @Override
    public Fragment getItem(int index) {
        switch (index) {
            case 0: {
                return new CallListFragment();
            }
            case 1: {
                return new OutgoingCallListFragment();
            }
            case 2: {
                return new IncomingCallListFragment();
            }
            case 3: {
                return new ImportantCallListFragment();
            }
        }
        return new CallListFragment(); //default
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}

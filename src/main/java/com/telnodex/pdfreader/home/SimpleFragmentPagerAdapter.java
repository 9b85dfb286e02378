/*
 * Supplies the four tabs of a view pager: positions 0 to 3 map to the recent, local, collection
 * and Dropbox fragments and to their string-resource titles, with null for any other position. A
 * sort type stored through setSortType is pushed into the local fragment each time the pager asks
 * for item positions, as it does after the adapter is notified of a data change.
 */
package com.telnodex.pdfreader.home;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.telnodex.pdfreader.R;

/**
 * Provides the appropriate {@link Fragment} for a view pager.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    /**
     * Defaults to 0 until setSortType is called.
     */
    private int sortType;

    public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;

    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    // This determines the fragment for each tab
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if (position == 0) {
            fragment = new RecentFragment();
        } else if (position == 1) {
            fragment = new LocalFragment();
        } else if (position == 2) {
            fragment = new CollectionFragment();
        } else if (position == 3) {
            fragment = new DropboxFragment();
        }

        return fragment;
    }


    // This determines the title for each tab
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.recent);
            case 1:
                return mContext.getString(R.string.local);
            case 2:
                return mContext.getString(R.string.collection);
            case 3:
                return mContext.getString(R.string.dropbox);
            default:
                return null;
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        boolean isLocalFrag = object instanceof LocalFragment;
        Log.i("LocalFragment", "getItemPosition: " + isLocalFrag);
        if (isLocalFrag) {
            Log.i("LocalFragment", "getItemPosition: " + sortType);
            ((LocalFragment) object).refesh(sortType);

        }
        // The base class reports the position as unchanged, so existing fragments are kept and the
        // local one is refreshed in place rather than recreated.
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        // Must match the positions handled in getItem and getPageTitle, which both cover 0 to 3.
        return 4;
    }
}

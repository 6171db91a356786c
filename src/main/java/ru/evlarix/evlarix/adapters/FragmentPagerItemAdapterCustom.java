/*
 * A pager adapter for SmartTabLayout fragment pages that makes every page count as changed.
 */
package ru.evlarix.evlarix.adapters;

import android.support.v4.app.FragmentManager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class FragmentPagerItemAdapterCustom extends FragmentPagerItemAdapter {

    public FragmentPagerItemAdapterCustom(FragmentManager fm, FragmentPagerItems pages) {
        super(fm, pages);
    }

    /**
     * POSITION_NONE tells ViewPager that each existing page is gone, so notifyDataSetChanged
     * rebuilds all pages.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}

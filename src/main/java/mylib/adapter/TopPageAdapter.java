/*
 * Supplies the seven pages of the top screen's pager: getItem builds a fresh fragment for each
 * position from 0 to 6, getPageTitle gives the matching tab label, and getCount fixes the number
 * of pages at 7. The two switches and the count must stay aligned, so adding a page means a new
 * case in both switches and a larger count.
 */
package mylib.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import fragment.TopDummyFragment1;
import fragment.TopNewsFragment;
import fragment.TopNoaFragment;
import fragment.TopUlizaFragment;
import fragment.TopWeatherWebFragment;
import fragment.TopWebFragment;
import fragment.TopYouTubeFragment;

public class TopPageAdapter  extends FragmentPagerAdapter
{
    public TopPageAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                return new TopNewsFragment();
            case 1:
                return new TopWeatherWebFragment();
            case 2:
                return new TopUlizaFragment();
            case 3:
                return new TopYouTubeFragment();
            case 4:
                return new TopNoaFragment();
            case 5:
                // Positions 5 and 6 share one fragment class and differ only in the argument, 1 or
                // 2, passed to newInstance.
                return TopWebFragment.newInstance(1);
            case 6:
                return TopWebFragment.newInstance(2);
            // Reached only for positions outside 0 to 6, which the pager does not request while
            // getCount returns 7.
            default:
                return new TopDummyFragment1();
        }
    }

    @Override //タイトル変更
    public CharSequence getPageTitle(int position) {
        switch (position)
        {
            case 0:
                // Each label is padded with full-width spaces, which widens its tab.
                return "　　　NEWS　　　";
            case 1:
                return "　　　天気　　　";
            case 2:
                return "　　　配信　　　";
            case 3:
                return "　　　特集　　　";
            case 4:
                return "　　　番組　　　";
            case 5:
                return "　　イベント　　";
            case 6:
                return "　　ryupot　　";
            default:
                return "";
        }
    }

    @Override
    public int getCount()
    {
        // 表示するviewの個数
        return 7;
    }
}

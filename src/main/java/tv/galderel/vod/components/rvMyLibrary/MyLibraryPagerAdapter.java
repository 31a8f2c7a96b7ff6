/*
 * Supplies the two My Library pages to a ViewPager: position 0 is the playlists fragment and
 * position 1 the favourites fragment. Each fragment is created fresh through newInstance when the
 * pager asks for it. Any other position would get null, which getCount of 2 keeps the pager from
 * requesting.
 */
package tv.galderel.vod.components.rvMyLibrary;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import tv.galderel.vod.fragments.menu.myAccount.myLibrary.MyFavoritesFr;
import tv.galderel.vod.fragments.menu.myAccount.myLibrary.MyPlaylistsFr;

public class MyLibraryPagerAdapter extends FragmentStatePagerAdapter {

    public MyLibraryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fr = null;

        if (position == 0) {
            fr = MyPlaylistsFr.newInstance();
        } else if (position == 1) {
            fr = MyFavoritesFr.newInstance();
        }

        return fr;
    }

    @Override
    public int getCount() {
        return 2;
    }
}

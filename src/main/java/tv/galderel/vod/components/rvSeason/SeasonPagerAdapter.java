/*
 * Feeds a ViewPager with one episodes tab per season. Each page fragment is built on demand from
 * the season's child assets. Pages that go off screen may be destroyed and rebuilt through
 * getItem.
 */
package tv.galderel.vod.components.rvSeason;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.asset.SeasonEpisodesTabFr;

/**
 * One page per season; page i lists the episodes (childs) of season i.
 */
public class SeasonPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Asset> seasons;

    public SeasonPagerAdapter(FragmentManager fm, ArrayList<Asset> seasons) {
        super(fm);
        this.seasons = seasons;
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is made on each call, given the season's childs list as it stands.
        return SeasonEpisodesTabFr.newInstance(seasons.get(position).childs);
    }

    @Override
    public int getCount() {
        return seasons.size();
    }
}

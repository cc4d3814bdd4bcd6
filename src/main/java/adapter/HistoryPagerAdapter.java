/*
 * Feeds a fixed list of fragments to a ViewPager2 in the history activity, one page per fragment
 * in list order.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.dorridor.gysdk.ui.activity.GYHistoryActivity;

import java.util.ArrayList;

public final class HistoryPagerAdapter extends FragmentStateAdapter {
    public final ArrayList<Fragment> items;

    public HistoryPagerAdapter(GYHistoryActivity fragmentActivity, ArrayList<Fragment> fragments) {
        super(fragmentActivity);
        // Copies the given fragments, so later changes to the caller's list do not change the
        // pages.
        this.items = new ArrayList<>();
        this.items.addAll(fragments);
    }

    @Override
    public final Fragment createFragment(int position) {
        return this.items.get(position);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }
}

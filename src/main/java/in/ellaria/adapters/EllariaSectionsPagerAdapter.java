/*
 * Supplies the four pages of a ViewPager, mapping positions 0 to 3 to the main feed, online users,
 * own feed and friends list fragments. Each fragment is held in a field: getItem hands out the
 * held instance, and instantiateItem replaces the field with whatever fragment the pager actually
 * attaches, so later getItem calls return that same object. getItemPosition returns POSITION_NONE,
 * so on notifyDataSetChanged the pager removes and re-instantiates every page instead of keeping
 * it in place. Page titles are literal strings except position 2, which comes from a string
 * resource.
 */
package in.ellaria.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.ellariaActivity.fragments.MainFeedFragment;
import in.ellaria.activitys.ellariaActivity.fragments.OnlineUsersFragment;
import in.ellaria.fragments.FriendsListFragment;
import in.ellaria.fragments.MyFeedFragment;

public class EllariaSectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Created together with the adapter, so getItem can return a fragment for every page without
     * building one first.
     */
    private MainFeedFragment mainFeedFragment = new MainFeedFragment();
    private OnlineUsersFragment onlineUsersFragment = new OnlineUsersFragment();
    private MyFeedFragment myFeedFragment = new MyFeedFragment();
    private FriendsListFragment friendsListFragment = new FriendsListFragment();

    public EllariaSectionsPagerAdapter(FragmentManager fm, final EllariaActivity ellaria) {

        super(fm);

    }

    @Override
    public Fragment getItem(int position) {

        // getItem is called to instantiate the fragment for the given page.
        Fragment fragment = null;

        // The position picks which held fragment is returned; any position outside 0 to 3 leaves
        // fragment as null.
        switch (position) {

            case 0:
                if (mainFeedFragment == null) {
                    mainFeedFragment = new MainFeedFragment();
                }
                fragment = mainFeedFragment;
                break;

            case 1:
                if (onlineUsersFragment == null) {
                    onlineUsersFragment = new OnlineUsersFragment();
                }
                fragment = onlineUsersFragment;
                break;

            case 2:
                if (myFeedFragment == null) {
                    myFeedFragment = new MyFeedFragment();
                }
                fragment = myFeedFragment;
                break;

            case 3:
                if (friendsListFragment == null) {
                    friendsListFragment = new FriendsListFragment();
                }
                fragment = friendsListFragment;
                break;

        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After the activity is recreated the pager reattaches the fragments the FragmentManager
        // kept; getItem must hand out those, not the unattached ones made above.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The class of the attached fragment picks which field it replaces; a fragment of none of
        // these four types changes no field.
        if (fragment instanceof MainFeedFragment) mainFeedFragment = (MainFeedFragment) fragment;
        if (fragment instanceof OnlineUsersFragment) onlineUsersFragment = (OnlineUsersFragment) fragment;
        if (fragment instanceof MyFeedFragment) myFeedFragment = (MyFeedFragment) fragment;
        if (fragment instanceof FriendsListFragment) friendsListFragment = (FriendsListFragment) fragment;
        return fragment;
    }

    @Override
    public int getCount() {

        // Only positions 0 to 3 exist; getItem returns null for any other position.
        return 4;

    }

    @Override
    public int getItemPosition(Object object) {

        // Treating every page as changed makes the pager destroy and re-create all pages on each
        // data change, which also sends them back through instantiateItem.
        return POSITION_NONE;

    }

    @Override
    public Parcelable saveState() {

        // The adapter keeps no pager state of its own, so after recreation the pages come back
        // from the FragmentManager through instantiateItem.
        return null;

    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Stays null for any position outside 0 to 3.
        String title = null;

        switch (position) {

            case 0:
                title = "Feed";
                break;

            case 1:
                title = "Online";
                break;

            case 2:
                // Read through the application context, so a title can be built without an
                // activity.
                title = EllariaApplication.getAppContext().getString(R.string.me);
                break;

            case 3:
                title = "Friends";
                break;

        }
        return title;

    }

}

/*
 * Shows a single-page pager holding a two-column staggered grid of users. In followers mode it
 * loads that grid with the subscribers of the user id passed in the intent. onCreate reads the
 * intent extras before building the pager, and the nested fragment reads the activity's
 * followersMode and user id later, in onActivityCreated, so those fields must already be set by
 * then. Public methods let other code show a profile dialog, open a chat room routed through
 * MainActivity, or toggle the progress spinner. A user id of -1 doubles as a flag that picks the
 * slide-up entry and slide-down exit animations.
 */
package in.ellaria.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.adapters.ExploreUsersRVAdapter;
import in.ellaria.adapters.TabsPagerAdapter;
import in.ellaria.fragments.ProfileDialogFragment;
import in.ellaria.network.asyncTaskRequests.AsyncGetSubscribers;
import in.ellaria.utils.AsyncTask;

import java.util.ArrayList;

/**
 * The Explore Activity, showing users or the followers of a user.
 */
public class ExploreActivity extends BaseActivity {

    /**
     * Profile dialog currently shown; kept so openProfile can dismiss it before showing the next
     * one.
     */
    private ProfileDialogFragment profileDialogFragment;
    private EditText searchEditext;
    private ViewPager mViewPager;
    private CircularProgressView progressBar;
    private ImageView searchButton;
    private Toolbar mToolbar;
    /**
     * User id from the "userID" extra, or -1 when absent; -1 also selects the slide-up and
     * slide-down transitions.
     */
    private long myUserID;
    /**
     * True when the "show_subscribers" extra is set; the nested fragment reads this field directly
     * to decide whether to fetch subscribers.
     */
    private boolean followersMode;
    /**
     * Count from the "followersCount" extra, -1 when unknown; in followers mode a known count also
     * hides the search button.
     */
    private int followersCount;
    /**
     * Ids from the "users" string-list extra; stays null when that extra is missing.
     */
    private ArrayList<String> myUserList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before reading extras so that a missing intent still leaves the -1 default.
        myUserID = -1;
        if (getIntent() != null) {
            followersMode = getIntent().getBooleanExtra("show_subscribers", false);
            myUserID = getIntent().getLongExtra("userID", -1);
            followersCount = getIntent().getIntExtra("followersCount", -1);
        }
        // With no user id the screen enters with slide-up and fade-out; onBackPressed mirrors this
        // with slide-down. For example, an intent without "userID" gives -1 and takes this path.
        if (myUserID == -1)
            overridePendingTransition(R.anim.slide_up, R.anim.abc_fade_out);

        setContentView(R.layout.activity_explore);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_explore_activity);
        this.setSupportActionBar(mToolbar);

        // getSupportActionBar() can return null; the catch keeps setup going if the title cannot
        // be hidden.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
        // Removes the toolbar's content insets so the custom back view sits at the edge.
        mToolbar.setContentInsetsAbsolute(0, 0);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.pager);
        progressBar = (CircularProgressView) findViewById(R.id.progress_view);
        searchEditext = (EditText) findViewById(R.id.toolbar_search_textfield);
        searchEditext.setTypeface(ApplicationProperties.fontRobotoLight);
        searchButton = (ImageView) findViewById(R.id.toolbar_search);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // One page: the users grid.
        TabsPagerAdapter pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        // newInstance stores section number 0 in the fragment's arguments.
        pagerAdapter.addFragment(ExploreUsersFragment.newInstance(0), "");
        mViewPager.setAdapter(pagerAdapter);

        // The list is copied only when the extra exists, so otherwise myUserList stays null and
        // isUserExits returns false.
        if (getIntent() != null && getIntent().getStringArrayListExtra("users") != null) {
            myUserList = getIntent().getExtras().getStringArrayList("users");
        }

        // Followers mode hides the text field in every case, but hides the search button only when
        // a count was passed. For example, followersCount 12 hides both, while -1 keeps the
        // button.
        if (followersMode) {
            if (followersCount != -1)
                searchButton.setVisibility(View.GONE);
            searchEditext.setVisibility(View.GONE);
        }
    }

    /**
     * Get the list of users passed in with the intent.
     */
    public ArrayList<String> getMyUserList() {
        return myUserList;
    }

    /**
     * Check if a user is in the list passed in with the intent.
     */
    public boolean isUserExits(String userID) {
        return myUserList != null && myUserList.contains(userID);
    }

    public void showProgressBar() {
        // The null check covers calls made before onCreate has looked up the view.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The transition override comes after super so it applies to the closing animation; it
        // follows the same -1 rule as onCreate.
        super.onBackPressed();
        hideKeyboard();
        if (myUserID == -1)
            overridePendingTransition(R.anim.fast_fade_in, R.anim.slide_down);
    }

    /**
     * Open the chat room with a particular user.
     *
     * @param userId
     * @param userName
     */
    public void openChatRoom(long userId, String userName) {
        // Routes through MainActivity, whose non-zero "fromUserId" branch forwards these extras to
        // EllariaActivity. For example, userId 42 opens the chat with 42, and roomType arrives
        // there as -1 because it is not set here. This activity then finishes.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("openChatRoom", true);
        intent.putExtra("fromUserId", userId);
        intent.putExtra("myUsername", userName);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fast_fade_in, R.anim.slide_down);
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideKeyboard();
    }

    /**
     * Show another user's profile in a dialog.
     *
     * @param userID
     * @param userName
     */
    public void openProfile(long userID, String userName) {
        // Keeps one profile dialog at a time. The previous one is dismissed with state loss
        // allowed, which avoids an IllegalStateException if state was already saved.
        if (profileDialogFragment != null)
            profileDialogFragment.dismissAllowingStateLoss();

        FragmentManager fm = getSupportFragmentManager();
        profileDialogFragment = new ProfileDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("userID", userID);
        bundle.putString("userName", userName);
        // ProfileDialogFragment receives the id and name through its arguments bundle under
        // "userID" and "userName".
        profileDialogFragment.setArguments(bundle);

        profileDialogFragment.show(fm, "");
    }

    /**
     * Hides the soft keyboard only if some view has focus, using that view's window token; it is
     * called from both onBackPressed and onStop.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Check if screen was opened to show list of followers of a user or not
     *
     * @return boolean
     */
    public boolean isFollowersMode() {
        return followersMode;
    }

    /**
     * Fragment listing users in a staggered grid.
     */
    public static class ExploreUsersFragment extends Fragment {
        /**
         * The fragment argument representing the section number for this
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Host activity, cast in onCreate, so this fragment only works inside ExploreActivity.
         */
        private ExploreActivity mActivity;
        private int currentSection;
        private ExploreUsersRVAdapter usersAdapter;
        private RecyclerView rv;
        /**
         * Subscriber request started only in followers mode; it is cancelled and cleared in
         * onDestroyView.
         */
        private AsyncGetSubscribers asyncGetSubscribers;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static ExploreUsersFragment newInstance(int sectionNumber) {
            // The section number goes into the arguments bundle, which the framework restores when
            // it recreates the fragment; onActivityCreated reads it back with a default of 0.
            ExploreUsersFragment fragment = new ExploreUsersFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mActivity = (ExploreActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_explore, container, false);
            rv = (RecyclerView) rootView.findViewById(R.id.rv);
            rv.setHasFixedSize(true);
            // Two columns, with items stacked vertically.
            StaggeredGridLayoutManager gaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            rv.setLayoutManager(gaggeredGridLayoutManager);
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            currentSection = getArguments().getInt(ARG_SECTION_NUMBER, 0);

            // Screen width is measured from the default display and handed to the adapter together
            // with the RecyclerView.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            usersAdapter = new ExploreUsersRVAdapter(mActivity, displayMetrics.widthPixels, rv, false);
            rv.setAdapter(usersAdapter);
            // Only followers mode starts a fetch, using the user id from the intent; otherwise
            // nothing is requested here.
            if(mActivity.followersMode) {
                asyncGetSubscribers = new AsyncGetSubscribers(getActivity(), usersAdapter, mActivity.getMyUserID());
                asyncGetSubscribers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onDestroyView() {
            // Cancels the request with interrupt allowed before the view goes away, and clears the
            // field so the check stays false until a new task starts.
            if (asyncGetSubscribers != null) {
                asyncGetSubscribers.cancel(true);
                asyncGetSubscribers = null;
            }
            super.onDestroyView();
        }
    }

    public long getMyUserID() {
        return myUserID;
    }
}

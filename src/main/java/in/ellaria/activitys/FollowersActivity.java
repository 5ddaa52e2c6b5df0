/*
 * Shows the followers of a user in a two-column staggered grid filled by a subscribers request.
 * onCreate reads the intent extras first, then setupViews builds the toolbar and grid; only after
 * that is the adapter created and, in followers mode, the request started with the intent's user
 * id. The request is cancelled in onDestroy. Unlike ExploreActivity, openProfile starts
 * ProfileActivity instead of showing a dialog.
 */
package in.ellaria.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.adapters.ExploreUsersRVAdapter;
import in.ellaria.network.asyncTaskRequests.AsyncGetSubscribers;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

/**
 * The Followers Activity.
 */
public class FollowersActivity extends BaseActivity {
    /**
     * -1 when the "userID" extra is missing.
     */
    private long myUserID;
    private boolean followersMode;
    /**
     * -1 when unknown; setupViews uses it to choose the subtitle text.
     */
    private int followersCount;
    private ArrayList<String> myUserList;
    private ExploreUsersRVAdapter usersAdapter;
    private RecyclerView rv;
    private AsyncGetSubscribers asyncGetSubscribers;
    private TextView toolbarSubtitle;
    private CircularProgressView progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default kept when there is no intent.
        myUserID = -1;
        if (getIntent() != null) {
            followersMode = getIntent().getBooleanExtra("show_subscribers", false);
            myUserID = getIntent().getLongExtra("userID", -1);
            followersCount = getIntent().getIntExtra("followersCount", -1);
        }
        setContentView(R.layout.activity_follower);

        // Must run before the adapter is built, because it assigns rv, and after the extras are
        // read, because the subtitle depends on followersCount.
        setupViews();

        Utils.Log("follow", followersMode + " " + followersCount);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        usersAdapter = new ExploreUsersRVAdapter(this, displayMetrics.widthPixels, rv, false);
        rv.setAdapter(usersAdapter);

        // Without the "show_subscribers" extra no request starts.
        if (followersMode) {
            asyncGetSubscribers = new AsyncGetSubscribers(this, usersAdapter, getMyUserID());
            asyncGetSubscribers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the running request with interrupt allowed and clears the field before the
        // activity is torn down.
        if (asyncGetSubscribers != null) {
            asyncGetSubscribers.cancel(true);
            asyncGetSubscribers = null;
        }
        super.onDestroy();
    }

    /**
     * Initialize views.
     */
    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarSubtitle = (TextView) findViewById(R.id.toolbar_subtitle);
        toolbarSubtitle.setTypeface(ApplicationProperties.fontRobotoMedium);
        // The catch keeps the screen building if the action bar cannot be set up.
        try {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);

                // The subtitle is set only when an action bar exists. For example, followersCount
                // 12 gives "12 Followers", and -1 gives "Followers".
                if (followersCount != -1)
                    toolbarSubtitle.setText(followersCount + " Followers");
                else
                    toolbarSubtitle.setText("Followers");
            }
        } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
        }

        progressBar = (CircularProgressView) findViewById(R.id.progress_view);
        rv = (RecyclerView) findViewById(R.id.rv);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(layoutManager);
    }

    /**
     * Get the list of users held by this activity.
     */
    public ArrayList<String> getMyUserList() {
        return myUserList;
    }

    /**
     * Check if a user is in the list held by this activity.
     */
    public boolean isUserExits(String userID) {
        // Returns false when no list is held.
        return myUserList != null && myUserList.contains(userID);
    }

    /**
     * Get the user ID passed in with the intent.
     */
    public long getMyUserID() {
        return myUserID;
    }

    /**
     * Check if screen was opened to show a list of followers of a user.
     *
     * @return boolean
     */
    public boolean isFollowersMode() {
        return followersMode;
    }

    /**
     * Open the ProfileActivity to view the profile of another user.
     *
     * @param userID
     * @param userName
     */
    public void openProfile(long userID, String userName) {
        // Opens a separate ProfileActivity with the id and name as extras, rather than a dialog.
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("userID", userID);
        intent.putExtra("userName", userName);
        startActivity(intent);
    }

    public void showProgressBar() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (up) acts as back; the event still falls through to super's result.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}

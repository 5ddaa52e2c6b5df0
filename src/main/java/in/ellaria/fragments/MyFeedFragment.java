/*
 * Shows a feed of UserThread entries in a vertical list with pull-to-refresh. Each load runs
 * DB_LoadMyFeed on the AsyncTask thread pool and reports back through usersThreadsLoaded. That
 * hands the list to onDataUpdated, which updates the adapter and hides the spinner and refresh
 * indicator. Loads start on every resume, on each swipe and on a new-messages broadcast. Only the
 * swipe sets the adapter's force-refresh flag to true. The receiver, registered from onResume to
 * onPause, also dismisses all messages and removes deleted users.
 */
package in.ellaria.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.adapters.MyFeedFragmentAdapter;
import in.ellaria.customviews.LinearLayoutManagerExtend;
import in.ellaria.database.DB_LoadMyFeed;
import in.ellaria.database.LoadUserThreadsCallback;
import in.ellaria.model.UserThread;

import java.util.ArrayList;

public class MyFeedFragment extends Fragment implements LoadUserThreadsCallback {


    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private MyFeedFragmentAdapter myFeedFragmentAdapter;
    private CircularProgressView mProgressBar;

    private BroadcastReceiver receiver;

    private EllariaActivity mActivity;

    long lastShowedMessageId = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (EllariaActivity) getActivity();

    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main_feed_fragment,
                container, false);


        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.rv);
        mProgressBar = (CircularProgressView)rootView.findViewById(R.id.progress_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);

        // Add refresh color
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);

        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManagerExtend llm = new LinearLayoutManagerExtend(getActivity());
        mRecyclerView.setLayoutManager(llm);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


        // The screen width comes from the host activity's getScreenWidthPx, using the same cast as
        // onCreate.
        int screenWidth = ((EllariaActivity)getActivity()).getScreenWidthPx();
        myFeedFragmentAdapter = new MyFeedFragmentAdapter(mActivity, screenWidth, mRecyclerView);
        // RecyclerView.Adapter.setHasStableIds throws IllegalStateException once the adapter has
        // observers, so it must run before setAdapter.
        myFeedFragmentAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(myFeedFragmentAdapter);
        myFeedFragmentAdapter.notifyDataSetChanged();
        // The spinner stays visible until the first load result reaches onDataUpdated.
        mProgressBar.setVisibility(View.VISIBLE);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Extract data included in the Intent
                if(intent.getAction().equals("in.ellaria.NEW_MESSAGES_ARRIVED")) {
                    // A RuntimeException from starting the load is printed rather than crashing
                    // the receiver.
                    try {
                        loadFeed(false);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                if(intent.getAction().equals("in.ellaria.DISMISS_ALL_MESSAGES")) {
                    dismissAllMessages();
                }
                if(intent.getAction().equals("in.ellaria.USER_DELETED")) {
                    // A missing extra yields -1, so only positive IDs reach onUserDeleted, and 0
                    // or absent IDs are ignored.
                    long userID = intent.getLongExtra("userID", -1);
                    if(userID > 0) {
                        onUserDeleted(userID);
                    }
                }

            }
        };

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe forces the messages-info refresh, and onDataUpdated clears the indicator
                // when the result arrives.
                loadFeed(true);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("in.ellaria.NEW_MESSAGES_ARRIVED");
        filter.addAction("in.ellaria.USER_DELETED");
        filter.addAction("in.ellaria.DISMISS_ALL_MESSAGES");
        // Only senders holding ApplicationProperties.BROADCAST_PERMISSION can deliver these
        // actions.
        getActivity().registerReceiver(receiver, filter, ApplicationProperties.BROADCAST_PERMISSION, null);

        // Reloads on every resume so data changed while paused shows up.
        loadFeed(false);

    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException, a RuntimeException, when the
        // receiver is not registered; it is printed and ignored.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }



    public void onUserDeleted(long userID){
        if (myFeedFragmentAdapter != null) {
            myFeedFragmentAdapter.removeUserFromList(userID);
        }
    }

    public void dismissAllMessages(){
        if (myFeedFragmentAdapter != null) {
            myFeedFragmentAdapter.dismissAllMessages();
        }
    }

    /**
     * The flag is set on the adapter before the task starts, so the next updateDataSource sees it.
     * If the adapter does not exist yet, the flag is skipped but the load still runs. Earlier
     * tasks are not cancelled, so each one that completes calls back and updates the list.
     */
    public void loadFeed(boolean forceUpdatingMessagesInfo){
        if (myFeedFragmentAdapter != null) {
            myFeedFragmentAdapter.setForceRefreshMessagesInfo(forceUpdatingMessagesInfo);
        }
        DB_LoadMyFeed db_loadMyFeed = new DB_LoadMyFeed(getActivity(), this);
        db_loadMyFeed.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void usersThreadsLoaded(boolean finished, ArrayList<UserThread> userList) {
       onDataUpdated(userList);
    }

    /**
     * Each check lets this run even if views or the adapter are missing. Any result, including one
     * from a swipe, ends both the initial spinner and the refresh animation.
     */
    public void onDataUpdated(ArrayList<UserThread> userList){
        if (myFeedFragmentAdapter != null) {
            myFeedFragmentAdapter.updateDataSource(userList);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }



   }

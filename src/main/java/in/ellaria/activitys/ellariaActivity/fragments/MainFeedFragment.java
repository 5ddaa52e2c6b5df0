/*
 * Shows the main feed of user threads in a RecyclerView and reloads it from the database on
 * resume, on pull-to-refresh, on load-more and on certain broadcasts. loadFeed works out a row
 * limit from the adapter's current list and starts DB_LoadUserThreads on a serial database
 * executor; the rows come back through usersThreadsLoaded, which passes them to the adapter and
 * then decides whether to show the empty-feed tip. The adapter is built in onActivityCreated,
 * after onCreateView has found the views it needs, and the receiver made there is registered only
 * between onResume and onPause. The adapter's isLoading, showNewPosts and userList are read and
 * written from both sides.
 */
package in.ellaria.activitys.ellariaActivity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.profile.OnLoadMoreListener;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.ellariaActivity.feedAdapter.FeedFragmentAdapter;
import in.ellaria.customviews.LinearLayoutManagerExtend;
import in.ellaria.database.DB_LoadUserThreads;
import in.ellaria.database.LoadUserThreadsCallback;
import in.ellaria.model.UserThread;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

public class MainFeedFragment extends Fragment implements LoadUserThreadsCallback {
    private final String TAG = "MainFeedFragment";
    public View rootView;
    public TextView tvTip;
    public Button btnAction;
    public FeedFragmentAdapter feedFragmentAdapter;
    /**
     * Records whether the receiver made the new-posts button visible; the branches that hide the
     * button run only while this is false.
     */
    public boolean isUpVisible = false;
    /**
     * The row limit passed to the database load. Each loadFeed call recomputes it when an adapter
     * exists; otherwise the previous value is reused.
     */
    public int loadMoreLimit = 0;
    private RecyclerView recyclerView;
    private TextView btnGoUp;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BroadcastReceiver receiver;
    private EllariaActivity ellariaActivity;
    /**
     * The number of extra rows requested per load-more; for example, 20 rows plus 5 gives a limit
     * of 25.
     */
    final private int LOAD_MORE_COUNT = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ellariaActivity = (EllariaActivity) getActivity();
        // The fragment object survives activity recreation, so fields such as loadMoreLimit
        // persist, while the views are still rebuilt in onCreateView each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_feed_fragment, container, false);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.rv);
        btnGoUp = (TextView) rootView.findViewById(R.id.btn_go_up);
        btnGoUp.setTypeface(ApplicationProperties.fontRobotoLight);
        btnGoUp.setVisibility(View.GONE);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManagerExtend llm = new LinearLayoutManagerExtend(getActivity());
        recyclerView.setLayoutManager(llm);
        tvTip = ((TextView) rootView.findViewById(R.id.tv_tip));
        tvTip.setTypeface(ApplicationProperties.fontRobotoLight);
        btnAction = ((Button) rootView.findViewById(R.id.btn_action));
        btnAction.setTypeface(ApplicationProperties.fontRobotoMedium);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // a retained instance outlives its activity: take the one it is attached to now
        ellariaActivity = (EllariaActivity) getActivity();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = ((EllariaActivity)getActivity()).getScreenWidthPx();
        feedFragmentAdapter = new FeedFragmentAdapter(ellariaActivity, screenWidth, recyclerView , this);
        // RecyclerView only accepts this before the adapter has observers, which is why it comes
        // before setAdapter; the adapter's item ids must stay stable.
        feedFragmentAdapter.setHasStableIds(true);
        recyclerView.setAdapter(feedFragmentAdapter);
        // Load-more appends a null placeholder row, then after one second removes it and asks for
        // more rows.
        feedFragmentAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Utils.Log(TAG, "threadload Load More");
                // Add null , so the adapter will check view_type and show progress bar at bottom
                feedFragmentAdapter.userList.add(null);
                feedFragmentAdapter.notifyItemInserted(feedFragmentAdapter.userList.size() - 1);
                feedFragmentAdapter.setFirstLoad(false);
                // The Handler posts to the looper of the creating thread, here the main thread, so
                // the list is changed on the UI thread after the one-second delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.Log(TAG, "threadload Load More Handler");
                        // Guards against an empty list, where remove(size - 1) would be index -1,
                        // for example if the list was cleared during the delay.
                        if(feedFragmentAdapter.userList.size() != 0) {
                        // remove progress item
                        feedFragmentAdapter.userList.remove(feedFragmentAdapter.userList.size() - 1);
                        // After removal the size equals the placeholder's old index: a list of 21
                        // with the placeholder at 20 shrinks to 20, and position 20 is reported
                        // removed.
                        feedFragmentAdapter.notifyItemRemoved(feedFragmentAdapter.userList.size());
                        Utils.Log(TAG, "threadload before load more" + feedFragmentAdapter.userList.size());
                        // load more data
                        loadFeed(false, feedFragmentAdapter.isLoading);
                        }
                    }
                }, 1000);
            }
        });
        feedFragmentAdapter.notifyDataSetChanged();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // New-message broadcasts are ignored while the adapter is loading; the
                // privateExist extra then picks one of three outcomes.
                if (intent.getAction().equals("in.ellaria.NEW_MESSAGES_ARRIVED") && !feedFragmentAdapter.isLoading) {
                    // check private thread
                    if (intent.hasExtra("privateExist")) {
                        // When privateExist is false and new posts are to be shown, the go-up
                        // button bounces in and is made visible.
                        if (!intent.getBooleanExtra("privateExist", true) && feedFragmentAdapter.showNewPosts) {
                            YoYo.with(Techniques.BounceInDown).duration(1000).playOn(getBtnGoUp());
                            if (!isUpVisible) {
                                getBtnGoUp().setVisibility(View.VISIBLE);
                                isUpVisible = true;
                            }
                        }
                        else if (intent.getBooleanExtra("privateExist", false) && !feedFragmentAdapter.showNewPosts) {
                            if (!isUpVisible) {
                                getBtnGoUp().setVisibility(View.GONE);
                                isUpVisible = false;
                                feedFragmentAdapter.showNewPosts = false;
                            }
                            // A failure to start the load is printed and not allowed to leave
                            // onReceive.
                            try {
                                loadFeed(false, false);
                                Utils.Log(TAG, "newMsgA load feed");
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            if (!isUpVisible) {
                                getBtnGoUp().setVisibility(View.GONE);
                                isUpVisible = false;
                            }
                        }
                    } else {
                        if (!isUpVisible) {
                            getBtnGoUp().setVisibility(View.GONE);
                            isUpVisible = false;
                        }
                    }
                }

                // Each action is tested separately rather than with else-if; since an intent
                // carries one action, at most one block matches.
                if (intent.getAction().equals("in.ellaria.DISMISS_ALL_MESSAGES")) {
                    try {
                        dismissAllMessages();
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                if (intent.getAction().equals("in.ellaria.USER_DELETED")) {
                    // The default of -1 and the positive check make a missing or non-positive id
                    // do nothing.
                    long userID = intent.getLongExtra("userID", -1);
                    if (userID > 0) onUserDeleted(userID);
                }
            }
        };

        // Pull-to-refresh forces message info to reload; the spinner is stopped in onDataUpdated's
        // non-loading branch.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //refresh all
                loadFeed(true, false);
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
        filter.addAction("in.ellaria.HAND_SHAKE_FINISHED");
        // Only senders holding ApplicationProperties.BROADCAST_PERMISSION are delivered to this
        // receiver.
        getActivity().registerReceiver(receiver, filter, ApplicationProperties.BROADCAST_PERMISSION, null);
        // Every resume triggers a reload, so the feed is refreshed each time the screen returns.
        loadFeed(false, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // it is caught and printed.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void onUserDeleted(long userID) {
        if (feedFragmentAdapter != null) {
            feedFragmentAdapter.removeUserFromList(userID);
        }
    }

    public void dismissAllMessages() {
        if (feedFragmentAdapter != null) {
            feedFragmentAdapter.dismissAllMessages();
        }
    }

    /**
     * With no adapter yet, the limit keeps its last value and the database task still starts.
     */
    public void loadFeed(boolean forceUpdatingMessagesInfo, boolean loadMore) {
        if (feedFragmentAdapter != null) {
            feedFragmentAdapter.setForceRefreshMessagesInfo(forceUpdatingMessagesInfo);
            if(loadMore && feedFragmentAdapter.isLoading) {
                // For example, 20 rows during a load-more gives a limit of 25.
                loadMoreLimit = feedFragmentAdapter.userList.size() + LOAD_MORE_COUNT;
                Utils.Log(TAG, "threadload loadMoreLimit " + loadMoreLimit);
            } else {
                // A plain reload asks for as many rows as are shown now, for example 20.
                loadMoreLimit = feedFragmentAdapter.userList.size();
                Utils.Log(TAG, "threadload not loadMoreLimit " + loadMoreLimit);
            }
        }
        try {
            // The serial executor runs database loads one after another; a failed start, including
            // out of memory, is printed rather than thrown.
            new DB_LoadUserThreads(getActivity(), this, loadMore, loadMoreLimit, true).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
        } catch (RuntimeException | OutOfMemoryError e) { e.printStackTrace();  }
    }

    @Override
    public void usersThreadsLoaded(boolean finished, ArrayList<UserThread> userList) {
        onDataUpdated(userList);
        // The NullPointerException is caught when the adapter or its content pager adapter is
        // still null.
        try {
            feedFragmentAdapter.createContentPagerAdapter.notifyDataSetChanged();
        } catch (NullPointerException e) { e.printStackTrace(); }
    }

    public void onDataUpdated(ArrayList<UserThread> userList) {
        // After a load-more, the whole list is redrawn and setLoaded is called; otherwise only the
        // data source is updated and the refresh spinner stops.
        if (feedFragmentAdapter.isLoading) {
            feedFragmentAdapter.updateDataSource(userList);
            feedFragmentAdapter.notifyDataSetChanged();
            feedFragmentAdapter.setLoaded();
            Utils.Log(TAG, "threadload after load more" + feedFragmentAdapter.userList.size());

        } else {
            feedFragmentAdapter.updateDataSource(userList);
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        }
        Utils.Log(TAG, "newMsgA feed loaded");
        setupEmptyList();
    }

    public TextView getBtnGoUp() {
        return btnGoUp;
    }

    public void setupEmptyList () {
        try {
            // An item count of exactly 1 counts as empty here; any other count hides the tip and
            // the button.
            if (feedFragmentAdapter.getItemCount() == 1) {
                tvTip.setVisibility(View.VISIBLE);
                btnAction.setVisibility(View.VISIBLE);
                tvTip.bringToFront();
                btnAction.bringToFront();
                btnAction.setText(R.string.start_discovering);
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button switches the activity's pager to page 1.
                        ellariaActivity.viewPager.setCurrentItem(1);
                    }
                });
                tvTip.setText("Personalizing your feed...\nWhile waiting, discover people to follow and chat with.");
                Handler handler = new Handler();
                // This reload returns through onDataUpdated and back here, so while the count
                // stays at 1 another load is scheduled every 300 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ellariaActivity != null) {
                            try {
                                loadFeed(false, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 300);
            } else {
                tvTip.setVisibility(View.GONE);
                btnAction.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) { e.printStackTrace(); }
    }
}

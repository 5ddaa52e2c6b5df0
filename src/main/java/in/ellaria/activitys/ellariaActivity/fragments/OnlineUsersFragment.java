/*
 * Shows a swipe-to-refresh list of online users and keeps it current by polling. Each fetch builds
 * a UserProfileRequests with this fragment and asks it for the online users. updateList replaces
 * the contents of the shared userOnlineList in place, notifies OnlineAdapter and ends the refresh
 * spinner. Polling runs through a Handler every 10 seconds, but only while the fragment is
 * visible, isBusy is false and the cached tab copy equals 1. onResume arms the loop, while onStop
 * and each tick's own checks end it.
 */
package in.ellaria.activitys.ellariaActivity.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.activitys.ellariaActivity.onlineAdapter.OnlineAdapter;
import in.ellaria.model.UserOnline;
import in.ellaria.network.VolleySingelton;
import in.ellaria.network.volleyRequests.UserProfileRequests;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OnlineUsersFragment extends Fragment {


    public RecyclerView recyclerView;
    public OnlineAdapter onlineAdapter;
    public List<UserOnline> userOnlineList = new ArrayList<>();
    /**
     * Starts true so no poll tick fetches until a visible onResume clears it; onStop sets it back
     * to true.
     */
    public boolean isBusy = true;
    private Handler handler;
    /**
     * Copy of EllariaActivity.currentTab taken in setTab. The polling runnable fetches only while
     * this equals 1.
     */
    private int tab = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public OnlineUsersFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_online_users, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent);
        recyclerView.setLayoutManager(new LinearLayoutManager(EllariaApplication.getAppContext()));
        onlineAdapter = new OnlineAdapter(this);
        recyclerView.setAdapter(onlineAdapter);

        // Created here so onStop has a handler whose queue it can clear.
        handler = new Handler();
        // Initial fetch when the view is built, before any polling is armed.
        getOnlineUsers();

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here because mSwipeRefreshLayout is set in onCreateView; a pull runs the same
        // fetch as the poller.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getOnlineUsers();
            }
        });
    }

    @Override
    public void onStop() {
        Utils.Log("getUsersOnline", "stop");
        // Mark busy and refresh the tab copy first, so any tick that still fires skips fetching
        // and cancels pending requests instead.
        isBusy = true;
        setTab();

        try {
            // A null token removes every queued runnable and message, ending the polling loop.
            handler.removeCallbacksAndMessages(null);
            Utils.Log("getUsersOnline", "stop remove callback");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both branches fetch once; only a visible fragment also arms polling.
        if (!getUserVisibleHint()) {
            Utils.Log("getUsersOnline", "invisible resume");
            getOnlineUsers();
        } else {
            Utils.Log("getUsersOnline", "visible resume");
            getOnlineUsers();
            // tab and isBusy must be set before posting, since the runnable checks both when it
            // fires.
            setTab();
            isBusy = false;
            if (handler == null) {
                handler = new Handler();
            }
            // Clearing first keeps at most one tick queued even when onResume runs again, e.g.
            // through setUserVisibleHint.
            handler.removeCallbacksAndMessages(null);
            // First tick fires 10000 ms, that is 10 s, after the resume.
            handler.postDelayed(updatePublicMessage(), 10000);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // make sure that we are currently visible
        if (isVisibleToUser && this.isResumed()) {
            // Calls onResume directly so a page that is already resumed starts polling when it
            // becomes the visible one.
            Utils.Log("getUsersOnline", "setUserVisibleHint");
            FbEvents.eventWithoutParams("OPEN_ONLINE");
            onResume();
        }
    }

    /**
     * Builds a fresh tick each call; a tick that fetches while visible posts a new one 10 s later,
     * so the loop lasts until a check fails or the handler is cleared.
     */
    private Runnable updatePublicMessage() {
        Runnable updatePublicMessage = new Runnable() {
            @Override
            public void run() {
                if (tab == 1 && !isBusy) {
                    Utils.Log("getUsersOnline", "start");
                    getOnlineUsers();

                    // Invisible at tick time: the fetch just started is cancelled through its
                    // request tag and no new tick is posted.
                    if (!getUserVisibleHint()) {
                        Utils.Log("getUsersOnline", "invisible stop");
                        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("getOnlineUsersRequest");
                    } else {
                        handler.postDelayed(updatePublicMessage(), 10000);
                    }
                } else {
                    // Gate failed, because another tab is shown or the fragment is busy: cancel
                    // pending online-user requests and let the loop end.
                    Utils.Log("getUsersOnline", "stop");
                    VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("getOnlineUsersRequest");

                }
            }
        };
        return updatePublicMessage;
    }

    /**
     * Copies into the existing list instead of replacing it, since the adapter reads
     * fragment.userOnlineList directly. A null argument empties the list.
     */
    public void updateList(ArrayList<UserOnline> userOnlineListNew) {
        if (userOnlineListNew != null) {
            userOnlineList.clear();
            userOnlineList.addAll(userOnlineListNew);
            if (onlineAdapter != null) {
                onlineAdapter.notifyDataSetChanged();
            }
        } else {
            userOnlineList.clear();
            if (onlineAdapter != null) {
                onlineAdapter.notifyDataSetChanged();
            }
        }

        // Ends the pull-to-refresh spinner whether the new data was null or not.
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

    private void getOnlineUsers() {
        UserProfileRequests request = new UserProfileRequests(EllariaApplication.getAppContext(), this);
        request.getOnlineUsersRequest();
    }

    /**
     * Copies the activity's current tab; with no activity attached the previous value stays, e.g.
     * 0 from construction.
     */
    private void setTab() {
        try {
            if (getActivity() != null) {
                // The cast assumes the host activity is a EllariaActivity.
                tab = ((EllariaActivity) getActivity()).currentTab;
            }
            Utils.Log("EllariaActivity.currentTab", "" + tab);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

}

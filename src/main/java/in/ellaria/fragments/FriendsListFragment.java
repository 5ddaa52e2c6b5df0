/*
 * Shows the friends list as a four-column grid backed by FriendsListAdapter. The adapter is built
 * in onActivityCreated with the full screen width. Between onResume and onPause a broadcast
 * receiver listens for message, search and explore actions and forwards them to the adapter, and
 * each resume also re-runs the search. The adapter field stays null until onActivityCreated, so
 * the receiver, onResume and openExploreActivity all check it before use.
 */
package in.ellaria.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.adapters.FriendsListAdapter;
import in.ellaria.utils.Utils;

public class FriendsListFragment extends Fragment{


    private RecyclerView rv;

    private FriendsListAdapter friendsListAdapter;
    private GridLayoutManager layoutManager;
    private BroadcastReceiver receiver;
    private EllariaActivity mActivity;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity is not an EllariaActivity.
        mActivity = (EllariaActivity) getActivity();

    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_friendlist,
                container, false);

        rv = (RecyclerView)rootView.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        // The span count of 4 is also what getSpanSize returns for full-width rows.
        layoutManager = new GridLayoutManager(getActivity(), 4 );
        rv.setLayoutManager(layoutManager);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The display metrics above supply the width in pixels passed to the adapter.
        friendsListAdapter = new FriendsListAdapter(mActivity, displayMetrics.widthPixels, rv);
        rv.setAdapter(friendsListAdapter);
        // Positions the adapter marks as borders take the whole row, and every other item takes
        // one of the four columns. For example, a border at position 0 followed by five items
        // gives row one for the border, row two for items 1–4, and row three for item 5.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return friendsListAdapter.isBorder(position)? layoutManager.getSpanCount() : 1;
            }
        });
        friendsListAdapter.notifyDataSetChanged();

        // The receiver is only built here and registered in onResume, which runs later, so it
        // exists by the time it is registered. Each action is tested on its own, so an intent runs
        // only the branch matching its action. The boolean passed to performSearch is true for new
        // messages and false for database adds and status updates.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Extract data included in the Intent
                if(intent.getAction().equals("in.ellaria.MESSAGE_ADDED_TO_DB")) {
                    if(friendsListAdapter != null){
                        friendsListAdapter.performSearch(null, false);
                    }
                }
                if(intent.getAction().equals("in.ellaria.MESSAGE_STATUS_UPDATED")) {
                    if(friendsListAdapter != null){
                        friendsListAdapter.performSearch(null, false);
                    }
                }

                if(intent.getAction().equals("in.ellaria.NEW_MESSAGES_ARRIVED")) {
                    if(friendsListAdapter != null){
                        friendsListAdapter.performSearch(null, true);
                    }
                }

                if (intent.getAction().equals("in.ellaria.OPEN_EXPLORE_ACTIVITY")) {
                    openExploreActivity();
                }

                // A PERFORM_SEARCH intent without a keyWord extra is ignored.
                if (intent.getAction().equals("in.ellaria.PERFORM_SEARCH")) {
                    String keyWord = intent.getStringExtra("keyWord");
                    if(keyWord != null){
                        if(friendsListAdapter != null){
                            friendsListAdapter.performSearch(keyWord, false);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("in.ellaria.MESSAGE_ADDED_TO_DB");
        filter.addAction("in.ellaria.MESSAGE_STATUS_UPDATED");
        filter.addAction("in.ellaria.NEW_MESSAGES_ARRIVED");
        filter.addAction("in.ellaria.PERFORM_SEARCH");
        filter.addAction("in.ellaria.OPEN_EXPLORE_ACTIVITY");
        // Only senders holding ApplicationProperties.BROADCAST_PERMISSION can reach this receiver.
        getActivity().registerReceiver(receiver, filter, ApplicationProperties.BROADCAST_PERMISSION, null);

        // Re-runs the search with no keyword and the flag set to true each time the fragment
        // returns to the foreground, since broadcasts sent while paused were not received.
        if(friendsListAdapter != null){
            Utils.Log("SearchRequest", "onResume");
            friendsListAdapter.performSearch(null, true);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister
        try{
            // unregisterReceiver throws IllegalArgumentException, a RuntimeException, when the
            // receiver is not registered; that case is swallowed here.
            getActivity().unregisterReceiver(receiver);
        }catch(RuntimeException e){
        }
    }

    /**
     * Does nothing until the adapter exists.
     */
    public void openExploreActivity(){
        if(friendsListAdapter != null){
            friendsListAdapter.openExploreActivity();
        }
    }
   }

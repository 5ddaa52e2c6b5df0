/*
 * Shows people search results and refreshes them per keyword. Creating the view builds the
 * RecyclerView and adapter, runs an empty-keyword search and marks the fragment as retained.
 * setSearchText cancels the tagged pending request and asks SearchRequests for the keyword's
 * matches. newUsers then rewrites users, which the adapter reads directly, and hides the host's
 * progress bar. The list is not emptied when a search starts, so the old results stay on screen
 * until the reply arrives.
 */
package in.ellaria.activitys.search.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.profile.fragments.FollowersProfileFragment;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.activitys.search.peopleAdapter.PeopleSearchAdapter;
import in.ellaria.model.UserProfile;
import in.ellaria.network.VolleySingelton;
import in.ellaria.network.volleyRequests.SearchRequests;
import in.ellaria.search.SearchAdapter;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * People search tab. Unlike the other tabs, each response replaces the whole list.
 */
public class PeopleSearchFragment extends Fragment {


    public List<UserProfile> users;
    public RecyclerView recyclerView;
    private SearchAdapter searchAdapter;
    private PeopleSearchAdapter adapter;
    private RecyclerView rv;
    private SearchActivity mActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (SearchActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With setRetainInstance(true) the same fragment instance survives activity recreation and
        // onCreate is not run again, so the host is re-read here to avoid holding on to the
        // destroyed activity.
        mActivity = (SearchActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_people_search, container, false);
        setupView(v);
        setSearchText("");
        setRetainInstance(true);
        return v;
    }

    public void setupView(View v) {

        recyclerView = (RecyclerView) v.findViewById(R.id.rv);

        // Tells the RecyclerView that changes to its items don't change its own size, so it can
        // skip a full relayout when the list is redrawn.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(EllariaApplication.getAppContext()));

        users = new ArrayList<UserProfile>();

        adapter = new PeopleSearchAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);

    }

    public void setSearchText(String keyWord) {
        // Pending requests under the people-search tag are cancelled first, so only the latest
        // keyword's reply should reach newUsers.
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("searchPeopleRequest");
        SearchRequests request = new SearchRequests(this);
        request.searchPeopleRequest(keyWord);
        // Guarded because this can run while the fragment has no host activity.
        if (mActivity != null) {
            mActivity.showProgressBar(true);
        }
    }

    /**
     * A null response keeps the previous results and leaves the progress bar visible; an empty one
     * clears them.
     */
    public void newUsers(List<UserProfile> newUsers2) {

        Utils.Log("SearchRequest", "people new users");
        // Re-read in case the host was not available when it was first captured, so the progress
        // bar can still be hidden below.
        if (mActivity == null) {
            mActivity = (SearchActivity) getActivity();
        }
        if (newUsers2 != null) {

            Utils.Log("SearchRequest", "people new users " + newUsers2.toString());


            // Created here if a reply arrives before setupView has built the list.
            if (users == null) {
                users = new ArrayList<>();
            }
            if (!users.isEmpty()) {
                users.clear();
            }


            for (UserProfile n : newUsers2) {
                // Since the list was just emptied, this check only drops repeats within the batch:
                // IDs 3, 4, 3 give a list of 3 and 4.
                if (!FollowersProfileFragment.contains((ArrayList<UserProfile>) users, n.getUserID()))
                    users.add(n);
            }
            // Without an adapter the list is still updated but nothing is redrawn; the case is
            // only logged.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                adapter.setLoaded();

            } else {
                Utils.Log("SearchRequest", "people fragment: adapter null***********************");
            }

            Utils.Log("SearchRequest", "people fragment: " + users.size() + " " + users.toString());

            if (mActivity != null) {
                mActivity.showProgressBar(false);

            }
        }
    }



}

/*
 * Shows a list of search results through a ChannelAdapter and loads it once, when the view is
 * created. setupView builds the users list, the RecyclerView and its adapter. It then cancels
 * requests under its tag and issues an empty-keyword searchMatchRequest with this fragment handed
 * to SearchRequests, showing the host's progress bar. newUsers merges each received batch into
 * users and hides the bar. There is no keyword search here, so the list is only rebuilt when the
 * view is recreated.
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
import in.ellaria.activitys.search.channelAdapter.ChannelAdapter;
import in.ellaria.model.UserProfile;
import in.ellaria.network.VolleySingelton;
import in.ellaria.network.volleyRequests.SearchRequests;
import in.ellaria.search.SearchAdapter;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FeaturedSearchFragment extends Fragment {


    public List<UserProfile> users;
    public RecyclerView recyclerView;
    private SearchAdapter searchAdapter;
    private ChannelAdapter adapter;
    private RecyclerView rv;
    private SearchActivity mActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The cast ties this fragment to a SearchActivity host; setupView uses the field right
        // away to show the progress bar.
        mActivity = (SearchActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel_search, container, false);
        setupView(v);
        return v;
    }

    public void setupView(View v) {

        // Each new view gets a new, empty list, so results gathered for an earlier view are
        // dropped.
        users = new ArrayList<UserProfile>();
        recyclerView = (RecyclerView) v.findViewById(R.id.rv);

        recyclerView.setLayoutManager(new LinearLayoutManager(EllariaApplication.getAppContext()));
        adapter = new ChannelAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("searchChanelRequest");
        Utils.Log("SearchRequest", "chanel restart request ");
        SearchRequests requests = new SearchRequests(this);
        requests.searchMatchRequest("");
        mActivity.showProgressBar(true);
    }


    /**
     * Null input changes nothing, not even the progress bar; otherwise the batch is appended
     * without clearing, skipping IDs already present, including repeats within the batch, and the
     * adapter is told to redraw.
     */
    public void newUsers(List<UserProfile> users2) {
        if (users2 != null){
            for (UserProfile n : users2) {
                if (!FollowersProfileFragment.contains((ArrayList<UserProfile>) users, n.getUserID()))
                    users.add(n);
            }

            adapter.notifyDataSetChanged();
            adapter.setLoaded();

            Utils.Log("SearchRequest", "channel fragment: " + users.size() + " " + users.toString());
            if(mActivity!=null){
                mActivity.showProgressBar(false);
            }
        }

    }

}

/*
 * Shows chat-room search results in a vertical list and re-queries them by keyword. Creating the
 * view builds the list and adapter and at once runs an empty-keyword search. setSearchText cancels
 * the pending tagged request, empties the list and starts a new request with this fragment handed
 * to SearchRequests. newUsers folds each received batch into the same users list the adapter
 * reads. Each search turns the host SearchActivity's progress bar on, and each non-null batch
 * turns it off.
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
import in.ellaria.activitys.search.chatRoomAdapter.ChatRoomsSearchAdapter;
import in.ellaria.model.UserProfile;
import in.ellaria.network.VolleySingelton;
import in.ellaria.network.volleyRequests.SearchRequests;
import in.ellaria.search.SearchAdapter;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomSearchFragment extends Fragment {


    public List<UserProfile> users;
    public RecyclerView recyclerView;
    private SearchAdapter searchAdapter;
    private ChatRoomsSearchAdapter adapter;
    private RecyclerView rv;
    private SearchActivity mActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to SearchActivity here, so this fragment can only be attached to that
        // activity; setSearchText and newUsers use this field to toggle the progress bar.
        mActivity = (SearchActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat_room_search, container, false);
        setupView(v);
        return v;
    }

    public void setupView(View v) {

        // users is assigned before adapter, so a non-null users also means the adapter exists,
        // which setSearchText relies on when it clears the list; it is built as an ArrayList,
        // which the cast in newUsers expects.
        users = new ArrayList<UserProfile>();
        recyclerView = (RecyclerView) v.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(EllariaApplication.getAppContext()));
        adapter = new ChatRoomsSearchAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);
        setSearchText("");
    }

    public void setSearchText(String keyWord) {
        // Requests under the chat-room search tag are cancelled before the new one is issued, so
        // replies for a replaced keyword are not merged into the freshly cleared list.
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("searchChatRoomRequest");
        if (users != null) {
            users.clear();
            adapter.notifyDataSetChanged();
        }
        SearchRequests requests = new SearchRequests(this);
        requests.searchChatRoomRequest(keyWord);
        mActivity.showProgressBar(true);
    }


    /**
     * Appends results and skips any user whose ID is already in users. The list is cleared when a
     * new keyword is searched. A null response leaves the progress bar showing.
     */
    public void newUsers(List<UserProfile> users2) {
        if (users2 != null) {
            for (UserProfile n : users2) {
                // The check runs against users as it grows, so repeats inside one batch are
                // dropped too: with users holding IDs 5 and 7 and a batch of 7, 9, 9, only one 9
                // is appended.
                if (!FollowersProfileFragment.contains((ArrayList<UserProfile>) users, n.getUserID()))
                    users.add(n);
            }

            adapter.notifyDataSetChanged();
            adapter.setLoaded();
            Utils.Log("SearchRequest", "chat room fragment: " + users.size() + " " + users.toString());
            if(mActivity!=null){
                mActivity.showProgressBar(false);
            }
        }
    }

}

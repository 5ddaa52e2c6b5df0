/*
 * Lists the accounts that the profile in the hosting NewProfileActivity follows, paged in a
 * RecyclerView, and shows an empty-state tip and button when there are none. onCreateView builds
 * the views, requests the first page at offset "0", and installs a load-more listener. That
 * listener shows a null placeholder row, waits one second, removes the placeholder and requests
 * the next page. Results are merged into the shared followings list by newFollowings, which skips
 * user IDs already present and then updates the adapter and calls setupEmptyList.
 */
package in.ellaria.activitys.profile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.profile.OnLoadMoreListener;
import in.ellaria.activitys.profile.followingAdapter.FollowingAdapter;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.model.UserProfile;
import in.ellaria.network.volleyRequests.UserProfileRequests;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FollowingProfileFragment extends Fragment {

    public RecyclerView recyclerView;
    public FollowingAdapter followingAdapter;
    /**
     * Public list of loaded profiles. It briefly ends with a null placeholder while a page is
     * pending, and contains() ignores that entry.
     */
    public List<UserProfile> followings = new ArrayList<>();
    private TextView tvTip;
    private Button btnAction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps followings across configuration changes, but onCreateView
        // still requests page "0" again. The duplicates that request returns are skipped in
        // newFollowings.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile_posts, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(EllariaApplication.getAppContext()));
        followingAdapter = new FollowingAdapter(this);
        recyclerView.setAdapter(followingAdapter);

        tvTip = (TextView) root.findViewById(R.id.tv_tip);
        tvTip.setTypeface(ApplicationProperties.fontRobotoLight);
        btnAction = (Button) root.findViewById(R.id.btn_action);
        btnAction.setTypeface(ApplicationProperties.fontRobotoMedium);

        // The initial request uses the userId field, while later pages use getUserId_2().
        final long id = ((NewProfileActivity) getActivity()).userId;
        Utils.Log("devlog", "id: " + String.valueOf(id));

        UserProfileRequests request = new UserProfileRequests(getActivity(), this);
        request.getFollowingList(String.valueOf(id), "0");

        followingAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Utils.Log("devlog", "Load More");
                // The null entry stands for the pending page. It is announced at its own index,
                // size minus one.
                followings.add(null);
                followingAdapter.notifyItemInserted(followings.size() - 1);

                //Load more followings.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.Log("devlog", "Load More 2");
                        // Dropping the placeholder first keeps it out of the offset. After the
                        // removal, the new size equals the index it occupied.
                        followings.remove(followings.size() - 1);
                        followingAdapter.notifyItemRemoved(followings.size());

                        // The fragment may be detached when the delayed runnable runs, and then
                        // the request is skipped.
                        if (((NewProfileActivity) getActivity()) != null) {
                            long id = ((NewProfileActivity) getActivity()).getUserId_2();
                            Utils.Log("devlog", "id: " + String.valueOf(id));
                            UserProfileRequests request = new UserProfileRequests(getContext(), FollowingProfileFragment.this);
                            // The offset is the loaded count plus one, so 10 loaded profiles
                            // request offset "11".
                            request.getFollowingList(String.valueOf(id), String.valueOf((followings.size() + 1)));
                        }
                    }
                }, 1000);
            }
        });

        return root;
    }

    /**
     * Adds only profiles whose user ID is not yet listed, checking against the list as it grows,
     * so repeats inside one page are dropped as well.
     */
    public void newFollowings(List<UserProfile> newFollowings) {

        if (newFollowings != null) {

            for (UserProfile user : newFollowings) {
                if (!contains((ArrayList<UserProfile>) followings, user.getUserID()))
                    followings.add(user);
            }
            // Only a non-null page refreshes the adapter and calls setLoaded; for a null page,
            // just the empty state is recomputed.
            followingAdapter.notifyDataSetChanged();
            followingAdapter.setLoaded();
            Utils.Log("getUserProfilePosts", "fragment: " + followings.size() + " " + followings.toString());
        }
        setupEmptyList();
    }

    public void setupEmptyList() {
        // A NullPointerException is caught for calls that arrive while tvTip or btnAction is still
        // null, before onCreateView has bound them.
        try {
            if (followings.isEmpty()) {
                tvTip.setVisibility(View.VISIBLE);
                // Without an activity the tip is made visible, but its text and the button are
                // left as they were.
                if (getActivity() != null) {
                    boolean isMe = ((NewProfileActivity) getActivity()).isMe();
                    // Only the owner gets a Discover people button that opens SearchActivity;
                    // visitors see only the tip.
                    if (isMe) {
                        btnAction.setVisibility(View.VISIBLE);
                        btnAction.setText(" Discover people ");

                        btnAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), SearchActivity.class);
                                getActivity().startActivity(intent);
                            }
                        });

                        tvTip.setText("You’re not following anyone yet.");
                    } else {
                        btnAction.setVisibility(View.GONE);
                        tvTip.setText("This user isn’t following anyone yet.");
                    }
                }
            } else {
                tvTip.setVisibility(View.GONE);
                btnAction.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan by user ID over the list, skipping nulls. It returns false for an empty list or
     * when no entry matches.
     */
    public static boolean contains(ArrayList<UserProfile> array, long id) {

        if (!array.isEmpty()) {
            for (UserProfile user : array) {
                if (user != null && user.getUserID() == id) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Shows the followers of the profile held by the hosting NewProfileActivity as a paged
 * RecyclerView list. When there are no followers it shows a tip and an action button instead.
 * onCreateView builds the views, asks UserProfileRequests for the first page at offset "0", and
 * registers a load-more listener that fetches each further page after a one-second delay. Every
 * page is merged into the shared followers list through newFollowers, which drops user IDs already
 * present and then refreshes the adapter and the empty state. The host activity must be a
 * NewProfileActivity, since it is cast to one throughout.
 */
package in.ellaria.activitys.profile.fragments;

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
import in.ellaria.activitys.profile.followersAdapter.FollowersAdapter;
import in.ellaria.im.AsyncPromoteProfile;
import in.ellaria.model.UserProfile;
import in.ellaria.network.volleyRequests.UserProfileRequests;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FollowersProfileFragment extends Fragment {

    public RecyclerView recyclerView;
    public FollowersAdapter followersAdapter;
    /**
     * Public list of loaded profiles. During a page load it briefly holds one trailing null entry,
     * which contains() skips.
     */
    public List<UserProfile> followers = new ArrayList<>();
    private TextView tvTip;
    private Button btnAction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the followers list, across configuration changes. The
        // view is still rebuilt and page "0" requested again, and newFollowers filters out the
        // duplicates that request brings back.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile_posts, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(EllariaApplication.getAppContext()));
        followersAdapter = new FollowersAdapter(this);
        recyclerView.setAdapter(followersAdapter);

        tvTip = (TextView) root.findViewById(R.id.tv_tip);
        tvTip.setTypeface(ApplicationProperties.fontRobotoLight);
        btnAction = (Button) root.findViewById(R.id.btn_action);
        btnAction.setTypeface(ApplicationProperties.fontRobotoMedium);

        // The first page is requested with the activity's userId field, while later pages use
        // getUserId_2().
        final long id = ((NewProfileActivity) getActivity()).userId;
        Utils.Log("devlog", "id: " + String.valueOf(id));

        UserProfileRequests request = new UserProfileRequests(getActivity(), this);
        // The second argument is the paging offset, and "0" asks for the first page.
        request.getFollowersList(String.valueOf(id), "0");

        followersAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Utils.Log("devlog", "Load More");
                // Appends a null placeholder and announces it, so the list grows by one row while
                // the next page is pending.
                followers.add(null);
                followersAdapter.notifyItemInserted(followers.size() - 1);

                //Load more followers.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.Log("devlog", "Load More 2");
                        // Removes the placeholder before the offset is computed, so the offset
                        // counts only real profiles. notifyItemRemoved takes the new size because
                        // that was the placeholder's index.
                        followers.remove(followers.size() - 1);
                        followersAdapter.notifyItemRemoved(followers.size());

                        // The activity can be gone by the time the delayed runnable fires, and
                        // then no request is made.
                        if (((NewProfileActivity) getActivity()) != null) {
                            long id = ((NewProfileActivity) getActivity()).getUserId_2();
                            Utils.Log("devlog", "id: " + String.valueOf(id));
                            UserProfileRequests request = new UserProfileRequests(getContext(), FollowersProfileFragment.this);
                            // The offset is the number of loaded profiles plus one, so 20 loaded
                            // profiles send "21".
                            request.getFollowersList(String.valueOf(id), String.valueOf((followers.size() + 1)));
                        }
                    }
                }, 1000);
            }
        });

        return root;
    }

    /**
     * Keeps the received order and skips any user ID already in the list. Each added profile is
     * checked against the growing list, so duplicates within one page are dropped too.
     */
    public void newFollowers(List<UserProfile> newFollowers) {

        if (newFollowers != null) {

            for (UserProfile user : newFollowers) {
                if (!contains((ArrayList<UserProfile>) followers, user.getUserID()))
                    followers.add(user);
            }

            // The refresh and setLoaded run only for a non-null page; for a null page only the
            // empty state below is updated.
            followersAdapter.notifyDataSetChanged();
            followersAdapter.setLoaded();
            Utils.Log("getUserProfilePosts", "fragment: " + followers.size() + " " + followers.toString());
        }
        setupEmptyList();
    }

    public void setupEmptyList() {
        // The catch covers calls made while tvTip or btnAction is still null, such as before
        // onCreateView has run.
        try {
            if (followers.isEmpty()) {
                tvTip.setVisibility(View.VISIBLE);
                // Without an activity the tip is made visible, but its text and the button keep
                // their previous state.
                if (getActivity() != null) {
                    boolean isMe = ((NewProfileActivity) getActivity()).isMe();
                    if (isMe) {
                        btnAction.setVisibility(View.VISIBLE);
                        btnAction.setText(" Invite friends ");
                        btnAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Utils.inviteFriends(getActivity());
                            }
                        });
                        tvTip.setText("You don’t have any followers yet.");
                    } else {
                        btnAction.setVisibility(View.VISIBLE);
                        btnAction.setText(" Introduce to followers ");

                        btnAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                long id = ((NewProfileActivity) getActivity()).userId;
                                String userName = ((NewProfileActivity) getActivity()).userName;

                                // Runs the promotion for the viewed profile's id on the thread
                                // pool. The confirmation below is shown at once, without waiting
                                // for the task.
                                new AsyncPromoteProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(id));

                                EllariaApplication.getInstance().notifyMessage("You introduced @" + userName + " to your followers");

                            }
                        });

                        tvTip.setText("This user doesn't have followers yet.");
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
     * Linear scan by user ID that skips null placeholders. With IDs 5 and 9 loaded, id 9 returns
     * true and id 7 returns false; an empty list always returns false.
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

/*
 * Shows the posts of the profile held by the hosting NewProfileActivity as a paged RecyclerView
 * list, with an empty-state tip and button when there are none. onCreateView computes the user id
 * once, requests the first page through MessageRequests at offset "0", and installs a load-more
 * listener. That listener shows a null placeholder, waits one second, removes it and requests the
 * next page. Pages arrive in newPosts, which merges them into the shared posts list, then
 * refreshes the adapter and calls setupEmptyList.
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
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.profile.OnLoadMoreListener;
import in.ellaria.activitys.profile.postsAdapter.PostAdapter;
import in.ellaria.model.PrivateMessage;
import in.ellaria.network.volleyRequests.MessageRequests;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PostsProfileFragment extends Fragment {

    public RecyclerView recyclerView;
    public PostAdapter postAdapter;
    /**
     * Public list of loaded posts. While a page is pending it briefly ends with a null
     * placeholder, which contains() skips.
     */
    public List<PrivateMessage> posts = new ArrayList<>();
    private TextView tvTip;
    private Button btnAction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the instance and the posts list across configuration changes. The rebuilt view
        // requests page "0" again, and posts already held are filtered out in newPosts.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile_posts, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(EllariaApplication.getAppContext()));
        postAdapter = new PostAdapter(this);
        recyclerView.setAdapter(postAdapter);

        tvTip = (TextView) root.findViewById(R.id.tv_tip);
        tvTip.setTypeface(ApplicationProperties.fontRobotoLight);
        btnAction = (Button) root.findViewById(R.id.btn_action);
        btnAction.setTypeface(ApplicationProperties.fontRobotoMedium);

        // Computed once and captured by the load-more listener, so every page loaded for this view
        // asks for the same user.
        final String id = String.valueOf(((NewProfileActivity) getActivity()).getUserId_2());
        MessageRequests request = new MessageRequests(EllariaApplication.getAppContext(), this);
        // Here the offset comes first and the user id second, and "0" asks for the first page.
        request.getUserProfilePostsRequest("0", id);

        postAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Utils.Log("devlog", "Load More");
                // The null placeholder is announced at its own index, size minus one, so the list
                // grows by one row while the page loads.
                posts.add(null);
                postAdapter.notifyItemInserted(posts.size() - 1);

                //Load more posts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.Log("devlog", "Load More 2");
                        // Removes the placeholder before the offset is read. After removal, the
                        // size equals the placeholder's former index.
                        posts.remove(posts.size() - 1);
                        postAdapter.notifyItemRemoved(posts.size());
                        //and loading finished
                        MessageRequests request = new MessageRequests(EllariaApplication.getAppContext(), PostsProfileFragment.this);
                        // The offset is the number of loaded posts, so 20 posts request "20".
                        request.getUserProfilePostsRequest(String.valueOf(posts.size()), id);
                    }
                }, 1000);
            }
        });

        return root;
    }

    /**
     * Adds posts in the received order, each checked against the list as it grows, so repeats
     * within one page are dropped. Only a non-null page refreshes the adapter and calls setLoaded.
     */
    public void newPosts(ArrayList<PrivateMessage> privateMessages) {

        if (privateMessages != null) {

            for (PrivateMessage pm : privateMessages) {
                // Posts whose server message ID is already in the list are skipped, and so are
                // JSON posts, which the list doesn't show. The cast requires posts to stay an
                // ArrayList.
                if (pm.getType() != PostAdapter.TYPE_JSON && !contains((ArrayList<PrivateMessage>) posts, pm.getServerMessageId()))
                    posts.add(pm);
            }
            postAdapter.notifyDataSetChanged();
            postAdapter.setLoaded();
            Utils.Log("getUserProfilePosts", "fragment: " + posts.size() + " " + posts.toString());
        }
        setupEmptyList();
    }

    public void setupEmptyList() {
        // Catches the NullPointerException raised when this runs before onCreateView has bound
        // tvTip and btnAction.
        try {
            if (posts.isEmpty()) {
                tvTip.setVisibility(View.VISIBLE);
                // Without an activity the tip is made visible, but its text and the button keep
                // their previous state.
                if (getActivity() != null) {
                    boolean isMe = ((NewProfileActivity) getActivity()).isMe();
                    if (isMe) {
                        btnAction.setVisibility(View.VISIBLE);
                        btnAction.setText("Post now");
                        btnAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), SendContentActivity.class);
                                // These extras open SendContentActivity in text mode rather than
                                // as a sticker.
                                intent.putExtra("isSticker", false);
                                intent.putExtra("isTextMode", true);
                                getActivity().startActivity(intent);
                            }
                        });
                        tvTip.setText("You have no new posts in the past 24 hours.");
                    } else {
                        btnAction.setVisibility(View.GONE);
                        tvTip.setText("There are no new posts in the past 24 hours.");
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
     * Linear scan by server message ID that skips the null placeholder. It returns false for an
     * empty list or when no entry matches.
     */
    private boolean contains(ArrayList<PrivateMessage> array, long id) {
        for (PrivateMessage pm : array) {
            if (pm != null && pm.getServerMessageId() == id) {
                return true;
            }
        }
        return false;
    }
}

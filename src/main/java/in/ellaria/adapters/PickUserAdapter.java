/*
 * Lists users the signed-in user can pick when sending content: users from local threads, then a
 * border row, then people from a server search. The constructor starts an unfiltered load through
 * loadUsersThreads. Each async answer replaces one backing list and calls notifyChanges to rebuild
 * the displayed rows. Tapping a content row reports its name and id to SendContentActivity, and
 * for server-search rows also sends a follow request.
 */
package in.ellaria.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.customviews.AutoResizeTextView;
import in.ellaria.database.DB_SearchInThreads;
import in.ellaria.database.LoadUserThreadsCallback;
import in.ellaria.model.UserProfile;
import in.ellaria.model.UserThread;
import in.ellaria.model.UserWithType;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.network.volleyRequests.SearchRequests;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is the click listener for every content row and finds the tapped position from the
 * view when it is clicked.
 */
public class PickUserAdapter extends RecyclerView.Adapter<PickUserAdapter.UserViewHolder>
        implements View.OnClickListener, LoadUserThreadsCallback {

    public static final int VIEW_TYPE_CONTENT = 0;
    public static final int VIEW_TYPE_BORDER = 1;

    private int mScreenWidth;
    private List<UserWithType> userList;
    private SendContentActivity mActivity;
    private RecyclerView recyclerView;
    /**
     * onClick ignores taps while this is true.
     */
    private boolean isBusy;

    /**
     * Latest thread and server results, kept apart so either callback can rebuild the full list.
     */
    private List<UserThread> threadsUsers;
    private List<UserProfile> searchUsers;

    public PickUserAdapter(SendContentActivity mActivity, int mScreenWidth, RecyclerView recyclerView) {
        super();
        this.mActivity = mActivity;
        this.mScreenWidth = mScreenWidth;
        this.recyclerView = recyclerView;
        this.isBusy = false;

        userList = new ArrayList<>();
        threadsUsers = new ArrayList<>();
        searchUsers = new ArrayList<>();

        // A null keyword is passed to both the local and the server search.
        loadUsersThreads(null);
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return userList.get(position).getViewType();
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        UserViewHolder Holder;

        // Border rows use the search border layout. Content rows get a square image one eighth of
        // the screen width, 135 px on a 1080 px screen, and a listener attached once at creation
        // rather than on each bind.
        switch (viewType) {
            case VIEW_TYPE_BORDER:
                View border = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.search_border, viewGroup, false);

                Holder = new UserViewHolder(border, viewType);

                break;

            default:
                View contents = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.pick_user_item_layout, viewGroup, false);
                Holder = new UserViewHolder(contents, viewType);
                Holder.userIamge.getLayoutParams().height = mScreenWidth / 8;
                Holder.userIamge.getLayoutParams().width = mScreenWidth / 8;
                Holder.userName.setTypeface(ApplicationProperties.fontRobotoLight);
                contents.setOnClickListener(this);
        }
        return Holder;
    }

    @Override
    public void onBindViewHolder(UserViewHolder personViewHolder, int i) {
        // Only content rows are bound; border holders have no views to fill.
        switch (personViewHolder.getItemViewType()) {
            case VIEW_TYPE_CONTENT:
                personViewHolder.userIamge.setVisibility(View.VISIBLE);
                personViewHolder.userName.setVisibility(View.VISIBLE);
                Uri URI;

                // Type 2 rows load the chat photo URL; every other type loads the profile photo
                // URL, with the same one-eighth decode size as the view.
                if (userList.get(i).getChatRoomType() == 2) {
                    Utils.Log("type", userList.get(i).getChatRoomType() + " if " + userList.get(i).getUserID());
                    URI = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userList.get(i).getUserID());
                } else {
                    Utils.Log("type", userList.get(i).getChatRoomType() + " else " + userList.get(i).getUserID());
                    URI = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userList.get(i).getUserID());
                }
                ImageRequest requestListner = ImageRequestBuilder.newBuilderWithSource(URI)
                        .setResizeOptions(new ResizeOptions(mScreenWidth / 8, mScreenWidth / 8))
                        .build();
                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setImageRequest(requestListner)
                        .setOldController(personViewHolder.userIamge.getController())
                        .build();
                personViewHolder.userIamge.setController(controller);
                String username = userList.get(i).getUserName();
                personViewHolder.userName.setText("" + username);
                personViewHolder.userName.bringToFront();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * getChildAdapterPosition returns -1 when the view no longer maps to an adapter position, as
     * during a data change, so that tap is dropped. Rows with content type 1 come from the server
     * search, and picking one also sends a follow request with "2".
     */
    @Override
    public void onClick(View v) {
        if (!isBusy) {
            int position = recyclerView.getChildAdapterPosition(v);
            if (position != -1) {
                mActivity.onUserPicked(userList.get(position).getUserName(), userList.get(position).getUserID());
                if (userList.get(position).getContentType() == 1) {
                    AsyncFollow asyncFollow = new AsyncFollow(mActivity);
                    asyncFollow.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userList.get(position).getUserID()), "2");
                }

            }
        }
    }


    /**
     * Runs both searches for the same keyword, cancelling any pending people request first so only
     * the newest is queued.
     */
    public void loadUsersThreads(String keyWord) {
        DB_SearchInThreads searchInThreadsDB = new DB_SearchInThreads(mActivity, this);
        searchInThreadsDB.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new String[]{keyWord});

        // cancel old Request
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("searchPeopleRequest");
        SearchRequests requests = new SearchRequests(mActivity, this);
        requests.searchPeopleRequest(keyWord);
    }

    /**
     * Only finished database loads replace the thread list.
     */
    @Override
    public void usersThreadsLoaded(final boolean finished, final ArrayList<UserThread> imUserRows) {
        if (finished) {
            updateDataSource(imUserRows);
        }
    }

    public void updateDataSource(ArrayList<UserThread> usersList) {
        threadsUsers = new ArrayList<>(usersList);
        notifyChanges();
    }

    /**
     * The parameter hides the userList field; it is the server result list being copied.
     */
    public void onSeverSearchDone(List<UserProfile> userList) {
        searchUsers = new ArrayList<>(userList);
        notifyChanges();
    }

    /**
     * Thread users are added in order without deduplication, all as content type 0. Search users
     * are added only if they are not the signed-in user and not already listed, behind a single
     * border row. Example: threads 4, 6 and search results 6, 8 give 4, 6, BORDER, 8.
     */
    private void notifyChanges() {
        userList.clear();
        for (UserThread user : threadsUsers) {
            userList.add(new UserWithType(user.getUserName(), user.getUserId(), 0, VIEW_TYPE_CONTENT));
        }
        boolean firstTime = true;
        for (int i = 0; i < searchUsers.size(); i++) {
            if ((searchUsers.get(i).getUserID() != UserInstance.getInstance().getmUserIdLong()) && !userExists(searchUsers.get(i).getUserID())) {
                if (firstTime) {
                    userList.add(new UserWithType("BORDER", -1, 0, VIEW_TYPE_BORDER));
                    firstTime = false;
                }
                userList.add(new UserWithType(searchUsers.get(i).getUserName(), searchUsers.get(i).getUserID(), 1, VIEW_TYPE_CONTENT, searchUsers.get(i).getChatRoomType()));

            }
        }

        this.notifyDataSetChanged();
    }


    /**
     * Scans the rows being rebuilt, so it also matches search users added earlier in the same
     * pass.
     */
    private boolean userExists(long userId) {
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).getUserID() == userId)
                return true;
        }
        return false;
    }

    /**
     * Looks up the image and name views only for content rows. For border holders they stay null,
     * which is harmless because onBindViewHolder touches them only for content rows.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView userIamge;
        AutoResizeTextView userName;

        UserViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType) {
                case VIEW_TYPE_CONTENT:
                    userIamge = (SimpleDraweeView) itemView.findViewById(R.id.friendlist_user_image);
                    userName = (AutoResizeTextView) itemView.findViewById(R.id.friendlist_user_name);
                    break;
            }
        }
    }
}

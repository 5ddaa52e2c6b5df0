/*
 * Shows, in a RecyclerView, the user's local chat threads from the database together with people
 * found by a server search. performSearch starts both lookups. Each answer arrives in
 * usersThreadsLoaded or onSeverSearchDone, replaces its own backing list, and calls notifyChanges
 * to rebuild userList from both lists and redraw everything. After each rebuild, userList holds
 * two fixed action rows, then thread users, then a border row and the new search users, if there
 * are any. deleteUserDialog removes a thread after the user confirms, and openExploreActivity
 * passes the thread users' ids to SearchActivity.
 */
package in.ellaria.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.adapters.viewHolders.FriendsViewHolder;
import in.ellaria.database.DB_RemoveThreadAndMessages;
import in.ellaria.database.DB_SearchInThreads;
import in.ellaria.database.LoadUserThreadsCallback;
import in.ellaria.model.HandShake;
import in.ellaria.model.UserProfile;
import in.ellaria.model.UserThread;
import in.ellaria.model.UserWithType;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.network.volleyRequests.SearchRequests;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the DB_SearchInThreads callback through usersThreadsLoaded and as the
 * DB_RemoveThreadAndMessages listener through result, so each async job reports back to this
 * adapter.
 */
public class FriendsListAdapter extends RecyclerView.Adapter<FriendsViewHolder> implements DB_RemoveThreadAndMessages.OnUserDeleted, LoadUserThreadsCallback {

    public static final int VIEW_TYPE_CONTENT = 0;
    public static final int VIEW_TYPE_BORDER = 1;
    public EllariaActivity mActivity;

    private int mScreenWidth;
    /**
     * The rows actually bound to views; notifyChanges rebuilds it from threadsUsers and
     * searchUsers, and deleteUserDialog removes single entries from it.
     */
    public ArrayList<UserWithType> userList;
    private RecyclerView recyclerView;

    public boolean isBusy;
    /**
     * The delete confirmation currently shown; either dialog button dismisses it and sets it back
     * to null.
     */
    private AlertDialog alertDialog;

    /**
     * Remembered so that performSearch called with onResume true repeats the previous search
     * instead of using its argument.
     */
    private String lastSearchKeyWord;

    private boolean peopleSearchInProgress;
    /**
     * Latest result of each source, kept separately so that whichever callback arrives second can
     * still rebuild the full list from both.
     */
    private List<UserThread> threadsUsers;
    private List<UserProfile> searchUsers;

    /**
     * All lists start empty, so getItemCount returns 0 until the first callback triggers
     * notifyChanges.
     */
    public FriendsListAdapter(EllariaActivity Activity, int ScreenWidth, RecyclerView RecyclerView) {
        super();
        peopleSearchInProgress = false;
        this.mActivity = Activity;
        this.mScreenWidth = ScreenWidth;
        this.userList = new ArrayList<>();
        this.recyclerView = RecyclerView;
        this.isBusy = false;
        userList = new ArrayList<>();
        threadsUsers = new ArrayList<>();
        searchUsers = new ArrayList<>();

    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is stored on each row, so border and content rows can sit at any position
        // chosen by notifyChanges.
        return userList.get(position).getViewType();
    }

    @Override
    public FriendsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        FriendsViewHolder Holder;

        // VIEW_TYPE_BORDER gets the border layout; any other type gets the user layout. Both
        // holders get this adapter so they can call back into it.
        switch (viewType) {
            case VIEW_TYPE_BORDER:
                View border = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.friendlist_border, viewGroup, false);

                Holder = new FriendsViewHolder(border, viewType, mScreenWidth, this);

                break;

            default:
                View contents = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.friendlist_user_layout, viewGroup, false);
                Holder = new FriendsViewHolder(contents, viewType, mScreenWidth, this);
        }
        return Holder;
    }

    public boolean isBorder(int position) {
        return userList.get(position).getViewType() == VIEW_TYPE_BORDER;
    }


    @Override
    public void onBindViewHolder(FriendsViewHolder personViewHolder, int i) {
        // Only content rows are bound; border rows show no per-row data.
        switch (personViewHolder.getItemViewType()) {
            case VIEW_TYPE_CONTENT:
                // Matches the two action rows that notifyChanges inserts at positions 0 and 1.
                // They show only a bundled drawable: the name is INVISIBLE, so it keeps its space,
                // while the favorite star and the counter are GONE.
                if (userList.get(i).getUserID() == -88 && userList.get(i).getUserName() == "Plus") {
                    personViewHolder.userImage.setVisibility(View.VISIBLE);
                    personViewHolder.favorite.setVisibility(View.GONE);
                    personViewHolder.userName.setVisibility(View.INVISIBLE);
                    personViewHolder.messagesCounter.setVisibility(View.GONE);
                    Uri URIs = Uri.parse("res:///" + R.drawable.plus_round_fill);
                    ImageRequest requestListner = ImageRequestBuilder.newBuilderWithSource(URIs)
                            .setResizeOptions(new ResizeOptions(mScreenWidth / 5, mScreenWidth / 5))
                            .build();
                    PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                            .setImageRequest(requestListner)
                            .setOldController(personViewHolder.userImage.getController())
                            .build();
                    personViewHolder.userImage.setController(controller);
                } else if (userList.get(i).getUserID() == -87 && userList.get(i).getUserName() == "Facebook_Plus") {
                    personViewHolder.favorite.setVisibility(View.GONE);
                    personViewHolder.userImage.setVisibility(View.VISIBLE);
                    personViewHolder.userName.setVisibility(View.INVISIBLE);
                    personViewHolder.messagesCounter.setVisibility(View.GONE);
                    Uri URIs = Uri.parse("res:///" + R.drawable.ic_invite_tofb);
                    ImageRequest requestListner = ImageRequestBuilder.newBuilderWithSource(URIs)
                            .setResizeOptions(new ResizeOptions(mScreenWidth / 5, mScreenWidth / 5))
                            .build();
                    PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                            .setImageRequest(requestListner)
                            .setOldController(personViewHolder.userImage.getController())
                            .build();
                    personViewHolder.userImage.setController(controller);
                } else {

                    // The image and name are made visible again because a recycled holder may last
                    // have shown an action row, which hid the name.
                    personViewHolder.userImage.setVisibility(View.VISIBLE);
                    personViewHolder.userName.setVisibility(View.VISIBLE);
                    Uri URI;
                    // The photo source depends on the chat room type: type 3 uses the anonymous
                    // photo URL from HandShake, type 2 uses the chat photo URL plus the id, and
                    // any other type uses the profile photo URL plus the id.
                    if (userList.get(i).getChatRoomType() == 3) {

                        URI = Uri.parse( HandShake.getInstance().getAnonymousPhotoUrl());
                    } else if (userList.get(i).getChatRoomType() == 2) {
                        URI = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userList.get(i).getUserID());

                    } else {
                        URI = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userList.get(i).getUserID());
                    }
                    ImageRequest requestListner = ImageRequestBuilder.newBuilderWithSource(URI)
                            .setResizeOptions(new ResizeOptions(mScreenWidth / 5, mScreenWidth / 5))
                            .build();
                    PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                            .setImageRequest(requestListner)
                            .setOldController(personViewHolder.userImage.getController())
                            .build();
                    personViewHolder.userImage.setController(controller);
                    // Shows only the first word of the name. A space is checked before a dot, so
                    // "Anna Maria" gives "Anna", "anna.smith" gives "anna", and "a.b c" gives
                    // "a.b".
                    String username = userList.get(i).getUserName();
                    if (username != null && username.contains(" ")) {
                        username = username.substring(0, username.indexOf(" "));
                    } else if (username != null && username.contains(".")) {
                        username = username.substring(0, username.indexOf("."));
                    }
                    personViewHolder.userName.setText(username);
                    personViewHolder.userName.bringToFront();
                    // Content type 1 is given only to server-search rows in notifyChanges, and
                    // those rows get no star. Thread rows show a filled star at full opacity or an
                    // outline at 0.6, decoded at 8.5% of the screen width, which is 91 px on a
                    // 1080 px screen.
                    if (userList.get(i).getContentType() == 1) {
                        personViewHolder.favorite.setVisibility(View.GONE);
                    } else {
                        personViewHolder.favorite.setVisibility(View.VISIBLE);
                        Uri favoriteUri;
                        if (userList.get(i).isFavorite()) {
                            favoriteUri = Uri.parse("res:///" + R.drawable.favorite_fill);
                            personViewHolder.favorite.setAlpha(1.0f);
                        } else {
                            favoriteUri = Uri.parse("res:///" + R.drawable.favorite);
                            personViewHolder.favorite.setAlpha(0.6f);
                        }
                        ImageRequest favoritImageRequest = ImageRequestBuilder.newBuilderWithSource(favoriteUri)
                                .setResizeOptions(new ResizeOptions((int) (mScreenWidth * 0.085), (int) (mScreenWidth * 0.085)))
                                .build();
                        PipelineDraweeController favoritController = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                                .setImageRequest(favoritImageRequest)
                                .setOldController(personViewHolder.favorite.getController())
                                .build();
                        personViewHolder.favorite.setController(favoritController);
                    }
                    // The counter appears only for a positive unread count; otherwise it is
                    // INVISIBLE and keeps its space in the layout.
                    if (userList.get(i).getNewMessagesCounter() > 0) {
                        personViewHolder.messagesCounter.setVisibility(View.VISIBLE);
                        personViewHolder.messagesCounter.bringToFront();
                        personViewHolder.messagesCounter.setText(userList.get(i).getNewMessagesCounter() + "");
                    } else {
                        personViewHolder.messagesCounter.setVisibility(View.INVISIBLE);
                    }
                }
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Always reruns the local thread search. The server search is skipped only when resuming while
     * server results are already cached. On resume with a stored non-empty keyword, that keyword
     * replaces the argument for both searches. Otherwise the argument is searched and stored, even
     * when it is null or empty.
     */
    public void performSearch(String keyWord, boolean onResume) {
        DB_SearchInThreads searchInThreadsDB = new DB_SearchInThreads(mActivity, this);

        if (onResume && !(lastSearchKeyWord == null) && lastSearchKeyWord.length() >= 1) {
            keyWord = lastSearchKeyWord;
            searchInThreadsDB.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{lastSearchKeyWord});
        } else {
            searchInThreadsDB.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{keyWord});
            lastSearchKeyWord = keyWord;
        }

        // A null or empty keyword sends a channel request with an empty string instead of a people
        // search. Each branch first cancels pending requests with its own tag, so only the newest
        // request of that kind stays queued.
        if(!onResume  || searchUsers.size()==0) {
            if (
                    keyWord == null ||
                            keyWord.equals("")) {

                VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("searchChanelRequest");
                Utils.Log("SearchRequest", "chanel restart request ");

                SearchRequests peopleRequests = new SearchRequests(mActivity, this);
                peopleRequests.searchChanelRequest("");

            } else {

                // cancel old Request
                VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("searchPeopleRequest");

                SearchRequests peopleRequests = new SearchRequests(mActivity, this);
                peopleRequests.searchPeopleRequest(keyWord);

            }

        }

    }

    /**
     * Loads that are not finished are ignored. The parameter hides the userList field, so it is
     * the thread list being copied here, not the adapter's rows.
     */
    @Override
    public void usersThreadsLoaded(final boolean finished, final ArrayList<UserThread> userList) {
        if (finished) {
            threadsUsers = new ArrayList<>(userList);
            notifyChanges();
        }
    }

    /**
     * Called with server search results. The parameter hides the userList field, and the list is
     * copied into searchUsers before the rebuild.
     */
    public void onSeverSearchDone(List<UserProfile> userList) {
        peopleSearchInProgress = false;
        searchUsers = new ArrayList<>(userList);
        notifyChanges();
    }

    /**
     * Thread users are deduplicated by user id. The action rows are inserted at 0 and 1 only after
     * that, so they end up first. Search users are added when they are not the signed-in user and
     * not already present, with a single border row before the first one. Example: threads A(5),
     * B(5), C(7) and search results 7, 9 and the user's own id give Plus, Facebook_Plus, A, C,
     * BORDER, 9.
     */
    private void notifyChanges() {
        userList.clear();
        for (int i = 0; i < threadsUsers.size(); i++) {
            if (i == 0) {
                userList.add(new UserWithType(threadsUsers.get(i).getUserName(), threadsUsers.get(i).getUserId(), 0, VIEW_TYPE_CONTENT, threadsUsers.get(i).getThreadID(), threadsUsers.get(i).getUnReadMessages(), threadsUsers.get(i).isFavorite(), threadsUsers.get(i).getThreadType()));
            } else if (!userExists(userList, threadsUsers.get(i).getUserId())) {
                userList.add(new UserWithType(threadsUsers.get(i).getUserName(), threadsUsers.get(i).getUserId(), 0, VIEW_TYPE_CONTENT, threadsUsers.get(i).getThreadID(), threadsUsers.get(i).getUnReadMessages(), threadsUsers.get(i).isFavorite(), threadsUsers.get(i).getThreadType()));
            }

        }
        userList.add(0, new UserWithType("Plus", -88, 0, VIEW_TYPE_CONTENT));
        userList.add(1, new UserWithType("Facebook_Plus", -87, 0, VIEW_TYPE_CONTENT));

        boolean firstTime = true;
        for (int i = 0; i < searchUsers.size(); i++) {

            if ((searchUsers.get(i).getUserID() != UserInstance.getInstance().getmUserIdLong()) && !userExists(userList, searchUsers.get(i).getUserID())) {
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
     * Linear scan over the rows, so a rebuild costs time quadratic in the number of rows.
     */
    private boolean userExists(ArrayList<UserWithType> userList, long userId) {
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).getUserID() == userId)
                return true;
        }
        return false;
    }

    /**
     * position indexes userList. Rows whose user id is 300 open no dialog. The user id and thread
     * id are read now, so a confirmed delete acts on them even if rows shift while the dialog is
     * open.
     */
    public void deleteUserDialog(final int position) {
        final long userId = userList.get(position).getUserID();
        if (userId != 300) {
        final int threadID = userList.get(position).getThreadID();
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(mActivity);
        deleteDialog.setTitle(mActivity.getString(R.string.delete_dialog));
        deleteDialog.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AsyncFollow asyncFollow = new AsyncFollow(mActivity);
                // Sends the follow request with the user id and "0", and deletes the thread and
                // its messages from the database on a pool thread.
                asyncFollow.executeOnExecutor(in.ellaria.utils.AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userId), "0");

                DB_RemoveThreadAndMessages db_removeThreadAndMessages = new DB_RemoveThreadAndMessages(mActivity, threadID, FriendsListAdapter.this);
                db_removeThreadAndMessages.executeOnExecutor(in.ellaria.utils.AsyncTask.THREAD_POOL_EXECUTOR, userId);
                // Removes only the first row with this id and calls notifyItemRemoved, so just
                // that row animates out instead of the whole list redrawing. The activity is then
                // told through onUserDeleted.
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).getUserID() == userId) {
                        userList.remove(i);
                        notifyItemRemoved(i);
                        break;
                    }
                }
                mActivity.onUserDeleted(userId);
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }

        });
        deleteDialog.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
        });
        // The created dialog is kept in the field so that either button handler can dismiss it.
        alertDialog = deleteDialog.create();
        alertDialog.show();
    }
    }

    /**
     * Database-deletion callback, left empty because the row was already removed when the user
     * confirmed.
     */
    @Override
    public void result(long userID) {

    }


    /**
     * The ids come from threadsUsers, not the displayed rows, so search users are never included.
     * Ids 0 and -88 are skipped, and duplicate thread ids are passed as many times as they occur.
     * SearchActivity starts for a result with the EXPLORE request code.
     */
    public void openExploreActivity() {
        ArrayList<String> usersIDs = new ArrayList<>();

        for (UserThread user : threadsUsers) {
            if (user.getUserId() != 0 && user.getUserId() != -88)
                usersIDs.add(String.valueOf(user.getUserId()));
        }
        Intent exploreIntent = new Intent(mActivity, SearchActivity.class);
        exploreIntent.putStringArrayListExtra("users", usersIDs);
        mActivity.startActivityForResult(exploreIntent, EllariaActivity.EXPLORE);
    }
}

/*
 * Holds the views of one friends-list row and turns taps on it into actions. For view type 0 it
 * looks up the image, favorite icon, name and counter, sizes them from the screen width and sets
 * itself as listener; for any other view type every view field stays null. Both handlers do
 * nothing while adapter.isBusy is set, and otherwise read the row's entry from adapter.userList at
 * the current layout position. A tap on the click area opens the explore screen, a Facebook invite
 * pop-up or a private chat; a tap on the favorite icon flips and stores the favorite flag; a long
 * press opens a profile or the delete dialog.
 */
package in.ellaria.adapters.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.R;
import in.ellaria.adapters.FriendsListAdapter;
import in.ellaria.customviews.AutoResizeTextView;
import in.ellaria.database.DB_AddChatRooms;
import in.ellaria.database.DB_SetFavoriteThread;
import in.ellaria.model.UserWithRoomType;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

// Provide a reference to the views for each data item
public class FriendsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {

    public SimpleDraweeView userImage;
    public SimpleDraweeView favorite;
    public AutoResizeTextView messagesCounter;
    public AutoResizeTextView userName;
    public View clickArea;

    /**
     * Shared with every row: the handlers read its busy flag, user list and activity, and call
     * back into it.
     */
    private FriendsListAdapter adapter;

    public FriendsViewHolder(View v, int viewType, int screenWidth,
                             FriendsListAdapter adapter) {

        super(v);

        this.adapter = adapter;

        if (viewType == 0) {

            userImage = (SimpleDraweeView) v.findViewById(R.id.friendlist_user_image);
            favorite = (SimpleDraweeView) v.findViewById(R.id.friendlist_favorite);
            userName = (AutoResizeTextView) v.findViewById(R.id.friendlist_user_name);
            messagesCounter = (AutoResizeTextView) v.findViewById(R.id.friendlist_messages_counter);
            clickArea = v.findViewById(R.id.click_area);

            // Image and click area are squares a quarter of the screen wide, e.g. 1080 px gives
            // 270 x 270.
            userImage.getLayoutParams().height = screenWidth / 4;
            userImage.getLayoutParams().width = screenWidth / 4;
            clickArea.getLayoutParams().height = screenWidth / 4;
            clickArea.getLayoutParams().width = screenWidth / 4;

            // The favorite icon is 8.5% of the width, truncated to int: 1080 * 0.085 = 91.8 gives
            // 91 px.
            favorite.getLayoutParams().height = (int) (screenWidth * 0.085);
            favorite.getLayoutParams().width = (int) (screenWidth * 0.085);

            clickArea.setOnClickListener(this);
            clickArea.setOnLongClickListener(this);
            favorite.setOnClickListener(this);

            // The favorite icon is raised last so that, if both share a parent, it sits above the
            // click area.
            clickArea.bringToFront();
            favorite.bringToFront();

        }

    }

    @Override
    public void onClick(View v) {

        if (!adapter.isBusy) {
            int position = getLayoutPosition(); // gets item position

            if (position == RecyclerView.NO_POSITION) {
                // The item has already been removed from the adapter
                return;
            }

            switch (v.getId()) {

                case R.id.click_area:
                    if (adapter.userList.get(position).getUserID() == -88L &&
                            adapter.userList.get(position).getUserName() == "Plus") {
                        // Open explore activity
                        adapter.openExploreActivity();
                    } else if (adapter.userList.get(position).getUserID() == -87L &&
                            adapter.userList.get(position).getUserName() == "Facebook_Plus") {
                        // Open Facebook invite Popup
                        Utils.inviteFriendsFbPopUp(adapter.mActivity, adapter.mActivity.mFacebookCallback);
                    } else {
                        // Only entries of content type 1 are followed and given a chat room, and
                        // only when the current user is not one-to-many; other entries go straight
                        // to the chat.
                        if (adapter.userList.get(position).getContentType() == 1 &&
                                !UserInstance.getInstance().isOneToMany()) {
                            // Follow this user and add a chat room for them
                            final AsyncFollow asyncFollow = new AsyncFollow(adapter.mActivity);
                            asyncFollow.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(adapter.userList.get(position).getUserID()), "2");

                            ArrayList<UserWithRoomType> usersToAdd = new ArrayList<>();
                            usersToAdd.add(new UserWithRoomType(adapter.userList.get(position).getUserName(), adapter.userList.get(position).getUserID(), adapter.userList.get(position).getChatRoomType()));

                            DB_AddChatRooms dbAddChatroom = new DB_AddChatRooms(adapter.mActivity, usersToAdd);
                            // The chat-room insert runs on the DB serial executor, while the
                            // follow request uses the thread pool.
                            dbAddChatroom.executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
                        }
                        // Force open a private chat on click
                        ActionHelper.openPrivateChat(adapter.mActivity,
                                adapter.userList.get(position).getUserName(),
                                adapter.userList.get(position).getUserID(),
                                adapter.userList.get(position).getThreadID(),
                                adapter.userList.get(position).getChatRoomType());
                    }
                    break;

                case R.id.friendlist_favorite:
                    // The flag in the list entry is flipped before the database task starts, so
                    // the redraw below already shows the new value.
                    if (adapter.userList.get(position).isFavorite()) {
                        adapter.userList.get(position).setIsFavorite(false);
                        final DB_SetFavoriteThread dbSetFavoriteRoom = new DB_SetFavoriteThread(adapter.mActivity, false, adapter.userList.get(position).getThreadID(), 0);
                        dbSetFavoriteRoom.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        adapter.userList.get(position).setIsFavorite(true);
                        final DB_SetFavoriteThread dbSetFavoriteRoom = new DB_SetFavoriteThread(adapter.mActivity, true, adapter.userList.get(position).getThreadID(), 0);
                        dbSetFavoriteRoom.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // Redraws every row, not only this one.
                    adapter.notifyDataSetChanged();
                    break;

            }

        }

    }

    @Override
    public boolean onLongClick(View v) {

        if (!adapter.isBusy) {
            int position = getLayoutPosition(); // gets item position

            if (position == RecyclerView.NO_POSITION) {
                // The item has already been removed from the adapter
                return false;
            }

            // Content type 1 is checked first, so such an entry opens a profile even if its ID and
            // name match one of the special entries below.
            if (adapter.userList.get(position).getContentType() == 1) {
                ActionHelper.openProfile(adapter.mActivity, adapter.userList.get(position).getUserID(), adapter.userList.get(position).getUserName());
                return true;
            }
            if (adapter.userList.get(position).getUserID() == -88 && adapter.userList.get(position).getUserName() == "Plus") {
                // Returning false leaves the press unhandled, so Android still delivers the normal
                // click to onClick when the finger is lifted.
                return false;
            }
            if (adapter.userList.get(position).getUserID() == -87 && adapter.userList.get(position).getUserName() == "Facebook_Plus") {
                return false;
            }

            // Delete the private thread
            adapter.deleteUserDialog(position);

            return true;

        }

        // While the adapter is busy the long press is left unhandled as well.
        return false;

    }

}

/*
 * Binds one row of the feed list to its child views and handles taps on them. The constructor
 * looks up a different set of views for each row kind. It sizes each one as a fraction of the
 * screen width and wires its click listeners. Taps reach either onClick, for media, share and
 * profile buttons, or the listener from getOnActionPress, for follow, reply, like and forward.
 * Both read the row's UserThread from the adapter's userList at the current layout position, so
 * that list must match what is on screen. Most handlers change the list or the message in place
 * and then call notifyDataSetChanged to redraw.
 */
package in.ellaria.adapters.viewHolders;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.VeemPreviewDialogBox;
import in.ellaria.EllariaApplication;
import in.ellaria.adapters.MyFeedFragmentAdapter;
import in.ellaria.database.DB_AddChatRooms;
import in.ellaria.database.DB_SetFavoriteThread;
import in.ellaria.database.Status;
import in.ellaria.im.AsyncForwardMessage;
import in.ellaria.im.AsyncLike;
import in.ellaria.model.JsonMessage;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;
import in.ellaria.model.UserWithRoomType;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.ArrayList;

public class MyFeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Row kinds the constructor switches on. The root view passed in must hold the views that kind
     * looks up; if one is missing, findViewById returns null and the sizing calls below throw.
     */
    private static final int HEADER = 0;
    private static final int CONTENT = 1;
    private static final int FOOTER = 2;
    private static final int TIP = 3;
    /**
     * View fields are filled only for the row kind that uses them and stay null for every other
     * kind. Code touching them must know which kind this holder was built as.
     */
    public SimpleDraweeView userImage;
    public SimpleDraweeView userImageBg;
    public TextView message;
    public TextView userName;
    public TextView date;
    public SimpleDraweeView veemImg;
    public SimpleDraweeView sticker;
    public View topBorder;
    public SimpleDraweeView privacyIcon;
    public SimpleDraweeView actionButton;
    public SimpleDraweeView veemPlayer;
    public SimpleDraweeView[] responseButtons;
    public View bottomSpacer;
    public LinearLayout actionsParent;
    public SimpleDraweeView actionReply;
    public SimpleDraweeView actionForward;
    public SimpleDraweeView actionFollow;
    public SimpleDraweeView actionLike;
    public TextView likesCounter;
    public Button shareProfileButton;
    public Button editProfile;
    public TextView footerTip;
    /**
     * Source of the shared state every handler reads: isBusy, userList, mActivity and the text and
     * image helpers.
     */
    private MyFeedFragmentAdapter adapter;

    /**
     * mScreenWidth is in pixels, and every size is that width times a fraction, cast to int, which
     * truncates. For example, with a width of 1080 the header background becomes 540 px tall and
     * the avatar 237 px square, since 1080 * 0.22 = 237.6.
     */
    public MyFeedViewHolder(View root, int type, int mScreenWidth, MyFeedFragmentAdapter adapter) {
        super(root);
        this.adapter = adapter;

        switch (type) {

            // Tip rows look up nothing, so all view fields stay null for them.
            case TIP:


                break;

            case HEADER:


                userImage = (SimpleDraweeView) root.findViewById(R.id.my_user_image);
                userImageBg = (SimpleDraweeView) root.findViewById(R.id.my_user_image_bg);
                userName = (TextView) root.findViewById(R.id.my_user_name);
                editProfile = (Button) root.findViewById(R.id.edit_profile);


                // The background and the shade overlay sized below both get half the screen width
                // as height, so the shade covers the background exactly.
                userImageBg.getLayoutParams().height = (int) (mScreenWidth * 0.5);

                userImage.getLayoutParams().width = (int) (mScreenWidth * 0.22);
                userImage.getLayoutParams().height = (int) (mScreenWidth * 0.22);

                userName.setTypeface(ApplicationProperties.fontRobotoLight);
                editProfile.setTypeface(ApplicationProperties.fontRobotoLight);

                // Routed to the edit_profile case in onClick.
                editProfile.setOnClickListener(this);

                View shadow = root.findViewById(R.id.shade);
                shadow.getLayoutParams().height = (int) (mScreenWidth * 0.5);


                break;
            case FOOTER:
                footerTip = (TextView) root.findViewById(R.id.footer_tip);
                shareProfileButton = (Button) root.findViewById(R.id.cast_button);


                shareProfileButton.setOnClickListener(this);
                shareProfileButton.setTypeface(ApplicationProperties.fontRobotoLight);
                // Starts hidden. When visible, its taps go to the cast_button case in onClick.
                shareProfileButton.setVisibility(View.GONE);

                footerTip.setTypeface(ApplicationProperties.fontRobotoLight);
                break;
            // This case has no body and falls into default, so any type value not matched above is
            // built as a content row.
            case CONTENT:

            default:



                userImage = (SimpleDraweeView) root.findViewById(R.id.im_user_image);
                userName = (TextView) root.findViewById(R.id.im_username);
                topBorder = root.findViewById(R.id.top_border);

                message = (TextView) root.findViewById(R.id.im_message);
                userName = (TextView) root.findViewById(R.id.im_username);
                date = (TextView) root.findViewById(R.id.im_date);
                veemImg = (SimpleDraweeView) root.findViewById(R.id.im_img);
                veemPlayer = (SimpleDraweeView) root.findViewById(R.id.im_img_player);
                sticker = (SimpleDraweeView) root.findViewById(R.id.im_sticker);
                privacyIcon = (SimpleDraweeView) root.findViewById(R.id.im_public_icon);
                actionButton = (SimpleDraweeView) root.findViewById(R.id.im_action_button);

                responseButtons = new SimpleDraweeView[3];
                responseButtons[0] = (SimpleDraweeView) root.findViewById(R.id.im_response_1);
                responseButtons[1] = (SimpleDraweeView) root.findViewById(R.id.im_response_2);
                responseButtons[2] = (SimpleDraweeView) root.findViewById(R.id.im_response_3);
                bottomSpacer = root.findViewById(R.id.bottom_border);
                actionsParent = (LinearLayout) root.findViewById(R.id.actions_parent);
                actionReply = (SimpleDraweeView) root.findViewById(R.id.reply);
                actionLike = (SimpleDraweeView) root.findViewById(R.id.like);
                actionFollow = (SimpleDraweeView) root.findViewById(R.id.follow);
                actionForward = (SimpleDraweeView) root.findViewById(R.id.forward);
                likesCounter = (TextView) root.findViewById(R.id.likes_counter);

                // At a width of 1080 these give a 540 px tall image and a 216 px player overlay.
                // The sticker is 432 px square, the action and response buttons 151 px, the avatar
                // 162 px, and the four small action icons 59 px (1080 * 0.055 = 59.4).
                veemImg.getLayoutParams().height = (int) (mScreenWidth * 0.5);
                // Fresco crops around this point when the hierarchy uses a focus crop, so a
                // centred point keeps the middle of the image in view inside the fixed height.
                veemImg.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.5f));
                veemPlayer.getLayoutParams().height = (int) (mScreenWidth * 0.2);
                sticker.getLayoutParams().height = (int) (mScreenWidth * 0.4);
                sticker.getLayoutParams().width = (int) (mScreenWidth * 0.4);
                actionButton.getLayoutParams().height = (int) (mScreenWidth * 0.14);
                actionButton.getLayoutParams().width = (int) (mScreenWidth * 0.14);
                userImage.getLayoutParams().height = (int) (mScreenWidth * 0.15);
                userImage.getLayoutParams().width = (int) (mScreenWidth * 0.15);
                responseButtons[0].getLayoutParams().height = (int) (mScreenWidth * 0.14);
                responseButtons[1].getLayoutParams().height = (int) (mScreenWidth * 0.14);
                responseButtons[2].getLayoutParams().height = (int) (mScreenWidth * 0.14);

                actionLike.getLayoutParams().height = (int) (mScreenWidth * 0.055);
                actionLike.getLayoutParams().width = (int) (mScreenWidth * 0.055);
                actionFollow.getLayoutParams().height = (int) (mScreenWidth * 0.055);
                actionFollow.getLayoutParams().width = (int) (mScreenWidth * 0.055);
                actionReply.getLayoutParams().height = (int) (mScreenWidth * 0.055);
                actionReply.getLayoutParams().width = (int) (mScreenWidth * 0.055);
                actionForward.getLayoutParams().height = (int) (mScreenWidth * 0.055);
                actionForward.getLayoutParams().width = (int) (mScreenWidth * 0.055);

                userName.setTypeface(ApplicationProperties.fontRobotoMedium);
                message.setTypeface(ApplicationProperties.fontRobotoLight);
                date.setTypeface(ApplicationProperties.fontRobotoLight);

                // These views are handled by this holder's own onClick.
                veemPlayer.setOnClickListener(this);
                veemImg.setOnClickListener(this);
                sticker.setOnClickListener(this);
                message.setOnClickListener(this);
                actionButton.setOnClickListener(this);
                userImage.setOnClickListener(this);

                responseButtons[0].setOnClickListener(this);
                responseButtons[1].setOnClickListener(this);
                responseButtons[2].setOnClickListener(this);

                // Each call builds a new listener, but all of them act alike because they read the
                // row position only when tapped. The parent containers get the same listener, so a
                // tap anywhere in an action's area counts, not only on the icon.
                actionForward.setOnClickListener(getOnActionPress());
                actionFollow.setOnClickListener(getOnActionPress());
                actionReply.setOnClickListener(getOnActionPress());
                actionLike.setOnClickListener(getOnActionPress());

                root.findViewById(R.id.forward_parent).setOnClickListener(getOnActionPress());
                root.findViewById(R.id.reply_parent).setOnClickListener(getOnActionPress());
                root.findViewById(R.id.like_parent).setOnClickListener(getOnActionPress());
                root.findViewById(R.id.follow_parent).setOnClickListener(getOnActionPress());


                break;
        }

    }

    /**
     * Every tap is ignored while adapter.isBusy is set. getLayoutPosition returns a negative value
     * when the holder is not laid out, for example just after its row was removed; the return
     * guards the userList lookups below.
     */
    @Override
    public void onClick(View v) {
        if (!adapter.isBusy) {
            int position = getLayoutPosition();
            if (position < 0) {
                return;
            }
            switch (v.getId()) {
                case R.id.im_img:
                case R.id.im_img_player:
                    openVeemPlayer(position);
                    break;
                // The favourite flag flips in memory first and is then written on the thread pool.
                // The redraw happens at once, without waiting for the database task.
                case R.id.feed_favorite:
                    if (adapter.userList.get(position).isFavorite()) {
                        adapter.userList.get(position).setIsFavorite(false);
                        new DB_SetFavoriteThread(adapter.mActivity, false, adapter.userList.get(position).getThreadID(), 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        adapter.userList.get(position).setIsFavorite(true);
                        new DB_SetFavoriteThread(adapter.mActivity, true, adapter.userList.get(position).getThreadID(), 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    adapter.notifyDataSetChanged();
                    break;
                case R.id.im_action_button:
                case R.id.im_response_1:
                case R.id.im_response_2:
                case R.id.im_response_3:
                    // A tag that is set and is not "invisible" makes the tap do nothing here.
                    // setupIncomingText sets the action button's tag to the first auto-reply name.
                    if (v != null && v.getTag() != null && !v.getTag().toString().equals("invisible")) {
                        break;
                    }
                    // buttons without a usable tag fall through to sharing the profile
                case R.id.cast_button:
                    // Builds a share link that carries the signed-in user's id and opens the
                    // Facebook share dialog with it. An analytics event then records the click.
                    ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse("feedapp.example/followme?who=" + UserInstance.getInstance().getmUserId() + "&what=101")).build();
                    ShareDialog.show(adapter.mActivity, content);
                    MixpanelEllaria.with(adapter.mActivity).track("Clicked Share Profile On FB");
                    break;
                case R.id.edit_profile:
                    // Opens the signed-in user's own profile, not the profile of the user shown in
                    // the row.
                    ActionHelper.openProfile(adapter.mActivity, UserInstance.getInstance().getmUserIdLong(), UserInstance.getInstance().getmUsername());

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns the listener for the follow, reply, like and forward actions. Unlike onClick, it
     * handles taps whether or not adapter.isBusy is set.
     */
    public View.OnClickListener getOnActionPress() {
        View.OnClickListener c = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getLayoutPosition();
                if (position < 0) {
                    return;
                }

                // The thread is fetched once per tap, at the position current at that moment.
                UserThread thread = adapter.userList.get(position);
                switch (v.getId()) {
                    case R.id.follow_parent:
                    case R.id.follow:

                        Utils.Log("test", "clicked follow");
                        Long userID = thread.getLastMessage().getSourceUserId();
                        // Tapping follow on one's own message does nothing. Otherwise the chat
                        // room is stored on the serial DB executor, so it is written in order with
                        // other tasks on that executor. The follow request runs on the thread
                        // pool, and the confirmation shows at once, before any reply from the
                        // server.
                        if (userID.longValue() != UserInstance.getInstance().getmUserIdLong()) {
                            ArrayList<UserWithRoomType> user = new ArrayList<>();
                            user.add(new UserWithRoomType(thread.getLastMessage().getUserName(), userID.longValue(), 1));
                            new DB_AddChatRooms(adapter.mActivity, user).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
                            new AsyncFollow(adapter.mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userID), "2");
                            EllariaApplication.getInstance().notifyMessage("You are now following " + thread.getLastMessage().getUserName());
                        }

                        break;
                    case R.id.reply_parent:
                    case R.id.reply:

                        // Opens a private chat with the thread's user, passing the thread id and
                        // type so the chat view can find the conversation.
                        ActionHelper.openPrivateChat(adapter.mActivity, thread.getUserName(), thread.getUserId(), thread.getThreadID(), thread.getThreadType());
                        break;
                    case R.id.like_parent:
                    case R.id.like:
                        Utils.Log("test", "clicked like");
                        // When offline the tap does nothing and shows no message.
                        if (Utils.isOnline(adapter.mActivity)) {
                            // A message that is not public or has no positive generic id cannot be
                            // liked through AsyncLike. A tap then sends a thumbs-up sticker to the
                            // thread's user instead.
                            if (!thread.getLastMessage().isPublic() || thread.getLastMessage().getGenericMessageID() <= 0) {

                                // non-public message: reply to the sender with a thumbs-up sticker
                                EllariaApplication.getInstance().sendUserMessage("_sticker_thumbs_up4_icon", 2, true, 0, thread.getUserName(), thread.getUserId(), true);
                                EllariaApplication.getInstance().notifyMessage("Message sent to " + thread.getUserName());

                                // After the sticker is sent, a non-favourite thread is removed
                                // from the feed. A favourite stays, with its last message
                                // rewritten locally as an outgoing type 2 sticker so the row shows
                                // what was sent. The return skips the like toggle below.
                                if (!thread.isFavorite()) {
                                    adapter.userList.remove(position);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter.userList.get(position).getLastMessage().setIsIncomingMessage(false);
                                    adapter.userList.get(position).getLastMessage().setType(2);
                                    adapter.userList.get(position).getLastMessage().setContent("_sticker_thumbs_up4_icon");
                                    adapter.notifyDataSetChanged();
                                }
                                return;
                            }

                            // The count and liked flag change on the row before AsyncLike runs, so
                            // the redraw shows the new state at once. Unliking stops at zero: 3
                            // becomes 2, while 0 stays 0.
                            if (thread.getLastMessage().isLiked()) {

                                int newLikes = thread.getLastMessage().getLikes();

                                if (newLikes > 0) {
                                    newLikes--;
                                }

                                adapter.userList.get(position).getLastMessage().setLikes(newLikes);
                                adapter.userList.get(position).getLastMessage().setIsLiked(false);

                                // Built after the local update, so the task gets the new count and
                                // liked flag.
                                PrivateMessage pm = new PrivateMessage(adapter.userList.get(position).getLastMessage());
                                new AsyncLike(pm, adapter.mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(thread.getLastMessage().getGenericMessageID()), "false"});


                            } else {

                                // Liking has no upper bound: 3 becomes 4.
                                int newLikes = thread.getLastMessage().getLikes();
                                newLikes++;

                                adapter.userList.get(position).getLastMessage().setLikes(newLikes);
                                adapter.userList.get(position).getLastMessage().setIsLiked(true);

                                PrivateMessage pm = new PrivateMessage(adapter.userList.get(position).getLastMessage());
                                boolean showSnack = false;
                                // Only a message of type 1 asks AsyncLike to show a snack. The row
                                // user's id is passed along too.
                                if (pm.getType() == 1) {
                                    showSnack = true;
                                }

                                new AsyncLike(pm, adapter.mActivity, String.valueOf(adapter.userList.get(position).getUserId()), showSnack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(thread.getLastMessage().getGenericMessageID()), "true"});

                            }
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case R.id.forward_parent:
                    case R.id.forward:

                        Utils.Log("test", "clicked forward");
                        // Forward is offered only when online, for a public message with a
                        // positive generic id that this user has not forwarded yet. In any other
                        // case the tap is ignored.
                        if (Utils.isOnline(adapter.mActivity) && thread.getLastMessage().isPublic() && thread.getLastMessage().getGenericMessageID() > 0 && !thread.getLastMessage().didIForwardThisMessage()) {
                            // This final copy lets the dialog callback reach the thread chosen
                            // when the dialog opened.
                            final UserThread finalThread = thread;
                            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.mActivity);
                            builder.setPositiveButton("share", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The message is marked as forwarded before the task starts.
                                    // The redraw then hides the forward icon, since
                                    // setupActionsButtons hides it for such messages, and the
                                    // guard above blocks a second forward.
                                    finalThread.getLastMessage().setDidIforwardThisMessage();
                                    new AsyncForwardMessage(finalThread.getLastMessage(), adapter.mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    adapter.notifyDataSetChanged();
                                    EllariaApplication.getInstance().notifyMessage(finalThread.getLastMessage().getUserName() + " message was shared");
                                }
                            });

                            // The title layout is inflated with no parent; only the font of its
                            // text view is set here. The dialog has just one button, so closing it
                            // any other way forwards nothing.
                            View view = LayoutInflater.from(adapter.mActivity).inflate(R.layout.formatted_alert_title, null);
                            TextView label = (TextView) view.findViewById(R.id.message);
                            label.setTypeface(ApplicationProperties.fontRobotoLight);

                            builder.setView(view);
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }

                        break;
                    default:
                        break;
                }
            }
        };

        return c;
    }

    /**
     * Chooses which action icons show for the row at position, based on message direction, public
     * status and generic id. Reply is always hidden. The counter is left blank at zero likes, so
     * "0" is never shown.
     */
    public void setupActionsButtons(int position) {
        UserThread thread = adapter.userList.get(position);
        if (thread.getLastMessage().getLikes() > 0) {
            likesCounter.setText(thread.getLastMessage().getLikes() + "");
        } else {
            likesCounter.setText("");
        }
        actionReply.setVisibility(View.GONE);
        // Outgoing messages: public ones show only like and its counter; private ones show no
        // actions.
        if (!thread.getLastMessage().isIncomingMessage()) {

            if (thread.getLastMessage().isPublic()) {
                actionForward.setVisibility(View.GONE);
                actionFollow.setVisibility(View.GONE);
                likesCounter.setVisibility(View.VISIBLE);
                actionLike.setVisibility(View.VISIBLE);

                if (thread.getLastMessage().isLiked()) {
                    // The liked state picks one of the two image URIs and switches the counter
                    // between the accent and grey colours. The same choice is made for incoming
                    // messages below.
                    actionLike.setImageURI(Uri.parse("res:///2130837784"));
                    likesCounter.setTextColor(ContextCompat.getColor(adapter.mActivity, R.color.accent));
                } else {
                    actionLike.setImageURI(Uri.parse("res:///2130837783"));
                    likesCounter.setTextColor(ContextCompat.getColor(adapter.mActivity, R.color.gray_buttons));
                }


            } else {
                actionForward.setVisibility(View.GONE);
                actionFollow.setVisibility(View.GONE);
                likesCounter.setVisibility(View.GONE);
                actionLike.setVisibility(View.GONE);
            }

        } else {
            // Incoming public messages with a positive generic id show like and its counter, plus
            // forward unless already forwarded. Follow shows only for forwarded messages or when
            // shouldShowFollow is true.
            if (thread.getLastMessage().isPublic() && thread.getLastMessage().getGenericMessageID() > 0) {
                actionForward.setVisibility(View.VISIBLE);
                likesCounter.setVisibility(View.VISIBLE);
                actionLike.setVisibility(View.VISIBLE);



                if (thread.getLastMessage().isForwardedMessage() || thread.getLastMessage().shouldShowFollow()) {
                    actionFollow.setVisibility(View.VISIBLE);
                } else {
                    actionFollow.setVisibility(View.GONE);
                }

                if (thread.getLastMessage().didIForwardThisMessage()) {
                    actionForward.setVisibility(View.GONE);
                } else {
                    actionForward.setVisibility(View.VISIBLE);
                }

                if (thread.getLastMessage().isLiked()) {
                    actionLike.setImageURI(Uri.parse("res:///2130837784"));
                    likesCounter.setTextColor(ContextCompat.getColor(adapter.mActivity, R.color.accent));
                } else {
                    actionLike.setImageURI(Uri.parse("res:///2130837783"));
                    likesCounter.setTextColor(ContextCompat.getColor(adapter.mActivity, R.color.gray_buttons));
                }

            } else {
                // Other incoming messages show at most the like icon, with a third image. A tap on
                // it sends the thumbs-up sticker handled in the like case above. For the one
                // sender id tested here, the like icon is hidden as well.
                actionForward.setVisibility(View.GONE);
                actionFollow.setVisibility(View.GONE);
                likesCounter.setVisibility(View.GONE);
                if(thread.getLastMessage().getSourceUserId().longValue() == 300L){
                    actionLike.setVisibility(View.GONE);
                }else {
                    actionLike.setVisibility(View.VISIBLE);
                    actionLike.setImageURI(Uri.parse("res:///2130837786"));
                }
            }
        }

    }

    /**
     * Renders the last message's JSON text as HTML through the adapter and hides the media image.
     * When there is at least one auto-reply, the first one's name sets both the image and the tag
     * of the action button, and onClick reads that tag. With a null or empty list, the button's
     * image and tag are left as they were.
     */
    public void setupIncomingText(int position) {
        JsonMessage mJsonMessaage = adapter.userList.get(position).getLastMessage().getJsonMessage();
        adapter.setTextViewHTML(message, mJsonMessaage.getText());
        message.setVisibility(View.VISIBLE);
        if (mJsonMessaage.getAutoReplies() != null) {
            if (mJsonMessaage.getAutoReplies().size() > 0) {
                adapter.setImageUri(actionButton, mJsonMessaage.getAutoReplies().get(0).getName());
                actionButton.setTag(mJsonMessaage.getAutoReplies().get(0).getName());
            }
        }
        veemImg.setVisibility(View.GONE);
    }

    /**
     * The message content goes in as veemID, and the type key is set only for types 4 and 2; for
     * any other type it is left out. A public status adds the poster's name and id.
     * IllegalStateException and BadTokenException are caught and printed, so a failed show does
     * not crash the app. These happen, for example, when the fragment manager has saved state or
     * the window is gone.
     */
    public void openVeemPlayer(int position) {
        try {
            VeemPreviewDialogBox veemPreviewDialogBox = new VeemPreviewDialogBox();
            Bundle mExtras = new Bundle();

            mExtras.putString("veemID", adapter.userList.get(position).getLastMessage().getContent());

            if (adapter.userList.get(position).getLastMessage().getType() == 4)
                mExtras.putInt("type", 4);
            else if (adapter.userList.get(position).getLastMessage().getType() == 2)
                mExtras.putInt("type", 2);

            if (Status.isPublic(adapter.userList.get(position).getLastMessage().getStatus())) {
                mExtras.putBoolean("fromEllariaCast", true);
                mExtras.putString("caster_name", adapter.userList.get(position).getUserName());
                mExtras.putString("caster_id", String.valueOf(adapter.userList.get(position).getUserId()));
            }

            veemPreviewDialogBox.setArguments(mExtras);
            // With no activity the dialog is built but never shown.
            if (adapter.mActivity != null) {
                veemPreviewDialogBox.show(adapter.mActivity.getSupportFragmentManager(), "");
            }

        } catch (IllegalStateException | WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
}

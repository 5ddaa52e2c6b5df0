/*
 * Binds each UserThread in the hosting activity's pms list to an item_thread row. onBindViewHolder
 * reads the thread at the row's position and fills in the name, a one-line preview from
 * getPreview, the unread counter and the favourite mark. It then loads a photo whose link
 * getImageUri picks by thread type. The screen width is read once in the constructor and sizes the
 * photo at 12% of it, both in the holder's layout params and in the resize request, so those two
 * must change together.
 */
package in.ellaria.activitys.ellariaActivity.privateMessageAdapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.model.HandShake;
import in.ellaria.model.PrivateMessage;
import in.ellaria.model.UserThread;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.RequestsConstants;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.FbEvents;

/**
 * The chat threads in the main screen's drawer. It binds activity.pms directly; the activity
 * refills that list and calls notifyDataSetChanged. A tap opens the thread's chat.
 */
public class PrivateMessageAdapter extends RecyclerView.Adapter<PrivateMessageAdapter.ThreadViewHolder> {

    /**
     * Type codes compared with PrivateMessage.getType() in getPreview; any other code previews as
     * an empty line.
     */
    private final int TYPE_MESSAGE = 1;
    private final int TYPE_VEEM = 2;
    private final int TYPE_PHOTO = 4;

    private EllariaActivity activity;
    /**
     * Set only in the constructor, so a later change in screen width does not reach rows or
     * holders.
     */
    private int screenWidth;

    public PrivateMessageAdapter(RecyclerView recyclerView, EllariaActivity activity) {
        this.activity = activity;
        screenWidth = activity.getScreenWidthPx();
    }

    @Override
    public ThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves attaching to the RecyclerView, which adds the row
        // itself.
        View v = LayoutInflater.from(activity).inflate(R.layout.item_thread, parent, false);
        return new ThreadViewHolder(v, screenWidth);
    }

    @Override
    public void onBindViewHolder(ThreadViewHolder holder, int position) {
        final UserThread userThread = activity.pms.get(position);

        // Anonymous threads (type 3) keep the sender hidden, as the chat title does.
        final String name = userThread.getThreadType() == 3 ? "Anonymous" : userThread.getUserName();
        holder.name.setText(name);
        holder.lastMessage.setText(getPreview(userThread.getLastMessage()));

        // Holders are reused, so both branches must set visibility, or a count from an earlier
        // thread would stay on this row.
        if (userThread.getUnReadMessages() > 0) {
            holder.counter.setVisibility(View.VISIBLE);
            holder.counter.setText(String.valueOf(userThread.getUnReadMessages()));
        } else {
            holder.counter.setVisibility(View.GONE);
        }
        // Set on every bind for the same reuse reason as the counter.
        holder.favorite.setVisibility(userThread.isFavorite() ? View.VISIBLE : View.GONE);

        Uri imageUri = getImageUri(userThread);
        if (imageUri != null)
            ImageLoadHelper.loadUriImageWithResize(holder.image, imageUri, (int) (screenWidth * 0.12), (int) (screenWidth * 0.12));
        else
            holder.image.setImageURI((Uri) null);

        // A new listener replaces the old one on each bind, capturing this row's thread.
        holder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The real user name is passed even for anonymous threads; only the row's label
                // hides it.
                ActionHelper.openPrivateChat(activity, userThread.getUserName(), userThread.getUserId(),
                        userThread.getThreadID(), userThread.getThreadType());
                FbEvents.openChat("DRAWER");
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows, so onBindViewHolder is never reached with a null pms.
        return activity.pms == null ? 0 : activity.pms.size();
    }

    private Uri getImageUri(UserThread userThread) {
        switch (userThread.getThreadType()) {
            case 3:
                // The anonymous photo link comes with the handshake; before it there is none.
                String anonymousPhotoUrl = HandShake.getInstance().getAnonymousPhotoUrl();
                return anonymousPhotoUrl != null ? Uri.parse(anonymousPhotoUrl) : null;
            case 2:
                // Thread type 2 uses the chat photo base, and all other types the profile photo
                // base, both followed by the user id.
                return Uri.parse(RequestsConstants.ChatePhotoUrlHQ + userThread.getUserId());
            default:
                return Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userThread.getUserId());
        }
    }

    /**
     * One line under the name: the text of a text message, otherwise what kind of message it is.
     */
    private String getPreview(PrivateMessage message) {
        // A missing message or content gives an empty line, checked before the sticker test so
        // content is never read when null.
        if (message == null || message.getContent() == null)
            return "";
        if (message.isSticker())
            return activity.getString(R.string.screens_preview_sticker);
        switch (message.getType()) {
            case TYPE_MESSAGE:
                return message.getContent();
            case TYPE_VEEM:
                return activity.getString(R.string.screens_preview_veem);
            case TYPE_PHOTO:
                return activity.getString(R.string.screens_preview_photo);
            default:
                return "";
        }
    }

    public static class ThreadViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rlItem;
        public SimpleDraweeView image;
        public TextView name, lastMessage, counter;
        public ImageView favorite;

        public ThreadViewHolder(View itemView, int screenWidth) {
            super(itemView);
            rlItem = (RelativeLayout) itemView.findViewById(R.id.rl_thread_item);
            image = (SimpleDraweeView) itemView.findViewById(R.id.im_thread_user_image);
            name = (TextView) itemView.findViewById(R.id.tv_thread_name);
            lastMessage = (TextView) itemView.findViewById(R.id.tv_thread_last_message);
            counter = (TextView) itemView.findViewById(R.id.tv_thread_counter);
            favorite = (ImageView) itemView.findViewById(R.id.im_thread_favorite);

            // Sizes the photo to a square of 12% of the screen width, matching the resize in
            // onBindViewHolder.
            image.getLayoutParams().height = (int) (screenWidth * 0.12);
            image.getLayoutParams().width = (int) (screenWidth * 0.12);
            name.setTypeface(ApplicationProperties.fontRobotoMedium);
            lastMessage.setTypeface(ApplicationProperties.fontRobotoLight);
        }
    }
}

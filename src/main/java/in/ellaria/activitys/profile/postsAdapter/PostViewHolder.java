/*
 * Holds the views of one post row and sizes and styles them once when the row is created, so a
 * RecyclerView adapter can rebind new data into the same row without looking the views up again.
 * The constructor finds each child by id, scales the like and forward icons and the post image
 * from the screen width it is given, and applies the typefaces held in ApplicationProperties.
 */
package in.ellaria.activitys.profile.postsAdapter;

import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;

/**
 * this is the ViewHolder for the list items, i this way we can modify
 * the views from the parent list and prevent duplications
 */
public class PostViewHolder extends RecyclerView.ViewHolder {


    public RelativeLayout postParent;
    public RelativeLayout forwardParent;
    public RelativeLayout likeParent;
    public RelativeLayout replyParent;
    public LinearLayout actionsParent;

    /**
     * This field and the ones at privacyIcon, actionButton, userImageBg, bottomSpacer, screenWidth
     * and screenHeight are not set by the constructor, so they keep Java defaults (null or 0)
     * until other code assigns them.
     */
    public SimpleDraweeView[] responseButtons;
    public SimpleDraweeView privacyIcon;
    public SimpleDraweeView actionButton;

    public SimpleDraweeView userImage;
    public SimpleDraweeView userImageBg;
    public SimpleDraweeView veemImg;
    public SimpleDraweeView veemPlayer;
    public SimpleDraweeView sticker;
    public SimpleDraweeView actionLike;
    public SimpleDraweeView actionForward;
    public SimpleDraweeView actionFollow;

    public TextView userName;
    public TextView message;
    public TextView date;
    public TextView likesCounter;
    public TextView actionReply;

    public View bottomSpacer;

    public int screenWidth;
    public int screenHeight;

    /**
     * itemView must contain every id looked up here, because a missing view makes the later
     * setTypeface, setText or getLayoutParams call throw NullPointerException.
     */
    public PostViewHolder(View itemView, int pScreenWidth) {

        super(itemView);

        userName = itemView.findViewById(R.id.im_username);
        message = itemView.findViewById(R.id.im_message);
        date = itemView.findViewById(R.id.im_date);
        userImage = itemView.findViewById(R.id.im_user_image);
        veemImg = itemView.findViewById(R.id.im_img);
        veemPlayer = itemView.findViewById(R.id.im_img_player);
        sticker = itemView.findViewById(R.id.im_sticker);
        actionsParent = itemView.findViewById(R.id.actions_parent);
        actionLike = itemView.findViewById(R.id.like);
        likesCounter = itemView.findViewById(R.id.likes_counter);
        actionForward = itemView.findViewById(R.id.forward);
        actionReply = itemView.findViewById(R.id.reply);
        actionFollow = itemView.findViewById(R.id.follow);;

        actionReply.setTypeface(ApplicationProperties.fontRobotoLight);
        // Every row gets the same reply label, with padding spaces, and the follow icon is hidden
        // in every post row.
        actionReply.setText(" Reply privately ");
        actionFollow.setVisibility(View.GONE);


        likeParent = itemView.findViewById(R.id.like_parent);
        forwardParent = itemView.findViewById(R.id.forward_parent);
        replyParent = itemView.findViewById(R.id.reply_parent);

        // Both icons stay square at 5.5% of the screen width, and the cast truncates: a 1080 px
        // wide screen gives (int) 59.4 = 59 px per side.
        actionLike.getLayoutParams().height = (int) (pScreenWidth * 0.055);
        actionLike.getLayoutParams().width = (int) (pScreenWidth * 0.055);
        actionForward.getLayoutParams().height = (int) (pScreenWidth * 0.055);
        actionForward.getLayoutParams().width = (int) (pScreenWidth * 0.055);

        // Only the height is set, to 70% of the screen width, so 1080 px gives 756 px, and the
        // width stays as the layout defines it.
        veemImg.getLayoutParams().height = (int) (pScreenWidth * 0.7);
        // The focus point (0.5, 0.5) is the centre of the image, which Fresco keeps in view when
        // the hierarchy crops around its focus point.
        veemImg.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.5f));

        userName.setTypeface(ApplicationProperties.fontRobotoMedium);
        message.setTypeface(ApplicationProperties.fontRobotoLight);
        date.setTypeface(ApplicationProperties.fontRobotoLight);


        postParent = itemView.findViewById(R.id.post_item);

    }

}

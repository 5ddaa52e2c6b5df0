/*
 * Caches the child views of one feed row so binding code can reach them without repeated lookups.
 * The constructor chooses which views to look up from the view type: type 0 is a row holding only
 * a pager, and every other type is a full message card whose views are found by id. Fields that a
 * row type does not look up stay null, so code binding a holder must touch only the fields that
 * match the type it was created with.
 */
package in.ellaria.activitys.ellariaActivity.feedAdapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.customviews.AutoResizeTextView;
import in.ellaria.customviews.ViewPagerCustomDuration;

public class FeedViewHolder extends RecyclerView.ViewHolder {
    /**
     * Public fields can be reached from outside this package; the package-private ones only from
     * classes in the feedAdapter package.
     */
    public TextView message;
    LinearLayout actionsParent;
    View bottomSpacer;
    View topBorder;
    public SimpleDraweeView userImage;
    SimpleDraweeView privacyIcon;
    public TextView userName;
    public TextView date;
    public SimpleDraweeView veemImg;
    SimpleDraweeView veemPlayer;
    public SimpleDraweeView sticker;
    /**
     * Holds the three response buttons in order, filled from the first, second and third response
     * ids, so valid indexes are 0 to 2.
     */
    SimpleDraweeView[] responseButtons;
    SimpleDraweeView actionButton;
    public SimpleDraweeView favorite;
    public ViewPagerCustomDuration pager;
    TextView actionReply;
    SimpleDraweeView actionLike;
    SimpleDraweeView actionFollow;
    SimpleDraweeView actionForward;
    TextView likesCounter;
    TextView forwardTextView;
    SimpleDraweeView forwardIcon;
    CardView cvItemFeed;

    /**
     * Package-private, so holders can only be built from within the feedAdapter package.
     */
    FeedViewHolder (View itemView, int viewType) {
        super(itemView);
        switch (viewType) {
            // View type 0 carries just the pager; every message, image and action field of such a
            // holder stays null.
            case 0: {
                pager = (ViewPagerCustomDuration) itemView.findViewById(R.id.pager);
                break;
            }
            // Any type other than 0, negative values included, lands here and expects the
            // message-card layout; if an id is absent, findViewById returns null and the setter
            // calls below throw a NullPointerException.
            default : {
                topBorder = itemView.findViewById(R.id.top_border);
                message = (TextView) itemView.findViewById(R.id.im_message);
                userName = (TextView) itemView.findViewById(R.id.im_username);
                date = (TextView) itemView.findViewById(R.id.im_date);
                veemImg = (SimpleDraweeView) itemView.findViewById(R.id.im_img);
                veemPlayer = (SimpleDraweeView) itemView.findViewById(R.id.im_img_player);
                favorite = (SimpleDraweeView) itemView.findViewById(R.id.feed_favorite);
                sticker = (SimpleDraweeView) itemView.findViewById(R.id.im_sticker);
                userImage = (SimpleDraweeView) itemView.findViewById(R.id.im_user_image);
                privacyIcon = (SimpleDraweeView) itemView.findViewById(R.id.im_public_icon);
                actionButton = (SimpleDraweeView) itemView.findViewById(R.id.im_action_button);
                // The counter is found only to be hidden and is not kept in a field; INVISIBLE
                // rather than GONE keeps its space in the layout.
                AutoResizeTextView tvMessagesCounter = (AutoResizeTextView) itemView.findViewById(R.id.im_messages_counter);
                tvMessagesCounter.setVisibility(View.INVISIBLE);
                responseButtons = new SimpleDraweeView[3];
                responseButtons[0] = (SimpleDraweeView) itemView.findViewById(R.id.im_response_1);
                responseButtons[1] = (SimpleDraweeView) itemView.findViewById(R.id.im_response_2);
                responseButtons[2] = (SimpleDraweeView) itemView.findViewById(R.id.im_response_3);
                bottomSpacer = itemView.findViewById(R.id.bottom_border);
                actionsParent = (LinearLayout) itemView.findViewById(R.id.actions_parent);
                actionReply = (TextView) itemView.findViewById(R.id.reply);
                // The reply label's font and text do not depend on the row's data, so they are
                // fixed once when the holder is created rather than on each bind.
                actionReply.setTypeface(ApplicationProperties.fontRobotoMedium);
                actionReply.setText(R.string.reply_privatle_double_space);
                actionLike = (SimpleDraweeView) itemView.findViewById(R.id.like);
                actionFollow = (SimpleDraweeView) itemView.findViewById(R.id.follow);
                actionForward = (SimpleDraweeView) itemView.findViewById(R.id.forward);
                likesCounter = (TextView) itemView.findViewById(R.id.likes_counter);
                cvItemFeed = (CardView) itemView.findViewById(R.id.feed_item_card);
                forwardIcon = (SimpleDraweeView) itemView.findViewById(R.id.im_forward_icon);
                forwardTextView = (TextView) itemView.findViewById(R.id.im_forward_username);
                break;
            }
        }
    }
}

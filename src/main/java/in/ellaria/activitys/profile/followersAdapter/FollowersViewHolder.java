/*
 * Holds the views of one item_follower card, looked up once when the holder is built, and sets
 * their fonts.
 */
package in.ellaria.activitys.profile.followersAdapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;

public class FollowersViewHolder extends RecyclerView.ViewHolder {

    /**
     * These fields are public because the adapters read them and attach listeners to them
     * directly.
     */
    public CardView rlRoot;
    public TextView name;
    public TextView status;
    public SimpleDraweeView image;

    public ImageView btnFollow;

    public FollowersViewHolder(View itemView) {
        super(itemView);

        // Each id must exist in the inflated layout with the cast type, or the cast or a later
        // access fails.
        rlRoot = (CardView) itemView.findViewById(R.id.follower_item);
        name = (TextView) itemView.findViewById(R.id.follower_username);
        status = (TextView) itemView.findViewById(R.id.follower_status);
        image = (SimpleDraweeView) itemView.findViewById(R.id.follower_image);
        btnFollow = (ImageView) itemView.findViewById(R.id.item_btn_follow);

        // Fonts are set once here because they stay the same for every row bound to this holder.
        name.setTypeface(ApplicationProperties.fontRobotoMedium);
        status.setTypeface(ApplicationProperties.fontRobotoLight);

    }
}

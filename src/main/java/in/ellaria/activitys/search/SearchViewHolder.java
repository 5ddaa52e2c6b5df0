/*
 * Caches the views of one search result row and sets them up once when the row is created. The
 * chat and follow buttons start hidden, the avatar and buttons are sized from the screen width
 * passed in, and the typefaces from ApplicationProperties are applied.
 */
package in.ellaria.activitys.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;

/**
 * this is the ViewHolder for the Search fragment list items, i this way we can modify
 * the views from the parent list and prevent duplications
 */
 public class SearchViewHolder extends RecyclerView.ViewHolder {

    public TextView name;
    public TextView status;
    public SimpleDraweeView image;
    public RelativeLayout rlItem;
    public ImageView btnFollow;
    public Button btnChat;

    /**
     * itemView must contain all six ids, or the visibility, size or typeface calls below throw
     * NullPointerException.
     */
    public SearchViewHolder(View itemView, int pScreenWidth) {

        super(itemView);

        name = itemView.findViewById(R.id.search_username);;
        status = itemView.findViewById(R.id.search_status);;
        image = itemView.findViewById(R.id.search_image);
        rlItem = itemView.findViewById(R.id.rl_user_search);
        btnFollow = itemView.findViewById(R.id.search_btn_follow);
        btnChat = itemView.findViewById(R.id.search_btn_chat);

        // Both buttons start GONE in every row, so any binding code that needs them must make them
        // visible again.
        btnChat.setVisibility(View.GONE);
        btnFollow.setVisibility(View.GONE);

        // The avatar stays square at 17% of the screen width: 1080 px gives (int) 183.6 = 183 px
        // per side.
        image.getLayoutParams().height = (int) (pScreenWidth * 0.17);
        image.getLayoutParams().width = (int) (pScreenWidth * 0.17);

        // Only the chat button's width is set (19%, so 1080 px gives 205 px). The follow icon is
        // square at 7%, so 1080 px gives 75 px.
        btnChat.getLayoutParams().width = (int) (pScreenWidth * 0.19);
        btnFollow.getLayoutParams().height = (int) (pScreenWidth * 0.07);
        btnFollow.getLayoutParams().width = (int) (pScreenWidth * 0.07);

        btnChat.setTypeface(ApplicationProperties.fontRobotoMedium);
        name.setTypeface(ApplicationProperties.fontRobotoMedium);
        status.setTypeface(ApplicationProperties.fontRobotoLight);

    }

}

/*
 * Holds the views of one online-user row, sizes them once from the screen width OnlineAdapter
 * passes in, and applies Roboto typefaces.
 */
package in.ellaria.activitys.ellariaActivity.onlineAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.customviews.AutoResizeTextView;

public class OnlineViewHolder extends RecyclerView.ViewHolder {


    public TextView name, line;
    public SimpleDraweeView image;
    public Button btnAction;
    public RelativeLayout rlItem;
    public AutoResizeTextView counter;

    public OnlineViewHolder(View itemView, int screenWidth) {
        super(itemView);
        name = (TextView) itemView.findViewById(R.id.tv_username);
        line = (TextView) itemView.findViewById(R.id.tv_line);
        btnAction = (Button) itemView.findViewById(R.id.btn_action);
        image = (SimpleDraweeView) itemView.findViewById(R.id.im_user_image);
        rlItem = (RelativeLayout) itemView.findViewById(R.id.online_user_item);
        counter = (AutoResizeTextView) itemView.findViewById(R.id.pm_messages_counter);

        // Sizes are fractions of screen width, e.g. on a 1080 px screen the avatar is 183 px
        // square (17%) and the button 205 px wide (19%). OnlineAdapter may later set the avatar to
        // 45 dp on HDPI NORMAL screens.
        image.getLayoutParams().height = (int) (screenWidth * 0.17);
        image.getLayoutParams().width = (int) (screenWidth * 0.17);
        btnAction.getLayoutParams().width = (int) (screenWidth * 0.19);
        btnAction.setTypeface(ApplicationProperties.fontRobotoMedium);
        name.setTypeface(ApplicationProperties.fontRobotoMedium);
        line.setTypeface(ApplicationProperties.fontRobotoLight);
    }


}

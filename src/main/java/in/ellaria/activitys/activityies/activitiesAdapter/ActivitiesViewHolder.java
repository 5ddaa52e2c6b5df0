/*
 * Holds the views of one activity row, looks them up once, and sizes and styles them from the
 * screen width, so the adapter only sets content and visibility. Sizes are fractions of
 * screenWidth in pixels: on a 1080 px screen the photo is 183 px square, the action button is 205
 * px wide and the follow icon is 75 px square.
 */
package in.ellaria.activitys.activityies.activitiesAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;

public class ActivitiesViewHolder extends RecyclerView.ViewHolder {
    public TextView tvContent, tvDate;
    public RelativeLayout rlParent;
    public SimpleDraweeView image;
    public Button btnAction;
    public ImageView btnFollow;

    public ActivitiesViewHolder(View v,int screenWidth) {
        super(v);
        rlParent = (RelativeLayout) v.findViewById(R.id.rl_activity);
        image = (SimpleDraweeView) v.findViewById(R.id.user_image);
        tvContent = (TextView) v.findViewById(R.id.tv_content);
        btnAction = (Button) v.findViewById(R.id.btn_action);
        tvDate = (TextView) v.findViewById(R.id.tv_date);
        btnFollow = (ImageView) v.findViewById(R.id.btn_follow);
        // Starts hidden; the adapter decides on each bind whether to show it.
        btnFollow.setVisibility(View.GONE);

        btnAction.getLayoutParams().width = (int)(screenWidth*0.19);
        btnAction.setTypeface(ApplicationProperties.fontRobotoMedium);

        image.getLayoutParams().height = (int)(screenWidth*0.17);
        image.getLayoutParams().width = (int)(screenWidth*0.17);
        btnFollow.getLayoutParams().height = (int)(screenWidth*0.07);
        btnFollow.getLayoutParams().width = (int)(screenWidth*0.07);
        tvContent.setTypeface(ApplicationProperties.fontRobotoLight);
        tvDate.setTypeface(ApplicationProperties.fontRobotoLight);



    }
}

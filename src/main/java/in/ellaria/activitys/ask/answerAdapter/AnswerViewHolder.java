/*
 * Looks up the row's views from item_answer once per holder, so AnswerAdapter can set text, image
 * and listeners without calling findViewById on every bind. The constructor also makes the photo a
 * square 17% of the given screen width and applies the shared Roboto typefaces from
 * ApplicationProperties.
 */
package in.ellaria.activitys.ask.answerAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;

public class AnswerViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout rlParent;
    public TextView tvName;
    public TextView tvAnswer;
    public TextView tvDate;
    public SimpleDraweeView image;

    public AnswerViewHolder(View itemView, int screenWidth) {
        super(itemView);
        rlParent = (RelativeLayout) itemView.findViewById(R.id.rl_activity);
        image = (SimpleDraweeView) itemView.findViewById(R.id.user_image);
        tvName =  (TextView) itemView.findViewById(R.id.tv_name);
        tvAnswer = (TextView) itemView.findViewById(R.id.tv_answer);
        tvDate = (TextView) itemView.findViewById(R.id.tv_date);

        // Editing the layout params in place before the view is attached means the first layout
        // already uses this square size, for example 183 px on a 1080 px wide screen.
        image.getLayoutParams().height = (int) (screenWidth * 0.17);
        image.getLayoutParams().width = (int) (screenWidth * 0.17);

        tvName.setTypeface(ApplicationProperties.fontRobotoMedium);
        tvDate.setTypeface(ApplicationProperties.fontRobotoLight);
        tvAnswer.setTypeface(ApplicationProperties.fontRobotoLight);
    }
}

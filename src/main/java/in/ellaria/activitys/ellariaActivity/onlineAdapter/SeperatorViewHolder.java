/*
 * Holds the one text view of a separator row and gives it the light italic Roboto typeface.
 */
package in.ellaria.activitys.ellariaActivity.onlineAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;

public class SeperatorViewHolder extends RecyclerView.ViewHolder {

    public int screenWidth;
    public TextView text;

    public SeperatorViewHolder(View itemView, int screenWidth) {
        super(itemView);
        // OnlineAdapter fills this view at bind time with the row's preferred name.
        text = (TextView) itemView.findViewById(R.id.tv_text);
        text.setTypeface(ApplicationProperties.fontRobotoLightItalic);
    }


}

/*
 * Feeds an autocomplete search field with user threads, showing each name with a resized profile
 * image and opening that user's profile on tap. The full list is kept in users and handed,
 * together with this adapter, to the UserThreadFilter built in getFilter. getCount, getItem and
 * getView read only filteredUsers, which starts empty and is public, so rows appear only once that
 * list is filled.
 */
package in.ellaria.activitys.search.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.model.UserThread;
import in.ellaria.network.ImageLoadHelper;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteCustomAdapter extends ArrayAdapter<UserThread> {

    private final List<UserThread> users;
    public List<UserThread> filteredUsers = new ArrayList<UserThread>();
    int screenWidth, screenHeight;
    private SearchActivity activity;

    public AutoCompleteCustomAdapter(Context context, List<UserThread> users, int screenWidth, SearchActivity activity) {
        // Resource 0 is passed because getView is overridden and inflates its own layout.
        super(context, 0, users);
        this.activity = activity;
        this.users = users;
        this.screenWidth = screenWidth;

    }

    @Override
    public int getCount() {
        return filteredUsers.size();
    }

    @Override
    public UserThread getItem(int position) {
        return filteredUsers.get(position);
    }

    @Override
    public Filter getFilter() {
        // A new filter is built on every call, always over the full users list.
        return new UserThreadFilter(this, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserThread userThread = filteredUsers.get(position);

        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_search_user, parent, false);

        // The chat, status and follow controls are hidden, leaving only the name and the image.
        convertView.findViewById(R.id.search_btn_chat).setVisibility(View.GONE);

        TextView tvName = (TextView) convertView.findViewById(R.id.search_username);
        SimpleDraweeView ivIcon = (SimpleDraweeView) convertView.findViewById(R.id.search_image);
        convertView.findViewById(R.id.search_status).setVisibility(View.GONE);
        convertView.findViewById(R.id.search_btn_follow).setVisibility(View.GONE);
        CardView view = (CardView) convertView.findViewById(R.id.user_search_card);

        tvName.setText(userThread.getUserName());
        tvName.setTypeface(ApplicationProperties.fontRobotoMedium);


        // The image is a square of 20% of the screen width; for example, 1080 px gives 216 px,
        // with the cast truncating any fraction.
        ImageLoadHelper.loadIdImageWithResize(ivIcon, "" + userThread.getUserId(), (int) (screenWidth * 0.2), (int) (screenWidth * 0.2));


        // Each row's listener captures its own userThread and opens NewProfileActivity with that
        // user's id and name as extras.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in1 = new Intent(activity, NewProfileActivity.class);
                in1.putExtra("userID", userThread.getUserId());
                in1.putExtra("userName", userThread.getUserName());
                activity.startActivity(in1);
            }
        });
        return convertView;
    }
}

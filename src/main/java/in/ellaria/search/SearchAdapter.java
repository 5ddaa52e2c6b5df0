/*
 * Shows user search results as cards in a RecyclerView and turns a tap on a card into a follow
 * request plus an opened private conversation. The owning SearchActivity pushes a new result list
 * through updateDataSource, which hides its progress bar and redraws every row. Each bound row
 * reads the same list that the click handler later indexes by adapter position, so the list must
 * not change between binding and tapping without a fresh notify. Follower counts are shown only
 * for broadcast-style and private chat room entries, abbreviated to thousands once they reach
 * 1000.
 */
package in.ellaria.search;

import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.model.UserProfile;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.utils.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.PersonViewHolder> implements View.OnClickListener {

    private SearchActivity mActivity;
    private int mScreenWidth;
    private int searchType;
    private boolean isBusy;
    /**
     * Replaced as a whole by updateDataSource and read by both onBindViewHolder and onClick, so
     * its indices must match what the RecyclerView currently shows.
     */
    private List<UserProfile> profileLists;
    /**
     * Kept only so onClick can map a tapped view back to an adapter position.
     */
    private RecyclerView recyclerView;

    public SearchAdapter(SearchActivity activity, int screenWidth, RecyclerView recyclerView) {
        this.mActivity = activity;
        this.mScreenWidth = screenWidth;
        profileLists = new ArrayList<>();
        this.recyclerView = recyclerView;
        isBusy = false;
    }

    /**
     * Caches the row's child views once per inflated row so binding does no repeated lookups.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView personName;
        TextView personLine;
        TextView followers;
        SimpleDraweeView personPhoto;
        ImageView friendshipImage;
        ImageView ellariaCastSymbol;

        PersonViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            personName = (TextView) itemView.findViewById(R.id.person_name);
            personLine = (TextView) itemView.findViewById(R.id.person_age);
            followers = (TextView) itemView.findViewById(R.id.person_followers);
            personPhoto = (SimpleDraweeView) itemView.findViewById(R.id.profile_photo);
            friendshipImage = (ImageView) itemView.findViewById(R.id.person_friendship);
            ellariaCastSymbol = (ImageView) itemView.findViewById(R.id.person_veemscast);
        }
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_user_layout, viewGroup, false);
        PersonViewHolder pvh = new PersonViewHolder(v);

        // Makes the photo height track the screen width, for example 1080 px wide gives 1080 / 2.5
        // = 432 px.
        pvh.personPhoto.getLayoutParams().height = (int) (mScreenWidth / 2.5);
        // The adapter itself is the one listener for every card; onClick works out which row was
        // tapped from the view it receives.
        pvh.cv.setOnClickListener(this);

        pvh.ellariaCastSymbol.bringToFront();

        pvh.followers.setTypeface(ApplicationProperties.fontRobotoLight);
        pvh.personName.setTypeface(ApplicationProperties.fontRobotoMedium);
        pvh.personLine.setTypeface(ApplicationProperties.fontRobotoLight);

        return pvh;
    }

    @Override
    public void onBindViewHolder(PersonViewHolder personViewHolder, int i) {

        personViewHolder.personName.setText(profileLists.get(i).getUserName());
        personViewHolder.personLine.setText(profileLists.get(i).getLine());
        Uri userIamgeUri;
        // A link ending in "no-face.jpeg" is replaced by a bundled drawable URI instead of being
        // loaded from the link.
        if (!profileLists.get(i).getPhotoLink().endsWith("no-face.jpeg"))
            userIamgeUri = Uri.parse(profileLists.get(i).getPhotoLink());
        else
            userIamgeUri = Uri.parse("res:///2130837923");
        // show the thumbnail image

        personViewHolder.personPhoto.setImageURI(userIamgeUri);
        // INVISIBLE rather than GONE keeps the icon's space so the row layout does not shift
        // between users.
        if (mActivity.isUserExits(String.valueOf(profileLists.get(i).getUserID())))
            personViewHolder.friendshipImage.setVisibility(View.VISIBLE);
        else
            personViewHolder.friendshipImage.setVisibility(View.INVISIBLE);

        // Every branch sets the visibility of the broadcast symbol and the follower text
        // explicitly because recycled holders keep whatever the previous row left there.
        if (profileLists.get(i).isOneToMany()) { //veemscast type threads
            personViewHolder.ellariaCastSymbol.setVisibility(View.VISIBLE);
            personViewHolder.ellariaCastSymbol.bringToFront();
            personViewHolder.followers.setText(profileLists.get(i).getFollowersCount() + " followers");
            try {
                // Abbreviates counts of 1000 or more by dropping to hundreds: 12345 becomes 123,
                // printed as "12.3K followers"; 5000 becomes 50 with a zero remainder, printed as
                // "5K followers". Counts below 1000 keep the raw text set above, and text that
                // does not parse also keeps it.
                int followers = Integer.parseInt(profileLists.get(i).getFollowersCount());

                if (followers >= 1000) {

                    followers = followers / 100;

                    if (followers % 10 >= 1)
                        personViewHolder.followers.setText(followers / 10 + "." + followers % 10 + "K followers");
                    else
                        personViewHolder.followers.setText(followers / 10 + "K followers");
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            personViewHolder.followers.setVisibility(View.VISIBLE);
        } else if (profileLists.get(i).getChatRoomType() == 2) { //private chat room type
            personViewHolder.ellariaCastSymbol.setVisibility(View.INVISIBLE);
            personViewHolder.followers.setText(profileLists.get(i).getFollowersCount() + " followers");

            try {
                int followers = Integer.parseInt(profileLists.get(i).getFollowersCount());

                if (followers >= 1000) {

                    followers = followers / 100;

                    if (followers % 10 >= 1)
                        personViewHolder.followers.setText(followers / 10 + "." + followers % 10 + "K followers");
                    else
                        personViewHolder.followers.setText(followers / 10 + "K followers");
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            personViewHolder.followers.setVisibility(View.VISIBLE);
        } else { // other thread types
            personViewHolder.ellariaCastSymbol.setVisibility(View.INVISIBLE);
            // GONE removes the follower line entirely for other room types, so no empty space is
            // left.
            personViewHolder.followers.setVisibility(View.GONE);
        }
        personViewHolder.ellariaCastSymbol.bringToFront();
    }

    @Override
    public int getItemCount() {
        return profileLists.size();
    }

    @Override
    public void onClick(View v) {
        // Looks up the position through the card's parent view and ignores taps on rows that are
        // no longer laid out, such as rows mid-removal.
        int position = recyclerView.getChildAdapterPosition((View) v.getParent());
        if (position != RecyclerView.NO_POSITION) {
            final UserProfile user = getProfileLists().get(position);
            // Fires the follow request on the shared thread pool so the UI thread is not blocked,
            // then opens the conversation right away without waiting for the result.
            new AsyncFollow(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(user.getUserID()),
                    "2");
            mActivity.openPrivateMessage(user.getUserName(),
                    user.getUserID(),
                    -1, user.getChatRoomType());
        }
    }

    public List<UserProfile> getProfileLists() {
        return profileLists;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list appear
     * here only after another notify.
     */
    public void updateDataSource(List<UserProfile> profileLists, int searchType) {
        this.profileLists = profileLists;
        this.searchType = searchType;
        getActivity().showProgressBar(false);
        notifyDataSetChanged();
    }

    public SearchActivity getActivity() {
        return mActivity;
    }
}

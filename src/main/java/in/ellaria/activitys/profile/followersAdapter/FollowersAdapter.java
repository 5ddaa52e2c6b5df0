/*
 * Binds the fragment's followers list to a RecyclerView, showing one user card per entry and a
 * spinner row for each null entry. The adapter keeps no list of its own: every count, type check
 * and bind reads fragment.followers, so the fragment must change that list and notify the adapter.
 * A scroll listener added in the constructor calls the OnLoadMoreListener once the last visible
 * row comes within five rows of the end, then makes no further calls until setLoaded is invoked.
 * Each card shows a name, a line of text and a photo, with a follow button and a tap target that
 * opens that user's profile.
 */
package in.ellaria.activitys.profile.followersAdapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.profile.LoadingViewHolder;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.profile.OnLoadMoreListener;
import in.ellaria.activitys.profile.fragments.FollowersProfileFragment;
import in.ellaria.model.UserProfile;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

public class FollowersAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{

    private FollowersProfileFragment fragment;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * How many rows from the end the last visible row may be before more data is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * True from the moment a load is requested until setLoaded is called; while it is true,
     * scrolling requests nothing.
     */
    private boolean isLoading;
    /**
     * Screen width in pixels, taken from the host activity and used to size the images.
     */
    private int screenWidth;


    public FollowersAdapter(FollowersProfileFragment fragment) {

        this.fragment = fragment;

        // The host activity must be a NewProfileActivity, or this cast fails.
        screenWidth = ((NewProfileActivity)this.fragment.getActivity()).screenWidth;

        // The fragment's recyclerView must already have a LinearLayoutManager set, because it is
        // cast here and kept for the scroll checks.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.fragment.recyclerView.getLayoutManager();
        this.fragment.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and last visible position 15, 20 <= 15 + 5, so a load
                // starts; at position 14, 20 <= 19 is false. With no items,
                // findLastVisibleItemPosition returns -1, and 0 <= 4 still fires.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // Set after the callback so that later scroll events during the same load do
                    // not request again; only setLoaded clears it.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * The listener is read on each scroll event, so it can be set or replaced at any time after
     * construction.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // a null entry stands for the loading footer
        return this.fragment.followers.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        // Both row types inflate with attachToRoot false because RecyclerView attaches the view
        // itself.
        if (viewType == VIEW_TYPE_ITEM){
            View view = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.item_follower, parent, false);
            viewHolder = new FollowersViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.item_loading, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof FollowersViewHolder){

            // Holders of this type are created only for non-null entries, so follower is expected
            // to be non-null here.
            final UserProfile follower = this.fragment.followers.get(position);
            final FollowersViewHolder followersViewHolder = (FollowersViewHolder) holder;

            followersViewHolder.name.setText(follower.getUserName());
            followersViewHolder.status.setText(follower.getLine());

            // Requests the photo scaled to a square one fifth of the screen width, for example 216
            // by 216 pixels on a 1080-pixel screen.
            ImageLoadHelper.loadLinkImageWithResize(followersViewHolder.image, follower.getPhotoLink(), (int) (screenWidth * 0.2), (int) (screenWidth * 0.2));

            // The follow button is hidden on the row whose id matches the one held by
            // UserInstance. Both branches set visibility because a recycled holder keeps the
            // previous row's state.
            if (follower.getUserID() == UserInstance.getInstance().getmUserIdLong()){
                followersViewHolder.btnFollow.setVisibility(View.GONE);
            } else{
                followersViewHolder.btnFollow.setVisibility(View.VISIBLE);
            }

            // The icon is set from the model flag on every bind, so a recycled view never shows
            // the icon of an earlier row.
            if (follower.isFollowByMe()){
                followersViewHolder.btnFollow.setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.ic_done_black_48dp));
            } else{
                followersViewHolder.btnFollow.setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.ic_person_add_black_48dp));
            }

            // The listener captures this row's follower and holder, and each bind replaces the
            // previous listener.
            followersViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (follower.isFollowByMe()){
                        Utils.Log("unfollow", "user " + String.valueOf(follower.getUserID()));
                    } else {
                        // The icon switches before the AsyncFollow request starts, without waiting
                        // for its result.
                        followersViewHolder.btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_done_black_48dp));
                        new AsyncFollow(fragment.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(follower.getUserID()), "2");
                        Utils.Log("follow", "user " + String.valueOf(follower.getUserID()));
                        // Setting the flag makes later binds of this row keep the done icon and
                        // sends later clicks to the first branch.
                        follower.setFollowByMe(true);
                    }
                }
            });

            followersViewHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens another NewProfileActivity for the tapped user, passing the id and
                    // name as the userID and userName extras.
                    Intent in1 = new Intent(fragment.getActivity(), NewProfileActivity.class);
                    in1.putExtra("userID", follower.getUserID());
                    in1.putExtra("userName", follower.getUserName());
                    fragment.getActivity().startActivity(in1);

                }
            });

        } else if (holder instanceof LoadingViewHolder){
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            // The footer row only needs its progress bar put in indeterminate mode.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before the fragment has any data.
        return this.fragment.followers == null ? 0 : this.fragment.followers.size();
    }

    /**
     * The fragment must call this after each page finishes loading; until then the scroll listener
     * requests nothing more.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Builds a Fresco request for the photo at ApplicationProperties.ProfilePhotoUrlHQ plus the
     * user id, resized to a square 15% of the screen width (162 pixels on a 1080-pixel screen).
     */
    private void setUserImage(SimpleDraweeView simpleDraweeView, String userId){
        Uri uri = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userId);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions((int) (screenWidth * 0.15), (int) (screenWidth * 0.15)))
                .build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(simpleDraweeView.getController())
                .build();
        simpleDraweeView.setController(controller);
    }

}

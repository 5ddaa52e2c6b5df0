/*
 * Binds the fragment's followings list to a RecyclerView in the same way as the followers list,
 * reusing FollowersViewHolder and the item_follower layout for each user card and a spinner row
 * for each null entry. The adapter keeps no copy of the data: counts, types and binds all read
 * fragment.followings, so the fragment must change that list and notify the adapter. A scroll
 * listener added in the constructor asks the OnLoadMoreListener for more rows when the last
 * visible row is within five of the end. It then stays quiet until setLoaded is called.
 */
package in.ellaria.activitys.profile.followingAdapter;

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
import in.ellaria.activitys.profile.followersAdapter.FollowersViewHolder;
import in.ellaria.activitys.profile.fragments.FollowingProfileFragment;
import in.ellaria.model.UserProfile;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

public class FollowingAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder>{

    private FollowingProfileFragment fragment;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * The number of rows left below the last visible one at which the next page is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Blocks further load requests from the moment one is fired until setLoaded resets it.
     */
    private boolean isLoading;
    /**
     * Pixel width of the host screen, used to size the photos.
     */
    private int screenWidth;

    public FollowingAdapter(FollowingProfileFragment fragment) {

        this.fragment = fragment;

        // Casting fails unless the fragment is hosted by a NewProfileActivity.
        screenWidth = ((NewProfileActivity)this.fragment.getActivity()).screenWidth;

        // Requires a LinearLayoutManager already set on the fragment's recyclerView; it is kept
        // for the scroll checks.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.fragment.recyclerView.getLayoutManager();
        this.fragment.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: 30 items with last visible position 25 gives 30 <= 30, so a load fires;
                // position 24 gives 30 <= 29, so nothing happens. An empty list returns -1 as the
                // last position, and 0 <= 4 fires.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // Raised after the callback so that the scroll events that keep arriving
                    // during one load do not repeat the request.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Read on every scroll event, so it can be attached or swapped after construction.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // a null entry stands for the loading footer
        return this.fragment.followings.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        // The same card layout and holder as the followers list serve each followed user; the
        // parent is passed only for layout parameters.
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

            // Only non-null entries get a FollowersViewHolder, so the entry read here is expected
            // to be non-null.
            final UserProfile follower = this.fragment.followings.get(position);
            final FollowersViewHolder followersViewHolder = (FollowersViewHolder) holder;

            followersViewHolder.name.setText(follower.getUserName());
            followersViewHolder.status.setText(follower.getLine());

            // The photo is decoded at 20% of the screen width on each side, for example 144 pixels
            // on a 720-pixel screen.
            ImageLoadHelper.loadLinkImageWithResize(followersViewHolder.image, follower.getPhotoLink(), (int) (screenWidth * 0.2), (int) (screenWidth * 0.2));

            // The button is hidden only on the row matching the id held by UserInstance. It is set
            // visible otherwise so that a recycled view hidden earlier shows it again.
            if (follower.getUserID() == UserInstance.getInstance().getmUserIdLong()){
                followersViewHolder.btnFollow.setVisibility(View.GONE);
            } else{
                followersViewHolder.btnFollow.setVisibility(View.VISIBLE);
            }

            // The model flag decides the icon on every bind, so recycled views show the right
            // state.
            if (follower.isFollowByMe()){
                followersViewHolder.btnFollow.setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.ic_done_black_48dp));
            } else{
                followersViewHolder.btnFollow.setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.ic_person_add_black_48dp));
            }

            // This click listener closes over the current row's entry and holder and is replaced
            // on the next bind.
            followersViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (follower.isFollowByMe()){
                        Utils.Log("unfollow", "user " + String.valueOf(follower.getUserID()));
                    } else {
                        // The done icon appears at once, before the AsyncFollow request started
                        // below has finished.
                        followersViewHolder.btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_done_black_48dp));
                        new AsyncFollow(fragment.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(follower.getUserID()), "2");
                        Utils.Log("follow", "user " + String.valueOf(follower.getUserID()));
                        // Marking the entry as followed keeps the done icon on later binds and
                        // routes the next click to the first branch.
                        follower.setFollowByMe(true);
                    }
                }
            });

            followersViewHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Launches NewProfileActivity for the tapped user with the userID and userName
                    // extras.
                    Intent in1 = new Intent(fragment.getActivity(), NewProfileActivity.class);
                    in1.putExtra("userID", follower.getUserID());
                    in1.putExtra("userName", follower.getUserName());
                    fragment.getActivity().startActivity(in1);

                }
            });

        } else if (holder instanceof LoadingViewHolder){
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            // The loading row just runs its progress bar in indeterminate mode.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 while fragment.followings is still null.
        return this.fragment.followings == null ? 0 : this.fragment.followings.size();
    }

    /**
     * Must be called once each requested page has arrived, or no further pages are requested.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Loads the photo from ApplicationProperties.ProfilePhotoUrlHQ plus the user id, resized to
     * 15% of the screen width square, for example 108 pixels on a 720-pixel screen.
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

/*
 * Binds the intro's suggested-people list from the owning fragment's users list. Each non-null
 * entry becomes a user row with a follow button, and each null entry becomes an indeterminate
 * loading row. Tapping a row or its button calls follow, which sends a follow request in the
 * background, marks the profile as followed locally and redraws the list so the icon switches to
 * the done icon. Image sizes come from the screen width the intro activity measured, so the
 * fragment must be attached to that activity when the adapter is built.
 */
package in.ellaria.activitys.intro;

import android.net.Uri;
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

import in.ellaria.R;
import in.ellaria.activitys.intro.fragments.PeopleFragment;
import in.ellaria.activitys.profile.LoadingViewHolder;
import in.ellaria.activitys.search.SearchViewHolder;
import in.ellaria.adapters.BaseLoadMoreAdapter;
import in.ellaria.model.UserProfile;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.Utils;

public class IntroAdapter extends BaseLoadMoreAdapter {

    private PeopleFragment fragment;
    private int screenWidth;

    public IntroAdapter(PeopleFragment fragment, RecyclerView rv) {

        super(rv);
        this.fragment = fragment;

        // Requires the fragment's host to be the intro activity; any other host makes this cast
        // throw ClassCastException.
        screenWidth = ((IntroActivit) fragment.getActivity()).screenWidth;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        // 0 is a user item, 1 is the loading row
        if (viewType == 0) {
            View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_search_user_intro, parent, false);
            viewHolder = new SearchViewHolder(v, screenWidth);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_loading, parent, false);
            viewHolder = new LoadingViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof SearchViewHolder) {

            final UserProfile user = fragment.users.get(position);
            final SearchViewHolder searchViewHolder = (SearchViewHolder) holder;

            // Both visibilities are set on every bind rather than relying on the defaults of the
            // inflated row layout.
            searchViewHolder.btnChat.setVisibility(View.GONE);
            searchViewHolder.btnFollow.setVisibility(View.VISIBLE);

            searchViewHolder.name.setText(user.getUserName());

            searchViewHolder.status.setText(user.getLine());

            // The avatar is decoded at 15% of the screen width on each side; for example, a
            // 1080-pixel-wide screen gives 162 by 162 pixels.
            ImageLoadHelper.loadLinkImageWithResize(searchViewHolder.image, user.getPhotoLink(),
                    (int) ((screenWidth) * 0.15), (int) ((screenWidth) * 0.15));

            // The icon follows the model's flag, so once follow flips the flag and
            // notifyDataSetChanged rebinds, the row shows the done icon.
            if (user.isFollowByMe()) {
                searchViewHolder.btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_done_black_48dp));
            } else {
                searchViewHolder.btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_person_add_black_48dp));
            }

            View.OnClickListener followClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    follow(user, searchViewHolder);
                }
            };

            // The whole row and the button share one listener, so a tap anywhere on the row
            // follows the user.
            searchViewHolder.rlItem.setOnClickListener(followClick);
            searchViewHolder.btnFollow.setOnClickListener(followClick);


        } else if (holder instanceof LoadingViewHolder) {

            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;

            loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    /**
     * Follow is one-way here: only an unfollowed profile triggers the analytics event and the
     * network request, while tapping an already-followed user just logs.
     */
    public void follow(UserProfile user, SearchViewHolder searchViewHolder) {

        if (!user.isFollowByMe()) {

            // Logs an INTRO follow event, then starts the follow request on the task class's
            // thread pool executor with the user id and the constant 2 as string arguments.
            FbEvents.follow("INTRO");

            // make server request
            new AsyncFollow(fragment.getActivity())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{String.valueOf(user.getUserID()), String.valueOf(2)});

            Utils.Log("follow", "user "
                    + String.valueOf(user.getUserID()));

            // The flag is set before any server reply arrives, and the whole list is rebound
            // rather than just this row.
            user.setFollowByMe(true);
            notifyDataSetChanged();

        } else {

            Utils.Log("follow", "intro user "
                    + String.valueOf(user.getUserID()));

        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero items rather than an exception.
        return fragment.users == null ? 0 : fragment.users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null placeholders in the users list mark the loading row (type 1); every real profile is
        // type 0, matching the two branches in onCreateViewHolder.
        return fragment.users.get(position) == null ? 1 : 0;
    }

    /**
     * Builds a Fresco request that decodes the image at w by h and passes the view's current
     * controller as the old one, so the builder can reuse it when swapping in the new image.
     */
    public static void setUserImage(SimpleDraweeView simpleDraweeView, String link, int w, int h) {

        Uri uri = Uri.parse(link);

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(w, h))
                .build();


        PipelineDraweeController controller = (PipelineDraweeController)
                Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(simpleDraweeView.getController())
                        .build();

        simpleDraweeView.setController(controller);

    }

}

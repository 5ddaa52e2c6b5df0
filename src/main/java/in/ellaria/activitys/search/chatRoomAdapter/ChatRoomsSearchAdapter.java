/*
 * Binds the chat room search fragment's users list the same way ChannelAdapter does: a null entry
 * renders a loading row, and any other entry renders a user row with name, status line, photo and
 * chat button. Row taps, photo taps and follow taps all go through ChannelAdapter's static
 * openProfile, userDialog and follow helpers, so the popup and follow behaviour are shared. Unlike
 * ChannelAdapter, this adapter sets the follow button's icon from the user's follow state on each
 * bind.
 */
package in.ellaria.activitys.search.chatRoomAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.ellaria.R;
import in.ellaria.activitys.profile.LoadingViewHolder;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.activitys.search.SearchViewHolder;
import in.ellaria.activitys.search.channelAdapter.ChannelAdapter;
import in.ellaria.activitys.search.fragments.ChatRoomSearchFragment;
import in.ellaria.activitys.search.peopleAdapter.PeopleSearchAdapter;
import in.ellaria.adapters.BaseLoadMoreAdapter;
import in.ellaria.model.UserProfile;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;

public class ChatRoomsSearchAdapter extends BaseLoadMoreAdapter {

    private ChatRoomSearchFragment fragment;
    private int screenWidth ;

    public ChatRoomsSearchAdapter(ChatRoomSearchFragment fragment, RecyclerView rv) {
        super(rv);
        this.fragment = fragment;
        // The fragment's activity must be a SearchActivity at construction time; the width read
        // here scales row photos and the profile popup.
        screenWidth = ((SearchActivity) fragment.getActivity()).getScreenWidthPx();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        // view type 0 is a user row, 1 is the loading row
        if (viewType == 0) {
            view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_search_user, parent, false);
            holder = new SearchViewHolder(view, screenWidth);
        } else if (viewType == 1) {
            view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_loading, parent, false);
            holder = new LoadingViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchViewHolder) {
            // The position indexes the fragment's list directly; only non-null entries reach this
            // branch, because null ones get view type 1.
            final UserProfile user = fragment.users.get(position);
            SearchViewHolder userViewHolder = (SearchViewHolder) holder;

            SearchActivity searchActivity = ((SearchActivity) fragment.getActivity());

            // Normal-size HDPI screens get a photo forced to a 45 dp square; on other screens the
            // layout size stands.
            if (searchActivity.getDpiName().equals("HDPI") && searchActivity.getSizeName().equals("NORMAL")) {
                userViewHolder.image.getLayoutParams().height = (int) ViewUtils.convertDpToPixel(45, "userImage");
                userViewHolder.image.getLayoutParams().width = (int) ViewUtils.convertDpToPixel(45, "userImage");
                Utils.Log("densityDpi", "YES");
            } else {
                Utils.Log("densityDpi", "NO");
            }
            userViewHolder.btnChat.setVisibility(View.VISIBLE);
            userViewHolder.btnFollow.setVisibility(View.GONE);

            userViewHolder.name.setText(user.getUserName());
            userViewHolder.status.setText(user.getLine());
            // Requested at 15 percent of screen width square, for example 162 px on a 1080 px
            // screen (1080 * 0.15 = 162).
            ImageLoadHelper.loadLinkImageWithResize(userViewHolder.image, user.getPhotoLink(), (int) (screenWidth * 0.15), (int) (screenWidth * 0.15));

            PeopleSearchAdapter.setupChatButton(userViewHolder, user, searchActivity,  this);


            // The icon is reset on every bind, so a recycled holder never keeps the drawable from
            // the user it showed before.
            if (user.isFollowByMe()) {
                userViewHolder.btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_done_black_48dp));
            } else {
                userViewHolder.btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_person_add_black_48dp));
            }

            userViewHolder.rlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChannelAdapter.openProfile(user, fragment);
                }
            });
            userViewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChannelAdapter.userDialog(user, fragment, screenWidth);
                }
            });

            // Following calls ChannelAdapter.follow, which marks the user followed before sending,
            // then redraws the whole list so this row's icon switches to done.
            userViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user.isFollowByMe()) {
                        Utils.Log("follow", "search user " + String.valueOf(user.getUserID()));
                    } else {
                        ChannelAdapter.follow(user);
                        ChatRoomsSearchAdapter.this.notifyDataSetChanged();
                    }
                }
            });


        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;

                loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list stays blank until the fragment has results.
        return fragment.users == null ? 0 : fragment.users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are loading rows and every other entry is a user row; users must be
        // non-null whenever the count is positive.
        return fragment.users.get(position) == null ? 1 : 0;
    }

}

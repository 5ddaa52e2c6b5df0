/*
 * Binds a list of user profiles, held in the fragment's users list, into RecyclerView rows: a null
 * entry becomes a loading row, and any other entry becomes a user row showing name, status line,
 * photo and a chat button. Tapping a row opens the profile screen, and tapping the photo opens a
 * profile popup with follow, chat and profile buttons. Following a user sets the profile's local
 * flag first and then sends a background request. The static openProfile, follow and userDialog
 * helpers take the fragment as a parameter, so ChatRoomsSearchAdapter reuses them. The popup
 * currently shown is held in one static field shared by every caller.
 */
package in.ellaria.activitys.search.channelAdapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.profile.LoadingViewHolder;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.activitys.search.SearchViewHolder;
import in.ellaria.activitys.search.fragments.FeaturedSearchFragment;
import in.ellaria.activitys.search.peopleAdapter.PeopleSearchAdapter;
import in.ellaria.adapters.BaseLoadMoreAdapter;
import in.ellaria.model.UserProfile;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;

public class ChannelAdapter extends BaseLoadMoreAdapter {

    private FeaturedSearchFragment fragment;
    /**
     * Popup most recently shown by userDialog. It is shared across all instances and callers so
     * that the popup's click handler can dismiss it, and it is cleared when that popup's view
     * detaches from its window.
     */
    static AlertDialog dialog;
    /**
     * Screen width in pixels, read once from the host SearchActivity; row photo and popup sizes
     * are fractions of it.
     */
    private int screenWidth ;


    /**
     * The fragment must already be attached to a SearchActivity, because its activity is cast to
     * read the screen width; any other host activity throws a ClassCastException here.
     */
    public ChannelAdapter(FeaturedSearchFragment fragment, RecyclerView rv ) {
        super(rv);
        this.fragment = fragment;
        screenWidth = ((SearchActivity) fragment.getActivity()).getScreenWidthPx();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 0 or 1, but getItemViewType only yields those
        // two.
        RecyclerView.ViewHolder holder = null;
        View view;
        // view type 0 is a user row, 1 is the loading row
        if(viewType == 0){
            view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_search_user, parent, false);
            holder = new SearchViewHolder(view, screenWidth);
        }else if(viewType == 1){
            view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_loading, parent, false);
            holder = new LoadingViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchViewHolder) {
            // Indexes the fragment's list directly, so adapter positions must match that list one
            // to one; only non-null entries reach this branch, since null ones get view type 1.
            final UserProfile user = fragment.users.get(position);
            SearchViewHolder userViewHolder = (SearchViewHolder) holder;

            SearchActivity searchActivity = ((SearchActivity) fragment.getActivity());

            // On normal-size HDPI screens the photo is forced to a 45 dp square converted to
            // pixels; other screens keep the layout's size. The log only records which branch ran.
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
            // The photo is requested at 15 percent of screen width on both sides, for example 960
            // * 0.15 = 144 px square on a 960 px wide screen, with the int cast truncating any
            // fraction.
            ImageLoadHelper.loadLinkImageWithResize(userViewHolder.image, user.getPhotoLink(), (int) (screenWidth * 0.15), (int) (screenWidth * 0.15));

            PeopleSearchAdapter.setupChatButton(userViewHolder, user, searchActivity, this);

            userViewHolder.rlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(user,fragment);
                }
            });
            userViewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userDialog(user, fragment, screenWidth);
                }
            });

            // Only a user not yet followed triggers follow; the whole list is then redrawn so
            // bound rows pick up the changed flag.
            userViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(user.isFollowByMe()){
                        Utils.Log("follow","search user " + String.valueOf(user.getUserID()));
                    }else {
                        follow(user);
                        ChannelAdapter.this.notifyDataSetChanged();
                    }
                }
            });


        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row shown for null entries spins indefinitely, since there is no
            // progress value to show.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Starts NewProfileActivity with userID and userName extras, and chat room type 2 also adds
     * isChat set to true. The fragment must be attached, because its activity both builds and
     * starts the intent.
     */
    public static void openProfile(UserProfile user, Fragment fragment) {
        Intent intent;
        if (user.getChatRoomType() == 2) {
            intent = new Intent(fragment.getActivity(),NewProfileActivity.class);
            intent.putExtra("isChat", true);
        } else {
            intent = new Intent(fragment.getActivity(),NewProfileActivity.class);
        }
        intent.putExtra("userID", user.getUserID());
        intent.putExtra("userName",user.getUserName());
        fragment.getActivity().startActivity(intent);
    }

    /**
     * Records a follow event tagged SEARCH on every call, even for a user already followed. For a
     * user not yet followed it sets the local flag first, so a repeat call does not resend, then
     * runs AsyncFollow on the thread pool with the user ID and "2". The request's outcome is not
     * awaited here, and the flag is not rolled back.
     */
    public static void follow(UserProfile user) {
        FbEvents.follow("SEARCH");

        if (!user.isFollowByMe()) {
            user.setFollowByMe(true);
            new AsyncFollow(EllariaApplication.getAppContext()).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(user.getUserID()), "2"});
            Utils.Log("follow","user " + String.valueOf(user.getUserID()));
        } else {
            Utils.Log("follow","intro user " + String.valueOf(user.getUserID()));
        }
    }

    /**
     * Builds and shows a profile popup and stores it in the static dialog field, so the shared
     * click handler dismisses whichever popup is current. Follow acts only for a user not yet
     * followed, then closes the popup; chat opens a private chat and logs an event; profile opens
     * the profile screen; tapping the photo just closes the popup.
     */
    public static void userDialog(final UserProfile user, final Fragment fragment, int screenWidth) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_profile, null);

        TextView name = (TextView) dialogView.findViewById(R.id.dialog_name);
        SimpleDraweeView image = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_image);
        final ImageView btnFollow = (ImageView) dialogView.findViewById(R.id.dialog_btn_follow);
        final ImageView btnChat = (ImageView) dialogView.findViewById(R.id.dialog_btn_chat);
        final ImageView btnProfile = (ImageView) dialogView.findViewById(R.id.dialog_btn_profile);

        // The icon reflects the follow state at the moment the popup opens: done for a followed
        // user, add-person otherwise.
        if (user.isFollowByMe()) {
            btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_done_black_48dp));
        } else {
            btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_person_add_black_48dp));
        }

        View.OnClickListener dialogClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_btn_follow: {
                        if (!user.isFollowByMe()) {
                            follow(user);
                            btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_done_black_48dp));
                            if (dialog != null)
                                dialog.dismiss();
                        }
                        break;
                    }
                    case R.id.dialog_btn_chat: {
                        ActionHelper.openPrivateChat(fragment.getActivity(), user.getUserName(), user.getUserID(), -1, user.getChatRoomType());
                        FbEvents.openChat("PROFILE_POPUP");
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                    }
                    case R.id.dialog_btn_profile: {
                        openProfile(user, fragment);
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                    }
                }
            }
        };

        btnFollow.setOnClickListener(dialogClickListener);
        btnChat.setOnClickListener(dialogClickListener);
        btnProfile.setOnClickListener(dialogClickListener);

        // no chat or follow actions on the user's own profile
        if (user.getUserID() == UserInstance.getInstance().getmUserIdLong()) {
            btnChat.setVisibility(View.GONE);
            btnFollow.setVisibility(View.GONE);

        }

        name.setText(user.getUserName());
        name.setTypeface(ApplicationProperties.fontRobotoLight);

        // The photo box is 95 percent of screen width wide and 75 percent high, while the image is
        // requested at 75 percent square; a 1000 px screen gives a 950 by 750 box holding a 750 by
        // 750 request.
        image.getLayoutParams().width = (int) (screenWidth * 0.95);
        image.getLayoutParams().height = (int) (screenWidth * 0.75);
        ImageLoadHelper.loadLinkImageWithResize(image, user.getPhotoLink(), (int) (screenWidth * 0.75), (int) (screenWidth * 0.75));

        builder.setView(dialogView);
        // builder.show creates and displays the dialog. The reference is kept locally as well as
        // in the static field, so the detach listener can tell whether the field still points at
        // this popup.
        final AlertDialog shown = builder.show();
        dialog = shown;
        // Drop the shared reference once this dialog's window goes away, whether it was dismissed
        // or its activity was destroyed.
        dialogView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Clears the field only if no newer popup has replaced it, so closing an older
                // popup does not drop a newer one's reference.
                if (dialog == shown)
                    dialog = null;
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is shown before the fragment has results.
        return fragment.users == null ? 0 : fragment.users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries become the loading row and every non-null entry a user row; users must be
        // non-null whenever the count is positive.
        return fragment.users.get(position) == null ? 1 : 0;
    }

}

/*
 * Binds people search results, held in the owning fragment's users list, to RecyclerView rows, and
 * provides public static helpers that take everything they need as arguments. A null entry in that
 * list is shown as a loading row, and any other entry as a user row with name, status line, square
 * photo and a chat button. Tapping the row opens the profile screen through openProfileFromSearch,
 * and tapping the photo opens a profile popup built by userDialog. setupChatButton sets the chat
 * button's label and action. The popup last shown is kept in a static field so its own buttons can
 * close it.
 */
package in.ellaria.activitys.search.peopleAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.profile.LoadingViewHolder;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.activitys.search.SearchViewHolder;
import in.ellaria.activitys.search.channelAdapter.ChannelAdapter;
import in.ellaria.activitys.search.fragments.PeopleSearchFragment;
import in.ellaria.adapters.BaseLoadMoreAdapter;
import in.ellaria.database.DatabaseManager;
import in.ellaria.model.UserProfile;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;

public class PeopleSearchAdapter extends BaseLoadMoreAdapter {

    private PeopleSearchFragment fragment;
    /**
     * Host width in pixels, read once at construction; photo sizes in rows and in the popup are
     * fractions of it.
     */
    private int screenWidth;
    /**
     * Static, so it holds whichever popup userDialog showed last, across all adapters, until that
     * popup's window goes away (dismissed or its screen destroyed). The click
     * handlers dismiss whatever it holds when tapped.
     */
    static android.support.v7.app.AlertDialog dialog;

    public PeopleSearchAdapter(PeopleSearchFragment fragment, RecyclerView rv) {
        super(rv);
        this.fragment = fragment;
        // Requires the fragment to be attached to a SearchActivity when the adapter is built.
        screenWidth = ((SearchActivity) this.fragment.getActivity()).getScreenWidthPx();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        // 0 = user item, 1 = loading row
        if (viewType == 0) {
            View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_search_user, parent, false);
            vh = new SearchViewHolder(v, screenWidth);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_loading, parent, false);

            vh = new LoadingViewHolder(v);
        }
        return vh;
    }

    @Override
    public void  onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SearchViewHolder) {
            // Reads the fragment's list directly, so any change to that list must be followed by a
            // notify call on this adapter.
            final UserProfile user = fragment.users.get(position);
            final SearchViewHolder searchViewHolder = ((SearchViewHolder) holder);
            final SearchActivity activity = (SearchActivity) fragment.getActivity();

            // Only HDPI screens of NORMAL size get a fixed 45 dp photo; other screens keep the
            // layout's size.
            if (activity.getDpiName().equals("HDPI") && activity.getSizeName().equals("NORMAL")) {

                searchViewHolder.image.getLayoutParams().height = (int) ViewUtils.convertDpToPixel(45, "userImage");
                searchViewHolder.image.getLayoutParams().width = (int) ViewUtils.convertDpToPixel(45, "userImage");
                Utils.Log("densityDpi", "YES");


            } else {
                Utils.Log("densityDpi", "NO");
            }



            searchViewHolder.btnChat.setVisibility(View.VISIBLE);
            searchViewHolder.btnFollow.setVisibility(View.GONE);

            searchViewHolder.name.setText(user.getUserName());
            searchViewHolder.status.setText(user.getLine());

            // Loads the photo at 15% of screen width on each side, for example 162 by 162 pixels
            // on a 1080-pixel screen.
            ImageLoadHelper.loadLinkImageWithResize(searchViewHolder.image,user.getPhotoLink(),(int) (screenWidth * 0.15),(int)(screenWidth * 0.15));


            // This adapter is passed in so that a SAY HI tap can rebind every row.
            setupChatButton(searchViewHolder,user,activity,this);

            searchViewHolder.rlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfileFromSearch(user, fragment);

                }
            });

            searchViewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userDialog(user, fragment, screenWidth);
                }
            });

            searchViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Already-followed users are only logged and never unfollowed; otherwise the
                    // follow is sent and all rows are redrawn to show the new state.
                    if (user.isFollowByMe()) {
                        Utils.Log("follow", "search user " + String.valueOf(user.getUserID()));

                    } else {
                        ChannelAdapter.follow(user);
                        notifyDataSetChanged();
                    }
                }
            });
        }
        else if(holder instanceof LoadingViewHolder){
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    // Shows "CHAT" when the last message is older than 30 minutes (or unknown), otherwise "SAY HI"
    public static void setupChatButton(final SearchViewHolder searchViewHolder, final UserProfile user,final SearchActivity searchActivity,final RecyclerView.Adapter adapter) {
        boolean dontShowAction = true;
        try{
            dontShowAction = DatabaseManager.getInstance(EllariaApplication.getAppContext()).isLastMessageOld30Minutes(user.getUserID()+"");
        }
        catch (NullPointerException e){
            dontShowAction = true;
            e.printStackTrace();
        }

        if(dontShowAction){
            searchViewHolder.btnChat.setText("CHAT");
            // The tag mirrors the label, and the click handler reads the tag to decide between
            // sending a greeting and opening the chat.
            searchViewHolder.btnChat.setTag("CHAT");
            searchViewHolder.btnChat.setBackgroundResource(R.drawable.border_green);
            searchViewHolder.btnChat.setTextColor(Color.parseColor("#ABB8C2"));
        }else{
            searchViewHolder.btnChat.setText("SAY HI");
            searchViewHolder.btnChat.setTag("SAY HI");
            searchViewHolder.btnChat.setBackgroundResource(R.drawable.border_accent);
            searchViewHolder.btnChat.setTextColor(Color.WHITE);
        }

        // Built once per bind and shown only when a greeting is sent.
        final Snackbar snackbar = ViewUtils.getSnackbar(searchActivity.getCoordinatorLayout(),
                "You just sent \u201cHi\u201d to " + user.getUserName(), 0);
        searchViewHolder.btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag().equals("SAY HI")) {
                    ((Button) view).setText("CHAT");
                    view.setTag("CHAT");
                    searchViewHolder.btnChat.setBackgroundResource(R.drawable.border_green);
                    searchViewHolder.btnChat.setTextColor(Color.parseColor("#ABB8C2"));
                    snackbar.show();
                    searchActivity.sendUserMessage("Hi", user.getUserID(), user.getUserName());
                    // Records a SENT_MESSAGE app event with TYPE set to HI_ONLINE through the
                    // Facebook SDK.
                    AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());
                    Bundle params = new Bundle();
                    params.putString("TYPE", "HI_ONLINE");
                    logger.logEvent("SENT_MESSAGE", params);
                    // The full rebind runs setupChatButton again for every visible row, which
                    // reads each label back from the database.
                    adapter.notifyDataSetChanged();
                } else {
                    // Both trailing arguments are -1 here, while the popup's chat button passes
                    // the user's chat room type as the last one.
                    ActionHelper.openPrivateChat(searchActivity, user.getUserName(), user.getUserID(), -1, -1);
                    FbEvents.openChat("PROFILE_POPUP");
                }
            }
        });
    }

    public static void openProfileFromSearch(UserProfile user, Fragment fragment){
        Intent i;
        // Both branches open NewProfileActivity; chat room type 2 only adds the isChat flag.
        if (user.getChatRoomType() == 2) {
            i = new Intent(fragment.getActivity(), NewProfileActivity.class);
            i.putExtra("isChat", true);
        } else {
            i = new Intent(fragment.getActivity(), NewProfileActivity.class);
        }
        i.putExtra("userID", user.getUserID());
        i.putExtra("userName", user.getUserName());
        fragment.getActivity().startActivity(i);
    }


    @Override
    public int getItemCount() {
        // Zero rows while the fragment has no list yet.
        return fragment.users == null ? 0 : fragment.users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are placeholders and are drawn as the loading row, type 1.
        return fragment.users.get(position) == null ? 1 : 0;
    }

    public static void userDialog(final UserProfile user, final Fragment fragment, int screenWidth) {
        // Must run while the fragment is attached, since the builder, the inflater and the icon
        // resources all come from its activity.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getActivity(), R.style.AppCompatAlertDialogStyle);
        View v = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_profile, null);
        TextView name = (TextView) v.findViewById(R.id.dialog_name);
        SimpleDraweeView image = (SimpleDraweeView) v.findViewById(R.id.dialog_image);
        final ImageView btnFollow = (ImageView) v.findViewById(R.id.dialog_btn_follow);
        final ImageView btnChat = (ImageView) v.findViewById(R.id.dialog_btn_chat);
        final ImageView btnProfile = (ImageView) v.findViewById(R.id.dialog_btn_profile);
        // The follow icon shows a check when the user is already followed and an add-person icon
        // otherwise.
        if (user.isFollowByMe()) {
            btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_done_black_48dp));
        } else {
            btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_person_add_black_48dp));
        }

        View.OnClickListener dialogClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all three buttons, told apart by view ID, and each action
                // ends by dismissing the popup held in the static field.
                switch (v.getId()) {
                    case R.id.dialog_btn_follow:
                        ChannelAdapter.follow(user);
                        btnFollow.setImageDrawable(fragment.getResources().getDrawable(R.drawable.ic_done_black_48dp));
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        break;
                    case R.id.dialog_btn_chat:
                        ActionHelper.openPrivateChat(fragment.getActivity(), user.getUserName(),
                                user.getUserID(), -1, user.getChatRoomType()
                        );
                        FbEvents.openChat("PROFILE_POPUP");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        break;
                    case R.id.dialog_btn_profile:
                        openProfileFromSearch(user, fragment);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        break;
                }
            }
        };

        btnFollow.setOnClickListener(dialogClickListener);
        btnChat.setOnClickListener(dialogClickListener);
        btnProfile.setOnClickListener(dialogClickListener);
        // When the popup shows the current user, only the profile button remains.
        if (user.getUserID() == UserInstance.getInstance().getmUserIdLong()) {
            btnChat.setVisibility(View.GONE);
            btnFollow.setVisibility(View.GONE);
        }


        name.setText(user.getUserName());
        name.setTypeface(ApplicationProperties.fontRobotoLight);
        // The photo view is 95% by 75% of screen width and the image is loaded at 75% square: on a
        // 1080-pixel screen, a 1026 by 810 view showing an 810 by 810 image.
        image.getLayoutParams().width = (int) (screenWidth * 0.95);
        image.getLayoutParams().height = (int) (screenWidth * 0.75);
        ImageLoadHelper.loadLinkImageWithResize(image,user.getPhotoLink(),(int) (screenWidth * 0.75),(int) (screenWidth * 0.75));

        builder.setView(v);
        // show() both creates and displays the dialog, and its result is stored so the static
        // field points at this popup.
        final android.support.v7.app.AlertDialog shown = builder.show();
        dialog = shown;
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // The field is cleared only if it still points at this popup, so an older popup
                // closing after a newer one opened does not drop the newer reference.
                if (dialog == shown) {
                    dialog = null;
                }
            }
        });
        // Tapping the large photo closes the popup.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}

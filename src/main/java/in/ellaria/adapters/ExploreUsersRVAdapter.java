/*
 * Adapts a list of UserProfile objects into a grid of user cards showing name, a second line, a
 * photo, a marker when the host already lists the user, and a follower count for one-to-many
 * accounts. It serves one of two hosts, FollowersActivity or ExploreActivity. Each constructor
 * sets one of them, and the code that reaches a host checks mExploreActivity or mActivity to pick
 * it. A card tap goes to onClick, which either opens a profile or, in FollowersActivity outside
 * followers mode, follows a new user through addNewChatRoom or handles an already-listed user
 * through deleteUserDialog. The isBusy flag ignores further taps until a follow finishes or the
 * confirmation dialog is dismissed.
 */
package in.ellaria.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ExploreActivity;
import in.ellaria.activitys.FollowersActivity;
import in.ellaria.activitys.MainActivity;
import in.ellaria.database.DB_AddChatRooms;
import in.ellaria.model.UserProfile;
import in.ellaria.model.UserWithRoomType;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;

import java.util.ArrayList;
import java.util.List;

public class ExploreUsersRVAdapter extends RecyclerView.Adapter<ExploreUsersRVAdapter.PersonViewHolder> implements View.OnClickListener {
    /**
     * Host given to the first constructor. It is null when the ExploreActivity constructor is
     * used.
     */
    private FollowersActivity mActivity;
    /** Set instead of mActivity when ExploreActivity shows the grid (its followers mode). */
    private ExploreActivity mExploreActivity;
    /**
     * Used only to size each card's photo height.
     */
    private int mScreenWidth;
    /**
     * Starts empty and is replaced wholesale by updateDataSource, which stores the caller's list
     * reference.
     */
    private List<UserProfile> profileLists;
    /**
     * Used by onClick to turn the tapped card into an adapter position.
     */
    private RecyclerView recyclerView;
    /**
     * True while a follow, unfollow or open-chat action started by a tap is in progress; onClick
     * ignores taps while it is set.
     */
    private boolean isBusy;
    /**
     * In deleteUserDialog this chooses between opening the chat (false) and asking to unfollow
     * (true).
     */
    private boolean isEllariaCast;
    /**
     * The confirmation dialog currently shown, kept so its button handlers can dismiss it; null
     * otherwise.
     */
    private AlertDialog alertDialog;

    public ExploreUsersRVAdapter(FollowersActivity activity, int screenWidth, RecyclerView recyclerView, boolean isEllariaCast) {
        this.mActivity = activity;
        this.mScreenWidth = screenWidth;
        this.profileLists = new ArrayList<>();
        this.recyclerView = recyclerView;
        this.isBusy = false;
        this.isEllariaCast = isEllariaCast;
    }

    /**
     * The cast picks the FollowersActivity overload. A bare null would be ambiguous between the
     * two constructors.
     */
    public ExploreUsersRVAdapter(ExploreActivity activity, int screenWidth, RecyclerView recyclerView, boolean isEllariaCast) {
        this((FollowersActivity) null, screenWidth, recyclerView, isEllariaCast);
        this.mExploreActivity = activity;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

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
    public int getItemCount() {
        return profileLists.size();
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_user_layout, viewGroup, false);
        PersonViewHolder pvh = new PersonViewHolder(v);
        // The height is set once per holder at creation. For example, a 1080-pixel screen gives
        // 1080 / 2.5 = 432 pixels.
        pvh.personPhoto.getLayoutParams().height = (int) (mScreenWidth / 2.5);
        // The listener sits on the CardView, so onClick uses the card's parent as the row view
        // when asking RecyclerView for the adapter position.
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
        if (!profileLists.get(i).getPhotoLink().endsWith("no-face.jpeg")) {
            userIamgeUri = Uri.parse(profileLists.get(i).getPhotoLink());
        } else {
            userIamgeUri = Uri.parse("res:///" + R.drawable.facebook_blank);
        }

        personViewHolder.personPhoto.setImageURI(userIamgeUri);

        // The marker shows when the active host already has this user ID in its list.
        if (mExploreActivity != null ? mExploreActivity.isUserExits(String.valueOf(profileLists.get(i).getUserID())) : mActivity.isUserExits(String.valueOf(profileLists.get(i).getUserID()))) {
            personViewHolder.friendshipImage.setVisibility(View.VISIBLE);
        } else {
            personViewHolder.friendshipImage.setVisibility(View.INVISIBLE);
        }

        if (profileLists.get(i).isOneToMany()) {
            personViewHolder.ellariaCastSymbol.setVisibility(View.VISIBLE);
            personViewHolder.ellariaCastSymbol.bringToFront();
            // The raw count is set first and kept if it is below 1000 or not a number; a parse
            // failure is only printed. Larger counts are truncated to one decimal: 1234 → 12 →
            // "1.2K followers", 5000 → 50 → "5K followers", 12999 → 129 → "12.9K followers".
            personViewHolder.followers.setText(profileLists.get(i).getFollowersCount() + " followers");
            try {
                int followersCount = Integer.parseInt(profileLists.get(i).getFollowersCount());
                if (followersCount >= 1000) {
                    followersCount = followersCount / 100;
                    if (followersCount % 10 >= 1) {
                        personViewHolder.followers.setText((followersCount / 10) + "." + (followersCount % 10) + "K followers");
                    } else {
                        personViewHolder.followers.setText((followersCount / 10) + "K followers");
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            personViewHolder.followers.setVisibility(View.VISIBLE);
        } else {
            personViewHolder.ellariaCastSymbol.setVisibility(View.INVISIBLE);
            personViewHolder.followers.setVisibility(View.GONE);
        }

        // Raised again after the visibility changes so the cast symbol stays drawn above the
        // photo.
        personViewHolder.ellariaCastSymbol.bringToFront();
    }

    public List<UserProfile> getProfileLists() {
        return profileLists;
    }

    /**
     * Rebinds every row against the new list and then hides whichever host's progress bar is set.
     */
    public void updateDataSource(List<UserProfile> newProfileLists) {
        profileLists = newProfileLists;
        notifyDataSetChanged();
        hideProgressBar();
    }

    /**
     * Prefers the FollowersActivity host when both could apply. It does nothing when neither host
     * is set.
     */
    public void hideProgressBar() {
        if (mActivity != null) {
            mActivity.hideProgressBar();
        } else if (mExploreActivity != null) {
            mExploreActivity.hideProgressBar();
        }
    }

    @Override
    public void onClick(View view) {
        if (!isBusy) {
            // The position is looked up fresh on every tap, so it reflects the current list rather
            // than the position at bind time.
            int position = recyclerView.getChildAdapterPosition((View) view.getParent());

            // Following and unfollowing apply only to a FollowersActivity host that is not in
            // followers mode. Every other case opens the profile.
            if (mExploreActivity == null && !mActivity.isFollowersMode()) {
                if (!isBusy) {
                    // Set before dispatching, so a second tap is ignored until the chosen action
                    // clears the flag.
                    isBusy = true;
                    if (mActivity.isUserExits(String.valueOf(getProfileLists().get(position).getUserID()))) {
                        deleteUserDialog(getProfileLists().get(position), position);
                    } else {
                        addNewChatRoom(getProfileLists().get(position), position);
                    }
                }
            } else {
                openProfile(position);
            }
        }
    }

    /**
     * Uses the display name when it is non-empty and otherwise falls back to the username.
     */
    public void openProfile(int position) {
        UserProfile userProfile = getProfileLists().get(position);
        String username;
        if (userProfile.getName() != null && userProfile.getName().length() > 0) {
            username = userProfile.getName();
        } else {
            username = userProfile.getUserName();
        }

        if (mExploreActivity != null)
            mExploreActivity.openProfile(userProfile.getUserID(), username);
        else
            mActivity.openProfile(userProfile.getUserID(), username);
    }

    /**
     * Rejects the signed-in user and users already listed, and returns quietly for user ID 0,
     * clearing isBusy on each of these paths.
     */
    @SuppressLint("SimpleDateFormat")
    public void addNewChatRoom(UserProfile userProfile, int position) {
        if (UserInstance.getInstance().getmUserIdLong() == userProfile.getUserID()) {
            EllariaApplication.getInstance().notifyMessage("You can not add yourself");
            this.isBusy = false;
        } else {
            String name;
            if (userProfile.getName() != null && userProfile.getName().length() > 0) {
                name = userProfile.getName();
            } else {
                name = userProfile.getUserName();
            }

            if (mActivity.isUserExits(String.valueOf(userProfile.getUserID()))) {
                EllariaApplication.getInstance().notifyMessage(name + "Already Exits");
                this.isBusy = false;
            } else {
                if (userProfile.getUserID() == 0) {
                    this.isBusy = false;
                    return;
                }

                // The follow request ("2" here, "1" for an unfollow) and the chat-room insert run
                // in the background. The row updates immediately without waiting for either to
                // finish.
                new AsyncFollow(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userProfile.getUserID()), "2");
                this.isBusy = true;

                ArrayList<UserWithRoomType> contactDetails = new ArrayList<>();
                contactDetails.add(new UserWithRoomType(name, userProfile.getUserID(), userProfile.getChatRoomType()));
                new DB_AddChatRooms(mActivity, contactDetails).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);

                EllariaApplication.getInstance().notifyMessage("You are now following " + name);
                // Adding the ID to the host's list makes isUserExits true, so the
                // notifyItemChanged rebind below shows the friendship marker.
                mActivity.getMyUserList().add(String.valueOf(userProfile.getUserID()));

                notifyItemChanged(position);
                this.isBusy = false;
            }
        }
    }

    /**
     * Does nothing for the signed-in user's own ID.
     */
    private void deleteUserDialog(UserProfile userProfile, final int position) {
        final long userId = userProfile.getUserID();

        if (UserInstance.getInstance().getmUserIdLong() != userId) {
            String name;
            if (userProfile.getName() != null && userProfile.getName().length() > 0) {
                name = userProfile.getName();
            } else {
                name = userProfile.getUserName();
            }

            // Outside EllariaCast, tapping a followed user opens that chat in MainActivity. It also
            // hands the same intent back as the result and finishes this screen.
            if (!isEllariaCast) {
                // The same intent is used to start MainActivity and as this screen's result, and
                // the screen then finishes.
                Intent mIntent = new Intent(mActivity, MainActivity.class);
                mIntent.putExtra("openChatRoom", true);
                mIntent.putExtra("fromUserId", userProfile.getUserID());
                mIntent.putExtra("myUsername", name);
                mActivity.startActivity(mIntent);
                mActivity.setResult(Activity.RESULT_OK, mIntent);
                mActivity.finish();
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                if (isEllariaCast) {
                    builder.setTitle("Do you want to unfollow " + name + "?");
                } else {
                    builder.setTitle("Do you want to remove " + name + "?");
                }

                final String s = name;
                // On confirm, the handler re-checks that the user is still listed before sending
                // the unfollow, removing the ID and rebinding the row, which hides the marker.
                builder.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mActivity.isUserExits(String.valueOf(userId))) {
                            EllariaApplication.getInstance().notifyMessage("You are not following " + s + " anymore");

                            new AsyncFollow(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userProfile.getUserID()), "1");

                            mActivity.getMyUserList().remove(String.valueOf(userId));
                            notifyItemChanged(position);
                            isBusy = false;
                        }

                        // Cleared so the next dialog starts from null; isBusy is reset by the
                        // dismiss listener below.
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                });

                builder.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Guarded because the positive handler may already have cleared the field.
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        alertDialog = null;
                    }
                });

                alertDialog = builder.create();

                // Every way the dialog closes (either button, back or outside touch) runs this
                // listener, so the adapter accepts taps again.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isBusy = false;
                    }
                });

                alertDialog.show();
            }
        }
    }
}

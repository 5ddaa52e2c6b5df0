/*
 * Binds a list of activity notifications into RecyclerView rows, reading them from the hosting
 * ActivitiesActivity's public activities list. For each row, onBindViewHolder fills in the text, a
 * relative time and a resized photo. It then attaches a row click handler chosen by the activity's
 * numeric type and shows a follow or action button chosen by its string action. The hosting screen
 * owns the list, and getItemCount and onBindViewHolder both read it directly, so the screen must
 * notify this adapter after changing it. A follow tap runs AsyncFollow on the thread pool and
 * marks the activity as followed in memory, so later rebinds keep the button hidden.
 */
package in.ellaria.activitys.activityies.activitiesAdapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.ellaria.R;
import in.ellaria.activitys.activityies.ActivitiesActivity;
import in.ellaria.activitys.ask.AnswerActivity;
import in.ellaria.activitys.postActivity.PostActivity;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.model.Activity;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ActivitiesAdapter extends RecyclerView.Adapter<ActivitiesViewHolder> {

    /**
     * Values compared against Activity.getAction() in setupActivityByAction. Only none, chat and
     * follow have their own branch there; profile, post and sms fall to default, which hides both
     * buttons.
     */
    public static final String ACTION_NONE = "none";
    public static final String ACTION_PROFILE = "show_profile";
    public static final String ACTION_CHAT = "show_chat_button";
    public static final String ACTION_FOLLOW = "show_follow_button";
    public static final String ACTION_POST = "show_post";
    public static final String ACTION_SMS = "show_sms";

    /**
     * Values compared against Activity.getType(). onItemClick picks the navigation target from
     * them, and a type missing from its switch makes the row click do nothing.
     */
    public static final int TYPE_LIKE = 2;
    public static final int TYPE_SHARED = 9;
    public static final int TYPE_MENTIONED = 10;
    public static final int TYPE_INTERESTS = 15;
    public static final int TYPE_FOLLOW = 5;
    public static final int TYPE_OPEN_SMS = 20;
    public static final int TYPE_GOT_FEATURED_SMS = 21;
    public static final int TYPE_SMS_LIKED = 22;
    public static final int TYPE_PROMOTE = 30;
    public static final int TYPE_ANSWER = 200;



    private ActivitiesActivity activitiesActivity;
    private int screenWidth;
    private RecyclerView recyclerView;
    /**
     * Parses the server's time strings. getDateDifference sets it to UTC on every call before
     * parsing.
     */
    private SimpleDateFormat simpleDateFormat;

    /**
     * screenWidth is in pixels and sets the photo size here and the view sizes in
     * ActivitiesViewHolder.
     */
    public ActivitiesAdapter(ActivitiesActivity activitiesActivity, RecyclerView recyclerView, int screenWidth) {
        this.activitiesActivity = activitiesActivity;
        this.recyclerView = recyclerView;
        this.screenWidth = screenWidth;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public ActivitiesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the view itself. Every row
        // uses the same layout whatever the viewType.
        View v = LayoutInflater.from(activitiesActivity).inflate(R.layout.item_activity, parent, false);
        ActivitiesViewHolder vh = new ActivitiesViewHolder(v,screenWidth);
        return vh;
    }

    @Override
    public void onBindViewHolder(ActivitiesViewHolder holder, int position) {
        final Activity activity = activitiesActivity.activities.get(position);
        final ActivitiesViewHolder activitiesViewHolder = holder;
        activitiesViewHolder.tvContent.setText(activity.getContent());
        activitiesViewHolder.tvDate.setText(getDateDifference(activity.getTime()));

        // Requests the photo at 20% of screen width square, so a 1080 px screen gives 216 x 216,
        // while the holder sizes the view itself to 17%.
        ImageLoadHelper.loadLinkImageWithResize(activitiesViewHolder.image , activity.getPhotoLink(), (int)(screenWidth*0.2), (int)(screenWidth*0.2));
        // A new listener is made on each bind and captures this row's activity, so a recycled
        // holder does not open its previous item.
        activitiesViewHolder.rlParent.setOnClickListener(onItemClick(activity, activitiesViewHolder));

        // Runs last so that the action rules decide the final visibility of both buttons on this
        // possibly recycled holder.
        setupActivityByAction(activitiesViewHolder, activity);
    }

    /**
     * Every branch sets the visibility of both btnFollow and btnAction, which clears whatever a
     * recycled holder showed for its previous item. Switching on a String throws
     * NullPointerException when getAction() returns null, so a null action never reaches default.
     */
    private void setupActivityByAction(final ActivitiesViewHolder activitiesViewHolder, final Activity activity) {
        switch (activity.getAction()) {
            case ACTION_NONE:
                activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                activitiesViewHolder.btnAction.setVisibility(View.GONE);
                break;
            case ACTION_CHAT:
                activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                activitiesViewHolder.btnAction.setVisibility(View.VISIBLE);
                ActivitiesActivity.setupChatButton(activitiesViewHolder,activitiesActivity,activity,this);
                break;
            case ACTION_FOLLOW:
                activitiesViewHolder.btnFollow.setVisibility(View.VISIBLE);
                activitiesViewHolder.btnAction.setVisibility(View.GONE);
                // Overrides the visibility set just above: the follow button shows only for users
                // not yet followed.
                if (activity.isFollowedByMe()) {
                    activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                } else {
                    activitiesViewHolder.btnFollow.setVisibility(View.VISIBLE);
                }
                activitiesViewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For a user who is already followed, the tap only logs and sends no
                        // request.
                        if (activity.isFollowedByMe()) {
                            Utils.Log("unfollow", "user " + activity.getSourceId());
                        } else {
                            // Hidden at once, before the request finishes, so a second tap cannot
                            // start another follow.
                            activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                            // The arguments are the source user id converted to a string, and "2".
                            new AsyncFollow(activitiesActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity.getSourceId() + "", "2");
                            Utils.Log("follow", "user " + activity.getSourceId());
                            // Updates the shared model object, so rebinding this row after
                            // scrolling keeps the button hidden without waiting for the server.
                            activity.setFollowedByMe(true);
                        }
                    }
                });
                break;
            default:
                activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                activitiesViewHolder.btnAction.setVisibility(View.GONE);
        }
    }






    @Override
    public int getItemCount() {
        // Reads the host's list directly, so its size must match what onBindViewHolder indexes.
        return activitiesActivity.activities.size();
    }


    /**
     * Hides the follow button for the listed types; any other type leaves it as it is.
     */
    private void setupActivityByType(final ActivitiesViewHolder activitiesViewHolder, final Activity activity) {

        switch (activity.getType()) {

            case TYPE_LIKE:
                activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                break;

            case TYPE_SHARED:
                activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                break;

            case TYPE_MENTIONED:
                activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                break;

            case TYPE_PROMOTE:
                activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                break;

            case TYPE_GOT_FEATURED_SMS:
                activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                break;

            case TYPE_OPEN_SMS:
                activitiesViewHolder.btnFollow.setVisibility(View.GONE);
                break;



        }
    }


    /**
     * Builds the row click handler. Every navigation except TYPE_INTERESTS first checks
     * Utils.isOnline and does nothing when offline. TYPE_GOT_FEATURED_SMS and TYPE_OPEN_SMS are
     * listed with no action, and any other type falls through the switch with none.
     */
    private View.OnClickListener onItemClick(final Activity activity, final ActivitiesViewHolder activitiesViewHolder) {

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (activity.getType()) {

                    case TYPE_LIKE:
                        if (Utils.isOnline(activitiesActivity)) {
                            openPost(activity);
                        }
                        break;

                    case TYPE_SHARED:
                        if (Utils.isOnline(activitiesActivity)) {
                            openPost(activity);
                        }
                        break;

                    case TYPE_MENTIONED:
                        if (Utils.isOnline(activitiesActivity)) {
                            openPost(activity);
                        }
                        break;

                    case TYPE_INTERESTS:
                        // Opens a private chat with the source user without checking for a
                        // connection.
                        ActionHelper.openPrivateChat(activitiesActivity, activity.getUserName(), activity.getSourceId(), -1, -1);

                        break;

                    case TYPE_FOLLOW:
                        if (Utils.isOnline(activitiesActivity)) {
                            openProfile(activity);
                        }
                        break;

                    case TYPE_ANSWER:
                        if (Utils.isOnline(activitiesActivity)) {
                            Intent intent = new Intent(activitiesActivity,AnswerActivity.class);
                            // AnswerActivity closes itself unless this askId extra is present and
                            // not -1.
                            intent.putExtra("askId", activity.getAskId());
                            activitiesActivity.startActivity(intent);
                        }
                        break;

                    case TYPE_PROMOTE:
                        if (Utils.isOnline(activitiesActivity)) {
                            openProfile(activity);
                        }
                        break;

                    case TYPE_GOT_FEATURED_SMS:
                        break;

                    case TYPE_OPEN_SMS:
                        break;

                    case TYPE_SMS_LIKED:
                        if (Utils.isOnline(activitiesActivity)) {
                            openProfile(activity);
                        }
                        break;

                }

            }
        };
        return onClickListener;
    }


    /**
     * Opens the source user's profile; used by the follow, promote and sms-liked types.
     */
    private void openProfile(Activity activity) {
        Intent intent = new Intent(activitiesActivity,NewProfileActivity.class);
        intent.putExtra("userID", activity.getSourceId());
        intent.putExtra("userName", activity.getUserName());
        activitiesActivity.startActivity(intent);
    }

    /**
     * Opens the post by its message id; used by the like, share and mention types.
     */
    private void openPost(Activity activity) {
        Intent intent = new Intent(activitiesActivity,PostActivity.class);
        intent.putExtra("messageId", activity.getMessageId());
        activitiesActivity.startActivity(intent);
    }



    /**
     * Turns a UTC "yyyy-MM-dd HH:mm:ss" string into a relative label by testing the elapsed time
     * against growing thresholds. For example, 90 minutes is not under 60 minutes, but toHours
     * gives 1, so the label is "1 hour ago". 30 hours gives "yesterday", and 50 hours gives 50 /
     * 24 = 2, so "2 days ago". A time in the future gives a negative difference and so "Just now".
     * A string that fails to parse leaves the label empty.
     */
    private CharSequence getDateDifference(String date) {
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateDiff = "";
        try {
            Date dateCreated = simpleDateFormat.parse(date);
            Date dateNow = new Date();

            if(TimeUnit.MILLISECONDS.toMinutes(dateNow.getTime() - dateCreated.getTime()) < 1) {
                dateDiff = "Just now";
            } else if (TimeUnit.MILLISECONDS.toMinutes(dateNow.getTime() - dateCreated.getTime()) < 60) {
                // Singular only for exactly 1; values from 2 to 59 use the plural.
                dateDiff = (TimeUnit.MILLISECONDS.toMinutes(dateNow.getTime() - dateCreated.getTime()) == 1) ?
                        TimeUnit.MILLISECONDS.toMinutes(dateNow.getTime() - dateCreated.getTime()) + " minute ago" :
                        TimeUnit.MILLISECONDS.toMinutes(dateNow.getTime() - dateCreated.getTime()) + " minutes ago";
            } else if (TimeUnit.MILLISECONDS.toHours(dateNow.getTime() - dateCreated.getTime()) < 24) {
                dateDiff = (TimeUnit.MILLISECONDS.toHours(dateNow.getTime() - dateCreated.getTime()) == 1) ?
                        TimeUnit.MILLISECONDS.toHours(dateNow.getTime() - dateCreated.getTime()) + " hour ago" :
                        TimeUnit.MILLISECONDS.toHours(dateNow.getTime() - dateCreated.getTime()) + " hours ago";
            } else if ((TimeUnit.MILLISECONDS.toHours(dateNow.getTime() - dateCreated.getTime()) >= 24) &&
                    (TimeUnit.MILLISECONDS.toHours(dateNow.getTime() - dateCreated.getTime()) < 48)) {
                dateDiff = "yesterday";
            } else if (TimeUnit.MILLISECONDS.toHours(dateNow.getTime() - dateCreated.getTime()) >= 48) {
                // Integer division truncates, so 71 hours still shows "2 days ago".
                dateDiff = (TimeUnit.MILLISECONDS.toHours(dateNow.getTime() - dateCreated.getTime()) / 24) + " days ago";
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateDiff;
    }


}

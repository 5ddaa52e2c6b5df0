/*
 * Builds the activities list screen: a RecyclerView with ActivitiesAdapter, a pull-to-refresh
 * layout, a progress bar and an empty-state label. UserProfileRequests fetches the list.
 * serverResult receives each result, fills the shared activities list, stops both loaders and
 * toggles the empty label. The static setupChatButton is applied per row. It gives the row's
 * action button a SAY HI or CHAT state and a click handler that either sends "Hi" or opens the
 * private chat. No request is made while the device is offline.
 */
package in.ellaria.activitys.activityies;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import in.ellaria.ApplicationProperties;
import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.activityies.activitiesAdapter.ActivitiesAdapter;
import in.ellaria.activitys.activityies.activitiesAdapter.ActivitiesViewHolder;
import in.ellaria.database.DatabaseManager;
import in.ellaria.database.Status;
import in.ellaria.model.Activity;
import in.ellaria.network.volleyRequests.UserProfileRequests;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities (notifications) screen: likes, shares, mentions, follows and answers from the
 * server's activities list. ActivitiesAdapter binds the public activities list directly.
 */
public class ActivitiesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bound by ActivitiesAdapter; it exists before the adapter is attached.
     */
    public List<Activity> activities = new ArrayList<>();

    private ActivitiesAdapter adapter;
    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private UserProfileRequests requests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);
        setContentView(R.layout.activity_activities);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setContentInsetsAbsolute(0, 0);
        } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_title)).setTypeface(ApplicationProperties.fontRobotoMedium);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        tvEmpty.setTypeface(ApplicationProperties.fontRobotoLight);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_activities);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives this activity, the RecyclerView and the screen width in pixels;
        // activities already exists as an empty list, so a bind before any result shows no rows.
        adapter = new ActivitiesAdapter(this, recyclerView, getScreenWidthPx());
        recyclerView.setAdapter(adapter);

        requests = new UserProfileRequests(this);
        // Offline, the spinner is hidden and no request is made; the swipe gesture can try again
        // later.
        if (Utils.isOnline(this)) {
            progressBar.setVisibility(View.VISIBLE);
            requests.getActivitiesListRequest();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the refresh spinner stops at once; online, it keeps turning until serverResult
        // stops it.
        if (Utils.isOnline(this)) {
            requests.getActivitiesList();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Called with the cached list first (when there is one) and then with the server's. Each call
     * replaces the rows; a null list keeps the old ones.
     */
    public void serverResult(List<Activity> result) {
        // Both loaders stop on every call, including a call with a null result.
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        if (result != null) {
            // The list is cleared and refilled in place rather than reassigned, so the object the
            // adapter holds is the one that changes; a cached 5 rows followed by a server list of
            // 7 leaves 7 rows.
            activities.clear();
            activities.addAll(result);
            adapter.notifyDataSetChanged();
        }
        // The empty label follows the list after the update, so a null result on a still-empty
        // list shows it.
        tvEmpty.setVisibility(activities.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The row's action button: "SAY HI" sends "Hi" when the last message with this user is older
     * than 30 minutes, otherwise "CHAT" opens the chat.
     */
    public static void setupChatButton(final ActivitiesViewHolder holder, final ActivitiesActivity activitiesActivity, final Activity activity, final RecyclerView.Adapter adapter) {
        // The row's starting state comes from isLastMessageOld30Minutes for the activity's source
        // id. A true result, or a NullPointerException during the lookup, gives CHAT, and false
        // gives SAY HI.
        boolean lastMessageOld30Minutes;
        try {
            lastMessageOld30Minutes = DatabaseManager.getInstance(EllariaApplication.getAppContext()).isLastMessageOld30Minutes(activity.getSourceId() + "");
        } catch (NullPointerException e) {
            lastMessageOld30Minutes = true;
            e.printStackTrace();
        }

        // The tag, not the label, records the state that the click handler checks.
        if (lastMessageOld30Minutes) {
            holder.btnAction.setText("CHAT");
            holder.btnAction.setTag("CHAT");
            holder.btnAction.setBackgroundResource(R.drawable.border_green);
            holder.btnAction.setTextColor(Color.parseColor("#ABB8C2"));
        } else {
            holder.btnAction.setText("SAY HI");
            holder.btnAction.setTag("SAY HI");
            holder.btnAction.setBackgroundResource(R.drawable.border_accent);
            holder.btnAction.setTextColor(Color.WHITE);
        }

        // The snackbar is built at bind time with the user's name and is shown only when SAY HI is
        // tapped.
        final Snackbar snackbar = ViewUtils.getSnackbar(activitiesActivity.getCoordinatorLayout(),
                "You just sent \u201cHi\u201d to " + activity.getUserName(), Snackbar.LENGTH_LONG);
        holder.btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping SAY HI turns the button into CHAT at once, so a second tap on the same
                // row opens the chat instead of sending another "Hi"; the send is then logged as a
                // SENT_MESSAGE event of type HI_ACTIVITIES.
                if (view.getTag().equals("SAY HI")) {
                    ((Button) view).setText("CHAT");
                    view.setTag("CHAT");
                    holder.btnAction.setBackgroundResource(R.drawable.border_green);
                    holder.btnAction.setTextColor(Color.parseColor("#ABB8C2"));
                    snackbar.show();
                    // Stored and sent the way the app sends a message from outside a chat.
                    EllariaApplication.getInstance().sendUserMessage("Hi", 1, true, Status.SENDING.flag, activity.getUserName(), activity.getSourceId(), false);
                    AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());
                    Bundle params = new Bundle();
                    params.putString("TYPE", "HI_ACTIVITIES");
                    logger.logEvent("SENT_MESSAGE", params);
                    // Rebinding every row runs setupChatButton again, which rereads the
                    // last-message time from the database for each row.
                    adapter.notifyDataSetChanged();
                } else {
                    // The two -1 arguments are passed as they stand; FbEvents then records that
                    // the chat was opened from this screen.
                    ActionHelper.openPrivateChat(activitiesActivity, activity.getUserName(), activity.getSourceId(), -1, -1);
                    FbEvents.openChat("ACTIVITIES");
                }
            }
        });
    }

    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left_exit, R.anim.slide_in_right_exit);
    }
}

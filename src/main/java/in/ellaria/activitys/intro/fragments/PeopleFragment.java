/*
 * Shows an intro slide that lists user profiles and lets the user either follow all of them or
 * skip ahead to the main screen. When the slide is resumed while visible, it cancels any pending
 * "searchMatchRequest" and starts a new match search with an empty query, handing this fragment to
 * the request. newUsers merges a supplied list into the shared users list, which the IntroAdapter
 * built over this fragment displays. setupView must run before newUsers, since it creates both
 * users and adapter. Both buttons end in startEllaria, which logs the FOLLOW step, opens
 * EllariaActivity and finishes the host activity.
 */
package in.ellaria.activitys.intro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.activitys.intro.IntroAdapter;
import in.ellaria.activitys.profile.fragments.FollowersProfileFragment;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.model.UserProfile;
import in.ellaria.network.VolleySingelton;
import in.ellaria.network.asyncTaskRequests.AsyncFollow;
import in.ellaria.network.volleyRequests.SearchRequests;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PeopleFragment extends SlideFragment implements View.OnClickListener {

    private IntroAdapter adapter;
    public RecyclerView recyclerView;
    private Button btnFollowAll, btnNext;
    private TextView tvTitle, tvText;
    private IntroActivit mActivity = (IntroActivit) getActivity();
    /**
     * Starts empty in setupView and only grows through newUsers, one entry per distinct user ID.
     */
    public List<UserProfile> users;

    public static PeopleFragment newInstance() {
        PeopleFragment peopleFragment = new PeopleFragment();
        return peopleFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_people_slide, container, false);
        setupView(v);
        return v;
    }

    public void setupView(View v) {
        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        tvText = (TextView) v.findViewById(R.id.tv_text);
        btnFollowAll = (Button) v.findViewById(R.id.btn_follow_all);
        btnNext = (Button) v.findViewById(R.id.btn_next);

        // Converts the screen size from pixels to dp so text scales with screen width. For
        // example, 1080 px at density 3 gives 360 dp, so the title size is 25.2 and the body text
        // size is 18.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final float density = getResources().getDisplayMetrics().density;
        final float height = (float) displaymetrics.heightPixels / density;
        final float width = (float) displaymetrics.widthPixels / density;

        tvTitle.setTypeface(ApplicationProperties.fontRobotoMedium);
        tvTitle.setTextSize((float) (width * 0.07));
        tvText.setTypeface(ApplicationProperties.fontRobotoLight);
        tvText.setTextSize((float) (width * 0.05));
        btnNext.setTypeface(ApplicationProperties.fontRobotoLight);
        btnNext.setOnClickListener(this);
        btnFollowAll.setTypeface(ApplicationProperties.fontRobotoLight);
        btnFollowAll.setOnClickListener(this);

        users = new ArrayList<>();
        recyclerView = (RecyclerView) v.findViewById(R.id.rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(EllariaApplication.getAppContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new IntroAdapter(PeopleFragment.this, recyclerView);
        recyclerView.setAdapter(adapter);
    }

    private void fbAnalyticsIntroFollow() {
        AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());
        Bundle params = new Bundle();
        params.putString("STEP", "FOLLOW");
        logger.logEvent("INTRO", params);
    }

    /**
     * Adds each incoming profile whose ID is not already present, as checked by
     * FollowersProfileFragment.contains. Each user is added at once, so a duplicate later in the
     * same batch is also skipped. A null list changes nothing and does not call setLoaded on the
     * adapter.
     */
    public void newUsers(List<UserProfile> users) {
        Utils.Log("************SearchRequest", "channel fragment: " + this.users.size() + " " + this.users.toString());
        if (users != null) {
            for (UserProfile user : users) {
                if (!FollowersProfileFragment.contains((ArrayList) this.users, user.getUserID())) {
                    this.users.add(user);
                }
            }
            adapter.notifyDataSetChanged();
            adapter.setLoaded();
            Utils.Log("SearchRequest", "channel fragment: " + this.users.size() + " " + this.users.toString());
            if (mActivity != null) {

            }
        }
    }

    /**
     * Marks every listed user as followed locally before the background follow task has run, then
     * refreshes the list so the change shows at once. An empty list still starts the task, with no
     * IDs.
     */
    private void followAll(List<UserProfile> users) {
        ArrayList<String> ids = new ArrayList<>();
        for (UserProfile user : users) {
            ids.add(String.valueOf(user.getUserID()));
            user.setFollowByMe(true);
        }
        AsyncFollow task = new AsyncFollow(getActivity(), ids);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{null,"2"});
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reruns the onResume load when a pager shows this already-resumed page, because the pager
        // does not call onResume again on its own.
        if (isVisibleToUser && isResumed()) {
            // Refresh tab data:
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() == false) {
            Utils.Log("***SearchRequest", "invisible");
        } else {
            Utils.Log("***SearchRequest", "visible");
            // Cancels an earlier search still in flight, so that only one search result set at a
            // time is being fetched.
            VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests("searchMatchRequest");
            SearchRequests searchRequests = new SearchRequests(PeopleFragment.this);
            searchRequests.searchMatchRequest("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                startEllaria();
                break;
            case R.id.btn_follow_all:
                FbEvents.follow("INTRO");
                // Follows before leaving, because startEllaria finishes the activity that the follow
                // task is given.
                followAll(users);
                startEllaria();
                break;
        }
    }

    /**
     * Starts EllariaActivity, clears the showIntro setting, then finishes this activity.
     */
    private void startEllaria() {
        fbAnalyticsIntroFollow();
        final Intent startEllaria = new Intent(getActivity(), EllariaActivity.class);
        getActivity().startActivity(startEllaria);
        EllariaApplication.getInstance().receiveMessagesFromServer();
        Utils.saveBooleanToSettings(getContext(), "showIntro", false);
        getActivity().finish();
    }
}

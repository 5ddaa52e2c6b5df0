/*
 * Shows the answers to one question, identified by the askId intent extra, in a pull-to-refresh
 * list with the question text above it. onCreate reads the id, builds the toolbar, the quote
 * header and the list, then calls getAnswersList; the swipe gesture also calls that method.
 * getAnswersList requests the answers, and parseAnswersJson turns the reply into Answer objects
 * that each carry the question text. The success callback then replaces the contents of the public
 * answers list, notifies the adapter and reveals the question header.
 */
package in.ellaria.activitys.ask;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.ask.answerAdapter.AnswerAdapter;
import in.ellaria.model.Answer;
import in.ellaria.model.UserBase;
import in.ellaria.network.ServerResponseListener;
import in.ellaria.network.volleyRequests.AskRequests;
import in.ellaria.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerActivity extends BaseActivity {
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    public RecyclerView recyclerView;
    public List<Answer> answers;
    private AnswerAdapter adapter;
    /**
     * -1 means no question; onCreate finishes the screen when the extra is missing or equals -1.
     */
    private long askId = -1l;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvQuestion;
    private ImageView ivQuoteLeft,ivQuoteRight;
    /**
     * Container for the question text and quote marks; hidden until a response with at least one
     * answer arrives.
     */
    private RelativeLayout quoteParent;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask);

        // Closes the screen when there is no askId extra or it is -1, since there is then no
        // question to load.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("askId")) {
            askId = getIntent().getExtras().getLong("askId");
            if (askId == -1) {
                finish();
            }
        } else {
            finish();
        }

        setupToolbar();

        //set up quote UI
        quoteParent = (RelativeLayout) findViewById(R.id.rl_quote);
        // Hidden at first so an empty header is not shown before the question text is known.
        quoteParent.setVisibility(View.GONE);
        tvQuestion = (TextView) findViewById(R.id.tv_quote);
        tvQuestion.setTypeface(ApplicationProperties.fontRobotoLight);
        // A scrolling movement method plus a maximum height of a quarter of the screen height lets
        // a long question scroll inside the header instead of pushing the list down. For example,
        // a 1920 px screen caps it at 480 px.
        tvQuestion.setMovementMethod(new ScrollingMovementMethod());
        tvQuestion.setMaxHeight((int)(getScreenHeightPx()*0.25));

        ivQuoteLeft = (ImageView) findViewById(R.id.iv_quote_left);
        // The quote marks are sized to 6% of screen width, for example 64 px on a 1080 px screen.
        ivQuoteLeft.getLayoutParams().width = (int)(getScreenWidthPx()*0.06);
        ivQuoteLeft.getLayoutParams().height = (int)(getScreenWidthPx()*0.06);;
        ivQuoteRight = (ImageView) findViewById(R.id.iv_quote_right);
        ivQuoteRight.getLayoutParams().width = (int)(getScreenWidthPx()*0.06);
        ivQuoteRight.getLayoutParams().height = (int)(getScreenWidthPx()*0.06);;


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        // A pull reloads the full list, and the results replace the answers rather than being
        // appended.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAnswersList();
            }
        });
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);

        answers = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(EllariaApplication.getAppContext()));
        adapter = new AnswerAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);

        // The first load; it is skipped when offline.
        getAnswersList();


    }

    /**
     * Reapplies the accent-tinted up arrow 200 ms after each resume, repeating what setupToolbar
     * sets in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_svg);
                    upArrow.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }, 200);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when offline. Otherwise it shows the refresh spinner and asks AskRequests for
     * this question's answers; both the success and the error callbacks turn the spinner off.
     */
    private void getAnswersList () {
        if (Utils.isOnline(this)) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.measure(16777215, 16);
                swipeRefreshLayout.setRefreshing(true);
            }
            new AskRequests(this, new ServerResponseListener() {
                @Override
                public void onSuccess(String response) {
                    // A null result, from a failed or unparseable reply, leaves the current
                    // answers and the adapter untouched.
                    List<Answer> answerList = parseAnswersJson(response);
                    if (answerList != null) {
                        Utils.Log(TAG, "getAnswersList count " + answerList.size());
                        // Clears and refills the existing list object instead of replacing it, so
                        // anything holding a reference to answers sees the new contents.
                        answers.clear();
                        for (Answer answer : answerList) {
                            answers.add(answer);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    if (answers.size() > 0) {
                        // Every answer carries the same question text, copied in parseAnswersJson,
                        // so the first one supplies the header.
                        tvQuestion.setText(answers.get(0).getStatus());
                        quoteParent.setVisibility(View.VISIBLE);
                    }
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                }

                @Override
                public void onError(String error) {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onProgress(String progressState) {

                }
            }).getAnswersList(String.valueOf(askId));
        }
    }


    /**
     * @return null if the response was not successful or could not be parsed
     */
    private List<Answer> parseAnswersJson (String response) {
        // Accepts only replies where success is true, data.result equals "ok" and data.answers is
        // present and not null; any other shape, or a JSONException, ends in null. An empty
        // answers array yields an empty list, which clears the screen's answers. The question is
        // read from data.status before the loop because jsonObject is then reused for each array
        // element.
        try {
            List<Answer> answerList = new ArrayList<>();

            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data")){
                jsonObject = jsonObject.getJSONObject("data");
                if (jsonObject.has("result") && jsonObject.getString("result").equals("ok")) {
                    String question = "";
                    if (jsonObject.has("status") && !jsonObject.isNull("status")) {
                        question = jsonObject.getString("status");
                    }
                    if (jsonObject.has("answers") && !jsonObject.isNull("answers")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("answers");
                        for (int i=0 ; i<jsonArray.length() ; i++) {
                            jsonObject = jsonArray.getJSONObject(i);

                            // Fields missing from an element keep these defaults, -1 for ids and
                            // empty strings for text, so a partial element still becomes an
                            // Answer. This askId shadows the field and holds each element's own
                            // ask_id.
                            long userId = -1l, askId = -1l;
                            String userName = "", name = "", time = "", content = "";
                            String photoLink = "";

                            if(jsonObject.has("user_id")){
                                userId = jsonObject.getLong("user_id");
                            }

                            if(jsonObject.has("user_name")){
                                userName = jsonObject.getString("user_name");
                            }

                            if(jsonObject.has("name")){
                                name = jsonObject.getString("name");
                            }

                            if(jsonObject.has("profilePictureLink")){
                                photoLink = jsonObject.getString("profilePictureLink");
                            }

                            if(jsonObject.has("ask_id")){
                                askId = jsonObject.getLong("ask_id");
                            }

                            if(jsonObject.has("time")){
                                time = jsonObject.getString("time");
                            }

                            if(jsonObject.has("text")){
                                content = jsonObject.getString("text");
                            }

                            UserBase userBase = new UserBase(userName,userId,name,"",photoLink);
                            Answer answer = new Answer(askId,content,time,userBase);
                            answer.setStatus(question);

                            answerList.add(answer);

                        }
                        return answerList;
                    }

                }
            }

        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return null;
    }


    /**
     * Makes the toolbar the support action bar, hides its title display and turns on the up
     * button, which calls onBackPressed when tapped.
     */
    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        toolbar.setTitle("Answers");

        // Removes the toolbar's default content insets so its contents start at the edges.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_svg);
        // SRC_ATOP recolours the arrow's opaque pixels with the accent colour and keeps its
        // transparent areas.
        upArrow.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

    }

}

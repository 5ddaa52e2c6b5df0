/*
 * Second intro slide, where the user picks hashtags in a tag-editing field. Tags can be typed, or
 * tapped in a list of popular hashtags requested from the server when the view is created. Taps on
 * that list arrive through onClick and append the tag unless the field already contains it. Next
 * sends the field's text to the server when online and advances only once serverResult reports
 * success for that request. Back returns to the previous slide.
 */
package in.ellaria.activitys.intro.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Scroller;
import android.widget.TextView;

import cn.iwgang.simplifyspan.other.OnClickableSpanListener;

import com.facebook.appevents.AppEventsLogger;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.network.volleyRequests.HashtagRequests;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.hashtagsUtils.ClickableString;
import in.ellaria.utils.hashtagsUtils.TagsEditText;

import java.util.Collection;

public class HashtagsFragment extends SlideFragment implements OnClickableSpanListener {
    private TagsEditText etTags;
    private Button btnBack;
    private Button btnNext;
    private TextView tvHotHashtags;

    private TextView tvTitle;
    private TextView tvText;
    private TextView tvHotTitle;

    private boolean allowNext = false;
    private boolean sendAction = false;

    private IntroActivit activity = (IntroActivit) getActivity();

    public static HashtagsFragment newInstance() {
        return new HashtagsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_hashtags_slide, container, false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpHeight = displaymetrics.heightPixels / density;
        // Title and body sizes scale with the screen width in dp, at 7% and 5% of it, as on the
        // username slide.
        float dpWidth = displaymetrics.widthPixels / density;

        tvTitle = (TextView) root.findViewById(R.id.tv_title);
        tvText = (TextView) root.findViewById(R.id.tv_text);
        tvHotTitle = (TextView) root.findViewById(R.id.tv_hot_title);

        tvTitle.setTypeface(ApplicationProperties.fontRobotoMedium);
        tvTitle.setTextSize((float) (dpWidth * 0.07));
        tvText.setTypeface(ApplicationProperties.fontRobotoLight);
        tvText.setTextSize((float) (dpWidth * 0.05));
        tvHotTitle.setTypeface(ApplicationProperties.fontRobotoLight);


        etTags = (TagsEditText) root.findViewById(R.id.et_hashtags);

        etTags.setTypeface(ApplicationProperties.fontRobotoLight);
        etTags.setCloseDrawableRight(R.drawable.tag_close);
        etTags.setTagsTextColor(R.color.white);
        etTags.setTagsBackground(R.drawable.oval);
        etTags.setScroller(new Scroller(getActivity()));

        // Limits the tag field to five visible lines; with the scroller and the scrollbar, longer
        // tag lists scroll inside the field.
        etTags.setMaxLines(5);
        etTags.setVerticalScrollBarEnabled(true);

        etTags.setTagsListener(new TagsEditText.TagsEditListener() {
            @Override
            public void onTagsChanged(Collection<String> tags) {
                allowNext = (tags.size() > 2) ? true : false;

                // The tag count drives the Next label: with no tags it reads "Add later", with one
                // or more it reads "Next". Only the text changes, and either label sends the same
                // request.
                if (tags.size() > 0) {
                    btnNext.setText("Next");
                } else {
                    btnNext.setText("Add later");
                }
            }

            @Override
            public void onEditingFinished() {

            }
        });

        btnNext = (Button) root.findViewById(R.id.btn_next);
        btnBack = (Button) root.findViewById(R.id.btn_back);
        tvHotHashtags = (TextView) root.findViewById(R.id.tv_hot_hashtags);


        tvHotHashtags.setTypeface(ApplicationProperties.fontRobotoMedium);

        // Starts as "Add later" because the field begins empty and the tags listener only updates
        // the label on change.
        btnNext.setText("Add later");

        btnBack.setTypeface(ApplicationProperties.fontRobotoLight);
        btnNext.setTypeface(ApplicationProperties.fontRobotoLight);

        // Both buttons share one listener that dispatches on the view id.
        btnBack.setOnClickListener(getOnNextClickListener());
        btnNext.setOnClickListener(getOnNextClickListener());

        getHotHashtags();


        return root;
    }

    private void fbAnalyticsIntroHashtag() {
        AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

        Bundle parameters = new Bundle();

        parameters.putString("STEP", "HASHTAGS");

        logger.logEvent("INTRO", parameters);
    }

    public void getHotHashtags() {
        // Requests the popular hashtags for the current user id, passing this fragment to
        // HashtagRequests.
        HashtagRequests hashtagRequests = new HashtagRequests(EllariaApplication.getAppContext(), this);
        hashtagRequests.getHotHashtagsRequest(UserInstance.getInstance().getmUserId());
    }

    private View.OnClickListener getOnNextClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_back:
                        backFragment();
                        break;
                    case R.id.btn_next:
                        // Offline, the Next tap does nothing: no request is sent and the slide
                        // stays. Online, the raw field text is posted for the current user, even
                        // when empty, and advancing waits for serverResult.
                        if (Utils.isOnline(getActivity())) {
                            HashtagRequests requests = new HashtagRequests(getContext(), HashtagsFragment.this);
                            requests.setUserHashtagsRequest(UserInstance.getInstance().getmUserId(), etTags.getText().toString());
                        }
                        break;
                }
            }
        };
    }

    public void setHotHashtags(String hashtags) {
        // An empty string appends nothing, but clickable spans are still applied to whatever text
        // the view already holds; the text is lower-cased, so "#Travel" is shown as "#travel".
        if (hashtags.length() > 0) {
            tvHotHashtags.append(hashtags.toLowerCase());
        }
        ClickableString.setClickableString(tvHotHashtags, getContext(), this);
    }

    public void serverResult(int requestType, int resultType) {
        switch (resultType) {
            case 1:
                // Only result 1 for request type 1 advances; any other result leaves the user on
                // this slide with no message.
                if (requestType == 1) {
                    nextFragment();
                }
                break;
        }
    }

    @Override
    public void onClick(TextView tv, String clickText) {
        // Mentions starting with "@" are ignored. A hashtag is added only if the field's text does
        // not already contain it, followed by a space that separates it from the next tag. An
        // empty field is replaced rather than appended to.
        if (clickText != null) {
            if (!clickText.startsWith("@")) {
                if (clickText.startsWith("#")) {
                    // Containment is a plain substring test, so "#art" is treated as present when
                    // "#artist" is already in the field.
                    if (!etTags.getText().toString().contains(clickText)) {
                        if (etTags.getText().length() > 0) {
                            etTags.append(clickText + " ");
                        } else {
                            etTags.setText(clickText + " ");
                        }
                    } else if (etTags.getText().length() == 0) {
                        etTags.setText(clickText + " ");
                    }
                } else {

                    if (android.util.Patterns.WEB_URL.matcher(clickText.trim()).matches()) {
                    }
                }
            }
        }
    }

    @Override
    public boolean canGoBackward() {
        return true;
    }

    /**
     * Returns to the username slide; a missing host activity only prints the NullPointerException.
     */
    private void backFragment() {
        try {
            activity = (IntroActivit) getActivity();
            activity.previousSlide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void nextFragment() {
        // The analytics step is logged before the move, even if the host lookup then fails.
        fbAnalyticsIntroHashtag();
        try {
            activity = (IntroActivit) getActivity();
            activity.nextSlide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

}

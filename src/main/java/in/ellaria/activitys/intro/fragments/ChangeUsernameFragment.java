/*
 * First intro slide, where the user may keep or change the prefilled username. Every edit runs
 * local checks for a length of 1 to 15 and for allowed characters. When the name differs from the
 * current one, an asynchronous server availability check also runs, and its answer arrives through
 * serverResult and can set the error on the input layout. Next proceeds only while no error is
 * shown and saves a changed name before advancing. Both buttons end in nextFragment, which logs an
 * analytics step and asks the intro activity for the next slide.
 */
package in.ellaria.activitys.intro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.network.volleyRequests.LoginRequests;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.Validate;

public class ChangeUsernameFragment extends SlideFragment implements View.OnClickListener {
    private EditText etUserName;
    private TextInputLayout ilUsername;

    private LoginRequests requests;
    private Button btnBack;
    private Button btnNext;

    private IntroActivit activity;

    public static ChangeUsernameFragment newInstance() {
        return new ChangeUsernameFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_welcome_slide, container, false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float density = getResources().getDisplayMetrics().density;
        // Text sizes scale with the screen width in density-independent pixels; on a 360 dp wide
        // screen the title gets 25.2, the main text 18 and the second text 14.4.
        float dpHeight = displaymetrics.heightPixels / density;
        float dpWidth = displaymetrics.widthPixels / density;

        // ADJUST_NOTHING keeps the slide layout from resizing when the keyboard opens, and
        // STATE_VISIBLE asks for the keyboard to be shown when the slide appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final TextView tvTitle = (TextView) root.findViewById(R.id.tv_title);
        final TextView tvText = (TextView) root.findViewById(R.id.tv_text);
        final TextView tvText2 = (TextView) root.findViewById(R.id.tv_text2);
        etUserName = (EditText) root.findViewById(R.id.et_user_name);
        ilUsername = (TextInputLayout) root.findViewById(R.id.il_user_name);
        btnBack = (Button) root.findViewById(R.id.btn_back);
        btnNext = (Button) root.findViewById(R.id.btn_next);

        etUserName.setTypeface(ApplicationProperties.fontRobotoLight);
        tvTitle.setTypeface(ApplicationProperties.fontRobotoMedium);
        tvTitle.setTextSize((float) (dpWidth * 0.07));
        tvText.setTypeface(ApplicationProperties.fontRobotoLight);
        tvText.setTextSize((float) (dpWidth * 0.05));
        tvText2.setTypeface(ApplicationProperties.fontRobotoLight);
        tvText2.setTextSize((float) (dpWidth * 0.04));
        btnBack.setTypeface(ApplicationProperties.fontRobotoLight);
        btnNext.setTypeface(ApplicationProperties.fontRobotoLight);

        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);


        // The name is filled in before the watcher is attached, so this initial text is not
        // validated.
        etUserName.setText(UserInstance.getInstance().getmUsername());

        etUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                validator(etUserName);
            }
        });

        return root;
    }

    private void fbAnalyticsIntroUsername() {
        AppEventsLogger logger = AppEventsLogger.newLogger(EllariaApplication.getAppContext());

        Bundle parameters = new Bundle();

        parameters.putString("STEP", "USERNAME");

        logger.logEvent("INTRO", parameters);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Moves focus to the back button whenever the slide resumes, so the username field does
        // not hold focus.
        btnBack.requestFocus();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button on this slide skips the rename and moves forward, just like Next
            // with an unchanged name.
            case R.id.btn_back:
                nextFragment();
                break;
            case R.id.btn_next:
                // The error flag reflects both the local checks and any server answer already
                // received, so a name reported as taken blocks this branch; while a server check
                // is still pending the click proceeds.
                if (!ilUsername.isErrorEnabled()) {
                    try {

                        // The comparison uses the trimmed text, so a name that differs from the
                        // stored one only by surrounding spaces counts as unchanged and no update
                        // is sent.
                        if (etUserName.getText().toString().trim().equals(UserInstance.getInstance().getmUsername())) {
                            Utils.Log("validator", "Username equals current username");
                            nextFragment();
                        } else {
                            requests = new LoginRequests(getContext(), this);
                            // Only the username changes; the anonymous username, nickname and
                            // profile line are re-sent with their stored values. The slide
                            // advances without waiting for the update's response, and a
                            // NullPointerException from these lookups is printed and leaves the
                            // user on this slide.
                            requests.updateUserProfile(etUserName.getText().toString().trim(),
                                    UserInstance.getInstance().getAnonUsername(),
                                    UserInstance.getInstance().getProfileNickName(),
                                    UserInstance.getInstance().getUserDetailedProfile().getLine());
                            nextFragment();
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private void validator(EditText editText) {
        // When offline no check runs, so the error state stays as it was and Next follows that
        // state.
        if (Utils.isOnline(getActivity())) {
            Validate validate = new Validate();
            switch (editText.getId()) {
                case R.id.et_user_name:
                    // Lengths count the raw text including spaces, while the later comparisons
                    // trim it; for example, "  bob" has length 5 and passes the length checks.
                    if (editText.getText().length() < 1) {
                        ilUsername.setErrorEnabled(true);
                        ilUsername.setError("Username must be at least 1 character.");
                    } else if (editText.getText().length() > 15) {
                        ilUsername.setErrorEnabled(true);
                        ilUsername.setError("Username should not exceed 15 characters.");
                    } else if (!validate.validUsername(editText.getText().toString())) {
                        ilUsername.setErrorEnabled(true);
                        ilUsername.setError("Username contains invalid characters.");
                    } else {
                        disableError(ilUsername);
                        if (editText.getText().toString().trim().equals(UserInstance.getInstance().getmUsername())) {
                            Utils.Log("validator", "Username equals current username");
                        } else {
                            Utils.Log("validator", "start username server validation");
                            // Validate username on the server
                            requests = new LoginRequests(getContext(), this);
                            requests.userNameValidator(etUserName.getText().toString().trim());
                        }
                    }
                    break;
            }
        }
    }

    /*
     * Displays the result of user data validation.
     *
     * @param requestType Type of request for which validation was done
     * */
    public void serverResult(int requestType, int resultType) {
        // Result 1 always shows the taken message; result 3 clears the error only for request type
        // 1, and every other combination leaves the layout unchanged.
        switch (resultType) {
            case 1:
                ilUsername.setErrorEnabled(true);
                ilUsername.setError("This username has already been taken.");
                break;
            case 3:
                if (requestType == 1) {
                    ilUsername.setErrorEnabled(false);
                }
                break;
        }

    }

    /*
     * Disable error popup on given input layout.
     *
     * @param textInputLayout input layout being validated
     * */
    private void disableError(TextInputLayout textInputLayout) {
        // The message is cleared as well as disabled, so the isErrorEnabled check in onClick sees
        // no error.
        textInputLayout.setError(null);
        textInputLayout.setErrorEnabled(false);
    }

    private void nextFragment() {
        fbAnalyticsIntroUsername();

        try {
            // The host is looked up on each call; if the fragment is detached, getActivity returns
            // null and the resulting NullPointerException is only printed, so the slide does not
            // move.
            activity = (IntroActivit) getActivity();
            activity.nextSlide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }
}

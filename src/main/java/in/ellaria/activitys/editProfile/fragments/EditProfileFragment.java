/*
 * Shows a user's profile for editing: values taken from the host activity's intent fill the text
 * fields, the photo and the hashtag chips. Fields are checked when they lose focus, and the
 * username also on every edit; each check sets or clears an error on its TextInputLayout. save()
 * sends the update only while no layout has an error enabled, and server replies come back through
 * serverResult, which sets or clears the "taken" errors. isProfileChanged and isTagsChanged
 * compare the edited text with the values read by handleIntent, so that method must have run
 * first. The host activity keeps a reference through setFragment and receives the picked image
 * under PICK_FROM_FILE.
 */
package in.ellaria.activitys.editProfile.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.editProfile.EditProfileActivity;
import in.ellaria.network.volleyRequests.HashtagRequests;
import in.ellaria.network.volleyRequests.LoginRequests;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.Validate;
import in.ellaria.utils.hashtagsUtils.TagsEditText;

public class EditProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Request codes the host activity can match in its result handling.
     */
    public static final int REQUEST_CODE_CROP_IMAGE = 31;
    /**
     * The chooser is started from the activity, so its result arrives in the activity, not in this
     * fragment.
     */
    public static final int PICK_FROM_FILE = 33;

    /**
     * Values read from the intent extras; each stays null when its extra is absent, and they serve
     * as the baseline for the change checks.
     */
    private String userName, photoLink, userAnonName, userNick, aboutMe, hashtags;
    /**
     * Set by save(): true once an update request has been sent, false when validation errors
     * blocked it.
     */
    private boolean savedProfile;

    private EditText etUsername, etAnonName, etNickname, etAboutMe;
    public TagsEditText etHashtags;
    public SimpleDraweeView photo;
    private ImageView btnChangePhoto;
    private TextInputLayout ilUsername, ilAnonName, ilNickname, ilAboutMe;

    private LoginRequests requests;

    public boolean allowNext = false;

    public EditProfileFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so the values read from the intent, across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        ((EditProfileActivity) getActivity()).setFragment(this);

        // Order matters: the views must be found before handleIntent and fillFields use them, and
        // the extras must be read before fillFields shows them.
        initView(root);
        handleIntent();
        fillFields();

        return root;
    }

    private void initView(View root) {
        etUsername = (EditText) root.findViewById(R.id.et_user_name);
        etAnonName = (EditText) root.findViewById(R.id.et_anon_name);
        etNickname = (EditText) root.findViewById(R.id.et_nickname);
        etAboutMe = (EditText) root.findViewById(R.id.et_status);
        photo = (SimpleDraweeView) root.findViewById(R.id.header_big_photo);
        btnChangePhoto = (ImageView) root.findViewById(R.id.btn_change_photo);
        btnChangePhoto.setOnClickListener(this);

        ilUsername = (TextInputLayout) root.findViewById(R.id.il_user_name);
        ilAnonName = (TextInputLayout) root.findViewById(R.id.il_anon_name);
        ilNickname = (TextInputLayout) root.findViewById(R.id.il_nickname);
        ilAboutMe = (TextInputLayout) root.findViewById(R.id.il_status);
        etHashtags = (TagsEditText) root.findViewById(R.id.et_hashtags);

        etHashtags.setTypeface(ApplicationProperties.fontRobotoLight);

        etUsername.setTypeface(ApplicationProperties.fontRobotoLight);
        etAnonName.setTypeface(ApplicationProperties.fontRobotoLight);
        etNickname.setTypeface(ApplicationProperties.fontRobotoLight);
        etAboutMe.setTypeface(ApplicationProperties.fontRobotoLight);

        //setting listeners
        etUsername.setOnFocusChangeListener(focusChangeListener());
        // The anonymous name gets this listener too, but the switch inside it has no case for that
        // field, so focus changes on it do nothing.
        etAnonName.setOnFocusChangeListener(focusChangeListener());
        etNickname.setOnFocusChangeListener(focusChangeListener());
        etAboutMe.setOnFocusChangeListener(focusChangeListener());

        etUsername.addTextChangedListener(textChangeListener(etUsername));
        // Only the username case is handled in the watcher, so edits to the anonymous name trigger
        // no check.
        etAnonName.addTextChangedListener(textChangeListener(etAnonName));
    }

    private TextWatcher textChangeListener(final EditText editText) {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is shared by id, so the username is re-validated after every
                // character typed, and this can start a server check each time.
                switch (editText.getId()) {
                    case R.id.et_user_name:
                        validator(etUsername);
                        break;
                }


            }
        };
        return textWatcher;
    }

    private void handleIntent() {
        // Each extra overwrites its field only when present; a missing extra leaves the field
        // unchanged.
        if (getActivity().getIntent() != null) {
            if (getActivity().getIntent().hasExtra("userName")) {
                userName = getActivity().getIntent().getStringExtra("userName");
            }
            if (getActivity().getIntent().hasExtra("anonName")) {
                userAnonName = getActivity().getIntent().getStringExtra("anonName");
            }
            if (getActivity().getIntent().hasExtra("name")) {
                userNick = getActivity().getIntent().getStringExtra("name");
            }
            if (getActivity().getIntent().hasExtra("aboutMe")) {
                aboutMe = getActivity().getIntent().getStringExtra("aboutMe");
            }
            if (getActivity().getIntent().hasExtra("photoLink")) {
                photoLink = getActivity().getIntent().getStringExtra("photoLink");
            }
            if (getActivity().getIntent().hasExtra("hashtags")) {
                hashtags = getActivity().getIntent().getStringExtra("hashtags");
            }
        }
    }

    private void fillFields() {
        setPhoto(photo, photoLink);
        etUsername.setText(userName);
        etAnonName.setText(userAnonName);
        etNickname.setText(userNick);
        etAboutMe.setText(aboutMe);
        // Puts the cursor after the pre-filled username.
        etUsername.setSelection(etUsername.getText().length());
        etHashtags.setCloseDrawableRight(R.drawable.tag_close);
        etHashtags.setTagsTextColor(R.color.white);
        etHashtags.setTagsBackground(R.drawable.oval);

        // hashtags must be non-null here. It is split on single spaces, so "#cat #dog" becomes two
        // tags, while a double space yields an empty string between them.
        etHashtags.setTags(hashtags.split(" "));
        // Logs the trimmed length of the received tags beside that of the shown text, to compare
        // the two.
        Utils.Log("tag",hashtags.trim().length()+" "+etHashtags.getText().toString().trim().length());
    }

    public void save() {
        // Only the error flags are read; validators are not rerun, so a field that was never
        // checked counts as valid. A "taken" error from serverResult also blocks saving.
        if (!ilUsername.isErrorEnabled() && !ilAnonName.isErrorEnabled() &&
                !ilNickname.isErrorEnabled() && !ilAboutMe.isErrorEnabled()) {
            requests = new LoginRequests(getContext(), this);
            requests.updateUserProfile(etUsername.getText().toString().trim(),
                    etAnonName.getText().toString().trim(),
                    etNickname.getText().toString().trim(),
                    etAboutMe.getText().toString().trim());
            // Marked saved as soon as the request is sent, before any server reply.
            savedProfile = true;
        } else {
            savedProfile = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Complete details in red before saving.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void saveTags(){
        HashtagRequests hashtagRequests = new HashtagRequests(getContext(),this);
        // Sends the shown tag text untrimmed for the current user id; unlike save(), no field
        // errors are checked.
        hashtagRequests.setUserHashtagsRequest(UserInstance.getInstance().getmUserId(),etHashtags.getText().toString());
        Utils.Log("tag","save "+etHashtags.getText().toString());
    }

    private View.OnFocusChangeListener focusChangeListener() {
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                switch (v.getId()) {
                    case R.id.et_user_name:
                        if (!hasFocus) {
                            validator(etUsername);
                        } else {
                            // On gaining focus the cursor moves to the end of the text.
                            etUsername.setSelection(etUsername.getText().length());
                        }
                        break;
                    case R.id.et_nickname:
                        if (!hasFocus) {
                            validator(etNickname);
                        } else {
                            etNickname.setSelection(etNickname.getText().length());
                        }
                        break;
                    case R.id.et_status:
                        if (!hasFocus) {
                            validator(etAboutMe);
                        } else {
                            etAboutMe.setSelection(etAboutMe.getText().length());
                        }
                        break;
                }
            }
        };
        return focusChangeListener;
    }

    /**
     * Loads the link into the view through Fresco with progressive rendering; passing the old
     * controller lets Fresco reuse it rather than start from scratch.
     */
    private void setPhoto(SimpleDraweeView simpleDraweeView, String link) {
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(link))
                .setProgressiveRenderingEnabled(true)
                .build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(simpleDraweeView.getController())
                .build();
        simpleDraweeView.setController(controller);
    }

    /**
     * Applies one field's rules, picked by view id. Username: 1 to 15 characters, then
     * Validate.validUsername; a 16-character name gets the "exceed" error. Nickname: at most 20
     * characters and validNickName, with empty allowed. About me: at most 150 characters. Lengths
     * count the untrimmed text.
     */
    public void validator(EditText editText) {
        Validate validate = new Validate();
        switch (editText.getId()) {
            case R.id.et_user_name:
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
                    // An unchanged name needs no server check: " bob " against stored "bob" clears
                    // the error and returns here.
                    if(editText.getText().toString().trim().equals(userName)){
                        Utils.Log("validator","Username equals current username");
                        return;
                    }
                    Utils.Log("validator","start username server validation");
                    requests = new LoginRequests(getContext(), this);
                    // The availability reply arrives later through serverResult.
                    requests.userNameValidator(etUsername.getText().toString().trim());
                }
                break;
            case R.id.et_nickname:
                if (editText.getText().length() > 20) {
                    ilNickname.setErrorEnabled(true);
                    ilNickname.setError("Nickname should not exceed 20 characters.");
                } else if (!validate.validNickName(editText.getText().toString())) {
                    ilNickname.setErrorEnabled(true);
                    ilNickname.setError("Nickname contains invalid characters.");
                } else {
                    disableError(ilNickname);
                }
                break;
            case R.id.et_status:
                if (editText.getText().length() > 150) {
                    ilAboutMe.setErrorEnabled(true);
                    ilAboutMe.setError("Should not exceed 150 characters.");
                } else {
                    disableError(ilAboutMe);
                }
                break;
        }
    }

    /**
     * Handles availability replies: resultType 1 marks the username taken, 2 the anonymous name,
     * and 3 clears the error of the field given by requestType (1 username, 2 anonymous name). Any
     * other value changes nothing.
     */
    public void serverResult(int requestType, int resultType) {
        switch (resultType) {
            case 1:
                ilUsername.setErrorEnabled(true);
                ilUsername.setError("This username has already been taken.");
                break;
            case 2:
                ilAnonName.setErrorEnabled(true);
                ilAnonName.setError("This anonymous name has already been taken.");
                break;
            case 3:
                if (requestType == 1) {
                    // Only the flag is turned off here, unlike disableError, which also clears the
                    // message.
                    ilUsername.setErrorEnabled(false);
                } else if (requestType == 2) {
                    ilAnonName.setErrorEnabled(false);
                }
                break;
        }
    }

    private void disableError(TextInputLayout textInputLayout) {
        // The message is cleared before the flag is turned off.
        textInputLayout.setError(null);
        textInputLayout.setErrorEnabled(false);
    }

    /**
     * Reports the outcome of the latest save() call.
     */
    public boolean isSavedProfile() {
        return savedProfile;
    }


    public boolean isProfileChanged() {
        boolean isChanged = false;
        // userName, userNick and aboutMe must be non-null, because each is trimmed. A missing
        // anonymous name is compared as empty text.
        boolean updated1 = !etUsername.getText().toString().trim().equals(userName.trim());
        boolean updated4 = !etAnonName.getText().toString().trim()
                .equals(userAnonName == null ? "" : userAnonName.trim());
        boolean updated2 = !etNickname.getText().toString().trim().equals(userNick.trim());
        boolean updated3 = !etAboutMe.getText().toString().trim().equals(aboutMe.trim());
        // Any single field differing counts; "Bob " against stored "Bob" is no change, since both
        // sides are trimmed.
        if (updated1 || updated2 || updated3 || updated4) {
            isChanged = true;
        }
        return isChanged;
    }
    public boolean isTagsChanged(){
        // The trimmed texts are compared, so "#cat #dog" replaced by "#cow #pig" reports a change.
        return !hashtags.trim().equals(etHashtags.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_change_photo:
                openDeviceImages(v);
                break;
        }
    }

    /**
     * Asks Utils for external storage permission with request code 1, and only when it reports
     * permission does it open a chooser for any image type; otherwise nothing is launched here.
     */
    public void openDeviceImages(View v) {
        boolean result = Utils.hasExternalMemoryPermissions(getActivity(), 1);
        if (result) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_FROM_FILE);
        }
    }
}

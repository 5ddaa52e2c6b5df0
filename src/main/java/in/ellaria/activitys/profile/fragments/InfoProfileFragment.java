/*
 * Shows the description line and the clickable hashtags of the profile supplied by the hosting
 * NewProfileActivity. While either of them is blank, it offers the owner a Complete profile
 * button. onCreateView binds the views and then calls onProfileLoaded. That method reads
 * getProfile() from the activity, fills both text views and lets setupEmptyFields decide the
 * button. The fragment itself listens for taps on the hashtag spans, and onClick routes each
 * tapped text by its first character.
 */
package in.ellaria.activitys.profile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.iwgang.simplifyspan.other.OnClickableSpanListener;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.profile.NewProfileActivity;
import in.ellaria.activitys.search.SearchActivity;
import in.ellaria.model.UserExtendedProfile;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.hashtagsUtils.ClickableString;

public class InfoProfileFragment extends Fragment implements OnClickableSpanListener {

    private TextView tvHashtags;
    private TextView tvDescription;
    private Button btnAction;

    private UserExtendedProfile profile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile_info, container, false);

        tvHashtags = (TextView) root.findViewById(R.id.tv_hashtags);
        tvDescription = (TextView) root.findViewById(R.id.tv_description);
        tvDescription.setTypeface(ApplicationProperties.fontRobotoLight);
        tvHashtags.setTypeface(ApplicationProperties.fontRobotoLight);

        btnAction = (Button) root.findViewById(R.id.btn_action);
        btnAction.setTypeface(ApplicationProperties.fontRobotoMedium);

        // Fills the views as soon as they exist. If getProfile() returns null, nothing is filled
        // and the button keeps its layout state.
        onProfileLoaded();

        return root;
    }

    @Override
    public void onClick(TextView tv, String clickText) {

        if (clickText != null) {
            if (clickText.startsWith("@")) {
                Toast.makeText(EllariaApplication.getAppContext(), "User name: " + clickText, Toast.LENGTH_SHORT).show();
            } else if (clickText.startsWith("#")) {
                //hashtag searcher
                FbEvents.eventWithoutParams("CLICKED_PROFILE_HASHTAG");
                Intent hashSearch = new Intent(getActivity(), SearchActivity.class);
                hashSearch.putExtra("query", clickText);
                getActivity().startActivity(hashSearch);
            } else if (Patterns.WEB_URL.matcher(clickText.trim()).matches()) {
                Toast.makeText(EllariaApplication.getAppContext(), "Url: " + clickText, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onProfileLoaded() {
        // Stores the activity's profile in the field on each call, so a later call replaces what
        // was shown before.
        profile = ((NewProfileActivity) getActivity()).getProfile();

        if (profile != null) {

            // A null or empty line clears the description.
            if (profile.getLine() != null && !profile.getLine().equals(""))
                tvDescription.setText(profile.getLine());
            else
                tvDescription.setText("");

            // With no hashtags the view keeps whatever text it already had, and setupEmptyFields
            // judges that text.
            if (profile.getHashtags() != null && !profile.getHashtags().equals("")) {
                setHashtags(profile.getHashtags());
                ClickableString.setClickableString(tvHashtags, getContext(), this);
            }

            setupEmptyFields();
        }
    }

    public void setupEmptyFields() {
        // The button is hidden only when both texts contain a non-blank character. A description
        // without hashtags therefore still counts as incomplete.
        if (tvDescription.getText().toString().trim().length() >= 1 &&
                tvHashtags.getText().toString().trim().length() >= 1) {

            btnAction.setVisibility(View.GONE);
        } else {

            // Visitors never see the button; for the owner it opens the edit screen through the
            // activity.
            boolean isMe = ((NewProfileActivity) getActivity()).isMe();
            if (isMe) {
                btnAction.setVisibility(View.VISIBLE);
                btnAction.setText(" Complete profile ");
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((NewProfileActivity) getActivity()).openEditActivity();
                    }
                });

            } else
                btnAction.setVisibility(View.GONE);

        }
    }

    public void setHashtags(String hashtags) {
        // Replaces the text with a lowercased copy before the spans are built, so "#Travel" is
        // displayed as "#travel". An empty string leaves the view unchanged.
        if (hashtags.length() > 0) {
            tvHashtags.setText("");
            tvHashtags.append(hashtags.toLowerCase());
            ClickableString.setClickableString(tvHashtags, getContext(), this);
        }
    }
}

/*
 * Shows a user's profile as a frameless dialog that dims the screen behind it. The userName and
 * userID arguments fill the name header at once and prefetch the high-quality photo to disk. Each
 * onResume starts AsyncGetNewProfile, cancelling the previous one, and its result in
 * onProfileLoded fills in the photo, score, level, nickname and line. For someone else's profile
 * it also starts AsyncIsBlocked, whose answer arrives in processFinish(boolean), and shows a chat
 * button that opens MainActivity on that user's chat. isFragmentAttached, set in onAttach and
 * cleared in onDetach, keeps a late result from touching views.
 */
package in.ellaria.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.MainActivity;
import in.ellaria.im.AsyncIsBlocked;
import in.ellaria.model.UserExtendedProfile;
import in.ellaria.network.asyncTaskRequests.AsyncGetNewProfile;
import in.ellaria.utils.AsyncResponse;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;

public class ProfileDialogFragment extends DialogFragment implements AsyncResponse, View.OnClickListener{

    private boolean isFragmentAttached;
    public static final String TAG = "ProfileFragment";
    private String userName;
    private long userID;
    private SimpleDraweeView mUserImage;
    private TextView mUserNameTv;
    private SimpleDraweeView mRankImage;
    private View cardParent;
    private TextView mNickName;
    private View rootView;
    private TextView mRankTv;
    private TextView mLevelTv;
    private CircularProgressView mProgressBar;
    private ImageView ellariaCastImage;
    private ImageView chat;
    private TextView mLineTv;
    private AsyncGetNewProfile loadProfile;
    private boolean profileLoaded;
    private UserExtendedProfile mProfile;
    private int mScreenHeight;
    private boolean isMe;
    private boolean isUserBlocked;


    @Override
    public void processFinish(boolean finished, Bundle result) {

    }

    @Override
    public void processFinish(boolean isBlocked) {
        // Stores AsyncIsBlocked's answer, which callers read through isUserBlocked.
        this.isUserBlocked = isBlocked;

    }

    public static final int FRAGMENT_CODE = 4;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isFragmentAttached = true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags are reset on every creation, until onProfileLoded and processFinish set them.
        isMe = false;
        isUserBlocked = false;
        // Theme 0 lets DialogFragment pick the default theme for the no-frame style.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The height is captured here because initViews, called from onCreateView, sizes several
        // views as fractions of it.
        mScreenHeight = displayMetrics.heightPixels;


    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() has a window by onStart. FLAG_DIM_BEHIND with dimAmount 0.55 darkens the
        // activity behind the dialog by 55 percent.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.55f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.profile_dialog_fragment,
                container, false);
        initViews();
		return rootView;
	}
    /**
     * Sizes views from mScreenHeight and truncates to int. On a 1920 px tall screen the photo is
     * 672 px high, the rank image 230×230 with a 19 px bottom margin, and the username top margin
     * 76 px. The casts need these views to sit in a RelativeLayout, or they throw
     * ClassCastException.
     */
    private void initViews(){
        mUserImage = ( SimpleDraweeView) rootView.findViewById(R.id.profile_photo);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mUserImage.getLayoutParams();
        lp.height = (int) (mScreenHeight*0.35);
        lp.topMargin = (int)(mScreenHeight*0.0);
        mUserImage.setLayoutParams(lp);


        mRankImage = ( SimpleDraweeView) rootView.findViewById(R.id.profile_rank_img);
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)mRankImage.getLayoutParams();
        lp1.width = (int) (mScreenHeight*0.12);
        lp1.height = (int) (mScreenHeight*0.12);
        lp1.bottomMargin = (int)(mScreenHeight*0.01);
        mRankImage.setLayoutParams(lp1);

        cardParent = rootView.findViewById(R.id.profile_rank_parent);
        mRankTv = (TextView) rootView.findViewById(R.id.profile_rank_text);
        mLevelTv = (TextView) rootView.findViewById(R.id.profile_level_text);

        ellariaCastImage = (ImageView) rootView.findViewById(R.id.profile_veemscast);
        mUserNameTv = (TextView) rootView.findViewById(R.id.profile_username);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)mUserNameTv.getLayoutParams();
        lp2.topMargin = (int)(mScreenHeight*0.04);
        mUserNameTv.setLayoutParams(lp2);
        mUserNameTv.setTypeface(ApplicationProperties.fontRobotoMedium);


        chat = (ImageView) rootView.findViewById(R.id.profile_chat);


        mNickName = (TextView) rootView.findViewById(R.id.profile_nick);
        mLineTv = (TextView) rootView.findViewById(R.id.profile_line_tv);
        mNickName.setTypeface(ApplicationProperties.fontRobotoLight);
        mLineTv.setTypeface(ApplicationProperties.fontRobotoLight);
        mRankTv.setTypeface(ApplicationProperties.fontRobotoLight);
        mLevelTv.setTypeface(ApplicationProperties.fontRobotoLight);

        // These stay hidden until onProfileLoded reveals the ones its data supports.
        ellariaCastImage.setVisibility(View.INVISIBLE);
        mNickName.setVisibility(View.INVISIBLE);
        mRankImage.setVisibility(View.INVISIBLE);
        mLevelTv.setVisibility(View.INVISIBLE);
        mRankTv.setVisibility(View.INVISIBLE);
        cardParent.setVisibility(View.INVISIBLE);
        mLineTv.setVisibility(View.INVISIBLE);
        chat.setVisibility(View.INVISIBLE);

        mProgressBar = (CircularProgressView) rootView.findViewById(R.id.profile_progress_bar);
        // Raised so the spinner draws above the photo while loading.
        mProgressBar.bringToFront();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MixpanelEllaria.with(getActivity()).track("Entered New Profile Window");
        if(getArguments() != null){
            // The defaults apply when a key is missing from the arguments.
            userName = getArguments().getString("userName", "Veemer");
            userID = getArguments().getLong("userID", 1);

            Uri uri = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ + userID);
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // The image is evicted from Fresco's caches first so the prefetch fetches a fresh
            // copy. FULL_FETCH allows the network, and the disk copy can then serve setImageURI in
            // onProfileLoded.
            imagePipeline.evictFromCache(uri);
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                    .setProgressiveRenderingEnabled(false)
                    .build();

            // Prefetch image to a disk cache
            imagePipeline.prefetchToDiskCache(request, getActivity());
            mUserNameTv.setText(userName);
            mUserImage.setVisibility(View.VISIBLE);
            mUserNameTv.setVisibility(View.VISIBLE);
            cardParent.setVisibility(View.VISIBLE);

        }
        // The listener is set even without arguments, but chat stays invisible until a profile
        // loads.
        chat.setOnClickListener(this);

    }
    public void onProfileLoded(int result, UserExtendedProfile profile){
        // profileLoaded becomes true for any callback, even a failed or detached one, while only
        // result 1 updates the views. Any other result leaves the spinner showing.
        profileLoaded = true;
        if(isFragmentAttached){
            if (result == 1){
                mProfile = profile;
                mProgressBar.setVisibility(View.INVISIBLE);
                mLineTv.setVisibility(View.VISIBLE);
                mLineTv.setText(mProfile.getLine());
                // Compares as strings, so userID 42 matches a stored id of "42".
                if(String.valueOf(userID).equals(UserInstance.getInstance().getmUserId())){
                    isMe = true;
                    chat.setVisibility(View.INVISIBLE);
                }else{
                    chat.setVisibility(View.VISIBLE);
                    isMe = false;
                    // The block check uses the loaded profile's ID rather than the argument
                    // userID.
                    new AsyncIsBlocked(ProfileDialogFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId(), String.valueOf(profile.getUserID()));
                }


                // An empty score photo link hides the rank image.
                if(!mProfile.getmScorePhotoLink().equals("")){
                    mRankImage.setVisibility(View.VISIBLE);
                    Uri uri = Uri.parse(mProfile.getmScorePhotoLink());
                    mRankImage.setImageURI(uri);
                }else{
                    mRankImage.setVisibility(View.INVISIBLE);
                }
                // For example, a score count of 12 displays as "Score: #12".
                mRankTv.setText("Score: #" + mProfile.getScoreCount());
                mLevelTv.setText( "" + mProfile.getmScoreText());

                mRankTv.setVisibility(View.VISIBLE);
                mLevelTv.setVisibility(View.VISIBLE);
                cardParent.setVisibility(View.VISIBLE);



                Uri uri = Uri.parse(profile.getPhotoLink());
                mUserImage.setImageURI(uri);

                // The cast icon appears only for a non-null, non-empty followers count, and
                // nothing here hides it again.
                if(mProfile.getFollowersCount() != null){
                    if (!mProfile.getFollowersCount().equals("")) {
                        ellariaCastImage.setVisibility(View.VISIBLE);
                        ellariaCastImage.bringToFront();
                    }
                }
                // A non-empty name is shown. For a null or empty name, your own profile keeps the
                // view visible with blank text, while another user's hides it.
                if((mProfile.getName() != null)){
                    if (!mProfile.getName().equals("")) {
                        mNickName.setVisibility(View.VISIBLE);
                        mNickName.setText("" + mProfile.getName());
                    }else{
                        mNickName.setVisibility(View.VISIBLE);
                        if(this.isMe()){
                            mNickName.setText("");
                        }else{
                            mNickName.setVisibility(View.INVISIBLE);
                        }
                    }
                }else{
                    mNickName.setVisibility(View.VISIBLE);
                    if(this.isMe()){
                        mNickName.setText("");
                    }else{
                        mNickName.setVisibility(View.INVISIBLE);
                    }
                }

                // The server's username replaces the argument name in the header, but onClick
                // still sends the argument userName.
                mUserNameTv.setText("" + mProfile.getUserName());
            }
        }
    }




	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.profile_chat :
                // Tapping chat on your own profile does nothing. Otherwise it opens MainActivity
                // with the chat-room extras for userID and closes the dialog.
                if(!isMe()){
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("openChatRoom", true);
                    intent.putExtra("fromUserId", userID);
                    intent.putExtra("myUsername", userName);
                    getActivity().startActivity(intent);
                    getDialog().dismiss();
                }

                break;
		}
		
	}

    @Override
    public void onResume() {
        super.onResume();
        // Every resume shows the spinner, cancels any running load with interruption allowed and
        // starts a new one for userID. The Handler is created on the thread running onResume.
        mProgressBar.setVisibility(View.VISIBLE);
        if (loadProfile != null) {
            loadProfile.cancel(true);
        }
        // Create new Async and execute it
        loadProfile = new AsyncGetNewProfile(getActivity(), new Handler(), this);
        loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(userID));
    }


    public boolean isUserBlocked() {
        return isUserBlocked;
    }

    public boolean isProfileLoaded() {
        return profileLoaded;
    }

    public boolean isMe() {
        return isMe;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, onProfileLoded only sets profileLoaded and leaves the views alone.
        isFragmentAttached = false;
    }
}

/*
 * Shows and edits the signed-in user's own chat room, taking the room from UserInstance and a
 * fuller profile from a background load. Startup sizes views from the usable screen height.
 * initRoomSettings then sets isRoomExist and the anonymity flag, and fillFields uses isRoomExist
 * to build either the existing-room layout (text labels, delete button, rank, followers) or a
 * creation form prefilled with defaults. Name and line edits are committed on the keyboard Done
 * action and discarded on IME back. A new photo goes pick, copy, crop, re-encode and upload, and
 * the Fresco caches are then cleared so the new image loads. Each server request opens a progress
 * dialog, and the result methods close it.
 */
package in.ellaria.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import eu.janmuller.android.simplecropimage.CropImage;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.customviews.EditTextBackEvent;
import in.ellaria.database.DB_AddChatRooms;
import in.ellaria.database.DB_SetFavoriteThread;
import in.ellaria.im.AsyncPromoteProfile;
import in.ellaria.model.ChatRoom;
import in.ellaria.model.UserExtendedProfile;
import in.ellaria.model.UserWithRoomType;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.asyncTaskRequests.AsyncGetNewProfile;
import in.ellaria.network.asyncTaskRequests.AsyncUpdateProfilePhoto;
import in.ellaria.network.volleyRequests.ChatRoomRequests;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Listens for clicks on the toolbar, the edit icons, the followers label and the open/delete
 * button, and for changes to the anonymity switch.
 */
public class ChatRoomActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "ChatRoomActivity";

	/**
	 * The two request codes let onActivityResult tell a finished crop apart from a picked gallery
	 * image.
	 */
	public static final int REQUEST_CODE_CROP_IMAGE = 31;
	public static final int PICK_FROM_FILE = 33;
	private Toolbar mToolbar;
	private ImageView mToolbarBack;
	private SimpleDraweeView mToolbarUserPhoto;
	private TextView mToolbarTitle, mToolbarSubtitle;

	private AsyncGetNewProfile loadProfile;
	private UserExtendedProfile mProfile;

	/**
	 * isMy is set in onProfileLoded when the loaded room id matches the user's own room id.
	 * profileLoaded is set on every profile result, successful or not.
	 */
	private boolean isMy, profileLoaded;;
	private int mScreenHeight, mScreenWidth;
	/**
	 * These hold the last committed name and line. onImeBack restores the editors from them, so
	 * they must be updated whenever an edit is accepted.
	 */
	private String myRoomLine, myRoomName;

	private Button followButton, btnOpenRoom;
	private String userName;
	private TextView mRoomNameTitleTv, mLevelTv, mfollowersTv, tvName, tvLine, mRankTv;
	private SimpleDraweeView mRankImage, mRoomImage;

	
	// Editing
	private EditTextBackEvent mLineEt, mRoomEt;
	private ImageView editLine, editRoomName, editPhoto;
	private ChatRoomActivity mActivity;
	private ProgressDialog progressDialog;
	private ChatRoomRequests chatRoomRequests;
	private SwitchCompat mAnonymousSwitch;
	private CircularProgressView mProgressBar;
	private RelativeLayout rankLayout;
	private View profileRankParent;
	private boolean isAnonymous = false;
	/**
	 * Set in initRoomSettings only when the user's room has getBlocked() == 0. fillFields, the
	 * button handler and the commit path all branch on it.
	 */
	private boolean isRoomExist = false;

	/**
	 * Stays -1 until a profile arrives with a followers count that parses. It is passed to
	 * FollowersActivity as is.
	 */
	private int followersCount;

	/**
	 * Placeholder room with id -1. onResume skips the profile load until initRoomSettings replaces
	 * it with a room whose id is above 0.
	 */
	private ChatRoom mChatRoom = new ChatRoom(-1, -1, "", "", "", -1, false, "", 1);



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);
		setContentView(R.layout.chat_room_activity);
		chatRoomRequests = new ChatRoomRequests(EllariaApplication.getAppContext(), this);

		mActivity = this;

		// ADJUST_RESIZE shrinks the window when the keyboard opens, so the editable fields stay
		// visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		followersCount = -1;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The usable height (display height minus the status bar and action bar) is the base for
		// every proportional size set in initViews.
		mScreenHeight = getNetoScreenHeight(metrics.heightPixels);
		mScreenWidth = metrics.widthPixels;

		// Start Showing tool bar
		mToolbar = (Toolbar) findViewById(R.id.toolbar_chat_room_activity);
		setSupportActionBar(mToolbar);

		// Catches a null action bar or a missing support class so the screen still opens.
		try {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} catch (NullPointerException | NoClassDefFoundError e) {
			e.printStackTrace();
		}

		mToolbar.setContentInsetsAbsolute(0, 0);
		mToolbarBack = (ImageView) findViewById(R.id.toolbar_back);
		mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		btnOpenRoom = (Button) findViewById(R.id.toolbar_chat_room_btn_open);

		mToolbarSubtitle = (TextView)findViewById(R.id.toolbar_subtitle);
		mToolbarSubtitle.setTypeface(ApplicationProperties.fontRobotoMedium);

		mToolbarUserPhoto = (SimpleDraweeView) findViewById(R.id.toolbar_profile_photo);

		mToolbarTitle.setVisibility(View.GONE);

		mToolbar.bringToFront();
		mToolbarBack.setOnClickListener(this);
		mToolbarUserPhoto.setOnClickListener(this);
		mToolbarSubtitle.setOnClickListener(this);
		btnOpenRoom.setOnClickListener(this);

		// Order matters. initViews must run first because initRoomSettings touches the switch and
		// editors. initRoomSettings sets isRoomExist, which fillFields branches on.
		// editProfileData then attaches the commit and cancel listeners to both fields.
		initViews();
		initRoomSettings();
		fillFields();
		editProfileData(mRoomEt);
		editProfileData(mLineEt);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-reads the room from UserInstance on every resume, so changes made elsewhere appear
		// here.
		initRoomSettings();

		// The profile is loaded only for a real room id and only while online; otherwise the
		// screen keeps what initRoomSettings and fillFields set.
		if (mChatRoom.getId() > 0 && Utils.isOnline(this)) {
			mProgressBar.setVisibility(View.VISIBLE);
			// Cancels any earlier load so that only one task's result reaches this activity.
			if (loadProfile != null) {
				loadProfile.cancel(true);
			}
			loadProfile = new AsyncGetNewProfile(this, new Handler(), this);

			if (mChatRoom.getId() != -1) {
				loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mChatRoom.getId()));
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
			}

			mToolbar.setContentInsetsAbsolute(0, 0);
			mToolbarBack.setVisibility(View.VISIBLE);
			mToolbarTitle.setVisibility(View.GONE);
			mToolbarSubtitle.setVisibility(View.VISIBLE);
			if (userName != null) {
				mToolbarSubtitle.setText(userName);
			}
			mToolbarUserPhoto.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			// Back closes the keyboard first through onBackPressed.
			case R.id.toolbar_back:
				onBackPressed();
				break;

			case R.id.edit_chat_room_photo:
				openDeviceImages(v);
				break;

			case R.id.edit_room_name:
				// Shows the name editor and anchors the edit icon to its bottom. onImeBack moves
				// the icon back under room_name_tv.
				mRoomEt.setText(mChatRoom.getName());
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editRoomName.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.room_nick);
				editRoomName.setLayoutParams(params);
				etAction(mRoomEt);
				break;

			case R.id.edit_room_line:
				mLineEt.setText(mChatRoom.getLine());
				etAction(mLineEt);
				break;

			// Opens the followers list for this room. A count of -1 is sent if no count has been
			// parsed yet.
			case R.id.room_followers:
				Intent intent = new Intent(this, FollowersActivity.class);
				intent.putExtra("show_subscribers", true);
				intent.putExtra("userID", mChatRoom.getId());
				intent.putExtra("followersCount", followersCount);
				startActivity(intent);
				break;

			case R.id.toolbar_chat_room_btn_open:

				// The same button deletes an existing room or creates a new one. For a create, a
				// name shorter than 2 characters is replaced by defaults: preferred name "Ann"
				// gives "Ann's room" and "It's Ann's room". Anonymity goes as "1" or "0". When
				// offline, no request is sent and no dialog opens.
				if (isRoomExist()) {
					chatRoomRequests.closeChatRoom(String.valueOf(mChatRoom.getId()));
					showProgressDialog("Deleting chat, please wait...");
				} else {
					int anon = 0;
					if (isAnonymous()) {
						anon = 1;
					}
					if (mRoomEt.getText().length() < 2) {
						mRoomEt.setText(UserInstance.getInstance().getPreferredName() + "'s room");
						mLineEt.setText("It's " + UserInstance.getInstance().getPreferredName() + "'s room");
					}
					if (Utils.isOnline(this)) {
						chatRoomRequests.openChatRoom(mRoomEt.getText().toString(), mLineEt.getText().toString(), String.valueOf(anon));
						showProgressDialog("Creating chat, please wait...");
					}
				}
				break;

		}
	}


	/**
	 * This also fires when initRoomSettings calls setChecked with a value that differs from the
	 * current one. An update is sent only if isRoomExist is already true at that moment. While the
	 * room is anonymous, the followers label stops responding to clicks.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


		if (isChecked) {
			setIsAnonymous(true);
			if (isRoomExist()) {
				UserInstance.getInstance().getChatRoom().setIsAnonymous(true);
				// A fresh request object is built with this activity as the context before each
				// update.
				chatRoomRequests = new ChatRoomRequests(this, this);
				chatRoomRequests.updateChatRoom(String.valueOf(mChatRoom.getId()), null, null, "1");
				showProgressDialog("Update chat info, please wait...");
				mfollowersTv.setOnClickListener(null);
			}

		}

		else {
			setIsAnonymous(false);
			if (isRoomExist()) {
				UserInstance.getInstance().getChatRoom().setIsAnonymous(false);
				chatRoomRequests = new ChatRoomRequests(this, this);
				chatRoomRequests.updateChatRoom(String.valueOf(mChatRoom.getId()), null, null, "0");
				showProgressDialog("Update chat info, please wait...");
				mfollowersTv.setOnClickListener(this);

			}
		}


	}


	@Override
	public void onBackPressed() {
		// close keyboard if opened
		hideKeyboard();
		super.onBackPressed();
	}


	/**
	 * Sizes views from the usable height. For example, 1700 px gives a room photo 765 px tall
	 * (45%), a 255 px square rank icon (15%) with a 17 px bottom margin (1%), and a 68 px top
	 * margin on the title (4%).
	 */
	private void initViews() {

		// chat room image
		mRoomImage = (SimpleDraweeView) findViewById(R.id.chat_room_photo);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRoomImage.getLayoutParams();
		lp.height = (int) (mScreenHeight * .45);
		mRoomImage.setLayoutParams(lp);

		// room rank icon
		mRankImage = (SimpleDraweeView) findViewById(R.id.room_rank_img);
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mRankImage.getLayoutParams();
		lp1.width = (int) (mScreenHeight * 0.15);
		lp1.height = (int) (mScreenHeight * 0.15);
		lp1.bottomMargin = (int) (mScreenHeight * 0.01);
		mRankImage.setLayoutParams(lp1);

		rankLayout = (RelativeLayout) findViewById(R.id.rankRelativeLayout);
		profileRankParent = findViewById(R.id.profile_rank_parent);

		// room rank
		mRankTv = (TextView) findViewById(R.id.room_rank_text);
		// room level
		mLevelTv = (TextView) findViewById(R.id.room_level_text);
		// room followers
		mfollowersTv = (TextView) findViewById(R.id.room_followers);
		editLine = (ImageView) findViewById(R.id.edit_room_line);
		editRoomName = (ImageView) findViewById(R.id.edit_room_name);
		editPhoto = (ImageView) findViewById(R.id.edit_chat_room_photo);
		// room follow button
		followButton = (Button) findViewById(R.id.room_follow_button);
		followButton.setVisibility(View.GONE);

		mRoomNameTitleTv = (TextView) findViewById(R.id.chat_room_name);
		lp = (RelativeLayout.LayoutParams) mRoomNameTitleTv.getLayoutParams();
		lp.topMargin = (int) (mScreenHeight * .04);
		mRoomNameTitleTv.setLayoutParams(lp);
		mRoomNameTitleTv.setTypeface(ApplicationProperties.fontRobotoLight);

		mRoomEt = (EditTextBackEvent) findViewById(R.id.room_nick);
		mRoomEt.setTypeface(ApplicationProperties.fontRobotoLight);
		tvLine = (TextView) findViewById(R.id.room_line_tv);
		tvLine.setTypeface(ApplicationProperties.fontRobotoLight);
		tvName = (TextView) findViewById(R.id.room_name_tv);
		tvName.setTypeface(ApplicationProperties.fontRobotoLight);

		TextView mAnonymousTv = (TextView) findViewById(R.id.chat_anonymous_tv);
		mAnonymousTv.setTypeface(ApplicationProperties.fontRobotoLight);

		mLineEt = (EditTextBackEvent) findViewById(R.id.room_line);
		mLineEt.setTypeface(ApplicationProperties.fontRobotoLight);
		mRankTv.setTypeface(ApplicationProperties.fontRobotoLight);
		mLevelTv.setTypeface(ApplicationProperties.fontRobotoLight);
		mfollowersTv.setTypeface(ApplicationProperties.fontRobotoLight);

		mAnonymousSwitch = (SwitchCompat) findViewById(R.id.roomAnonSwitch);
		// The switch is reset before its listener is attached, so this reset never sends an
		// update.
		mAnonymousSwitch.setChecked(false);
		mAnonymousSwitch.setOnCheckedChangeListener(this);

		editLine.setOnClickListener(this);
		editRoomName.setOnClickListener(this);
		editPhoto.setOnClickListener(this);

		mProgressBar = (CircularProgressView) findViewById(R.id.profile_progress_bar);
		mProgressBar.setVisibility(View.INVISIBLE);
		mProgressBar.bringToFront();
	}

	/**
	 * Loads the user's chat room and sets up the screen for an existing or a new room.
	 */
	public void initRoomSettings() {

		// If UserInstance holds no room, nothing changes here. mChatRoom stays the placeholder and
		// isRoomExist stays false, so fillFields shows the creation form.
		if (UserInstance.getInstance().getChatRoom() != null) {
			mChatRoom = UserInstance.getInstance().getChatRoom();

			setMyRoomName(mChatRoom.getName());
			setMyRoomLine(mChatRoom.getLine());
			if (mChatRoom.isAnonymous()) {
				mAnonymousSwitch.setChecked(true);
				setIsAnonymous(true);
			} else {
				mAnonymousSwitch.setChecked(false);
				setIsAnonymous(false);
			}

			// Any getBlocked() value other than 0 counts as having no room. The fields then get
			// hints and default texts, and the toolbar offers creation.
			if (mChatRoom.getBlocked() == 0) {
				setIsRoomExist(true);
				mToolbarSubtitle.setText(mChatRoom.getName());
			} else {
				setIsRoomExist(false);
				mRoomEt.setHint("Chat room name");
				mLineEt.setHint("Chat room description");
				tvName.setText(UserInstance.getInstance().getPreferredName() + "'s room");
				tvLine.setText("It's " + UserInstance.getInstance().getPreferredName() + "'s room");
				mToolbarSubtitle.setText("Create chat");
			}

			Utils.Log(TAG, "initRoomSettings: " + mChatRoom.toString());
			// A focus point of (0.5, 0) keeps the top centre of the photo visible when the view
			// crops it.
			mRoomImage.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.0f)); // focus top of image region

			// The room photo URL is the base constant followed directly by the room id.
			Uri uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + mChatRoom.getId());
			mRoomImage.setImageURI(uri);
		}
	}

	public void openDeviceImages(View v) {
		// The gallery chooser opens only when the permission check passes. Its result comes back
		// under PICK_FROM_FILE.
		if (Utils.hasExternalMemoryPermissions(this, 1)) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			mActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_FROM_FILE);
		}
	}



	/**
	 * Copies the chosen file to a fixed cropImage.jpg in the app's image folder, so each crop
	 * overwrites the last copy. The cropper is asked for a square (3:3) scaled to 400x400 px. If
	 * the copy fails, the cropper does not open. A null filePath makes new File throw
	 * NullPointerException, which the RuntimeException catch absorbs.
	 */
	public void loadImageCroper(String filePath) {
		try {

			File mediaFile = new File(Utils.getImageStorgeDir(mActivity).getPath() + File.separator + "cropImage.jpg");

			File selectedImage = new File(filePath);

			if (Utils.copy(selectedImage, mediaFile)) {
				Intent intent = new Intent(mActivity, CropImage.class);
				intent.putExtra(CropImage.IMAGE_PATH, mediaFile.getPath());
				intent.putExtra(CropImage.SCALE, true);
				intent.putExtra(CropImage.ASPECT_X, 3);
				intent.putExtra(CropImage.ASPECT_Y, 3);
				intent.putExtra(CropImage.OUTPUT_X, 400);
				intent.putExtra(CropImage.OUTPUT_Y, 400);
				mActivity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ignore anything but a successful result
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {

			case REQUEST_CODE_CROP_IMAGE:
				if (data != null) {
					String path = data.getStringExtra(CropImage.IMAGE_PATH);
					if (path != null) {

						// Decodes the cropped file and writes it again as a JPEG at quality 90
						// under the public Pictures folder, in a subfolder named after the app. A
						// failure of mkdirs is only logged.
						Bitmap mDeviceImageBitmap = BitmapFactory.decodeFile(path);
						File f = new File(path);
						if (f.exists()) {

							String mPhotoName = Utils.generateImageName();

							Log.w(TAG, "copying taken picture");
							File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
									getString(R.string.app_name));
							if (!imageStorageDir.exists()) {
								if (!imageStorageDir.mkdirs()) {
									Utils.Log(TAG, "imageStorageDir.mkdirs() isNull");
								}
							}

							File mediaFile = new File(imageStorageDir.getPath() + File.separator + mPhotoName + ".jpg");

							try {
								FileOutputStream stream = new FileOutputStream(mediaFile);
								mDeviceImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
								stream.close();

							} catch (IOException exception) {
								Log.w(TAG, "IOException during saving bitmap", exception);
								// On a write failure, break leaves the switch, so no upload starts
								// and no dialog opens.
								break;
							}

							mDeviceImageBitmap.recycle();
							showProgressDialog("Uploading your chat photo");

							// The upload gets the room id, the bare file name (the text after the
							// last '/', e.g. "x.jpg" from ".../Pictures/App/x.jpg") and the full
							// path.
							new AsyncUpdateProfilePhoto(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mChatRoom.getId()), mediaFile.getPath()
									.substring(mediaFile.getPath().lastIndexOf("/") + 1, mediaFile.getPath().length()), mediaFile.getPath());
						}
					}
				}
				break;

			case PICK_FROM_FILE:
				if (data != null) {
					Uri mImageCaptureUri = data.getData();
					// Utils.getPath turns the returned content Uri into a file path before
					// cropping.
					String filePath = Utils.getPath(this, mImageCaptureUri);
					loadImageCroper(filePath);
				}
				break;

		}
	}
	/**
	 * Both branches do the same work. Each closes the dialog, removes the photo URL from Fresco's
	 * disk cache, memory cache and pipeline caches, sets the URL with "&refresh=" plus the current
	 * time in milliseconds so the view cannot reuse a cached copy, and reloads the profile when
	 * the id is not -1.
	 */
	public void updateProfileDone(boolean success) {
		try {
			hideProgressDialog();
			if (success) {
				Uri uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + mChatRoom.getId());

				Fresco.getImagePipelineFactory().getMainDiskStorageCache().remove(new SimpleCacheKey(uri.toString()));
				Fresco.getImagePipelineFactory().getImagePipeline().evictFromMemoryCache(uri);

				final ImagePipeline imagePipeline = Fresco.getImagePipeline();
				imagePipeline.evictFromCache(uri);

				Uri pic = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + mChatRoom.getId() + "&refresh=" + Calendar.getInstance().getTime().getTime());
				mRoomImage.setImageURI(pic);

				loadProfile = new AsyncGetNewProfile(this, new Handler(), this);
				if (mChatRoom.getId() != -1) {
					loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mChatRoom.getId()));
				}
			} else {
				hideProgressDialog();
				Uri uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + mChatRoom.getId());

				Fresco.getImagePipelineFactory().getMainDiskStorageCache().remove(new SimpleCacheKey(uri.toString()));
				Fresco.getImagePipelineFactory().getImagePipeline().evictFromMemoryCache(uri);

				final ImagePipeline imagePipeline = Fresco.getImagePipeline();
				imagePipeline.evictFromCache(uri);

				Uri pic = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + mChatRoom.getId() + "&refresh=" + Calendar.getInstance().getTime().getTime());
				mRoomImage.setImageURI(pic);

				loadProfile = new AsyncGetNewProfile(this, new Handler(), this);
				if (mChatRoom.getId() != -1) {
					loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mChatRoom.getId()));
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Attaches three listeners to one editor: Done commits, IME back discards, and losing focus
	 * disables the field.
	 */
	private void editProfileData(final EditTextBackEvent editText) {
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;
				// Only the Done action is handled, and only then is true returned. Other editor
				// actions pass on to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

					handled = true;

					mLineEt.clearFocus();
					mRoomEt.clearFocus();

					mLineEt.setEnabled(false);
					mRoomEt.setEnabled(false);

					String anon;
					if (isAnonymous()) {
						anon = "1";
					} else {
						anon = "0";
					}



					// The server is updated only for an existing room, and the name, line and
					// current anonymity go together. For a room not yet created, the text stays
					// local until the create button sends it.
					if (isRoomExist()) {
						chatRoomRequests = new ChatRoomRequests(ChatRoomActivity.this, ChatRoomActivity.this);
						chatRoomRequests.updateChatRoom(String.valueOf(mChatRoom.getId()), mRoomEt.getText().toString(), mLineEt.getText().toString(), anon);
						showProgressDialog("Update chat info, please wait...");
					}

					mRoomNameTitleTv.setText(mRoomEt.getText().toString());
					mToolbarSubtitle.setText(mRoomEt.getText().toString());
					
					tvLine.setText(mLineEt.getText().toString());
					mLineEt.setEnabled(false);
					tvLine.setVisibility(View.VISIBLE);
					mLineEt.setVisibility(View.GONE);

					tvName.setText(mRoomEt.getText().toString());
					mRoomEt.setEnabled(false);
					tvName.setVisibility(View.VISIBLE);
					mRoomEt.setVisibility(View.GONE);

					// Saving the committed text here means a later IME back restores these values
					// rather than older ones.
					setMyRoomName(mRoomEt.getText().toString());
					setMyRoomLine(mLineEt.getText().toString());
				}
				return handled;
			}
		});

		// Back with the keyboard open throws away the edit. Both editors are reset from myRoomName
		// and myRoomLine, the text labels are shown again, and the name edit icon is re-anchored
		// under room_name_tv.
		editText.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
			@Override
			public void onImeBack(EditTextBackEvent ctrl, String text) {
				mLineEt.clearFocus();
				mRoomEt.clearFocus();

				mLineEt.setEnabled(false);
				mRoomEt.setEnabled(false);


				mLineEt.setText(getMyRoomLine());
				mRoomEt.setText(getMyRoomName());


				mLineEt.setVisibility(View.GONE);
				tvLine.setVisibility(View.VISIBLE);
				mLineEt.setEnabled(false);

				mRoomEt.setVisibility(View.GONE);
				tvName.setVisibility(View.VISIBLE);
				mRoomEt.setEnabled(false);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editRoomName.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.room_name_tv);
				editRoomName.setLayoutParams(params);

			}
		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the field loses focus it is disabled, so it only becomes editable again
				// through etAction.
				if (!hasFocus) {
					try {
						v.setEnabled(false);
						v.clearFocus();
					} catch (StackOverflowError e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public int getNetoScreenHeight(int height) {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}

		TypedValue tvalue = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tvalue, true)) {
			int mActionbarHeight = TypedValue.complexToDimensionPixelSize(tvalue.data, getResources().getDisplayMetrics());
			result = result + mActionbarHeight;
		}

		return height - result;
	}

	/**
	 * Swaps the matching text label for its editor, loads the editor with the label's text, and
	 * selects all of it so typing replaces it. An editor with any other id is only enabled and
	 * focused.
	 */
	public void etAction(EditText editText) {
		if (editText.getId() == R.id.room_line) {

			editText.setVisibility(View.VISIBLE);
			editText.setText(tvLine.getText().toString());
			editText.setEnabled(true);
			editText.selectAll();
			tvLine.setVisibility(View.GONE);
		}

		else if (editText.getId() == R.id.room_nick) {
			editText.setVisibility(View.VISIBLE);
			editText.setText(tvName.getText().toString());
			editText.setEnabled(true);
			editText.selectAll();
			tvName.setVisibility(View.GONE);
		}

		editText.setEnabled(true);
		editText.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard after focus has moved to the editor.
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		editText.selectAll();

	}

	/**
	 * Must run after initRoomSettings, because it reads isRoomExist and the room that method
	 * stores.
	 */
	public void fillFields() {

		if (isRoomExist()) {
			btnOpenRoom.setVisibility(View.VISIBLE);
			btnOpenRoom.setText("Delete chat");

			mRoomNameTitleTv.setText(mChatRoom.getName());
			mToolbarSubtitle.setText(mChatRoom.getName());

			tvLine.setText(mChatRoom.getLine());
			tvLine.setVisibility(View.VISIBLE);
			mLineEt.setVisibility(View.GONE);

			tvName.setText(mChatRoom.getName());
			tvName.setVisibility(View.VISIBLE);
			mRoomEt.setVisibility(View.GONE);

			rankLayout.setVisibility(View.VISIBLE);
			mfollowersTv.setVisibility(View.VISIBLE);
			editPhoto.setVisibility(View.VISIBLE);

		} else {

			// set default values
			setMyRoomName(UserInstance.getInstance().getPreferredName() + "'s room");
			setMyRoomLine("It's " + UserInstance.getInstance().getPreferredName() + "'s room");

			tvName.setVisibility(View.GONE);
			tvLine.setVisibility(View.GONE);

			mRoomEt.setVisibility(View.VISIBLE);
			mLineEt.setVisibility(View.VISIBLE);
			mRoomNameTitleTv.setText("");
			mToolbarSubtitle.setText("Create new chat");

			mRoomEt.setText(getMyRoomName());
			mLineEt.setText(getMyRoomLine());

			mRoomEt.setEnabled(true);
			mLineEt.setEnabled(true);

			// show keyboard
			mRoomEt.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mRoomEt, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 200);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editRoomName.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.room_nick);
			editRoomName.setLayoutParams(params);

			btnOpenRoom.setVisibility(View.VISIBLE);
			btnOpenRoom.setText("Create chat");
			editPhoto.setVisibility(View.GONE);
			rankLayout.setVisibility(View.GONE);
			mfollowersTv.setVisibility(View.GONE);

		}
	}

	/**
	 * On "ok", stores a new room for the user. It then records it locally as a type-2 thread,
	 * reloads its profile, promotes it and marks it as a favourite. The favourite task is tried a
	 * second time if the first throws. Last it opens the chat itself and closes this screen. Any
	 * other status only closes the dialog.
	 */
	public void createResult(String status, long id, String name, String line) {
		hideProgressDialog();

		if (status.equals("ok")) {

			mChatRoom = new ChatRoom(id,
					UserInstance.getInstance().getmUserIdLong(),
					name,
					line,
					0);


			UserInstance.getInstance().setChatRoom(mChatRoom);

			ArrayList<UserWithRoomType> userList = new ArrayList<>();
			UserWithRoomType newChat = new UserWithRoomType(name, id, 2);

			userList.add(newChat);

			new DB_AddChatRooms(mActivity, userList).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR, new String[]{});

			if (loadProfile != null) {
				loadProfile.cancel(true);
			}

			loadProfile = new AsyncGetNewProfile(this, new Handler(), this);
			loadProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(id));
			new AsyncPromoteProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(id));

			try {
				new DB_SetFavoriteThread(mActivity, true, (int) id, 1).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
			}catch (Exception e){
				e.printStackTrace();
				new DB_SetFavoriteThread(mActivity, true, (int) id, 1).executeOnExecutor(AsyncTask.DB_SERIAL_EXECUTOR);
			}

			Intent intent = new Intent(getApplicationContext(), PrivateMessageActivity.class);
			intent.putExtra("userID", id);
			intent.putExtra("userName", name);
			intent.putExtra("threadType", 2);

			startActivity(intent);
			finish();

		} else {
			hideProgressDialog();
		}
	}

	public void deleteResult(String result) {
		hideProgressDialog();

		// On "ok", the user's room is replaced by a placeholder with id -1 and the default texts.
		// initRoomSettings and fillFields then run again so the layout follows that room.
		if (result.equals("ok")) {
			setIsRoomExist(false);
			ChatRoom deleted = new ChatRoom(-1, -1, UserInstance.getInstance().getPreferredName() + "'s room", "It's " + UserInstance.getInstance().getPreferredName() + "'s room", "", -1, false, "", 1);

			UserInstance.getInstance().setChatRoom(deleted);

			// Sets the settings flag showShareMyChatTip to true.
			Utils.saveBooleanToSettings(this, "showShareMyChatTip", true);
			initRoomSettings();
			fillFields();
		} else {
			hideProgressDialog();
			Toast.makeText(this, "Something wrong, please try again", Toast.LENGTH_SHORT).show();
		}
	}

	public void errorResult(String result) {
		hideProgressDialog();
		// The raw result text is appended directly to the message.
		Toast.makeText(this, "Something wrong, please try again" + result, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Creates a new non-cancellable dialog on each call and keeps only the latest one in
	 * progressDialog. Exceptions, such as showing the dialog after the window has gone, are caught
	 * and printed.
	 */
	private void showProgressDialog(String title) {
		try {

			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(title);
			progressDialog.show();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no dialog is held. Clearing the field after dismiss turns repeated calls
	 * into no-ops.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				hideProgressDialog();
			}
		}
	}

	/**
	 * A result of 1 means success. Any other result hides the spinner and closes the screen, and a
	 * result of 2 first shows "User does not exist".
	 */
	public void onProfileLoded(int result, UserExtendedProfile profile) {
		profileLoaded = true;
		if (result == 1) {

			mRoomImage.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.0f)); // focus top of image region

			// The photo is fetched fresh only when Utils.shouldUpdateProfilePhoto allows it. The
			// time of that refresh is then saved for this room id.
			if (Utils.shouldUpdateProfilePhoto(this, mChatRoom.getId())) {
				ImagePipeline imagePipeline = Fresco.getImagePipeline();
				Uri uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + mChatRoom.getId());
				
				imagePipeline.evictFromCache(uri);
				mRoomImage.setImageURI(uri);
				Utils.saveUpdateProfilePhotoDate(this, mChatRoom.getId(), new Date().getTime());

			} else {
				Uri uri = Uri.parse(RequestsConstants.ChatePhotoUrlHQ + mChatRoom.getId());
				mRoomImage.setImageURI(uri);
			}

			invalidateOptionsMenu();
			mProfile = profile;

			mProgressBar.setVisibility(View.INVISIBLE);

			tvLine.setVisibility(View.VISIBLE);
			mLineEt.setText(mProfile.getLine());
			tvLine.setText(mProfile.getLine());


			// Ownership is decided by comparing the two room ids as strings. Owners get the edit
			// icons. Other viewers get an optional follow button showing their follow state.
			if (String.valueOf(mChatRoom.getId()).equals(String.valueOf(UserInstance.getInstance().getChatRoom().getId()))) {
				isMy = true;
				editLine.setOnClickListener(this);
				editRoomName.setOnClickListener(this);
				editPhoto.setOnClickListener(this);
				editLine.setVisibility(View.VISIBLE);
				editRoomName.setVisibility(View.VISIBLE);
				editPhoto.setVisibility(View.VISIBLE);
			} else {
				isMy = false;
				editLine.setVisibility(View.GONE);
				editRoomName.setVisibility(View.GONE);
				editPhoto.setVisibility(View.GONE);

				if (mProfile.shouldShowFollowButton()) {
					followButton.setVisibility(View.VISIBLE);

					if (mProfile.isFollowedByMe()) {
						followButton.setText("Following");
					} else {
						followButton.setText("Follow");
					}
					followButton.setOnClickListener(this);
				}
			}

			// The rank icon is shown only when the profile gives a non-empty link; otherwise it is
			// hidden but keeps its space.
			if (!mProfile.getmScorePhotoLink().equals("")) {
				mRankImage.setVisibility(View.VISIBLE);
				Uri uri = Uri.parse(mProfile.getmScorePhotoLink());
				mRankImage.setImageURI(uri);
			} else {
				mRankImage.setVisibility(View.INVISIBLE);
			}

			mRankTv.setText("Score: #" + mProfile.getScoreCount());
			mLevelTv.setText("" + mProfile.getmScoreText());
			mRankTv.setVisibility(View.VISIBLE);
			mLevelTv.setVisibility(View.VISIBLE);

			profileRankParent.setVisibility(View.VISIBLE);

			// "0" shows "No followers yet". A positive count shows "N followers" and is clickable
			// unless the room is anonymous. From 1000 up, the count is cut to hundreds: 1530 → 15
			// → "1.5K followers", and 2040 → 20 → "2K followers". Text that does not parse leaves
			// the label unchanged and the stored count as it was.
			if (mProfile.getFollowersCount() != null && mProfile.getFollowersCount().length() > 0) {
				if (mProfile.getFollowersCount().equals("0")) {
					mfollowersTv.setText("No followers yet");
					mfollowersTv.setVisibility(View.VISIBLE);
				}

				try {
					int followersCount = Integer.parseInt(mProfile.getFollowersCount());
					this.followersCount = followersCount;
					if (followersCount > 0) {
						mfollowersTv.setText(mProfile.getFollowersCount() + " followers");
						mfollowersTv.setVisibility(View.VISIBLE);
						if (!isAnonymous()){
							mfollowersTv.setOnClickListener(this);
						}

					}
					if (followersCount >= 1000) {
						followersCount = followersCount / 100;
						if ((followersCount % 10) >= 1) {
							mfollowersTv.setText(followersCount / 10 + "." + followersCount % 10 + "K followers");
						} else {
							mfollowersTv.setText(followersCount / 10 + "K followers");
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

			}

			// An empty name gives the owner a blank name editor and hides the editor from other
			// viewers.
			if (mProfile.getName() == null || mProfile.getName().equals("")) {
				mRoomEt.setVisibility(View.VISIBLE);
				if (isMy) {
					mRoomEt.setText("");
				} else {
					mRoomEt.setVisibility(View.INVISIBLE);
				}

			} else {
				mRoomEt.setVisibility(View.VISIBLE);
				mRoomEt.setText("" + mProfile.getName());
				mToolbarSubtitle.setText(mProfile.getName());
			}
			tvName.setText("" + mProfile.getUserName());


		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
			if (result == 2) {
				Toast.makeText(getApplicationContext(), "User does not exist", Toast.LENGTH_SHORT).show();
			}
			finish();
		}

	}

	private void hideKeyboard() {
		// The keyboard is hidden only when some view has focus.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public String getMyRoomName() {
		return myRoomName;
	}

	public void setMyRoomName(String myRoomName) {
		this.myRoomName = myRoomName;
	}

	public String getMyRoomLine() {
		return myRoomLine;
	}

	public void setMyRoomLine(String myRoomLine) {
		this.myRoomLine = myRoomLine;
	}

	/**
	 * Flag read by fillFields, the create/delete button and the commit path to choose between
	 * update and create.
	 */
	public boolean isRoomExist() {
		return isRoomExist;
	}

	public void setIsRoomExist(boolean isRoomExist) {
		this.isRoomExist = isRoomExist;
	}

	public boolean isAnonymous() {
		return isAnonymous;
	}

	public void setIsAnonymous(boolean isAnonymous) {
		this.isAnonymous = isAnonymous;
	}
}

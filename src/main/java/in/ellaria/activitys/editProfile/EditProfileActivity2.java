/*
 * Activity screen for editing the current user's profile: username, anonymous name, nickname,
 * about-me text, hashtags and photo. onCreate builds the views, reads the starting values from
 * intent extras and fills the fields, and those values remain the baseline for change detection.
 * Validation runs on focus loss and on username typing and marks problems by enabling errors on
 * the TextInputLayouts; serverResult turns server codes into further errors. Saving goes ahead
 * only while no layout shows an error. The photo goes through a picker, a crop screen, re-encoding
 * to JPEG and an upload task, and updateProfileDone then reloads the image.
 */
package in.ellaria.activitys.editProfile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import eu.janmuller.android.simplecropimage.CropImage;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.network.asyncTaskRequests.AsyncGetNewProfile;
import in.ellaria.network.asyncTaskRequests.AsyncUpdateProfilePhoto;
import in.ellaria.network.volleyRequests.HashtagRequests;
import in.ellaria.network.volleyRequests.LoginRequests;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.Validate;
import in.ellaria.utils.ViewUtils;
import in.ellaria.utils.hashtagsUtils.TagsEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class EditProfileActivity2 extends BaseActivity implements View.OnClickListener {

	private Toolbar toolbar;

	private TextInputLayout ilUsername;
	private TextInputLayout ilAnonName;
	private TextInputLayout ilNickname;
	private TextInputLayout ilAboutMe;

	private Button btnSave;
	private EditText etUsername;
	private EditText etAnonName;
	private EditText etNickname;
	private EditText etAboutMe;
	/**
	 * Tag editor whose trimmed text is compared with the hashtags field to decide whether tags
	 * need saving.
	 */
	public TagsEditText etHashtags;
	/**
	 * Starting space-separated tag string from the intent; split on spaces in fillFields and
	 * compared in isTagsChanged.
	 */
	private String hashtags;

	/**
	 * Both dimensions are filled in initView from the default display metrics; the height goes
	 * through a ViewUtils helper first.
	 */
	private int screenWidth;
	private int screenHeight;

	public SimpleDraweeView photo;
	private ImageView btnChangePhoto;

	/**
	 * Starting values from the intent; isProfileChanged compares the fields against them, and the
	 * username also decides whether a server check is needed.
	 */
	private String userName;
	private String userAnonName;
	private String userNick;
	private String aboutMe;
	private String photoLink;

	private LoginRequests requests;
	private ProgressDialog progressDialog;

	/**
	 * Request codes that onActivityResult uses to tell the picker result from the crop result.
	 */
	public static final int PICK_FROM_FILE = 33;
	public static final int REQUEST_CODE_CROP_IMAGE = 31;

	/**
	 * Holds the exit-confirmation dialog so its SAVE handler can dismiss it after saving.
	 */
	private AlertDialog alert = null;

	/**
	 * Set by save(): true only when the last save attempt passed the error check; it gates
	 * saveTags and suppresses the exit prompt in onBackPressed.
	 */
	private boolean savedProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);
		setContentView(R.layout.activity_edit_profile);
		// initView must run first so the views exist, and handleIntent must run before fillFields
		// so the values are loaded when the fields are filled.
		initView();
		handleIntent();
		fillFields();
	}

	@Override
	public void onClick(View v) {
		// Only the change-photo button is routed here; the save button has its own listener set in
		// initView.
		switch (v.getId()) {
			case R.id.btn_change_photo: {
				openDeviceImages(v);
			} break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle inState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(inState, persistentState);
	}

	/**
	 * Launches the system chooser only when the permission helper returns true; the chosen image
	 * comes back to onActivityResult under PICK_FROM_FILE.
	 */
	public void openDeviceImages(View view) {
		if (Utils.hasExternalMemoryPermissions(this, 1)) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_FROM_FILE);
		}
	}

	private void initView() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = ViewUtils.getNetoScreenHeight(metrics.heightPixels);
		screenWidth = metrics.widthPixels;
		setupToolbar();
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAllChanges();
			}
		});
		etUsername = (EditText) findViewById(R.id.et_user_name);
		etAnonName = (EditText) findViewById(R.id.et_anon_name);
		etNickname = (EditText) findViewById(R.id.et_nickname);
		etAboutMe = (EditText) findViewById(R.id.et_status);
		photo = (SimpleDraweeView) findViewById(R.id.header_big_photo);
		btnChangePhoto = (ImageView) findViewById(R.id.btn_change_photo);
		btnChangePhoto.setOnClickListener(this);

		ilUsername = (TextInputLayout) findViewById(R.id.il_user_name);
		ilAnonName = (TextInputLayout) findViewById(R.id.il_anon_name);
		ilNickname = (TextInputLayout) findViewById(R.id.il_nickname);
		ilAboutMe = (TextInputLayout) findViewById(R.id.il_status);

		etHashtags = (TagsEditText) findViewById(R.id.et_hashtags);

		etHashtags.setTypeface(ApplicationProperties.fontRobotoLight);
		etUsername.setTypeface(ApplicationProperties.fontRobotoLight);
		etAnonName.setTypeface(ApplicationProperties.fontRobotoLight);
		etNickname.setTypeface(ApplicationProperties.fontRobotoLight);
		etAboutMe.setTypeface(ApplicationProperties.fontRobotoLight);

		// All four fields get focus listeners, but only the username and anonymous name get text
		// watchers, and the watcher's switch acts only on the username id, so typing in the
		// anonymous name field runs no check.
		etUsername.setOnFocusChangeListener(focusChangeListener());
		etAnonName.setOnFocusChangeListener(focusChangeListener());
		etNickname.setOnFocusChangeListener(focusChangeListener());
		etAboutMe.setOnFocusChangeListener(focusChangeListener());
		etUsername.addTextChangedListener(textChangeListener(etUsername));
		etAnonName.addTextChangedListener(textChangeListener(etAnonName));
	}

	/**
	 * Each extra is read only when present, so a missing one leaves its field null; the "name"
	 * extra feeds the nickname.
	 */
	private void handleIntent() {
		if (getIntent() != null) {
			if (getIntent().hasExtra("userName")) {
				userName = getIntent().getStringExtra("userName");
			}
			if (getIntent().hasExtra("anonName")) {
				userAnonName = getIntent().getStringExtra("anonName");
			}
			if (getIntent().hasExtra("name")) {
				userNick = getIntent().getStringExtra("name");
			}
			if (getIntent().hasExtra("aboutMe")) {
				aboutMe = getIntent().getStringExtra("aboutMe");
			}
			if (getIntent().hasExtra("photoLink")) {
				photoLink = getIntent().getStringExtra("photoLink");
			}
			if (getIntent().hasExtra("hashtags")) {
				hashtags = getIntent().getStringExtra("hashtags");
			}
		}
	}

	private void fillFields() {
		setPhoto(photo, photoLink);
		etUsername.setText(userName);
		etAnonName.setText(userAnonName);
		etNickname.setText(userNick);
		etAboutMe.setText(aboutMe);

		// Puts the cursor at the end of the prefilled username.
		etUsername.setSelection(etUsername.getText().length());
		etHashtags.setCloseDrawableRight(R.drawable.tag_close);
		etHashtags.setTagsTextColor(R.color.white);
		etHashtags.setTagsBackground(R.drawable.oval);
		// Splitting on single spaces turns "music art" into the tags "music" and "art".
		etHashtags.setTags(hashtags.split(" "));
		Utils.Log("tag", "" + hashtags.trim().length() + " " + etHashtags.getText().toString().trim().length());
	}

	/**
	 * Builds a progressively rendered Fresco request for the link; passing the old controller lets
	 * Fresco reuse it instead of building a fresh one.
	 */
	private void setPhoto(SimpleDraweeView holdeePhoto, String link) {
		ImageRequest request = ImageRequestBuilder
			.newBuilderWithSource(Uri.parse(link))
				.setProgressiveRenderingEnabled(true)
			.build();
		PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
				.setImageRequest(request)
				.setOldController(holdeePhoto.getController())
			.build();
		holdeePhoto.setController(controller);
	}

	/**
	 * Returns a new listener per call: losing focus validates the field, gaining focus moves the
	 * cursor to the end. The anonymous name has no case here.
	 */
	private View.OnFocusChangeListener focusChangeListener() {
		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				switch (view.getId()) {
					case R.id.et_user_name: {
						if (!hasFocus) {
							validator(etUsername);
						} else {
							etUsername.setSelection(etUsername.getText().length());
						}
					} break;
					case R.id.et_nickname: {
						if (!hasFocus) {
							validator(etNickname);
						} else {
							etNickname.setSelection(etNickname.getText().length());
						}
					} break;
					case R.id.et_status: {
						if (!hasFocus) {
							validator(etAboutMe);
						} else {
							etAboutMe.setSelection(etAboutMe.getText().length());
						}
					}
				}
			}
		};
		return focusChangeListener;
	}

	/**
	 * Watcher bound to one field; only afterTextChanged does work, and only for the username, so
	 * each edit revalidates it.
	 */
	private TextWatcher textChangeListener(final EditText editText) {
		TextWatcher textChange = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				switch (editText.getId()) {
					case R.id.et_user_name: {
						validator(etUsername);
						break;
					}
				}
			}
		};
		return textChange;
	}

	/**
	 * Local checks run in order and the first failure sets the error. A 16-character username
	 * fails the length check before its characters are examined, and an empty nickname passes both
	 * of its checks. The about-me text is only limited to 150 characters.
	 */
	public void validator(EditText editText) {
		Validate validate = new Validate();
		switch (editText.getId()) {
			case R.id.et_user_name: {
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
					// A server round trip is needed only when the trimmed text differs from the
					// starting username.
					if (editText.getText().toString().trim().equals(userName)) {
						Utils.Log("validator", "Username equals current username");
					} else {
						Utils.Log("validator", "start username server validation");
						// A new LoginRequests is created for each check; serverResult is where the
						// codes 1 to 3 become field errors.
						requests = new LoginRequests(this, this);
						requests.userNameValidator(etUsername.getText().toString().trim());
					}
				}
			} break;

			case R.id.et_nickname: {
				if (editText.getText().length() > 20) {
					ilNickname.setErrorEnabled(true);
					ilNickname.setError("Nickname should not exceed 20 characters.");
				} else if (!validate.validNickName(editText.getText().toString())) {
					ilNickname.setErrorEnabled(true);
					ilNickname.setError("Nickname contains invalid characters.");
				} else {
					disableError(ilNickname);
				}
			} break;

			case R.id.et_status: {
				if (editText.getText().length() > 150) {
					ilAboutMe.setErrorEnabled(true);
					ilAboutMe.setError("Should not exceed 150 characters.");
				} else {
					disableError(ilAboutMe);
				}
			} break;
		}
	}

	/**
	 * code 1 marks the username as taken, code 2 the anonymous name, and code 3 clears the error
	 * on the field chosen by type (1 username, 2 anonymous name). For example, serverResult(2, 3)
	 * re-enables saving for the anonymous name.
	 */
	public void serverResult(int type, int code) {
		switch (code) {
			case 1: {//username
				ilUsername.setErrorEnabled(true);
				ilUsername.setError("This username has already been taken.");
			} break;
			case 2: {//anonymous name
				ilAnonName.setErrorEnabled(true);
				ilAnonName.setError("This anonymous name has already been taken.");
			} break;
			case 3: {//free
				if (type == 1) {
					ilUsername.setErrorEnabled(false);
				} else if (type == 2) {
					ilAnonName.setErrorEnabled(false);
				}
			} break;
		}
	}

	/**
	 * The error text is cleared before the flag is turned off, because save() reads isErrorEnabled
	 * to decide whether to proceed.
	 */
	private void disableError(TextInputLayout view) {
		view.setError(null);
		view.setErrorEnabled(false);
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
		setSupportActionBar(toolbar);
		// The action bar calls are wrapped because getSupportActionBar can return null.
		try {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		toolbar.setTitle("Edit profile");
		toolbar.setContentInsetsAbsolute(0,0);
		Drawable upArrow =  getResources().getDrawable(R.drawable.ic_back_material_svg);
		// Tints the back arrow with the accent color.
		upArrow.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		// Toolbar navigation goes through onBackPressed, so the unsaved-changes prompt applies
		// there too.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Does nothing when offline. save() sets savedProfile first, so tags are sent only after an
	 * accepted profile save. The refresh and onBackPressed follow in either case; after a rejected
	 * save savedProfile is false, so onBackPressed may also show its exit prompt.
	 */
	private void saveAllChanges() {
		if (Utils.isOnline(this)) {
			save();
			if (savedProfile && isTagsChanged()) {
				saveTags();
			}
			new AsyncGetNewProfile(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId());
			onBackPressed();
		}
	}

	/**
	 * The trimmed texts are compared, so tags reordered or swapped for others of equal total length
	 * count as a change.
	 */
	public boolean isTagsChanged() {
		return !hashtags.trim().equals(etHashtags.getText().toString().trim());
	}

	public void save() {
		// Error flags come from validator and serverResult; any one still enabled blocks the
		// request and shows the dialog. The values are sent trimmed.
		if (!ilUsername.isErrorEnabled() && !ilAnonName.isErrorEnabled() && !ilNickname.isErrorEnabled() && !ilAboutMe.isErrorEnabled()) {
			requests = new LoginRequests(this, this);
			requests.updateUserProfile(etUsername.getText().toString().trim(), etAnonName.getText().toString().trim(), etNickname.getText().toString().trim(), etAboutMe.getText().toString().trim());
			savedProfile = true;
		} else {
			savedProfile = false;
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert
					.setMessage("Complete details in red before saving.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
			AlertDialog ac = alert.create();
			ac.show();
		}
	}

	/**
	 * Sends the whole tag text, untrimmed, for the current user id.
	 */
	public void saveTags() {
		HashtagRequests hashtagRequests = new HashtagRequests(this);
		hashtagRequests.setUserHashtagsRequest(UserInstance.getInstance().getmUserId(), etHashtags.getText().toString());
		Utils.Log("tag", "save " + etHashtags.getText().toString());
	}

	@Override
	public void onBackPressed() {
		// Prompts only when the last save was not accepted and a field or the tags differ from
		// their starting values. EXIT finishes without the profile refresh that the plain back
		// path starts.
		if (!isSavedProfile() && (isProfileChanged() || isTagsChanged())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setMessage("Exit profile without saving?")
					.setCancelable(false)
					.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							saveAllChanges();
							alert.dismiss();
						}
					})
					.setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			alert = builder.create();
			alert.show();
		} else {
			new AsyncGetNewProfile(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId());
			super.onBackPressed();
		}
	}

	public boolean isSavedProfile() {
		return savedProfile;
	}

	/**
	 * Compares trimmed text on both sides, so a starting nickname of "Bob " against a field
	 * containing "Bob" counts as unchanged. A null anonymous name is treated as empty.
	 */
	public boolean isProfileChanged() {
		boolean result = false;
		boolean isUsernameChanged = !etUsername.getText().toString().trim().equals(userName.trim());
		boolean isAnonNameChanged = !etAnonName.getText().toString().trim().equals(userAnonName == null ? "" : userAnonName.trim());
		boolean isNickChanged = !etNickname.getText().toString().trim().equals(userNick.trim());
		boolean isAboutMeChanged = !etAboutMe.getText().toString().trim().equals(aboutMe.trim());
		if (isUsernameChanged || isAnonNameChanged || isNickChanged || isAboutMeChanged) {
			result = true;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored. The flow is in two steps: PICK_FROM_FILE
		// hands the path to loadImageCroper, which starts the crop screen, and
		// REQUEST_CODE_CROP_IMAGE receives the cropped file.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_CROP_IMAGE: {
					if (data != null) {
						String path = data.getStringExtra(CropImage.IMAGE_PATH);
						if (path != null) {
							Bitmap mDeviceImageBitmap = BitmapFactory.decodeFile(path);

							File f = new File(path);
							if (f.exists()) {
								final String mPhotoName = Utils.generateImageName();
								Log.w(TAG, "copying taken picture");
								// The re-encoded copy goes into a folder named after the app under
								// the public Pictures directory, created when missing.
								File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
								if (!imageStorageDir.exists()) {
									if (!imageStorageDir.mkdirs()) {}
								}

								File mediaFile = new File(imageStorageDir.getPath() + File.separator + mPhotoName + ".jpg");
								try {
									FileOutputStream out = new FileOutputStream(mediaFile);
									// Writes the cropped bitmap as JPEG at quality 90 under a
									// generated name.
									mDeviceImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
									out.close();
								} catch (IOException e) {
									Log.w(TAG, "IOException during saving bitmap", e);
									// Leaves the switch, so a write failure skips the progress
									// dialog and the upload.
									break;
								}
								// The bitmap is released after writing because only the file is
								// used from here on.
								mDeviceImageBitmap.recycle();
								showProgressDialog();
								// Passes the user id, the bare file name and the full path; the
								// substring after the last slash turns ".../Pictures/App/abc.jpg"
								// into "abc.jpg".
								new AsyncUpdateProfilePhoto(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId(), mediaFile.getPath().substring(mediaFile.getPath().lastIndexOf("/") + 1, mediaFile.getPath().length()), mediaFile.getPath());
							}
						}
					}
				} break;

				case PICK_FROM_FILE: {
					if(data != null){
						Uri mImageCaptureUri =  data.getData();
						// Resolves the content Uri returned by the picker into a file path for
						// copying.
						String filePath = Utils.getPath(this, mImageCaptureUri);
						loadImageCroper(filePath);
					}
				} break;
			}
		}
	}

	/**
	 * Copies the chosen image to a fixed cropImage.jpg in the app's image directory, so the crop
	 * screen works on a copy. The crop is square (3 by 3) and scaled to 400 by 400. If the copy
	 * returns false nothing starts, and a RuntimeException is swallowed.
	 */
	public void loadImageCroper(String filePath) {
		try {
			File mediaFile = new File(Utils.getImageStorgeDir(this).getPath() + File.separator + "cropImage.jpg");
			File selectedImage = new File(filePath);
			if (Utils.copy(selectedImage, mediaFile)) {
				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra(CropImage.IMAGE_PATH, mediaFile.getPath());
				intent.putExtra(CropImage.SCALE, true);
				intent.putExtra(CropImage.ASPECT_X, 3);
				intent.putExtra(CropImage.ASPECT_Y, 3);
				intent.putExtra(CropImage.OUTPUT_X, 400);
				intent.putExtra(CropImage.OUTPUT_Y, 400);
				startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
			}
		} catch (RuntimeException re) {
		}
	}

	/**
	 * Shown just before the upload starts; updateProfileDone dismisses it and clears the
	 * reference.
	 */
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.update_profile));
		progressDialog.show();
	}

	/**
	 * Always dismisses the dialog and refreshes the profile. Only on success is the photo
	 * reloaded, with "&refresh=" plus the current time in milliseconds appended to the URL so the
	 * request differs from any earlier one.
	 */
	public void updateProfileDone(boolean result) {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			progressDialog = null;
			new AsyncGetNewProfile(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId());
			if (result) {
				Uri prev = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ+UserInstance.getInstance().getmUserId());
				Uri pic = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ+UserInstance.getInstance().getmUserId()+"&refresh="+ Calendar.getInstance().getTime().getTime());
				photo.setImageURI(pic);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}

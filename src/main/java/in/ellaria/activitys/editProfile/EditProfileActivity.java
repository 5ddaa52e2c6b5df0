/*
 * Edit-profile screen that hosts an EditProfileFragment, which holds the edit state, and decides
 * on save, back and photo changes. Saving asks the fragment to save the profile and, if that
 * succeeded and the tags changed, the tags. It then starts a profile refresh and goes back. A new
 * photo follows this path: pick a file, copy it, crop it, write it as a JPEG to the public
 * Pictures folder, then upload it behind a progress dialog. updateProfileDone closes that dialog,
 * refreshes the profile and reloads the photo. The save, back and completion handlers all
 * dereference fragment, so it must be set before they run.
 */
package in.ellaria.activitys.editProfile;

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
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import eu.janmuller.android.simplecropimage.CropImage;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.editProfile.fragments.EditProfileFragment;
import in.ellaria.network.asyncTaskRequests.AsyncGetNewProfile;
import in.ellaria.network.asyncTaskRequests.AsyncUpdateProfilePhoto;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class EditProfileActivity extends BaseActivity {

    private Button btnSave;

    /**
     * Set by openFragment or setFragment; onBackPressed, saveAllChanges and updateProfileDone use
     * it without a null check.
     */
    private EditProfileFragment fragment;

    /**
     * Kept in a field so the SAVE button handler can dismiss the dialog it belongs to.
     */
    private AlertDialog alert = null;
    private ProgressDialog progressDialog;

    private int screenHeight;
    private int screenWidth;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.out_stay);
        setContentView(R.layout.activity_edit_profile);
        initView();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment is created only once, so unsaved edits survive returning to the screen.
        if (fragment == null)
            openFragment();
    }

    private void openFragment() {
        fragment = new EditProfileFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragments_container, fragment);
        try {
            // commitAllowingStateLoss avoids the IllegalStateException that commit throws after
            // state is saved, at the cost of the transaction possibly being lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }


    private void initView() {

        //Screen bounds
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Height goes through ViewUtils.getNetoScreenHeight; width is the raw display width.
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
    }

    private void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        setSupportActionBar(toolbar);

        // Guards against getSupportActionBar returning null.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        toolbar.setTitle("Edit profile");

        toolbar.setContentInsetsAbsolute(0, 0);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material_svg);
        // SRC_ATOP tints the arrow with the accent colour while keeping its shape.
        upArrow.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so unsaved edits still trigger the confirmation
                // dialog.
                onBackPressed();
            }
        });
    }


    /**
     * Does nothing while offline. Tags are saved only when the profile save reports success and
     * the tags changed. The following onBackPressed then branches on the fragment's saved flag: if
     * it is set, the screen refreshes the profile again and leaves.
     */
    private void saveAllChanges() {
        if (Utils.isOnline(this)) {
            fragment.save();
            if (fragment.isSavedProfile() && fragment.isTagsChanged())
                fragment.saveTags();
            new AsyncGetNewProfile(this, true).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId());
            onBackPressed();
        }
    }

    /**
     * Once this is non-null, onStart no longer creates a new fragment.
     */
    public void setFragment(EditProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // Saved: refresh and leave. Unsaved with changes: ask. Unsaved with no changes: refresh
        // and leave.
        if (!fragment.isSavedProfile()) {
            if (fragment.isProfileChanged() || fragment.isTagsChanged()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the dialog closes only via SAVE (save attempt, then dismiss)
                // or EXIT (finish without saving or refreshing).
                builder.setMessage("Exit profile without saving?").setCancelable(false)
                        .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                saveAllChanges();
                                alert.dismiss();
                            }
                        }).setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                    }
                });

                alert = builder.create();
                alert.show();
            } else {
                new AsyncGetNewProfile(this, true).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        UserInstance.getInstance().getmUserId());
                super.onBackPressed();
            }
        } else {
            new AsyncGetNewProfile(this, true).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    UserInstance.getInstance().getmUserId());
            super.onBackPressed();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any cancelled or failed result is ignored, whether it came from the picker or the
        // cropper.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case EditProfileFragment.REQUEST_CODE_CROP_IMAGE: {
                if (data != null) {
                    // The cropped file's path is read back under the same key that loadImageCroper
                    // passes to CropImage.
                    String filePath = data.getStringExtra("image-path");
                    if (filePath != null) {
                        Bitmap mDeviceImageBitmap = BitmapFactory
                                .decodeFile(filePath);

                        File f = new File(filePath);
                        if (f.exists()) {
                            String mPhotoName = Utils.generateImageName();
                            FileOutputStream out;
                            Log.w(TAG, "copying taken picture");
                            // Destination is Pictures/<app name>/<generated name>.jpg. If the
                            // folder cannot be created, the FileOutputStream below throws
                            // FileNotFoundException (an IOException) and the method returns.
                            File imageStorageDir = new File(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_PICTURES),
                                    getString(R.string.app_name));
                            if (!imageStorageDir.exists() &&
                                    !imageStorageDir.mkdirs()) {
                            }
                            File mediaFile = new File(imageStorageDir.getPath() + File.separator + mPhotoName + ".jpg");
                            try {
                                out = new FileOutputStream(mediaFile);
                                // JPEG at quality 90.
                                mDeviceImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.close();
                            } catch (IOException exception) {
                                Log.w(TAG, "IOException during saving bitmap", exception);
                                // On a write failure, no dialog is shown and nothing is uploaded.
                                return;
                            }

                            // Released only after the JPEG is written, since the bitmap is not
                            // used after this point.
                            mDeviceImageBitmap.recycle();

                            // Shown before the upload starts; updateProfileDone dismisses it.
                            showProgressDialog();
                            // Arguments are the user id, the bare file name and the full path. For
                            // example, ".../Pictures/App/abc.jpg" yields "abc.jpg".
                            new AsyncUpdateProfilePhoto(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId(),
                                    mediaFile.getPath().substring(mediaFile.getPath().lastIndexOf("/") + 1, mediaFile.getPath().length()), mediaFile.getPath());

                        }
                    }
                }
                break;
            }
            case EditProfileFragment.PICK_FROM_FILE: {

                if (data != null) {
                    Uri mImageCaptureUri = data.getData();
                    // The content Uri is turned into a file path, which loadImageCroper copies and
                    // sends to the cropper.
                    String filePath = Utils.getPath(this, mImageCaptureUri);
                    loadImageCroper(filePath);
                }

                break;
            }
        }
    }

    public void loadImageCroper(String filePath) {
        // Any RuntimeException is swallowed. For example, a null filePath makes new File throw
        // NullPointerException, and the crop simply does not start.
        try {
            // The fixed name cropImage.jpg means each crop overwrites the previous copy, and the
            // picked original is never modified.
            File mediaFile = new File(Utils.getImageStorgeDir(this).getPath() + File.separator + "cropImage.jpg");
            File selectedImage = new File(filePath);
            // If the copy fails, no crop screen is opened.
            if (Utils.copy(selectedImage, mediaFile)) {
                Intent intent = new Intent(this, CropImage.class);
                intent.putExtra("image-path", mediaFile.getPath());
                intent.putExtra("scale", true);
                // An aspect ratio of 3:3 gives a square crop, scaled to 400x400 output.
                intent.putExtra("aspectX", 3);
                intent.putExtra("aspectY", 3);
                intent.putExtra("outputX", 400);
                intent.putExtra("outputY", 400);
                startActivityForResult(intent, EditProfileFragment.REQUEST_CODE_CROP_IMAGE);
            }
        } catch (RuntimeException e) {
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.update_profile));
        progressDialog.show();
    }

    /**
     * The dialog reference is cleared and the profile refreshed whether or not the upload
     * succeeded. If dismiss throws IllegalArgumentException because the window is detached, the
     * catch stops the crash, but the refresh and photo reload are then skipped.
     */
    public void updateProfileDone(boolean success) {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = null;
            new AsyncGetNewProfile(this, true).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    UserInstance.getInstance().getmUserId());
            if (success) {
                Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ
                        + UserInstance.getInstance().getmUserId());
                // The appended refresh value is the current time in milliseconds, so each upload
                // yields a distinct URL. For example, user 42 gets a URL ending in "42&refresh="
                // followed by that millisecond count.
                Uri phot = Uri.parse(ApplicationProperties.ProfilePhotoUrlHQ
                        + UserInstance.getInstance().getmUserId() + "&refresh="
                        + Calendar.getInstance().getTime().getTime());
                fragment.photo.setImageURI(phot);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Hosts the sticker creator flow in one frame. The sticker editor fragment comes first,
 * onTextConfirmed swaps in the voice-record fragment, and onAudioRecorded or sharePictureOnly hand
 * the result to SendContentActivity and close this screen. CURRENT_FRAGMENT records the step
 * shown. onSaveInstanceState saves it with both fragment instances, and onCreate uses it to pick
 * the step it reopens. Gallery and camera picks return through onActivityResult, are copied into
 * the editor's storage directory and cropped by CropImage, and the cropped path becomes the
 * editor's background.
 */
package in.ellaria.creator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import eu.janmuller.android.simplecropimage.CropImage;

import in.ellaria.R;
import in.ellaria.activitys.BaseActivity;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.network.upload.Veem;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class CreatorActivity extends BaseActivity {

    private StickerEditorFragment stickerEditorFragment;
    private VoiceRecordFragment voiceRecordFragment;

    private static final int Sticker_Editor = 0;
    private static final int Voice_Record = 1;

    /**
     * Holds Sticker_Editor or Voice_Record for the step currently shown.
     */
    private int CURRENT_FRAGMENT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        setContentView(R.layout.z_creator_frame);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When a saved state exists, the instances found by tag are replaced by the ones stored in
        // the bundle.
        stickerEditorFragment = (StickerEditorFragment) getSupportFragmentManager().findFragmentByTag("StickerEditorFragment");
        voiceRecordFragment = (VoiceRecordFragment) getSupportFragmentManager().findFragmentByTag("VoiceRecordFragment");
        if (savedInstanceState != null) {
            CURRENT_FRAGMENT = savedInstanceState.getInt("FRAGMENT", 0);

            voiceRecordFragment = (VoiceRecordFragment) getSupportFragmentManager().getFragment(savedInstanceState, "VoiceRecordFragment");
            stickerEditorFragment = (StickerEditorFragment) getSupportFragmentManager().getFragment(savedInstanceState, "StickerEditorFragment");
            if (stickerEditorFragment != null) stickerEditorFragment.loadTextParams();

            switch (CURRENT_FRAGMENT) {
                case Sticker_Editor:
                    showEditTextFragment(false, null);
                    break;
                case Voice_Record:
                    // Reopens voice recording through onTextConfirmed, which calls setVeem(null)
                    // on the fragment.
                    onTextConfirmed(null);
                    break;
                case 2:
                    onAudioRecorded(null);
                    break;
            }

        } else {
            showEditTextFragment(false, null);
        }

    }

    /**
     * When back is true, slide animations and a back-stack entry are added. A non-null audioPath
     * is handed to the editor. The same editor instance is reused across calls, so its state is
     * kept.
     */
    public void showEditTextFragment(boolean back, String audioPath) {
        CURRENT_FRAGMENT = Sticker_Editor;

        if (stickerEditorFragment == null)
            stickerEditorFragment = new StickerEditorFragment();
        if (audioPath != null)
            stickerEditorFragment.setVeemAudioPath(audioPath);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (back)
            ft.setCustomAnimations(R.anim.slide_in_left_exit, R.anim.slide_in_right_exit);

        ft.replace(R.id.z_creator_frame, stickerEditorFragment, "StickerEditorFragment");
        // Only editor transactions shown when going back go on the back stack. The voice-record
        // transaction does not.
        if (back)
            ft.addToBackStack(null);
        ft.commit();

    }

    public void onTextConfirmed(Veem veem) {
        try {
            // CURRENT_FRAGMENT is set after the commit. If commit throws IllegalStateException,
            // it keeps the previous step.
            if (voiceRecordFragment == null)
                voiceRecordFragment = new VoiceRecordFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right,
                            R.anim.slide_in_left, R.anim.slide_in_left_exit, R.anim.slide_in_right_exit);

            voiceRecordFragment.setVeem(veem);

            ft.replace(R.id.z_creator_frame, voiceRecordFragment, "VoiceRecordFragment");
            ft.commit();
            CURRENT_FRAGMENT = Voice_Record;

        } catch (IllegalStateException e) {
            e.printStackTrace();

        }
    }

    /**
     * veem must not be null, since its file ID, image path and audio path become extras. finish
     * removes the creator so Back does not return to it, and the transition override after finish
     * gives the fade.
     */
    public void onAudioRecorded(Veem veem) {
        Intent result = new Intent(CreatorActivity.this, SendContentActivity.class);
        result.putExtra("isVeem", true);
        result.putExtra("id", veem.getFileID());
        result.putExtra("image_path", veem.getImagePath());
        result.putExtra("audio_path", veem.getAudioPath());

        startActivity(result);

        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Works like onAudioRecorded but flags the content as an image and sends no audio path.
     */
    public void sharePictureOnly(Veem veem) {
        Intent result = new Intent(CreatorActivity.this, SendContentActivity.class);
        result.putExtra("isImage", true);
        result.putExtra("id", veem.getFileID());
        result.putExtra("image_path", veem.getImagePath());
        startActivity(result);

        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    public void exit() {
        // A caller waiting for a result learns that nothing was created.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    public void start_crop(File mediaFile) {
        // Asks CropImage for a square crop (aspect 3 to 3) scaled to 1024 by 1024 pixels, the same
        // as Background.SIZE. The result returns under REQUEST_CODE_CROP_IMAGE.
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", mediaFile.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", 1024);
        intent.putExtra("outputY", 1024);
        startActivityForResult(intent, StickerEditorFragment.REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored unless they are OK and the editor exists, because both the copy
        // directory and the background target come from the editor. data is read without a null
        // check for gallery and crop results.
        if (resultCode == RESULT_OK && stickerEditorFragment != null) {
            if (requestCode == StickerEditorFragment.PICK_IMAGE_FROM_GALLERY) {

                // Copy the picked image into the app's storage so it can be cropped
                Uri selectedImage = data.getData();
                InputStream imageStream = null;
                FileOutputStream output = null;
                try {
                    imageStream = getContentResolver().openInputStream(selectedImage);
                    // The suffix is the current millisecond time mod 1000, so a pick at a time
                    // ending in 456 ms writes cropImage456.jpg. Names repeat, and an older copy
                    // can be overwritten.
                    File mediaFile = new File(stickerEditorFragment.getImageStorageDir().getPath() + File.separator + "cropImage" + new Date().getTime() % 1000 + ".jpg");

                    output = new FileOutputStream(mediaFile);

                    final int bufferSize = 1024;
                    final byte[] buffer = new byte[bufferSize];
                    int len = 0;

                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while (true) {
                        len = imageStream.read(buffer);
                        if (len == -1) {
                            break;
                        }
                        output.write(buffer, 0, len);
                    }
                    // The output is closed here so the file is complete before the crop reads it.
                    output.close();
                    imageStream.close();

                    start_crop(mediaFile);

                } catch (IOException e) {

                } finally {
                    // An IOException skips the crop with nothing reported. These calls close
                    // whatever the try left open on that path.
                    Utils.closeQuietly(output);
                    Utils.closeQuietly(imageStream);
                }

            } else if (requestCode == StickerEditorFragment.PICK_IMAGE_FROM_CAMERA) {
                // A fixed name, so each camera pick overwrites the previous copy.
                File mediaFile = new File(stickerEditorFragment.getImageStorageDir().getPath() + File.separator + "cropImage.jpg");

                // The crop starts only when the copy reports success.
                if (Utils.copy(stickerEditorFragment.getMediaFile1(), mediaFile)) {
                    start_crop(mediaFile);

                }
            }
            if (requestCode == StickerEditorFragment.REQUEST_CODE_CROP_IMAGE) {
                // CropImage returns the saved file under "image-path". A missing value is logged
                // and the current background is kept.
                String path = data.getStringExtra("image-path");
                if (path == null) {
                    Log.e(TAG, "CROP FAILED");
                } else stickerEditorFragment.set_background(path);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate reads back.
        outState.putInt("FRAGMENT", CURRENT_FRAGMENT);
        if (stickerEditorFragment != null)
            getSupportFragmentManager().putFragment(outState, "StickerEditorFragment", stickerEditorFragment);
        if (voiceRecordFragment != null)
            getSupportFragmentManager().putFragment(outState, "VoiceRecordFragment", voiceRecordFragment);
    }
}

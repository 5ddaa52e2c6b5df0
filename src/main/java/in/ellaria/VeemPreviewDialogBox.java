/*
 * Shows one veem as a full-width, zoomable image in a frameless dialog, plays its audio through a
 * media player shared from the application, and offers saving, sharing and a Facebook link share.
 * The arguments drive everything: onActivityCreated reads the veem id and type, loads the image
 * from a local copy under the public Pictures folder or else from the server, and for type 2
 * starts playAudio at once. The player's prepared and completion callbacks are bound to this
 * fragment in onCreateDialog, so playback begins when preparation ends, and the player is reset
 * when a clip finishes and again in onDestroy. Save and share both go through saveVeemOnDevice,
 * which first downloads and writes the JPEG when no local copy exists. Tapping the play button
 * toggles the top and bottom bars through the two Runnables.
 */
package in.ellaria;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import in.ellaria.customviews.DefaultZoomableController;
import in.ellaria.customviews.ZoomableDraweeView;
import in.ellaria.model.HandShake;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadAudio;
import in.ellaria.utils.AsyncResponse;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The fragment is its own click, media player and async-response listener, so the fields below are
 * filled in onCreateView and onActivityCreated and then read by those callbacks.
 */
public class VeemPreviewDialogBox extends DialogFragment implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, AsyncResponse {
    public static final String TAG = "VeemPreviewFragment";
    /**
     * Width is measured again in onStart and onCreateView. Height is only measured in onStart.
     */
    int mScreenWidth;
    int mScreenHeight;
    /**
     * Base for both server commands: photoCMD or audioCMD, then the veem id, then "&uid=" and the
     * current user id are appended. For id "abc", the photo request is this base plus
     * "photo.php?n=abc&uid=" plus the user id.
     */
    private final String serverUrl = "https://app.sampleapi.example/deploy/2.7/cmd/";
    private final String photoCMD = "photo.php?n=";
    private final String audioCMD = "audio.php?f=";
    private View rootView;
    private Button done;
    private ImageView fbShare;
    private Button play;
    private ZoomableDraweeView veemImg;
    private RelativeLayout bottomBar;
    private RelativeLayout topBar;
    private String veemContent;
    private String casterName;
    private String casterID;
    /**
     * The player comes from the application instance rather than being created here, so it may
     * hold state from earlier use and is reset before each new source.
     */
    private MediaPlayer mmp;
    /**
     * Read from the arguments with a default of 2. Only type 2 plays audio, both on open and on a
     * play tap.
     */
    private int type;
    /**
     * Set by the two bar Runnables and read on each play tap to decide whether to show or hide the
     * bars next.
     */
    private boolean isButtonsHidden;
    /**
     * Created in onCreateView and used to cancel the two bar Runnables in onDestroy and
     * processFinish.
     */
    private Handler mHandler;

    /**
     * Fragments need a public no-argument constructor because the framework recreates them from
     * their class name.
     */
    public VeemPreviewDialogBox() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with theme 0 drops the dialog frame, so the inflated layout can fill the
        // window.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window only exists once the dialog has been created, so it is sized here rather than
        // in onCreateView: full screen width, and height matching the parent.
        Window window = getDialog().getWindow();
        // ----- get physical screen width( Max width of dialog )
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenWidth = displayMetrics.widthPixels; // ----- screen width in pixels
        mScreenHeight = displayMetrics.heightPixels; // -----screen height in pixels
        window.setLayout(mScreenWidth, WindowManager.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams params = window.getAttributes();
        // A dim amount of 1.0 only takes effect together with FLAG_DIM_BEHIND, and it darkens
        // whatever lies behind the dialog completely.
        params.dimAmount = 1.0f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each created dialog re-registers itself on the shared player. A MediaPlayer keeps one
        // listener of each kind, so the most recent dialog receives the callbacks.
        mmp = EllariaApplication.getInstance().getMediaPlayer();
        mmp.setOnPreparedListener(this);
        mmp.setOnCompletionListener(this);
        // The stream type is set before any prepareAsync, because playAudio prepares the player
        // straight after setting a source.
        mmp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setGravity(Gravity.CENTER_VERTICAL);
        mHandler = new Handler();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenWidth = displayMetrics.widthPixels;
        rootView = inflater.inflate(R.layout.veem_preview_dialog_box, container, false);
        veemImg = (ZoomableDraweeView) rootView.findViewById(R.id.veem_preview_img);
        done = (Button) rootView.findViewById(R.id.veem_preview_done);
        fbShare = (ImageView) rootView.findViewById(R.id.veem_preview_fb_share);
        play = (Button) rootView.findViewById(R.id.veem_preview_play);
        // Forces the image view to the full screen width through its existing layout params, so
        // FIT_CENTER scaling uses the whole width.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) this.veemImg.getLayoutParams();
        rl.width = mScreenWidth;
        this.veemImg.setLayoutParams(rl);
        // Hidden by default. onActivityCreated shows it only for casts.
        fbShare.setVisibility(View.GONE);
        bottomBar = (RelativeLayout) rootView.findViewById(R.id.veem_preview_bottom);
        topBar = (RelativeLayout) rootView.findViewById(R.id.veem_preview_top);
        // The bars share the RelativeLayout with the zoomable image and are brought to the front
        // so they draw over it.
        bottomBar.bringToFront();
        topBar.bringToFront();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            veemContent = getArguments().getString("veemID", "");
            type = getArguments().getInt("type", 2);
            // Local copy path is Pictures/<app name>/<veem id>.jpg. saveVeemOnDevice checks the
            // same path and downloadImage writes to it, so a saved veem is later loaded from disk
            // instead of the server.
            File mediaFile = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    getActivity().getString(R.string.app_name) +
                            File.separator + veemContent + ".jpg");
            Uri uri;
            if (mediaFile.exists()) {
                uri = Uri.fromFile(mediaFile);
            } else {
                uri = Uri.parse(serverUrl + photoCMD + veemContent + "&uid=" + UserInstance.getInstance().getmUserId());
            }
            // Passing the old controller lets Fresco reuse the view's previous controller when
            // loading the new URI.
            AbstractDraweeController controller =
                    Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setOldController(veemImg.getController()).build();
            GenericDraweeHierarchyBuilder builder =
                    new GenericDraweeHierarchyBuilder(getActivity().getResources());
            // FIT_CENTER keeps the whole image visible inside the full-width view.
            GenericDraweeHierarchy hierarchy = builder
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build();
            veemImg.setHierarchy(hierarchy);
            veemImg.setController(controller);
            // The Facebook button stays hidden unless the dialog was opened with fromEllariaCast
            // set.
            if (getArguments().getBoolean("fromEllariaCast", false)) {
                casterName = getArguments().getString("caster_name", "");
                casterID = getArguments().getString("caster_id", "");
                fbShare.setVisibility(View.VISIBLE);
                fbShare.setOnClickListener(this);
            }
        } else {
            // Without arguments, the dialog is closed at once.
            getDialog().dismiss();
        }
        // Taps on the root and the image match no case in onClick, so they reach its default
        // branch and dismiss the dialog.
        rootView.setOnClickListener(this);
        // Both branches install a fresh DefaultZoomableController and the same play listener. Only
        // types other than 2 call setEnabled(true) explicitly.
        if (type == 2) {
            DefaultZoomableController defaultZoomableController = new DefaultZoomableController();
            veemImg.setZoomableController(defaultZoomableController);
            play.setOnClickListener(this);
        } else {
            DefaultZoomableController defaultZoomableController = new DefaultZoomableController();
            defaultZoomableController.setEnabled(true);
            veemImg.setZoomableController(defaultZoomableController);
            play.setOnClickListener(this);
        }
        done.setOnClickListener(this);
        veemImg.setOnClickListener(this);
        getView().findViewById(R.id.veem_preview_save).setOnClickListener(this);
        getView().findViewById(R.id.veem_preview_share).setOnClickListener(this);
        // A veem's audio starts as soon as the dialog's views are ready, without waiting for a tap.
        if (type == 2)
            playAudio();    // starts playing audio as soon as activity created
    }

    /**
     * Dispatches on view id. Any registered view without its own case, such as the root layout or
     * the image, dismisses the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.veem_preview_play:
                if (type == 2) {
                    // A 400 ms pulse on the image acknowledges the tap. playAudio resets the
                    // player, so the clip restarts from the beginning.
                    YoYo.with(Techniques.Pulse).duration(400).playOn(veemImg);
                    playAudio();
                }
                // The same tap toggles the bars for every type, whether or not audio plays.
                if (isButtonsHidden) {
                    showButtons.run();
                } else {
                    hideButtons.run();
                }
                break;
            case R.id.veem_preview_done:
                getDialog().dismiss();
                break;
            case R.id.veem_preview_save:
                // false saves the image and then opens it in a viewer. true shares it instead.
                saveVeemOnDevice(false);
                break;
            case R.id.veem_preview_share:
                saveVeemOnDevice(true);
                break;
            // Only reachable when fromEllariaCast made the button visible and registered the
            // listener.
            case R.id.veem_preview_fb_share:
                MixpanelEllaria.with(getActivity()).track("Clicked Share On FACEBOOK");
                // appendQueryParameter encodes each value. The caster fields are empty strings
                // when their arguments were absent, and type is always "2".
                String parseQueryParams = Uri.parse("http://samplesite.example/share/fb/?")
                        .buildUpon()
                        .appendQueryParameter("cast", veemContent)
                        .appendQueryParameter("type", "2")
                        .appendQueryParameter("caster_name", casterName)
                        .appendQueryParameter("caster_id", casterID)
                        .build().toString();
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(parseQueryParams))
                        .build();
                ShareDialog.show(this, content);
                break;
            default:
                getDialog().dismiss();
                break;
        }
    }

    /**
     * Resets the shared player to idle so a new data source is allowed, even if it was playing or
     * prepared. A cached mp3 is used when present. Otherwise the server URL is streamed while
     * AsyncDownloadAudio fetches the file in parallel, so the next play uses the disk copy.
     * prepareAsync then hands off to onPrepared, which starts playback.
     */
    public void playAudio() {
        mmp.reset();
        String veemId = veemContent;
        String url = serverUrl + audioCMD + veemId + "&uid=" + UserInstance.getInstance().getmUserId();
        try {
            File audioPath = in.ellaria.utils.Utils.getAudioStorgeDir(getActivity());
            // For id "abc", this is the audio storage directory followed by "/abc.mp3", the name
            // the cache check looks for.
            String dest = audioPath + File.separator + veemId + ".mp3";
            if (new File(dest).exists()) {
                mmp.setDataSource(dest);
            } else {
                mmp.setDataSource(url);
                new AsyncDownloadAudio(getActivity(), veemId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (IllegalArgumentException | IOException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
        }
        try {
            mmp.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once asynchronous preparation finishes, for both local files and streams.
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stop and then reset returns the player to idle, ready for the next playAudio.
        mp.stop();
        mp.reset();
    }

    @Override
    public void onDestroy() {
        // A playing player is stopped; any player, including one still preparing, is reset so
        // onPrepared cannot start it after the dialog is gone.
        if (mmp.isPlaying()) {
            mmp.stop();
        }
        mmp.reset();
        // mHandler is null if onCreateView never ran.
        if (mHandler != null) {
            mHandler.removeCallbacks(hideButtons);
            mHandler.removeCallbacks(showButtons);
        }
        super.onDestroy();
    }

    /**
     * Does nothing unless the external storage permission check, called with request code 1,
     * passes. An existing local copy is shared or scanned and opened straight away. Otherwise
     * downloadImage fetches and writes it first, then does the same.
     */
    private void saveVeemOnDevice(final boolean toShare) {
        if (in.ellaria.utils.Utils.hasExternalMemoryPermissions(getActivity(), 1)) {
            final File mediaFile =
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            getString(R.string.app_name) + File.separator + veemContent + ".jpg");
            if (mediaFile.exists()) {
                if (toShare) {
                    // Share text is the fixed prefix, the web photo base from HandShake, the veem
                    // id and a string resource, joined in that order.
                    String text = "You must watch this Veem:\n " + HandShake.getInstance().getWebPhoto() + veemContent + getActivity().getString(R.string.whatsapp_share);
                    in.ellaria.utils.Utils.shareImageOnPlatform("WhatsApp", getActivity(), text, mediaFile.getPath());
                } else {
                    // Scanning registers the file with the media store and yields a content URI.
                    // The work in the callback is posted through veemImg so the viewer intent
                    // starts on the UI thread.
                    MediaScannerConnection.scanFile(getActivity(), new String[]{mediaFile.toString()}, new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, final Uri uri) {
                            veemImg.post(new Runnable() {
                                public void run() {
                                    // A null URI means the scan failed, and nothing is opened.
                                    if (uri != null) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setDataAndType(uri, "image/*");
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                downloadImage(mediaFile, toShare);
            }
        }
    }

    /**
     * Uses Fresco itself as the downloader. Setting a controller whose request carries a
     * postprocessor makes the pipeline hand over the decoded bitmap. process writes that bitmap as
     * a JPEG to the local path, then posts UI work to share it or scan and open it, and finally
     * reloads the image with a plain controller.
     */
    private void downloadImage(final File mediaFile, final boolean toShare) {
        final Uri uri = Uri.parse(serverUrl + photoCMD + veemContent + "&uid=" + UserInstance.getInstance().getmUserId());
        Postprocessor downloadProcessor = new BasePostprocessor() {
            @Override
            public String getName() {
                return "downloadProcessor";
            }

            @Override
            public void process(Bitmap bitmap) {
                try {
                    // Creates the app's folder under Pictures on the first save.
                    mediaFile.getParentFile().mkdirs();
                    FileOutputStream o = new FileOutputStream(mediaFile);
                    // The file is the decoded bitmap re-encoded at JPEG quality 80, not the
                    // server's original bytes.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, o);
                    o.close();
                    // process runs off the UI thread, so sharing, scanning and replacing the
                    // controller are posted to veemImg.
                    veemImg.post(new Runnable() {
                        public void run() {
                            if (toShare) {
                                String text = "You must watch this Veem:\n " + HandShake.getInstance().getWebPhoto() + veemContent + getActivity().getString(R.string.whatsapp_share);
                                in.ellaria.utils.Utils.shareImageOnPlatform("all", getActivity(), text, mediaFile.getPath());
                            } else {
                                MediaScannerConnection.scanFile(getActivity(), new String[]{mediaFile.toString()}, new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, final Uri uri) {
                                        veemImg.post(new Runnable() {
                                            public void run() {
                                                if (uri != null) {
                                                    Toast.makeText(getActivity(), "Image Saved!", Toast.LENGTH_SHORT).show();
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    intent.setDataAndType(uri, "image/*");
                                                    startActivity(intent);
                                                }
                                            }
                                        });
                                    }
                                });

                            }
                            // Replaces the postprocessing controller with one for the same server
                            // URI that has no postprocessor. Later reloads then no longer run
                            // process and rewrite the file.
                            AbstractDraweeController controller =
                                    Fresco.newDraweeControllerBuilder()
                                            .setUri(uri)
                                            .setOldController(veemImg.getController()).build();
                            GenericDraweeHierarchyBuilder builder =
                                    new GenericDraweeHierarchyBuilder(getActivity().getResources());
                            GenericDraweeHierarchy hierarchy = builder
                                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                    .build();
                            veemImg.setHierarchy(hierarchy);
                            veemImg.setController(controller);
                        }
                    });

                } catch (NullPointerException | IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // Attaching this controller to veemImg starts the request. The postprocessor runs once the
        // bitmap is decoded.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setPostprocessor(downloadProcessor).build();
        PipelineDraweeController controller
                = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(veemImg.getController()).build();
        GenericDraweeHierarchyBuilder builder =
                new GenericDraweeHierarchyBuilder(getActivity().getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build();
        veemImg.setHierarchy(hierarchy);
        veemImg.setController(controller);

    }

    /**
     * When a task reports completion, pending bar Runnables are cancelled, leaving the bars as
     * they are.
     */
    @Override
    public void processFinish(boolean finished) {
        if (finished) {
            Utils.Log("test", "touch");
            mHandler.removeCallbacks(hideButtons);
            mHandler.removeCallbacks(showButtons);
        }
    }

    @Override
    public void processFinish(boolean finished, Bundle result) {

    }

    /**
     * Sets the flag first, then slides the top bar up and the bottom bar down over 400 ms.
     */
    Runnable hideButtons = new Runnable() {
        @Override
        public void run() {
            isButtonsHidden = true;
            YoYo.with(Techniques.SlideOutUp).duration(400).playOn(topBar);
            YoYo.with(Techniques.SlideOutDown).duration(400).playOn(bottomBar);
        }
    };
    /**
     * Reverses hideButtons: clears the flag and slides both bars back in over 400 ms.
     */
    Runnable showButtons = new Runnable() {
        @Override
        public void run() {
            isButtonsHidden = false;
            YoYo.with(Techniques.SlideInDown).duration(400).playOn(topBar);
            YoYo.with(Techniques.SlideInUp).duration(400).playOn(bottomBar);
        }
    };
}

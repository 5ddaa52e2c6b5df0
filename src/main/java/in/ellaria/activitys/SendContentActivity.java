/*
 * Lets the user review one piece of content (a sticker, a veem made of an image plus audio, a
 * photo, or a text post) and send it. onCreate picks the kind from boolean intent extras and keeps
 * it in contentType, and it also picks a mode (post, ask, answer or dare) from the quote, ask and
 * settings values. That mode decides in onClick whether Share sends an ask to the server and
 * waits, or hands the content to onUserPicked, which calls the matching send method, shows a
 * notice and finishes. Photo and veem files go to the media scanner first, and onScanCompleted
 * starts their uploads through the application's upload managers before Share is pressed.
 * AskRequests reports back through onSuccess and onError, which close the progress dialog and, on
 * failure, re-enable Share.
 */
package in.ellaria.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.adapters.PickUserAdapter;
import in.ellaria.database.Status;
import in.ellaria.model.Ask;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.ServerResponseListener;
import in.ellaria.network.upload.Picture;
import in.ellaria.network.upload.Veem;
import in.ellaria.network.volleyRequests.AskRequests;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.tips.TipsHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class SendContentActivity extends BaseActivity implements MediaScannerConnection.OnScanCompletedListener, View.OnClickListener, ServerResponseListener {

    /**
     * Content kinds stored in contentType. onUserPicked and onScanCompleted branch on them, and
     * contentType stays -1 if no intent flag matched.
     */
    public static final int TYPE_STICKER = 1;
    public static final int TYPE_VEEM = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_IMAGE = 4;
    private final String TAG = "SendContentActivity";
    private EditText etPost;
    /**
     * Holds the sticker name for stickers and the file ID for veems and photos. sendStickerToUser
     * and sendImageToUser read it again at send time.
     */
    private String content;
    private int contentType;
    private String imagePath;
    private PickUserAdapter pickUserAdapter;
    private CircularProgressView progressBar;
    private EditText searchEditext;
    private ImageView searchButton;
    private RecyclerView recyclerView;
    private Button shareButton;
    private RelativeLayout headerParent;
    /**
     * Set in onCreate from the fromAnotherApp extra. When true, back starts EllariaActivity
     * instead of returning.
     */
    private boolean fromAnotherApp = false;

    /**
     * Built in onCreate for the veem and image kinds. onScanCompleted passes these same objects to
     * the upload managers.
     */
    private Veem veem;
    private Picture picture;
    private TextView tvQuote;
    private ImageView ivQuoteLeft, ivQuoteRight;
    private RelativeLayout quoteParent;
    /**
     * Created only when withQuote is set and a non-empty quote extra exists. Answer and dare
     * sending read its quote, and answer sending also reads its id.
     */
    private Ask ask;

    private ProgressDialog progressDialog;

    /**
     * Set once in onCreate. It stays 0 only when onCreate returned early for missing extras, and
     * onClick treats any unknown mode like MODE_POST.
     */
    private final int MODE_POST = 1;
    private final int MODE_ASK = 2;
    private final int MODE_ANSWER = 3;
    private final int MODE_DARE = 4;
    private int mode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation. onBackPressed and onUserPicked play the reverse slide_down_fade pair
        // when leaving.
        overridePendingTransition(R.anim.slide_up_fade, R.anim.out_stay_fast);
        // -1 means no content kind yet; only the four intent branches below replace it.
        contentType = -1;
        setContentView(R.layout.activity_send_content);
        setupToolbar();

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(ApplicationProperties.fontRobotoMedium);

        progressBar = (CircularProgressView) findViewById(R.id.progress_view);
        searchEditext = (EditText) findViewById(R.id.toolbar_search_textfield);
        searchButton = (ImageView) findViewById(R.id.toolbar_search);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        SimpleDraweeView veem_preview_imageview = (SimpleDraweeView) findViewById(R.id.veem_preview_imageview);
        TextView tip_textview = (TextView) findViewById(R.id.tip_textview);

        shareButton = (Button) findViewById(R.id.send_button);
        headerParent = (RelativeLayout) findViewById(R.id.header_parent);
        RelativeLayout contentParent = (RelativeLayout) findViewById(R.id.content_parent);
        etPost = (EditText) findViewById(R.id.send_content_editext);
        etPost.setTypeface(ApplicationProperties.fontRobotoLight);
        tip_textview.setTypeface(ApplicationProperties.fontRobotoLight);
        shareButton.setTypeface(ApplicationProperties.fontRobotoMedium);

        quoteParent = (RelativeLayout) findViewById(R.id.rl_quote);
        quoteParent.setVisibility(View.GONE);
        tvQuote = (TextView) findViewById(R.id.tv_quote);
        tvQuote.setTypeface(ApplicationProperties.fontRobotoLightItalic);
        tvQuote.setMovementMethod(new ScrollingMovementMethod());
        // Long quotes scroll inside a box capped at a quarter of the screen height.
        tvQuote.setMaxHeight((int) (getScreenHeightPx() * 0.25));

        ivQuoteLeft = (ImageView) findViewById(R.id.iv_quote_left);
        // Quote marks are square icons 6% of the screen width; for example, 1080 px wide gives
        // (int) 64.8 = 64 px.
        ivQuoteLeft.getLayoutParams().width = (int) (getScreenWidthPx() * 0.06);
        ivQuoteLeft.getLayoutParams().height = (int) (getScreenWidthPx() * 0.06);

        ivQuoteRight = (ImageView) findViewById(R.id.iv_quote_right);
        ivQuoteRight.getLayoutParams().width = (int) (getScreenWidthPx() * 0.06);
        ivQuoteRight.getLayoutParams().height = (int) (getScreenWidthPx() * 0.06);

        //progress indicator
        hideProgressBar();

        shareButton.setOnClickListener(this);

        contentParent.setMinimumHeight((int) (displayMetrics.heightPixels * 0.8));

        // The recipient list stays hidden until performSearch shows it.
        recyclerView.setVisibility(View.GONE);

        // The keyboard's Search action runs the search with the current text and closes the soft
        // keyboard. Any other action returns false so the default handling applies.
        searchEditext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(searchEditext.getText().toString());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditext.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Keeps the search button in step with the field. Non-empty text shows the clear icon with
        // tag "X", and empty text shows the search icon with tag "S"; onClick reads that tag to
        // choose between searching and clearing.
        searchEditext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int arg1, int arg2,
                                      int arg3) {

                if (text != null && text.length() > 0) {
                    searchButton.setImageResource(R.drawable.x);
                    searchButton.setTag("X");
                    searchEditext.setHint("To:");
                } else {
                    searchButton.setImageResource(R.drawable.ic_search_white_36dp);
                    searchButton.setTag("S");
                    searchEditext.setHint("To: Everyone");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Searches after every edit, including one that empties the field.
                performSearch(arg0.toString());
            }
        });

        // Touching the field searches with whatever text is present and switches the button to
        // clear mode. Returning false lets the touch still focus the field.
        searchEditext.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                performSearch(searchEditext.getText().toString());
                searchButton.setImageResource(R.drawable.x);
                searchButton.setTag("X");
                searchEditext.setHint("To:");
                return false;
            }
        });

        searchButton.setOnClickListener(this);

        // Every branch below reads these extras, so without them the activity closes before any
        // further setup.
        if(getIntent() == null || getIntent().getExtras() == null){
            finish();
            return;
        }

        // The flags are checked in this order: sticker, veem, image, text. Once an earlier flag is
        // true, later flags are ignored.
        if (getIntent().getExtras().getBoolean("isSticker", false) == true){
            tip_textview.setVisibility(View.GONE);

            etPost.setVisibility(View.GONE);
            // Stickers show as a centred square 80% of the screen width, with no text box and no
            // tip.
            veem_preview_imageview.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.8);
            veem_preview_imageview.getLayoutParams().height = (int) (displayMetrics.widthPixels * 0.8);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) veem_preview_imageview.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            veem_preview_imageview.setLayoutParams(params);

            contentType = TYPE_STICKER;
            content = getIntent().getExtras().getString("sticker_name", "");
            setSticker(veem_preview_imageview, content);
        } else if(getIntent().getExtras().getBoolean("isVeem", false) == true) {
            tip_textview.setVisibility(View.GONE);

            etPost.setVisibility(View.GONE);

            contentType = TYPE_VEEM;
            // A veem carries a file ID, an image path and an audio path. All three go into the
            // Veem along with the current time as its date taken.
            content = getIntent().getExtras().getString("id", "");
            imagePath = getIntent().getExtras().getString("image_path", "");
            String audioPath = getIntent().getExtras().getString("audio_path", "");

            veem = new Veem();
            veem.setFileID(content);
            veem.setImagePath(imagePath);
            veem.setAudioPath(audioPath);
            veem.setDateTaken(new Date());


            veem_preview_imageview.getLayoutParams().width = getScreenWidthPx();
            veem_preview_imageview.getLayoutParams().height = (int) (getScreenHeightPx() * 0.8);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) veem_preview_imageview.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            veem_preview_imageview.setLayoutParams(params);

            // The preview and the uploads depend on the image file, so a missing image closes the
            // activity. The audio path is not checked here.
            File mediaFile = new File(imagePath);
            if (mediaFile.exists()) {
                veem_preview_imageview.setImageURI(Uri.fromFile(mediaFile));
                YoYo.with(Techniques.FadeInLeft).duration(300).playOn(veem_preview_imageview);

                // tell the media scanner about the new file so that it is
                // immediately available to the user.
                MediaScannerConnection.scanFile(this,
                        new String[]{mediaFile.toString()}, new String[]{"image/jpeg"},
                        this);

                // Audio is scanned separately with no MIME type, so the scanner infers it from the
                // file extension. Its callback lands in the non-"Pictures" branch of
                // onScanCompleted.
                File audioFile = new File(audioPath);
                MediaScannerConnection.scanFile(this,
                        new String[]{audioFile.toString()}, null,
                        this);
            } else {
                // finish() only schedules closing, so onCreate still runs the mode and list setup
                // below.
                finish();
            }
        } else if(getIntent().getExtras().getBoolean("isImage", false) == true) {

            veem_preview_imageview.getLayoutParams().width = getScreenWidthPx();
            veem_preview_imageview.getLayoutParams().height = (int) (getScreenHeightPx() * 0.8);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) veem_preview_imageview.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            veem_preview_imageview.setLayoutParams(params);

            tip_textview.setVisibility(View.GONE);

            etPost.setVisibility(View.GONE);

            contentType = TYPE_IMAGE;
            content = getIntent().getExtras().getString("id", "");
            imagePath = getIntent().getExtras().getString("image_path", "");

            picture = new Picture();
            picture.setFileID(content);
            picture.setImagePath(imagePath);
            picture.setDateTaken(new Date());

            // Photos get a single scan, so onScanCompleted runs once for this kind.
            File mediaFile = new File(imagePath);
            if (mediaFile.exists()) {
                veem_preview_imageview.setImageURI(Uri.fromFile(mediaFile));
                YoYo.with(Techniques.FadeInLeft).duration(300).playOn(veem_preview_imageview);

                // tell the media scanner about the new file so that it is
                // immediately available to the user.
                MediaScannerConnection.scanFile(this,
                        new String[]{mediaFile.toString()}, new String[]{"image/jpeg"},
                        this);
            } else {
                finish();
            }
        }
        else if(getIntent().getExtras().getBoolean("isTextMode", false) == true) {
            // In text mode the preview becomes a small square showing the user's photo, 15% of the
            // screen width, beside the text box.
            veem_preview_imageview.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.15);
            veem_preview_imageview.getLayoutParams().height = (int) (displayMetrics.widthPixels * 0.15);
            tip_textview.setVisibility(View.GONE);
            contentType = TYPE_TEXT;

            veem_preview_imageview.setVisibility(View.VISIBLE);

            // Prefills the text box only when the text extra is non-empty.
            if(!getIntent().getExtras().getString("text", "").equals("")){
                etPost.setText(getIntent().getExtras().getString("text", ""));
            }

            // Opens the keyboard on entry so the user can type at once into the focused text box.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            etPost.requestFocus();

            String url = UserInstance.getInstance().getPhotoLink();
            Utils.Log(TAG, "photo send content: " + url);
            // The photo is decoded at 12% of the screen width, a little smaller than its 15% view
            // box.
            ImageLoadHelper.loadLinkImageWithResize(
                    veem_preview_imageview,
                    url,
                    (int) (getScreenWidthPx() * .12),
                    (int) (getScreenWidthPx() * .12));
        }
        else {
            // No content flag matched, so the activity closes and contentType stays -1.
            finish();
        }

        // Answer or dare mode needs both the withQuote extra and the stored next_post_is_quote
        // setting. With withQuote alone, the quote is not shown and a plain post is made.
        boolean isQuote = Utils.readBooleanFromSettings("next_post_is_quote", false);
        String defaultHeaderText = getResources().getString(R.string.what_do_you_want_to_share);
        String quote = "";

        // -1 means no ask. The askId extra is used only when it is zero or more, and then it
        // selects MODE_ANSWER over MODE_DARE.
        long askId = -1l;
        if(getIntent().getExtras().getBoolean("withQuote", false) == true){
            if(getIntent().getExtras().containsKey("quote") && !getIntent().getExtras().getString("quote", "").isEmpty()) {
                quote = getIntent().getExtras().getString("quote", "");
                ask = new Ask(quote);
            }

            if(isQuote) {
                tvQuote.setText(quote);
                quoteParent.setVisibility(View.VISIBLE);

                if(getIntent().getExtras().containsKey("askId") && getIntent().getExtras().getLong("askId", -1l) > -1l){
                    askId = getIntent().getExtras().getLong("askId");
                }

                if(askId > -1l){
                    mode = MODE_ANSWER;
                    etPost.setHint("Your response");
                    ask.setAskId(askId);
                    Utils.Log(TAG, ask.toString());
                } else {
                    mode = MODE_DARE;
                    etPost.setHint("Your response");
                }
            } else {
                etPost.setHint(defaultHeaderText);
                mode = MODE_POST;
            }
        } else {
            if(getIntent().getExtras().containsKey("isAsk") && getIntent().getExtras().getBoolean("isAsk", false) == true) {
                mode = MODE_ASK;
                etPost.setHint(R.string.what_do_you_want_to_ask);

                // Asks are capped at 80 characters by the input filter. The button shows the
                // submit string trimmed and upper-cased, and the title changes to the approval
                // wording.
                int maxLengthofEditText = 80;
                etPost.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthofEditText)});

                String submit = getResources().getString(R.string.submit);

                shareButton.setText(submit.trim().toUpperCase());
                toolbarTitle.setText(R.string.submit_for_approval);
            } else {
                mode = MODE_POST;
                etPost.setHint(defaultHeaderText);
            }
        }

        // The overlay extra disables and hides Share, so onClick's send path cannot run.
        if(getIntent().getExtras().getBoolean("overlay", false) == true) {
            // no post button
            shareButton.setEnabled(false);
            shareButton.setVisibility(View.GONE);
        }

        // Opened from another app, the toolbar shows the recipient search field instead of the
        // title.
        if(getIntent().getExtras().containsKey("fromAnotherApp") && getIntent().getExtras().getBoolean("fromAnotherApp", false) == true){
            searchEditext.setVisibility(View.VISIBLE);
            toolbarTitle.setVisibility(View.GONE);
            fromAnotherApp = true;
        } else {
            searchEditext.setVisibility(View.GONE);
            toolbarTitle.setVisibility(View.VISIBLE);
        }

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter gets the screen width and the list. performSearch drives it through
        // loadUsersThreads.
        pickUserAdapter = new PickUserAdapter(this,displayMetrics.widthPixels, recyclerView);
        recyclerView.setAdapter(pickUserAdapter);

        Utils.Log(TAG, "image path: " + imagePath);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The tip shows on every resume until the post_tip setting reads true.
        if (!Utils.readBooleanFromSettings("post_tip", false)) {
            TipsHelper.showHintWithText(3, this, shareButton, "Share in the moment",
                    "Your posts are automatically deleted after 24 hours.", (RelativeLayout) findViewById(R.id.rl_root));
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_send_content_activity);
        setSupportActionBar(toolbar);
        // The action bar calls are wrapped because getSupportActionBar may return null. Failures
        // are logged and setup continues.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException | NoClassDefFoundError e) {
            e.printStackTrace();
        }

        // Removes the toolbar's default insets. The custom back view is wired to onClick, which
        // routes it to onBackPressed.
        toolbar.setContentInsetsAbsolute(0, 0);
        findViewById(R.id.toolbar_back).setOnClickListener(this);

        try {
            // Sets the accent-tinted up arrow 200 ms after setup rather than immediately.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Drawable upArrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_material_svg);
                    upArrow.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.accent), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }, 200);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the list and hides the header before loading. The text may be empty.
     */
    private void performSearch(String text) {

        recyclerView.setVisibility(View.VISIBLE);
        headerParent.setVisibility(View.GONE);
        pickUserAdapter.loadUsersThreads(text);
    }

    /**
     * Shows the progress indicator.
     */
    public void showProgressBar() {
        // Both methods are null-safe. Hiding uses INVISIBLE, so the indicator keeps its layout
        // space.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress indicator.
     */
    public void hideProgressBar() {
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

    }


    @Override
    public void onBackPressed() {
        hideKeyboard();

        // When opened from another app, back starts EllariaActivity instead of the default back
        // behaviour.
        if(fromAnotherApp == true) {
            startActivity(new Intent(this, EllariaActivity.class));
            finish();
        } else
            super.onBackPressed();
        // The exit animation runs in both branches.
        overridePendingTransition(R.anim.out_stay_fast, R.anim.slide_down_fade);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the keyboard whenever the screen stops, whatever the reason for leaving.
        hideKeyboard();
    }

    private void hideKeyboard(){
        // The keyboard is dismissed through the focused view's window token. With nothing focused,
        // this does nothing.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Uploads start as soon as the scan finishes, not when Share is pressed. sendVeemToUser uses
     * the same veem object, and sendImageToUser reads back the picture handed to the manager here.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i("SendContentActivity", "uri=" + uri + " path=" + path);
        Utils.isOnline(this);

        // Scans are told apart by path. A path containing "Pictures" is treated as the image and
        // starts the image upload (temp, then photo) for the current kind. Any other path is taken
        // as the veem's audio. A veem therefore gets two callbacks: one uploads its image, and the
        // other uploads its audio.
        if (path.contains("Pictures")) {
            if(contentType == TYPE_VEEM) {
                EllariaApplication.getInstance().getPrivateVeemUploadManager().setVeem(veem);
                EllariaApplication.getInstance().getPrivateVeemUploadManager().uploadToTemp();
                EllariaApplication.getInstance().getPrivateVeemUploadManager().uploadPhoto();
            } else if(contentType == TYPE_IMAGE) {
                EllariaApplication.getInstance().getPictureUploadManager().setPicture(picture);
                EllariaApplication.getInstance().getPictureUploadManager().uploadToTemp();
                EllariaApplication.getInstance().getPictureUploadManager().uploadPhoto();
            }
        } else {
            // Replaces the audio path with the scanned path, then hands the same veem to the
            // manager again before uploading the audio.
            veem.setAudioPath(path);
            EllariaApplication.getInstance().getPrivateVeemUploadManager().setVeem(veem);
            EllariaApplication.getInstance().getPrivateVeemUploadManager().uploadAudio();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.toolbar_search:
                // A null tag means the button was never toggled, which counts as search mode.
                if(searchButton.getTag() == null || searchButton.getTag().equals("S")) {
                    performSearch(searchEditext.getText().toString());
                    hideKeyboard();
                    searchButton.setImageResource(R.drawable.x);
                    searchButton.setTag("X");
                    searchEditext.setHint("To:");
                } else {
                    // Clearing the text fires afterTextChanged, which calls performSearch and
                    // re-shows the list. The list is therefore hidden and the header restored only
                    // after setText.
                    searchEditext.setText("");
                    recyclerView.setVisibility(View.GONE);
                    headerParent.setVisibility(View.VISIBLE);
                    hideKeyboard();
                    searchEditext.setHint("To: Everyone");
                }

                break;
            case R.id.toolbar_back:
                onBackPressed();
                break;
            case R.id.send_button:
                if (Utils.isOnline(this)) {
                    // Stays disabled after a successful send. onError re-enables it. When offline,
                    // pressing it does nothing.
                    shareButton.setEnabled(false);
                    hideKeyboard();
                    showProgressBar();
                    // Trimmed text is what asks and answers send. Text posts reread the field in
                    // sendTextMessage.
                    String msg = etPost.getText().toString().trim();

                    switch (mode){
                        case MODE_ASK:
                            // MODE_ASK waits for the server. The dialog stays up until onSuccess
                            // or onError.
                            showProgressDialog(true);
                            new AskRequests(this).sendAsk(encodeToUtf8(msg));
                            break;

                        case MODE_ANSWER:
                            // The answer request is skipped only for an empty text post;
                            // onUserPicked then shows "Write something first" and re-enables
                            // Share. Sticker, veem and photo answers still send, even with an
                            // empty message.
                            if (contentType != TYPE_TEXT || !msg.isEmpty())
                                new AskRequests(this).sendAnswer(encodeToUtf8(msg), String.valueOf(ask.getAskId()), encodeToUtf8(ask.getQuote()));
                            // 300 is the user ID value that onUserPicked treats as sending to
                            // followers, which selects the followers notice.
                            onUserPicked("EllariaCast", 300l);
                            break;

                        case MODE_DARE:
                            onUserPicked("EllariaCast", 300l);
                            break;

                        case MODE_POST:
                        default:
                            onUserPicked("EllariaCast", 300l);
                            break;
                    }
                }
                break;
        }
    }

    public void onUserPicked(String userName, long userID) {

        // If the picked id is the current user's own id, the method returns with nothing sent and
        // no notice.
        if(userID == UserInstance.getInstance().getmUserIdLong())
            return;

        if (contentType == TYPE_STICKER)
            sendStickerToUser(userName, userID);
        else if (contentType == TYPE_IMAGE)
            sendImageToUser(userName, userID);
        else if (contentType == TYPE_VEEM)
            sendVeemToUser(userName, userID);
        else if (contentType == TYPE_TEXT ) {
            // A blank text post restores the screen and stays open, so the user can type and press
            // Share again.
            if(!sendTextMessage(userName, userID)){
                Toast.makeText(this, "Write something first", Toast.LENGTH_SHORT).show();
                hideProgressBar();
                shareButton.setEnabled(true);
                return;
            }
        }

        // The notice is built from a kind prefix and a target. For example, a veem to 300 gives
        // "Veem  sent to followers" with two spaces, a photo gives "Photo sent to followers", and
        // a sticker to "team" gives "Sticker  sent to @team".
        String startMsg;
        String endMsg = " sent to followers";

        switch (contentType){
            case TYPE_VEEM:
                startMsg = "Veem ";
                break;
            case TYPE_STICKER:
                startMsg = "Sticker ";
                break;
            case TYPE_IMAGE:
                startMsg = "Photo";
                break;
            default:
                startMsg = "Post ";
                break;
        }

        if(userID == 300l)
            notifyUser(startMsg + endMsg);
        else
            notifyUser(startMsg + " sent to @" + userName);

        hideKeyboard();
        // After sending, requests the dare status and then closes with the reverse transition.
        new AskRequests(this).getStatusDareRequest();
        finish();
        overridePendingTransition(R.anim.out_stay_fast, R.anim.slide_down_fade);
    }

    private void notifyUser(String message){
        EllariaApplication.getInstance().notifyMessage(message);
    }

    public void sendStickerToUser(String userName, long userID) {
        // Status flags are ORed into an int. Stickers send their name with message type 2, and the
        // last argument is true only for stickers.
        int status = 0;
        status |= Status.STICKER.flag;
        EllariaApplication.getInstance().sendUserMessage(content, 2, true, status, userName, userID, true);

        // Removes every "_sticker_" from the name it reports; for example, "cat_sticker_01"
        // becomes "cat01".
        String name = content.replace("_sticker_", "");

        MixpanelEllaria.with(this).sentPrivateVeem(true, "sticker", name);
        MixpanelEllaria.with(this).sentPrivateMessage("sticker", name);
    }

    public void sendVeemToUser(String userName, long userID) {
        // Uses this activity's veem, the same object handed to the upload manager in
        // onScanCompleted.
        Veem veem = this.veem;
        // Gives the veem a reference to this activity before its file ID is sent.
        veem.setmParentActivity(this);
        int status = 0;
        status |= Status.SENDING.flag;
        EllariaApplication.getInstance().sendUserMessage(veem.getFileID(), 2, true, status, userName, userID, false);
    }

    public void sendImageToUser(String userName, long userID) {

        // Gives the upload manager's picture, set in onScanCompleted, a reference to this
        // activity. A fresh Picture built from content and imagePath then supplies the file ID
        // sent with message type 4.
        Picture picture = EllariaApplication.getInstance().getPictureUploadManager().getPicture();
        picture.setmParentActivity(this);

        picture = new Picture();
        picture.setFileID(content);
        picture.setImagePath(imagePath);
        picture.setDateTaken(new Date());

        int status = 0;
        status |= Status.SENDING.flag;
        EllariaApplication.getInstance().sendUserMessage(picture.getFileID(), 4, true, status, userName, userID, false);
    }

    public boolean sendTextMessage(String userName, long userID){
        boolean status = false;
        // Reads the text box again, trims it, and returns false for blank text so that
        // onUserPicked can warn the user.
        String msg = etPost.getText().toString();

        if(msg!=null){
            msg = msg.trim();
        }

        if(msg!=null && !msg.equals("")) {
            MixpanelEllaria.with(this).sentPrivateMessage("text", null);

            // Answers and dares put the quote first; for example, quote Be bold with text ok
            // becomes "Be bold" ok, with the quote marks included.
            if (mode == MODE_ANSWER || mode == MODE_DARE) {
                // send quote
                msg = "\"" + ask.getQuote() + "\" " + msg;
            }

            int flag = 0;
            flag |= Status.SENDING.flag;

            // Sends the text as message type 1 with the SENDING flag, then reports success.
            EllariaApplication.getInstance().sendUserMessage(encodeToUtf8(msg), 1, true, flag, userName, userID, false);
            status = true;
        }

        return status;
    }

    private void setSticker(final SimpleDraweeView veem_preview_imageview, String content) {

        // Looks for a local copy first, named <image storage dir>/<sticker name>.png.
        File mediaFile = new File(Utils.getImageStorgeDir(this).getPath() + File.separator + content+ ".png");

        // Resizes only on small screens. A 600 px width gives 480 < 500, so the sticker is decoded
        // at 480x480. A 720 px width gives 576, so size stays -1 and no resize is applied.
        int size = -1;
        if(((int) (getScreenWidthPx() * 0.8)) < 500) {
            size = (int) (getScreenWidthPx() * 0.8);
        }

        if(mediaFile.exists()) {
            Uri uri = Uri.fromFile(mediaFile);

            ImageRequest request;

            if(size > -1) {
                request = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(
                        new ResizeOptions(size, size)).build();
            } else {
                request = ImageRequestBuilder.newBuilderWithSource(uri).build();
            }

            // Reusing the view's old controller lets Fresco swap images on the same view.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(veem_preview_imageview.getController())
                    .build();

            veem_preview_imageview.setController(controller);
        } else {
            // With no local file, the sticker loads from a remote URL built from its name and the
            // user's id.
            String url = "https://api.sticker-host.example/deploy/2.7/cmd/photo.php?n=" + content + "&uid=" + UserInstance.getInstance().getmUserId();

            File lowResSticker = new File(Utils.getStickersCacheDir(this) + File.separator + content + "_small.png");

            Uri highResUri = Uri.parse(url);

            // A cached small copy, <sticker cache dir>/<name>_small.png, is shown as the low-res
            // image while the remote one loads. The hierarchy has no progress image.
            if(lowResSticker.exists()) {

                Uri lowResUri = Uri.fromFile(lowResSticker);

                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                        .setProgressBarImage(null)
                        .build();

                veem_preview_imageview.setHierarchy(hierarchy);

                DraweeController controller;

                if(size > -1) {
                    controller = Fresco.newDraweeControllerBuilder()
                            .setLowResImageRequest(ImageRequestBuilder.newBuilderWithSource(lowResUri).build())
                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(highResUri).setResizeOptions(
                                    new ResizeOptions(size, size)).build())
                            .setOldController(veem_preview_imageview.getController())
                            .build();
                } else {
                    controller = Fresco.newDraweeControllerBuilder()
                            .setLowResImageRequest(ImageRequestBuilder.newBuilderWithSource(lowResUri).build())
                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(highResUri).build())
                            .setOldController(veem_preview_imageview.getController())
                            .build();
                }

                veem_preview_imageview.setController(controller);
            } else {
                // With no cached small copy, only the remote request is made, resized by the same
                // rule.
                ImageRequest request;

                if(size > -1) {
                    request = ImageRequestBuilder.newBuilderWithSource(highResUri).setResizeOptions(
                            new ResizeOptions(size, size)).build();
                } else {
                    request = ImageRequestBuilder.newBuilderWithSource(highResUri).build();
                }

                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(veem_preview_imageview.getController())
                        .build();

                veem_preview_imageview.setController(controller);
            }
        }
    }

    public void showSubmitDialog(){
        // The dialog cannot be cancelled; only OK closes it, which hides the keyboard and finishes
        // the activity.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Post has been submitted to Ellaria Team for review.");
        alert.setCancelable(false);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
                finish();
            }
        });

        // If showing the dialog throws a NullPointerException, the error is logged and the
        // activity stays open.
        try {
            alert.show();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    // SEND ASK CALLBACK
    @Override
    public void onSuccess(String type) {

        // A successful ask closes the "Submitting" dialog and shows the confirmation. SEND_ANSWER
        // needs nothing, because onUserPicked has already finished the activity.
        switch (type){
            case "SEND_ASK":
                showProgressDialog(false);
                showSubmitDialog();
                break;

            case "SEND_ANSWER":
                break;
        }
    }

    @Override
    public void onError(String type) {

        // Java matches case labels regardless of their order, so "restricted words" reaches its
        // own branch even though it follows default. Every other type, known or not, takes the
        // generic branch, which also hides the progress bar.
        switch (type){
            case "SEND_ASK":
            case "SEND_ANSWER":
            default:
                showProgressDialog(false);
                hideProgressBar();
                shareButton.setEnabled(true);
                EllariaApplication.getInstance().notifyTopMessage("Something went wrong please try again");
                break;

            // Re-enables Share so the text can be edited and resent.
            case "restricted words":
                showProgressDialog(false);
                shareButton.setEnabled(true);
                EllariaApplication.getInstance().notifyTopMessage("This question includes censored words. Please edit and try again.");
        }
    }

    /**
     * Progress reports are ignored.
     */
    @Override
    public void onProgress(String type) {

    }

    /**
     * Converts the string to UTF-8 bytes and back. If the charset is reported unsupported, the
     * input is returned unchanged.
     */
    private String encodeToUtf8(String original){
        String encodedStr = original;

        try {
            byte[] utf8Bytes = original.getBytes("UTF-8");
            encodedStr = new String(utf8Bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodedStr;
    }

    private void showProgressDialog(boolean show){

        // Each show call creates a new, non-cancelable dialog. Hiding dismisses it and clears the
        // field, and hiding with no dialog open does nothing.
        if(show) {
            // show progressdialog
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Submitting");

            progressDialog.show();
        } else {
            // dismiss progressdialog
            if(progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}

/*
 * Drives a two-level create-content screen, where page 0 shows the user's photo, a clickable
 * header quote and a nested sub-pager, and each later page shows five sticker buttons. Sticker
 * pages fill their buttons from the shared cursor imagePosition, which walks stickersList and
 * wraps around. Each button's tag carries the sticker's list index: a click opens
 * SendContentActivity with that sticker, and a long click animates the button and plays its audio
 * through the application-wide MediaPlayer. The header quote and its ask id come from settings in
 * setHeaderText. They feed the text-mode launch, link-click handling and the report dialog opened
 * from the sponsored icon's popup menu. Header-dependent methods need page 0 to have been
 * instantiated first, because that is where header, sponsoredIcon and defaultHeaderText are
 * assigned.
 */
package in.ellaria.adapters;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.iwgang.simplifyspan.other.OnClickableSpanListener;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.view.SimpleDraweeView;

import in.ellaria.ApplicationProperties;
import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.customviews.ViewPagerCustomDuration;
import in.ellaria.model.Ask;
import in.ellaria.model.Sticker;
import in.ellaria.model.StickersCategory;
import in.ellaria.network.ImageLoadHelper;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadAudio;
import in.ellaria.network.volleyRequests.AskRequests;
import in.ellaria.stickers.AsyncStickers;
import in.ellaria.utils.ActionHelper;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;
import in.ellaria.utils.hashtagsUtils.ClickableString;
import in.ellaria.utils.tips.TipsHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Adapter for the create-content pager: a header page followed by
 * pages of five stickers each.
 */
public class CreateContentPagerAdapter extends PagerAdapter implements
        View.OnClickListener,
        View.OnLongClickListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        OnClickableSpanListener {

    /**
     * Base address for the photo.php and audio.php commands, used when a sticker image or sound
     * has no local cached file.
     */
    private final String serverUrl = "https://api.host.example/deploy/2.7/cmd/";
    /**
     * Popup entries rebuilt on each showPopupMenu call, so an entry's index doubles as its menu
     * item id.
     */
    private final ArrayList<String> spinnerArray = new ArrayList<>();

    private ArrayList<StickersCategory> categoriesList;
    private ArrayList<Sticker> stickersList;
    private String defaultHeaderText;
    /**
     * Null until page 0 is instantiated, and notifyDataSetChanged skips its header refresh while
     * it is null.
     */
    private TextView header;
    private Dialog reportDialog;
    private PopupMenu popup;
    private MediaPlayer mmp;
    private LayoutInflater inflater;

    /**
     * Cursor into stickersList shared by every sticker page, so each page continues where the
     * previous instantiation stopped.
     */
    private int imagePosition;
    private int mScreenWidth;
    private EllariaActivity activity;
    /**
     * Holds the current header quote and its ask id, which is -1 when settings have none; report
     * and link pings are sent only when the id is above -1.
     */
    private Ask ask;
    private SimpleDraweeView sponsoredIcon;
    private ViewPager pager;

    public CreateContentPagerAdapter(EllariaActivity mActivity, int screenWidth, ViewPager mainPager) {
        inflater = LayoutInflater.from(mActivity);
        activity = mActivity;
        // The player is shared with the rest of the app, and these calls make this adapter its
        // prepare and completion listener.
        mmp = EllariaApplication.getInstance().getMediaPlayer();
        mmp.setOnPreparedListener(this);
        mmp.setOnCompletionListener(this);
        mmp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mScreenWidth = screenWidth;
        ask = new Ask();
        categoriesList = new ArrayList<>(EllariaApplication.getInstance().getEllariaStickersArray());
        // Cached stickers are used only if there is at least one category and the last update is
        // recent. Otherwise the list starts empty and AsyncStickers runs on the serial executor
        // with the user id.
        if (categoriesList.size() != 0 && !shouldRefresh()) {
            stickersList = categoriesList.get(0).getStickersArray();
        } else {
            stickersList = new ArrayList<>();
            new AsyncStickers(new Handler(), mActivity, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                    UserInstance.getInstance().getmUserId(), "1", "1");
        }
        imagePosition = 0;
        pager = mainPager;
    }

    /**
     * Returns true when more than 3660 seconds have passed since "stickers_last_update". A missing
     * value reads as 0, so the gap is huge and a refresh is requested.
     */
    private boolean shouldRefresh() {
        Long lastTime = Utils.readLongFromSettings(activity, "stickers_last_update", 0L);
        return TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - lastTime) > 3660;
    }

    @Override
    public void notifyDataSetChanged() {
        Utils.Log("LoginReq", "notifyDataSetChanged ");
        // Reloads from the application's category array only while the list is still empty, so a
        // filled list is never replaced here.
        if (stickersList == null || stickersList.size() < 1) {
            categoriesList = new ArrayList<>(EllariaApplication.getInstance().getEllariaStickersArray());
            if (categoriesList.size() > 0) {
                stickersList = categoriesList.get(0).getStickersArray();
            }
        }
        if (header != null) {
            String headerText = Utils.readStringFromSettings(EllariaApplication.getAppContext(), "next_post_text", defaultHeaderText);
            ask.setQuote(headerText);
            setHeaderText(ask.getQuote());
            header.setTag("STATUS_QUOTE");
        }
        super.notifyDataSetChanged();
    }

    /**
     * The pager parameter hides the field of the same name, so this.pager below means the outer
     * ViewPager from the constructor.
     */
    @Override
    public Object instantiateItem(ViewGroup pager, int position) {
        ViewGroup group;
        switch (position) {
            case 0:
                group = (RelativeLayout) inflater.inflate(R.layout.create_content_pager_1, pager, false);
                SimpleDraweeView userImage = (SimpleDraweeView) group.findViewById(R.id.user_image);
                // The avatar is sized to 12% of screen width, e.g. 130 px on a 1080 px screen.
                userImage.getLayoutParams().height = (int) (mScreenWidth * 0.12);
                userImage.getLayoutParams().width = (int) (mScreenWidth * 0.12);

                sponsoredIcon = (SimpleDraweeView) group.findViewById(R.id.sponsored_icon);
                sponsoredIcon.getLayoutParams().height = (int) (mScreenWidth * 0.05);
                sponsoredIcon.getLayoutParams().width = (int) (mScreenWidth * 0.05);
                sponsoredIcon.setOnClickListener(this);
                // Hidden here, but setHeaderText below sets it visible again, so it must be
                // assigned before that call or setHeaderText would dereference null.
                sponsoredIcon.setVisibility(View.GONE);

                header = (TextView) group.findViewById(R.id.header_tip);
                header.setTypeface(ApplicationProperties.fontRobotoLight);
                defaultHeaderText = activity.getResources().getString(R.string.what_do_you_want_to_share);
                String headerText = Utils.readStringFromSettings(EllariaApplication.getAppContext(), "next_post_text", defaultHeaderText);
                setHeaderText(headerText);
                // This tag routes a tap on the header to openSendContentInTextMode in onClick.
                header.setTag("STATUS_QUOTE");

                String url = UserInstance.getInstance().getPhotoLink();
                try {
                    ImageLoadHelper.loadLinkImageWithResize(userImage, url, (int) (mScreenWidth * 0.12), (int) (mScreenWidth * 0.12));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    url = ApplicationProperties.ProfilePhotoUrlHQ + UserInstance.getInstance().getmUserId();
                    ImageLoadHelper.loadLinkImageWithResize(userImage, url, (int) (mScreenWidth * 0.12), (int) (mScreenWidth * 0.12));
                }
                userImage.setOnClickListener(this);

                ViewPagerCustomDuration mViewPager = (ViewPagerCustomDuration) group.findViewById(R.id.pager);
                mViewPager.getLayoutParams().height = (int) (mScreenWidth * 0.13);
                mViewPager.setOffscreenPageLimit(3);
                mViewPager.setScrollDurationFactor(3);
                // The nested adapter gets both its own small pager and the outer pager.
                CreateContentSubPagerAdapter adapter = new CreateContentSubPagerAdapter(activity, mScreenWidth, mViewPager, this.pager);
                mViewPager.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                pager.addView(group);
                break;
            default:
                group = (LinearLayout) inflater.inflate(R.layout.create_content_pager_item, pager, false);
                SimpleDraweeView button1 = (SimpleDraweeView) group.findViewById(R.id.sticker_1);
                SimpleDraweeView button2 = (SimpleDraweeView) group.findViewById(R.id.sticker_2);
                SimpleDraweeView button3 = (SimpleDraweeView) group.findViewById(R.id.sticker_3);
                SimpleDraweeView button4 = (SimpleDraweeView) group.findViewById(R.id.sticker_4);
                SimpleDraweeView button5 = (SimpleDraweeView) group.findViewById(R.id.sticker_5);
                // With an empty list the buttons are left blank but still get listeners, and they
                // have no tag for onClick to act on.
                if (stickersList != null && stickersList.size() > 0) {
                    loadImages(button1);
                    loadImages(button2);
                    loadImages(button3);
                    loadImages(button4);
                    loadImages(button5);
                }
                button1.setOnClickListener(this);
                button2.setOnClickListener(this);
                button3.setOnClickListener(this);
                button4.setOnClickListener(this);
                button5.setOnClickListener(this);
                button1.setOnLongClickListener(this);
                button2.setOnLongClickListener(this);
                button3.setOnLongClickListener(this);
                button4.setOnLongClickListener(this);
                button5.setOnLongClickListener(this);
                pager.addView(group);
                break;
        }
        return group;
    }

    @Override
    public void destroyItem(ViewGroup pager, int position, Object view) {
        pager.removeView((View) view);
    }

    @Override
    public int getCount() {
        // The two extra slots count the header page. For example, 8 stickers gives count 10, which
        // is 2 pages (header plus one sticker page). 3 stickers gives count 5, and 30 stickers
        // gives 32/5 = 6, which is capped at 5.
        int count = stickersList.size() + 2;
        // One page per five slots, at least one and at most five pages
        return count < 5 ? 1 : count > 5 ? count / 5 > 5 ? 5 : count / 5 : 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stopping and resetting puts the shared player back in the idle state, so playAudio can
        // set a new source.
        mp.stop();
        mp.reset();
    }

    @Override
    public void onClick(View v) {
        // The id checks and the tag dispatch below are independent, so a view matching both runs
        // both actions.
        if (v.getId() == R.id.user_image) {
            ActionHelper.openProfile(activity, UserInstance.getInstance().getmUserIdLong(),
                    UserInstance.getInstance().getmUsername());
        } else if (v.getId() == R.id.sponsored_icon) {
            showPopupMenu(v);
        }
        if (v.getTag() != null) {
            String action = v.getTag().toString();
            if (action != null) {
                switch (action) {
                    case "STATUS_QUOTE":
                        openSendContentInTextMode();
                        break;
                    default:
                        try {
                            // Sticker buttons carry their list index as a tag, and any tag that is
                            // not a number ends up in the catch.
                            final int pos = Integer.parseInt(action);
                            Intent intent = new Intent(activity, SendContentActivity.class);
                            intent.putExtra("isSticker", true);
                            intent.putExtra("sticker_name", stickersList.get(pos).getContent());
                            activity.startActivity(intent);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    private void showPopupMenu(final View view) {
        // "Report" is always at index 0, and "Sponsored" is added at index 1 only when the
        // promoted setting is on. The click handler relies on id 0 meaning Report.
        spinnerArray.clear();
        spinnerArray.add("Report");
        boolean showPromoted = Utils.readBooleanFromSettings("next_post_show_promoted", false);
        if (showPromoted) {
            spinnerArray.add("Sponsored");
        }
        Handler handler = new Handler();
        // The menu is built and shown 200 ms after the tap instead of at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popup = new PopupMenu(activity, view);
                Menu menu = popup.getMenu();
                for (String aSpinnerArray : spinnerArray) {
                    menu.add(Menu.NONE, spinnerArray.indexOf(aSpinnerArray), Menu.NONE, aSpinnerArray);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == 0) {
                            showReportDialog();
                        } else {
                            Utils.Log("LoginReq", "click id");
                            TipsHelper.showHintWithText(7, activity, sponsoredIcon, null, "Sponsored status dare", activity.getCoordinatorLayout());
                        }
                        // Returning false leaves the menu item click unconsumed.
                        return false;
                    }
                });
                popup.setGravity(Gravity.TOP);
                popup.show();
            }
        }, 200);
    }

    private void showReportDialog() {
        reportDialog = new Dialog(activity);
        if (reportDialog.getWindow() != null) {
            reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
        }
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.setContentView(R.layout.dialog_report_question);
        reportDialog.setCancelable(true);

        TextView tvTitle = (TextView) reportDialog.findViewById(R.id.notifications_title);
        tvTitle.setText(R.string.are_you_sure_report_question);
        tvTitle.setTypeface(ApplicationProperties.fontRobotoLight);

        TextView tvQuote = (TextView) reportDialog.findViewById(R.id.tv_quote);
        tvQuote.setText(ask.getQuote());
        tvQuote.setTypeface(ApplicationProperties.fontRobotoLight);

        TextView tvMessage = (TextView) reportDialog.findViewById(R.id.notifications_message);
        tvMessage.setVisibility(View.GONE);

        Button btnPositive = (Button) reportDialog.findViewById(R.id.notifications_save);
        btnPositive.setTypeface(ApplicationProperties.fontRobotoLight);
        btnPositive.setText(R.string.Report);

        Button btnNegative = (Button) reportDialog.findViewById(R.id.notifications_cancel);
        btnNegative.setTypeface(ApplicationProperties.fontRobotoLight);
        btnNegative.setText(R.string.cancel);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline the positive button does nothing and the dialog stays open. When
                // online the toast and dismissal happen even if no report was sent because the ask
                // id is -1.
                if (Utils.isOnline(activity)) {
                    if (ask.getAskId() > -1L)
                        new AskRequests(activity).sendReport(String.valueOf(ask.getAskId()));
                    Toast.makeText(activity, "Report has been submitted." , Toast.LENGTH_SHORT).show();
                    reportDialog.dismiss();
                }
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportDialog.dismiss();
            }
        });


        reportDialog.show();
    }

    @Override
    public boolean onLongClick(View v) {
        boolean isHandled = false;
        // Returning false for untagged views lets the normal click handling proceed.
        if (v == null || v.getTag() == null) {
            return false;
        }
        String tag = v.getTag().toString();
        if (tag != null) {
            switch (tag) {
                // The "camera" and "veem_creator" tags are consumed without any action, so the
                // long click does nothing for them.
                case "camera":
                    isHandled = true;
                    break;
                case "veem_creator":
                    isHandled = true;
                    break;
                default:
                    try {
                        final int pos = Integer.parseInt(tag);
                        YoYo.with(Techniques.Tada)
                                .duration(400)
                                .delay(50)
                                .playOn(v);
                        playAudio(pos);
                        // Returning true marks the long press as consumed, so Android does not
                        // also fire the click that would open SendContentActivity.
                        isHandled = true;
                    } catch (NumberFormatException e) {
                        //nothing to do
                    }
                    break;
            }
        }
        return isHandled;
    }

    @Override
    public void onClick(TextView tv, String clickedString) {
        if (clickedString != null) {
            if (Patterns.WEB_URL.matcher(clickedString.trim()).matches()) {
                boolean show_links = Utils.readBooleanFromSettings("next_post_show_links", false);
                if (show_links) {
                    if (ask.getAskId() > -1L) {
                        new AskRequests(activity).pingLinkClick(clickedString, String.valueOf(ask.getAskId()));
                    }
                    try {
                        openUriAction(clickedString);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                } else {
                    openSendContentInTextMode();
                }
            } else {
                openSendContentInTextMode();
            }
        }
    }

    private void openUriAction(String clickedString) {
        activity.openUrl(clickedString);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged.
        // Rebuilt sticker pages keep advancing imagePosition instead of restarting at 0.
        return POSITION_NONE;
    }

    private void loadImages(SimpleDraweeView button) {
        Uri uri = null;
        // A local "<content>_small.png" in the stickers cache takes priority. Otherwise the image
        // is requested from the server at resolution 140 and quality 90, then resized to 18% of
        // screen width.
        File mediaFile = new File(Utils.getStickersCacheDir(activity) + File.separator
                + stickersList.get(imagePosition).getContent() + "_small.png");
        if (mediaFile.exists()) {
            uri = Uri.fromFile(mediaFile);
        } else {
            String photoCMD = "photo.php?n=";
            uri = Uri.parse(serverUrl + photoCMD + stickersList.get(imagePosition).getContent() +
                    "&uid=" + UserInstance.getInstance().getmUserId() + "&png=1&res=" + 140 + "&q=90");
        }
        if (uri != null) {
            ImageLoadHelper.loadUriImageWithResize(button, uri, (int) (mScreenWidth * 0.18), (int) (mScreenWidth * 0.18));
        }
        // The index is stored as an Integer tag, and its toString form is what onClick and
        // onLongClick parse back.
        button.setTag(imagePosition);
        imagePosition++;
        // Wraps the cursor so pages cycle through the list. With 7 stickers the first page shows
        // indices 0 to 4 and the next shows 5, 6, 0, 1, 2.
        if (imagePosition >= stickersList.size()) {
            imagePosition = 0;
        }
    }

    private void openSendContentInTextMode() {
        Intent intent = new Intent(activity, SendContentActivity.class);
        intent.putExtra("isSticker", false);
        intent.putExtra("isTextMode", true);
        // When the header still shows the default prompt, no quote is attached. Any other text is
        // sent trimmed as the quote, along with the ask id when one exists. Both header and
        // defaultHeaderText must already be set by page 0.
        if (header.getText().toString().trim().equals(defaultHeaderText.trim())) {
            intent.putExtra("withQuote", false);
        } else {
            intent.putExtra("withQuote", true);
            intent.putExtra("quote", header.getText().toString().trim());
            if (ask.getAskId() > -1L) {
                intent.putExtra("askId", ask.getAskId());
            }
        }
        activity.startActivity(intent);
    }

    private void playAudio(int position) {
        // Resetting first makes setDataSource valid whatever state the shared player was left in.
        mmp.reset();
        // An out-of-range index or null content leaves the player reset and silent, and no
        // download starts.
        if (position < stickersList.size() && stickersList.get(position).getContent() != null) {
            String audioCMD = "audio.php?f=";
            String path = serverUrl + audioCMD + stickersList.get(position).getContent() +
                    "&uid=" + UserInstance.getInstance().getmUserId();
            try {
                File audioPath = Utils.getAudioStorgeDir(activity);
                String filePath = audioPath + File.separator + stickersList.get(position).getContent() + ".mp3";
                File soundFile = new File(filePath);
                // A previously saved mp3 in the audio storage dir is played from disk, and
                // otherwise the sound is streamed from the server.
                if (soundFile.exists()) {
                    mmp.setDataSource(filePath);
                } else {
                    mmp.setDataSource(path);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            try {
                // Preparation is asynchronous, and playback begins in onPrepared. If setDataSource
                // failed above, this throws IllegalStateException, which is caught.
                mmp.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // The download task starts on every valid call, whether or not the file was already on
            // disk.
            new AsyncDownloadAudio(activity, stickersList.get(position).getContent()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    private void setHeaderText(String headerText) {
        header.setText(headerText);
        boolean show_links = Utils.readBooleanFromSettings("next_post_show_links", false);
        // Turns parts of the header into spans that call back into onClick(TextView, String), with
        // links made active only when the setting allows.
        ClickableString.setClickableString(header, activity, this, show_links);
        // The ask id is read fresh from settings on every header update, so it always matches the
        // latest stored post text.
        long askId = Utils.readLongFromSettings("next_post_ask_id", -1L);
        ask.setAskId(askId);
        sponsoredIcon.setVisibility(View.VISIBLE);
    }
}

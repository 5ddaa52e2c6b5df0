/*
 * Shows the stickers of one category in a grid, sends a sticker as a chat message on tap, and
 * plays its sound on long press. Cells display only images already in the shared sticker cache.
 * StickersDownloadManager fills that cache and calls finishLoading to redraw the grid. The
 * category's pixelSize picks the column count and cell size. A tap plays a slide-out animation and
 * sends the message when the animation ends, and isBusy blocks further sends until then. A long
 * press reuses the application-wide MediaPlayer and plays a cached mp3 when one exists, or streams
 * the audio while caching it in the background.
 */
package in.ellaria.stickers;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.animation.Animator;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.activitys.privateMessage.PrivateMessageFragment;
import in.ellaria.database.Status;
import in.ellaria.model.Sticker;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadAudio;
import in.ellaria.utils.MixpanelEllaria;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ChatStickersAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private final String serverUrl = "https://app.sampleapi.example/deploy/2.7/cmd/";
    private final String audioCMD = "audio.php?f=";
    private Context mContext;
    private ChatStickersFragmentChild stickersFragment;
    private Activity mActivity;
    private LayoutInflater mInflater;
    /**
     * This is the application-wide player, not one owned by this adapter. The constructor replaces
     * its prepared and completion listeners, so the most recently built adapter receives those
     * callbacks.
     */
    private MediaPlayer mmp;
    private PrivateMessageFragment messageFragment;
    private File imageStorageDir;
    private float displayWidth;
    /**
     * Set when a tap starts the slide-out animation and cleared when it ends. Taps in between are
     * ignored.
     */
    private boolean isBusy;
    private ArrayList<Sticker> categoryStickers;
    private int pixelSize;

    /**
     * The fragment's grid must already exist, because its listeners and column count are set here.
     * That is why ChatStickersFragmentChild builds this adapter after finding the GridView.
     */
    public ChatStickersAdapter(Context context, ChatStickersFragmentChild stickersFragment, Activity activity, PrivateMessageFragment messageFragment, int height, ArrayList<Sticker> categoryStickers, int pixelSize) {
        mInflater = LayoutInflater.from(activity);
        mContext = context;
        mActivity = activity;
        this.messageFragment = messageFragment;
        this.categoryStickers = categoryStickers;
        this.stickersFragment = stickersFragment;
        mmp = EllariaApplication.getInstance().getMediaPlayer();
        mmp.setOnPreparedListener(this);
        mmp.setOnCompletionListener(this);
        mmp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        isBusy = false;
        stickersFragment.getStickersGridView().setOnItemClickListener(this);
        stickersFragment.getStickersGridView().setOnItemLongClickListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;
        createStorageDirs();
        this.pixelSize = pixelSize;
        // Maps pixelSize to columns: 1 gives 5, 2 gives 4, 3 gives 3, and any other value falls
        // back to 5. getView uses the same mapping for cell sizes.
        switch (pixelSize) {
            case 1:
                stickersFragment.getStickersGridView().setNumColumns(5);
                break;
            case 2:
                stickersFragment.getStickersGridView().setNumColumns(4);
                break;
            case 3:
                stickersFragment.getStickersGridView().setNumColumns(3);
                break;
            default:
                stickersFragment.getStickersGridView().setNumColumns(5);
                break;
        }


    }

    /**
     * Returns the category's own list, which add and clear also change. The download manager walks
     * this list, so edits here change what it downloads and counts.
     */
    public ArrayList<Sticker> getStickersArrayList() {
        return categoryStickers;
    }

    @Override
    public Object getItem(int position) {
        return categoryStickers.get(position);
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return categoryStickers.size();
    }

    public void add(Sticker sticker) {
        categoryStickers.add(sticker);
    }

    public void clear() {
        categoryStickers.clear();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sticker, null);
            holder.veemImage = (SimpleDraweeView) convertView.findViewById(R.id.sticker_imageView);
            // Sizes are applied only when a cell is first inflated. Recycled cells keep them,
            // which works because pixelSize is fixed for the life of the adapter.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.veemImage.getLayoutParams();
            switch (pixelSize) {
                case 1:
                    // Each cell is a square of displayWidth / columns, and the image is slightly
                    // smaller. For example, a 1080 px wide display with pixelSize 1 gives 216 px
                    // cells and (int)(1080 / 5.25) = 205 px images. With pixelSize 3 it gives 360
                    // px cells and 337 px images.
                    convertView.setLayoutParams(new AbsListView.LayoutParams((int) (displayWidth / 5f), (int) (displayWidth / 5f)));
                    param.width = (int) (displayWidth / 5.25);
                    param.height = (int) (displayWidth / 5.25);
                    break;
                case 2:
                    convertView.setLayoutParams(new AbsListView.LayoutParams((int) (displayWidth / 4f), (int) (displayWidth / 4f)));
                    param.width = (int) (displayWidth / 4.15);
                    param.height = (int) (displayWidth / 4.15);
                    break;
                case 3:
                    convertView.setLayoutParams(new AbsListView.LayoutParams((int) (displayWidth / 3f), (int) (displayWidth / 3f)));
                    param.width = (int) (displayWidth / 3.2);
                    param.height = (int) (displayWidth / 3.2);
                    break;
                default:
                    convertView.setLayoutParams(new AbsListView.LayoutParams((int) (displayWidth / 5f), (int) (displayWidth / 5f)));
                    param.width = (int) (displayWidth / 5.25);
                    param.height = (int) (displayWidth / 5.25);
                    break;
            }

            holder.veemImage.setLayoutParams(param);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        File mediaFile = new File(imageStorageDir.getPath() + File.separator + categoryStickers.get(position).getContent() + "_small.png");

        // Nothing is fetched from the network here. A sticker appears once its cached file exists
        // and the grid is redrawn, for example by finishLoading.
        if (mediaFile.exists()) {
            Uri uri = Uri.fromFile(mediaFile);
            holder.veemImage.setImageURI(uri);
        }

        return convertView;
    }

    public void createStorageDirs() {
        imageStorageDir = new File(mContext.getExternalCacheDir(), mContext.getString(R.string.app_name) + File.separator + "stickers");
        if (!imageStorageDir.exists()) {
            if (!imageStorageDir.mkdirs()) {
            }
        }
    }

    private static class ViewHolder {
        SimpleDraweeView veemImage;
    }

    /**
     * Called by StickersDownloadManager once every sticker of the category has a cached image. It
     * hides the progress bar and redraws the grid with the new files.
     */
    public void finishLoading() {
        stickersFragment.hideProgress();
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // A tap is ignored unless no send is in progress, the device is online and the sticker's
        // cached image exists.
        if (!isBusy && Utils.isOnline(mActivity)) {

            File mediaFile = new File(imageStorageDir.getPath() + File.separator + categoryStickers.get(position).getContent() + "_small.png");

            if (mediaFile.exists()) {
                isBusy = true;
                YoYo.with(Techniques.SlideOutUp).duration(500).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The message status is the bitwise OR of the sticker and sending flags.
                        int status = 0;
                        status |= Status.STICKER.flag;
                        status |= Status.SENDING.flag;
                        // The sticker's content string is sent as the message body, so the
                        // receiving side identifies the sticker by that name.
                        messageFragment.getMessagesAdapter().sendUserMessage(categoryStickers.get(position).getContent(), 2, true, status);
                        // The analytics name is the content with every "_sticker_" removed. For
                        // example, "hearts_sticker_3" becomes "hearts3".
                        String name = categoryStickers.get(position).getContent().replace("_sticker_", "");
                        MixpanelEllaria.with(mActivity).sentPrivateMessage("sticker", name);
                        // isBusy is cleared before the fade-in, so the next tap can start as soon
                        // as the message has been handed off.
                        isBusy = false;
                        // Fades the slid-out cell back in so it stays visible in the grid.
                        YoYo.with(Techniques.FadeIn).duration(200).playOn(view);

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(view);

            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true to consume the long press, so onItemClick does not also fire and send the
        // sticker.
        YoYo.with(Techniques.Tada).duration(400).playOn(view);
        playAudio(position);
        return true;
    }

    public void playAudio(int pos) {

        // The player is paused if needed and then reset to the idle state. setDataSource is only
        // allowed in that state, so skipping the reset would throw for a player that was used
        // before.
        if (mmp.isPlaying()) {
            mmp.pause();
        }
        mmp.reset();
        // The stream URL carries the sticker content and the current user id.
        String url = serverUrl + audioCMD + categoryStickers.get(pos).getContent() + "&uid=" + UserInstance.getInstance().getmUserId();

        try {
            File audioPath = Utils.getAudioStorgeDir(mContext);
            // The cached audio path is "<audio dir>/<content>.mp3", which is the file the
            // background download is expected to produce.
            String dest = new String(audioPath + File.separator + categoryStickers.get(pos).getContent() + ".mp3");
            // Play the cached file if available, otherwise stream it and cache it in the background
            if (new File(dest).exists()) {
                mmp.setDataSource(dest);
            } else {
                mmp.setDataSource(url);
                // The sticker streams from the URL now, while AsyncDownloadAudio runs on the
                // thread pool. Later long presses use the local file once it exists.
                new AsyncDownloadAudio(mContext, categoryStickers.get(pos).getContent()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            }

        } catch (IllegalArgumentException e1) {
            // A failure is only logged. If the data source was never set, the player stays idle
            // and prepareAsync below throws IllegalStateException, which is also caught.
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            // Preparation runs in the background. Playback starts in onPrepared, not here.
            mmp.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts only if nothing is already playing on the shared player.
        if (!mp.isPlaying())
            mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stop and then reset return the player to idle, so the next playAudio can set a new data
        // source.
        mp.stop();
        mp.reset();
    }
}

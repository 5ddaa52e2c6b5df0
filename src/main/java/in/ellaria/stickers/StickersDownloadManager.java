/*
 * Downloads the small images for one category's stickers into the shared cache and reports
 * progress to the page fragment. Each download() pass walks the adapter's sticker list. Files
 * already cached count as done, and a download task is started for every other sticker. Tasks
 * report back through imageDownloaded or imageDownloadeFailed. When every sticker is accounted
 * for, onFinishLoading records completion or schedules a retry pass. onPause cancels pending work
 * so a later download() can start over.
 */
package in.ellaria.stickers;

import android.content.Context;
import android.os.Handler;

import in.ellaria.R;
import in.ellaria.model.Sticker;
import in.ellaria.network.asyncTaskRequests.AsyncDownloadPictures;
import in.ellaria.utils.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class StickersDownloadManager {

    private Context mContext;
    private File imageStorageDir;
    private ChatStickersAdapter adapter;
    /**
     * The success and failure counts are reset at the start of each pass. retryCounter counts
     * passes and is never reset.
     */
    private int successPhotoCounter, failedCounter, retryCounter;
    private ArrayList<DownloadTask> downloadTasks;
    /**
     * Set once a pass ends with every sticker downloaded. After that, download() does nothing.
     */
    private boolean finished;
    private Handler mHandler;
    private ChatStickersFragmentChild chatStickersFragmentChild;

    public StickersDownloadManager(ArrayList<Sticker> categoryStickers, Context mContext, ChatStickersAdapter adapter, ChatStickersFragmentChild chatStickersFragmentChild) {
        this.mContext = mContext;
        this.adapter = adapter;
        this.chatStickersFragmentChild = chatStickersFragmentChild;
        createStorageDirs();
        successPhotoCounter = 0;
        failedCounter = 0;
        retryCounter = 0;
        downloadTasks = new ArrayList<>();
        // The Handler is bound to the constructing thread's Looper, so that thread must have one,
        // and retry passes run on it.
        mHandler = new Handler();

    }

    private boolean isRuning;

    public boolean isRuning() {
        return isRuning;
    }

    public void setRuning(boolean isRuning) {
        this.isRuning = isRuning;
    }

    public void download() {
        // Prevents a second pass from starting while tasks from the current pass are still
        // running.
        if (!isRuning() && !finished) {
            setRuning(true);
            successPhotoCounter = 0;
            failedCounter = 0;
            retryCounter++;
            for (Sticker sticker : adapter.getStickersArrayList()) {
                File photoPath = new File(imageStorageDir.getPath() + File.separator + sticker.getContent() + "_small.png");
                // Files smaller than 1 KB are treated as incomplete and downloaded again
                if (photoPath.exists() && photoPath.length() >= 1024)
                    imageDownloaded(sticker.getContent());
                else {
                    DownloadTask downloadTask = new DownloadTask(new AsyncDownloadPictures(this, mContext, sticker.getContent()), sticker.getContent());
                    downloadTasks.add(downloadTask);
                    // Each task runs on the shared executor from the project's AsyncTask class and
                    // reports back to this manager.
                    downloadTask.getAsyncDownloadPictures().executeOnExecutor(AsyncTask.QUAD_THREAD_EXECUTOR, new String[]{""});
                    chatStickersFragmentChild.showProgress();
                }

            }
        }
    }

    public void imageDownloaded(String stickerName) {
        // Only the first task with a matching name is removed from the list.
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStickerName().equals(stickerName)) {
                downloadTasks.remove(i);
                break;
            }
        }
        successPhotoCounter++;
        // The pass ends once successes plus failures cover every sticker. For example, 10 stickers
        // with 7 successes and 3 failures reaches 10, which triggers onFinishLoading and a retry.
        if (successPhotoCounter + failedCounter >= adapter.getCount())
            onFinishLoading();
        if (successPhotoCounter >= adapter.getCount())
            adapter.finishLoading();
        else {
            // Multiplying before dividing keeps integer division from truncating. For example, 7 *
            // 100 / 10 = 70, while 7 / 10 * 100 would give 0.
            int progress = successPhotoCounter * 100 / adapter.getCount();
            chatStickersFragmentChild.setProgress(progress);
        }
    }

    public void imageDownloadeFailed(String stickerName) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getStickerName().equals(stickerName)) {
                downloadTasks.remove(i);
                break;
            }
        }
        // A failure does not change the progress value. Only successes move the bar.
        failedCounter++;
        if (successPhotoCounter + failedCounter >= adapter.getCount())
            onFinishLoading();
    }

    public void onFinishLoading() {
        setRuning(false);
        // Retry failed downloads a limited number of times
        if (failedCounter > 0 && retryCounter < 5) {
            mHandler.postDelayed(retry, 2500);
        }
        if (successPhotoCounter >= adapter.getCount()) {
            finished = true;
        }
    }

    /**
     * Kept as a field so that onPause can remove the same instance from the Handler.
     */
    private Runnable retry = new Runnable() {
        @Override
        public void run() {
            download();
        }
    };

    /**
     * After this call isRuning is false and no tasks are tracked, so the next download() starts a
     * fresh pass with reset counters.
     */
    public void onPause() {
        mHandler.removeCallbacks(retry);
        for (DownloadTask ds : downloadTasks) {
            ds.getAsyncDownloadPictures().cancel(true);
        }
        downloadTasks.clear();
        setRuning(false);
    }


    public void createStorageDirs() {
        imageStorageDir = new File(mContext.getExternalCacheDir(), mContext.getString(R.string.app_name) + File.separator + "stickers");
        if (!imageStorageDir.exists()) {
            if (!imageStorageDir.mkdirs()) {
            }
        }
    }

    /**
     * Pairs a running download with its sticker name, so completion callbacks can find and remove
     * it from downloadTasks.
     */
    private class DownloadTask {
        private AsyncDownloadPictures asyncDownloadPictures;
        private String stickerName;

        public DownloadTask(AsyncDownloadPictures asyncDownloadPictures, String stickerName) {
            this.asyncDownloadPictures = asyncDownloadPictures;
            this.stickerName = stickerName;
        }

        public AsyncDownloadPictures getAsyncDownloadPictures() {
            return asyncDownloadPictures;
        }

        public String getStickerName() {
            return stickerName;
        }
    }
}

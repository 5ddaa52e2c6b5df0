/*
 * Drives the sending of one Picture through three asynchronous steps: a media scan followed by an
 * S3PutObjectTask file upload, an AsyncUploadToTemp request, and an AsyncInsertPrivatePhoto
 * insert. The results come back through the UploadCallback methods. Progress is kept on the
 * Picture itself (photo uploaded, temp uploaded, insert requested, failure counter), so each
 * callback records its flag and then calls insertUploadedPhoto, which fires only once the photo is
 * uploaded and an insert was requested. The three steps share one failure counter: a failing step
 * retries after 500 ms until the counter reaches 4, and then updateDataIfFailed marks the message
 * unsent.
 */
package in.ellaria.network.upload;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import in.ellaria.R;
import in.ellaria.EllariaApplication;
import in.ellaria.database.DB_UpdateMessagesStatus;
import in.ellaria.database.Status;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.File;

public class PictureUploadManager implements UploadCallback,
        MediaScannerConnection.OnScanCompletedListener{

    /**
     * Upload state read and written by every callback; the flags and failure counter stored on it
     * decide which steps still run.
     */
    private Picture veem;
    private Context mContext;
    /**
     * Busy flag read through isWorking(); it is raised through setWorking, so a stuck step clears
     * itself after seven seconds.
     */
    private boolean isWorking;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the manager;
     * all retries and the busy timeout run there.
     */
    private Handler mHandler;
    /**
     * Set when the image path is null or not an existing file, so that giving up after the last
     * retry shows the error alert; cleared on success or after the alert.
     */
    private boolean missingFile;

    public PictureUploadManager(Picture veem, Context context) {
        this.veem = veem;
        this.mContext = context;
        isWorking = false;
        mHandler = new Handler();
        missingFile = false;
    }

    /**
     * Timeout that setWorking schedules; it clears the busy flag if no completion callback has
     * done so.
     */
    Runnable setNotBusy = new Runnable() {
        @Override
        public void run() {
            try {
                isWorking = false;
            } catch (NullPointerException e){
            }
        }
    };

    /**
     * Starts the temp upload on the thread pool with the user ID and file ID; the result comes
     * back through uploadToTemp(boolean).
     */
    public void uploadToTemp(){
        setWorking(true);
        AsyncUploadToTemp asyncUploadToTemp = new AsyncUploadToTemp(mContext,this);
        asyncUploadToTemp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UserInstance.getInstance().getmUserId()
                , veem.getFileID());
    }

    /**
     * A missing path or file is reported as an immediate failed upload, which counts toward the
     * shared retry limit, so the file is checked again on each retry 500 ms later. For an existing
     * file the media scan runs first, and the upload starts in onScanCompleted with the content
     * Uri the scan returns.
     */
    public void uploadPhoto(){
        setWorking(true);
        if(veem.getImagePath() == null) {
            missingFile = true;
            photoUploaded(false);
        } else {
            File sourceFile = new File(veem.getImagePath());
            if(sourceFile.isFile() && sourceFile.exists()){
                MediaScannerConnection.scanFile(mContext,
                        new String[] { veem.getImagePath() }, new String[] { "image/jpeg" },this);
            } else {
                missingFile = true;
                photoUploaded(false);
            }
        }
    }

    /**
     * Hands the scanned Uri to S3PutObjectTask; its outcome arrives through photoUploaded.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        setWorking(true);
        try{
            S3PutObjectTask s3PutObjectTask = new S3PutObjectTask(mContext, this, true);
            s3PutObjectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        } catch (IllegalArgumentException e){
            e.printStackTrace();
            // The failure is posted to mHandler so that photoUploaded and its retry scheduling run
            // on the handler's thread rather than on the scanner callback's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    photoUploaded(false);
                }
            });
        }
    }

    /**
     * Arms the insert request, then tries the insert while both uploads are done or fewer than
     * four failures are counted. Otherwise the counter is reset to 0 and the whole sequence
     * restarts through shareVeemNow; because the counter is then 0, the nested call here takes the
     * first branch and cannot recurse again.
     */
    public void insertUploadedPhotoWhenReady(){
        veem.setGotInsertRequest(true);
        if((veem.isPhotoUploaded() && veem.isUploadToTemp()) || (veem.getUploadFailedsCounter() < 4)){
            insertUploadedPhoto();
        } else {
            veem.setUploadFailedsCounter(0);
            shareVeemNow();
        }
    }

    /**
     * Launches only the uploads not yet done. Both can run at once, and the insert waits on their
     * callbacks unless the photo flag is already set.
     */
    public void shareVeemNow(){
        if(!getPicture().isPhotoUploaded()){
            uploadPhoto();
        }

        if(!getPicture().isUploadToTemp()){
            uploadToTemp();
        }

        insertUploadedPhotoWhenReady();
    }

    /**
     * Runs at most once per request: gotInsertRequest is cleared before the task starts, so the
     * upload callbacks that also call this cannot start a second insert. Only the photo flag is
     * checked, not the temp flag. The current failure count is passed to the task as a string.
     */
    private void insertUploadedPhoto() {
        if(veem.isPhotoUploaded() && veem.isGotInsertRequest()){
            veem.setGotInsertRequest(false);
            setWorking(true);
            AsyncInsertPrivatePhoto asyncInsertPrivatePhoto = new AsyncInsertPrivatePhoto(mContext,
                    veem.getPrivateMessage(), this);
            int failedCounter = veem.getUploadFailedsCounter();
            asyncInsertPrivatePhoto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, veem.getFileID(),
                    String.valueOf(false), String.valueOf(failedCounter), "1");
        }
    }

    /**
     * Audio results are not used by this manager.
     */
    @Override
    public void audioUploaded(boolean done) {

    }

    @Override
    public void photoUploaded(boolean photoUploaded) {
        // Recorded first so the insert attempt below sees the new state.
        veem.setPhotoUploaded(photoUploaded);

        insertUploadedPhoto();

        // The counter is shared by all steps. For example, after two photo failures and one temp
        // failure the count is 3, so the next failure of any step makes it 4 and stops retrying.
        if(!photoUploaded){
            int failedCounter = veem.getUploadFailedsCounter();
            failedCounter++;
            veem.setUploadFailedsCounter(failedCounter);
            if(veem.getUploadFailedsCounter() < 4){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadPhoto();
                    }
                }, 500);
            } else {
                updateDataIfFailed();
            }
        }
    }

    /**
     * Same pattern as photoUploaded: record the flag, attempt the insert, then retry or give up
     * based on the shared counter.
     */
    @Override
    public void uploadToTemp(boolean done) {
        veem.setUploadToTemp(done);

        insertUploadedPhoto();

        if(!done){
            int failedCounter = veem.getUploadFailedsCounter();
            failedCounter++;
            veem.setUploadFailedsCounter(failedCounter);
            if(veem.getUploadFailedsCounter() < 4){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadToTemp();
                    }
                }, 500);
            } else {
                updateDataIfFailed();
            }
        }
    }

    @Override
    public void insertUplodedPhoto(boolean done) {
        veem.setInsertPhotoDone(done);
        setWorking(false);
        if(done){
            // Only a message stored in the database (nonzero ID) gets its status set to SENT.
            if(veem.getPrivateMessage() != null && veem.getPrivateMessage().getDataBaseID() != 0){
                int status;
                status = Status.SENT.flag;
                DB_UpdateMessagesStatus setMessagesStatus = new DB_UpdateMessagesStatus(mContext
                        , status);

                setMessagesStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        veem.getPrivateMessage());
            }
            // Announces success by broadcasting the file ID through a PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras of any matching pending broadcast.
            Intent msgIntent = new Intent();
            msgIntent.setAction("in.ellaria.im.INSERT_PRIVATE_PHOTO");
            msgIntent.putExtra("veemID", veem.getFileID());
            msgIntent.putExtra("UploadSucceed", true);
            try{
                PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,msgIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                pi.send();
            } catch (PendingIntent.CanceledException e){
                e.printStackTrace();
            }

            try{
                if(veem != null && !Utils.readBooleanFromSettings(mContext, "dontShowFbShare", false)){
                    veem.getPrivateMessage().getTargetUserId().longValue();
                }
            } catch (NullPointerException e){
                e.printStackTrace();
            }

            // Lets the application react to the completed send, and clears the missing-file mark
            // so a later failure does not show a stale alert.
            EllariaApplication.getInstance().privateVeemUploadSucceed();
            missingFile = false;
        } else {
            int failedCounter = veem.getUploadFailedsCounter();
            failedCounter++;
            veem.setUploadFailedsCounter(failedCounter);
            if(veem.getUploadFailedsCounter() < 4){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-arms the request, since insertUploadedPhoto cleared it before
                        // starting the insert that failed.
                        veem.setGotInsertRequest(true);
                        insertUploadedPhoto();
                    }
                }, 500);
            } else {
                updateDataIfFailed();
            }
        }
    }

    /**
     * Same sequence as shareVeemNow.
     */
    public void tryUploadingAgain() {
        if(!veem.isPhotoUploaded()){
            uploadPhoto();
        }

        if(!getPicture().isUploadToTemp()){
            uploadToTemp();
        }

        insertUploadedPhotoWhenReady();
    }

    /**
     * Final step after the fourth counted failure: it takes the Picture out of the upload process,
     * drops the busy flag and writes status 0 to a stored message.
     */
    private void updateDataIfFailed() {
        getPicture().setInUploadProccess(false);
        setWorking(false);
        if(veem.getPrivateMessage() != null && veem.getPrivateMessage().getDataBaseID() != 0){
            int status;
            status = 0;
            DB_UpdateMessagesStatus setMessagesStatus = new DB_UpdateMessagesStatus(mContext
                    , status);
            setMessagesStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    veem.getPrivateMessage());
        }

        if(missingFile){
            showErrorAlert();
            missingFile = false;
        }
    }

    /**
     * From Android M on, a system alert window needs overlay permission; without it the alert is
     * skipped silently.
     */
    public void showErrorAlert(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(mContext)){
                return;
            }
        }
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle("Veem upload failed")
                .setMessage("")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).create();
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); // SHOW OVER OTHER APPS
        alertDialog.show();
    }

    /**
     * Shows a custom dialog offering a Facebook link share of the picture. Either button stores
     * the don't-show-again choice when its box is ticked. The Yes button builds a share link
     * carrying the file ID and the user's name and ID, and opens ShareDialog on the Picture's
     * parent activity. It dismisses the dialog even when building or showing the share throws.
     */
    public void shareOnFacebook() throws RuntimeException{
        final Dialog mDialog = new Dialog(mContext);
        // Transparent window background so only the custom layout is visible.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.share_on_facebook_dialog);
        mDialog.setCancelable(true);
        TextView yes = (TextView) mDialog.findViewById(R.id.fb_share_yes);
        TextView cancel = (TextView) mDialog.findViewById(R.id.fb_share_no);
        final CheckBox doNotShowAgain = (CheckBox) mDialog.findViewById(R.id.fb_share_dont_show_cb);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = Uri.parse("http://sharelinks.example/share/fb/?").buildUpon()
                            .appendQueryParameter("cast", veem.getFileID())
                            .appendQueryParameter("type", "2")
                            .appendQueryParameter("caster_name", UserInstance.getInstance().getmUsername())
                            .appendQueryParameter("caster_id", UserInstance.getInstance().getmUserId())
                            .build().toString();
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(url))
                            .setContentTitle(mContext.getString(R.string.app_name))
                            .setContentDescription("Casted by " + UserInstance.getInstance().getmUsername())
                            .setImageUrl(Uri.parse("https://photoapi.example/deploy/2.7/cmd/photo.php?n=" + veem.getFileID()
                                    + "&uid=" + UserInstance.getInstance().getmUserId())).build();
                    ShareDialog.show(veem.getmParentActivity(), content);
                    if(doNotShowAgain.isChecked()){
                        Utils.saveBooleanToSettings(mContext, "dontShowFbShare", true);
                    }
                } catch (RuntimeException e){
                    e.printStackTrace();
                }
                mDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(doNotShowAgain.isChecked()) {
                    Utils.saveBooleanToSettings(mContext, "dontShowFbShare", true);
                }
                mDialog.dismiss();
            }
        });

        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); // SHOW OVER OTHER APPS
        mDialog.show();
    }

    public Picture getPicture() {
        return veem;
    }

    public void setPicture(Picture veem) {
        this.veem = veem;
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public boolean isWorking() {
        return isWorking;
    }

    /**
     * Each true call cancels the pending timeout before posting a new one, so the flag clears
     * seven seconds after the latest start, not the first. Setting false leaves any pending
     * timeout in place.
     */
    public void setWorking(boolean isWorking) {
        this.isWorking = isWorking;
        if(isWorking) {
            mHandler.removeCallbacks(setNotBusy);
            mHandler.postDelayed(setNotBusy, 1000 * 7); //IF BUSY FOR MORE THEN X SEC. STOP IT
        }
    }

}

/*
 * Drives the upload of one private veem: the photo is media-scanned and pushed to S3, while the
 * audio file and a temp copy are uploaded by their own async tasks. A final insert task runs once
 * photo and audio both report success. Each task reports back through the UploadCallback methods,
 * which record the outcome on the shared Veem and try the insert. On failure they raise one
 * failure counter shared by all steps and retry after 500 ms while it stays below 4. On final
 * success the message is marked sent and a broadcast goes out; on final failure its status is
 * reset and, if a file was missing, an alert is shown.
 */
package in.ellaria.network.upload;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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

/**
 * Private photo upload manager class
 *
 */
public class PrivateVeemUploadManager implements UploadCallback,
		MediaScannerConnection.OnScanCompletedListener {

	private Veem veem;
	private Context mContext;
	/**
	 * Busy flag, set by each upload step and cleared by setNotBusy, by updateDataIfFailed or when
	 * the insert reports back.
	 */
	private boolean isWorking;
	/**
	 * Set when the image or audio path does not point at a file. It decides whether
	 * updateDataIfFailed shows the error alert, and is cleared after that alert or after a
	 * successful insert.
	 */
	private boolean missingFile;
	/**
	 * Created in the constructor, so retries and setNotBusy run on the looper of the thread that
	 * built this manager.
	 */
	private Handler mHandler;

	/**
	 * C'tor
	 */
	public PrivateVeemUploadManager(Veem veem, Context context) {
		this.veem = veem;
		mContext = context;
		isWorking = false;
		mHandler = new Handler();
		missingFile = false;

	}

	/**
	 * Clears the busy flag. setWorking(true) re-posts it 7000 ms ahead, so isWorking drops to
	 * false 7 seconds after the last step started unless something clears it sooner.
	 */
	Runnable setNotBusy = new Runnable(){
		@Override
		public void run() {
			try {
				isWorking = false;
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * wrap method for upload photo to temp
	 */
	public void uploadToTemp() {
		setWorking(true);
				AsyncUploadToTemp asyncUploadToTemp = new AsyncUploadToTemp(
						mContext, this);
				// Parameters are the current user id and the veem file id; the result arrives
				// through uploadToTemp(boolean).
				asyncUploadToTemp.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { UserInstance.getInstance().getmUserId(),
								veem.getFileID() });
	}

	/**
	 * wrap method for upload audio file
	 */
	public void uploadAudio() {
		setWorking(true);

		// A null or empty audio path is reported as a failed audio upload, so it goes through the
		// shared failure counter like any other failure.
		if (veem.getAudioPath() == null || veem.getAudioPath().equals("")) {
			audioUploaded(false);
			return;
		}

		File sourceFile=new File(veem.getAudioPath());
		// A path that is not a regular file also marks missingFile, so the final failure shows the
		// error alert.
		if(!sourceFile.isFile()){
			missingFile = true;
			audioUploaded(false);
			return;
		}

			AsyncUploadAudio asyncUploadAudio = new AsyncUploadAudio(mContext,
					this);
			asyncUploadAudio.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { UserInstance.getInstance().getmUserId(),
							veem.getFileID(), veem.getAudioPath() });
	}

	/**
	 * wrap method for scanning the photo and then uploading it to AWS
	 */
	public void uploadPhoto() {
		setWorking(true);

			if (veem.getImagePath() == null) {
				missingFile = true;
				photoUploaded(false);
				return;
			}

			File sourceFile = new File(veem.getImagePath());
			if (!sourceFile.isFile() || !sourceFile.exists()) {
				missingFile = true;
				photoUploaded(false);
				return;
			}

			// The photo is scanned as image/jpeg first; the S3 upload starts only in
			// onScanCompleted, using the content uri the scanner returns.
			MediaScannerConnection.scanFile(mContext,
					new String[] { veem.getImagePath() },
					new String[] { "image/jpeg" }, this);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		setWorking(true);
			try {
				// The true argument selects the private bucket and key pair with a private ACL;
				// the task reports through photoUploaded.
				S3PutObjectTask s3PutObjectTask = new S3PutObjectTask(mContext,	this, true);
				s3PutObjectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,uri);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				// The failure is posted to mHandler so that photoUploaded, and any retry it
				// schedules, run on the handler's thread rather than in the scanner callback.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						photoUploaded(false);
					}
				});
			}
	}

	public void insertUploadedPhotoWhenReady() {
		veem.setGotInsertRequest(true);
		// The condition groups as (all three uploaded) || counter < 4, so while fewer than 4
		// failures are counted the insert is attempted, and insertUploadedPhoto still requires
		// photo and audio. At 4 or more with a step missing, the counter is reset to 0 and
		// shareVeemNow restarts the missing steps.
		if (veem.isAudioUploaded() && veem.isPhotoUploaded()
				&& veem.isUploadToTemp() || veem.getUploadFailedsCounter() < 4) {
			insertUploadedPhoto();
		} else {
			veem.setUploadFailedsCounter(0);
			shareVeemNow();
		}
	}

	public void shareVeemNow(){
		/*
		 * retry to share photo
    	 */
		if (!getVeem().isPhotoUploaded())
			uploadPhoto();
		if (!getVeem().isAudioUploaded()) {
			uploadAudio();
		}
		if (!getVeem().isUploadToTemp()) {
			uploadToTemp();
		}
		// The steps above only start their tasks. This call sets the insert request, so whichever
		// callback completes the set triggers the insert through insertUploadedPhoto.
		insertUploadedPhotoWhenReady();
	}

	/**
	 * method start insert photo action, when we done upload all media files
	 */
	private void insertUploadedPhoto() {

			// The temp upload is not part of this check. Clearing gotInsertRequest before starting
			// the task keeps later callbacks from starting a second insert for the same request.
			if (veem.isAudioUploaded() && veem.isPhotoUploaded()
					&& veem.isGotInsertRequest()) {
				setWorking(true);
				veem.setGotInsertRequest(false);
				AsyncInsertPrivatePhoto asyncInsertPrivatePhoto = new AsyncInsertPrivatePhoto(
						mContext, veem.getPrivateMessage(), this);

				// Example: after two failures the task gets {fileID, "0", "2"}; with no failures
				// the count is left out.
				int failedCounter = veem.getUploadFailedsCounter();
				if (failedCounter > 0)
					asyncInsertPrivatePhoto.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
									veem.getFileID(), "0",
									String.valueOf(failedCounter) });
				else
					asyncInsertPrivatePhoto.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
									veem.getFileID(), "0" });
			}

	}

	@Override
	public void photoUploaded(boolean isUploaded) {
		veem.setPhotoUploaded(isUploaded);
		// Runs before the retry logic, so a success that completes the set starts the pending
		// insert right away.
		insertUploadedPhoto();
		if (!isUploaded) {
			// Example: with the counter at 3, another failure makes it 4, which is not below 4, so
			// no retry is posted and updateDataIfFailed ends the upload.
			int failedCounter = veem.getUploadFailedsCounter() + 1;
			veem.setUploadFailedsCounter(failedCounter);
			if (veem.getUploadFailedsCounter() < 4) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						uploadPhoto();
					}
				}, 500L);
			} else {
				updateDataIfFailed();
			}
		}
	}

	@Override
	public void uploadToTemp(boolean isDone) {
		veem.setUploadToTemp(isDone);
		insertUploadedPhoto();
		if (!isDone) {
			// Same rule as photoUploaded on the same counter: failures of different steps add up,
			// so the fourth failure of any step ends the upload instead of retrying.
			int failedCounter = veem.getUploadFailedsCounter() + 1;
			veem.setUploadFailedsCounter(failedCounter);
			if (veem.getUploadFailedsCounter() < 4) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						uploadToTemp();
					}
				}, 500L);
			} else {
				updateDataIfFailed();
			}
		}
	}

	@Override
	public void audioUploaded(boolean isUploaded) {
		veem.setAudioUploaded(isUploaded);
		insertUploadedPhoto();
		if (!isUploaded) {
			// Each retry calls uploadAudio again, which re-checks the path before starting a task.
			int failedCounter = veem.getUploadFailedsCounter() + 1;
			veem.setUploadFailedsCounter(failedCounter);
			if (veem.getUploadFailedsCounter() < 4) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						uploadAudio();
					}
				}, 500L);
			} else {
				updateDataIfFailed();
			}
		}
	}

	@Override
	public void insertUplodedPhoto(boolean isDone) {
		veem.setInsertPhotoDone(isDone);
		// The busy flag is cleared whatever the outcome, since the insert is the last step.
		setWorking(false);
		if (isDone) {
			try {
				// The message is given the SENT flag only when its database id is non-zero.
				if (veem != null && veem.getPrivateMessage().getDataBaseID() != 0) {
					int status = 0;
					status |= Status.SENT.flag;
					DB_UpdateMessagesStatus client = new DB_UpdateMessagesStatus(
							mContext, status);
					client.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							veem.getPrivateMessage());
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			/*
			 * if photo upload succeed we display success message at chat
			 * dialogFragment
			 */
			Intent msgIntent = new Intent();
			try {
				// The broadcast carries the message database id and a success flag for whichever
				// receiver registered this action.
				msgIntent.setAction("in.ellaria.im.INSERT_PRIVATE_PHOTO");
				msgIntent.putExtra("veemDB",
						veem.getPrivateMessage().getDataBaseID());
				msgIntent.putExtra("UploadSucceed", true);
				PendingIntent.getBroadcast(mContext, 0, msgIntent,	PendingIntent.FLAG_UPDATE_CURRENT).send();
			} catch (PendingIntent.CanceledException | NullPointerException e) {
				e.printStackTrace();
			}

			// The share dialog is offered only when the do-not-show setting is unset and the
			// message's target user id is 300.
			if (!Utils.readBooleanFromSettings(mContext,
					"dontShowFbShare", false)
					&& veem.getPrivateMessage() != null
					&& veem.getPrivateMessage().getTargetUserId() != null
					&& veem.getPrivateMessage().getTargetUserId()
							.longValue() == 300L) {
				try {
					shareOnFacebook();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}

			/*
			 * notify that we get upload veem and increase
			 * complete counter
			 */
			EllariaApplication.getInstance().privateVeemUploadSucceed();

			missingFile = false;

		} else {
			// An insert failure counts on the same counter. The retry re-arms gotInsertRequest
			// because insertUploadedPhoto cleared it when it started the failed task.
			int failedCounter = veem.getUploadFailedsCounter() + 1;
			veem.setUploadFailedsCounter(failedCounter);
			if (veem.getUploadFailedsCounter() < 4) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						veem.setGotInsertRequest(true);
						insertUploadedPhoto();
					}
				}, 500L);
			} else {
				updateDataIfFailed();
			}
		}
	}

	/**
	 * Ends an upload after the fourth counted failure: it clears the in-progress and busy flags
	 * and writes status 0, with no SENT flag, for a message with a non-zero database id.
	 */
	private void updateDataIfFailed() {
		getVeem().setInUploadProccess(false);
		setWorking(false);
		if (veem.getPrivateMessage() != null && veem.getPrivateMessage().getDataBaseID() != 0) {
			int status = 0;
			DB_UpdateMessagesStatus client = new DB_UpdateMessagesStatus(
					mContext, status);
			client.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, veem.getPrivateMessage());

		}
		if(missingFile)
		{
			showErrorAlert();
			missingFile = false;
		}
	}

	public void showErrorAlert() {
		// On API 23 and later the system-alert window type needs overlay permission, so without it
		// no alert is shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(mContext)) {
			try {
				AlertDialog alertDialog = new AlertDialog.Builder(mContext).setTitle("Veem upload failed")
						.setMessage("").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).create();

				alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alertDialog.show();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dialog share facebook
	 */
	public void shareOnFacebook() throws RuntimeException {

		final Dialog mDialog = new Dialog(mContext);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.share_on_facebook_dialog);
		mDialog.setCancelable(true);

		TextView yes = (TextView) mDialog.findViewById(R.id.fb_share_yes);
		TextView cancel = (TextView) mDialog.findViewById(R.id.fb_share_no);
		final CheckBox doNotShowAgain = (CheckBox) mDialog
				.findViewById(R.id.fb_share_dont_show_cb);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					// The share link carries the file id, type 2 and the caster's name and id as
					// query parameters; the image address uses the file id and user id.
					String uri = Uri
							.parse("http://cast.example/share/fb/?")
							.buildUpon()
							.appendQueryParameter("cast", veem.getFileID())
							.appendQueryParameter("type",
									"2")
							.appendQueryParameter("caster_name",	UserInstance.getInstance().getmUsername())
							.appendQueryParameter("caster_id", UserInstance.getInstance().getmUserId()).build().toString();

					ShareLinkContent content = new ShareLinkContent.Builder()
							.setContentUrl(Uri.parse(uri))
							.setContentTitle(mContext.getString(R.string.app_name))
							.setContentDescription("Casted by "	+ UserInstance.getInstance().getmUsername())
							.setImageUrl(Uri.parse("https://api.example/deploy/2.7/cmd/photo.php?n="
											+ veem.getFileID() + "&uid=" + UserInstance.getInstance().getmUserId()))
							.build();

					// ShareDialog is shown on the activity stored in the veem, while mContext only
					// backs this dialog and the settings.
					ShareDialog.show(veem.getmParentActivity(), content);

					// The do-not-show choice is saved from either button; it is the setting
					// checked before this dialog is offered again.
					if (doNotShowAgain.isChecked()) {
						Utils.saveBooleanToSettings(mContext,
								"dontShowFbShare", true);
					}

				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				mDialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (doNotShowAgain.isChecked()) {
					Utils.saveBooleanToSettings(mContext,
							"dontShowFbShare", true);
				}
				mDialog.dismiss();
			}
		});

		mDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mDialog.show();
	}



	public Veem getVeem() {
		return veem;
	}

	public void setVeem(Veem veem) {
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
	 * Only true re-arms the 7-second timer. False leaves any pending setNotBusy in place, and when
	 * it runs it only clears the already cleared flag.
	 */
	public void setWorking(boolean isWorking) {
		this.isWorking = isWorking;
		if (isWorking) {
			mHandler.removeCallbacks(setNotBusy);
			mHandler.postDelayed(setNotBusy, 7000);
		}
	}

}

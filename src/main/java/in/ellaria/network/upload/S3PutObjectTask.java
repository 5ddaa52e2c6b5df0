package in.ellaria.network.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;

import in.ellaria.model.HandShake;

import java.io.File;

/**
 * An AsyncTask that is responsible for uploading a photo to a new or
 * existing S3 bucket.
 * 
 */
public class S3PutObjectTask extends AsyncTask<Uri, Void, S3TaskResult> {

	// The S3 client used to get and create Amazon S3 items.
	private AmazonS3Client s3Client;

	private Context mContext;
	private UploadCallback uploadCallback;
	private boolean isPrivateVeem;
	private Uri selectedImage;

	private static final String TAG = "S3PutObjectTask";

	/**
	 * Private ellaria use the PM key pair; all others use the general key pair.
	 */
	public S3PutObjectTask(Context context, UploadCallback uploadCallback,
			boolean isPrivateVeem) throws IllegalArgumentException {
		mContext = context;
		this.uploadCallback = uploadCallback;
		this.isPrivateVeem = isPrivateVeem;
		if (isPrivateVeem)
			s3Client = new AmazonS3Client(new BasicAWSCredentials(
					HandShake.getInstance().getS3PMAccessKey(), HandShake
							.getInstance().getS3PMSecretKey()));

		else
			s3Client = new AmazonS3Client(new BasicAWSCredentials(HandShake
					.getInstance().getS3AccessKey(), HandShake.getInstance()
					.getS3SecretKey()));

	}

	/*
	 * Upload the selected image to S3.
	 */
	@Override
	protected S3TaskResult doInBackground(Uri... uris) {

		// Exactly one Uri is expected per run.
		if (uris == null || uris.length != 1) {
			return null;
		}

		// Put the image data into S3.
		S3TaskResult result = new S3TaskResult();

		try {

			selectedImage = uris[0];

			// get the path
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// Resolves the scanned content Uri to a file path through the MediaStore DATA column.
			Cursor cursor = mContext.getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String filePath;
			try {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			} finally {
				if (cursor != null)
					cursor.close();
			}

			PutObjectRequest por;
			if (isPrivateVeem) {
				// Create the bucket if it does not exist yet.
				if (!s3Client.doesBucketExist(HandShake.getInstance()
						.getPrivateBucketName())) {
					s3Client.createBucket(HandShake.getInstance()
							.getPrivateBucketName());
				}

				// The object key is the file name after the last '/'. For example, /sdcard/a/b.jpg
				// is stored as b.jpg.
				por = new PutObjectRequest(HandShake.getInstance()
						.getPrivateBucketName(), filePath.substring(filePath
						.lastIndexOf("/") + 1), new File(filePath));

				// Objects in the private bucket are private; the public bucket branch uses
				// PublicRead instead.
				por.setCannedAcl(CannedAccessControlList.Private);

				s3Client.putObject(por);

			} else {
				// Create the bucket if it does not exist yet.
				if (!s3Client.doesBucketExist(HandShake.getInstance()
						.getBucketName())) {
					s3Client.createBucket(HandShake.getInstance()
							.getBucketName());
				}

				por = new PutObjectRequest(HandShake.getInstance()
						.getBucketName(), filePath.substring(filePath
						.lastIndexOf("/") + 1), new File(filePath));

				por.setCannedAcl(CannedAccessControlList.PublicRead);

				s3Client.putObject(por);
			}
		} catch (Exception exception) {

			// Any exception, including one from the path query, becomes the error message; a
			// non-null message is reported as a failure.
			result.setErrorMessage(exception.getMessage() != null ? exception
					.getMessage() : exception.toString());
		}

		return result;
	}

	/*
	 * Once S3 has responded, report the result to the upload callback.
	 * This runs on the main thread.
	 */
	@Override
	protected void onPostExecute(S3TaskResult result) {
		// Runs on the main thread, so the callback's Handler posts and dialogs start from there.
		if (result.getErrorMessage() != null) {
			if (uploadCallback != null)
				uploadCallback.photoUploaded(false);
		} else {
			if (uploadCallback != null)
				uploadCallback.photoUploaded(true);
			Log.i(TAG, "photo uploaded to aws");
		}
	}
}

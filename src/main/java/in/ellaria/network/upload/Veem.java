/*
 * Holds one private veem upload: the file id, the local image and audio paths, the message it
 * belongs to and the activity used for sharing. It also carries the progress flags and one failure
 * counter. PrivateVeemUploadManager reads and writes these fields as each step reports back, so
 * this object holds the upload's whole state between callbacks.
 */
package in.ellaria.network.upload;

import android.app.Activity;

import in.ellaria.model.PrivateMessage;

import java.io.Serializable;
import java.util.Date;

/**
 * Contains all veem upload data.
 * 
 * 
 */
public class Veem implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Identifier sent to every upload and insert task and used in the share link.
	 */
	private String fileID;
	/**
	 * Local photo path; null or a path that is not a file counts as a missing file.
	 */
	private String imagePath;
	/**
	 * Local audio path; null or empty is reported as a failed audio upload.
	 */
	private String audioPath;
	private String parentPhotoId;
	private Date dateTaken;
	/**
	 * Counts failures of all steps together. At 4 the manager stops retrying, and
	 * insertUploadedPhotoWhenReady resets it to 0 before restarting the missing steps.
	 */
	private int uploadFailedsCounter = 0;
	private boolean isPhotoUploaded;
	private boolean isAudioUploaded;
	private boolean isInsertPhotoDone;
	/**
	 * Set when an insert is wanted and cleared when the insert task starts, so one request starts
	 * at most one insert.
	 */
	private boolean gotInsertRequest;
	/**
	 * Neither constructor sets it, so it starts false; the manager clears it when the upload fails
	 * for good.
	 */
	private boolean inUploadProccess;
	/**
	 * Result of the temp upload; it is not required before the insert runs.
	 */
	private boolean isUploadToTemp;
	private PrivateMessage privateMessage;
	/**
	 * Activity on which the share dialog is shown; neither constructor sets it.
	 */
	private Activity mParentActivity;

	/**
	 * Leaves every path and reference null and every flag false.
	 */
	public Veem() {
		uploadFailedsCounter = 0;
	}

	/**
	 * Starts a fresh upload with every progress flag false and the failure counter at 0.
	 */
	public Veem(String fileID, String imagePath, String audioPath,
			String parentPhotoId, Date dateTaken,
			PrivateMessage privateMessage) {
		this.fileID = fileID;
		this.imagePath = imagePath;
		this.audioPath = audioPath;
		this.parentPhotoId = parentPhotoId;
		this.dateTaken = dateTaken;
		this.privateMessage = privateMessage;
		this.uploadFailedsCounter = 0;
		isAudioUploaded = false;
		isPhotoUploaded = false;
		isInsertPhotoDone = false;
		gotInsertRequest = false;
		isUploadToTemp = false;
	}

	@Override
	public String toString() {
		return "Veem{" +
				"fileID='" + fileID + '\'' +
				", imagePath='" + imagePath + '\'' +
				", audioPath='" + audioPath + '\'' +
				", parentPhotoId='" + parentPhotoId + '\'' +
				", dateTaken=" + dateTaken +
				", uploadFailedsCounter=" + uploadFailedsCounter +
				", isPhotoUploaded=" + isPhotoUploaded +
				", isAudioUploaded=" + isAudioUploaded +
				", isInsertPhotoDone=" + isInsertPhotoDone +
				", gotInsertRequest=" + gotInsertRequest +
				", inUploadProccess=" + inUploadProccess +
				", isUploadToTemp=" + isUploadToTemp +
				", privateMessage=" + privateMessage +
				", mParentActivity=" + mParentActivity +
				'}';
	}

	public void setmParentActivity(Activity mParentActivity) {
		this.mParentActivity = mParentActivity;
	}

	public Activity getmParentActivity() {
		return mParentActivity;
	}

	public int getUploadFailedsCounter() {
		return uploadFailedsCounter;
	}

	public void setUploadFailedsCounter(int uploadFailedsCounter) {
		this.uploadFailedsCounter = uploadFailedsCounter;
	}

	public boolean isUploadToTemp() {
		return isUploadToTemp;
	}

	public void setUploadToTemp(boolean isUploadToTemp) {
		this.isUploadToTemp = isUploadToTemp;
	}

	public boolean isInUploadProccess() {
		return inUploadProccess;
	}

	public void setInUploadProccess(boolean inUploadProccess) {
		this.inUploadProccess = inUploadProccess;
	}

	public boolean isPhotoUploaded() {
		return isPhotoUploaded;
	}

	public void setPhotoUploaded(boolean isPhotoUploaded) {
		this.isPhotoUploaded = isPhotoUploaded;
	}

	public boolean isAudioUploaded() {
		return isAudioUploaded;
	}

	public void setAudioUploaded(boolean isAudioUploaded) {
		this.isAudioUploaded = isAudioUploaded;
	}

	public boolean isInsertPhotoDone() {
		return isInsertPhotoDone;
	}

	public void setInsertPhotoDone(boolean isInsertPhotoDone) {
		this.isInsertPhotoDone = isInsertPhotoDone;
	}

	public boolean isGotInsertRequest() {
		return gotInsertRequest;
	}

	public void setGotInsertRequest(boolean gotInsertRequest) {
		this.gotInsertRequest = gotInsertRequest;
	}

	public String getFileID() {
		return fileID;
	}

	public void setFileID(String fileID) {
		this.fileID = fileID;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public String getParentPhotoId() {
		return parentPhotoId;
	}

	public void setParentPhotoId(String parentPhotoId) {
		this.parentPhotoId = parentPhotoId;
	}

	public Date getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(Date dateTaken) {
		this.dateTaken = dateTaken;
	}

	public PrivateMessage getPrivateMessage() {
		return privateMessage;
	}

	public void setPrivateMessage(PrivateMessage privateMessage) {
		this.privateMessage = privateMessage;
	}

}

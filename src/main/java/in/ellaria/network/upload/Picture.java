/*
 * Serializable holder for one photo. It keeps the photo's local path, server file id, capture
 * date, linked private message and parent Activity, plus flags for its upload steps (temp upload,
 * in progress, uploaded, insert requested, insert done) and a failed-upload counter. It holds
 * state only: callers set every field through the setters, and nothing here enforces an order
 * between the flags.
 */
package in.ellaria.network.upload;

import android.app.Activity;

import in.ellaria.model.PrivateMessage;

import java.io.Serializable;
import java.util.Date;

public class Picture implements Serializable{
	
	/**
	 * Fixed serialization version id. Changing it makes instances serialized under the old id fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	private String fileID, imagePath;
	private Date dateTaken;
	private boolean isUploadToTemp;
	
	public int getUploadFailedsCounter() {
		return uploadFailedsCounter;
	}

	public void setUploadFailedsCounter(int uploadFailedsCounter) {
		this.uploadFailedsCounter = uploadFailedsCounter;
	}


	/**
	 * Starts at 0 and changes only through the setter; nothing in this class increments it.
	 */
	private int uploadFailedsCounter = 0;

	/**
	 * All four flags default to false until a caller sets them.
	 */
	private boolean inUploadProccess, 
	isPhotoUploaded,isInsertPhotoDone,gotInsertRequest;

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

	private PrivateMessage privateMessage;

	private Activity mParentActivity;


	public void setmParentActivity(Activity parentActivity) {
		mParentActivity = parentActivity;
	}

	public Activity getmParentActivity() {
		return mParentActivity;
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

package in.ellaria.network.upload;

/**
 * Generic interface for all callback what we need for different upload actions.
 * 
 * 
 */
public interface UploadCallback {

	/**
	 * Each method reports one step's outcome; false means the step failed and may be retried.
	 */
	public void photoUploaded(boolean isDone);

	public void uploadToTemp(boolean isDone);

	public void audioUploaded(boolean isDone);

	public void insertUplodedPhoto(boolean isDone);

}

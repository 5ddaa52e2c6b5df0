package in.ellaria.network.upload;

/**
 * Outcome of one S3PutObjectTask: the error message when the upload failed, null when it worked.
 */
public class S3TaskResult {

	private String errorMessage = null;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}

/*
 * Sends a GET to the upload-photo command with userId and name in the query string, and passes to
 * UploadCallback.uploadToTemp whether the reply body contained "ok". No file data is sent. params
 * are userId then name, and any request or read failure is reported as false.
 */
package in.ellaria.network.upload;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends an uploaded photo's name to the server's uploadPhoto command.</br>
 * Example:</br>
 * 	AsyncUploadToTemp async = new AsyncUploadToTemp(this, this);</br>
 * 	async.execute(userId,name);</br>
 * @see UploadCallback
 *
 */
public class AsyncUploadToTemp extends AsyncTask<String, Void, String> {

	private final String TAG = "uploadPhotoReqToTemp"; 
	private final String serverUrl = "https://app.photoshare.example/deploy/2.7/cmd/";
	private final String UPLOAD_PHOTO_CMD = "uploadPhoto.php";
	private OkHttpClient client;
	private UploadCallback uploadCallback;
		
	
	public AsyncUploadToTemp(Context ctx, UploadCallback callback){

		 uploadCallback = callback;
		 client = Utils.getDefaultClient();
	 }
		
    @Override
    protected String doInBackground(String... params) {
    	
		InputStream is = null;
		// Set to 1 only after the body has been read; the finally block checks it.
		int flag = 0;

		try {
        	URL url = new URL(serverUrl + UPLOAD_PHOTO_CMD + "?name=" + 
        			URLEncoder.encode(params[1], "UTF-8") + "&userId=" + params[0] + "&version=" + "1.0" + "&device=and");  



            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            Response response = client.newCall(request).execute();
            // A non-2xx status becomes an IOException, caught below, so the method returns null.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            String resultString =  response.body().string();

			Utils.Log("Profile", resultString);

			flag = 1;

			return resultString;

        } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (flag != 0) {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached only after one of the caught exceptions.
		return null;
    }

	@Override
	protected void onPostExecute(String result) {
    	
		// This is a substring match, so any body containing "ok" counts as success.
		if (result != null && result.contains("ok")) {	
			if (uploadCallback != null) {
				uploadCallback.uploadToTemp(true);
				Utils.Log(TAG, "calback true");
			}
		}
		else {
			if (uploadCallback != null) {
				uploadCallback.uploadToTemp(false);
				Utils.Log(TAG, "calback false");
			}
		}
	}

    
 
}

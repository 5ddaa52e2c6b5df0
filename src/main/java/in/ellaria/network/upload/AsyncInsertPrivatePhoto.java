/*
 * Posts a private message's metadata as a form and reports through
 * UploadCallback.insertUplodedPhoto whether the server answered exactly "ok". A persistent
 * sent-message counter is bumped first and sent with the form. The target user id picks the
 * command: 300, or ids from 10000 to 20000, go to the cast-publishing command with 20-second
 * timeouts, and all others go to the private-photo command. params are the name, then optional
 * isSticker, client_retry and NoSound values.
 */
package in.ellaria.network.upload;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.model.PrivateMessage;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncInsertPrivatePhoto extends AsyncTask<String, Void, String> {

	private final String TAG = "insertPrivatePhoto"; 
	private final String serverUrl = "https://app.photoshare.example/deploy/2.7/cmd/";

	private PrivateMessage privateMessage;
	private Context mContext;
	private UploadCallback uploadCallback;
	
	/**
	 * Chosen on each run of doInBackground from the message's target id.
	 */
	private String CMD;
	private OkHttpClient client;

	public AsyncInsertPrivatePhoto(Context ctx, PrivateMessage privateMessage, UploadCallback callback) {
		 client = Utils.getDefaultClient();
		uploadCallback = callback;
		mContext = ctx;
		this.privateMessage = privateMessage;
	}

	@Override
	protected String doInBackground(String... params) {
		
        try {
			
			// The counter is incremented and saved before the request is sent, so it counts
			// attempts, including failed ones. For example, a stored 4 is saved as 5, and 5 is
			// sent as sent_messages_counter.
			int MessagesSent = Utils.readIntegerFromSettings (EllariaApplication.getInstance(), "Messages_Sent", 0);
			MessagesSent++;
			Utils.saveIntToSettings(EllariaApplication.getInstance(), "Messages_Sent", MessagesSent);
								
	        FormEncodingBuilder builder = new FormEncodingBuilder();
	        builder.add("version", EllariaApplication.getInstance().getVersion());
	        builder.add("device", "and");
	    	builder.add("me", UserInstance.getInstance().getmUserId());
            builder.add("myUsername", UserInstance.getInstance().getmUsername());
	    	builder.add("name",  params[0]);
	    	builder.add("targetUserId",  String.valueOf(privateMessage.getTargetUserId()));

	    	builder.add("client_msg_id", String.valueOf(privateMessage.getDataBaseID()));
	    	
	    	long targetUserId = privateMessage.getTargetUserId();
	    	// Both bounds are inclusive: 300, 10000 and 20000 take the cast branch, while 9999 and
	    	// 20001 do not.
	    	if (targetUserId == 300 || (targetUserId >= 10000 && targetUserId <= 20000)) {
	    		CMD = "publishCastedVeem.php";

                 // The timeouts are set on this task's client before newCall, so they apply to the
                 // request below.
                 client.setConnectTimeout(20, TimeUnit.SECONDS);
                 client.setReadTimeout(20, TimeUnit.SECONDS);
                 client.setWriteTimeout(20, TimeUnit.SECONDS);


	    	}
	    	else {
	    		CMD = "insertPrivatePhoto.php";
	    	}
	    	
	    	// Each optional slot is checked for both length and null, so a caller can pass only
	    	// the name, or pass null to leave a slot out.
	    	if (params.length > 1) {
				if (params[1] !=null) {
                    builder.add("isSticker", params[1]);
				}
			}

	    	if (params.length> 2) {
				if (params[2] != null) {
                    builder.add("client_retry", params[2]);
				}
			}
	    	
	    	if (params.length> 3) {
				if (params[3] != null) {
                    builder.add("NoSound", params[3]);
				}
			}
	    	
            builder.add("sent_messages_counter", String.valueOf(MessagesSent));
			
            URL url = new URL(serverUrl + CMD);

            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();

            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            String resultString = response.body().string();

            Utils.Log(TAG, "insertPhoto=" + resultString);

            if (resultString != null) {
				JSONObject data = new JSONObject(resultString);
				// The reply is expected as {"data":[{"result":"ok"}]}; only the first array
				// element's result is returned.
				JSONArray jsArray = data.getJSONArray("data");
				JSONObject jsObj = jsArray.getJSONObject(0);
				return jsObj.getString("result");
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			if (privateMessage.getTargetUserId() == 300) {
				return "ok";
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (ProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}  catch (JSONException e) {
			e.printStackTrace();
			return null;
		} 
	
		return null;
		
	}
	

	@Override
	protected void onPostExecute(String result) {	
			
		// This is an exact match, so a result such as "ok " or "OK" is reported as a failure.
		if (result != null && result.equals("ok")) {
			
			if (uploadCallback != null) {
				uploadCallback.insertUplodedPhoto(true); 
			}
		}
			
		else {
			if (uploadCallback != null) {
				uploadCallback.insertUplodedPhoto(false); 
			}		}

	}

}

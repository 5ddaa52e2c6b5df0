/*
 * Posts the current user's profile fields as a form to the user-info command and, when the JSON
 * reply reports success, saves the current time in settings. doInBackground ignores its params and
 * reads every value from the UserInstance singleton. onPostExecute writes the timestamp under
 * "insertUserInfo" only when doInBackground returned true.
 */
package in.ellaria.network.asyncTaskRequests;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.EllariaApplication;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncUpdateUserInfo extends AsyncTask<String, Void, Boolean> {

	private final String serverUrl = "https://app.photoshare.example/deploy/2.7/cmd/";
	private final String CMD = "insertUserInfo.php";
	private OkHttpClient client;
	
	public AsyncUpdateUserInfo(){
		client = Utils.getDefaultClient();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			URL url = new URL(serverUrl + CMD); 
			FormEncodingBuilder builder = new FormEncodingBuilder();
	        builder.add("version", EllariaApplication.getInstance().getVersion());
	        builder.add("device", "and");
			// Null profile fields are left out of the form rather than sent as empty values.
			if (UserInstance.getInstance().getmUserId() != null) {
                builder.add("me", UserInstance.getInstance().getmUserId());
			}
			if (UserInstance.getInstance().getmBirthday() != null) {
                builder.add("birthday", UserInstance.getInstance().getmBirthday());
			}
			if (UserInstance.getInstance().getmGender() != null) {
                builder.add("gender", UserInstance.getInstance().getmGender());
			}
			String country = UserInstance.getInstance().getCountryCode();
			// A null or empty stored country falls back to Utils.getUserCountry(). If that also
			// gives null, no country_code is sent.
			if (country == null || country.equals("")) {
				country = Utils.getUserCountry();
			}
			if (country != null) {
                builder.add("country_code", country);
				Utils.Log("UpdateUserInfo", country);
			}
			
			String city = UserInstance.getInstance().getCity();
			// City is sent only when it is non-empty, so an empty string is never posted.
			if (city != null && !city.equals("")) {
                builder.add("city", city);
				Utils.Log("UpdateUserInfo", city);
			}

            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();

            Response response = client.newCall(request).execute();
            // Any non-2xx status becomes an IOException, which is caught below and ends in false.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            String resultString = response.body().string();

            Utils.Log("insertUserInfo", resultString);

            if (resultString != null) {
                // The expected reply shape is {"data":{"result":"success"}}. Any other result
                // value, an "error" key, or neither key falls through to false.
                JSONObject data = new JSONObject(resultString);
                JSONObject jsObj = data.getJSONObject("data");
                if (jsObj.has("result")) {
                    if (jsObj.getString("result").equals("success")) {
                        return true;
                    }
                }
                else if (jsObj.has("error")) {
                    return false;
                }
            }

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		
	
		// Every exception and every non-success reply ends here, so the Boolean is never null when
		// onPostExecute unboxes it.
		return false;
		
	}
	
	@Override
	protected void onPostExecute(Boolean result) {	
		super.onPostExecute(result);
		
		if (result) {
			// Stores milliseconds since the epoch at the moment the success callback runs.
			Utils.saveLongToSettings(EllariaApplication.getInstance().getApplicationContext(), 
					"insertUserInfo", new Date().getTime());
		}
		
	}	
}

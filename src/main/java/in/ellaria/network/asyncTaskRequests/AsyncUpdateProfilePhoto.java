/*
 * Uploads an image file as a multipart POST to either the profile-photo or the chat-photo server
 * command, then reports the outcome to the screen that started the upload. Each constructor stores
 * one screen reference and picks the command path. doInBackground takes userId, name and local
 * file path (in that order), builds the query string and sends the file. onPostExecute looks for
 * "ok" in the reply body and calls updateProfileDone on every non-null screen field. Each
 * constructor sets exactly one of those fields, so only one screen is notified per instance.
 */
package in.ellaria.network.asyncTaskRequests;

import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import in.ellaria.activitys.ChatRoomActivity;
import in.ellaria.activitys.ProfileActivity;
import in.ellaria.activitys.editProfile.EditProfileActivity;
import in.ellaria.activitys.editProfile.EditProfileActivity2;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncUpdateProfilePhoto extends AsyncTask<String, Void, String> {

    private final String TAG = "updatePhotoReq"; 
    private final String serverUrl = "https://app.photoshare.example/deploy/2.7/cmd/";
	 private final String UPDATE_ROFILE_PHOTO_CMD = "profile/updatePhoto.php";
	 private final String UPDATE_CHAT_PHOTO_CMD = "chats/updateChatPhoto.php";
	 /**
	  * Only the screen passed to the constructor is non-null; onPostExecute relies on these null
	  * checks to route the result to it.
	  */
	 private ProfileActivity profileActivity;
	 private ChatRoomActivity chatRoomActivity;
	 private EditProfileActivity editProfileActivity;
    private EditProfileActivity2 editProfileActivity2;
	 private OkHttpClient client;
     /**
      * Relative command path that is appended to serverUrl. The chat-room constructor sets the
      * chat command and every profile screen gets the profile command.
      */
     String url;

    
    public AsyncUpdateProfilePhoto (EditProfileActivity2 editProfileActivity){
		 editProfileActivity2 = editProfileActivity;
		 client = Utils.getDefaultClient();
		 url = "profile/updatePhoto.php";
	 }

	 public AsyncUpdateProfilePhoto (EditProfileActivity editProfileActivity){
		 this.editProfileActivity = editProfileActivity;
		 client = Utils.getDefaultClient();
		 url = UPDATE_ROFILE_PHOTO_CMD;
	 }
	 
	 
	 public AsyncUpdateProfilePhoto (ProfileActivity profileActivity){
		 this.profileActivity = profileActivity;
		 client = Utils.getDefaultClient();
		 url = UPDATE_ROFILE_PHOTO_CMD;
	 }
	 public AsyncUpdateProfilePhoto (ChatRoomActivity chatRoomActivity){
		 this.chatRoomActivity = chatRoomActivity;
		 client = Utils.getDefaultClient();
		 url = UPDATE_CHAT_PHOTO_CMD;
	 }

    @Override
    protected String doInBackground(String... params) {
        // Stays null unless a reply body is read, and null is reported as a failed update.
        String result = null; 
        Utils.Log(TAG, "userId=" + params[0] + " name=" + params[1] + " path=" + params[2]);   
        String fileName = params[2];
		String boundary = "*****";		

        File sourceFile = new File(fileName);
		
		// isFile() is false for a missing path and for a directory, so either returns null before
		// any request is made.
		if (!sourceFile.isFile()) {

			 Log.e("uploadFile", "Source File not exist :"+ params[2]);
			 return null;
		}

		try {	          
			String name = "";
	        	// The name is URL-encoded because it goes into the query string; userId is
	        	// appended exactly as passed.
	        	name = URLEncoder.encode(params[1], "utf-8");
	            // This local URL shadows the url field, so this.url is used to read the command
	            // path chosen by the constructor.
	            URL url = new URL(serverUrl + this.url + "?name=" + 
			    		name + "&userId=" + params[0] + "&version=" + "4.4.5.6" + "&device=and");

				Log.d(TAG, "File...::::"+sourceFile+" : "+sourceFile.exists());
                MediaType MEDIA_TYPE_PNG = MediaType.parse("image/*");
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("Connection", "Keep-Alive")
                        .addFormDataPart("ENCTYPE", "multipart/form-data")
                        .addFormDataPart("Content-Type", "multipart/form-data;boundary="+boundary)
                        .addFormDataPart("userfile", fileName,
                                RequestBody.create(MEDIA_TYPE_PNG, sourceFile))
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                // execute() blocks this background thread. The body is read whatever the HTTP
                // status; a non-success status is reported as a failed update, otherwise success
                // is decided by its text in onPostExecute.
                Response responseStr = client.newCall(request).execute();
				result = responseStr.body().string();
                
				Utils.Log(TAG, "response: " + result);
				if (!responseStr.isSuccessful()) {
					return null;
				}

		} catch (MalformedURLException | SocketTimeoutException e) {
            e.printStackTrace();
            return null;
        }  catch(Exception e) {
            e.printStackTrace();
            return null;
		}
		return result;	
	}
    
	@Override
	protected void onPostExecute(String result) {
                
		// This is a substring match: a body such as {"result":"ok"} counts as success, while a
		// null result goes to the else branch.
		if (result != null && result.contains("ok")) {
			Utils.Log(TAG, "result=" + result + " profile photo successfully updated at server");
			if (profileActivity != null) {
				profileActivity.updateProfileDone(true);
				
			}
			if (chatRoomActivity != null) {
				chatRoomActivity.updateProfileDone(true);
			}
			if (editProfileActivity != null) {
				editProfileActivity.updateProfileDone(true);
			}
            if (editProfileActivity2 != null) {
                editProfileActivity2.updateProfileDone(true);
            }

		} else {
			// The failure path is also taken when doInBackground returned null because the file
			// was missing or the request threw.
			if (profileActivity != null) {
				profileActivity.updateProfileDone(false);
			}
			if (chatRoomActivity != null) {
				chatRoomActivity.updateProfileDone(false);
			}
			if (editProfileActivity != null) {
				editProfileActivity.updateProfileDone(false);
			}
            if (editProfileActivity2 != null) {
                editProfileActivity2.updateProfileDone(false);
            }


			Utils.Log(TAG, "result=" + result + " profile photo failed to be updated at server");
		}
		
	}
}

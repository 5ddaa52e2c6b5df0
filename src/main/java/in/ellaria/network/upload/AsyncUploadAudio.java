/*
 * Uploads a local audio file as a multipart POST to the audio upload command and tells
 * UploadCallback.audioUploaded whether the upload worked. doInBackground takes userId, name and
 * file path, and sends no request when the path is not a regular file. It returns the Response's
 * toString text rather than the body. onPostExecute treats text containing "OK" as success and
 * anything else, including null, as failure.
 */
package in.ellaria.network.upload;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncUploadAudio extends AsyncTask<String, Void, String> {

    private final String TAG = "uploadAudioReq";

    private final String serverUrl = "https://app.photoshare.example/deploy/2.7/cmd/";

    private final String UPLOAD_AUDIO_CMD = "uploadAudio.php";

    private OkHttpClient client;

    /**
     * Public and may be null; onPostExecute checks it before each call.
     */
    public UploadCallback uploadCallback;

    /**
     * Overwritten from params[2] on every run.
     */
    private String fileName;

    public AsyncUploadAudio(Context context, UploadCallback callback){
        uploadCallback = callback;
        client = Utils.getDefaultClient();
    }


    @Override
    protected String doInBackground(String... params) {

        String result = null;
        Utils.Log(TAG, "userId=" + params[0] + " name=" + params[1] + " path=" + params[2]);
        fileName = params[2];
        String boundary = "*****";


        File sourceFile = new File(fileName);

        // A missing path or a directory returns null, which becomes audioUploaded(false).
        if (!sourceFile.isFile()) {

            Log.e("uploadFile", "Source File not exist :"+ params[2]);
            return null;
        }
        else
        {
            try {

                new FileInputStream(sourceFile).close();

                // Name is URL encoded; userId is appended to the query string exactly as passed.
                URL url = new URL(serverUrl + UPLOAD_AUDIO_CMD + "?name=" +
                        URLEncoder.encode(params[1], "UTF-8") + "&userId=" + params[0] + "&"+ "wav=1" + "&version=" + "1.0" + "&device=and");

                Log.d(TAG, "File...::::"+ sourceFile + " : " + sourceFile.exists());

                MediaType MEDIA_TYPE_AUDIO = MediaType.parse("audio/*");
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("Connection", "Keep-Alive")
                        .addFormDataPart("ENCTYPE", "multipart/form-data")
                        .addFormDataPart("Content-Type", "multipart/form-data;boundary="+boundary)
                        .addFormDataPart("userfile", fileName,
                                RequestBody.create(MEDIA_TYPE_AUDIO, sourceFile))
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                // execute() blocks this background thread until the server responds or a timeout
                // is thrown.
                Response response = client.newCall(request).execute();

                Utils.Log(TAG, "responseString " + response.toString());
                // A 2xx status counts as uploaded: onPostExecute looks for this "OK". Any other
                // status leaves null.
                result = response.isSuccessful() ? "OK" : null;
                response.body().close();

            } catch (MalformedURLException ex) {

                ex.printStackTrace();
                Log.e("Upload file to server", "error: " + ex.getMessage(), ex);
            } catch (SocketTimeoutException e) {
                Log.e(TAG,"server connection timeout");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }



    // Reads an InputStream and converts it to a String.
    public String readIt(InputStream stream, int len) throws IOException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);
    }


    @Override
    protected void onPostExecute(String result) {

        // The match is case-sensitive, so "ok" in lower case does not count.
        if (result != null && result.contains("OK")) {

            if (uploadCallback != null) {
                uploadCallback.audioUploaded(true);
                Utils.Log(TAG, "callback true");
            }
        }
        else {
            if (uploadCallback != null) {
                uploadCallback.audioUploaded(false);
                Utils.Log(TAG, "callback false");
            }
        }
    }

}

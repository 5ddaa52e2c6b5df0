/*
 * Downloads one audio file by name from the audio command and stores it as an .mp3 in the app's
 * audio storage directory. doInBackground builds the URL from SERVER_URL, audioCMD, the name and
 * the current user ID, then calls saveMp3ToDeviceOk, which fetches with OkHttp. saveMp3ToDevice
 * fetches through URLConnection instead and skips files that already exist. Both delete a file
 * that comes out shorter than the reported length, or whose download throws.
 */
package in.ellaria.network.asyncTaskRequests;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.network.RequestsConstants;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncDownloadAudio extends AsyncTask<String, String, String> {
    private final String serverUrl = RequestsConstants.SERVER_URL;
    private final String audioCMD = RequestsConstants.audioCMD;
    private Context mContext;
    private String veemName;
    private OkHttpClient client;

    public AsyncDownloadAudio(Context context, String name){
        mContext = context;
        veemName = name;
        client = Utils.getDefaultClient();
    }

    @Override
    protected String doInBackground(String... strings) {
        // A null name downloads nothing. The task returns null in every case, so callers get no
        // success signal.
        if (veemName != null) {
            // For example, name abc and user 7 give SERVER_URL followed by audio.php?f=abc&uid=7.
            saveMp3ToDeviceOk(serverUrl + audioCMD + veemName + "&uid=" + UserInstance.getInstance().getmUserId(), veemName );
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {

    }
    public void saveMp3ToDevice(String url, String fileName){

        File audioStorageDir = null;
        File out = null;
        InputStream input = null;
        OutputStream output = null;
        audioStorageDir = Utils.getAudioStorgeDir(mContext);
        // The result of mkdirs is not checked; a failure shows up later as an exception when the
        // output file is opened.
        if (!audioStorageDir.exists()) {

            audioStorageDir.mkdirs();
        }
        try {
             out = new File(new String(audioStorageDir + File.separator + fileName + ".mp3"));
                // In this variant an existing file is never downloaded again.
                if (!out.exists()){

                    URL iurl = new URL(url);

                    //connect

                    URLConnection conexion = iurl.openConnection();
                    // This connection is used only to read Content-Length; the bytes come from a
                    // second request opened by openStream.
                    conexion.connect();
                    //Get File Length
                    int lenghtOfFile = conexion.getContentLength();

                    input = new BufferedInputStream(iurl.openStream());
                    output = new FileOutputStream(out);

                    byte data[] = new byte[1024];

                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);

                    }
                    // a short download is discarded
                    if (out.length()<lenghtOfFile)
                    {
                        // When the server sends no length, getContentLength returns -1, so this
                        // check never deletes.
                        out.delete();
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
            }catch (Exception e){

                Utils.closeQuietly(output);
                Utils.closeQuietly(input);
                if (out != null)
                    out.delete();
            }

    }
    public void saveMp3ToDeviceOk(String url, String fileName){

        File audioStorageDir = null;
        File out = null;
        boolean download_file = false;
        BufferedInputStream input = null;
        OutputStream output = null;

        audioStorageDir = Utils.getAudioStorgeDir(mContext);
        if (!audioStorageDir.exists()) {
            audioStorageDir.mkdirs();
        }
        try {
            URL iurl = new URL(url);
            Request request = new Request.Builder().url(iurl).build();
            Response response = client.newCall(request).execute();
            // On a non-success status the body is closed and no file is created.
            if (!response.isSuccessful()) {
                response.body().close();
                return;
            }
            InputStream is = response.body().byteStream();
            input = new BufferedInputStream(is);
            // Unlike saveMp3ToDevice, an existing file with the same name is overwritten.
            out = new File(audioStorageDir, fileName + ".mp3");
            // Set once the target File exists, so the catch block deletes only when there is a
            // file to remove.
            download_file = true;
            output = new FileOutputStream(out);
            // contentLength is -1 when the length is unknown; then the size check below never
            // deletes the file.
            long lenghtOfFile = response.body().contentLength();
            byte data[] = new byte[1024];

            long total = 0;

            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }
            if (download_file && out.length() < lenghtOfFile) {
                out.delete();
            }
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {

            Utils.closeQuietly(output);
            Utils.closeQuietly(input);
            if (download_file) {
                out.delete();
            }
        }
    }

}

/*
 * Downloads one sticker image by name and saves it as name_small.png in a stickers folder under
 * the app's external cache directory. It then reports the outcome to a StickersDownloadManager.
 * doInBackground creates the folder first and calls saveJpegToDeviceOk; onPostExecute passes the
 * name to the manager's success or failure callback, and onCancelled reports failure. A save
 * counts as successful only when the written file is at least as long as the reported content
 * length; otherwise the file is deleted and false is returned.
 */
package in.ellaria.network.asyncTaskRequests;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import in.ellaria.R;
import in.ellaria.network.RequestsConstants;
import in.ellaria.stickers.StickersDownloadManager;
import in.ellaria.utils.AsyncTask;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncDownloadPictures extends AsyncTask<String, String, Boolean> {
    private final String serverUrl = RequestsConstants.SERVER_URL;
    private final String photoCMD = RequestsConstants.photoCMD;
    private Context mContext;
    private String veemName;
    private File imageStorageDir;
    private StickersDownloadManager downloadStickerManager;
    private OkHttpClient client;

    public AsyncDownloadPictures(StickersDownloadManager downloadStickerManager, Context context, String name){
        mContext = context;
        veemName = name;
        this.downloadStickerManager = downloadStickerManager;
        client = Utils.getDefaultClient();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Must run before saving, because imageStorageDir is null until this sets it and both save
        // methods read its path.
        createStorageDirs();
        if (veemName != null) {
            // The fixed png, res and q values are sent with every sticker request. A null name
            // returns false, which is reported as a failure.
            return saveJpegToDeviceOk(serverUrl + photoCMD + veemName + "&uid=" + UserInstance.getInstance().getmUserId() + "&png=1&res=140&q=90", veemName );
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean s) {
        // When no manager was given, the outcome is dropped.
        if (downloadStickerManager != null){
            if (s)
                downloadStickerManager.imageDownloaded( veemName );
            else
                downloadStickerManager.imageDownloadeFailed( veemName );
        }


    }

    public boolean  saveJpegToDeviceOk(String url, String fileName){
        boolean result = false;
        File out = null;
        InputStream input = null;
        OutputStream output = null;
        try{
            out = new File(imageStorageDir.getPath() + File.separator + fileName + "_small.png");
            URL iurl = new URL(url);
            Request request = new Request.Builder().url(iurl).build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.body().close();
                return false;
            }

            // Returns -1 when the length is unknown, so any file passes the size check.
            long lenghtOfFile = response.body().contentLength();
            InputStream is = response.body().byteStream();
            input = new BufferedInputStream(is);
            output = new FileOutputStream(out);


            byte data[] = new byte[1024];

            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            // For example, a reported length of 2048 bytes with 1500 written deletes the file and
            // leaves result false.
            if (out.length() < lenghtOfFile) {
                out.delete();
            } else {
                result = true;
            }
            output.flush();
            output.close();
            input.close();
        }catch (Exception e){

        }finally {
            Utils.closeQuietly(output);
            Utils.closeQuietly(input);
            // A non-null output means this call created the file, so only files opened here are
            // deleted on failure.
            if (!result && output != null) {
                out.delete();
            }
        }



        return result;

    }

    /**
     * Same contract as saveJpegToDeviceOk, but fetches through URLConnection and opens the URL
     * twice: once to read Content-Length and once for the bytes.
     */
    public boolean  saveJpegToDevice(String url, String fileName){
        boolean result = false;
        File out = null;
        InputStream input = null;
        OutputStream output = null;
        try{
            out = new File(imageStorageDir.getPath() + File.separator + fileName + "_small.png");
            URL iurl = new URL(url);
            URLConnection conexion = iurl.openConnection();
            conexion.connect();

            int lenghtOfFile = conexion.getContentLength();
            input = new BufferedInputStream(iurl.openStream());
            output = new FileOutputStream(out);


            byte data[] = new byte[1024];

            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            if (out.length() < lenghtOfFile) {
                out.delete();
            } else {
                result = true;
            }
            output.flush();
            output.close();
            input.close();
        }catch (Exception e){

        }finally {
            Utils.closeQuietly(output);
            Utils.closeQuietly(input);
            if (!result && output != null) {
                out.delete();
            }
        }



        return result;

    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

    }


    @Override
    protected void onCancelled(Boolean unused) {
        super.onCancelled(unused);
        // Cancellation is reported to the manager as a failed download for this name.
        downloadStickerManager.imageDownloadeFailed(veemName);
    }

    public void createStorageDirs(){

        // The folder is app name/stickers under the external cache directory. If mkdirs fails, the
        // failure is ignored here and surfaces as an exception, so the save returns false.
        imageStorageDir =  new File(mContext.getExternalCacheDir(), mContext.getString( R.string.app_name ) + File.separator + "stickers");
        if (!imageStorageDir.exists()) {
            if (!imageStorageDir.mkdirs()) {
            }
        }
    }
}

/*
 * Stores and reads strings in the Volley request queue's cache, keyed by request URL. The queue
 * comes from the app-wide VolleySingelton.
 */
package in.ellaria.network;

import com.android.volley.Cache;

import in.ellaria.EllariaApplication;
import in.ellaria.utils.Utils;

import java.io.UnsupportedEncodingException;

public class VolleyCacheManager {
    public static void putToCache(String saveString, String requestUrl){

        // Only data is set on the entry; getFromCache reads data directly and does not look at the
        // expiry fields.
        Cache.Entry entry = new Cache.Entry();
        entry.data = saveString.getBytes();
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).getRequestQueue().getCache().put(requestUrl,entry);
        Utils.Log(requestUrl,"saved to cache");

    }

    public static String getFromCache(String requestUrl){

        String decodedString = null;
        Cache.Entry entry = VolleySingelton.getInstance(EllariaApplication.getAppContext()).getRequestQueue().getCache().get(requestUrl);
        if (entry != null){
            try {
                decodedString = new String(entry.data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Null when the cache has no entry for this URL, or when decoding fails.
        return decodedString;
    }
    public static void clearCache(){
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).getRequestQueue().getCache().clear();
    }
}

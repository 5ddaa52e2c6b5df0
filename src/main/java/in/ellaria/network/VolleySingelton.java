package in.ellaria.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the app, built on the application context with Volley's disk cache
 * (VolleyCacheManager keeps its own entries there too). Requests are queued under a tag, so that
 * cancelPendingRequests can drop every request still pending under it.
 */
public class VolleySingelton {

    private static VolleySingelton mInstance;

    private RequestQueue mRequestQueue;

    private Context mContext;

    private VolleySingelton(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized VolleySingelton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingelton(context);
        }
        return mInstance;
    }

    /**
     * Made and started on first use.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing before the first request has made the queue.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}

/*
 * Posts game start and end events to the server through the shared Volley queue. Each request
 * sends the app version, the device marker "and", the current user id, and the country and locale
 * from HandShake alongside its own fields. Each also attaches the retry policy built in the
 * constructor. The start listener checks the JSON envelope for an ok result with a session_id. The
 * end listener only logs the reply, and network failures of either request are only logged, so no
 * result reaches the caller through an error path.
 */
package in.ellaria.network.volleyRequests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.privateMessage.PrivateMessageActivity;
import in.ellaria.model.HandShake;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRequests{

    private Context mContext;
    private RetryPolicy mPolicy;
    private String TAG = "Game";

    private PrivateMessageActivity activity;
    private boolean start;

    /**
     * Uses the application context rather than the activity for the request queue, and builds a
     * retry policy with a 15000 ms timeout once, shared by both requests.
     */
    public GameRequests(PrivateMessageActivity privateMessageActivity, boolean start) {
        this.activity = privateMessageActivity;
        mContext = EllariaApplication.getInstance().getApplicationContext();
        this.start = start;
        int mTimeout = 15000;
        mPolicy = RequestsConstants.getDefaultRetryPolicy(mTimeout);

    }

    /**
     * All four arguments go into the body unchanged, alongside the common fields that getParams
     * adds at send time.
     */
    public void startGameRequest(final String userB, final String isManager, final String gameId, final String gameName){
        //Tag for request
        String tag_string_req = "startGameRequest";

        StringRequest startGameReq = new StringRequest(Request.Method.POST, "https://api.example/deploy/2.7/cmd/games/startGame.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "start "+response);
                if(response!=null)
                {
                    try
                    {
                        JSONObject json=new JSONObject(response);
                        // The conditions short-circuit left to right, so getBoolean and
                        // getJSONObject run only on keys that exist, and isNull rejects a data
                        // value of JSON null. A failed check ends handling quietly, without an
                        // exception.
                        if (json.has("success") && json.getBoolean("success") && json.has("data") && !json.isNull("data"))
                        {
                            json=json.getJSONObject("data");
                            // result must be exactly "ok", and session_id must be present and not
                            // JSON null, before the session id is read.
                            if(json.has("result") && json.getString("result").equals("ok") && json.has("session_id") && !json.isNull("session_id"))
                            {
                                json.getString("session_id");
                                PrivateMessageActivity activity = GameRequests.this.activity;
                            }
                        }
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG,error.toString());

            }
        })
        {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();

                //add all parameters need to check the user to server
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("country", HandShake.getInstance().getCountryIso());
                params.put("locale", HandShake.getInstance().getDeviceIso());
                params.put("userB", userB);
                params.put("isManager", isManager);
                params.put("gameId", gameId);
                params.put("gameName", gameName);

                return params;
            }

        };
        // Set a retry policy in case of SocketTimeout & ConnectionTimeout Exceptions.
        startGameReq.setRetryPolicy(getPolicy());
        //Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(startGameReq, tag_string_req);
    }

    /**
     * Sends userB and session_id with the common fields; the reply is only logged, so the caller
     * gets no result either way.
     */
    public void endGameRequest(final String userB, final String session_id){
        //Tag for request
        String tag_string_req = "endGameRequest";
        StringRequest endGameReq = new StringRequest(Request.Method.POST, "https://api.example/deploy/2.7/cmd/games/endGame.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "end "+response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG,error.toString());

            }
        })
        {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();

                //add all parameters need to check the user to server
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("country", HandShake.getInstance().getCountryIso());
                params.put("locale", HandShake.getInstance().getDeviceIso());
                params.put("userB", userB);
                params.put("session_id", session_id);
                return params;
            }

        };
        // Set a retry policy in case of SocketTimeout & ConnectionTimeout Exceptions.
        endGameReq.setRetryPolicy(getPolicy());
        //Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(endGameReq, tag_string_req);
    }

    /**
     * There are no setters, so the context and policy stay as the constructor set them for every
     * request.
     */
    public Context getContext() {
        return mContext;
    }

    public RetryPolicy getPolicy() {
        return mPolicy;
    }
}

/*
 * Uploads a set of user settings to the server and requests them back, both as form POSTs to the
 * same endpoint on the shared Volley queue. Both calls send version, device and user id; the
 * backup adds the settings values and the restore sends nothing else. Replies and errors are only
 * logged, so callers receive no result and the restored data is not applied here.
 */
package in.ellaria.network.volleyRequests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.ellaria.EllariaApplication;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class SettingsBackupRequests {
    private String TAG = "SettingsBackupRequest";

    private Context mContext;
    private RetryPolicy mPolicy;
    /**
     * Passed to getDefaultRetryPolicy each time getPolicy runs.
     */
    private int mTimeout = 15000;

    public SettingsBackupRequests(Context context) {
        this.mContext = context;
        this.mPolicy = RequestsConstants.getDefaultRetryPolicy(mTimeout);
    }

    /**
     * Every value is a caller-formatted string that is sent unchanged.
     */
    public void backupRequest(final String openSmsCategoryCounter,
                              final String isOpenSmsCategory,
                              final String isOpenSmsSuggest,
                              final String isOpenSmsAnonymous,
                              final String isSendContacts,
                              final String showTutorial,
                              final String verifyDialogNeverShow,
                              final String verifyDialogCounter,
                              final String settingsNotification,
                              final String settingsQuickResponse,
                              final String settingsMessagesAlert) {
        String tag_string_req = "backupRequest";
        // Backup and restore post to the same endpoint and differ only in the parameters they
        // send.
        final String url = "https://app.api.example/deploy/2.7/cmd/";

        StringRequest backupReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "backup response " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "backup error " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                // Form keys do not always match argument names: this one has a capital O,
                // isOpenSmsAnonymous is sent as isOpenSmsActivity and isSendContacts as
                // sentContacts, so renaming a parameter must keep the key.
                params.put("OpenSmsCategoryCounter", openSmsCategoryCounter);
                params.put("isOpenSmsCategory", isOpenSmsCategory);
                params.put("isOpenSmsSuggest", isOpenSmsSuggest);
                params.put("isOpenSmsActivity", isOpenSmsAnonymous);
                params.put("sentContacts", isSendContacts);
                params.put("showTutorial", showTutorial);
                params.put("verify_dialog_never_show_again", verifyDialogNeverShow);
                params.put("verify_dialog_show_counter", verifyDialogCounter);
                params.put("notifications", settingsNotification);
                params.put("quickResponse", settingsQuickResponse);
                params.put("messagesAlert", settingsMessagesAlert);
                return params;
            }
        };

        backupReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(backupReq, tag_string_req);
    }

    public void restoreRequest() {
        String tag_string_req = "restoreRequest";
        final String url = "https://app.api.example/deploy/2.7/cmd/";

        // Only the identity fields are sent, and the response body is logged but neither parsed
        // nor stored.
        StringRequest restoreReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Utils.Log(TAG, "restore response " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "restore error " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                return params;
            }
        };

        restoreReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(restoreReq, tag_string_req);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Builds a new policy object on each call from mTimeout, so backup and restore do not share
     * one instance.
     */
    public RetryPolicy getPolicy() {
        return RequestsConstants.getDefaultRetryPolicy(mTimeout);
    }
}

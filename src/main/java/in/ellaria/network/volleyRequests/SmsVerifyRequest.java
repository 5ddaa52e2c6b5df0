/*
 * Runs the phone-number verification exchange with the server through Volley and reports outcomes
 * to whichever SmsVerifyActivity or VerifySmsFrafment is attached. validateNumberRequest checks a
 * number and stores it in settings. validateCodeRequest later reads that stored number when a code
 * is accepted, counts rejected codes in settings, and calls deleteCodeRequest once the count
 * reaches four. smsVerify separately registers a number and records the outcome as settings flags.
 * All four requests post version, the device marker and the user id, and use the retry policy held
 * in mPolicy.
 */
package in.ellaria.network.volleyRequests;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.ellaria.EllariaApplication;
import in.ellaria.activitys.intro.fragments.VerifySmsFrafment;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.sms.verify.SmsVerifyActivity;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This request helper class use for requests in Verify SMS process
 */
public class SmsVerifyRequest {

    private SmsVerifyActivity mActivity;
    private Context mContext;
    private String TAG = "SmsVerify";
    private RetryPolicy mPolicy;

    /**
     * Set only by the fragment constructor. Each response handler checks both this and mActivity
     * and notifies every one that is non-null.
     */
    private VerifySmsFrafment verifySmsFrafment;

    /**
     * Leaves mActivity null, so only the fragment receives callbacks unless setActivity is called
     * later.
     */
    public SmsVerifyRequest(Context mContext, VerifySmsFrafment verifySmsFrafment) {
        setContext(mContext);
        this.verifySmsFrafment = verifySmsFrafment;
        setPolicy(RequestsConstants.getDefaultRetryPolicy(15000));
    }

    /**
     * Leaves the fragment null, so only the activity receives callbacks.
     */
    public SmsVerifyRequest(Context mContext, SmsVerifyActivity mAboutTextActivity) {
        setContext(mContext);
        this.setActivity(mAboutTextActivity);
        setPolicy(RequestsConstants.getDefaultRetryPolicy(15000));
    }

    /**
     * Registers the phone number with the server. On "ok" both verification flags become true. On
     * "failed" or any network error the server flag is cleared, then the number, country code and
     * ISO are stored. The request is not sent again.
     */
    public void smsVerify(@NonNull final String countryCode, @NonNull final String phoneNumber, final String countryIso) {
        String tag_string_req = "smsVerify";
        StringRequest smsVerifyReq = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/phone_numbers/setUserPhoneNumber.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.Log("SmsVerify", "verify " + response);
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A reply whose success is false, or with no data, changes no
                                // settings. Neither does a result other than "ok" or "failed".
                                if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data")) {
                                    jsonObject = jsonObject.getJSONObject("data");
                                    if (jsonObject.has("result") && jsonObject.getString("result").equals("ok")) {
                                        // Settings are written through the application context
                                        // rather than mContext, so these writes do not depend on
                                        // the context passed to the constructor.
                                        Utils.saveBooleanToSettings(EllariaApplication.getAppContext(), "verify_number_in_server", true);
                                        Utils.saveBooleanToSettings(EllariaApplication.getAppContext(), "verify_number", true);
                                    } else if (jsonObject.has("result") && jsonObject.getString("result").equals("failed")) {
                                        // The values are written; the request is not sent
                                        // again.
                                        Utils.saveBooleanToSettings(EllariaApplication.getAppContext(), "verify_number_in_server", false);
                                        Utils.saveStringToSettings(EllariaApplication.getAppContext(), "verify_sms_number", phoneNumber);
                                        Utils.saveStringToSettings(EllariaApplication.getAppContext(), "verify_sms_country_code", countryCode);
                                        Utils.saveStringToSettings(EllariaApplication.getAppContext(), "verify_sms_country_iso", countryIso);
                                        Utils.Log("SmsVerifySetError", countryCode + " " + phoneNumber + " " + countryIso + " try again in response");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log("SmsVerifySetError", error.getMessage());
                Utils.Log("SmsVerifySetError", error.toString());
                Utils.saveBooleanToSettings(EllariaApplication.getAppContext(), "verify_number_in_server", false);
                Utils.saveStringToSettings(EllariaApplication.getAppContext(), "verify_sms_number", phoneNumber);
                Utils.saveStringToSettings(EllariaApplication.getAppContext(), "verify_sms_country_code", countryCode);
                Utils.saveStringToSettings(EllariaApplication.getAppContext(), "verify_sms_country_iso", countryIso);
                Utils.Log("SmsVerifySetError", countryCode + " " + phoneNumber + " " + countryIso + " try again in error");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                // The naming is crossed: countryCode (the dialling code) is sent as
                // countryCodeNumber, and countryIso is sent as countryCode. validateNumberRequest
                // uses the same mapping.
                params.put("countryCodeNumber", countryCode);
                params.put("phoneNumber", phoneNumber);
                params.put("countryCode", countryIso);
                return params;
            }
        };
        smsVerifyReq.setRetryPolicy(getPolicy());
        // Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(smsVerifyReq, tag_string_req);
    }

    /**
     * Asks the server to accept the number. "ok" advances whichever screen is attached and stores
     * the number for validateCodeRequest to read. A "failed" result reports INVALID_NUMBER only
     * when error is exactly "invalid number". Other failures report an empty string.
     */
    public void validateNumberRequest(final String countryCode, final String phoneNumber, final String countryIso) {
        String tag_string_req = "validateNumber";
        Utils.Log(TAG, "number " + countryCode + " " + phoneNumber + " " + countryIso);
        StringRequest validateNumberReq = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/phone_numbers/validate_number.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "number " + response);
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // As in smsVerify, a reply with success false or without data
                                // produces no callback, so the screen receives neither progress
                                // nor an error.
                                if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data")) {
                                    jsonObject = jsonObject.getJSONObject("data");
                                    if (jsonObject.has("result") && jsonObject.getString("result").equals("ok")) {
                                        if (getActivity() != null) {
                                            getActivity().onProgress();
                                        }
                                        if (verifySmsFrafment != null) {
                                            verifySmsFrafment.onProgress();
                                        }
                                        // The stored number is the one validateCodeRequest reads
                                        // back and passes to onVerified. It is written only on
                                        // "ok", so a rejected number leaves the previous value in
                                        // place.
                                        Utils.saveStringToSettings(EllariaApplication.getAppContext(), "verify_sms_number", phoneNumber);
                                    } else if (jsonObject.has("result") && jsonObject.getString("result").equals("failed")) {
                                        // get("error") returns the raw JSON value, and only a
                                        // string exactly equal to "invalid number" matches. A
                                        // missing, null or different error falls to the
                                        // empty-string branch.
                                        if (jsonObject.has("error") && !jsonObject.isNull("error") && jsonObject.get("error").equals("invalid number")) {
                                            if (getActivity() != null) {
                                                getActivity().onError("INVALID_NUMBER");
                                            }
                                            if (verifySmsFrafment != null) {
                                                verifySmsFrafment.onError("INVALID_NUMBER");
                                            }
                                        } else {
                                            if (getActivity() != null) {
                                                getActivity().onError("");
                                            }
                                            if (verifySmsFrafment != null) {
                                                verifySmsFrafment.onError("");
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, error.toString());
                // Any network error is reported to the caller with an empty string.
                if (getActivity() != null) {
                    getActivity().onError("");
                }
                if (verifySmsFrafment != null) {
                    verifySmsFrafment.onError("");
                }
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("phoneNumber", phoneNumber);
                params.put("countryCodeNumber", countryCode);
                params.put("countryCode", countryIso);
                return params;
            }
        };
        validateNumberReq.setRetryPolicy(getPolicy());
        // Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(validateNumberReq, tag_string_req);
    }

    /**
     * Submits the code the user entered. "ok" reports the stored number as verified. "failed" maps
     * the server's reason to an error string and updates the invalid-code counter in settings.
     */
    public void validateCodeRequest(final String code) {
        String tag_string_req = "validateCode";
        StringRequest validateCodeReq = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/phone_numbers/validate_code.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "code " + response);
                        // The try also covers the null check here, unlike the other handlers; the
                        // behaviour on a null reply is the same, nothing happens.
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data")) {
                                    jsonObject = jsonObject.getJSONObject("data");
                                    if (jsonObject.has("result") && jsonObject.getString("result").equals("ok")) {
                                        if (getActivity() != null) {
                                            // If validateNumberRequest never stored a number,
                                            // onVerified receives "-1".
                                            String num = Utils.readStringFromSettings(getContext(), "verify_sms_number", "-1");
                                            getActivity().onVerified(num);
                                            // Only the activity has its progress dialog hidden;
                                            // the fragment gets onVerified alone.
                                            getActivity().hideProgressDialog();
                                        }
                                        if (verifySmsFrafment != null) {
                                            String num = Utils.readStringFromSettings(getContext(), "verify_sms_number", "-1");
                                            verifySmsFrafment.onVerified(num);
                                        }
                                    } else if (jsonObject.has("result") && jsonObject.getString("result").equals("failed")) {
                                        String error = "";
                                        // Counts consecutive "not valid" replies across requests.
                                        // Starting from 0, four such replies give INVALID_CODE and
                                        // move the counter to 1, 2, 3 and 4. The fifth "failed"
                                        // reply, whatever its reason, takes the branch below.
                                        int invalidCounter = Utils.readIntegerFromSettings(getContext(), "verify_sms_invalid_code_counter", 0);
                                        Utils.Log(TAG, "conter: " + invalidCounter);
                                        // The limit is tested before the reason, and nothing here
                                        // resets the counter. While it stays at 4, every later
                                        // failure deletes the code again and reports
                                        // INVALID_CODE_TOO_MANY_TIMES.
                                        if (invalidCounter == 4) {
                                            deleteCodeRequest();
                                            error = "INVALID_CODE_TOO_MANY_TIMES";
                                        } else if (jsonObject.has("reason") && jsonObject.getString("reason").equals("not valid")) {
                                            error = "INVALID_CODE";
                                            // The counter changes only when the reason is "not
                                            // valid".
                                            Utils.saveIntToSettings(getContext(), "verify_sms_invalid_code_counter", invalidCounter + 1);
                                        } else if (jsonObject.has("reason") && jsonObject.getString("reason").equals("expired")) {
                                            error = "EXPIRED";
                                            // An expired code resets the count, so later invalid
                                            // attempts start again from zero.
                                            Utils.saveIntToSettings(getContext(), "verify_sms_invalid_code_counter", 0);
                                        }
                                        // A failure with any other reason, or with no reason,
                                        // leaves the counter unchanged and reports an empty
                                        // string.
                                        if (getActivity() != null) {
                                            getActivity().onError(error);
                                        }
                                        if (verifySmsFrafment != null) {
                                            verifySmsFrafment.onError(error);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, error.toString());
                // Network errors are reported to the caller with an empty string.
                if (getActivity() != null) {
                    getActivity().onError("");
                }
                if (verifySmsFrafment != null) {
                    verifySmsFrafment.onError("");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("code", code);
                return params;
            }
        };
        validateCodeReq.setRetryPolicy(getPolicy());
        // Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(validateCodeReq, tag_string_req);
    }

    /**
     * Asks the server to discard the pending code for the current user. The reply is only logged,
     * and a network error is only logged as well.
     */
    public void deleteCodeRequest() {
        // Called from validateCodeRequest when the invalid-code limit is reached. Both the reply
        // and any error are only logged, and no screen is notified of the outcome.
        String tag_string_req = "deleteCode";
        StringRequest deleteCodeReq = new StringRequest(Request.Method.POST, "https://app.api.example/deploy/2.7/cmd/phone_numbers/validate_delete.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "delete code: " + response);
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data")) {
                                    jsonObject = jsonObject.getJSONObject("data");
                                    if (jsonObject.has("result") && jsonObject.getString("result").equals("ok")) {

                                    } else if (jsonObject.has("result") && !jsonObject.getString("result").equals("failed")) {

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the three shared fields are sent; no code or number is included.
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                return params;
            }
        };
        deleteCodeReq.setRetryPolicy(getPolicy());
        // Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(deleteCodeReq, tag_string_req);
    }


    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }


    /**
     * @return the mActivity
     */
    public SmsVerifyActivity getActivity() {
        return mActivity;
    }

    /**
     * @param mActivity the mActivity to set
     */
    public void setActivity(SmsVerifyActivity mActivity) {
        this.mActivity = mActivity;
    }

    public RetryPolicy getPolicy() {
        return mPolicy;
    }

    public void setPolicy(RetryPolicy mPolicy) {
        this.mPolicy = mPolicy;
    }


}

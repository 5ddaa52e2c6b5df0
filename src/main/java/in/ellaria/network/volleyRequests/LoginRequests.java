/*
 * Sends login, sign-up and profile requests to a remote API through the VolleySingelton queue,
 * each under its own tag, and routes the parsed JSON replies back to the screen this instance was
 * built with. Each constructor stores a context, one UI target and a retry policy.
 * isCredentialExist, signIn, signUp and signUpFacebook report to the login activity.
 * userNameValidator and updateUserProfile turn replies into integer codes through parseValidator
 * and pass them to the profile screens. Every request posts version and device with its own
 * fields, and signIn and signUp share the tryAgain counter to re-issue themselves after network
 * errors.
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
import in.ellaria.activitys.LoginActivity;
import in.ellaria.activitys.SendContentActivity;
import in.ellaria.activitys.editProfile.EditProfileActivity2;
import in.ellaria.activitys.editProfile.fragments.EditProfileFragment;
import in.ellaria.activitys.intro.fragments.ChangeUsernameFragment;
import in.ellaria.activitys.ellariaActivity.EllariaActivity;
import in.ellaria.network.RequestsConstants;
import in.ellaria.network.VolleySingelton;
import in.ellaria.utils.FbEvents;
import in.ellaria.utils.UserInstance;
import in.ellaria.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage all the request for login
 * sign in, sign up
 */
public class LoginRequests {
    /**
     * Prefix for every Utils.Log line this class writes, taken from the class's simple name.
     */
    private final String TAG = LoginRequests.class.getSimpleName();


    /**
     * Context handed to VolleySingelton.getInstance when requests are queued; every constructor
     * sets it through setContext.
     */
    private Context mContext;
    /**
     * Receiver of credential-check, sign-in and sign-up results. It stays null for instances built
     * with the profile constructors unless setmActivity is called later, and callbacks that test
     * it then report nothing.
     */
    private LoginActivity mActivity;
    private SendContentActivity sendContentActivity;
    private EllariaActivity ellariaActivity;
    /**
     * Receives the results of both userNameValidator and updateUserProfile when this instance was
     * built with the matching constructor.
     */
    private EditProfileActivity2 editProfileActivity2;
    /**
     * Receives only userNameValidator results.
     */
    private EditProfileFragment editProfileFragment;
    /**
     * Receives only userNameValidator results.
     */
    private ChangeUsernameFragment changeUsernameFragment;
    /**
     * Retry policy attached to each request before it is queued; each constructor builds it with
     * RequestsConstants.getDefaultRetryPolicy(15000).
     */
    private RetryPolicy mPolicy;
    /**
     * Counts re-issued requests after an error. It is shared by signIn and signUp on this instance
     * and set back to 0 once the re-issues are used up or a sign-in succeeds.
     */
    private int tryAgain = 0;
    /**
     * Codes that parseValidator returns and serverResult receives: RESULT_OK on success,
     * ERROR_NOT_KNOWN for anything it can't read, and otherwise the server's own integer error
     * passed through unchanged, so a server error of 1 arrives equal to ERROR_USER_NAME_EXIST.
     */
    public final static int ERROR_NOT_KNOWN = 0;
    public final static int ERROR_USER_NAME_EXIST = 1;
    public final static int ERROR_ANON_NAME_EXIST = 2;
    public final static int RESULT_OK = 3;

    /**
     * First argument of serverResult, telling the receiver which check a code belongs to; in this
     * class both the username check and the profile update pass TYPE_USER_NAME.
     */
    public final static int TYPE_USER_NAME = 1;
    public final static int TYPE_ANON_NAME = 2;
    public final static int TYPE_UPDATE_PROFILE = 3;

    /**
     * Constructor with login activity
     * @param context
     * @param activity
     */
    public LoginRequests(Context context, LoginActivity activity) {
        // This is the only constructor that sets mActivity, so only instances made here deliver
        // login results; the other three leave it null and set one profile target instead.
        this.setContext(context);
        this.setmActivity(activity);
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(15000));
    }

    /**
     * Constructor with "edit profile Activity"
     * @param context
     * @param editProfileActivity2
     */
    public LoginRequests(Context context, EditProfileActivity2 editProfileActivity2) {
        // Leaves mActivity null; both userNameValidator and updateUserProfile report to this
        // activity.
        this.setContext(context);
        this.editProfileActivity2 = editProfileActivity2;
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(15000));
    }

    /**
     * Constructor with "edit profile fragment"
     * @param context
     * @param editProfileFragment
     */
    public LoginRequests(Context context, EditProfileFragment editProfileFragment) {
        // Leaves mActivity null; only userNameValidator reports to this fragment.
        this.setContext(context);
        this.editProfileFragment = editProfileFragment;
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(15000));
    }

    /**
     * Constructor with "Change username fargment"
     * @param context
     * @param changeUsernameFragment
     */
    public LoginRequests(Context context, ChangeUsernameFragment changeUsernameFragment) {
        // Leaves mActivity null; only userNameValidator reports to this fragment.
        this.setContext(context);
        this.changeUsernameFragment = changeUsernameFragment;
        this.setPolicy(RequestsConstants.getDefaultRetryPolicy(15000));
    }


    /* ****************************************************************
     * General Requests:
     * 1. is credential exist
     * 2. sign in
     * 3. sign up
     * 4. user name validator
     * *****************************************************************/

    /**
     * Url script:
     * parameters:
     *  version, device,
     *  username optional
     *  key optional
     *  uid optional
     *  email optional
     *  type optional (facebook - type 4)
     * **
     * url: /cmd/credential/isCredentialExists.php
     * **
     * @param username
     * @param key
     * @param uid
     * @param email
     * @param type: type of user to sign in
     */
    public void isCredentialExist(final String username, final String key,
                                  final String uid, final String email, final String type) {
        // Tag used to cancel the request*
        String tag_string_req = "isCredentialExists";
        // The listener acts only on a reply with success true, a data object, result "ok" and a
        // user_id, and then only for type "4"; for any other type such a reply is logged and goes
        // no further.
        StringRequest isCredentialExistReq = new StringRequest(Request.Method.POST,
                "https://api.example/deploy/2.7/cmd/credential/isCredentialExists.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "Credential Exist Response: " + response);
                        // A null body is treated as a connection failure, the same as a Volley
                        // error below.
                        if (response != null) {
                            try {
                                JSONObject jsonResult = new JSONObject(response);
                                if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                                    if (jsonResult.has("data")) {
                                        jsonResult = jsonResult.getJSONObject("data");
                                        if (jsonResult.has("result") && jsonResult.getString("result").equals("ok")) {
                                            if (jsonResult.has("user_id") && jsonResult.getString("user_id") != null) {
                                                String user_id = jsonResult.getString("user_id");
                                                // The social path is chosen by the length of
                                                // user_id: "1234" (length 4) means the account
                                                // exists and goes to socialSignupResult, while a
                                                // one-character id such as "0", or an empty one,
                                                // sends the user to doSignUp. Both calls use
                                                // mActivity without a null test, so this path needs
                                                // the LoginActivity constructor.
                                                if("4".equals(type)) {
                                                    if (user_id.length() > 1) {
                                                        // if user is exist :
                                                        mActivity.socialSignupResult(user_id);
                                                    }
                                                    else {
                                                        mActivity.doSignUp();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A body that is not valid JSON, or a field of the wrong type,
                                // prints the stack trace and reports an empty error.
                                e.printStackTrace();
                                if(getmActivity()!=null){
                                    getmActivity().loginError("");
                                }
                            }
                        }
                        else {
                            if(getmActivity() != null) {
                                getmActivity().connectionError();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures are not re-issued here, unlike in signIn and signUp; the
                // activity only shows a connection error.
                Utils.Log(TAG, "Credential Exist Error: " + error.toString());
                if (getmActivity()!=null){
                    getmActivity().connectionError();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                // version and device go with every call; the optional fields below are added only
                // when non-null, so the server sees a missing key rather than an empty value.
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");

                if (username != null) {
                    params.put("username", username);
                }
                if (key != null) {
                    params.put("key", key);
                }
                if (uid != null) {
                    params.put("uid", uid);
                }
                if (email != null) {
                    params.put("email", email);
                }
                if (type != null) {
                    params.put("type", type);
                }
                return params;
            }

        };

        //Adding policy To Request
        isCredentialExistReq.setRetryPolicy(getPolicy());

        // Adding request to request queue
        VolleySingelton.getInstance(mContext).addToRequestQueue(isCredentialExistReq, tag_string_req);

    }


    /**
     * Url Script :
     * Parameter:
     * version, device,
     * key, type, code - is the password
     * **
     * url: /cmd/credential/signin.php
     * **
     * @param key
     * @param type
     * @param code
     */
    public void signIn(@NonNull final String key, @NonNull final String code,
                         @NonNull final String type) {

        // Tag used to cancel the request
        String tag_string_req = "signIn";

        StringRequest signInReq = new StringRequest(Request.Method.POST,
                "https://api.example/deploy/2.7/cmd/credential/signin.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "SignIn Response: " + response);
                        // userId is set only on an "ok" result. signinSuccess runs after parsing
                        // finishes, so a missing "user_id" (getString throws) ends in the catch,
                        // which reports an empty error.
                        String userId = null;
                        String error;

                        // A null body, a JSON error and a "failed" result each call loginError; a
                        // reply with success false, no data, or any other result value calls
                        // nothing at all.
                        if (response != null) {
                            try {
                                JSONObject jsonResult = new JSONObject(response);
                                if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                                    if (jsonResult.has("data")) {
                                        jsonResult = jsonResult.getJSONObject("data");
                                        if (jsonResult.has("result") && jsonResult.getString("result").equals("ok")) {
                                            userId = jsonResult.getString("user_id");

                                        }
                                        else if (jsonResult.has("result") && jsonResult.getString("result").equals("failed")) {
                                            // if we have some error:
                                            error = "The email or password you’ve entered is incorrect.";
                                            // The server's reason is not read; every "failed"
                                            // sign-in shows this one fixed message.
                                            if(getmActivity()!=null){
                                                getmActivity().loginError(error);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if(getmActivity()!=null){
                                    getmActivity().loginError("");
                                }
                            }
                        } else {
                            if(getmActivity()!=null){
                                getmActivity().loginError("");
                            }
                        }
                        // The counter is cleared on this success path, so a later network error
                        // again gets the full set of re-issues.
                        if (userId != null) {
                            tryAgain = 0;
                            if (getmActivity()!=null){
                                getmActivity().signinSuccess(userId);
                            }


                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "SignIn Error: " + error.toString());
                //Creating a three attempts to Sign In
                if(tryAgain < 3){
                    // Re-issues the same call as a new request with a new listener; the increment
                    // below runs before that request can answer, because Volley delivers replies
                    // later. Trace: errors at tryAgain 0, 1 and 2 each re-issue, giving four
                    // attempts in all, and an error at 3 goes to the else branch. signUp uses the
                    // same counter, so errors from both calls add up.
                    signIn(key, code, type);
                    Utils.Log(TAG, "SignIn try again with: " +
                            key +
                            " " + type
                    );
                    Utils.Log(TAG, "SignIn try again counter: "+String.valueOf(tryAgain));
                    tryAgain++;
                } else{
                    // The bottom sheet is re-enabled and the counter reset only when mActivity is
                    // set; with it null the counter stays at 3, so the next error goes straight to
                    // this branch.
                    if (getmActivity()!=null){
                        getmActivity().enableBottomSheetViews();
                        getmActivity().connectionError();
                        //resetting the counter
                        tryAgain = 0;
                    }

                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                // key, type and code are posted as given; the @NonNull markers are not checked at
                // run time.
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("key", key);
                params.put("type", type);
                params.put("code", code);
                return params;
            }

        };

        //Adding policy To Request
        signInReq.setRetryPolicy(getPolicy());

        // Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(signInReq, tag_string_req);
    }

    /**
     *
     * Url script:
     * parameters:
     * version, device, username,
     * key, code - the password, type
     * uid / email / profile_photo - optional
     * **
     * url: /cmd/credential/signup.php
     * **
     * @param username
     * @param key
     * @param uid
     * @param email
     * @param code - the password
     * @param type
     * @param profile_photo
     */
    public void signUp(@NonNull final String username, @NonNull final String key, final String uid,
                       final String email, @NonNull final String code, @NonNull final String type,
                       final String profile_photo) {
        // Logged once per call, so each re-issue from the error listener logs SCRIPT_START again.
        FbEvents.signUpProcess("SCRIPT_START");

        // Tag used to cancel the request
        String tag_string_req = "signUp";

        StringRequest signUpRequest = new StringRequest(Request.Method.POST,
                "https://api.example/deploy/2.7/cmd/credential/signup.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, " signUp Response: " + response);

                        if (response != null) {
                            try {
                                JSONObject jsonResult = new JSONObject(response);
                                if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                                    if (jsonResult.has("data")) {
                                        jsonResult = jsonResult.getJSONObject("data");
                                        // On "ok" the next step depends on type: "1" moves to
                                        // signinSuccess and "4" to socialSignupResult, and both
                                        // hide the sign-up progress bar; any other type only logs
                                        // SCRIPT_END. These calls use getmActivity() without a
                                        // null test, so they need the LoginActivity constructor.
                                        if (jsonResult.has("result") && jsonResult.getString("result").equals("ok")) {
                                            // if signup succeeded:
                                            String userId = jsonResult.getString("user_id");
                                            Utils.Log(TAG, " SignUp Id: " + userId);
                                            FbEvents.signUpProcess("SCRIPT_END");

                                            // regular signup:
                                            if(type.equals("1")) {
                                                // move to next step:
                                                getmActivity().signinSuccess(userId);
                                                // for no new step need to finish progress bar
                                                getmActivity().hideSignUpDialogProgressBar();
                                            }
                                            // social signup:
                                            if(type.equals("4")) {
                                                getmActivity().socialSignupResult(userId);
                                                getmActivity().hideSignUpDialogProgressBar();
                                            }
                                        }
                                        else if (jsonResult.has("result") && jsonResult.getString("result").equals("failed")) {
                                            // A "failed" reply is shown only for regular sign-up;
                                            // with type "4" it is logged and nothing else happens.
                                            if(type.equals("1")) {
                                                // if we have some error:
                                                String serverError = jsonResult.getString("error");
                                                String toastError;
                                                Utils.Log(TAG, "signUp error: " +serverError );
                                                FbEvents.signUpProcess("SCRIPT_FAILED");
                                                // Maps the server's error text to a message: "email
                                                // already exists" becomes "The email already
                                                // exists.", while any text not listed, such as
                                                // "invalid email", gets the generic retry message. A
                                                // failed reply without an "error" key throws in
                                                // getString and ends in the catch with an empty
                                                // message.
                                                switch (serverError) {
                                                    case "username already exists":
                                                        toastError = "The username already exists.";
                                                        break;
                                                    case "email already exists":
                                                        toastError = "The email already exists.";
                                                        break;
                                                    default:
                                                        toastError = "Something wrong, please try again";
                                                        break;
                                                }
                                                if (getmActivity()!=null){
                                                    getmActivity().loginError(toastError);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if(getmActivity()!=null){
                                    getmActivity().loginError("");
                                }
                            }
                        } else {
                            // The progress bar is hidden on this null-body path; the JSON-error
                            // path above reports the error but leaves the bar as it is.
                            if (getmActivity() != null){
                                getmActivity().loginError("");
                                getmActivity().hideSignUpDialogProgressBar();
                            }

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "SignUp Error: " + error.toString());
                Utils.Log(TAG, "SignUp Error: " + error.getMessage());
                //Creating a three attempts to Sign Up
                if(tryAgain < 3){
                    // Same re-issue rule and shared counter as signIn: up to three re-issues
                    // before the connection error, each re-sending every argument including
                    // profile_photo.
                    signUp( username, key, uid,  email,  code,  type,  profile_photo);
                    Utils.Log(TAG, "SignUp try again with: " +
                            username +
                            " " + key +
                            " " + uid + " " + email + " " + type + " " + profile_photo
                    );
                    Utils.Log(TAG, "SignUp try again counter: "+String.valueOf(tryAgain));
                    tryAgain++;
                } else{
                    if (getmActivity()!=null){
                        getmActivity().enableBottomSheetViews();
                        getmActivity().connectionError();
                        //resetting the counter
                        tryAgain = 0;
                    }

                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                // username, key, code and type are always posted; uid, email and profile_photo
                // only when non-null.
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("username", username);
                params.put("key", key);
                params.put("code", code);
                params.put("type", type);
                if (uid != null){
                    params.put("uid", uid);
                }
                if (email != null){
                    params.put("email", email);
                }
                if (profile_photo != null){
                    params.put("profile_photo", profile_photo);
                }
                return params;
            }

        };

        signUpRequest.setRetryPolicy(getPolicy());
        // Adding request to request queue
        VolleySingelton.getInstance(mContext).addToRequestQueue(signUpRequest, tag_string_req);
    }

    /**
     *
     * Url script:
     * parameters:
     * version, device,
     * username, uid, email
     * **
     * url: /cmd/credential/signup_facebook.php
     * **
     * @param username
     * @param uid
     * @param email
     */
    public void signUpFacebook(final String username, final String uid, final String email) {

        // Tag used to cancel the request
        String tag_string_req = "signUp";
        // Logs the same SCRIPT_START event as signUp, and the request is queued under the same
        // "signUp" tag, so a cancel by that tag covers both kinds.
        FbEvents.signUpProcess("SCRIPT_START");

        StringRequest signUpRequest = new StringRequest(Request.Method.POST,
                "https://api.example/deploy/2.7/cmd/credential/signup_facebook.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "SignUp Facebook Response: " + response);
                        String error;
                        //parse user_id:
                        if (response != null) {
                            try {
                                JSONObject jsonResult = new JSONObject(response);
                                if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                                    if (jsonResult.has("data")) {
                                        jsonResult = jsonResult.getJSONObject("data");
                                        // With mActivity null, an "ok" reply takes the else branch
                                        // and is logged as SCRIPT_FAILED, and nothing is shown.
                                        if (jsonResult.has("result") && jsonResult.getString("result").equals("ok")) {
                                            String user_id = jsonResult.getString("user_id");
                                            if (user_id != null && getmActivity() != null) {
                                                FbEvents.signUpProcess("SCRIPT_END");
                                                getmActivity().socialSignupResult(user_id);
                                            }
                                            else {
                                                FbEvents.signUpProcess("SCRIPT_FAILED");
                                                if (getmActivity()!=null){
                                                    getmActivity().loginError("");
                                                }
                                            }
                                        }
                                        else if (jsonResult.has("result") && jsonResult.getString("result").equals("failed")) {
                                            FbEvents.signUpProcess("SCRIPT_FAILED");
                                            // The server's reason is not read; every "failed"
                                            // reply shows this one fixed message.
                                            error = "Sorry, login didn’t work this time";
                                            if (getmActivity()!=null){
                                                getmActivity().loginError(error);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if(getmActivity()!=null){
                                    getmActivity().loginError("");
                                }
                            }
                        } else {
                            if (getmActivity() != null) {
                                getmActivity().loginError("");
                            }

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // No re-issue and no use of tryAgain here; a single transport error goes straight
                // to connectionError.
                Utils.Log(TAG, "SignUp Facebook Error: " + error.toString());
                if (getmActivity()!=null){
                    getmActivity().connectionError();
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                if (username != null) {
                    params.put("username", username);
                }
                if (uid != null) {
                    params.put("uid", uid);
                }
                if (email != null) {
                    params.put("email", email);
                }


                return params;
            }

        };

        //Adding policy To Request
        signUpRequest.setRetryPolicy(getPolicy());

        // Adding request to request queue
        VolleySingelton.getInstance(mContext).addToRequestQueue(signUpRequest, tag_string_req);
    }


    /**
     * Url Script:
     * Parameters:
     * version
     * device
     * me - my user id
     * username
     * **
     * url: /cmd/profile/validateUsername.php
     * **
     * @param userName
     */
    public void userNameValidator(final String userName) {

        // Tag used to cancel the request
        String tag_string_req = "userNameValidatorRequest";
        // Cancels earlier checks queued under this tag before the new one is added; the cancel
        // goes through the application context while the add below uses getContext().
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests(tag_string_req);
        StringRequest validatorReq = new StringRequest(Request.Method.POST,
                "https://api.example/deploy/2.7/cmd/profile/validateUsername.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "username validator response: " + response);
                        //send result to Profile Fragment
                        if (editProfileFragment != null) {
                            // The body is parsed once for each non-null target, so each one gets
                            // its own parse of the same reply; each constructor sets just one of
                            // them.
                            editProfileFragment.serverResult(TYPE_USER_NAME, parseValidator(response));
                        }
                        if (editProfileActivity2 != null) {
                            editProfileActivity2.serverResult(TYPE_USER_NAME, parseValidator(response));
                        }

                        //send result to Change username Fragment
                        if (changeUsernameFragment != null) {
                            changeUsernameFragment.serverResult(TYPE_USER_NAME, parseValidator(response));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; no target is told, so the screen gets no serverResult
                // for this check.
                Utils.Log(TAG, "username validator error: " + error.toString());

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                // The current user's id from UserInstance is sent as me, along with the name to
                // check.
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("username", userName);
                return params;
            }

        };

        //Adding policy To Request
        validatorReq.setRetryPolicy(getPolicy());

        // Adding request to request queue
        VolleySingelton.getInstance(getContext()).addToRequestQueue(validatorReq, tag_string_req);
    }

    /**
     * Posts the edited username, chat display name (as anonymousNick), name and line for the
     * current user, after cancelling any update still queued under its tag. The reply is parsed by
     * parseValidator and sent only to editProfileActivity2, tagged TYPE_USER_NAME. A Volley error
     * is only logged, so no result reaches the screen.
     */
    public void updateUserProfile(final String userName, final String chatDisplayName,
                                  final String name, final String line) {

        // Tag used to cancel the request
        String tag_string_req = "updateUserProfileRequest";
        VolleySingelton.getInstance(EllariaApplication.getAppContext()).cancelPendingRequests(tag_string_req);
        StringRequest validatorReq = new StringRequest(Request.Method.POST,
                "https://api.example/deploy/2.7/cmd/profile/updateProfile.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Utils.Log(TAG, "validator edit profile response: " + response);
                        if (editProfileActivity2 != null) {
                            editProfileActivity2.serverResult(TYPE_USER_NAME, parseValidator(response));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.Log(TAG, "validator edit profile error: " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to login url
                Map<String, String> params = new HashMap<String, String>();
                params.put("version", EllariaApplication.getInstance().getVersion());
                params.put("device", "and");
                params.put("me", UserInstance.getInstance().getmUserId());
                params.put("username", userName);
                params.put("anonymousNick", chatDisplayName);
                params.put("name", name);
                params.put("line", line);
                return params;
            }

        };
        // Same shared policy and queue as the other requests, under the update tag used for the
        // cancel above.
        validatorReq.setRetryPolicy(getPolicy());
        VolleySingelton.getInstance(getContext()).addToRequestQueue(validatorReq, tag_string_req);
    }

    /**
     * Validator Result Parsing:
     * "ok" or "true" result gives RESULT_OK,
     * "failed" result gives the server's error code,
     * anything else gives ERROR_NOT_KNOWN
     * @param response
     */
    private int parseValidator(String response) {

        if (response != null) {
            try {
                JSONObject jsonResult = new JSONObject(response);
                if (jsonResult.has("success") && jsonResult.getBoolean("success")) {
                    if (jsonResult.has("data")) {
                        jsonResult = jsonResult.getJSONObject("data");
                        if (jsonResult.has("result")) {

                            // Traces: {"success":true,"data":{"result":"true"}} gives 3;
                            // {"success":true,"data":{"result":"failed","error":2}} gives 2, the
                            // value of ERROR_ANON_NAME_EXIST; {"success":false} and a "failed"
                            // without an "error" key both fall through to 0.
                            if(jsonResult.getString("result").equals("ok")
                                    || jsonResult.getString("result").equals("true")){
                                return RESULT_OK;
                            } else if (jsonResult.getString("result").equals("failed")) {
                                // return failure code:
                                if(jsonResult.has("error") && jsonResult.get("error") != null){
                                    // getInt also reads a numeric string such as "1"; a value it
                                    // can't read as a number throws, which is caught below and
                                    // gives ERROR_NOT_KNOWN.
                                    return jsonResult.getInt("error");
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Bad JSON is printed and falls to the final ERROR_NOT_KNOWN rather than reaching
                // the listener as an exception.
                e.printStackTrace();
            }
        } else {
            // return failure code:
            return ERROR_NOT_KNOWN;
        }

        return ERROR_NOT_KNOWN;
    }

    /* GETTERS & SETTERS: */

    public Context getContext() {
        // Context passed to VolleySingelton by signIn, userNameValidator and updateUserProfile;
        // the other requests read mContext directly.
        return mContext;
    }


    public LoginActivity getmActivity() {
        // Returns null unless the LoginActivity constructor or setmActivity supplied an activity,
        // which is why most callbacks test it before reporting.
        return mActivity;
    }

    public RetryPolicy getPolicy() {
        // The same policy object is set on every request this instance queues.
        return mPolicy;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public void setmActivity(LoginActivity mActivity) {
        // Lets an instance built for a profile screen also receive login callbacks from then on.
        this.mActivity = mActivity;
    }

    public void setPolicy(RetryPolicy mPolicy) {
        // Each request takes the policy when it is built, so a new one applies only to requests
        // queued afterwards.
        this.mPolicy = mPolicy;
    }

}

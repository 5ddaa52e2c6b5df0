/*
 * Sends the app's analytics events through one shared instance, mostly to both Mixpanel and
 * Flurry. Callers get the instance from with(context) and then call one method per event. Each
 * method fixes the event name and builds its own properties: Mixpanel gets a JSONObject or null,
 * and Flurry gets a String map with the same keys. The purchase-result events go only to Mixpanel,
 * and the Facebook and public-chat share events go only to Flurry. trackRevenue updates the
 * Mixpanel People profile instead of sending an event.
 */
package in.ellaria.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import in.ellaria.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelEllaria {

	/**
	 * Set on the first with() call and then kept in this static field, so every caller shares the
	 * same MixpanelAPI for the life of the process.
	 */
	private static MixpanelEllaria mixpanelEllaria;
	private MixpanelAPI mixpanel;

	/**
	 * Reads the project token from the mixpanel_token string resource and gets the MixpanelAPI for
	 * it; the constructor is private, so it is reached only through with().
	 */
	private MixpanelEllaria(Context mContext) {
		mixpanel = MixpanelAPI.getInstance(mContext,
				mContext.getResources().getString(R.string.mixpanel_token));
	}

	/**
	 * Only the first call uses its context to build the instance; later calls ignore the argument
	 * and return the same object.
	 */
	public static MixpanelEllaria with(Context context) {
		if (mixpanelEllaria == null) {
			mixpanelEllaria = new MixpanelEllaria(context);
		}
		return mixpanelEllaria;
	}

	/**
	 * Sends a caller-chosen event name with no properties to both services.
	 */
	public void track(String event) {
		mixpanel.track(event, null);
		FlurryAgent.logEvent(event);
	}

	public void appFirstRun() {
		mixpanel.track("App First Run", null);
		FlurryAgent.logEvent("App First Run");
	}

	public void appStart() {
		mixpanel.track("APP START", null);
		FlurryAgent.logEvent("APP START");
	}

	/**
	 * dur and duration are passed through unchanged as the rounded and simple active interval,
	 * together with the current user's id taken from UserInstance.
	 */
	public void appGoingToBg(String dur, String duration) {
		try {
			JSONObject props = new JSONObject();
			props.put("Active Interval Rounded", dur);
			props.put("Active Interval Simple", duration);
			props.put("me_id", UserInstance.getInstance().getmUserId());
			mixpanel.track("APP GOING TO BACKGROUND", props);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Flurry takes String values, so the same three keys are built again in a String map.
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("Active Interval Rounded", dur);
		flurryParams.put("Active Interval Simple", duration);
		flurryParams.put("me_id", UserInstance.getInstance().getmUserId());
		FlurryAgent.logEvent("APP GOING TO BACKGROUND", flurryParams);
	}

	public void sentPrivateVeem(boolean fromCameraScreen, String type,
			String stickerName) {

		// The JSONObject keeps fromCameraScreen as a boolean. On Android, put with a null type or
		// stickerName removes that key, so the Mixpanel event leaves it out while the Flurry map
		// keeps the key with a null value.
		JSONObject props = new JSONObject();
		try {
			props.put("fromCameraScreen", fromCameraScreen);
			props.put("type", type);
			props.put("sticker_name", stickerName);
			mixpanel.track("SENT PRIVATE VEEM", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> flurryParams = new HashMap<String, String>();
		// Flurry takes only Strings, so true becomes "true".
		flurryParams.put("fromCameraScreen", String.valueOf(fromCameraScreen));
		flurryParams.put("type", type);
		flurryParams.put("sticker_name", stickerName);
		FlurryAgent.logEvent("SENT PRIVATE VEEM", flurryParams);
	}

	public void sentPrivateMessage(String type, String stickerName) {

		JSONObject props = new JSONObject();

		try {
			props.put("type", type);
			props.put("sticker_name", stickerName);
			mixpanel.track("SENT PRIVATE MESSAGE", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("type", type);
		flurryParams.put("sticker_name", stickerName);
		FlurryAgent.logEvent("SENT PRIVATE MESSAGE", flurryParams);

	}

	public void outerWindowReply() {
		mixpanel.track("OUTER WINDOW REPLY", null);
		FlurryAgent.logEvent("OUTER WINDOW REPLY");
	}

	public void sentPrivateMessageResponse() {
		mixpanel.track("SENT PRIVATE MESSAGE RESPONSE", null);
		FlurryAgent.logEvent("SENT PRIVATE MESSAGE RESPONSE");
	}

	public void createdAccount() {
		mixpanel.track("Created Account", null);
		FlurryAgent.logEvent("Created Account");
	}

	/**
	 * The button text is sent under the key hashtag.
	 */
	public void clickedCategorySelectionButton(String text) {
		JSONObject props = new JSONObject();
		try {
			props.put("hashtag", text);
			mixpanel.track("Clicked Category Selection Button", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("hashtag", text);
		FlurryAgent.logEvent("Clicked Category Selection Button", flurryParams);
	}

	/**
	 * The category argument is sent under the key content.
	 */
	public void receivedMixpanelVeem(String category) {

		JSONObject props = new JSONObject();
		try {
			props.put("content", category);
			mixpanel.track("RECEIVED MIXPANEL VEEM", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("content", category);
		FlurryAgent.logEvent("RECEIVED MIXPANEL VEEM", flurryParams);

	}

	/**
	 * countSend stays an int in the Mixpanel properties and becomes its decimal string for Flurry,
	 * e.g. 5 becomes "5".
	 */
	public void sentWelcomeMassMessage(int countSend) {

		JSONObject props = new JSONObject();
		try {
			props.put("count", countSend);
			mixpanel.track("SENT WELCOME MASS MESSAGE", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("count", String.valueOf(countSend));
		FlurryAgent.logEvent("SENT WELCOME MASS MESSAGE", flurryParams);

	}

	/**
	 * Uses the same event name as the two-argument overload but sends only the window.
	 */
	public void clickedInvite(String window) {
		JSONObject props = new JSONObject();
		try {
			props.put("window", window);
			mixpanel.track("Clicked Invite", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("window", window);
		FlurryAgent.logEvent("Clicked Invite", flurryParams);

	}

	/**
	 * Adds number under the key title, so both overloads feed one event that may or may not carry
	 * a title.
	 */
	public void clickedInvite(String window, String number) {
		JSONObject props = new JSONObject();
		try {
			props.put("window", window);
			props.put("title", number);
			mixpanel.track("Clicked Invite", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("window", window);
		flurryParams.put("title", number);
		FlurryAgent.logEvent("Clicked Invite", flurryParams);

	}

	/**
	 * Records revenue on the Mixpanel People profile rather than as an event. It points People at
	 * the current distinct id, stores the app's user id as UserId, and then records a charge whose
	 * $time property is Date.toString() of the current moment.
	 */
	public void trackRevenue(double revenue) {
		MixpanelAPI.People people = mixpanel.getPeople();
		String distinctId = mixpanel.getDistinctId();
		people.identify(distinctId);
		people.set("UserId", UserInstance.getInstance().getmUserId());

		JSONObject json = new JSONObject();
		try {
			json.put("$time", (new Date()).toString());
		} catch (JSONException e1) {

			// If this put fails, the charge below is still sent, with an empty property object.
			e1.printStackTrace();
		}

		mixpanel.getPeople().trackCharge(revenue, json);

	}

	public void photoTapped() {
		mixpanel.track("Photo Tapped", null);
		FlurryAgent.logEvent("Photo Tapped");

	}

	public void swipeCategory(String categoryName, String score) {

	}

	/**
	 * ref is sent under the key title, the same key the YES and NO click methods below use for
	 * their ref.
	 */
	public void welcomeMassMessageAppeared(String ref) {

		JSONObject props = new JSONObject();
		try {
			props.put("title", ref);
			mixpanel.track("WELCOME MASS MESSAGE APPEARED", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("title", ref);
		FlurryAgent.logEvent("WELCOME MASS MESSAGE APPEARED", flurryParams);

	}

	public void clickedWelcomeMassMessageYes(String ref) {
		JSONObject props = new JSONObject();
		try {
			props.put("title", ref);
			mixpanel.track("CLICK WELCOME MASS MESSAGE YES", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("title", ref);
		FlurryAgent.logEvent("CLICK WELCOME MASS MESSAGE YES", flurryParams);

	}

	public void clickedWelcomeMassMessageNo(String ref) {
		JSONObject props = new JSONObject();
		try {
			props.put("title", ref);
			mixpanel.track("CLICK WELCOME MASS MESSAGE NO", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("title", ref);
		FlurryAgent.logEvent("CLICK WELCOME MASS MESSAGE NO", flurryParams);

	}

	/**
	 * Sent under the event name Clicked Buy Category Button, with type under the key title.
	 */
	public void clickedBuyStickersPack(String type) {

		JSONObject props = new JSONObject();
		try {
			props.put("title", type);
			mixpanel.track("Clicked Buy Category Button", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("title", type);
		FlurryAgent.logEvent("Clicked Buy Category Button", flurryParams);
	}

	/**
	 * Sent to Mixpanel only. transaction_id stays numeric, while amount goes out unchanged as the
	 * given string under price.
	 */
	public void trackUserPurchaseSuccess(String transaction_type,
			int transaction_id, String transaction_ref_id, String amount) {

		JSONObject props = new JSONObject();
		try {
			props.put("type", transaction_type);
			props.put("id", transaction_id);
			props.put("name", transaction_ref_id);
			props.put("price", amount);
			mixpanel.track("User Purchase Success", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both failure overloads share one event name. This one identifies the transaction by its
	 * numeric id and the other by a name string; each adds the billing response code as errorCode.
	 */
	public void trackUserPurchaseFailed(String transaction_type,
			int transaction_id, int billingResponseCode) {
		JSONObject props = new JSONObject();
		try {
			props.put("type", transaction_type);
			props.put("id", transaction_id);
			props.put("errorCode", billingResponseCode);
			mixpanel.track("User Purchase Failed", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void trackUserPurchaseFailed(String transaction_type, String s,
			int billingResponseCode) {

		JSONObject props = new JSONObject();
		try {
			props.put("type", transaction_type);
			props.put("name", s);
			props.put("errorCode", billingResponseCode);
			mixpanel.track("User Purchase Failed", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * answer is sent under url and vid under sticker.
	 */
	public void trackDidClickUrlVeem(String answer, String vid) {

		JSONObject props = new JSONObject();
		try {
			props.put("url", answer);
			props.put("sticker", vid);
			mixpanel.track("DID CLICK URL VEEM", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("url", answer);
		flurryParams.put("sticker", vid);
		FlurryAgent.logEvent("DID CLICK URL VEEM", flurryParams);

	}

	/**
	 * Sent to Flurry only, like the remaining share and invite methods below.
	 */
	public void clickedFBShareNow(String ref) {
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("title", ref);
		FlurryAgent.logEvent("CLICK FB SHARE NOW", flurryParams);

	}

	public void invitedFBFriends() {
		FlurryAgent.logEvent("INVITED FACEBOOK FRIENDS");
	}

	public void cancelFBFriends() {
		FlurryAgent.logEvent("CANCEL FACEBOOK FRIENDS INVITATIONS");
	}

	public void publicChatSharedOnFb() {
		FlurryAgent.logEvent("PUBLIC CHAT SHARED ON FB");
	}

	public void publicChatSharedOnEllaria() {
		FlurryAgent.logEvent("PUBLIC CHAT SHARED ON ELLARIA");
	}
}

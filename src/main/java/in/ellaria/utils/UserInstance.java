/*
 * Holds the signed-in user's profile as one process-wide object, loaded lazily from the "Prefs"
 * shared preferences the first time getInstance is called. Both getInstance overloads share the
 * static mInstance. They rebuild it whenever it is missing or its user id or username has become
 * null, and clearInstance forces the next call to reload from preferences. After loading, the
 * setters and saveCredentials change only the in-memory fields. Some getters normalise values on
 * the way out, such as falling back to user id "1" or unescaping slashes in the photo link.
 */
package in.ellaria.utils;

import android.content.Context;
import android.content.SharedPreferences;

import in.ellaria.EllariaApplication;
import in.ellaria.model.ChatRoom;
import in.ellaria.model.UserExtendedProfile;
import in.ellaria.network.RequestsConstants;

public class UserInstance {

	private static UserInstance mInstance = null;
	private String mUserId;

	private String mUsername;
	private String mProfileNickName;
	private String mKey;
	private String mSignType;
	private String mGender;
	private String mBirthday;
	private long mUserIdLong;
	private int fbFriendsCount;
	private boolean isOneToMany;
	private String city;
	private String countryCode;
	private String anonUsername;
	private String photoLink;

	private ChatRoom chatRoom;
	private boolean hasChatRoom;

	private UserExtendedProfile userDetailedProfile;

	private UserInstance() {
		// Mode 0 is Context.MODE_PRIVATE. Missing keys fall back to defaults, so a fresh install
		// gets user id "1" and empty strings rather than nulls.
		SharedPreferences settings = EllariaApplication.getInstance().getSharedPreferences("Prefs", 0);
		mUserId = settings.getString("uid", "1");
		mUsername = settings.getString("nickName", "veemer");
		mProfileNickName = settings.getString("profileNickName", "veemer");
		mKey = settings.getString("email", "");
		mSignType = settings.getString("type", "");
		mBirthday = settings.getString("birthday", "");
		mGender = settings.getString("gender", "");
		fbFriendsCount = settings.getInt("fbFriendsCount", 0);
		city = settings.getString("city", "");
		countryCode = settings.getString("country_code", "");
		isOneToMany = settings.getBoolean("isOneToMany", false);
		userDetailedProfile = null;

		// This must run after mUserId is loaded, because the default link appends getmUserId();
		// for example, a stored uid "42" with no photoLink key gives ProfilePhotoUrlHQ followed by
		// "42".
		photoLink = settings.getString("photoLink", RequestsConstants.ProfilePhotoUrlHQ + getmUserId());
	}

	private UserInstance(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Prefs", 0);
		mUserId = settings.getString("uid", "1");
		mUsername = settings.getString("nickName", "Veemer");
		
		mProfileNickName = settings.getString("profileNickName", "veemer");
		mKey = settings.getString("email", "");
		mSignType = settings.getString("type", "");
		mBirthday = settings.getString("birthday", "");
		mGender = settings.getString("gender", "");
		fbFriendsCount = settings.getInt("fbFriendsCount", 0);
		city = settings.getString("city", "");
		countryCode = settings.getString("country_code", "");
		isOneToMany = settings.getBoolean("isOneToMany", false);
		userDetailedProfile = null;

		photoLink = settings.getString("photoLink", RequestsConstants.ProfilePhotoUrlHQ + getmUserId());
	}

	public static UserInstance getInstance() {
		// Because of these null checks, setmUsername(null) makes the next call build a fresh
		// object from preferences, dropping any in-memory changes.
		if (mInstance == null || mInstance.mUserId == null || mInstance.getmUsername() == null)
			mInstance = new UserInstance();

		return mInstance;
	}

	public static UserInstance getInstance(Context context) {
		if (mInstance == null || mInstance.mUserId == null || mInstance.getmUsername() == null)
			mInstance = new UserInstance(context);

		return mInstance;
	}

	public static void clearInstance() {
		mInstance = null;
	}

	/**
	 * Resets gender and birthday to the placeholder "NO_TOKEN" and fbFriendsCount to 0; profile
	 * nickname, city, country code and photo link keep their previous values.
	 */
	public void saveCredentials(String uid, String username, String Key, String type) {

		mUserId = uid;
		mUsername = username;
		mKey = Key;
		mSignType = type;
		mGender = "NO_TOKEN";
		mBirthday = "NO_TOKEN";
		fbFriendsCount = 0;
	}

	public void saveCredentials(String uid, String username, String Key, String type, String birthday, String gender) {

		mUserId = uid;
		mUsername = username;
		mKey = Key;
		mSignType = type;
		mGender = gender;
		mBirthday = birthday;
		fbFriendsCount = 0;

	}

	public UserExtendedProfile getUserDetailedProfile() {
		return userDetailedProfile;
	}

	public void setUserDetailedProfile(UserExtendedProfile userDetailedProfile) {
		this.userDetailedProfile = userDetailedProfile;
	}

	public boolean isOneToMany() {
		return isOneToMany;
	}

	public void setIsOneToMany(boolean isOneToMany) {
		this.isOneToMany = isOneToMany;
	}

	public void setFbFriendsCount(int fbFriendsCount) {
		this.fbFriendsCount = fbFriendsCount;
	}

	public String getmGender() {
		return mGender;
	}

	public String getmBirthday() {
		return mBirthday;
	}

	public String getmUsername() {
		return mUsername;
	}

	public void setmUsername(String username) {
		mUsername = username;
	}

	public String getmUserId() {
		// Any id that is not an optional minus sign followed by digits is replaced by "1": "-42"
		// is returned as is, while "" or "abc" yield "1".
		return mUserId.matches("-?\\d+") ? mUserId : "1";
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getmSignType() {
		return mSignType;
	}

	public long getmUserIdLong() {
		// An id can pass the digit check in getmUserId yet still overflow a long, for example a
		// twenty-digit string, so parseLong throws and 1 is returned.
		try {
			mUserIdLong = Long.parseLong(getmUserId());
			return mUserIdLong;
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	public String getProfileNickName() {
		return mProfileNickName;
	}

	public void setProfileNickName(String mProfileNickName) {
		this.mProfileNickName = mProfileNickName;
	}
	
	public String getPreferredName(){
		
		// Falls back to the login username when the profile nickname is null, empty or the default
		// "veemer" in any letter case, such as "Veemer".
		if(mProfileNickName != null && mProfileNickName.length() > 0 && !mProfileNickName.equalsIgnoreCase("veemer"))
			return mProfileNickName;
		else
			return mUsername;
	}
	

	public ChatRoom getChatRoom() {
		return chatRoom;
	}

	public void setChatRoom(ChatRoom chatRoom) {
		this.chatRoom = chatRoom;
	}

	public boolean isHasChatRoom() {
		return getChatRoom() != null;
	}

	public void setHasChatRoom(boolean hasChatRoom) {
		this.hasChatRoom = hasChatRoom;
	}

	public String getAnonUsername() {
		return anonUsername;
	}

	public void setAnonUsername(String anonUsername) {
		this.anonUsername = anonUsername;
	}

	public String getPhotoLink() {

		// Undoes escaped slashes, turning "a\/b\/c.jpg" into "a/b/c.jpg"; links without that
		// sequence, null included, are returned unchanged.
		if(photoLink != null && photoLink.contains("\\/")){
			String repPhotoLink = photoLink.replace("\\/", "/");
			Utils.Log("photoo", "UserInstance get rep: " +
			repPhotoLink);
			return repPhotoLink;
		}
		
		
		Utils.Log("photoo", "UserInstance get: " +
				photoLink);
		
		return photoLink;
	}

	public void setPhotoLink(String photoLink) {
		this.photoLink = photoLink;
	}

}

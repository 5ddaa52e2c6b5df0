package in.ellaria.utils;

/**
 * A profile from a user search or the Facebook friends match, as ParseXMLString reads it from a
 * <profile> element and FollowProfileList carries it in a Parcel. All values stay the strings the
 * server sent.
 */
public class FollowProfile {

	private String userId;
	private String username;
	private String name;
	private String line;
	private String photoUrl;
	private boolean fbFriend;

	public FollowProfile() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public void setFbFriend(boolean fbFriend) {
		this.fbFriend = fbFriend;
	}
}

/*
 * Part of the server stand-in (stands in for the app's server, which can't be had): accounts and
 * sign-in, the handshake, profiles, user info, settings backup, and the small tracking calls
 * (openurl, notifySource, A/B tests, the push token).
 */
package standin;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class Accounts {

	private Accounts() {
	}

	/** The settings SettingsBackupRequests backs up; a call without any of them asks for a restore. */
	private static final List<String> SETTINGS = Arrays.asList("OpenSmsCategoryCounter", "isOpenSmsCategory",
			"isOpenSmsSuggest", "isOpenSmsActivity", "sentContacts", "showTutorial", "verify_dialog_never_show_again",
			"verify_dialog_show_counter", "notifications", "quickResponse", "messagesAlert");

	/** Keys the handshake hands out for the S3 buckets; the stand-in checks no signature. */
	private static final String S3_KEY = randomKey(20), S3_SECRET = randomKey(40);
	private static final String PM_KEY = randomKey(20), PM_SECRET = randomKey(40);
	/** The bucket names the handshake gives; each has a host name in stubs/server/hosts. */
	static final String PUBLIC_BUCKET = "ellaria-media", UPLOAD_BUCKET = "ellaria-private-upload",
			DOWNLOAD_BUCKET = "ellaria-private-download";

	static void register(Map<String, StandIn.Handler> routes) {
		routes.put("credential/signin.php", Accounts::signIn);
		routes.put("credential/signup.php", Accounts::signUp);
		routes.put("credential/signup_facebook.php", Accounts::signUpFacebook);
		routes.put("credential/isCredentialExists.php", Accounts::credentialExists);
		routes.put("profile/validateUsername.php", Accounts::validateUsername);
		routes.put("profile/updateProfile.php", Accounts::updateProfile);
		routes.put("profile/after_first_intro.php", Accounts::afterIntro);
		routes.put("editProfile.php", Accounts::editProfile);
		routes.put("insertUserInfo.php", Accounts::insertUserInfo);
		routes.put("handshake2.php", Accounts::handshake);
		routes.put("profile/profile.php", Accounts::profile);
		routes.put("", Accounts::settings);
		routes.put("openurl.php", Accounts::openUrl);
		routes.put("notifySource.php", Accounts::notifySource);
		routes.put("ABTestRequest.php", Accounts::abTest);
		routes.put("ABTestResult.php", Accounts::abResult);
		routes.put("gcm/setToken.php", Accounts::pushToken);
	}

	// ---- links and list items the other areas share

	static String profilePhotoLink(long id) {
		return StandIn.BASE + "profile/mypic.php?d=1&profile=" + id;
	}

	static String roomPhotoLink(long id) {
		return StandIn.BASE + "chats/photo.php?new=1&profile=" + id;
	}

	/** A user as the follower, following and search lists give one. */
	static Map<String, Object> userItem(State s, State.User u, long me) {
		return Json.obj("user_id", String.valueOf(u.id), "user_name", u.username == null ? "" : u.username,
				"name", u.name, "line", u.line, "profilePictureLink", profilePhotoLink(u.id), "one_to_many", false,
				"followers_count", String.valueOf(s.followers(u.id).size()), "chat_room_type", 1,
				"iFollow", s.follows(me, u.id));
	}

	static int roomType(State.Room r) {
		return r.anonymous ? 3 : 2;
	}

	// ---- accounts

	private static void signIn(Call c, State s) throws IOException {
		String key = c.get("key", ""), code = c.get("code", "");
		State.User u = s.userByEmail(key);
		if (u == null)
			u = s.userByName(key);
		if (u == null || u.password == null || !u.password.equals(code)) {
			c.failed("wrong email or password");
			return;
		}
		c.ok("user_id", String.valueOf(u.id));
	}

	private static void signUp(Call c, State s) throws IOException {
		String type = c.get("type", "1");
		if (type.equals("4")) {
			String googleId = c.get("uid", c.get("key"));
			State.User u = s.userByGoogle(googleId);
			if (u == null) {
				u = newUser(s, c.get("username"));
				u.googleId = googleId;
				u.email = c.get("email");
				u.name = c.get("username", "");
			}
			c.ok("user_id", String.valueOf(u.id));
			return;
		}
		if (type.equals("3")) {
			c.ok("user_id", String.valueOf(facebookUser(s, c.get("uid", c.get("key")), c.get("username"), c.get("email")).id));
			return;
		}
		String username = c.get("username", "").trim(), email = c.get("key", "").trim(), password = c.get("code", "");
		if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
			c.failed("missing fields");
			return;
		}
		if (s.userByName(username) != null) {
			c.failed("username already exists");
			return;
		}
		if (s.userByEmail(email) != null) {
			c.failed("email already exists");
			return;
		}
		State.User u = newUser(s, username);
		u.email = email;
		u.password = password;
		c.ok("user_id", String.valueOf(u.id));
	}

	/** Signs up or signs in with a Facebook id: the same call does both. */
	private static void signUpFacebook(Call c, State s) throws IOException {
		String fbId = c.get("uid");
		if (fbId == null || fbId.isEmpty()) {
			c.failed("missing uid");
			return;
		}
		c.ok("user_id", String.valueOf(facebookUser(s, fbId, c.get("username"), c.get("email")).id));
	}

	static State.User facebookUser(State s, String fbId, String name, String email) {
		State.User u = s.userByFb(fbId);
		if (u == null) {
			u = newUser(s, name);
			u.fbId = fbId;
			u.email = email;
			u.name = name == null ? "" : name;
		}
		return u;
	}

	private static void credentialExists(Call c, State s) throws IOException {
		String type = c.get("type", "1"), key = c.get("key", "");
		State.User u = type.equals("4") ? s.userByGoogle(key) : type.equals("3") ? s.userByFb(key) : s.userByEmail(key);
		c.ok("user_id", u == null ? "" : String.valueOf(u.id));
	}

	/** A new user; a wanted username that is taken or not plain gets a number added. */
	private static State.User newUser(State s, String wanted) {
		State.User u = new State.User();
		u.id = s.newId();
		String base = wanted == null ? "" : wanted.replaceAll("[^A-Za-z0-9_.]", "");
		if (base.isEmpty())
			base = "user";
		String name = base;
		for (int n = 2; s.userByName(name) != null; n++)
			name = base + n;
		u.username = name;
		s.users.put(u.id, u);
		return u;
	}

	private static void validateUsername(Call c, State s) throws IOException {
		State.User other = s.userByName(c.get("username", ""));
		if (other != null && other.id != c.me())
			c.failed(1);
		else
			c.ok();
	}

	private static void updateProfile(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		if (u == null) {
			c.failed(0);
			return;
		}
		String username = c.get("username"), anon = c.get("anonymousNick");
		State.User other = username == null ? null : s.userByName(username);
		if (other != null && other != u) {
			c.failed(1);
			return;
		}
		if (anon != null && !anon.isEmpty())
			for (State.User x : s.users.values())
				if (x != u && anon.equalsIgnoreCase(x.anonNick)) {
					c.failed(2);
					return;
				}
		if (username != null && !username.isEmpty())
			u.username = username;
		if (anon != null)
			u.anonNick = anon;
		if (c.get("name") != null)
			u.name = c.get("name");
		if (c.get("line") != null)
			u.line = c.get("line");
		c.ok();
	}

	private static void afterIntro(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		if (u == null) {
			c.failed("no such user");
			return;
		}
		u.afterIntro = true;
		c.ok();
	}

	/** The older profile edit: its answer is XML with an update element. */
	private static void editProfile(Call c, State s) throws IOException {
		State.User u = s.user(c.num("userId", -1));
		String result = "failed";
		if (u != null) {
			State.User other = c.get("username") == null ? null : s.userByName(c.get("username"));
			if (other == null || other == u) {
				if (c.get("name") != null)
					u.name = c.get("name");
				if (c.get("line") != null)
					u.line = c.get("line");
				if (c.get("username") != null && !c.get("username").isEmpty())
					u.username = c.get("username");
				result = "ok";
			}
		}
		c.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><update>" + result + "</update></response>");
	}

	private static void insertUserInfo(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		if (u == null) {
			c.json(Json.obj("data", Json.obj("result", "failed", "error", "no such user")));
			return;
		}
		if (given(c.get("birthday")))
			u.birthday = c.get("birthday");
		if (given(c.get("gender")))
			u.gender = c.get("gender");
		if (given(c.get("country_code")))
			u.countryCode = c.get("country_code");
		if (given(c.get("city")))
			u.city = c.get("city");
		c.json(Json.obj("data", Json.obj("result", "success")));
	}

	private static boolean given(String v) {
		return v != null && !v.isEmpty() && !v.equals("NO_TOKEN");
	}

	// ---- handshake

	private static void handshake(Call c, State s) throws IOException {
		State.User u = s.user(c.num("userId", -1));
		String country = u != null && u.countryCode != null ? u.countryCode.toUpperCase() : "US";
		if (u != null)
			u.country = country;
		c.data(Json.obj(
				"must_update_version", 0,
				"should_update_version", 0,
				"country", country,
				"s3", Json.obj("key", S3_KEY, "secret", S3_SECRET, "bucketName", PUBLIC_BUCKET),
				"configuration", Json.obj("enable_anon_sms", true,
						"anonymous_photo", StandIn.BASE + "photo.php?n=" + Media.ANONYMOUS_PHOTO),
				"pm", Json.obj("pm_key", PM_KEY, "pm_secret", PM_SECRET,
						"private_bucket_upload_name", UPLOAD_BUCKET, "private_bucket_download", DOWNLOAD_BUCKET),
				"links", Json.obj("bucket", PUBLIC_BUCKET, "deploy", StandIn.BASE, "flash", StandIn.BASE,
						"webPhoto", StandIn.BASE + "photo.php?n="),
				"ask", Json.obj("show_ask_button", true)));
	}

	private static String randomKey(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		SecureRandom r = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(r.nextInt(chars.length())));
		return sb.toString();
	}

	// ---- profiles

	private static void profile(Call c, State s) throws IOException {
		long me = c.num("me", -1);
		String username = c.get("username");
		long id = c.num("profile", -1);
		if (username == null && id == -1) {
			c.data(Json.obj("result", "failed", "error", "missing profile id"));
			return;
		}
		State.User u = username != null ? s.userByName(username) : s.user(id);
		if (u == null && username != null) {
			for (State.Room r : s.rooms.values())
				if (!r.deleted && r.name.equalsIgnoreCase(username))
					id = r.id;
		}
		State.Room room = u == null ? s.room(id) : null;
		if (u == null && room == null) {
			c.data(Json.obj("result", "failed", "error", "profile does not exist"));
			return;
		}
		c.data(Json.obj("result", "ok", "profile", u != null ? userProfile(s, u, me) : roomProfile(s, room, me)));
	}

	private static Map<String, Object> userProfile(State s, State.User u, long me) {
		int photos = 0, texts = 0, likes = 0;
		for (State.Post p : s.posts.values())
			if (p.author == u.id && !p.deleted) {
				if (p.type == 1)
					texts++;
				else
					photos++;
				likes += p.likers.size();
			}
		List<Object> rooms = new ArrayList<>();
		for (State.Room r : s.rooms.values())
			if (r.owner == u.id && !r.deleted)
				rooms.add(Json.obj("room_id", r.id, "user_id", r.owner, "name", r.name, "line", r.line,
						"photo", roomPhotoLink(r.id), "type", roomType(r), "is_anonymous", r.anonymous ? 1 : 0,
						"time", r.created, "blocked", 0));
		List<String> tags = u.hashtags.isEmpty() ? Arrays.asList("") : new ArrayList<>();
		for (String t : u.hashtags)
			tags.add("#" + t);
		return Json.obj("user_id", String.valueOf(u.id), "user_name", u.username, "name", u.name, "line", u.line,
				"profilePictureLink", profilePhotoLink(u.id),
				"score_photo", String.valueOf(photos), "score_text", String.valueOf(texts),
				"score_count", String.valueOf(likes), "score_level", String.valueOf(1 + likes / 10),
				"FollowersCount", String.valueOf(s.followers(u.id).size()),
				"FollowingCount", String.valueOf(s.following(u.id).size()),
				"followed_by_me", s.follows(me, u.id), "show_follow_button", me != u.id,
				"show_confess_button", me != u.id && u.phone != null, "change_username", me == u.id,
				"anonymous_nick_name", u.anonNick, "hasPhoneNumber", u.phone != null,
				"is_anonymous", 0, "blocked", s.blocked(me, u.id) ? 1 : 0, "room_id", -1,
				"chat_room_online_counter", 0, "original_user_name", u.username,
				"hashtags", tags, "user_rooms", rooms.isEmpty() ? null : rooms);
	}

	private static Map<String, Object> roomProfile(State s, State.Room r, long me) {
		State.User owner = s.user(r.owner);
		int online = 0;
		for (State.User x : s.users.values())
			if (x.online && x.onlineRoom == r.id)
				online++;
		return Json.obj("user_id", String.valueOf(r.id), "user_name", r.name, "name", r.name, "line", r.line,
				"profilePictureLink", roomPhotoLink(r.id), "isOneToManyAccount", true,
				"FollowersCount", String.valueOf(s.followers(r.id).size()), "FollowingCount", "0",
				"followed_by_me", s.follows(me, r.id), "show_follow_button", me != r.owner,
				"show_confess_button", false, "change_username", me == r.owner,
				"is_anonymous", r.anonymous ? 1 : 0, "blocked", 0, "room_id", r.id,
				"chat_room_online_counter", online,
				"original_user_name", owner == null ? "" : owner.username, "hashtags", Arrays.asList(""));
	}

	// ---- settings backup (both post to the bare cmd/ path) and tracking

	private static void settings(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		if (u == null) {
			c.failed("no such user");
			return;
		}
		boolean backup = false;
		for (String key : SETTINGS)
			if (c.get(key) != null) {
				u.settings.put(key, c.get(key));
				backup = true;
			}
		if (backup)
			c.ok();
		else
			c.ok("settings", u.settings);
	}

	private static void openUrl(Call c, State s) throws IOException {
		s.note("openurl", c.params);
		c.ok();
	}

	private static void notifySource(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		if (u != null)
			for (String key : new String[] {"source", "medium", "term", "content", "campaign"})
				if (c.get(key) != null)
					u.referrer.put(key, c.get(key));
		c.ok();
	}

	/** The one test the app runs (START_APP_TAB_VER_4340): users split into two groups by id. */
	private static void abTest(Call c, State s) throws IOException {
		String action = c.get("action", "");
		State.User u = s.user(c.me());
		if (!action.startsWith("START_APP_TAB") || u == null) {
			c.json(Json.obj("data", Json.obj("error", "no such test")));
			return;
		}
		String value = u.abValues.computeIfAbsent(action, k -> String.valueOf(u.id % 2));
		c.json(Json.obj("success", true, "data", Json.obj("result", value)));
	}

	private static void abResult(Call c, State s) throws IOException {
		s.note("ab_result", c.params);
		c.ok();
	}

	private static void pushToken(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		String token = c.get("token");
		if (u == null || token == null) {
			c.failed("missing user or token");
			return;
		}
		u.pushToken = token;
		c.ok();
	}
}

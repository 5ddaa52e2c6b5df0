/*
 * Part of the server stand-in (stands in for the app's server, which can't be had): follows and
 * the follower/following lists, search, Facebook friends, hashtags, presence and activities.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers the handlers for follows, user and room lists, search, Facebook friend matching,
 * hashtags, presence and activities, and runs them all against one shared `State`. A follow is
 * kept in `s.following(me)`, and the first time one is added, an activity of type 5 is written for
 * the user, or for the room's owner. Paged lists give at most 20 items from a 1-based `startAt`. A
 * user counts as online while the online flag is set, or for ten minutes after `lastAlive` was
 * last set. Each stored activity is sent back with the action the client should offer for it.
 */
final class Social {

	private Social() {
	}

	private static final int PAGE = 20;
	/** Seen within this time (last_alive or setOnline) counts as online. */
	private static final long ONLINE_MS = 10 * 60 * 1000L;

	static void register(Map<String, StandIn.Handler> routes) {
		routes.put("follow/follow.php", Social::follow);
		routes.put("follow/getFollowersList.php", (c, s) -> pagedUsers(c, s, true));
		routes.put("follow/getFollowingList.php", (c, s) -> pagedUsers(c, s, false));
		routes.put("getFollowersList.php", Social::subscribers);
		routes.put("getFollowingList.php", Social::followingThreads);
		routes.put("search/search_ppl.php", (c, s) -> searchPeople(c, s, false));
		routes.put("search/search_match.php", (c, s) -> searchPeople(c, s, true));
		routes.put("search/search_chatrooms.php", Social::searchRooms);
		routes.put("friends/updateUserFBFriends.php", Social::fbFriends);
		routes.put("hashtags/setUserHashtags.php", Social::setHashtags);
		routes.put("hashtags/getUserHashtags.php", Social::userHashtags);
		routes.put("hashtags/getHotHashtags.php", Social::hotHashtags);
		routes.put("online/setOnline.php", Social::setOnline);
		routes.put("online/getOnlineFriends.php", Social::onlineFriends);
		routes.put("last_alive.php", Social::lastAlive);
		routes.put("onAir.php", Social::onAir);
		routes.put("activities/activities.php", Social::activities);
	}

	// ---- follows

	/** follow=2 follows; 1 unfollows; 0 unfollows and ends the friendship (the same here). */
	private static void follow(Call c, State s) throws IOException {
		long me = c.me();
		if (s.user(me) == null) {
			c.failed("no such user");
			return;
		}
		List<String> targets = c.get("userIds") != null ? Json.strings(c.get("userIds"))
				: Collections.singletonList(c.get("userId", ""));
		boolean follow = c.get("follow", "2").equals("2");
		int changed = 0;
		for (String t : targets) {
			long id;
			try {
				id = Long.parseLong(t);
			} catch (NumberFormatException e) {
				continue;
			}
			if (id == me || (s.user(id) == null && s.room(id) == null))
				continue;
			if (follow) {
				if (s.following(me).add(id)) {
					State.Room room = s.room(id);
					s.activity(room == null ? id : room.owner, me, 5, room == null ? "started following you"
							: "started following " + room.name, -1, -1);
				}
			} else {
				s.following(me).remove(id);
			}
			changed++;
		}
		if (changed == 0)
			c.failed("no such user");
		else
			c.ok();
	}

	/** The Volley lists: startAt is 0 first, then the count loaded + 1 (a 1-based next index). */
	private static void pagedUsers(Call c, State s, boolean followers) throws IOException {
		long me = c.me(), id = c.num("userId", me);
		long startAt = c.num("startAt", 0);
		int from = (int) (startAt > 0 ? startAt - 1 : 0);
		List<Map<String, Object>> all = new ArrayList<>();
		List<Long> ids = followers ? s.followers(id) : new ArrayList<>(s.following(id));
		for (long x : ids) {
			Map<String, Object> item = item(s, x, me);
			if (item != null)
				all.add(item);
		}
		c.ok("users", all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size())));
	}

	/** A user or a room as a list item, or null when neither exists. */
	private static Map<String, Object> item(State s, long id, long me) {
		State.User u = s.user(id);
		if (u != null)
			return Accounts.userItem(s, u, me);
		State.Room r = s.room(id);
		if (r == null)
			return null;
		return Json.obj("user_id", String.valueOf(r.id), "user_name", r.name, "name", r.name, "line", r.line,
				"profilePictureLink", Accounts.roomPhotoLink(r.id), "one_to_many", true,
				"followers_count", String.valueOf(s.followers(r.id).size()), "chat_room_type", Accounts.roomType(r),
				"iFollow", s.follows(me, r.id));
	}

	private static void subscribers(Call c, State s) throws IOException {
		long id = c.num("userId", -1);
		List<Map<String, Object>> out = new ArrayList<>();
		for (long x : s.followers(id)) {
			Map<String, Object> item = item(s, x, id);
			if (item != null)
				out.add(item);
		}
		c.ok("subscribers", out);
	}

	/** What a user follows, for the threads restored after sign-in (the key is username here). */
	private static void followingThreads(Call c, State s) throws IOException {
		long id = c.num("userId", -1);
		List<Map<String, Object>> out = new ArrayList<>();
		for (long x : s.following(id)) {
			State.User u = s.user(x);
			State.Room r = s.room(x);
			if (u != null)
				out.add(Json.obj("user_id", String.valueOf(u.id), "username", u.username, "name", u.name));
			else if (r != null)
				out.add(Json.obj("user_id", String.valueOf(r.id), "username", r.name, "name", r.name));
		}
		c.ok("following", out);
	}

	// ---- search

	private static boolean matches(String keyword, String... fields) {
		if (keyword == null || keyword.isEmpty())
			return true;
		String k = keyword.toLowerCase(Locale.ROOT).replace("#", "").replace("@", "");
		for (String f : fields)
			if (f != null && f.toLowerCase(Locale.ROOT).contains(k))
				return true;
		return false;
	}

	/** search_ppl finds people by name, line or hashtag; search_match suggests people not yet followed. */
	private static void searchPeople(Call c, State s, boolean suggest) throws IOException {
		long me = c.me();
		String keyword = c.get("search");
		List<State.User> found = new ArrayList<>();
		for (State.User u : s.users.values()) {
			if (u.id == me || s.blocked(u.id, me))
				continue;
			if (suggest && s.follows(me, u.id))
				continue;
			if (matches(keyword, u.username, u.name, u.line, String.join(" ", u.hashtags)))
				found.add(u);
		}
		if (suggest)
			found.sort((a, b) -> s.followers(b.id).size() - s.followers(a.id).size());
		List<Map<String, Object>> out = new ArrayList<>();
		for (State.User u : found)
			out.add(Accounts.userItem(s, u, me));
		c.ok("search_results", out);
	}

	private static void searchRooms(Call c, State s) throws IOException {
		long me = c.me();
		List<Map<String, Object>> out = new ArrayList<>();
		for (State.Room r : s.rooms.values())
			if (!r.deleted && matches(c.get("search"), r.name, r.line))
				out.add(Json.obj("room_id", String.valueOf(r.id), "name", r.name, "line", r.line,
						"photo", Accounts.roomPhotoLink(r.id), "one_to_many", true,
						"followers_count", String.valueOf(s.followers(r.id).size()),
						"chat_room_type", Accounts.roomType(r), "iFollow", s.follows(me, r.id)));
		c.ok("search_results", out);
	}

	/** The users among the given Facebook ids (or matching a search), as XML profile elements. */
	private static void fbFriends(Call c, State s) throws IOException {
		long me = c.me();
		List<String> fbids = Json.strings(c.get("fbids"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><profiles>");
		for (State.User u : s.users.values()) {
			if (u.id == me)
				continue;
			boolean friend = u.fbId != null && fbids.contains(u.fbId);
			if (friend || (c.get("search") != null && matches(c.get("search"), u.username, u.name)))
				xml.append("<profile><username>").append(esc(u.username)).append("</username><name>")
						.append(esc(State.shown(u))).append("</name><userId>").append(u.id)
						.append("</userId><profilePicture>").append(esc(Accounts.profilePhotoLink(u.id)))
						.append("</profilePicture><line>").append(esc(u.line)).append("</line><fbfriend>")
						.append(friend ? 1 : 0).append("</fbfriend></profile>");
		}
		c.xml(xml.append("</profiles>").toString());
	}

	static String esc(String v) {
		return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- hashtags

	private static void setHashtags(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		if (u == null) {
			c.failed("no such user");
			return;
		}
		u.hashtags.clear();
		for (String t : c.get("hashtags", "").split("[\\s,]+")) {
			t = t.replace("#", "").trim();
			if (!t.isEmpty() && !u.hashtags.contains(t))
				u.hashtags.add(t);
		}
		c.ok();
	}

	private static void userHashtags(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		c.ok("hashtags", u == null ? new ArrayList<>() : u.hashtags);
	}

	/** The most used tags, each as "#tag" (the intro's tap adds only words that start with '#'). */
	private static void hotHashtags(Call c, State s) throws IOException {
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (State.User u : s.users.values())
			for (String t : u.hashtags)
				counts.merge("#" + t.toLowerCase(Locale.ROOT), 1, Integer::sum);
		List<String> hot = new ArrayList<>(counts.keySet());
		hot.sort((a, b) -> counts.get(b) - counts.get(a));
		c.ok("hashtags", hot.subList(0, Math.min(20, hot.size())));
	}

	// ---- presence

	/** AsyncIsOnline's call: me, roomId (the room entered, "0" for none), online ("1" online, "0" offline). */
	private static void setOnline(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		if (u == null) {
			c.failed("no such user");
			return;
		}
		u.online = c.get("online", "1").equals("1");
		u.onlineRoom = u.online ? parse(c.get("roomId", "0")) : 0;
		u.lastAlive = u.online ? System.currentTimeMillis() : 0;
		c.ok();
	}

	private static long parse(String v) {
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean online(State.User u) {
		return u.online || System.currentTimeMillis() - u.lastAlive < ONLINE_MS;
	}

	private static void onlineFriends(Call c, State s) throws IOException {
		long me = c.me();
		List<Object> friends = new ArrayList<>(), suggests = new ArrayList<>();
		for (State.User u : s.users.values()) {
			if (u.id == me || !online(u) || s.blocked(u.id, me))
				continue;
			Map<String, Object> item = Json.obj("user_id", u.id, "room_id", u.onlineRoom > 0 ? u.onlineRoom : -1,
					"name", u.name, "user_name", u.username, "line", u.line);
			(s.follows(me, u.id) ? friends : suggests).add(item);
		}
		c.ok("online_friends", friends, "online_suggests", suggests);
	}

	private static void lastAlive(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		if (u != null)
			u.lastAlive = System.currentTimeMillis();
		c.ok();
	}

	private static void onAir(Call c, State s) throws IOException {
		s.note("onAir", c.params);
		c.ok();
	}

	// ---- activities

	private static void activities(Call c, State s) throws IOException {
		long me = c.me();
		List<Object> out = new ArrayList<>();
		for (State.Activity a : s.activities.getOrDefault(me, new ArrayList<>())) {
			State.User from = s.user(a.source);
			if (from == null)
				continue;
			boolean iFollow = s.follows(me, a.source);
			State.Post post = a.messageId > 0 ? s.posts.get(a.messageId) : null;
			String action;
			switch (a.type) {
			case 2: case 9: case 10:
				action = post != null ? "show_post" : "show_profile";
				break;
			case 5: case 30:
				action = iFollow ? "show_chat_button" : "show_follow_button";
				break;
			default:
				action = "show_profile";
			}
			Map<String, Object> content = null;
			if (post != null) {
				content = Messaging.postObject(s, post, me);
				content.put("is_public", "01");
				content.put("count", post.likers.size());
			}
			out.add(Json.obj("user_name", from.username, "name", from.name,
					"profilePictureLink", Accounts.profilePhotoLink(from.id), "sourceUserId", a.source,
					"targetUserId", a.target, "type", a.type, "time", a.time, "text", a.text, "action", action,
					"messageId", a.messageId, "iFollow", iFollow, "message_content", content, "ask_id", a.askId));
		}
		c.ok("activities", out);
	}
}

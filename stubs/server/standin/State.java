/*
 * Part of the server stand-in (stands in for the app's server, which can't be had): everything it
 * keeps, in memory for the life of the JVM. Handlers read and change it under its lock.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class State {

	/** An account; chat rooms share its id space. */
	static final class User {
		long id;
		String email, password, fbId, googleId;
		String username, name = "", line = "", anonNick = "";
		String birthday, gender, countryCode, city, country;
		String photo; // key in files, or null
		List<String> hashtags = new ArrayList<>();
		String phone, pushToken;
		boolean afterIntro, online;
		long onlineRoom;
		long lastAlive;
		Map<String, String> settings = new HashMap<>();
		Map<String, String> referrer = new HashMap<>();
		Map<String, String> abValues = new HashMap<>();
		int freeSms = 3;
		String created = now();
	}

	static final class Room {
		long id, owner;
		String name, line = "";
		boolean anonymous, deleted;
		String photo; // key in files, or null
		String created = now();
	}

	/** One delivery of a message to one recipient; it stays until that recipient confirms it. */
	static final class Msg {
		long id, source, target, original = -1, generic = -1, recipient;
		int type, chatRoomType = 1;
		String content, time = now();
		boolean cast, forward, alert = true, confirmed;
	}

	/** A public post (to followers, target 300), with its likes. */
	static final class Post {
		long generic, author, original = -1;
		int type;
		String content, time = now();
		boolean forward, deleted;
		Set<Long> likers = new LinkedHashSet<>();
	}

	static final class Activity {
		long source, target, messageId = -1, askId = -1;
		int type;
		String text = "", time = now();
	}

	static final class Ask {
		long id, author;
		String text, time = now();
		Set<Long> reportedBy = new HashSet<>();
		List<Answer> answers = new ArrayList<>();
	}

	static final class Answer {
		long author;
		String text, time = now();
	}

	static final class StoredFile {
		final byte[] bytes;
		final String contentType;

		StoredFile(byte[] bytes, String contentType) {
			this.bytes = bytes;
			this.contentType = contentType;
		}
	}

	static final class Sticker {
		int id, category, type;
		String content;
		double price;
	}

	static final class StickerCategory {
		int id, position, pixelSize = 140;
		String name, storeString, defaultPhoto;
		List<Sticker> stickers = new ArrayList<>();
	}

	static final class SmsText {
		long id, author;
		String text, time = now();
		Set<Long> likers = new LinkedHashSet<>();
	}

	static final class SmsCategory {
		String name, color;
		boolean discover, tipFocus;
		List<String> messages = new ArrayList<>();
	}

	static final class Game {
		long session, manager, other;
		String gameId, gameName, started = now(), ended;
	}

	private long nextId = 100;
	private long nextMessageId = 1;
	private long nextGenericId = 1;

	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<Long, Room> rooms = new LinkedHashMap<>();
	/** follower -> the users and rooms followed, in order. */
	final Map<Long, LinkedHashSet<Long>> follows = new HashMap<>();
	/** blocker -> blocked. */
	final Map<Long, Set<Long>> blocks = new HashMap<>();
	/** recipient -> every delivery to them; receiveMessages gives the unconfirmed ones. */
	final Map<Long, List<Msg>> inbox = new HashMap<>();
	final Map<Long, Post> posts = new LinkedHashMap<>();
	final Map<Long, List<Activity>> activities = new HashMap<>();
	final Map<Long, Ask> asks = new LinkedHashMap<>();
	final Map<String, StoredFile> files = new HashMap<>();
	/** bucket -> key -> object. */
	final Map<String, Map<String, StoredFile>> buckets = new HashMap<>();
	final List<StickerCategory> stickerCategories = new ArrayList<>();
	final Map<String, List<String>> stickerResponds = new LinkedHashMap<>();
	final List<SmsCategory> smsCategories = new ArrayList<>();
	final Map<Long, SmsText> smsTexts = new LinkedHashMap<>();
	/** Texts the users sent through send_sms.php: the gateway that would deliver them is not rebuilt. */
	final List<Map<String, Object>> sentSms = new ArrayList<>();
	final Map<Long, String> phoneCodes = new HashMap<>();
	final Map<Long, String> pendingPhones = new HashMap<>();
	final Map<Long, Integer> codeFailures = new HashMap<>();
	final Map<Long, Long> codeSentAt = new HashMap<>();
	final Map<Long, Game> games = new HashMap<>();
	final List<Map<String, String>> log = new ArrayList<>(); // reports, clicks, promotions, sign-ups for paid posts
	final Map<String, Long> fbTokens = new HashMap<>();
	final Map<String, String> fbNames = new HashMap<>();
	final Map<String, List<String>> mixpanel = new HashMap<>();

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** A new user or room id: at least 3 digits, never 300 and never 10000..20000 (cast ids). */
	long newId() {
		long id = nextId++;
		if (id == 300)
			id = nextId++;
		if (id >= 10000 && id <= 20000) {
			nextId = 20001;
			id = nextId++;
		}
		return id;
	}

	long newMessageId() {
		return nextMessageId++;
	}

	long newGenericId() {
		return nextGenericId++;
	}

	User user(long id) {
		return users.get(id);
	}

	/** Names compare as in the server's SQL: case and trailing spaces ignored. */
	User userByName(String username) {
		for (User u : users.values())
			if (u.username != null && u.username.stripTrailing().equalsIgnoreCase(username.stripTrailing()))
				return u;
		return null;
	}

	User userByEmail(String email) {
		for (User u : users.values())
			if (u.email != null && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	User userByFb(String fbId) {
		for (User u : users.values())
			if (fbId != null && fbId.equals(u.fbId))
				return u;
		return null;
	}

	User userByGoogle(String googleId) {
		for (User u : users.values())
			if (googleId != null && googleId.equals(u.googleId))
				return u;
		return null;
	}

	Room room(long id) {
		Room r = rooms.get(id);
		return r == null || r.deleted ? null : r;
	}

	boolean follows(long follower, long target) {
		Set<Long> s = follows.get(follower);
		return s != null && s.contains(target);
	}

	Set<Long> following(long follower) {
		return follows.computeIfAbsent(follower, k -> new LinkedHashSet<>());
	}

	List<Long> followers(long target) {
		List<Long> out = new ArrayList<>();
		for (Map.Entry<Long, LinkedHashSet<Long>> e : follows.entrySet())
			if (e.getValue().contains(target))
				out.add(e.getKey());
		return out;
	}

	boolean blocked(long blocker, long other) {
		Set<Long> s = blocks.get(blocker);
		return s != null && s.contains(other);
	}

	void deliver(Msg m) {
		if (blocked(m.recipient, m.original > 0 ? m.original : m.source))
			return;
		m.id = newMessageId();
		inbox.computeIfAbsent(m.recipient, k -> new ArrayList<>()).add(m);
	}

	void activity(long to, long from, int type, String text, long messageId, long askId) {
		if (to == from)
			return;
		Activity a = new Activity();
		a.source = from;
		a.target = to;
		a.type = type;
		a.text = text;
		a.messageId = messageId;
		a.askId = askId;
		activities.computeIfAbsent(to, k -> new ArrayList<>()).add(0, a);
	}

	void note(String what, Map<String, String> params) {
		Map<String, String> entry = new HashMap<>(params);
		entry.put("what", what);
		entry.put("time", now());
		log.add(entry);
	}

	/** The name shown for a user: the nickname, else the username. */
	static String shown(User u) {
		return u.name != null && !u.name.isEmpty() ? u.name : (u.username == null ? "" : u.username);
	}
}

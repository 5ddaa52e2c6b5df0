/*
 * Part of the server stand-in (stands in for the app's server, which can't be had): messages and
 * their delivery, public posts and likes, blocks and reports, chat rooms, ask and answer, games.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Messaging {

	private Messaging() {
	}

	/** The public target: a post to one's followers. */
	static final long PUBLIC = 300;
	private static final int PAGE = 20;
	/** What ask.php turns away. */
	private static final List<String> RESTRICTED = Arrays.asList("fuck", "shit", "bitch", "cunt");

	static void register(Map<String, StandIn.Handler> routes) {
		routes.put("sendPrivateMessage.php", Messaging::sendText);
		routes.put("insertPrivatePhoto.php", Messaging::sendMedia);
		routes.put("publishCastedVeem.php", Messaging::sendMedia);
		routes.put("messaging/receiveMessages.php", Messaging::receive);
		routes.put("confirmPrivateMessageReceived.php", Messaging::confirm);
		routes.put("messaging/readPreviewMessages.php", Messaging::preview);
		routes.put("messaging/readUserPublicPosts.php", Messaging::publicPosts);
		routes.put("messaging/forwardMessage.php", Messaging::forward);
		routes.put("getPublicMessagesInfo.php", Messaging::postsInfo);
		routes.put("likes/like.php", Messaging::like);
		routes.put("popup/user_clicked_hide.php", (c, s) -> note(c, s, "popup_hide"));
		routes.put("chats/report.php", (c, s) -> note(c, s, "report_message"));
		routes.put("block.php", Messaging::block);
		routes.put("isBlocked.php", Messaging::isBlocked);
		routes.put("promoteProfile.php", Messaging::promote);
		routes.put("receiveIntroMessage.php", (c, s) -> note(c, s, "intro_step"));
		routes.put("autoMessageAllFriends.php", Messaging::messageFbFriends);
		routes.put("chats/openChatRoom.php", Messaging::openRoom);
		routes.put("chats/updateChatRoom.php", Messaging::updateRoom);
		routes.put("chats/deleteChatRoom.php", Messaging::deleteRoom);
		routes.put("feed/getStatusText.php", Messaging::statusText);
		routes.put("ask/ask.php", Messaging::ask);
		routes.put("ask/answer.php", Messaging::answer);
		routes.put("ask/report_ask.php", Messaging::reportAsk);
		routes.put("ask/pingLinkClicked.php", (c, s) -> note(c, s, "ask_link_clicked"));
		routes.put("ask/getAnswersForStatus.php", Messaging::answers);
		routes.put("ask/signPayForPost.php", (c, s) -> note(c, s, "pay_for_post"));
		routes.put("games/startGame.php", Messaging::startGame);
		routes.put("games/endGame.php", Messaging::endGame);
	}

	private static void note(Call c, State s, String what) throws IOException {
		s.note(what, c.params);
		c.ok();
	}

	/** sendPrivateMessage, insertPrivatePhoto and publishCastedVeem answer with data as an array. */
	private static void arrayAnswer(Call c, String result, Object... more) throws IOException {
		Map<String, Object> item = Json.obj("result", result);
		item.putAll(Json.obj(more));
		c.json(Json.obj("success", result.equals("ok"), "data", Arrays.asList(item)));
	}

	static boolean isPublic(long target) {
		return target == PUBLIC || (target >= 10000 && target <= 20000);
	}

	// ---- sending and routing

	private static void sendText(Call c, State s) throws IOException {
		State.User from = s.user(c.me());
		String text = c.get("message");
		if (from == null || text == null || text.isEmpty()) {
			arrayAnswer(c, "failed");
			return;
		}
		String result = route(s, from, c.num("targetUserId", -1), 1, text, c.num("client_msg_id", -1));
		arrayAnswer(c, result, "nextStatusText", prompt(s, from.id).get("text"));
	}

	/** A sticker (isSticker=1), a veem (0: photo and voice) or a photo (false) by its file id. */
	private static void sendMedia(Call c, State s) throws IOException {
		State.User from = s.user(c.me());
		String name = c.get("name");
		if (from == null || name == null || name.isEmpty()) {
			arrayAnswer(c, "failed");
			return;
		}
		int type = c.get("isSticker", "").equals("false") ? 4 : 2;
		arrayAnswer(c, route(s, from, c.num("targetUserId", -1), type, name, c.num("client_msg_id", -1)));
	}

	/**
	 * Turns a send into deliveries: to the user, to the room's followers and owner, or (public
	 * target) to the sender's followers as a post, with the post's id sent back to the sender.
	 */
	private static String route(State s, State.User from, long target, int type, String content, long clientMsgId) {
		if (isPublic(target)) {
			State.Post p = new State.Post();
			p.generic = s.newGenericId();
			p.author = from.id;
			p.type = type;
			p.content = content;
			s.posts.put(p.generic, p);
			castPost(s, p, from.id);
			if (type == 1)
				for (String word : content.split("[^A-Za-z0-9_.@]+"))
					if (word.startsWith("@") && s.userByName(word.substring(1)) != null)
						s.activity(s.userByName(word.substring(1)).id, from.id, 10, "mentioned you", p.generic, -1);
			if (clientMsgId >= 0) {
				State.Msg update = new State.Msg();
				update.source = from.id;
				update.target = PUBLIC;
				update.original = from.id;
				update.recipient = from.id;
				update.type = 6;
				update.alert = false;
				update.content = Json.write(Json.obj("cmd", "generic_msg_id", "generic_msg_id", p.generic,
						"client_msg_id", clientMsgId));
				s.deliver(update);
			}
			return "ok";
		}
		State.Room room = s.room(target);
		if (room != null) {
			List<Long> members = s.followers(room.id);
			if (!members.contains(room.owner))
				members.add(room.owner);
			for (long member : members) {
				if (member == from.id)
					continue;
				State.Msg m = message(from, type, content);
				m.source = room.id;
				m.target = member;
				m.recipient = member;
				m.chatRoomType = Accounts.roomType(room);
				s.deliver(m);
			}
			return "ok";
		}
		State.User to = s.user(target);
		if (to == null || to.id == from.id)
			return "failed";
		State.Msg m = message(from, type, content);
		m.source = from.id;
		m.target = to.id;
		m.recipient = to.id;
		s.deliver(m);
		return "ok";
	}

	private static State.Msg message(State.User from, int type, String content) {
		State.Msg m = new State.Msg();
		m.original = from.id;
		m.type = type;
		m.content = content;
		return m;
	}

	/** A post goes to the followers of whoever posts or forwards it. */
	private static void castPost(State s, State.Post p, long poster) {
		for (long follower : s.followers(poster)) {
			if (s.user(follower) == null)
				continue;
			State.Msg m = new State.Msg();
			m.source = poster;
			m.target = PUBLIC;
			m.recipient = follower;
			m.original = p.forward ? p.original : poster;
			m.type = p.type;
			m.content = p.content;
			m.generic = p.generic;
			m.cast = true;
			m.forward = p.forward;
			s.deliver(m);
		}
	}

	/** Text as the app reads it: through Html.fromHtml, so markup characters are escaped. */
	static String html(String text, int type) {
		String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return type == 3 ? t : t.replace("\r\n", "<br>").replace("\n", "<br>");
	}

	private static Map<String, Object> messageObject(State s, State.Msg m) {
		State.User source = s.user(m.source), original = s.user(m.original);
		State.Room room = s.room(m.source);
		String name, userName, picture;
		if (room != null) {
			name = room.name;
			userName = room.name;
			picture = Accounts.roomPhotoLink(room.id);
		} else {
			name = source == null ? "" : source.name;
			userName = source == null ? "" : source.username;
			picture = Accounts.profilePhotoLink(m.source);
		}
		String originalName = original == null ? "" : original.name;
		String originalUserName = original == null ? "" : original.username;
		if (room != null && room.anonymous && original != null && !original.anonNick.isEmpty()) {
			originalName = original.anonNick;
			originalUserName = original.anonNick;
		}
		return Json.obj("id", m.id, "source_user_id", m.source, "target_user_id", m.target, "name", name,
				"user_name", userName, "message_type", m.type, "deleted", 0, "generic_message_id", m.generic,
				"content", html(m.content, m.type), "is_cast", m.cast, "is_share", true,
				"original_user_id", m.original, "original_user_name", originalUserName, "original_name", originalName,
				"is_forward", m.forward, "show_follow_button", m.forward && !s.follows(m.recipient, m.original),
				"suggested", false, "chat_room_type", m.chatRoomType, "time", m.time,
				"profilePictureLink", picture, "alert", m.alert ? 1 : 0);
	}

	private static void receive(Call c, State s) throws IOException {
		long me = c.me();
		long only = c.num("sourceUserId", -1);
		List<Object> out = new ArrayList<>();
		for (State.Msg m : s.inbox.getOrDefault(me, new ArrayList<>()))
			if (!m.confirmed && (only == -1 || m.source == only))
				out.add(messageObject(s, m));
		c.ok("messages", out);
	}

	/** messageId (one) or messageIds (several, split by |): delivered, not given again. */
	private static void confirm(Call c, State s) throws IOException {
		List<String> ids = new ArrayList<>();
		if (c.get("messageId") != null)
			ids.add(c.get("messageId"));
		if (c.get("messageIds") != null)
			ids.addAll(Arrays.asList(c.get("messageIds").split("\\|")));
		int n = 0;
		for (State.Msg m : s.inbox.getOrDefault(c.me(), new ArrayList<>()))
			if (!m.confirmed && ids.contains(String.valueOf(m.id))) {
				m.confirmed = true;
				n++;
			}
		c.ok("confirmed", n);
	}

	/** The latest message from one source, for the floating window. */
	private static void preview(Call c, State s) throws IOException {
		long source = c.num("sourceUserId", -1);
		int limit = (int) c.num("limit", 1);
		List<State.Msg> all = s.inbox.getOrDefault(c.me(), new ArrayList<>());
		List<Object> out = new ArrayList<>();
		for (int i = all.size() - 1; i >= 0 && out.size() < limit; i--) {
			State.Msg m = all.get(i);
			if (m.source == source && m.type != 6) {
				Map<String, Object> o = messageObject(s, m);
				out.add(Json.obj("source_user_id", String.valueOf(m.source), "user_name", o.get("user_name"),
						"name", o.get("name"), "content", o.get("content"), "chat_room_type", String.valueOf(m.chatRoomType)));
			}
		}
		c.ok("messages", out);
	}

	// ---- public posts

	static Map<String, Object> postObject(State s, State.Post p, long me) {
		State.User author = s.user(p.author), original = s.user(p.original);
		return Json.obj("id", p.generic, "source_user_id", p.author, "target_user_id", PUBLIC,
				"name", author == null ? "" : author.name, "user_name", author == null ? "" : author.username,
				"message_type", p.type, "deleted", p.deleted ? 1 : 0, "generic_message_id", p.generic,
				"content", html(p.content, p.type), "is_cast", true, "likes_count", p.likers.size(), "is_share", true,
				"original_user_id", p.forward ? p.original : p.author,
				"original_user_name", original == null ? (author == null ? "" : author.username) : original.username,
				"original_name", original == null ? (author == null ? "" : author.name) : original.name,
				"is_forward", p.forward, "show_follow_button", me != p.author && !s.follows(me, p.author),
				"i_liked", p.likers.contains(me), "chat_room_type", 1, "time", p.time,
				"profilePictureLink", Accounts.profilePhotoLink(p.author), "alert", 1);
	}

	/** One post (messageId), or a user's posts newest first (sourceUserId, from startAt). */
	private static void publicPosts(Call c, State s) throws IOException {
		long me = c.me();
		List<Object> out = new ArrayList<>();
		if (c.get("messageId") != null) {
			State.Post p = s.posts.get(c.num("messageId", -1));
			if (p != null && !p.deleted)
				out.add(postObject(s, p, me));
			c.ok("messages", out);
			return;
		}
		long author = c.num("sourceUserId", me);
		List<State.Post> mine = new ArrayList<>();
		for (State.Post p : s.posts.values())
			if (p.author == author && !p.deleted)
				mine.add(0, p);
		int from = (int) Math.max(0, c.num("startAt", 0));
		int to = c.get("startAt") == null ? mine.size() : Math.min(mine.size(), from + PAGE);
		for (int i = from; i < to; i++)
			out.add(postObject(s, mine.get(i), me));
		c.ok("messages", out);
	}

	/** The path and parameters chosen for AsyncForwardMessage: me, messageId (the post's generic id). */
	private static void forward(Call c, State s) throws IOException {
		State.User me = s.user(c.me());
		State.Post p = s.posts.get(c.num("messageId", -1));
		if (me == null || p == null || p.deleted) {
			c.failed("no such post");
			return;
		}
		State.Post f = new State.Post();
		f.generic = s.newGenericId();
		f.author = me.id;
		f.type = p.type;
		f.content = p.content;
		f.forward = true;
		f.original = p.forward ? p.original : p.author;
		s.posts.put(f.generic, f);
		castPost(s, f, me.id);
		s.activity(f.original, me.id, 9, "shared your post", p.generic, -1);
		c.ok("generic_message_id", f.generic);
	}

	private static void postsInfo(Call c, State s) throws IOException {
		List<Object> out = new ArrayList<>();
		for (String id : Json.strings(c.get("postsIds"))) {
			try {
				State.Post p = s.posts.get(Long.parseLong(id));
				if (p != null)
					out.add(Json.obj("id", p.generic, "count_likes", p.likers.size()));
			} catch (NumberFormatException ignored) {
				// not an id
			}
		}
		c.ok("messages", out);
	}

	/** like=true|false; the first like a user gives suggests sharing. */
	private static void like(Call c, State s) throws IOException {
		long me = c.me();
		State.Post p = s.posts.get(c.num("messageId", -1));
		if (s.user(me) == null || p == null) {
			c.failed("no such post");
			return;
		}
		boolean like = c.get("like", "true").equals("true");
		boolean first = false;
		if (like && p.likers.add(me)) {
			s.activity(p.author, me, 2, "liked your post", p.generic, -1);
			first = true;
			for (State.Post other : s.posts.values())
				if (other != p && other.likers.contains(me))
					first = false;
		} else if (!like) {
			p.likers.remove(me);
		}
		c.ok("suggest_share", first, "likes_count", p.likers.size());
	}

	// ---- blocks, introductions

	private static void block(Call c, State s) throws IOException {
		long other = c.num("blockedUserId", -1);
		if (c.get("action", "1").equals("1"))
			s.blocks.computeIfAbsent(c.me(), k -> new java.util.HashSet<>()).add(other);
		else if (s.blocks.containsKey(c.me()))
			s.blocks.get(c.me()).remove(other);
		c.ok();
	}

	private static void isBlocked(Call c, State s) throws IOException {
		c.ok("blocked", s.blocked(c.me(), c.num("blockedUserId", -1)) ? "yes" : "no");
	}

	/** Introduces a user to one's followers: each gets a type-3 card with a follow button. */
	private static void promote(Call c, State s) throws IOException {
		State.User me = s.user(c.me());
		long targetId = c.num("targetUserId", -1);
		State.User target = s.user(targetId);
		State.Room room = s.room(targetId);
		if (me == null || (target == null && room == null)) {
			c.failed("no such user");
			return;
		}
		String name = target != null ? target.username : room.name;
		String text = c.get("text", "@" + me.username + " introduces @" + name);
		for (long follower : s.followers(me.id)) {
			if (follower == targetId || s.user(follower) == null)
				continue;
			State.Msg m = message(me, 3, Json.write(Json.obj("text", text, "followed_user_name", name,
					"followed_user_id", String.valueOf(targetId), "isBlogger", false, "saveDB", true)));
			m.source = me.id;
			m.target = follower;
			m.recipient = follower;
			s.deliver(m);
		}
		s.activity(target != null ? target.id : room.owner, me.id, 30, "introduced you to their followers", -1, -1);
		c.ok();
	}

	/** Messages the given Facebook friends who use the app; answers how many. */
	private static void messageFbFriends(Call c, State s) throws IOException {
		State.User me = s.user(c.me());
		int count = 0;
		if (me != null)
			for (String fbId : Json.strings(c.get("fbids"))) {
				State.User friend = s.userByFb(fbId);
				if (friend != null && friend != me) {
					route(s, me, friend.id, 1, "@" + c.get("username", me.username) + " is here too", -1);
					count++;
				}
			}
		c.ok("count", count);
	}

	// ---- chat rooms

	private static void openRoom(Call c, State s) throws IOException {
		State.User me = s.user(c.me());
		String name = c.get("name", "").trim();
		if (me == null || name.isEmpty()) {
			c.failed("missing name");
			return;
		}
		for (State.Room r : s.rooms.values())
			if (!r.deleted && r.name.equalsIgnoreCase(name)) {
				c.failed("name taken");
				return;
			}
		State.Room r = new State.Room();
		r.id = s.newId();
		r.owner = me.id;
		r.name = name;
		r.line = c.get("line", "");
		r.anonymous = c.get("isAnonymous", "0").equals("1");
		s.rooms.put(r.id, r);
		c.ok("chat_name", r.name, "room_id", String.valueOf(r.id), "line", r.line);
	}

	private static void updateRoom(Call c, State s) throws IOException {
		State.Room r = s.room(c.num("roomId", -1));
		if (r == null || r.owner != c.me()) {
			c.failed("not your room");
			return;
		}
		if (c.get("name") != null && !c.get("name").isEmpty())
			r.name = c.get("name");
		if (c.get("line") != null)
			r.line = c.get("line");
		if (c.get("isAnonymous") != null)
			r.anonymous = c.get("isAnonymous").equals("1");
		c.ok();
	}

	private static void deleteRoom(Call c, State s) throws IOException {
		State.Room r = s.room(c.num("room_id", -1));
		if (r == null || r.owner != c.me()) {
			c.failed("not your room");
			return;
		}
		r.deleted = true;
		c.ok();
	}

	// ---- ask and answer

	/** The prompt for a user's next post: the newest open question of someone else, else a plain one. */
	static Map<String, Object> prompt(State s, long me) {
		List<State.Ask> all = new ArrayList<>(s.asks.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			State.Ask a = all.get(i);
			boolean answered = false;
			for (State.Answer x : a.answers)
				answered |= x.author == me;
			if (a.author != me && !answered && !a.reportedBy.contains(me) && !s.blocked(me, a.author))
				return Json.obj("text", a.text, "quote", true, "ask_id", a.id);
		}
		State.User u = s.user(me);
		return Json.obj("text", "What's new" + (u == null ? "" : ", " + State.shown(u)) + "?", "quote", false,
				"ask_id", null);
	}

	private static void statusText(Call c, State s) throws IOException {
		Map<String, Object> p = prompt(s, c.me());
		c.ok("text", p.get("text"), "quote", p.get("quote"), "ask_id", p.get("ask_id"), "show_promoted", false,
				"support_links", true);
	}

	private static void ask(Call c, State s) throws IOException {
		State.User me = s.user(c.me());
		String text = c.get("message", "").trim();
		if (me == null || text.isEmpty()) {
			c.failed("empty question");
			return;
		}
		String lower = text.toLowerCase(Locale.ROOT);
		for (String word : RESTRICTED)
			if (lower.contains(word)) {
				c.failed("restricted words");
				return;
			}
		State.Ask a = new State.Ask();
		a.id = s.newGenericId();
		a.author = me.id;
		a.text = text;
		s.asks.put(a.id, a);
		c.ok("ask_id", a.id);
	}

	private static void answer(Call c, State s) throws IOException {
		State.User me = s.user(c.me());
		State.Ask a = s.asks.get(c.num("ask_id", -1));
		String text = c.get("message", "").trim();
		if (me == null || a == null || text.isEmpty()) {
			c.failed("no such question");
			return;
		}
		State.Answer x = new State.Answer();
		x.author = me.id;
		x.text = text;
		a.answers.add(x);
		s.activity(a.author, me.id, 200, "answered your question", -1, a.id);
		c.ok();
	}

	private static void reportAsk(Call c, State s) throws IOException {
		State.Ask a = s.asks.get(c.num("ask_id", -1));
		if (a == null) {
			c.failed("no such question");
			return;
		}
		a.reportedBy.add(c.me());
		c.ok();
	}

	private static void answers(Call c, State s) throws IOException {
		State.Ask a = s.asks.get(c.num("ask_id", -1));
		if (a == null) {
			c.failed("no such question");
			return;
		}
		List<Object> out = new ArrayList<>();
		for (State.Answer x : a.answers) {
			State.User u = s.user(x.author);
			out.add(Json.obj("user_id", x.author, "user_name", u == null ? "" : u.username,
					"name", u == null ? "" : u.name, "profilePictureLink", Accounts.profilePhotoLink(x.author),
					"ask_id", a.id, "time", x.time, "text", x.text));
		}
		c.ok("status", a.text, "answers", out);
	}

	// ---- games

	/**
	 * The manager's start invites the other player with a type-20 message; the session id comes back.
	 * The invited player's start (Play) keeps the session of that invite, noted as the player's start.
	 */
	private static void startGame(Call c, State s) throws IOException {
		State.User me = s.user(c.me());
		State.User other = s.user(c.num("userB", -1));
		if (me == null || other == null) {
			c.failed("no such player");
			return;
		}
		boolean manager = c.get("isManager", "1").equals("1") || c.get("isManager", "").equals("true");
		for (State.Game open : s.games.values())
			if (!manager && open.ended == null && open.manager == other.id && open.other == me.id && open.gameId.equals(c.get("gameId", ""))) {
				Map<String, String> start = new HashMap<>(c.params);
				start.put("session_id", String.valueOf(open.session));
				s.note("game_start", start);
				c.ok("session_id", open.session);
				return;
			}
		State.Game g = new State.Game();
		g.session = s.newGenericId();
		g.manager = manager ? me.id : other.id;
		g.other = manager ? other.id : me.id;
		g.gameId = c.get("gameId", "");
		g.gameName = c.get("gameName", "");
		s.games.put(g.session, g);
		if (manager) {
			State.Msg m = message(me, 20, Json.write(Json.obj("gameName", g.gameName, "gameId", g.gameId,
					"session_id", g.session)));
			m.source = me.id;
			m.target = other.id;
			m.recipient = other.id;
			s.deliver(m);
		}
		c.ok("session_id", g.session);
	}

	private static void endGame(Call c, State s) throws IOException {
		State.Game g = s.games.get(c.num("session_id", -1));
		if (g == null || (g.manager != c.me() && g.other != c.me())) {
			c.failed("no such game");
			return;
		}
		g.ended = State.now();
		c.ok();
	}
}

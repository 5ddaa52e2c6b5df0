/*
 * Part of the server stand-in: stands in for the outside services the app reaches, Facebook Graph
 * (graph.facebook.com, as the Facebook SDK 4.14.1 calls it) and Mixpanel (api/decide.mixpanel.com).
 * Facebook is a plain sign-in stand-in: an access token names a Facebook account, the account of
 * an app user who signed up with that Facebook id answers with that user's details, and /me/friends
 * gives the other Facebook accounts the stand-in knows.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class Outside {

	private Outside() {
	}

	static void facebook(Call c, State s) throws IOException {
		String path = c.path.replaceFirst("^/v[0-9.]+", "").replaceFirst("^/", "");
		String token = c.get("access_token");
		if (path.equals("me") || path.startsWith("me/")) {
			String fbId = token == null ? null : fbAccount(s, token);
			if (fbId == null) {
				graph(c, 400, Json.obj("error", Json.obj("message", "An active access token must be used",
						"type", "OAuthException", "code", 2500)));
				return;
			}
			if (path.equals("me")) {
				graph(c, 200, me(s, fbId));
			} else if (path.equals("me/friends")) {
				java.util.Set<String> ids = new java.util.LinkedHashSet<>(s.fbNames.keySet());
				for (State.User u : s.users.values())
					if (u.fbId != null)
						ids.add(u.fbId);
				List<Object> friends = new ArrayList<>();
				for (String other : ids)
					if (!other.equals(fbId))
						friends.add(Json.obj("id", other, "name", fbName(s, other)));
				graph(c, 200, Json.obj("data", friends, "summary", Json.obj("total_count", friends.size())));
			} else {
				graph(c, 200, Json.obj("data", new ArrayList<>()));
			}
			return;
		}
		// the SDK's own calls (app settings, gatekeepers, app events)
		if (c.method.equals("POST"))
			graph(c, 200, Json.obj("success", true));
		else if (path.contains("/"))
			graph(c, 200, Json.obj("data", new ArrayList<>()));
		else
			graph(c, 200, Json.obj("id", path));
	}

	/** The Facebook id a token stands for: a token of digits is that id; any other gets a new one. */
	static String fbAccount(State s, String token) {
		Long known = s.fbTokens.get(token);
		String fbId;
		if (known != null) {
			fbId = String.valueOf(known);
		} else {
			fbId = token.matches("[0-9]{1,18}") ? token : String.valueOf(100000000000000L + s.fbTokens.size() + 1);
			s.fbTokens.put(token, Long.parseLong(fbId));
		}
		s.fbNames.putIfAbsent(fbId, "Facebook User " + fbId.substring(Math.max(0, fbId.length() - 4)));
		return fbId;
	}

	private static String fbName(State s, String fbId) {
		State.User u = s.userByFb(fbId);
		if (u != null && !State.shown(u).isEmpty())
			return State.shown(u);
		return s.fbNames.getOrDefault(fbId, "Facebook User " + fbId.substring(Math.max(0, fbId.length() - 4)));
	}

	private static Map<String, Object> me(State s, String fbId) {
		State.User u = s.userByFb(fbId);
		Map<String, Object> me = Json.obj("id", fbId, "name", fbName(s, fbId),
				"link", "https://www.facebook.com/" + fbId,
				"email", u != null && u.email != null ? u.email : "fb" + fbId + "@facebook.example");
		if (u != null && u.gender != null)
			me.put("gender", u.gender);
		if (u != null && u.birthday != null)
			me.put("birthday", u.birthday);
		return me;
	}

	private static void graph(Call c, int status, Object body) throws IOException {
		c.send(status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
	}

	/** Mixpanel: /track and /engage record the batch (data = base64 JSON) and answer 1; /decide has nothing to show. */
	static void mixpanel(Call c, State s) throws IOException {
		String kind = c.path.replace("/", "");
		if (kind.equals("track") || kind.equals("engage")) {
			String data = c.get("data");
			if (data == null) {
				c.text(200, "0");
				return;
			}
			try {
				String batch = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
				s.mixpanel.computeIfAbsent(kind, k -> new ArrayList<>()).add(batch);
				c.text(200, "1\n");
			} catch (IllegalArgumentException e) {
				s.mixpanel.computeIfAbsent(kind, k -> new ArrayList<>()).add(data);
				c.text(200, "1\n");
			}
		} else if (kind.equals("decide")) {
			c.send(200, "application/json", Json.write(Json.obj("notifications", new ArrayList<>(),
					"surveys", new ArrayList<>(), "variants", new ArrayList<>(), "event_bindings", new ArrayList<>()))
					.getBytes(StandardCharsets.UTF_8));
		} else {
			c.text(404, "not found");
		}
	}
}

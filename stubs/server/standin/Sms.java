/*
 * Part of the server stand-in (stands in for the app's server, which can't be had): anonymous SMS
 * (quota, categories of ready texts, sending, suggestions and their likes) and phone number
 * verification. Texting a phone is not rebuilt: sent SMS and verification codes are recorded.
 */
package standin;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers the SMS and phone-number handlers into the shared route map and serves them from
 * `State`. `seed` adds one `SmsCategory` per `CATEGORIES` row. Sending uses up one of the user's
 * `freeSms` and appends the message to `sentSms`. Suggested texts are keyed by a generic id in
 * `smsTexts`, and a first like writes an activity of type 22 for the text's author.
 * `validateNumber` stores a pending number, a random four-digit code and the send time, and
 * `validateCode` accepts that code for ten minutes before copying the number onto the user.
 */
final class Sms {

	private Sms() {
	}

	private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The ready texts: category name, colour, then its texts. The first one is the discover category, without texts. */
	private static final String[][] CATEGORIES = {
			{"Crush", "#E91E63"},
			{"Friends", "#3F51B5", "You are the best friend anyone could have.", "Thanks for always being there.",
					"Let's hang out this weekend!"},
			{"Funny", "#FF9800", "Your secret admirer has a secret admirer.", "I know what you did last summer :)",
					"Knock knock. Who's there? Not telling."}};

	static void register(Map<String, StandIn.Handler> routes) {
		routes.put("sms/getSmsPermission.php", Sms::permission);
		routes.put("sms/send_sms.php", Sms::send);
		routes.put("sms/getPreLoadedMessagesList.php", Sms::categories);
		routes.put("sms/confess.php", Sms::confess);
		routes.put("sms/getDiscoverContent.php", (c, s) -> suggestions(c, s, 0));
		routes.put("sms/getDiscoverHotContent.php", (c, s) -> suggestions(c, s, 1));
		routes.put("sms/getDiscoverNewContent.php", (c, s) -> suggestions(c, s, 2));
		routes.put("sms/sendSuggestedSMS.php", Sms::suggest);
		routes.put("sms/like_content.php", Sms::like);
		routes.put("phone_numbers/validate_number.php", Sms::validateNumber);
		routes.put("phone_numbers/validate_code.php", Sms::validateCode);
		routes.put("phone_numbers/validate_delete.php", Sms::deleteCode);
		routes.put("phone_numbers/setUserPhoneNumber.php", Sms::setPhone);
	}

	static void seed(State s) {
		for (int i = 0; i < CATEGORIES.length; i++) {
			State.SmsCategory cat = new State.SmsCategory();
			cat.name = CATEGORIES[i][0];
			cat.color = CATEGORIES[i][1];
			cat.discover = i == 0;
			cat.tipFocus = i == 0;
			for (int j = 2; j < CATEGORIES[i].length; j++)
				cat.messages.add(CATEGORIES[i][j]);
			s.smsCategories.add(cat);
		}
	}

	private static String title(int left) {
		return left < 1 ? "No free messages left" : "You have " + left + " free message" + (left == 1 ? "" : "s");
	}

	private static void permission(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		int left = u == null ? 0 : u.freeSms;
		c.ok("free_sms", left, "title", title(left));
	}

	private static void send(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		String number = c.get("number", "").replaceAll("[^0-9+]", ""), text = c.get("message", "");
		if (u == null || number.length() < 6 || text.isEmpty()) {
			c.json(Json.obj("data", Json.obj("result", "failed", "error", "missing number or text")));
			return;
		}
		if (u.freeSms < 1) {
			c.json(Json.obj("data", Json.obj("result", "ok", "message", title(0))));
			return;
		}
		u.freeSms--;
		s.sentSms.add(Json.obj("me", u.id, "number", number, "message", text, "time", State.now()));
		c.json(Json.obj("success", true, "data", Json.obj("result", "ok")));
	}

	private static void categories(Call c, State s) throws IOException {
		List<Object> out = new ArrayList<>();
		for (State.SmsCategory cat : s.smsCategories)
			out.add(Json.obj("category_name", cat.name, "category_color", cat.color, "discover", cat.discover,
					"tip_focus", cat.tipFocus, "messages", cat.messages));
		c.ok("categories", out);
	}

	private static void confess(Call c, State s) throws IOException {
		s.note("confess", c.params);
		c.ok();
	}

	/** order 0: all, oldest first; 1: hot (most liked); 2: new (newest first). */
	private static void suggestions(Call c, State s, int order) throws IOException {
		long me = c.me();
		List<State.SmsText> texts = new ArrayList<>(s.smsTexts.values());
		if (order == 1)
			texts.sort((a, b) -> b.likers.size() - a.likers.size());
		else if (order == 2)
			texts.sort((a, b) -> Long.compare(b.id, a.id));
		List<Object> out = new ArrayList<>();
		for (State.SmsText t : texts)
			out.add(Json.obj("id", t.id, "text", t.text, "likes_count", t.likers.size(), "iLiked", t.likers.contains(me)));
		c.ok("texts", out);
	}

	private static void suggest(Call c, State s) throws IOException {
		String text = c.get("text", "").trim();
		if (s.user(c.me()) == null || text.length() < 2 || text.length() > 140) {
			c.failed("text must be 2 to 140 characters");
			return;
		}
		State.SmsText t = new State.SmsText();
		t.id = s.newGenericId();
		t.author = c.me();
		t.text = text;
		s.smsTexts.put(t.id, t);
		c.ok("id", t.id);
	}

	private static void like(Call c, State s) throws IOException {
		State.SmsText t = s.smsTexts.get(c.num("textId", -1));
		if (t == null) {
			c.failed("no such text");
			return;
		}
		if (c.get("liked", "1").equals("1")) {
			if (t.likers.add(c.me()))
				s.activity(t.author, c.me(), 22, "liked your text", -1, -1);
		} else {
			t.likers.remove(c.me());
		}
		c.ok("likes_count", t.likers.size());
	}

	// ---- phone verification: validate_number makes a code, validate_code checks it

	private static void validateNumber(Call c, State s) throws IOException {
		long me = c.me();
		String digits = c.get("phoneNumber", "").replaceAll("[^0-9]", "");
		if (s.user(me) == null || digits.length() < 6 || digits.length() > 15) {
			c.failed("invalid number");
			return;
		}
		String prefix = c.get("countryCodeNumber", "");
		s.pendingPhones.put(me, prefix + digits);
		s.phoneCodes.put(me, String.format("%04d", RANDOM.nextInt(10000)));
		s.codeFailures.put(me, 0);
		s.codeSentAt.put(me, System.currentTimeMillis());
		c.ok();
	}

	private static void validateCode(Call c, State s) throws IOException {
		long me = c.me();
		String code = s.phoneCodes.get(me);
		if (code == null || System.currentTimeMillis() - s.codeSentAt.get(me) > CODE_LIFETIME_MS) {
			c.data(Json.obj("result", "failed", "reason", "expired"));
			return;
		}
		if (!code.equals(c.get("code", "").trim())) {
			s.codeFailures.merge(me, 1, Integer::sum);
			c.data(Json.obj("result", "failed", "reason", "not valid"));
			return;
		}
		s.user(me).phone = s.pendingPhones.remove(me);
		s.phoneCodes.remove(me);
		c.ok();
	}

	private static void deleteCode(Call c, State s) throws IOException {
		s.phoneCodes.remove(c.me());
		s.pendingPhones.remove(c.me());
		c.ok();
	}

	/** Never "failed": the app resends that forever. */
	private static void setPhone(Call c, State s) throws IOException {
		State.User u = s.user(c.me());
		if (u != null)
			u.phone = c.get("countryCodeNumber", "") + c.get("phoneNumber", "").replaceAll("[^0-9]", "");
		c.ok("hasPhoneNumber", u != null);
	}
}

/*
 * Checks sign-up input: usernames and nicknames against allowed-character lists, emails with a
 * regular expression and passwords by minimum length. The username and nickname checks scan one
 * character at a time and stop at the first character outside their list.
 */
package in.ellaria.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validate {

	private static final int PASSWORD_MIN_LENGTH = 8;

	private static final String EMAIL_PATTERN = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$";
	private Pattern m_emailPattern;
	private Matcher m_matcher;
	private static final String USERNAME_PATTERN = "[a-z0-9_.]{1,15}$";

	private static final String name_chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890"
			+ "'_ .:;=-+*><" + "?[]{}|$&^!()#@";
	private static final String username_chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "1234567890_.";

	public Validate() {
		Pattern.compile(USERNAME_PATTERN);
		m_emailPattern = Pattern.compile(EMAIL_PATTERN);
	}

	public boolean validUsername(String username) {
		int i;
		String ch;

		// An empty string passes because the loop never runs; a null argument throws.
		for (i = 0; i < username.length(); i++) {
			ch = username.substring(i, i + 1);
			if (username_chars.indexOf(ch) < 0) {
				Utils.Log("VALIDATE", "char " + ch + " is not valid");
				return false;
			}
		}
		return true;
	}
	
	public boolean validNickName(String username) {
		int i;
		String ch;

		for (i = 0; i < username.length(); i++) {
			ch = username.substring(i, i + 1);
			if (name_chars.indexOf(ch) < 0) {
				Utils.Log("VALIDATE", "char " + ch + " is not valid");
				return false;
			}
		}
		return true;
	}

	public boolean validateUsername(String username) {
		Utils.Log("VALIDATE", "username=" + username);
		Utils.Log("VALIDATE", "length=" + username.length());
		// Needs at least five characters from username_chars, so "ab_12" passes and "ab12" fails;
		// no upper limit is applied here.
		return (username.length() >= 5) && validUsername(username);

	}

	public boolean validateEmail(String email) {
		Utils.Log("VALIDATE", "email=" + email);
		m_matcher = m_emailPattern.matcher(email);
		return m_matcher.matches();
	}

	public boolean validatePassword(String password) {
		Utils.Log("VALIDATE", "password length=" + password.length());
		return password.length() >= PASSWORD_MIN_LENGTH;
	}
}

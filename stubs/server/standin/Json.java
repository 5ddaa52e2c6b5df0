/*
 * Part of the server stand-in (stands in for the app's server, which can't be had): the small JSON
 * writer and reader its answers and the app's JSON-array parameters (userIds, postsIds, fbids) need.
 */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private Json() {
	}

	/** An object with its keys in the order given: obj("a", 1, "b", "x"). */
	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			m.put((String) keyValues[i], keyValues[i + 1]);
		return m;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				string(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				if (it.hasNext())
					sb.append(',');
			}
			sb.append('}');
		} else if (v instanceof Iterable) {
			sb.append('[');
			Iterator<?> it = ((Iterable<?>) v).iterator();
			while (it.hasNext()) {
				write(sb, it.next());
				if (it.hasNext())
					sb.append(',');
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			string(sb, v.toString());
		}
	}

	private static void string(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	/**
	 * Reads a JSON array of strings or numbers, as the app sends ids (["5","9"] or [5,9]), into
	 * strings. Anything that is not such an array gives an empty list.
	 */
	static List<String> strings(String text) {
		List<String> out = new ArrayList<>();
		if (text == null)
			return out;
		String t = text.trim();
		if (!t.startsWith("[") || !t.endsWith("]"))
			return out;
		t = t.substring(1, t.length() - 1);
		StringBuilder cur = new StringBuilder();
		boolean inString = false;
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (inString) {
				if (c == '\\' && i + 1 < t.length())
					cur.append(t.charAt(++i));
				else if (c == '"')
					inString = false;
				else
					cur.append(c);
			} else if (c == '"') {
				inString = true;
			} else if (c == ',') {
				add(out, cur);
			} else if (!Character.isWhitespace(c)) {
				cur.append(c);
			}
		}
		add(out, cur);
		return out;
	}

	private static void add(List<String> out, StringBuilder cur) {
		if (cur.length() > 0)
			out.add(cur.toString());
		cur.setLength(0);
	}
}

/*
 * Stands in for a JSON library inside the replacement backend (StubServer): parses text into
 * Map/List/String/Long/Double/Boolean and writes ASCII-only JSON, leaving out null values.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/**
	 * Null, malformed text or text with content after the value gives null here, where JSON
	 * parsers usually raise an error, so a bad input cannot be told apart from the literal null.
	 */
	static Object parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			Json j = new Json(text.trim());
			Object v = j.value();
			return j.i == j.s.length() ? v : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(String text) {
		Object o = parse(text);
		return o instanceof Map ? (Map<String, Object>) o : null;
	}

	/** Builds an ordered object from key/value pairs, skipping null values. */
	static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k + 1 < kv.length; k += 2) {
			if (kv[k + 1] != null) {
				m.put((String) kv[k], kv[k + 1]);
			}
		}
		return m;
	}

	private void ws() {
		while (i < s.length() && s.charAt(i) <= ' ') {
			i++;
		}
	}

	private Object value() {
		ws();
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			ws();
			if (s.charAt(i) == '}') {
				i++;
				return m;
			}
			while (true) {
				ws();
				String k = (String) value();
				ws();
				if (s.charAt(i++) != ':') {
					throw new IllegalArgumentException();
				}
				m.put(k, value());
				ws();
				c = s.charAt(i++);
				if (c == '}') {
					return m;
				} else if (c != ',') {
					throw new IllegalArgumentException();
				}
			}
		} else if (c == '[') {
			i++;
			List<Object> l = new ArrayList<Object>();
			ws();
			if (s.charAt(i) == ']') {
				i++;
				return l;
			}
			while (true) {
				l.add(value());
				ws();
				c = s.charAt(i++);
				if (c == ']') {
					return l;
				} else if (c != ',') {
					throw new IllegalArgumentException();
				}
			}
		} else if (c == '"') {
			StringBuilder b = new StringBuilder();
			i++;
			while ((c = s.charAt(i++)) != '"') {
				if (c == '\\') {
					c = s.charAt(i++);
					switch (c) {
						case 'n': b.append('\n'); break;
						case 't': b.append('\t'); break;
						case 'r': b.append('\r'); break;
						case 'b': b.append('\b'); break;
						case 'f': b.append('\f'); break;
						case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: b.append(c);
					}
				} else {
					b.append(c);
				}
			}
			return b.toString();
		}
		int st = i;
		while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) {
			i++;
		}
		String w = s.substring(st, i);
		if (w.equals("true") || w.equals("false")) {
			return Boolean.valueOf(w);
		} else if (w.equals("null")) {
			return null;
		} else if (w.matches("-?\\d+")) {
			return Long.valueOf(w);
		}
		// Any other bare word goes to Double.valueOf, which also accepts forms that JSON forbids,
		// such as NaN, Infinity or a trailing d, unlike a strict JSON parser.
		return Double.valueOf(w);
	}

	static String str(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (!first) {
					b.append(',');
				}
				first = false;
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			for (int k = 0; k < ((List<?>) v).size(); k++) {
				if (k > 0) {
					b.append(',');
				}
				write(b, ((List<?>) v).get(k));
			}
			b.append(']');
		} else if (v instanceof String) {
			b.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		} else {
			b.append(v);
		}
	}
}

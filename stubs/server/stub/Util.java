// Stand-in helpers for the app's servers (see StandInServer): XML stanza trees, JSON, form and multipart bodies.
package stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

class Util {

	/** One XML element read from the stream, with its children. */
	static class Node {
		final String name, ns;
		final Map<String, String> attrs = new HashMap<>();
		final List<Node> kids = new ArrayList<>();
		final StringBuilder text = new StringBuilder();

		Node(XMLStreamReader r) throws Exception {
			name = r.getLocalName();
			ns = r.getNamespaceURI() == null ? "" : r.getNamespaceURI();
			for (int i = 0; i < r.getAttributeCount(); i++)
				attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
			for (int e = r.next(); e != XMLStreamConstants.END_ELEMENT; e = r.next()) {
				if (e == XMLStreamConstants.START_ELEMENT) kids.add(new Node(r));
				else if (e == XMLStreamConstants.CHARACTERS || e == XMLStreamConstants.CDATA) text.append(r.getText());
			}
		}

		String attr(String a) { return attrs.get(a); }

		String text() { return text.toString().trim(); }

		Node child(String n) {
			for (Node k : kids) if (k.name.equals(n)) return k;
			return null;
		}

		String childText(String n) { return child(n) == null ? null : child(n).text(); }

		List<Node> all(String n, List<Node> out) {
			for (Node k : kids) {
				if (k.name.equals(n)) out.add(k);
				k.all(n, out);
			}
			return out;
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof Collection) {
			for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(e));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		b.append('"');
		for (char c : o.toString().toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	/** Parses JSON into maps, lists, strings (numbers stay as their text), booleans and null. */
	static Object parseJson(String s) {
		return new Object() {
			int i;

			char peek() {
				while (Character.isWhitespace(s.charAt(i))) i++;
				return s.charAt(i);
			}

			Object value() {
				char c = peek();
				if (c == '{' || c == '[') {
					Map<String, Object> m = new LinkedHashMap<>();
					List<Object> l = new ArrayList<>();
					i++;
					if (peek() != (c == '{' ? '}' : ']')) do {
						if (c == '[') l.add(value());
						else {
							String k = (String) value();
							peek();
							i++;
							m.put(k, value());
						}
					} while (peek() == ',' && ++i > 0);
					i++;
					return c == '{' ? m : l;
				}
				if (c == '"') {
					StringBuilder b = new StringBuilder();
					for (i++; (c = s.charAt(i++)) != '"'; b.append(c))
						if (c == '\\') {
							c = s.charAt(i++);
							if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
							else c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
						}
					return b.toString();
				}
				// Any bare token that is not null, true or false comes back unchecked as its raw
				// text, so a malformed token such as nul gives the String "nul", where a JSON
				// parser that follows the standard rejects it as invalid.
				int j = i;
				while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
				String t = s.substring(j, i);
				return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : t;
			}
		}.value();
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	/** multipart/form-data: file parts as byte[], the others as String. */
	static Map<String, Object> multipart(byte[] body, String contentType) {
		Map<String, Object> m = new HashMap<>();
		byte[] b = new byte[body.length + 2], bnd = ("\r\n--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		b[0] = '\r';
		b[1] = '\n';
		System.arraycopy(body, 0, b, 2, body.length);
		for (int p = find(b, bnd, 0); p >= 0 && p + bnd.length + 1 < b.length && b[p + bnd.length] != '-'; ) {
			int h = p + bnd.length + 2, e = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), h), n = find(b, bnd, e + 4);
			if (e < 0 || n < 0) break;
			String head = new String(b, h, e - h, StandardCharsets.UTF_8);
			byte[] v = Arrays.copyOfRange(b, e + 4, n);
			m.put(head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1"), head.contains("filename=") ? v : new String(v, StandardCharsets.UTF_8));
			p = n;
		}
		return m;
	}

	static int find(byte[] b, byte[] x, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= b.length - x.length; i++) {
			for (int j = 0; j < x.length; j++) if (b[i + j] != x[j]) continue outer;
			return i;
		}
		return -1;
	}
}

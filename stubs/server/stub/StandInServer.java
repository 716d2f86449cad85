// Stand-in for the app's servers: the REST service (ws.chatservice.example:8000, api.chatservice.example:80) and the XMPP service (xmpp.chatservice.example:5222).
package stub;

import static stub.Util.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings (system properties): stub.credits.sms / stub.credits.voice (start credits per carrier, default 10 / 5),
 * stub.credits.TYPE.CARRIER (one carrier), stub.prefixes.CARRIER (comma list of 3-digit prefixes after +63),
 * stub.shortcode.CARRIER, stub.blacklisted (comma list of numbers refused with 409), stub.fbFirstNumber.
 */
public class StandInServer {
	static final String DOMAIN = "chatservice.example", WS = "http://ws.chatservice.example:8000/", API = "http://api.chatservice.example/";
	static final String[] CARRIERS = {"Globe", "Smart", "Sun"}, TYPES = {"sms", "voice"};
	static final String[] PREFIXES = {
		"905,906,915,916,917,926,927,935,936,937,945,953,954,955,956,965,966,967,975,976,977,978,979,994,995,996,997",
		"907,908,909,910,911,912,913,914,918,919,920,921,928,929,930,938,939,946,947,948,949,950,951,961,963,968,969,970,981,989,992,998,999",
		"922,923,924,925,931,932,933,934,940,941,942,943,944,973,974"};
	static final String[] SHORT_CODES = {"2910", "2911", "2912"};
	static final Pattern PH = Pattern.compile("(?:(?:\\+|00)?63|0)?(9\\d{9})");
	private static StandInServer instance;

	static class Account {
		String number, token;
		final int[][] credits = new int[2][3];
		final Map<String, String> blocked = new LinkedHashMap<>();
		final Map<String, Roster> lists = new HashMap<>();
		final List<Map<String, Object>> archive = new ArrayList<>();
		final List<String> queue = new ArrayList<>();
	}

	static class Roster {
		int ver, nextId;
		final Map<String, Item> items = new LinkedHashMap<>();
	}

	static class Item {
		String id, first, last;
		int ver;
		boolean removed;
		final List<String[]> numbers = new ArrayList<>();

		String xml() {
			if (removed) return "<item id='" + esc(id) + "' subscription='remove'/>";
			StringBuilder b = new StringBuilder("<item id='" + esc(id) + "'>");
			if (first != null) b.append("<first_name>").append(esc(first)).append("</first_name>");
			if (last != null) b.append("<last_name>").append(esc(last)).append("</last_name>");
			b.append("<numbers>");
			for (String[] n : numbers) b.append("<number id='").append(esc(n[0])).append("'>").append(esc(n[1])).append("</number>");
			return b.append("</numbers></item>").toString();
		}
	}

	static class Voice {
		String id, sender, refId;
		List<String> to;
		byte[] data;
	}

	final Map<String, Account> accounts = new HashMap<>();
	final Map<String, String> pins = new HashMap<>(), fbNumbers = new HashMap<>();
	final Map<String, Voice> voices = new HashMap<>();
	final Map<String, List<XmppSession>> online = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	long fbNext = Long.parseLong(prop("fbFirstNumber", "8800000001"));

	/** Starts the stand-in once (daemon threads) and returns it. */
	public static synchronized StandInServer start() throws Exception {
		if (instance == null) {
			StandInServer s = new StandInServer();
			Exception[] failure = new Exception[1];
			Thread t = new Thread(() -> {
				try {
					s.listen();
				} catch (Exception e) {
					failure[0] = e;
				}
			});
			t.setDaemon(true); // threads made from here inherit it
			t.start();
			t.join();
			if (failure[0] != null) throw failure[0];
			instance = s;
		}
		return instance;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("[stand-in] listening on 127.0.0.1:80, 8000 (HTTP) and 5222 (XMPP)");
		Thread.currentThread().join();
	}

	/** The PIN texted to the number and not yet used. */
	public synchronized String pin(String number) { return pins.get(key(number)); }

	public synchronized List<Map<String, Object>> archive(String number) {
		Account a = accounts.get(key(number));
		return a == null ? List.of() : new ArrayList<>(a.archive);
	}

	public synchronized Set<String> blocklist(String number) {
		Account a = accounts.get(key(number));
		return a == null ? Set.of() : new LinkedHashSet<>(a.blocked.keySet());
	}

	/** The account's roster list: id -> "first last number,number" (formatted numbers), removed items left out. */
	public synchronized Map<String, String> roster(String number, String list) {
		Account a = accounts.get(key(number));
		Map<String, String> m = new LinkedHashMap<>();
		Roster r = a == null ? null : a.lists.get(list);
		if (r != null) for (Item i : r.items.values())
			if (!i.removed) m.put(i.id, i.first + " " + i.last + " " + String.join(",", i.numbers.stream().map(n -> n[0]).toList()));
		return m;
	}

	void listen() throws IOException {
		for (int port : new int[] {80, 8000}) {
			HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			h.createContext("/", this::http);
			h.setExecutor(Executors.newCachedThreadPool());
			h.start();
		}
		ServerSocket ss = new ServerSocket(5222, 50, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (true) try {
				Socket s = ss.accept();
				new Thread(new XmppSession(this, s)).start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
	}

	static String prop(String k, String def) { return System.getProperty("stub." + k, def); }

	/** Philippine mobile numbers as +639xxxxxxxxx; others with separators dropped. */
	static String key(String raw) {
		String c = raw == null ? "" : raw.replaceAll("[\\s()\\-.]", "");
		Matcher m = PH.matcher(c);
		return m.matches() ? "+63" + m.group(1) : c;
	}

	static boolean ph(String k) { return k.matches("\\+639\\d{9}"); }

	/** The formatted number for roster echoes: a Philippine mobile or an account's number, else null. */
	String format(String raw) {
		String k = key(raw);
		return ph(k) || accounts.containsKey(k) ? k : null;
	}

	static int carrier(String k) {
		for (int c = 0; ph(k) && c < 3; c++)
			if (Arrays.asList(prop("prefixes." + CARRIERS[c], PREFIXES[c]).split(",")).contains(k.substring(3, 6))) return c;
		return -1;
	}

	String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	String uid() { return UUID.randomUUID().toString(); }

	Account open(String number) {
		return accounts.computeIfAbsent(number, n -> {
			Account a = new Account();
			a.number = n;
			for (int t = 0; t < 2; t++)
				for (int c = 0; c < 3; c++)
					a.credits[t][c] = Integer.parseInt(prop("credits." + TYPES[t] + "." + CARRIERS[c], prop("credits." + TYPES[t], t == 0 ? "10" : "5")));
			return a;
		});
	}

	// ---------------------------------------------------------------- REST

	void http(HttpExchange x) throws IOException {
		Object[] r;
		try {
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			byte[] body = x.getRequestBody().readAllBytes();
			String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			if (ct.startsWith("application/x-www-form-urlencoded")) q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			synchronized (this) {
				r = rest(x, x.getRequestURI().getPath(), q, body, ct);
			}
		} catch (Exception e) {
			r = reply(400, map("err", String.valueOf(e)));
		}
		byte[] out = r[1] instanceof byte[] ? (byte[]) r[1] : json(r[1]).getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", r[1] instanceof byte[] ? "audio/mp4" : "application/json");
		x.sendResponseHeaders((Integer) r[0], out.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(out);
		}
	}

	static Object[] reply(int code, Object body) { return new Object[] {code, body}; }

	Object[] rest(HttpExchange x, String path, Map<String, String> q, byte[] body, String ct) {
		String user = q.get("user"), n = key(user);
		switch (path) {
			case "/me":
				if (user == null || user.isEmpty()) return reply(400, map("err", "user missing"));
				if ("facebook".equals(q.get("type")))
					return reply(200, map("facebook_registration", map("facebook_registration_uri", WS + "facebook/register")));
				Map<String, Object> m = map("token_mechs", map("sms_pin_verification", map("pin_request_uri", WS + "pin/request", "pin_verif_uri", WS + "pin/verify")));
				if (ph(n)) {
					int c = carrier(n);
					m.put("carrier", c < 0 ? "OTHER" : CARRIERS[c]);
					if (c >= 0) m.put("sms_short_code", prop("shortcode." + CARRIERS[c], SHORT_CODES[c]));
				}
				return reply(200, m);
			case "/pin/request":
				if (!ph(n) && !n.matches("\\+[1-9]\\d{7,14}")) return reply(400, map("err", "invalid number"));
				if (Arrays.asList(prop("blacklisted", "").split(",")).contains(n)) return reply(409, map("err", "blacklisted"));
				pins.put(n, String.format("%04d", random.nextInt(10000)));
				System.out.println("[stand-in] SMS to " + n + ": your PIN is " + pins.get(n));
				return reply(200, map("result", "sent"));
			case "/pin/verify":
				if (q.get("pin") == null || !q.get("pin").equals(pins.get(n))) return reply(400, map("err", "incorrect pin"));
				pins.remove(n);
				return reply(200, map("token", open(n).token = token()));
			case "/facebook/register":
				String fb = q.get("fb_id");
				if (fb == null || fb.isEmpty() || q.get("fb_token") == null || q.get("fb_token").isEmpty())
					return reply(400, map("err", "fb_id and fb_token required"));
				Account f = open(fbNumbers.computeIfAbsent(fb, k -> String.valueOf(fbNext++)));
				return reply(200, map("oist_id", f.number, "token", f.token = token()));
		}
		if (path.startsWith("/voice/")) return voiceHttp(x, path.split("/"), body, ct);
		Account a = accounts.get(x.getRequestHeaders().getFirst("oist-id"));
		if (a == null || !a.token.equals(x.getRequestHeaders().getFirst("oist-token"))) return reply(401, map("err", "unauthorized"));
		if (path.equals("/message/get")) {
			String peer = key(q.get("recipient_id"));
			List<Object> data = new ArrayList<>();
			for (Map<String, Object> e : a.archive) if (peer.equals(e.get("recipient_id"))) data.add(e);
			return reply(200, map("data", data));
		}
		if (path.equals("/message/delete/batch") || path.equals("/thread/delete/batch")) {
			int before = a.archive.size();
			for (Object o : (List<?>) ((Map<?, ?>) parseJson(new String(body, StandardCharsets.UTF_8))).get("data")) {
				Map<?, ?> d = (Map<?, ?>) o;
				String peer = key((String) d.get("recipient_id"));
				a.archive.removeIf(e -> peer.equals(e.get("recipient_id")) && (path.startsWith("/thread") || e.get("msg_id").equals(d.get("msg_id"))));
			}
			return reply(200, map("deleted", before - a.archive.size()));
		}
		return reply(404, map("err", "not found"));
	}

	/** /voice/upload/ID (POST, sender's token), /voice/file/ID (sender's or a recipient's token), /voice/data/ID. */
	Object[] voiceHttp(HttpExchange x, String[] p, byte[] body, String ct) {
		Voice v = p.length > 3 ? voices.get(p[3]) : null;
		if (v == null || p[2].equals("data") && v.data == null) return reply(404, map("err", "not found"));
		if (p[2].equals("data")) return reply(200, v.data);
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (p[2].equals("upload")) {
			if (!accounts.get(v.sender).token.equals(auth)) return reply(401, map("upload", "unauthorized"));
			Map<String, Object> f = multipart(body, ct);
			if (!(f.get("voice_file") instanceof byte[]) || !v.sender.equals(key((String) f.get("user")))) return reply(400, map("upload", "failed"));
			if (v.data == null) {
				v.data = (byte[]) f.get("voice_file");
				deliverVoice(v);
			}
			return reply(200, map("upload", "success"));
		}
		boolean party = accounts.get(v.sender).token.equals(auth);
		for (String k : v.to) party |= accounts.containsKey(k) && accounts.get(k).token.equals(auth);
		return party ? reply(200, map("file", API + "voice/data/" + v.id)) : reply(401, map("err", "unauthorized"));
	}

	// ---------------------------------------------------------------- routing (called under the lock)

	void archive(Account a, String peer, String id, String type, String content, String direction, long t) {
		a.archive.add(map("msg_id", id, "type", type, type.equals("chat") ? "msg" : "url", content, "direction", direction,
				"recipient_id", peer, "timestamp", String.format("%d.%03d", t / 1000, t % 1000)));
	}

	static String delay(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "<x xmlns='jabber:x:delay' stamp='" + f.format(new Date(t)) + "'/>";
	}

	List<XmppSession> available(String number) {
		List<XmppSession> l = new ArrayList<>();
		for (XmppSession s : online.getOrDefault(number, List.of())) if (s.available) l.add(s);
		return l;
	}

	/** To the named or latest available resource; other resources get a carbon if they enabled carbons. Kept, with a delay stamp, while none is online. */
	void deliver(Account to, String message, String resource, boolean carbons) {
		List<XmppSession> l = available(to.number);
		if (l.isEmpty()) to.queue.add(message.replace("</message>", delay(System.currentTimeMillis()) + "</message>")); // only stored messages carry a delay stamp
		XmppSession main = l.isEmpty() ? null : l.get(l.size() - 1);
		for (XmppSession s : l) if (s.resource.equals(resource)) main = s;
		for (XmppSession s : l)
			s.send(s == main || !carbons || !s.carbons ? message : "<message type='chat' from='" + esc(to.number + "@" + DOMAIN) + "' to='" + esc(s.jid())
					+ "'><received xmlns='urn:xmpp:carbons:2'><forwarded xmlns='urn:xmpp:forward:0'>" + message + "</forwarded></received></message>");
	}

	/** Routes a chat message; answers the error condition for the sender, or null once it is delivered, queued or relayed. */
	String route(String from, String fromJid, String to, String resource, String id, String body) {
		Account s = accounts.get(from), r = accounts.get(to);
		long t = System.currentTimeMillis();
		if (r != null) {
			if (r.blocked.containsKey(from))
				return "<not-allowed xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>blacklisted</text>";
			archive(s, to, id, "chat", body, "outgoing", t);
			archive(r, from, id, "chat", body, "incoming", t);
			deliver(r, "<message xmlns='jabber:client' type='chat' from='" + esc(fromJid) + "' to='" + esc(to + "@" + DOMAIN) + "' id='" + esc(id) + "'><body>"
					+ esc(body) + "</body></message>", resource, true);
			return null;
		}
		int c = carrier(to);
		if (c < 0) return "<item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>";
		if (s.credits[0][c] <= 0) return "<policy-violation xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><insufficient-credit xmlns='oist:stanza:errors'/>";
		s.credits[0][c]--;
		System.out.println("[stand-in] SMS from " + from + " to " + to + ": " + body);
		archive(s, to, id, "chat", body, "outgoing", t);
		pushCredits(s);
		return null;
	}

	void deliverVoice(Voice v) {
		Account s = accounts.get(v.sender);
		String url = API + "voice/data/" + v.id;
		long t = System.currentTimeMillis();
		for (String k : v.to) {
			Account r = accounts.get(k);
			int c = carrier(k);
			if (r != null) {
				archive(r, v.sender, v.refId, "voice", url, "incoming", t);
				deliver(r, "<message xmlns='jabber:client' type='chat' from='" + esc(v.sender + "@" + DOMAIN) + "' to='" + esc(k + "@" + DOMAIN) + "' id='" + esc(v.refId)
						+ "'><voice xmlns='oist:voice:1'><url>" + esc(API + "voice/file/" + v.id) + "</url></voice></message>", null, false);
			} else if (c >= 0 && s.credits[1][c] > 0) {
				s.credits[1][c]--;
				System.out.println("[stand-in] SMS to " + k + ": voice message from " + v.sender + ": " + url);
				pushCredits(s);
			} else continue;
			archive(s, k, v.refId, "voice", url, "outgoing", t);
		}
	}

	String credits(Account a) {
		StringBuilder b = new StringBuilder("<query xmlns='oist:iq:credits'>");
		for (int t = 0; t < 2; t++) {
			b.append("<list type='").append(TYPES[t]).append("'>");
			for (int c = 0; c < 3; c++)
				b.append("<telco id='").append(CARRIERS[c].toLowerCase()).append("' name='").append(CARRIERS[c]).append("'>").append(a.credits[t][c]).append("</telco>");
			b.append("</list>");
		}
		return b.append("</query>").toString();
	}

	void pushCredits(Account a) {
		for (XmppSession s : online.getOrDefault(a.number, List.of())) s.send("<iq type='set' id='" + uid() + "'>" + credits(a) + "</iq>");
	}
}

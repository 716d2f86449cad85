// Stand-in for one client connection to the app's XMPP service (see StandInServer): stream, SASL PLAIN, bind, session and the service's extensions.
package stub;

import static stub.StandInServer.DOMAIN;
import static stub.Util.*;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

class XmppSession implements Runnable {
	static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl", BIND = "urn:ietf:params:xml:ns:xmpp-bind", SESSION = "urn:ietf:params:xml:ns:xmpp-session",
			FEATURES = "urn:xmpp:receipts urn:oist:blocking oist:iq:credits urn:xmpp:carbons:2";
	final StandInServer srv;
	final Socket socket;
	Writer out;
	String user, resource;
	boolean available, carbons, listed;

	XmppSession(StandInServer srv, Socket socket) {
		this.srv = srv;
		this.socket = socket;
	}

	String jid() { return user + "@" + DOMAIN + "/" + resource; }

	synchronized void send(String xml) {
		try {
			out.write(xml);
			out.flush();
		} catch (Exception e) {
			// the reading side ends the session
		}
	}

	@Override
	public void run() {
		try (Socket s = socket) {
			out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			XMLInputFactory f = XMLInputFactory.newDefaultFactory();
			f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			f.setProperty(XMLInputFactory.IS_COALESCING, true);
			XMLStreamReader r = f.createXMLStreamReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (int e = r.next(); e != XMLStreamConstants.END_ELEMENT && e != XMLStreamConstants.END_DOCUMENT; e = r.next()) {
				if (e == XMLStreamConstants.START_ELEMENT && r.getLocalName().equals("stream")) {
					// The features offer only SASL PLAIN and never STARTTLS, so the whole session,
					// the base64 token included, runs unencrypted, whereas RFC 6120 requires
					// servers to support TLS.
					send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='" + srv.uid()
							+ "' from='" + DOMAIN + "' version='1.0'><stream:features>" + (user == null ? "<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>"
							: "<bind xmlns='" + BIND + "'/><session xmlns='" + SESSION + "'/>") + "</stream:features>");
				} else if (e == XMLStreamConstants.START_ELEMENT) {
					Node n = new Node(r);
					synchronized (srv) {
						handle(n);
					}
				}
			}
			send("</stream:stream>");
		} catch (Exception e) {
			// connection gone
		} finally {
			synchronized (srv) {
				if (user != null) srv.online.getOrDefault(user, new ArrayList<>()).remove(this);
			}
		}
	}

	void handle(Node n) {
		if (n.name.equals("auth")) {
			// Only the authentication identity (p[1]) and the token (p[2]) are checked. The
			// authorization identity in p[0] is ignored, whereas under RFC 4616 a server decides
			// whether the authenticated user may act as that identity.
			String[] p = new String(Base64.getDecoder().decode(n.text()), StandardCharsets.UTF_8).split("\0", -1);
			StandInServer.Account a = p.length == 3 ? srv.accounts.get(StandInServer.key(p[1])) : null;
			boolean ok = "PLAIN".equals(n.attr("mechanism")) && a != null && a.token.equals(p[2]);
			user = ok ? a.number : null;
			send(ok ? "<success xmlns='" + SASL + "'/>" : "<failure xmlns='" + SASL + "'><not-authorized/></failure>");
		} else if (user == null) {
			// Stanzas sent before authentication are dropped with no reply, whereas RFC 6120 has
			// the server answer them with a not-authorized stream error.
			return;
		} else if (n.name.equals("iq") && ("get".equals(n.attr("type")) || "set".equals(n.attr("type")))) {
			Node q = n.kids.isEmpty() ? null : n.kids.get(0);
			String answer = q == null ? null : iq(q, n.attr("id"), "set".equals(n.attr("type")));
			send(answer == null ? "<iq type='error' id='" + esc(n.attr("id")) + "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>"
					: "<iq type='result' id='" + esc(n.attr("id")) + "' from='" + DOMAIN + "'>" + answer + "</iq>");
		} else if (resource == null) {
			return;
		} else if (n.name.equals("presence")) {
			available = !"unavailable".equals(n.attr("type"));
			StandInServer.Account a = srv.accounts.get(user);
			if (available) {
				for (String m : a.queue) send(m);
				a.queue.clear();
			}
		} else if (n.name.equals("message") && n.child("body") != null && n.attr("to") != null) {
			String id = n.attr("id") == null ? srv.uid() : n.attr("id"), to = n.attr("to"), local = to.contains("@") ? to.substring(0, to.indexOf('@')) : to;
			String error = srv.route(user, jid(), StandInServer.key(local), to.contains("/") ? to.substring(to.indexOf('/') + 1) : null, id, n.childText("body"));
			if (error != null)
				send("<message type='error' id='" + esc(id) + "' from='" + esc(to) + "'><error type='cancel'>" + error + "</error></message>");
			else if (n.child("request") != null)
				send("<message from='" + DOMAIN + "' id='" + srv.uid() + "'><received xmlns='urn:xmpp:receipts' id='" + esc(id) + "'/></message>");
		}
	}

	/** The child element of the result, or null for an error. */
	String iq(Node q, String id, boolean set) {
		StandInServer.Account a = srv.accounts.get(user);
		if (q.ns.equals(BIND)) {
			resource = q.childText("resource") == null || q.childText("resource").isEmpty() ? srv.uid() : q.childText("resource");
			srv.online.computeIfAbsent(user, k -> new ArrayList<>()).add(this);
			return "<bind xmlns='" + BIND + "'><jid>" + esc(jid()) + "</jid></bind>";
		}
		if (resource == null) return null;
		switch (q.ns) {
			case SESSION:
				return "<session xmlns='" + SESSION + "'/>";
			case "http://jabber.org/protocol/disco#info":
				return "<query xmlns='http://jabber.org/protocol/disco#info'><identity category='server' type='im'/>"
						+ ("<feature var='" + FEATURES.replace(" ", "'/><feature var='") + "'/>") + "</query>";
			case "urn:xmpp:carbons:2":
				// Any carbons child not named enable, including an unknown one, switches carbons
				// off and gets an empty result, where XEP-0280 names only enable and disable.
				carbons = q.name.equals("enable");
				return "";
			case "oist:iq:credits":
				return srv.credits(a);
			case "oist:iq:roster:2":
				return roster(a, q, set);
			case "urn:oist:blocking":
				return blocking(a, q);
			case "oist:iq:voice:1":
				return voice(a, q, id);
		}
		return null;
	}

	/** Lists per account by name ("oist", or a device's id): GET answers what changed after the asked version, SET applies and echoes. */
	String roster(StandInServer.Account a, Node q, boolean set) {
		StringBuilder lists = new StringBuilder(), refused = new StringBuilder();
		for (Node l : q.kids) {
			if (!l.name.equals("list") || l.attr("name") == null) continue;
			String name = l.attr("name");
			StandInServer.Roster ro = a.lists.computeIfAbsent(name, k -> new StandInServer.Roster());
			StringBuilder items = new StringBuilder(), bad = new StringBuilder();
			if (set) {
				ro.ver++;
				if ("0".equals(l.attr("ver"))) ro.items.clear();
				for (Node it : l.kids) {
					String id = it.attr("id");
					StandInServer.Item i = id == null ? null : ro.items.get(id);
					if ("remove".equals(it.attr("subscription"))) {
						if (i == null) (i = new StandInServer.Item()).id = id;
						i.removed = true;
						i.ver = ro.ver;
						items.append(i.xml());
						continue;
					}
					i = new StandInServer.Item();
					i.first = it.childText("first_name");
					i.last = it.childText("last_name");
					i.ver = ro.ver;
					StringBuilder badNumbers = new StringBuilder();
					for (Node number : it.all("number", new ArrayList<>())) {
						String raw = number.text(), f = srv.format(raw);
						if (raw.isEmpty()) continue;
						if (f != null) i.numbers.add(new String[] {f, raw});
						else badNumbers.append("<number>").append(esc(raw)).append("</number>");
					}
					if (!i.numbers.isEmpty() || badNumbers.length() == 0) {
						ro.items.put(i.id = id != null ? id : name + "-" + ++ro.nextId, i);
						items.append(i.xml());
					}
					if (badNumbers.length() > 0) bad.append("<item").append(id == null ? "" : " id='" + esc(id) + "'").append("><numbers>").append(badNumbers).append("</numbers></item>");
				}
			} else {
				int since = l.attr("ver") == null ? 0 : Integer.parseInt(l.attr("ver"));
				for (StandInServer.Item i : ro.items.values()) if (i.ver > (since > ro.ver ? 0 : since)) items.append(i.xml());
			}
			String list = "<list name='" + esc(name) + "' ver='" + ro.ver + "'>" + items + "</list>";
			lists.append(list);
			if (bad.length() > 0) refused.append("<list name='" + esc(name) + "'>").append(bad).append("</list>");
			if (set && name.equals("oist"))
				for (XmppSession s : srv.online.get(user)) if (s != this) s.send("<iq type='set' id='" + srv.uid() + "'><query xmlns='oist:iq:roster:2'>" + list + "</query></iq>");
		}
		return "<query xmlns='oist:iq:roster:2'>" + lists + (refused.length() > 0 ? "<not-allowed>" + refused + "</not-allowed>" : "") + "</query>";
	}

	String blocking(StandInServer.Account a, Node q) {
		StringBuilder items = new StringBuilder();
		if (q.name.equals("blocklist")) {
			listed = true;
			for (String j : a.blocked.values()) items.append("<item jid='").append(esc(j)).append("'/>");
			return "<blocklist xmlns='urn:oist:blocking'>" + items + "</blocklist>";
		}
		boolean block = q.name.equals("block");
		if (!block && !q.name.equals("unblock")) return null;
		for (Node it : q.kids) {
			String j = it.attr("jid"), k = StandInServer.key(j == null ? null : j.contains("@") ? j.substring(0, j.indexOf('@')) : j);
			if (j == null || block == a.blocked.containsKey(k)) continue;
			items.append("<item jid='").append(esc(block ? j : a.blocked.get(k))).append("'/>");
			if (block) a.blocked.put(k, j);
			else a.blocked.remove(k);
		}
		if (items.length() > 0)
			for (XmppSession s : srv.online.get(user))
				if (s.listed) s.send("<iq type='set' id='" + srv.uid() + "'><" + q.name + " xmlns='urn:oist:blocking'>" + items + "</" + q.name + "></iq>");
		return "";
	}

	/** Allowed: accounts that have not blocked the sender, and Philippine numbers while the sender has voice credit for their carrier. */
	String voice(StandInServer.Account a, Node q, String id) {
		StandInServer.Voice v = new StandInServer.Voice();
		v.id = srv.uid();
		v.sender = user;
		v.refId = id;
		v.to = new ArrayList<>();
		StringBuilder ok = new StringBuilder(), no = new StringBuilder();
		for (Node it : q.all("item", new ArrayList<>())) {
			String raw = it.text(), k = StandInServer.key(raw);
			StandInServer.Account r = srv.accounts.get(k);
			int c = StandInServer.carrier(k);
			boolean allowed = r != null ? !r.blocked.containsKey(user) : c >= 0 && a.credits[1][c] > 0;
			if (allowed) v.to.add(k);
			(allowed ? ok : no).append("<item>").append(esc(raw)).append("</item>");
		}
		srv.voices.put(v.id, v);
		return "<query xmlns='oist:iq:voice:1'><url>" + esc(StandInServer.API + "voice/upload/" + v.id) + "</url>" + (no.length() > 0 ? "<not-allowed>" + no + "</not-allowed>" : "")
				+ (ok.length() > 0 ? "<allowed>" + ok + "</allowed>" : "") + "</query>";
	}
}

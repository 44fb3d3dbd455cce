// A stand-in for the bank's server (which cannot be had), for tests and local runs. Over plain http on 127.0.0.1
// it answers each call bank/common/BankIntegration makes, from its own data seeded from bank-seed.json beside
// this file. Tests: BankServer.start(0).getPort() ... stop(); by hand: main(port [seed file]).
package com.landero.stub.bank;

import static com.landero.stub.bank.BankPayments.blank;
import static com.landero.stub.bank.BankStore.arr;
import static com.landero.stub.bank.BankStore.str;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HTTP side, sessions and log-in. Requests are told apart by the path after "/Services/", whatever
 * comes before it (virtual directory, environment suffix, the OTP rewrite) and whether they come as GET or
 * POST. Every answer has a reason phrase and a Content-Length, is plain ASCII and closes the connection.
 * The app keeps no cookie on plain http, so a request without one belongs to the latest log-in.
 */
public final class BankServer {

	private static final Logger LOG = LoggerFactory.getLogger(BankServer.class);
	private static final SecureRandom RANDOM = new SecureRandom();

	private final ServerSocket socket;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final BankStore store;
	private final BankPayments payments;
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Device> devices = new HashMap<>();
	private Session lastSession;
	/** The customer whose certificate token was just checked; a certificate log-in is theirs. */
	private JSONObject certCustomer;

	private static final class Session {
		final JSONObject customer;
		final int type;

		Session(JSONObject customer, int type) {
			this.customer = customer;
			this.type = type;
		}
	}

	/** A certificate's token: the key shared with the app (S) and the key of its stored PKCS12 (K). */
	private static final class Device {
		final JSONObject customer;
		final byte[] shared = random(32), certKey = random(32);

		Device(JSONObject customer) {
			this.customer = customer;
		}
	}

	private static final class Reply {
		final int code;
		final String type, body, cookie;

		Reply(int code, String type, String body, String cookie) {
			this.code = code;
			this.type = type;
			this.body = body;
			this.cookie = cookie;
		}
	}

	private BankServer(int port, String seedPath) throws Exception {
		store = new BankStore(seedPath);
		payments = new BankPayments(store);
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		pool.execute(this::accept);
	}

	/** Starts on 127.0.0.1 (port 0: any free port) with the data of bank-seed.json. */
	public static BankServer start(int port) throws Exception {
		return new BankServer(port, null);
	}

	public static BankServer start(int port, String seedPath) throws Exception {
		return new BankServer(port, seedPath);
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			LOG.warn("closing the bank stand-in", e);
		}
		pool.shutdownNow();
	}

	/** Arguments: port (default 8080), seed file (default bank-seed.json beside this class). */
	public static void main(String[] args) throws Exception {
		BankServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
		System.out.println("Bank stand-in listening on http://127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	/** The one-time password of a token secret (hex) at a time, as the app's TOTP key makes it: HMAC-SHA1, 30 s, 6 digits. */
	public static String otp(String hexSecret, long millis) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(HexFormat.of().parseHex(hexSecret), "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
			int o = h[h.length - 1] & 15;
			int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | h[o + 3] & 0xff;
			return String.format("%06d", bin % 1000000);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A code of the customer's token, allowing one step of clock drift either way. */
	static boolean otpMatches(JSONObject customer, String code) {
		String secret = str(customer, "otpSecret");
		long now = System.currentTimeMillis();
		for (int step = -1; step <= 1 && secret != null && code != null; step++) {
			if (otp(secret, now + step * 30000L).equals(code.trim())) return true;
		}
		return false;
	}

	// ---- HTTP

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				pool.execute(() -> serve(s));
			} catch (IOException | RejectedExecutionException e) {
				// a connection accepted while stop() runs is refused by the pool shut down
				if (!socket.isClosed()) LOG.warn("accept failed", e);
			}
		}
	}

	private void serve(Socket connection) {
		try (Socket c = connection) {
			c.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(c.getInputStream());
			// "GET  /path HTTP/1.1 " with bare LF line ends is what the app's own socket code sends; a query value
			// the app left unencoded may hold a space
			String first = line(in).trim();
			int sp = first.indexOf(' '), version = first.lastIndexOf(" HTTP/");
			if (sp < 0) return;
			String target = first.substring(sp, version > sp ? version : first.length()).trim();
			Map<String, String> headers = new HashMap<>();
			for (String h = line(in); !h.isEmpty(); h = line(in)) {
				int colon = h.indexOf(':');
				if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
			}
			String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), UTF_8);
			Reply r;
			try {
				synchronized (store) {
					r = handle(target, headers, body);
				}
			} catch (Exception e) {
				LOG.warn("request failed: " + first, e);
				r = new Reply(500, "text/plain", "", null);
			}
			byte[] bytes = r.body.getBytes(US_ASCII);
			String head = "HTTP/1.1 " + r.code + " " + (r.code == 200 ? "OK" : r.code == 401 ? "Unauthorized" : r.code == 404 ? "Not Found" : "Internal Server Error")
					+ "\r\nContent-Type: " + r.type + "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n"
					+ (r.cookie != null ? "Set-Cookie: SessionId=" + r.cookie + "; Path=/\r\n" : "") + "\r\n";
			OutputStream out = c.getOutputStream();
			out.write(head.getBytes(US_ASCII));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			LOG.warn("connection failed", e);
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) {
			if (ch != '\r') b.write(ch);
		}
		return b.toString(ISO_8859_1);
	}

	private static Map<String, String> params(String text) {
		Map<String, String> p = new HashMap<>();
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			p.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
		return p;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** JSON text with every non-ASCII character escaped, so that characters and bytes agree. */
	private static Reply json(Object value) {
		StringBuilder b = new StringBuilder();
		for (char ch : JSONValue.toJSONString(value).toCharArray()) {
			if (ch > 126) b.append(String.format("\\u%04x", (int) ch));
			else b.append(ch);
		}
		return new Reply(200, "application/json", b.toString(), null);
	}

	private static Reply xml(String text) {
		return text == null ? new Reply(404, "text/plain", "", null) : new Reply(200, "text/xml", text, null);
	}

	// ---- routing

	private Reply handle(String target, Map<String, String> headers, String body) throws Exception {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> p = params(q < 0 ? "" : target.substring(q + 1));
		Object parsed = body.trim().startsWith("{") ? JSONValue.parse(body) : null;
		JSONObject json = parsed instanceof JSONObject ? (JSONObject) parsed : null;
		if (json == null) p.putAll(params(body.trim()));
		if (path.endsWith("/api/Token/TokenData")) return json(tokenData(json));
		if (path.contains("/rss/")) return xml(store.rss(path.substring(path.lastIndexOf('/') + 1)));
		int at = path.indexOf("/Services/");
		String service = at < 0 ? "" : path.substring(at + "/Services/".length());
		switch (service) {
			case "Authentication/CheckClient":
				return checkClient(p);
			case "Authentication/Init":
				return json(init(p));
			case "Utils/Countries":
				return xml(store.countries());
			case "Payments/UPnPurposeCodes":
				return xml(store.purposeCodes());
			default:
		}
		Session s = session(headers.get("cookie"));
		if (s == null) return new Reply(401, "application/json", "{\"ErrorResult\":1}", null);
		JSONObject c = s.customer;
		payments.processQueue(c);
		switch (service) {
			case "Authentication/LogOut":
				sessions.values().remove(s);
				if (lastSession == s) lastSession = null;
				return json("TRUE");
			case "Accounts/AccountsList":
				return json(store.accountList(c));
			case "Accounts/AccountDetails": {
				JSONObject a = store.own(c, p.get("accountid"));
				return a == null ? xml(null) : json(BankStore.accountJson(c, a));
			}
			case "Accounts/AccountTransactions": {
				JSONObject a = store.own(c, p.get("accountid"));
				return xml(a == null ? null : store.transactions(a, p.get("dateFrom"), p.get("dateTo")));
			}
			case "Cards/CardsList":
				return xml(store.cards(c));
			case "Cards/CardUnsettledTransactions":
				return xml(store.cardTransactions(store.card(c, p.get("cardId")), false, null));
			case "Cards/CardStatementsList":
				return xml(store.cardStatements(store.card(c, p.get("cardId"))));
			case "Cards/CardStatementDetails":
				return xml(store.cardTransactions(store.card(c, p.get("cardId")), true, p.getOrDefault("date", "")));
			case "Payments/PaymentInput":
				return json(BankPayments.input());
			case "Payments/PaymentConfirm":
			case "Payments/PaymentExecute":
				return json(payments.process(c, s.type, BankPayments.kind(p.get("paymentType")), json != null ? json : new JSONObject(),
						service.endsWith("Execute")));
			case "Payments/CancelPayment":
				return json(payments.cancel(c, p.get("paymentId")));
			case "Payments/SaveFastPayment":
				return json(payments.saveTemplate(c, p.get("templateName"), BankPayments.kind(p.get("paymentType")), json));
			case "Payments/TemplateList":
				return json(BankPayments.templates(c));
			case "Payments/EbillList":
				return json(payments.ebills(c));
			case "Payments/RejectedPayments":
				return json(payments.list(c, BankPayments.REJECTED));
			case "Payments/PaymentsWaiting":
				return json(payments.list(c, BankPayments.WAITING));
			case "Payments/PaymentsArchive":
				return json(payments.list(c, BankPayments.EXECUTED, BankPayments.REJECTED, BankPayments.CANCELED));
			case "Payments/PaymentsArchivePaged":
				return json(payments.search(c, p));
			case "Payments/GetReminders":
				return json(BankPayments.reminders(c));
			case "Message/MessageList":
				return json(BankStore.messages(c));
			case "Message/MarkMessageAsRead":
				return json(markRead(c, p.get("messageId")));
			case "Message/SendMessage":
				return json(send(c, json));
			case "Utils/UserData":
				return json(userData(c));
			case "Utils/ProvisionDevice":
				return json(provision(c, headers.get("host")));
			case "Utils/DeviceProvisioned":
				c.put("hidProvisioned", true);
				return json("TRUE");
			default:
				return xml(null);
		}
	}

	private Session session(String cookie) {
		for (String part : cookie == null ? new String[0] : cookie.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("SessionId")) return sessions.get(kv[1]);
		}
		return lastSession;
	}

	// ---- log-in

	private int maxFailed() {
		return ((Number) store.root.get("maxFailedLogins")).intValue();
	}

	private static int number(Object o) {
		try {
			return Integer.parseInt(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject loginResult(int code, String message) {
		JSONObject j = new JSONObject();
		j.put("LoginResult", code);
		j.put("Message", message);
		return j;
	}

	/**
	 * CheckClient: the credential form of the log-in type (0 username and password, 1 certificate password after
	 * its token, 2 username and token code, 3 username and HID token code) gives LoginResult 1 and a session, or
	 * 3 wrong password, -1 invalid token, 2 blocked (after maxFailedLogins failures), 6 client too old.
	 */
	private Reply checkClient(Map<String, String> p) {
		if (number(p.get("clientVersion")) < ((Number) store.root.get("minClientVersion")).intValue()) {
			return json(loginResult(6, "This version of the application is no longer supported."));
		}
		int type = !blank(p.get("HidToken")) ? 3 : !blank(p.get("CustomerToken")) ? 2 : p.containsKey("CustomerUsername") ? 0 : 1;
		JSONObject c = type == 1 ? certCustomer : store.customer(p.get("CustomerUsername"));
		certCustomer = null;
		if (c == null) return json(loginResult(type == 0 ? 3 : -1, "Unknown user or certificate."));
		int failed = number(c.get("failedLogins"));
		if (failed >= maxFailed()) return json(loginResult(2, "Access is blocked."));
		boolean ok = type == 0 ? Objects.equals(c.get("password"), p.get("CustomerPassword"))
				: type == 1 ? Objects.equals(c.get("certPassword"), p.get("CustomerPassword"))
				: otpMatches(c, p.get(type == 3 ? "HidToken" : "CustomerToken"));
		if (!ok) {
			c.put("failedLogins", ++failed);
			if (failed >= maxFailed()) return json(loginResult(2, "Access is blocked."));
			return json(loginResult(type >= 2 ? -1 : 3, type >= 2 ? "The code is not valid." : "Wrong password."));
		}
		c.put("failedLogins", 0);
		String id = HexFormat.of().formatHex(random(16));
		lastSession = new Session(c, type);
		sessions.put(id, lastSession);
		Reply r = json(loginResult(1, "OK"));
		return new Reply(r.code, r.type, r.body, id);
	}

	/**
	 * Init, on the first use of an imported certificate: a token for the device with the keys the app stores
	 * (SymmetricKey S; EncryptionKey = AES-CBC(S, zero IV, base64 of the certificate key K)).
	 */
	private JSONObject init(Map<String, String> p) throws GeneralSecurityException {
		for (Object o : arr(store.root, "customers")) {
			JSONObject c = (JSONObject) o;
			if (Objects.equals(c.get("certPassword"), p.get("CustomerPassword")) && number(c.get("failedLogins")) < maxFailed()) {
				Device d = new Device(c);
				devices.put(p.get("deviceId"), d);
				certCustomer = c;
				JSONObject r = new JSONObject();
				r.put("ResultStatus", 1);
				r.put("SymmetricKey", Base64.getEncoder().encodeToString(d.shared));
				r.put("EncryptionKey", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, d.shared,
						Base64.getEncoder().encodeToString(d.certKey).getBytes(US_ASCII))));
				return r;
			}
		}
		return loginResult(3, "Wrong certificate password.");
	}

	/**
	 * TokenData {"id","hashedPassword"}: the certificate password, AES-CBC(S, zero IV), is checked; ResultStatus
	 * 1 gives the EncryptionKey again, 2 a failed attempt, 0 blocked, 4 an unknown device.
	 */
	private JSONObject tokenData(JSONObject body) throws GeneralSecurityException {
		Device d = body == null ? null : devices.get(str(body, "id"));
		JSONObject r = new JSONObject();
		r.put("ResultStatus", d == null ? 4 : 0);
		if (d == null || number(d.customer.get("failedLogins")) >= maxFailed()) return r;
		String password = null;
		try {
			password = new String(aes(Cipher.DECRYPT_MODE, d.shared, Base64.getDecoder().decode(str(body, "hashedPassword"))), UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			// not encrypted with this device's key: a wrong password
		}
		if (!Objects.equals(d.customer.get("certPassword"), password)) {
			int failed = number(d.customer.get("failedLogins")) + 1;
			d.customer.put("failedLogins", failed);
			r.put("ResultStatus", failed >= maxFailed() ? 0 : 2);
			return r;
		}
		certCustomer = d.customer;
		r.put("ResultStatus", 1);
		r.put("EncryptionKey", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, d.shared,
				Base64.getEncoder().encodeToString(d.certKey).getBytes(US_ASCII))));
		return r;
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	// ---- messages and user data

	private static String markRead(JSONObject c, String id) {
		for (Object m : arr(c, "messages")) {
			if (((JSONObject) m).get("MessageId").equals(id)) {
				((JSONObject) m).put("read", true);
				return "TRUE";
			}
		}
		return "FALSE";
	}

	private String send(JSONObject c, JSONObject m) {
		if (m == null || blank(str(m, "Subject")) && blank(str(m, "Body"))) return "FALSE";
		JSONObject stored = new JSONObject();
		stored.put("MessageId", store.newId("M"));
		stored.put("MessageType", m.getOrDefault("MessageType", 0));
		stored.put("MessageTypeString", "Sent");
		stored.put("SenderName", BankStore.fullName(c));
		stored.put("Subject", m.get("Subject"));
		stored.put("Body", m.get("Body"));
		stored.put("sentTime", System.currentTimeMillis());
		stored.put("read", true);
		arr(c, "messages").add(stored);
		return "TRUE";
	}

	private JSONObject userData(JSONObject c) {
		JSONObject user = new JSONObject();
		String[][] keys = {{"FirstName", "firstName"}, {"LastName", "lastName"}, {"Address", "address"}, {"PostCode", "postCode"},
				{"City", "city"}, {"Country", "country"}, {"PhoneNumber", "phone"}};
		for (String[] k : keys) user.put(k[0], c.get(k[1]));
		JSONObject r = new JSONObject();
		r.put("BankData", store.root.get("bank"));
		r.put("UserData", user);
		return r;
	}

	/** ProvisionDevice: the customer's invitation to the token service (its address on this host; not served here). */
	private static JSONObject provision(JSONObject c, String host) {
		c.putIfAbsent("inviteCode", String.format("%08d", RANDOM.nextInt(100000000)));
		JSONObject r = new JSONObject();
		r.put("ProvisionUrl", "http://" + host + "/provisioning");
		r.put("ProvisionUserCode", c.get("username"));
		r.put("ProvisionInviteCode", c.get("inviteCode"));
		return r;
	}
}

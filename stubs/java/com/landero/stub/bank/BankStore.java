// A stand-in for the bank's server (which cannot be had), for tests and local runs: its data, read from
// bank-seed.json beside this file and kept in memory, and the answers the app's parsers read about it.
package com.landero.stub.bank;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The bank's data as one JSON tree, changed in place. Keys that start with a capital letter are the wire
 * names the app reads and are sent as they stand; lower-case keys are the stand-in's own. A seed number
 * under a key ending in "Day" is a day relative to today (a pair [months, day]: that day of a month relative to this
 * one) and becomes the matching "...Time" (ms) at load;
 * under a wire key ending in "Date" it becomes that day as the app's "/Date(ms+0000)/".
 */
final class BankStore {

	static final String SEED = "stubs/java/com/landero/stub/bank/bank-seed.json";
	static final long DAY = 86400000L;

	final JSONObject root;
	private int nextId = 1000;

	BankStore(String seedPath) throws Exception {
		String text;
		if (seedPath != null) {
			text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
		} else {
			try (InputStream in = BankStore.class.getResourceAsStream("bank-seed.json")) {
				text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
						: new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
			}
		}
		root = (JSONObject) JSONValue.parseWithException(text);
		days(root);
	}

	private static void days(Object node) {
		if (node instanceof JSONArray) {
			for (Object o : (JSONArray) node) days(o);
		} else if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			for (String k : new ArrayList<>(o.keySet())) {
				Object v = o.get(k);
				if (k.endsWith("Day") && v instanceof JSONArray) v = monthDay((JSONArray) v);
				long time = v instanceof Number ? today() + ((Number) v).longValue() * DAY : 0;
				if (time != 0 && k.endsWith("Day")) {
					o.put(k.substring(0, k.length() - 3) + "Time", time);
				} else if (time != 0 && k.endsWith("Date")) {
					o.put(k, asp(time));
				} else {
					days(v);
				}
			}
		}
	}

	/** A seed pair [months, day]: that day (at most the month's last) of a month relative to this one, in days from today. */
	private static long monthDay(JSONArray md) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(today());
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, ((Number) md.get(0)).intValue());
		c.set(Calendar.DAY_OF_MONTH, Math.min(((Number) md.get(1)).intValue(), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return Math.round((c.getTimeInMillis() - today()) / (double) DAY);
	}

	String newId(String prefix) {
		return prefix + (++nextId);
	}

	// ---- look-ups

	JSONObject customer(String username) {
		for (Object c : arr(root, "customers")) {
			if (username != null && username.equalsIgnoreCase(str((JSONObject) c, "username"))) return (JSONObject) c;
		}
		return null;
	}

	/** An account or card of any customer by IBAN, 15-digit domestic number or "xxxxx-xxxxxxxxxx" id. */
	JSONObject[] findAccount(String number) {
		String n = iban(number);
		for (Object c : arr(root, "customers")) {
			for (Object a : arr((JSONObject) c, "accounts")) {
				if (n.equals(iban(str((JSONObject) a, "IBAN")))) return new JSONObject[]{(JSONObject) c, (JSONObject) a};
			}
			for (Object a : arr((JSONObject) c, "cards")) {
				if (n.equals(iban(str((JSONObject) a, "CardReferenceAccount")))) return new JSONObject[]{(JSONObject) c, (JSONObject) a};
			}
		}
		return null;
	}

	JSONObject own(JSONObject customer, String number) {
		JSONObject[] found = findAccount(number);
		return found != null && found[0] == customer ? found[1] : null;
	}

	static boolean isCard(JSONObject a) {
		return a.containsKey("CardNumber");
	}

	/** The balance holder: the account's first sub-account, or a prepaid card itself. */
	static JSONObject purse(JSONObject a) {
		return isCard(a) ? a : (JSONObject) arr(a, "subAccounts").get(0);
	}

	static BigDecimal available(JSONObject a) {
		JSONObject p = purse(a);
		return amt(p.get("balance")).add(amt(p.get("limit"))).subtract(amt(p.get("reserved")));
	}

	static String fullName(JSONObject c) {
		return str(c, "firstName") + " " + str(c, "lastName");
	}

	/** Books an amount (negative = debit) on an account or prepaid card and adds the transaction. */
	static void book(JSONObject a, BigDecimal amount, String description) {
		JSONObject p = purse(a);
		p.put("balance", us(amt(p.get("balance")).add(amount)));
		p.put("changeTime", System.currentTimeMillis());
		JSONObject t = new JSONObject();
		t.put("bookTime", System.currentTimeMillis());
		t.put("description", description);
		t.put(amount.signum() < 0 ? "debit" : "credit", us(amount.abs()));
		t.put("settled", true);
		arr(a, "transactions").add(t);
	}

	// ---- accounts

	JSONObject accountList(JSONObject customer) {
		JSONObject r = new JSONObject();
		for (String group : new String[]{"Accounts", "CreditAccounts", "DepositAccounts", "OtherSavingsAccounts"}) {
			JSONArray list = new JSONArray();
			for (Object a : arr(customer, "accounts")) {
				if (group.equals(((JSONObject) a).getOrDefault("group", "Accounts"))) list.add(accountJson(customer, (JSONObject) a));
			}
			r.put(group, list);
		}
		return r;
	}

	/** An account as AccountsParser reads it; a prepaid card is shown as its card account. */
	static JSONObject accountJson(JSONObject customer, JSONObject a) {
		JSONObject j = isCard(a) ? new JSONObject() : wire(a);
		JSONArray subs = new JSONArray();
		if (isCard(a)) {
			j.put("IBAN", iban(str(a, "CardReferenceAccount")));
			j.put("Currency", a.get("Currency"));
			j.put("IsOwn", true);
			j.put("SType", a.get("CardTypeCode"));
			subs.add(subAccount(j, a));
		} else {
			for (Object s : arr(a, "subAccounts")) subs.add(subAccount(j, (JSONObject) s));
		}
		String iban = str(j, "IBAN");
		j.putIfAbsent("OwnerName", fullName(customer));
		if (!subs.isEmpty()) j.put("TotalBalance", us(amt(purse(a).get("balance"))));
		j.put("DefaultAccountFormat", grouped(iban));
		j.put("SubAccounts", subs);
		return j;
	}

	private static JSONObject subAccount(JSONObject account, JSONObject s) {
		BigDecimal balance = amt(s.get("balance")), limit = amt(s.get("limit")), reserved = amt(s.get("reserved"));
		String iban = str(account, "IBAN");
		JSONObject j = new JSONObject();
		j.put("SubBancsNumber", iban.substring(4, 9) + "-" + iban.substring(9));
		j.put("Currency", s.getOrDefault("currency", s.get("Currency")));
		j.put("Balance", us(balance));
		j.put("BookingBalance", us(balance));
		j.put("BalanceAvail", us(balance.add(limit).subtract(reserved)));
		j.put("BalanceMinusTemporaryReservedAmount", us(balance.subtract(reserved)));
		j.put("Limit", us(limit));
		j.put("ReservedAmount", us(reserved));
		j.put("TemporaryReservedAmount", us(BigDecimal.ZERO));
		long changed = s.get("changeTime") instanceof Number ? ((Number) s.get("changeTime")).longValue() : today();
		j.put("LastChange", asp(changed));
		j.put("LastChangeString", date(changed));
		if (limit.signum() > 0) {
			j.put("DateLimit", asp(today() + 365 * DAY));
			j.put("DateLimitString", date(today() + 365 * DAY));
		}
		j.put("Visible", "true");
		return j;
	}

	/** Transactions booked from..to (yyyyMMdd), each with the balance after it, in the XML TransactionsParser reads. */
	String transactions(JSONObject a, String from, String to) {
		long start = ymd(from, 0), end = ymd(to, Long.MAX_VALUE - DAY) + DAY;
		List<JSONObject> list = sorted(arr(a, "transactions"), "bookTime");
		BigDecimal balance = amt(purse(a).get("balance"));
		StringBuilder x = new StringBuilder("<ArrayOfTransaction xmlns=\"").append(ns("TransactionsParser", "TRANS_NAMESPACE")).append("\">");
		int position = 0;
		for (JSONObject t : list) {
			long time = time(t, "bookTime");
			BigDecimal debit = amt(t.get("debit")), credit = amt(t.get("credit"));
			if (time >= start && time < end) {
				x.append("<Transaction>");
				el(x, "Account", str(a, "IBAN"));
				el(x, "Balance", us(balance));
				el(x, "CreditAmount", us(credit));
				el(x, "Currency", String.valueOf(purse(a).getOrDefault("currency", a.get("Currency"))));
				el(x, "DateBooking", date(time));
				el(x, "DateVal", date(time));
				el(x, "DebitAmount", us(debit));
				el(x, "Description", str(t, "description"));
				el(x, "IsSepaDetailsIdNull", "true");
				el(x, "Position", String.valueOf(++position));
				el(x, "SepaDetailsID", "0");
				el(x, "TransType", debit.signum() > 0 ? "D" : "C");
				x.append("</Transaction>");
			}
			balance = balance.subtract(credit).add(debit);
		}
		return x.append("</ArrayOfTransaction>").toString();
	}

	// ---- cards

	String cards(JSONObject customer) {
		StringBuilder x = new StringBuilder("<ArrayOfCard xmlns=\"").append(ns("CardsParser", "CARD_NAMESPACE")).append("\">");
		for (Object o : arr(customer, "cards")) {
			JSONObject c = (JSONObject) o;
			boolean prepaid = c.containsKey("balance");
			BigDecimal used = amt(c.get("used")), limit = amt(c.get("limit"));
			Calendar pay = Calendar.getInstance();
			pay.add(Calendar.MONTH, 1);
			pay.set(Calendar.DAY_OF_MONTH, ((Number) c.getOrDefault("payDayOfMonth", 15)).intValue());
			x.append("<Card>");
			for (String k : new String[]{"CardNumber", "CardType", "CardTypeCode", "FullCardType"}) el(x, k, str(c, k));
			el(x, "AvailableAmount", us(prepaid ? amt(c.get("balance")) : limit.subtract(used)));
			el(x, "ConsumptedAmount", us(used));
			el(x, "LimitAmount", us(limit));
			el(x, "Status", str(c, "Status"));
			el(x, "PayDate", date(pay.getTimeInMillis()));
			for (String k : new String[]{"IsOwn", "Owner", "Currency", "Index", "CardReferenceAccount", "CardReferenceNumber"}) el(x, k, str(c, k));
			x.append("</Card>");
		}
		return x.append("</ArrayOfCard>").toString();
	}

	JSONObject card(JSONObject customer, String index) {
		for (Object c : arr(customer, "cards")) {
			if (String.valueOf(index).equals(str((JSONObject) c, "Index"))) return (JSONObject) c;
		}
		return null;
	}

	/** Card transactions, settled or not; with a month (yyyyMMdd) only the settled ones of that month. */
	String cardTransactions(JSONObject card, boolean settled, String month) {
		StringBuilder x = new StringBuilder("<ArrayOfCardTransactionJson xmlns=\"").append(ns("CardsParser", "CARDTRANS_NAMESPACE")).append("\">");
		if (card != null) {
			for (JSONObject t : sorted(arr(card, "transactions"), "bookTime")) {
				long time = time(t, "bookTime");
				if (Boolean.TRUE.equals(t.get("settled")) != settled || month != null && !month.startsWith(month(time))) continue;
				BigDecimal debit = amt(t.get("debit")), credit = amt(t.get("credit"));
				x.append("<CardTransactionJson>");
				el(x, "CardId", str(card, "Index"));
				el(x, "Date", date(time));
				el(x, "Description", str(t, "description"));
				el(x, "CreditAmount", us(credit));
				el(x, "DebitAmount", us(debit));
				el(x, "Currency", str(card, "Currency"));
				el(x, "OriginCurrency", t.containsKey("originCurrency") ? str(t, "originCurrency") : str(card, "Currency"));
				el(x, "OriginCreditAmount", us(credit));
				el(x, "OriginDebitAmount", us(t.containsKey("originAmount") ? amt(t.get("originAmount")) : debit));
				el(x, "IsPayed", String.valueOf(settled));
				el(x, "Balance", us(amt(card.get("used"))));
				el(x, "FreeAmount", us(amt(card.get("limit")).subtract(amt(card.get("used")))));
				el(x, "UsedAmount", us(debit));
				x.append("</CardTransactionJson>");
			}
		}
		return x.append("</ArrayOfCardTransactionJson>").toString();
	}

	/** One statement per past month with settled transactions, dated its last day. */
	String cardStatements(JSONObject card) {
		TreeSet<String> months = new TreeSet<>();
		if (card != null) {
			for (Object t : arr(card, "transactions")) {
				long time = time((JSONObject) t, "bookTime");
				if (Boolean.TRUE.equals(((JSONObject) t).get("settled")) && !month(time).equals(month(System.currentTimeMillis()))) months.add(month(time));
			}
		}
		StringBuilder x = new StringBuilder("<ArrayOfCardStatementsJson xmlns=\"").append(ns("CardsParser", "CARDTRANS_NAMESPACE")).append("\">");
		for (String m : months.descendingSet()) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(ymd(m + "01", 0));
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			x.append("<CardStatementsJson>");
			el(x, "Date", date(c.getTimeInMillis()));
			x.append("</CardStatementsJson>");
		}
		return x.append("</ArrayOfCardStatementsJson>").toString();
	}

	// ---- code tables, messages, branch offices

	String countries() {
		StringBuilder x = new StringBuilder("<ArrayOfCountry xmlns=\"").append(ns("CodeTablesParser", "COUNTRIES_NAMESPACE")).append("\">");
		for (Object o : arr(root, "countries")) {
			JSONArray c = (JSONArray) o;
			x.append("<Country>");
			el(x, "Name", (String) c.get(0));
			el(x, "CodeNumericISO", (String) c.get(1));
			el(x, "CodeAlpha2ISO", (String) c.get(2));
			x.append("</Country>");
		}
		return x.append("</ArrayOfCountry>").toString();
	}

	String purposeCodes() {
		StringBuilder x = new StringBuilder("<ArrayOfUpnPurposeCodes xmlns=\"").append(ns("CodeTablesParser", "UPN_PURPOSE_NAMESPACE")).append("\">");
		for (Object o : arr(root, "purposeCodes")) {
			x.append("<UpnPurposeCodes>");
			el(x, "Code", (String) ((JSONArray) o).get(0));
			el(x, "CodeDescription", (String) ((JSONArray) o).get(1));
			x.append("</UpnPurposeCodes>");
		}
		return x.append("</ArrayOfUpnPurposeCodes>").toString();
	}

	boolean isPurposeCode(String code) {
		for (Object o : arr(root, "purposeCodes")) {
			if (((JSONArray) o).get(0).equals(code)) return true;
		}
		return false;
	}

	/** MessageList: newest first. */
	static JSONArray messages(JSONObject customer) {
		JSONArray r = new JSONArray();
		for (JSONObject o : sorted(arr(customer, "messages"), "sentTime")) {
			JSONObject j = wire(o);
			j.put("DateSent", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(time(o, "sentTime"))));
			r.add(j);
		}
		return r;
	}

	/** The RSS feed BranchOfficesParser reads, e.g. "poslovalnice" (offices) or "bankomati" (ATMs); null if none. */
	String rss(String feed) {
		Object items = ((JSONObject) root.get("branchOffices")).get(feed);
		if (items == null) return null;
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
		el(x, "title", feed);
		for (Object o : (JSONArray) items) {
			x.append("<item>");
			for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) el(x, e.getKey(), String.valueOf(e.getValue()));
			x.append("</item>");
		}
		return x.append("</channel></rss>").toString();
	}

	// ---- helpers

	/** The namespace the app's parser class reads; it is taken from the parser itself so the two always agree. */
	static String ns(String parser, String field) {
		try {
			Field f = Class.forName("com.landero.banking.simba.parser." + parser).getDeclaredField(field);
			f.setAccessible(true);
			return (String) f.get(null);
		} catch (Exception e) {
			throw new IllegalStateException("parser namespace " + parser + "." + field, e);
		}
	}

	/** The wire keys (those starting with a capital letter) of a stored object. */
	static JSONObject wire(JSONObject o) {
		JSONObject j = new JSONObject();
		for (Map.Entry<String, Object> e : o.entrySet()) {
			if (Character.isUpperCase(e.getKey().charAt(0))) j.put(e.getKey(), e.getValue());
		}
		return j;
	}

	static JSONArray arr(JSONObject o, String key) {
		Object v = o.get(key);
		if (!(v instanceof JSONArray)) {
			v = new JSONArray();
			o.put(key, v);
		}
		return (JSONArray) v;
	}

	static String str(JSONObject o, String key) {
		Object v = o == null ? null : o.get(key);
		return v == null ? null : String.valueOf(v);
	}

	/** Newest first by a time key. */
	static List<JSONObject> sorted(JSONArray list, String key) {
		List<JSONObject> r = new ArrayList<>();
		for (Object o : list) r.add((JSONObject) o);
		r.sort((a, b) -> Long.compare(time(b, key), time(a, key)));
		return r;
	}

	static long time(JSONObject o, String key) {
		Object v = o.get(key);
		return v instanceof Number ? ((Number) v).longValue() : today();
	}

	/** An amount in either the app's form ("1234,50") or the plain one ("1234.50"); blank is zero. */
	static BigDecimal amt(Object o) {
		String s = o == null ? "" : o.toString().trim();
		if (s.isEmpty()) return BigDecimal.ZERO;
		if (s.contains(",")) s = s.replace(".", "").replace(',', '.');
		return new BigDecimal(s);
	}

	static String us(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static String de(BigDecimal v) {
		return us(v).replace('.', ',');
	}

	/** An account number as a bare upper-case IBAN; a 15-digit domestic number gets the SI56 prefix. */
	static String iban(String number) {
		String n = number == null ? "" : number.replaceAll("[\\s-]", "").toUpperCase();
		return n.matches("\\d{15}") ? "SI56" + n : n;
	}

	/** An account number as an IBAN in groups of four, as the app shows it. */
	static String grouped(String number) {
		return iban(number).replaceAll("(.{4})(?!$)", "$1 ");
	}

	/** Today at noon, so that whole-day offsets keep their date. */
	static long today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static String date(long ms) {
		return new SimpleDateFormat("dd.MM.yyyy").format(new Date(ms));
	}

	static String month(long ms) {
		return new SimpleDateFormat("yyyyMM").format(new Date(ms));
	}

	/** A date sent by the app (yyyyMMdd, dd.MM.yyyy or yyyy-MM-dd) at midnight, or def when absent or unreadable. */
	static long ymd(String s, long def) {
		for (String f : new String[]{"yyyyMMdd", "dd.MM.yyyy", "yyyy-MM-dd"}) {
			try {
				SimpleDateFormat p = new SimpleDateFormat(f);
				p.setLenient(false);
				return p.parse(s.trim()).getTime();
			} catch (Exception e) {
				// try the next form
			}
		}
		return def;
	}

	static String asp(long ms) {
		return "/Date(" + ms + "+0000)/";
	}

	private static void el(StringBuilder x, String name, String text) {
		x.append('<').append(name).append('>').append(xml(text)).append("</").append(name).append('>');
	}

	/** XML text with markup escaped and every non-ASCII character as a character reference. */
	static String xml(String s) {
		StringBuilder b = new StringBuilder();
		for (char ch : (s == null ? "" : s).toCharArray()) {
			if (ch == '<') b.append("&lt;");
			else if (ch == '>') b.append("&gt;");
			else if (ch == '&') b.append("&amp;");
			else if (ch > 126) b.append("&#").append((int) ch).append(';');
			else b.append(ch);
		}
		return b.toString();
	}
}

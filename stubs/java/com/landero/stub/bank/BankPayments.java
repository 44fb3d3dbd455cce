// A stand-in for the bank's server (which cannot be had), for tests and local runs: payments (checks, booking,
// the queue of dated payments), templates, the payments archive and e-invoices, in the JSON PaymentsParser reads.
package com.landero.stub.bank;

import static com.landero.stub.bank.BankStore.amt;
import static com.landero.stub.bank.BankStore.arr;
import static com.landero.stub.bank.BankStore.asp;
import static com.landero.stub.bank.BankStore.date;
import static com.landero.stub.bank.BankStore.de;
import static com.landero.stub.bank.BankStore.iban;
import static com.landero.stub.bank.BankStore.str;
import static com.landero.stub.bank.BankStore.time;
import static com.landero.stub.bank.BankStore.today;

import com.landero.banking.simba.utils.AccountUtils;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class BankPayments {

	static final String UPN = "UpnSepaPayment", TRANSFER = "InternalTransfer", PREPAID = "PrepaidCardTopUp";
	static final String WAITING = "Waiting", EXECUTED = "Executed", REJECTED = "Rejected", CANCELED = "Canceled";

	private final BankStore store;

	BankPayments(BankStore store) {
		this.store = store;
		for (Object c : arr(store.root, "customers")) {
			for (Object p : arr((JSONObject) c, "payments")) ((JSONObject) p).putIfAbsent("PaymentId", store.newId("P"));
			for (Object t : arr((JSONObject) c, "templates")) ((JSONObject) t).putIfAbsent("TemplateId", store.newId("T"));
		}
	}

	/** The payment kind of the app's paymentType parameter: 4 UPN, 13 prepaid-card top-up, else internal transfer. */
	static String kind(String paymentType) {
		return "4".equals(paymentType) ? UPN : "13".equals(paymentType) ? PREPAID : TRANSFER;
	}

	private static String code(Object kind) {
		return UPN.equals(kind) ? "4" : PREPAID.equals(kind) ? "13" : "2";
	}

	/** PaymentInput: an empty payment dated today. */
	static JSONObject input() {
		JSONObject j = new JSONObject();
		j.put("amount", de(BigDecimal.ZERO));
		j.put("provision", de(BigDecimal.ZERO));
		j.put("dateVal", date(today()));
		j.put("srcCurrency", "EUR");
		j.put("dstCurrency", "EUR");
		j.put("SecurityTokenId", new JSONArray());
		return j;
	}

	/**
	 * PaymentConfirm (execute false) and PaymentExecute: the payment back with its fee and date, or
	 * ActionResult Failed with ErrorMessages. Execution books it at once, or queues it for a later date.
	 */
	JSONObject process(JSONObject customer, int loginType, String kind, JSONObject b, boolean execute) {
		boolean upn = UPN.equals(kind);
		List<String> errors = new ArrayList<>();
		JSONObject src = store.own(customer, str(b, upn ? "senderAccount" : "srcAccount"));
		String destNo = str(b, upn ? "receiverAccount" : "destAccount");
		BigDecimal amount = amt(b.get("amount"));
		if (src == null || BankStore.isCard(src)) errors.add("The source account is not one of your accounts.");
		if (amount.signum() <= 0) errors.add("The amount must be greater than zero.");
		if (src != null && iban(destNo).equals(iban(str(src, "IBAN")))) {
			errors.add("The source and the destination account are the same.");
		} else if (upn) {
			if (destNo == null || !AccountUtils.checkIbanFormat(destNo)) errors.add("The recipient's IBAN is not valid.");
			if (blank(str(b, "receiverName"))) errors.add("The recipient's name is missing.");
			String ref = reference(b);
			if (!(ref.startsWith("RF") ? AccountUtils.checkRFReference(ref) : AccountUtils.checkReference(ref))) {
				errors.add("The reference is not valid.");
			}
			if (!store.isPurposeCode(str(b, "purposeCode"))) errors.add("The purpose code is not valid.");
		} else {
			JSONObject dest = store.own(customer, destNo);
			if (dest == null || PREPAID.equals(kind) != "MPG".equals(str(dest, "CardTypeCode"))) {
				errors.add(PREPAID.equals(kind) ? "The destination is not one of your prepaid cards." : "The destination is not one of your accounts.");
			}
		}
		JSONObject fees = (JSONObject) store.root.get("fees");
		BigDecimal fee = amt(fees.get(!upn ? "internal" : store.findAccount(destNo) != null ? "inBank" : "1".equals(b.get("necessary")) ? "upnUrgent" : "upn"));
		if (errors.isEmpty() && BankStore.available(src).compareTo(amount.add(fee)) < 0) errors.add("There are not enough funds on the account.");
		if (!errors.isEmpty()) return failed(errors);

		long due = Math.max(BankStore.ymd(str(b, "dateVal"), 0) + BankStore.DAY / 2, today());
		boolean needsCode = upn && (loginType == 2 || loginType == 3) && amount.compareTo(amt(store.root.get("secureCodeLimit"))) >= 0;
		JSONObject out = new JSONObject(b);
		out.remove("SecureCode");
		out.put("provision", de(fee));
		out.put("dateVal", date(due));
		out.put("SecurityTokenId", new JSONArray());
		if (upn) out.put("AdditionalConfirmationNeeded", needsCode);
		if (!execute) return out;

		if (needsCode && !BankServer.otpMatches(customer, str(b, "SecureCode"))) {
			JSONObject e = failed(Collections.singletonList("The secure code is not valid."));
			e.put("ErrorResult", 5);
			return e;
		}
		JSONObject p = blank(str(b, "paymentId")) ? null : payment(customer, str(b, "paymentId"));
		if (!blank(str(b, "paymentId")) && (p == null || !WAITING.equals(p.get("status")))) {
			return failed(Collections.singletonList("The payment can no longer be changed."));
		}
		if (p == null) {
			p = new JSONObject();
			p.put("PaymentId", store.newId("P"));
			arr(customer, "payments").add(p);
		}
		out.remove("AdditionalConfirmationNeeded");
		p.put("kind", kind);
		p.put("body", out);
		p.put("postTime", System.currentTimeMillis());
		p.put("dueTime", due);
		p.put("status", WAITING);
		p.put("CancelNote", "");
		JSONObject bill = upn ? ebill(customer, b) : null;
		if (bill != null) p.put("EBillId", bill.get("EBillId"));
		if (due <= today()) settle(customer, p);
		out = new JSONObject(out);
		out.put("paymentId", p.get("PaymentId"));
		return out;
	}

	/** Books a payment: debits the source (amount and fee), credits a destination held at this bank, settles its e-invoice. */
	private void settle(JSONObject customer, JSONObject p) {
		JSONObject b = (JSONObject) p.get("body");
		boolean upn = UPN.equals(p.get("kind"));
		JSONObject src = store.own(customer, str(b, upn ? "senderAccount" : "srcAccount"));
		BigDecimal amount = amt(b.get("amount")), fee = amt(b.get("provision"));
		p.put("changeTime", System.currentTimeMillis());
		if (src == null || BankStore.available(src).compareTo(amount.add(fee)) < 0) {
			p.put("status", REJECTED);
			p.put("CancelNote", "There are not enough funds on the account.");
			return;
		}
		String text = blank(str(b, "purpose")) ? "Payment" : str(b, "purpose");
		BankStore.book(src, amount.negate(), text);
		if (fee.signum() > 0) BankStore.book(src, fee.negate(), "Fee: " + text);
		JSONObject[] dest = store.findAccount(str(b, upn ? "receiverAccount" : "destAccount"));
		if (dest != null) BankStore.book(dest[1], amount, text);
		p.put("status", EXECUTED);
		for (Object e : arr(customer, "ebills")) {
			if (((JSONObject) e).get("EBillId").equals(p.get("EBillId"))) ((JSONObject) e).put("Paid", true);
		}
	}

	/** Books the queued payments that have fallen due. */
	void processQueue(JSONObject customer) {
		for (Object p : arr(customer, "payments")) {
			if (WAITING.equals(((JSONObject) p).get("status")) && time((JSONObject) p, "dueTime") <= today()) settle(customer, (JSONObject) p);
		}
	}

	/** CancelPayment: a queued payment leaves the queue; TRUE, or FALSE if there is no such queued payment. */
	String cancel(JSONObject customer, String id) {
		JSONObject p = payment(customer, id);
		if (p == null || !WAITING.equals(p.get("status"))) return "FALSE";
		p.put("status", CANCELED);
		p.put("CancelNote", "Canceled by the customer.");
		p.put("changeTime", System.currentTimeMillis());
		return "TRUE";
	}

	private static JSONObject payment(JSONObject customer, String id) {
		for (Object p : arr(customer, "payments")) {
			if (((JSONObject) p).get("PaymentId").equals(id)) return (JSONObject) p;
		}
		return null;
	}

	// ---- templates

	/** SaveFastPayment: OK; a template of the same name is replaced. */
	String saveTemplate(JSONObject customer, String name, String kind, JSONObject b) {
		if (blank(name) || b == null) return "FAILED";
		boolean upn = UPN.equals(kind);
		JSONArray templates = arr(customer, "templates");
		templates.removeIf(t -> name.equalsIgnoreCase(str((JSONObject) t, "TemplateName")));
		String dest = str(b, upn ? "receiverAccount" : "destAccount");
		JSONObject[] holder = store.findAccount(dest);
		JSONObject t = new JSONObject();
		t.put("TemplateId", store.newId("T"));
		t.put("TemplateName", name);
		t.put("PaymentType", kind);
		t.put("PaymentTypeCode", code(kind));
		t.put("PaymentTypeDesc", upn ? "UPN" : "Internal transfer");
		t.put("Account", dest);
		t.put("SrcAccount", str(b, upn ? "senderAccount" : "srcAccount"));
		t.put("Receiver", upn ? str(b, "receiverName") : holder != null ? BankStore.fullName(holder[0]) : null);
		t.put("Sender", BankStore.fullName(customer));
		t.put("body", new JSONObject(b));
		templates.add(t);
		return "OK";
	}

	static JSONArray templates(JSONObject customer) {
		JSONArray r = new JSONArray();
		for (Object o : arr(customer, "templates")) {
			JSONObject t = (JSONObject) o, j = BankStore.wire(t);
			j.put(UPN.equals(t.get("PaymentType")) ? "UpnPayment" : TRANSFER, nested((JSONObject) t.get("body"), null));
			r.add(j);
		}
		return r;
	}

	private static JSONObject nested(JSONObject body, Object id) {
		JSONObject j = new JSONObject(body);
		j.put("SecurityTokenId", new JSONArray());
		if (id != null) j.put("paymentId", id);
		return j;
	}

	// ---- archive

	/** The payments in the given states, newest first, as archive entries. */
	JSONArray list(JSONObject customer, String... states) {
		JSONArray r = new JSONArray();
		for (JSONObject p : select(customer, states)) r.add(archiveJson(customer, p));
		return r;
	}

	private static List<JSONObject> select(JSONObject customer, String... states) {
		List<JSONObject> r = new ArrayList<>();
		for (Object o : arr(customer, "payments")) {
			for (String s : states) if (s.equals(((JSONObject) o).get("status"))) r.add((JSONObject) o);
		}
		r.sort((a, b) -> Long.compare(time(b, "postTime"), time(a, "postTime")));
		return r;
	}

	private JSONObject archiveJson(JSONObject customer, JSONObject p) {
		JSONObject b = (JSONObject) p.get("body"), j = BankStore.wire(p);
		Object kind = p.get("kind");
		boolean upn = UPN.equals(kind);
		String dest = str(b, upn ? "receiverAccount" : "destAccount");
		JSONObject[] holder = store.findAccount(dest);
		j.put("PaymentType", kind);
		j.put("PaymentTypeCode", code(kind));
		j.put("Amount", de(amt(b.get("amount"))));
		j.put("Currency", b.getOrDefault("srcCurrency", "EUR"));
		j.put("DateDue", asp(time(p, "dueTime")));
		j.put("DatePosted", asp(time(p, "postTime")));
		j.put("DateStatusChanged", asp(time(p, p.containsKey("changeTime") ? "changeTime" : "postTime")));
		j.put("Purpose", b.get("purpose"));
		j.put("Reference", upn ? reference(b) : null);
		j.put("UserNote", b.get("note"));
		j.putIfAbsent("CancelNote", "");
		j.put("TargetAccountNumber", BankStore.grouped(dest));
		j.put("TargetName", upn ? b.get("receiverName") : holder != null ? BankStore.fullName(holder[0]) : null);
		j.put("SourceAccountNumber", str(b, upn ? "senderAccount" : "srcAccount"));
		j.put("SourceAccountOwner", BankStore.fullName(customer));
		j.put("StatusID", p.get("status"));
		j.put("StatusDescription", ((JSONObject) store.root.get("statusTexts")).get(p.get("status")));
		j.put("DisabledAccount", false);
		j.put("PaymentIdTimestamp", p.get("PaymentId") + "_" + time(p, "postTime"));
		JSONObject payment = nested(b, p.get("PaymentId"));
		payment.put("dateVal", date(time(p, "dueTime")));
		j.put(upn ? "UpnPayment" : kind.toString(), payment);
		return j;
	}

	/** PaymentsArchivePaged: booked, rejected and canceled payments filtered as the search asks, one page of them. */
	JSONObject search(JSONObject customer, Map<String, String> q) {
		long from = BankStore.ymd(q.getOrDefault("dateFrom", ""), 0), to = BankStore.ymd(q.getOrDefault("dateTo", ""), Long.MAX_VALUE - BankStore.DAY);
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject p : select(customer, EXECUTED, REJECTED, CANCELED)) {
			JSONObject a = archiveJson(customer, p);
			BigDecimal amount = amt(a.get("Amount"));
			long due = time(p, "dueTime");
			if (due >= from && due < to + BankStore.DAY
					&& (blank(q.get("amountFrom")) || amount.compareTo(amt(q.get("amountFrom"))) >= 0)
					&& (blank(q.get("amountTo")) || amount.compareTo(amt(q.get("amountTo"))) <= 0)
					&& contains(a.get("TargetName"), q.get("receiver")) && contains(a.get("Purpose"), q.get("purpose"))
					&& (blank(q.get("accountFrom")) || contains(iban(str(a, "SourceAccountNumber")), iban(q.get("accountFrom"))))
					&& (blank(q.get("accountTo")) || contains(iban(str(a, "TargetAccountNumber")), iban(q.get("accountTo"))))) {
				hits.add(a);
			}
		}
		int size = ((Number) store.root.get("pageSize")).intValue(), page = 1;
		try {
			page = Math.max(1, Integer.parseInt(q.get("page")));
		} catch (Exception e) {
			// the first page
		}
		JSONObject r = new JSONObject();
		r.put("Page", page);
		r.put("PageSize", size);
		r.put("TotalCount", hits.size());
		r.put("Payments", array(hits.subList(Math.min(hits.size(), (page - 1) * size), Math.min(hits.size(), page * size))));
		return r;
	}

	private static boolean contains(Object value, String part) {
		return blank(part) || value != null && value.toString().toLowerCase().contains(part.toLowerCase());
	}

	// ---- e-invoices

	JSONArray ebills(JSONObject customer) {
		JSONArray r = new JSONArray();
		JSONObject account = (JSONObject) arr(customer, "accounts").get(0);
		String owner = str(account, "IBAN");
		for (Object o : arr(customer, "ebills")) {
			JSONObject e = (JSONObject) o, j = BankStore.wire(e);
			String ref = str(e, "ReferenceToModel").replace(" ", ""), state = Boolean.TRUE.equals(e.get("Paid")) ? "Paid" : "Open";
			j.put("PaymentType", UPN);
			j.put("Amount", de(amt(e.get("amount"))));
			j.put("DateDue", asp(time(e, "dueTime")));
			j.put("DatePosted", asp(time(e, "postTime")));
			j.put("Owner", customer.get("username"));
			j.put("OwnerName", BankStore.fullName(customer));
			j.put("OwnerIBAN", owner);
			j.put("SourceAccount", BankStore.grouped(owner));
			j.put("SourceAccountId", owner.substring(4, 9) + "-" + owner.substring(9));
			j.put("OrdererName", BankStore.fullName(customer));
			j.put("OrdererAddress", customer.get("address"));
			j.put("OrdererCity", customer.get("city"));
			j.put("Status", state);
			j.put("ViewStatus", state);
			j.put("PaymentStatus", state);
			JSONObject u = input();
			u.put("amount", de(amt(e.get("amount"))));
			u.put("dateVal", date(time(e, "dueTime")));
			u.put("purpose", e.get("Purpose"));
			u.put("purposeCode", e.get("purposeCode"));
			u.put("receiverAccount", e.get("BeneficiaryAccount"));
			u.put("receiverName", e.get("BeneficiaryName"));
			u.put("receiverAddress", e.get("BeneficiaryAddress"));
			u.put("receiverCity", e.get("BeneficiaryCity"));
			u.put("receiverCountry", e.get("beneficiaryCountry"));
			u.put("receiverControl", ref.substring(0, 2));
			u.put("receiverReferenceModel", ref.substring(2, 4));
			u.put("receiverReference", ref.substring(4));
			u.put("senderAccount", owner);
			u.put("senderName", BankStore.fullName(customer));
			u.put("senderAddress", customer.get("address"));
			u.put("senderCity", customer.get("city"));
			u.put("automaticPaymentType", 0);
			u.put("automaticPaymentId", e.get("EBillId"));
			u.put("necessary", "0");
			j.put("UpnPayment", u);
			r.add(j);
		}
		return r;
	}

	/** The open e-invoice a UPN pays: by its id, or by recipient, reference and amount. */
	private static JSONObject ebill(JSONObject customer, JSONObject b) {
		for (Object o : arr(customer, "ebills")) {
			JSONObject e = (JSONObject) o;
			if (!Boolean.TRUE.equals(e.get("Paid")) && (e.get("EBillId").equals(b.get("automaticPaymentId"))
					|| iban(str(e, "BeneficiaryAccount")).equals(iban(str(b, "receiverAccount")))
					&& str(e, "ReferenceToModel").replace(" ", "").equals(reference(b)) && amt(e.get("amount")).compareTo(amt(b.get("amount"))) == 0)) {
				return e;
			}
		}
		return null;
	}

	/** GetReminders: open e-invoices, queued and rejected payments, unread messages. */
	static JSONObject reminders(JSONObject customer) {
		int bills = 0, unread = 0;
		for (Object e : arr(customer, "ebills")) if (!Boolean.TRUE.equals(((JSONObject) e).get("Paid"))) bills++;
		for (Object m : arr(customer, "messages")) if (!Boolean.TRUE.equals(((JSONObject) m).get("read"))) unread++;
		JSONArray list = new JSONArray();
		Object[][] values = {{"Reminder.EBills", bills}, {"Reminder.Payments.Waiting", select(customer, WAITING).size()},
				{"Reminder.Payments.Canceled", select(customer, REJECTED).size()}, {"Reminder.Messages", unread}};
		for (Object[] v : values) {
			JSONObject j = new JSONObject();
			j.put("Key", v[0]);
			j.put("Value", v[1]);
			list.add(j);
		}
		JSONObject r = new JSONObject();
		r.put("Reminders", list);
		return r;
	}

	// ---- helpers

	/** The reference as the app's UpnReferenceEdit shows it: control (SI, RF, NRC), model and number. */
	private static String reference(JSONObject b) {
		StringBuilder r = new StringBuilder();
		for (String k : new String[]{"receiverControl", "receiverReferenceModel", "receiverReference"}) {
			if (b.get(k) != null) r.append(b.get(k));
		}
		return r.toString().replace(" ", "");
	}

	private static JSONObject failed(List<String> errors) {
		JSONObject j = new JSONObject();
		j.put("ActionResult", "Failed");
		j.put("ErrorMessages", array(errors));
		return j;
	}

	private static JSONArray array(List<?> items) {
		JSONArray a = new JSONArray();
		a.addAll(items);
		return a;
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty() || "null".equals(s);
	}
}

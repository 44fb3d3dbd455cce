/*
 * Logs in through the app's own start with a test user's password and checks what the accounts tab
 * and the screens it opens show, by comparing the visible texts, in layout order, with fixed
 * lists. Each test reaches the menu through menu(), taps rows with open() and reads pager pages
 * with page(). The bank server is shared by the whole class and stopped once after it. Expected
 * amounts agree with each other: closing balances follow from opening balance, incoming and
 * outgoing totals. Dates are computed from today, so the checks hold on any day the tests run.
 */
package com.landero.banking.simba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.landero.banking.simba.AppDriver;
import com.landero.banking.simba.R;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The accounts tab from the start: accounts and cards, balances, detail screens, transactions and card statements. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp") // tall enough to show every account and transaction without scrolling
public class AccountsTest {

    /**
     * Two-digit day and month and a four-digit year, separated by dots; day() uses it to build the
     * dates, relative to today, that the screens are expected to show.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Stops the class's shared bank server; AppDriver.bank() starts a server only when none runs,
     * so the next test class gets a fresh one.
     */
    @AfterClass
    public static void stopBank() {
        AppDriver.stopBank();
    }

    /** The main screen after logging in, with the pending-transaction check it starts over itself put aside. */
    private static Activity menu(String user, String password) {
        Activity menu = AppDriver.loginWithPassword(user, password);
        // On login the menu starts a pending-transaction check over itself; taking that intent off
        // Robolectric's queue means the next AppDriver.next(menu) opens the screen a later tap
        // starts, not this check.
        shadowOf(menu).getNextStartedActivity();
        return menu;
    }

    /** Taps an account's row, then the entry under it (0: the row itself opens a screen), and opens the screen started. */
    private static Activity open(Activity menu, String row, int entry) {
        AppDriver.clickRow(menu, row);
        // With entry 0 the second tap is skipped: a card row's own tap starts its transactions
        // screen, as cardStatementAndUnsettledTransactions relies on.
        if (entry != 0) {
            AppDriver.clickRow(menu, menu.getString(entry));
        }
        return AppDriver.next(menu);
    }

    /** Taps the pager tab with a title and returns the texts of the page it shows. */
    private static List<String> page(Activity screen, String title) {
        // The indicator's first child holds one view per tab; a title found on no tab ends in the
        // AssertionError that lists every tab's texts.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.indicator)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (AppDriver.texts(tabs.getChildAt(i)).contains(title)) {
                tabs.getChildAt(i).performClick();
                AppDriver.idle();
                // A FragmentPagerAdapter tags each page's fragment "android:switcher:<pager
                // id>:<position>", so position i finds the page of the tapped tab; the next line
                // checks that the pager really moved there.
                View page = ((FragmentActivity) screen).getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
                assertEquals(i, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
                return AppDriver.texts(page);
            }
        }
        throw new AssertionError("no tab " + title + " in " + AppDriver.texts(tabs));
    }

    private static String day(LocalDate date) {
        return date.format(DAY);
    }

    @Test
    public void accountsAndCardsListedOwnCardsFirstThenSavingsDepositsAndCredits() {
        Activity menu = menu("janez", "geslo123");

        List<String> texts = AppDriver.texts(menu);
        // Steps back one from the main account's IBAN to the holder name before it. The 21 texts
        // are that account's three, three cards of two each (6) and four more accounts of three
        // each (12): 3 + 6 + 12 = 21.
        int first = texts.indexOf("SI56 2633 0001 2345 606") - 1;
        assertEquals(List.of("Janez Novak", "SI56 2633 0001 2345 606", "1.850,40 EUR",
                "Mastercard Gold", "5412 **** **** 1234", "Mastercard Prepaid", "5168 **** **** 9876",
                "Mastercard Standard", "5412 **** **** 7777", "Janez Novak", "SI56 2633 0001 2345 703", "2.400,00 EUR",
                "Janez Novak", "SI56263300098765428", "5.000,00 EUR", "Janez Novak", "SI56263300012345800", "1.200,00 EUR",
                "Janez Novak", "SI56263300055511188", "-8.120,55 EUR"), texts.subList(first, first + 21));
    }

    @Test
    public void balanceShowsEachCurrencyHomeCurrencyFirstAndSharesTheAccountData() {
        Activity balance = open(menu("janez", "geslo123"), "SI56 2633 0001 2345 606", R.string.accounts_balance);
        assertEquals(Balance.class, balance.getClass());
        // The whole screen is compared: the currency rows follow the total balance, EUR first,
        // then CHF and USD.
        assertEquals(List.of("Account balance", "Janez Novak", "OR", "SI56 2633 0001 2345 606", "Balance", "1.850,40 EUR",
                "EUR", "1.850,40 EUR", "CHF", "75,00 CHF", "USD", "120,00 USD"), AppDriver.texts(balance));

        // Tapping the EUR row expands it in place; subList(6, 19) takes the 13 texts from the EUR
        // row up to the next currency, so the five detail pairs must sit between EUR and CHF.
        AppDriver.clickRow(balance, "EUR");
        List<String> texts = AppDriver.texts(balance);
        assertEquals(List.of("EUR", "1.850,40 EUR", "Book balance", "1.850,40 EUR", "Reserved amount", "35,20 EUR",
                "Available balance", "2.315,20 EUR", "Limit", "500,00 EUR", "Limit expiry date", day(LocalDate.now().plusDays(365)),
                "CHF"), texts.subList(6, 19));

        AppDriver.click(balance, R.id.header_share);
        // The share button starts a chooser, and the text to share travels inside it as the
        // EXTRA_INTENT send intent, so the send intent is unwrapped before its text is read.
        Intent chooser = shadowOf(balance).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Personal account, Janez Novak, Slovenska cesta 10, 1000 Ljubljana, SI56 2633 0001 2345 606, "
                + "Landero banka d.d., Trg republike 3, 1000 Ljubljana, BIC: LNDRSI22", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void creditDepositAndOtherSavingsDetails() {
        Activity menu = menu("janez", "geslo123");

        Activity credit = open(menu, "SI56263300055511188", R.string.accounts_balance);
        assertEquals(Credit.class, credit.getClass());
        LocalDate today = LocalDate.now();
        // subList(1, 24) leaves out the screen's first text and takes 23: title, holder and
        // account, then ten label and value pairs.
        assertEquals(List.of("Potrošniški kredit", "Janez Novak", "SI56263300055511188", "Balance", "-8.120,55 EUR",
                "Amount", "10.000,00 EUR", "Interest rate type", "fiksna", "Instalment", "190,20 EUR",
                "Start date", day(today.minusDays(365)), "Maturity date", day(today.plusDays(1460)), "Interest rate", "5,4 %",
                "Loan type", "Potrošniški kredit", "Repayment period", "60 mesecev", "Remaining period", "48 mesecev"),
                AppDriver.texts(credit).subList(1, 24));

        Activity deposit = open(menu, "SI56263300098765428", R.string.accounts_balance);
        assertEquals(Deposit.class, deposit.getClass());
        // Seven label and value pairs; the deposit started 90 days ago and matures in 275, a term
        // of 365 days.
        assertEquals(List.of("Amount", "5.000,00 EUR", "Interest amount", "60,00 EUR", "Interest rate", "1,20 %",
                "Start date", day(today.minusDays(90)), "Maturity date", day(today.plusDays(275)),
                "Account paid out at maturity", "VD-0017", "Automatic renewal", "Yes"), AppDriver.texts(deposit).subList(6, 20));

        Activity savings = open(menu, "SI56263300012345800", R.string.accounts_balance);
        assertEquals(OtherSavingsActivity.class, savings.getClass());
        // Title, holder and account, then eight label and value pairs: 3 + 16 = 19 texts.
        assertEquals(List.of("Namensko varčevanje", "Janez Novak", "SI56263300012345800", "Balance", "1.200,00 EUR",
                "Start date", day(today.minusDays(200)), "Notice period", "60 dni", "Reference rate type", "6M EURIBOR + 1,1000 %",
                "Reference interest rate", "0,2500 %", "Total interest rate", "1,3500 %", "Interest amount", "8,40 EUR",
                "Contract number", "26330-0012345606"), AppDriver.texts(savings).subList(1, 20));
    }

    @Test
    public void transactionsOfTwoMonthsWithTheirTotals() {
        Activity screen = open(menu("janez", "geslo123"), "SI56 2633 0001 2345 606", R.string.accounts_transaction);
        assertEquals(TransactionsFragmentActivity.class, screen.getClass());
        LocalDate thisMonth = LocalDate.now(), lastMonth = thisMonth.minusMonths(1);
        // Tab titles are month and year, upper-cased; the expected title is formatted with the
        // JVM's default locale, and java.sql.Date.valueOf turns the LocalDate into a Date for
        // SimpleDateFormat.
        SimpleDateFormat title = new SimpleDateFormat("MMMM yyyy");

        List<String> now = page(screen, title.format(java.sql.Date.valueOf(thisMonth)).toUpperCase());
        // This month's totals agree: 2.050,79 opening minus 200,39 outgoing gives the 1.850,40
        // closing balance.
        assertEquals(List.of("Janez Novak", "SI56 2633 0001 2345 606", "Opening balance", "2.050,79 EUR",
                "Closing balance", "1.850,40 EUR", "Incoming", "0,00 EUR", "Outgoing", "200,39 EUR"), now.subList(0, 10));
        // containsAll checks only that the texts are present, not their order; the four amounts,
        // 40 + 100 + 60 + 0,39, add up to the 200,39 outgoing.
        assertTrue(now.toString(), now.containsAll(List.of("Dvig gotovine", "40,00 EUR", "Prenos na varčevanje", "100,00 EUR",
                "Najemnina garaže", "60,00 EUR", "Provizija UPN", "0,39 EUR")));

        List<String> before = page(screen, title.format(java.sql.Date.valueOf(lastMonth)).toUpperCase());
        // Here the whole page is compared: 455,09 + 1.650,00 − 54,30 = 2.050,79, which is also
        // this month's opening balance. The page holds exactly two transactions, newest first.
        assertEquals(List.of("Janez Novak", "SI56 2633 0001 2345 606", "Opening balance", "455,09 EUR",
                "Closing balance", "2.050,79 EUR", "Incoming", "1.650,00 EUR", "Outgoing", "54,30 EUR",
                "Placilo z kartico Mercator", day(lastMonth.withDayOfMonth(20)), "54,30 EUR",
                "Plača", day(lastMonth.withDayOfMonth(5)), "1.650,00 EUR"), before);
    }

    @Test
    public void cardStatementAndUnsettledTransactions() {
        Activity screen = open(menu("janez", "geslo123"), "5412 **** **** 1234", 0);
        assertEquals(TransactionsFragmentActivity.class, screen.getClass());

        // The available amount is the monthly limit less the unsettled debits: 1.500,00 − (12,50 +
        // 48,60) = 1.438,90.
        assertEquals(List.of("Mastercard Gold", "5412 **** **** 1234", "Janez Novak", "Available", "1.438,90 EUR",
                "Monthly limit", "1.500,00 EUR", "Debits", "61,10 EUR", "Credits", "0,00 EUR",
                "Trgovina", day(LocalDate.now().minusDays(2)), "12,50 EUR", "Restavracija", day(LocalDate.now().minusDays(5)), "48,60 EUR"),
                page(screen, "UNSETTLED TRANSACTIONS"));

        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        // The statement's tab is titled with the last day of last month, formatted "dd. MMM yyyy"
        // and upper-cased like the other tab titles.
        String statement = new SimpleDateFormat("dd. MMM yyyy")
                .format(java.sql.Date.valueOf(lastMonth.with(TemporalAdjusters.lastDayOfMonth()))).toUpperCase();
        // 24,99 + 62,10 = 87,09 in debits and 1.500,00 − 87,09 = 1.412,91 available; the foreign
        // purchase shows its USD amount as a fourth text after its EUR amount.
        assertEquals(List.of("Mastercard Gold", "5412 **** **** 1234", "Janez Novak", "Available", "1.412,91 EUR",
                "Monthly limit", "1.500,00 EUR", "Debits", "87,09 EUR", "Credits", "0,00 EUR",
                "Spletna trgovina", day(lastMonth.withDayOfMonth(16)), "24,99 EUR", "27,50 USD",
                "Bencinski servis", day(lastMonth.withDayOfMonth(8)), "62,10 EUR"), page(screen, statement));
    }

    /** An account the bank keeps no balances for: its balance screen shows the account and no currencies. */
    @Test
    public void accountWithoutDetailsShowsNoBalances() {
        // A second test user; the whole screen is these four texts, so no currency row is shown.
        Activity balance = open(menu("mojca", "geslo456"), "SI56 2633 0007 7788 984", R.string.accounts_balance);
        assertEquals(List.of("Account balance", "Mojca Kranjc", "VR", "SI56 2633 0007 7788 984"), AppDriver.texts(balance));
        // The screen stays open rather than finishing when the account has no balances.
        assertFalse(balance.isFinishing());
    }
}

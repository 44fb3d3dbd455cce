/*
 * Turns JSON account responses into account model objects, either one account through
 * parseJsonAccount or a mixed list through parseJsonAccountList. The list method reads four
 * optional arrays and builds a CreditAccount, DepositAccount, OtherSavingsAccount or plain Account
 * for each element. parseAccount fills the fields every type shares, including the SubAccounts
 * list, and the three typed methods call it first and then add their own keys to the same object.
 * Values come through the BaseParser helpers, so an absent or JSON-null key gives null or a
 * default, while a value of the wrong shape throws and aborts the whole call.
 */
package com.landero.banking.simba.parser;

import com.landero.banking.mobile.interfaces.IAccount;
import com.landero.banking.mobile.interfaces.IAccountSubAccount;
import com.landero.banking.mobile.interfaces.ICreditAccount;
import com.landero.banking.mobile.interfaces.IDepositAccount;
import com.landero.banking.mobile.interfaces.IOtherSavingsAccount;
import com.landero.banking.simba.bank.Account;
import com.landero.banking.simba.bank.AccountSubAccount;
import com.landero.banking.simba.bank.CreditAccount;
import com.landero.banking.simba.bank.DepositAccount;
import com.landero.banking.simba.bank.OtherSavingsAccount;
import com.landero.banking.simba.utils.DateTimeUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only constant keys and builds new model objects per call (or fills the one passed in), so
 * one instance can be reused for any number of responses.
 */
public class AccountsParser extends BaseParser{

    static final String ACCLIST_NAMESPACE = "https://online.bank.example/services/accounts";
    static final String ACCLIST_ROOT = "ArrayOfAccount";

    /*
     * accounts response types
     */
    static final String ACCLIST_TYPE_ACCOUNTS = "Accounts";
    /**
     * Together with Accounts above, these are the top-level keys parseJsonAccountList reads, in
     * this order, so the returned list keeps that grouping: every plain account comes before any
     * credit account, and so on.
     */
    static final String ACCLIST_TYPE_CREDIT_ACCOUNTS = "CreditAccounts";
    static final String ACCLIST_TYPE_DEPOSIT_ACCOUNTS = "DepositAccounts";
    static final String ACCLIST_TYPE_OTHERSAVINGS_ACCOUNTS = "OtherSavingsAccounts";

    /**
     * Defines the tags of the SubAccount entries of an account.
     */
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT = "SubAccount";
    /**
     * Keys looked up in each SubAccounts element; JSON keys are case-sensitive, and only DateLimit
     * is turned into a date, while LastChange and the two keys ending in String are stored as raw
     * text.
     */
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_SubBancsNumber = "SubBancsNumber";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_LastChange = "LastChange";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_LastChangeString = "LastChangeString";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_Currency = "Currency";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_BALANCEAVALI = "BalanceAvail";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_BalanceMinusTemporaryReservedAmount = "BalanceMinusTemporaryReservedAmount";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_Limit = "Limit";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_ReservedAmount = "ReservedAmount";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_DateLimit = "DateLimit";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_DateLimitString = "DateLimitString";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_BALANCE = "Balance";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_TemporaryReservedAmount = "TemporaryReservedAmount";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_Visible = "Visible";
    static final String ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_BookingBalance = "BookingBalance";

    // element name for information about Account

    static final String ACCLIST_ACCOUNT_ISOWN = "IsOwn";
    static final String ACCLIST_ACCOUNT = "Account";
    /**
     * TotalBalance is the account-level balance, kept apart from the per-sub-account Balance
     * values read in the loop of parseAccount.
     */
    static final String ACCLIST_ACCOUNT_BALANCE = "TotalBalance";
    static final String ACCLIST_ACCOUNT_CURRENCY = "Currency";
    /**
     * The IBAN value is stored through setNumber, so the model's account number is whatever this
     * key holds.
     */
    static final String ACCLIST_ACCOUNT_IBAN = "IBAN";
    static final String ACCLIST_ACCOUNT_OWNER_NAME = "OwnerName";

    static final String ACCLIST_ACCOUNT_TYPE_DESCRIPTION = "TypeDescription";
    /**
     * The account type comes from the SType key, separate from the two descriptive TypeDescription
     * texts.
     */
    static final String ACCLIST_ACCOUNT_TYPE = "SType";
    static final String ACCLIST_ACCOUNT_TYPE_DESCRIPTION_SHORT = "TypeDescriptionShort";
    static final String ACCLIST_ACCOUNT_DEFAULTFORMAT = "DefaultAccountFormat";
    /**
     * Every account object must carry this key as an array: parseAccount reads it with
     * getJSONArray, which throws JSONException otherwise.
     */
    static final String ACCLIST_ACCOUNT_SUBACCOUNT_LIST = "SubAccounts";

    // Deposit details - req and res
    static final String DEPOSIT_START_DATE = "StartDate";
    /**
     * StartDate and EndDate go through DateTimeUtils; the other deposit values stay strings,
     * except DepositProlongation, which is read as a boolean.
     */
    static final String DEPOSIT_END_DATE = "EndDate";
    static final String DEPOSIT_INTEREST_AMOUNT = "InterestAmount";
    static final String DEPOSIT_INTEREST_RATE = "InterestRate";
    static final String DEPOSIT_AMOUNT = "DepositAmount";
    static final String DEPOSIT_OTHER_BALANCE = "OtherBalance";
    static final String DEPOSIT_CONTRACT_OBJECT_ID = "ContractObjectID";
    static final String DEPOSIT_ACCOUNT_CLOSE_ID = "AccountCloseId";
    /**
     * An absent or null DepositProlongation becomes false through getBooleanOrNullDefValue, never
     * null.
     */
    static final String DEPOSIT_PROLONGATION = "DepositProlongation";

    // other savings ids - res
    static final String OTHERSAVINGS_StartDate = "StartDate";
    static final String OTHERSAVINGS_AccountCloseId = "AccountCloseId";
    /**
     * Spelled ContractObjectId here but ContractObjectID for deposits; since keys are
     * case-sensitive, each account type must use its own constant.
     */
    static final String OTHERSAVINGS_ContractObjectId = "ContractObjectId";
    /**
     * Most other savings amounts and rates are read as Double and the two period counts as
     * Integer, unlike the string values of deposits and credits, so a value that cannot be read as
     * a number throws JSONException.
     */
    static final String OTHERSAVINGS_DepositAmount = "DepositAmount";
    static final String OTHERSAVINGS_EndDate = "EndDate";
    static final String OTHERSAVINGS_InterestAmount = "InterestAmount";
    static final String OTHERSAVINGS_InterestRate = "InterestRate";
    static final String OTHERSAVINGS_JointInterestRate = "JointInterestRate";
    static final String OTHERSAVINGS_LastWithdrawalDate = "LastWithdrawalDate";
    static final String OTHERSAVINGS_MinSavingPeriod = "MinSavingPeriod";
    static final String OTHERSAVINGS_NextWithdrawalDate = "NextWithdrawalDate";
    static final String OTHERSAVINGS_OtherBalance = "OtherBalance";
    static final String OTHERSAVINGS_RefInterestRate = "RefInterestRate";
    static final String OTHERSAVINGS_ReferenceInterestType = "ReferenceInterestType";
    static final String OTHERSAVINGS_TimeToGiveNotice = "TimeToGiveNotice";

    // Credit details - req and res
    static final String CREDIT_START_DATE = "StartDate";
    /**
     * All credit values are kept as strings except StartDate and ContractExpirationDate, which are
     * converted by DateTimeUtils.
     */
    static final String CREDIT_INTEREST_RATE = "InterestRate";
    static final String CREDIT_INTEREST_RATE_TYPE = "InterestRateType";
    static final String CREDIT_PERIOD = "Period";
    static final String CREDIT_PERIOD_UNIT = "PeriodUnit";
    static final String CREDIT_PERIOD_UNIT_PLURALIZED = "PeriodUnitPluralized";
    static final String CREDIT_REMAINING_PERIOD_UNIT_PLURALIZED = "RemainingPeriodUnitPluralized";
    static final String CREDIT_REMAINING_PERIOD_UNIT = "RemainingPeriodUnit";
    static final String CREDIT_REMAINING_PERIOD = "RemainingPeriod";
    static final String CREDIT_ANNUITY_AMOUNT = "AnnuityAmount";
    static final String CREDIT_TOTAL_AMOUNT = "TotalAmount";
    static final String CREDIT_EURIBOR_INTEREST_RATE = "EuriborInterestRate";
    static final String CREDIT_JOINT_INTEREST_RATE = "JointInterestRate";
    static final String CREDIT_CONTRACT_EXPIRATION_DATE = "ContractExpirationDate";
    static final String CREDIT_TYPE = "CreditType";


    /**
     * readStreamToString joins the lines as UTF-8 without line breaks and, if reading fails, logs
     * and returns only what it read, which the JSONObject constructor may then reject.
     */
    public IAccount parseJsonAccount(InputStream input) throws Exception {
        return parseJsonAccount(readStreamToString(input));
    }

    /**
     * Same reading step as above, then the text goes to parseJsonAccountList.
     */
    public List<IAccount> parseJsonAccounts(InputStream input) throws Exception {
        return parseJsonAccountList(readStreamToString(input));
    }

    /**
     * Fills the values of given account object with values from given json object.
     *
     * @param json
     * @param acc
     * @return filled account object
     * @throws Exception if parsing error appears
     */
    public IAccount parseAccount(JSONObject json, IAccount acc) throws Exception {
        // Shared fields are copied as strings; an absent or JSON-null key leaves the matching
        // field null rather than throwing.
        acc.setTotalBalance(getStringOrNull(json ,ACCLIST_ACCOUNT_BALANCE));
        acc.setCurrency(getStringOrNull(json,ACCLIST_ACCOUNT_CURRENCY));
        acc.setNumber(getStringOrNull(json, ACCLIST_ACCOUNT_IBAN));
        acc.setDefaultFormat(getStringOrNull(json,ACCLIST_ACCOUNT_DEFAULTFORMAT));
        // IsOwn is passed on as text, not converted to a boolean.
        acc.setIsOwn(getStringOrNull(json, ACCLIST_ACCOUNT_ISOWN));
        acc.setOwnerName(getStringOrNull(json, ACCLIST_ACCOUNT_OWNER_NAME));
        acc.setTypeDescription(getStringOrNull(json, ACCLIST_ACCOUNT_TYPE_DESCRIPTION));
        acc.setTypeDescriptionShort(getStringOrNull(json, ACCLIST_ACCOUNT_TYPE_DESCRIPTION_SHORT));
        acc.setAccountType(getStringOrNull(json, ACCLIST_ACCOUNT_TYPE));

        // getJSONArray throws if SubAccounts is missing, null or not an array, so such an account
        // fails the whole call.
        JSONArray subAccounts = json.getJSONArray(ACCLIST_ACCOUNT_SUBACCOUNT_LIST);

        // For an empty array setSubAccounts is not called, so the account keeps whatever
        // sub-account list it already had.
        if (subAccounts != null && subAccounts.length() > 0) {
            List<IAccountSubAccount> allSubAccounts = new ArrayList<IAccountSubAccount>();

            for (int i = 0; i < subAccounts.length(); i++) {
                AccountSubAccount subAcc = new AccountSubAccount();
                // getJSONObject throws if an element is not a JSON object, stopping the loop and
                // the whole parse.
                JSONObject subAccJson = subAccounts.getJSONObject(i);

                subAcc.setBalance(getStringOrNull(subAccJson,ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_BALANCE));
                subAcc.setBalanceAvail(getStringOrNull(subAccJson, ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_BALANCEAVALI));
                subAcc.setBalanceMinusTemporaryReservedAmount(getStringOrNull(subAccJson, ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_BalanceMinusTemporaryReservedAmount));
                subAcc.setBookingBalance(getStringOrNull(subAccJson, ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_BookingBalance));
                subAcc.setCurrency(getStringOrNull(subAccJson,ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_Currency));
                // Only DateLimit is converted to a date; the LastChange value below stays as the
                // raw string.
                subAcc.setDateLimit(DateTimeUtils.createDateFromASPNetDateStringFormat(getStringOrNull(subAccJson,ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_DateLimit)));
                subAcc.setDateLimitString(getStringOrNull(subAccJson,ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_DateLimitString));
                subAcc.setLastChange(getStringOrNull(subAccJson,ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_LastChange));
                subAcc.setLastChangeString(getStringOrNull(subAccJson,ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_LastChangeString));
                subAcc.setLimit(getStringOrNull(subAccJson, ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_Limit));
                subAcc.setReservedAmount(getStringOrNull(subAccJson, ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_ReservedAmount));
                subAcc.setSubBancsNumber(getStringOrNull(subAccJson, ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_SubBancsNumber));
                subAcc.setTemporaryReservedAmount(getStringOrNull(subAccJson, ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_TemporaryReservedAmount));
                subAcc.setVisible(getStringOrNull(subAccJson, ACCLIST_SUBACCOUNT_LIST_SUBACCOUNT_Visible));

                allSubAccounts.add(subAcc);
            }
            // The list is set once after the loop, so an exception inside the loop never leaves a
            // half-built list on the account.
            acc.setSubAccounts(allSubAccounts);
        }

        // Returns the same object it was given, which is what lets the typed parsers cast the
        // result back to their own interface.
        return acc;
    }

    /**
     * Fills the values of given deposit account object with values from given json object.
     * @param json
     * @param depAcc
     * @return filled deposit account object
     * @throws Exception if parsing error appears
     */
    public IDepositAccount parseDepositAccount(JSONObject json, IDepositAccount depAcc) throws Exception {
        // Shared fields first; the cast holds because parseAccount returns depAcc itself.
        IDepositAccount result = (IDepositAccount) parseAccount(json, depAcc);
        result.setStartDate(DateTimeUtils.createDateFromASPNetDateStringFormat(getStringOrNull(json,DEPOSIT_START_DATE)));
        result.setEndDate(DateTimeUtils.createDateFromASPNetDateStringFormat(getStringOrNull(json,DEPOSIT_END_DATE)));
        result.setInterestAmount(getStringOrNull(json,DEPOSIT_INTEREST_AMOUNT));
        result.setInterestRate(getStringOrNull(json,DEPOSIT_INTEREST_RATE));
        result.setDepositAmount(getStringOrNull(json,DEPOSIT_AMOUNT));
        result.setOtherBalance(getStringOrNull(json,DEPOSIT_OTHER_BALANCE));
        result.setContractObjectID(getStringOrNull(json,DEPOSIT_CONTRACT_OBJECT_ID));
        result.setAccountCloseId(getStringOrNull(json, DEPOSIT_ACCOUNT_CLOSE_ID));
        result.setDepositProlongation(getBooleanOrNullDefValue(json, DEPOSIT_PROLONGATION, false));

        return result;
    }

    /**
     * Fills the values of given other savings account object with values from given json object.
     * @param json
     * @param otherSavingsAcc
     * @return filled other savings account object
     * @throws Exception if parsing error appears
     */
    public IOtherSavingsAccount parseOtherSavingsAccount(JSONObject json, IOtherSavingsAccount otherSavingsAcc) throws Exception {

        // Same pattern: parseAccount fills and returns otherSavingsAcc, then the other savings
        // keys are added to it.
        IOtherSavingsAccount result = (IOtherSavingsAccount) parseAccount(json, otherSavingsAcc);
        result.setStartDate(DateTimeUtils.createDateFromASPNetDateStringFormat(getStringOrNull(json,OTHERSAVINGS_StartDate)));
        result.setEndDate(DateTimeUtils.createDateFromASPNetDateStringFormat(getStringOrNull(json,OTHERSAVINGS_EndDate)));
        // Four dates are converted here, including the last and next withdrawal dates that
        // deposits do not have.
        result.setLastWithdrawalDate(DateTimeUtils.createDateFromASPNetDateStringFormat(getStringOrNull(json,OTHERSAVINGS_LastWithdrawalDate)));
        result.setNextWithdrawalDate(DateTimeUtils.createDateFromASPNetDateStringFormat(getStringOrNull(json,OTHERSAVINGS_NextWithdrawalDate)));
        result.setContractObjectId(getStringOrNull(json,OTHERSAVINGS_ContractObjectId));
        result.setAccountCloseId(getStringOrNull(json,OTHERSAVINGS_AccountCloseId));
        // getDoubleOrNull gives null for an absent or null key, but a value that cannot be read as
        // a number throws and aborts the parse.
        result.setInterestAmount(getDoubleOrNull(json,OTHERSAVINGS_InterestAmount));
        result.setInterestRate(getDoubleOrNull(json,OTHERSAVINGS_InterestRate));
        result.setJointInterestRate(getDoubleOrNull(json,OTHERSAVINGS_JointInterestRate));
        result.setDepositAmount(getDoubleOrNull(json,OTHERSAVINGS_DepositAmount));
        result.setOtherBalance(getDoubleOrNull(json,OTHERSAVINGS_OtherBalance));
        // MinSavingPeriod and TimeToGiveNotice are read with getInt, so null only when the key is
        // absent or JSON null.
        result.setMinSavingPeriod(getIntegerOrNull(json,OTHERSAVINGS_MinSavingPeriod));
        result.setReferenceInterestType(getStringOrNull(json,OTHERSAVINGS_ReferenceInterestType));
        result.setRefInterestRate(getDoubleOrNull(json,OTHERSAVINGS_RefInterestRate));
        result.setTimeToGiveNotice(getIntegerOrNull(json,OTHERSAVINGS_TimeToGiveNotice));

        return result;
    }

    /**
     * Fills the values of given credit account object with values from given json object.
     * @param json
     * @param creditAcc
     * @return filled credit account object
     * @throws Exception if parsing error appears
     */
    public ICreditAccount parseCreditAccount(JSONObject json, ICreditAccount creditAcc)
            throws Exception {

        // Same pattern: parseAccount fills the common fields on creditAcc and returns it, then the
        // credit-specific keys are added.
        ICreditAccount result = (ICreditAccount) parseAccount(json, creditAcc);
        result.setStartDate(DateTimeUtils.createDateFromASPNetDateStringFormat(getStringOrNull(json,CREDIT_START_DATE)));
        // Rates and periods are stored as raw strings here, unlike the Double values used for
        // other savings accounts.
        result.setInterestRate(getStringOrNull(json,CREDIT_INTEREST_RATE));
        result.setInterestRateType(getStringOrNull(json,CREDIT_INTEREST_RATE_TYPE));
        result.setPeriod(getStringOrNull(json,CREDIT_PERIOD));
        result.setPeriodUnit(getStringOrNull(json,CREDIT_PERIOD_UNIT));
        result.setPeriodUnitPluralized(getStringOrNull(json,CREDIT_PERIOD_UNIT_PLURALIZED));
        result.setRemainingPeriodUnit(getStringOrNull(json,CREDIT_REMAINING_PERIOD_UNIT));
        result.setRemainingPeriodUnitPluralized(getStringOrNull(json,CREDIT_REMAINING_PERIOD_UNIT_PLURALIZED));
        result.setRemainingPeriod(getStringOrNull(json,CREDIT_REMAINING_PERIOD));
        result.setAnnuityAmount(getStringOrNull(json,CREDIT_ANNUITY_AMOUNT));
        result.setTotalAmount(getStringOrNull(json,CREDIT_TOTAL_AMOUNT));
        result.setEuriborInterestRate(getStringOrNull(json,CREDIT_EURIBOR_INTEREST_RATE));
        result.setJointInterestRate(getStringOrNull(json,CREDIT_JOINT_INTEREST_RATE));
        result.setContractExpirationDate(DateTimeUtils.createDateFromASPNetDateStringFormat(getStringOrNull(json,CREDIT_CONTRACT_EXPIRATION_DATE)));
        result.setCreditType(getStringOrNull(json,CREDIT_TYPE));

        return result;
    }

    /**
     * Parses the json string and casts it to JSON object. Makes a new IAccount object 
     * and calls parseAccount(JSONObject json, IAccount acc).
     * 
     * @param json
     *            String representation of json object
     * @return new filled IAccount object
     * @throws Exception
     */
    public IAccount parseJsonAccount(String json) throws Exception {
        // Always builds a plain Account, even if the JSON describes a deposit, credit or other
        // savings product; only common fields and sub-accounts are read.
        IAccount acc = new Account();
        acc = parseAccount(new JSONObject(json), acc);
        return acc;
    }

    /**
     * Parses the json string, casts it to JSON object. For each account in
     * the account, credit, deposit and other savings lists of the JSON it
     * creates a new instance of the matching account type and fills it with
     * values. All new instances are added to the list.
     * 
     * @param json
     *            String representation of a JSON object holding the account lists
     * @return List of IAccount objects
     * @throws Exception
     */
    public List<IAccount> parseJsonAccountList(String json)
            throws Exception {
        // Filled in four passes; any exception from any element propagates, so the caller gets
        // either the whole list or no list.
        List<IAccount> accounts = new ArrayList<IAccount>();

        JSONObject jobj =  new JSONObject(json);

        // add accounts
        if(!jobj.isNull(ACCLIST_TYPE_ACCOUNTS)){
            // isNull above skips an absent or null key; a present value that is not an array makes
            // getJSONArray throw.
            JSONArray accountsJson = jobj.getJSONArray(ACCLIST_TYPE_ACCOUNTS);

            for (int i = 0; i < accountsJson.length(); i++) {
                // Each element gets a new object, so list entries never share state.
                IAccount acc = new Account();
                acc = parseAccount(accountsJson.getJSONObject(i), acc);
                accounts.add(acc);
            }
        }

        // add credit accounts
        if(!jobj.isNull(ACCLIST_TYPE_CREDIT_ACCOUNTS)){
            JSONArray accountsJson = jobj.getJSONArray(ACCLIST_TYPE_CREDIT_ACCOUNTS);

            for (int i = 0; i < accountsJson.length(); i++) {
                // parseCreditAccount runs parseAccount on this object and then reads the credit
                // keys.
                ICreditAccount acc = new CreditAccount();
                acc = parseCreditAccount(accountsJson.getJSONObject(i), acc);
                accounts.add(acc);
            }
        }

        // add deposit accounts
        if(!jobj.isNull(ACCLIST_TYPE_DEPOSIT_ACCOUNTS)){
            JSONArray accountsJson = jobj.getJSONArray(ACCLIST_TYPE_DEPOSIT_ACCOUNTS);

            for (int i = 0; i < accountsJson.length(); i++) {
                // parseDepositAccount fills the common fields and then the deposit keys,
                // defaulting DepositProlongation to false.
                IDepositAccount acc = new DepositAccount();
                acc = parseDepositAccount(accountsJson.getJSONObject(i), acc);
                accounts.add(acc);
            }
        }

        // add other savings accounts
        if(!jobj.isNull(ACCLIST_TYPE_OTHERSAVINGS_ACCOUNTS)){
            JSONArray accountsJson = jobj.getJSONArray(ACCLIST_TYPE_OTHERSAVINGS_ACCOUNTS);

            for (int i = 0; i < accountsJson.length(); i++) {
                // parseOtherSavingsAccount fills the common fields and then the numeric and date
                // keys of other savings.
                IOtherSavingsAccount acc = new OtherSavingsAccount();
                acc = parseOtherSavingsAccount(accountsJson.getJSONObject(i), acc);
                accounts.add(acc);
            }
        }

        // Example: an object with Accounts holding a and DepositAccounts holding d1 and d2 yields
        // Account a, then DepositAccount d1 and d2; absent, null or empty arrays add nothing.
        return accounts;
    }

}

package com.landero.banking.mobile.interfaces;

import com.landero.android.security.ILoginResponseData;

import java.util.List;
import java.util.Map;

/**
 * Interface of application class that is supposed to be implemented by application Object
 * that will be publicly visible.
 * Called from the  user interface handler classes in order to start business logic for requested task,
 * it also holds variable of type of implemented interface for access to the implemented functionality.
 */
public interface IApplication {

    /**
     * Same id parameter and checked Exception as IApplicationSettings.init.
     */
    void init(int psmcfId) throws Exception;
    /**
     * Keyed by String, while IBank.getBankId returns an int.
     */
    Map<String, IBank> getAllEnabledBanks();
    List<String> getAllEnabledBanksNames();
    /**
     * The active bank is held as a String, set by setActiveBank.
     */
    String getActiveBank();
    void setActiveBank(String activeBank);
    void setLoginCredentials(IApplicationLoginCredentials loginCredentials);
    IApplicationSettings getApplicationSettings();

    /**
     * This method is callled from Activity classes when user touch event happen.
     */
    void updateActivitySleepTimer();

    /**
     * This method is called from main Activity class on its onResume method.
     * If after previous activity onPause method and before this one onResume method has been called passed time
     * longer than settings timer idle time then log out method is performed.
     */
    void checkActivitySleepTimer();

    void restoreUserLocale();

    /**
     * Returns only success or failure; per-bank responses come from bankLogin.
     */
    boolean login(IApplicationLoginCredentials credentials);

    /**
     * An API call which invalidates the current authentication token.
     * After calling this API, the authentication token will be invalidated on the server.
     */
    void logout();

    /**
     * Logs in to one bank and returns that bank's response data.
     */
    ILoginResponseData bankLogin(String bankId, ILoginCredentials credentials);

    // Account section
    List<IAccount> getAllAccounts();

    /**
     * The ByBank variants take a bank id String to restrict results to one bank.
     */
    List<IAccount> getAllAccountsByBank(String bankId);

    // reference to Account
    IAccount getAccount(String accountId);

    // reference to Account by bank
    IAccount getAccountByBank(String bankId, String accountId);

    /**
     * This method return subaccounts for accountId via getAccount(accountid) and
     * account will have value for subaccounts > 0.
     * In case account is not found no subaccounts are returned.
     * @param idAccountSearch String-Account id that need to be found
     * @return List of IAccountDetails i.e. representing subaccount details
     */
    List<IAccountDetails> getAccountDetails(String idAccountSearch);

    /**
     * This method return subaccounts for account.
     * If account  has subaccounts value==0 then empty list is returned, else list of subaccounts.
     * @param account IAccount account for which we need to find subaccounts
     * @return List of IAccountDetails i.e. representing subaccount details
     */
    List<IAccountDetails> getAccountDetails(IAccount account);

    // transactions

    /**
     * return all accounts transactions sorted by date (new date first)
     * If filter hang parameter SearchString != none/empty then it will be searched for in string fields of transaction
     * @param filter specifies transaction filter for transactions to read
     * @return a list containing all found transactions sorted by the date.
     */
    List<IAccountTransaction> getAccountsTransactions(ITransactionFilter filter);

    /**
     * return all accounts transactions sorted by date (new date first).
     * If filter hang parameter SearchString != none/empty then it will be searched for in string fields of transaction
     * @param bankCodeFilter string that identifies bank code
     * @param filter specifies transaction filter for transactions to read
     * @return a list containing all found transactions sorted by the date.
     */
    List<IAccountTransaction> getAccountsTransactionsByBank(String bankCodeFilter, ITransactionFilter filter);

    /**
     * Get transactions of the account. If filter has parameter SearchString != none/empty then it will be searched for in string fields of transaction
     *
     * @param bank specifies bank code that represents its account
     * @param account specifies account for which to search transactions
     * @param filter specifies transaction filter for transactions to read
     * @return a list containing all found transactions of the account sorted by the date.(the list can be empty)
     */
    List<IAccountTransaction> getAccountTransactionsByAccount(String bank, IAccount account, ITransactionFilter filter);

    // cards
    /**
     * Get all cards for all previously activated banks.
     */
    List<ICard> getAllCards();

    /**
     * Get all cards by bank.
     * @param bankCodeFilterInt specifies filter criteria for the cards to be found
     * @return a list of cards matching the bank filter.
     */
    List<ICard> getAllCardsByBank(String bankCodeFilterInt);

    /**
     * Card transactions across all banks, with a ByBank variant for a single bank.
     */
    List<ICardTransaction> getCardsTransactions(ITransactionFilter filterParameter);
    List<ICardTransaction> getCardsTransactionsByBank(String bankCodeFilterInt, ITransactionFilter filterParameter);
    /**
     *get transactions for card
     * @param bankCodeFilterInt specifies filter criteria for the cards to be found
     * @param card specifies  for which card to read transactions
     * @param filterParameter specifies filtering parameter for the transations to search
     * @return transactions of the card
     */
    List<ICardTransaction> getCardsTransactionsByCard(String bankCodeFilterInt, ICard card, ITransactionFilter filterParameter);

    /// <summary>
    /// This method will return branch offices.
    /// </summary>
    /// <returns>Array of BranchOffice presenting branch offices details.</returns>
    List<IBranchOffice> getBranchOfficesByBank(String bankCodeFilterParameter);

    /**
     * get card statement list for a card
     * @param bankCodeFilterInt specifies filter criteria
     * @param card specifies card for which we need statement list
     * @return  List<ICardStatement> containing dates for which statements exists
     */
    List<ICardStatement> getCardStatementsList(String bankCodeFilterInt, ICard card);

    /**
     * get card statement details for a card
     * @param bankCodeFilterInt specifies filter criteria
     * @param card specifies card for which we need statement list
     * @param statementDateFilterParameter specifies filter criteria (date) defines which statement details is required
     * @return List<ICardTransaction> with all details from statement like transactions and information
     */
    List<ICardTransaction> getCardStatementDetailsByBank(String bankCodeFilterInt, ICard card, String statementDateFilterParameter);

    /**
     * Names of the banking environments available to the application.
     */
    List<String> getAllBankingEnvironments();
    /**
     * UPN purpose codes for the bank given by the filter.
     */
    List<IPaymentUpnPurposeCode> getUpnPurposeCodes(String bankCodeFilterInt);


    /**
     * Get fastPayments that are to be add to PaymentList.
     * Method will fetch all fastpayments to be added to application PaymentList.
     * @return List of fastPayments(IPayment json payments) for selected and active Banks
     */
    List<IPaymentTemplate> getFastPayments();

    /**
     * Migration data is read separately from starting the migration.
     */
    IHidMigrationData getHidMigrationData();
    void hidMigration();
    /**
     * The country list is selected by the bank's BIC code.
     */
    List<ICountry> getCountries(String bankBicCode);


    /**
     * This method forwards request for cancelPayment to appropriate bank integration.
     * @param paymentId Payment string
     * @return returns PaymentId and ResultCode if any
     */
    String cancelPayment(String paymentId);

    /**
     * Each payment type follows get, then check, then execute; the check result is passed on to
     * execute.
     */
    IPaymentInternalTransfer getInternalTransferPayment();
    IPaymentInternalTransfer checkInternalTransferPayment(IPaymentInternalTransfer payment);
    IPaymentInternalTransfer executeInternalTransferPayment(IPaymentInternalTransfer payment);

    /**
     * UPN payments use the same get, check and execute sequence.
     */
    IPaymentUPN getPaymentUPN();
    IPaymentUPN checkPaymentUPN(IPaymentUPN payment);
    IPaymentUPN executePaymentUPN(IPaymentUPN payment);

    /**
     * Prepaid card payments reuse the internal transfer payment type.
     */
    IPaymentInternalTransfer getPrepaidCardPayment();
    IPaymentInternalTransfer checkPrepaidCardPayment(IPaymentInternalTransfer payment);
    IPaymentInternalTransfer executePrepaidCardPayment(IPaymentInternalTransfer payment);

    List<IPaymentArchive> getPaymentsArchive();

    IPaymentArchiveSearch getPaymentsArchiveSearch();

    /**
     * Filter type is an int; all other bounds and text filters are Strings, matching
     * IBankIntegration.getPaymentsArchiveSearchFilter.
     */
    IPaymentArchiveSearch getPaymentsArchiveSearchFilter(
            int i_FilterType, String s_DateFrom,
            String s_DateTo,
            String s_AmountFrom,
            String s_AmountTo,
            String s_Receiver,
            String s_Sender,
            String s_Description,
            String s_Reference);

    /// <summary>
    /// Get list of pending payments.
    /// </summary>
    /// <returns>List of PaymentArchive presenting pending payments.</returns>
    List<IPaymentArchive> getPendingPayments();

    /// <summary>
    /// Get list of denied payments.
    /// </summary>
    /// <returns>List of PaymentArchive presenting denied payments.</returns>
    List<IPaymentArchive> getDeniedPayments();

    /**
     * Boxed Boolean, so it can be null; unboxing a null into a boolean throws
     * NullPointerException.
     */
    Boolean getIsDemoMode();

    /**
     * Gets server available E-Bills
     * @return List of E-Bills(IEBill) from all banks
     */
    List<IEBill> getEBill();

    /**
     * Accepts a boxed Boolean, so null can be stored.
     */
    void setIsDemoMode(Boolean isDemoMode);

    /**
     * Gets messages from bank server.
     * In case of multi bank usage (more bank selected as active) then messages from all banks will be returned.
     * @return List of IMessage
     */
    List<IMessage> getMessageList();

    /**
     * The message result is returned as a String.
     */
    String sendMessage(IMessage message);

    /**
     * Gets Reminders from bank server.
     * @return Map of string/integer pairs
     *         where key string represents type of reminder and
     *         integer value represents number of times reminder has been shown already
     */
    Map<String, Integer> getReminders();

    /**
     * This method forwards request for MarkMessageAsRead to appropriate bank integration.
     * Each message has Id - that specifies bank to whom its read status has to be changed.
     * @param messageId calle module implemented interface specific messageId  that is subject to be flaged as read
     * @return returns MessageResult
     */
    String markMessageAsRead(String messageId);

    /**
     * This method enables certificate usage.
     * Method will decide if certificate usage is enabled for the first time or it has been enabled before
     * already and there is no need for enabling it again.
     * @return Flag if login certificate has to be used and stored.
     * If true then PIN dialogue will be shown.
     */
    boolean needLoginCertificate();

    /**
     * Stores a certificate under the alias, protected by the PIN, and returns a long status.
     */
    long storeCertificateInMemory(String txtAlias, String txtPin);
    /**
     * Ids of certificates that can be selected for login.
     */
    List<String> getAvailableCertificatesIds();

    /**
     * Method saves payment as fast payment on server for selected bank.
     * @param newPayment to be saved.
     * @param fastPaymentName to be stored for fast payment, it has to be unique. this waya we are identifying fast payment on server.
     * @return String fastPaymentName if fastPayment is added or null if fastPayment not added.
     */
    String saveFastPayment (IPayment newPayment, String fastPaymentName);

    /**
     * Method retrieves shared account data from server.
     * @return IAccountShareData  object.
     */
    IAccountShareData getAccountShareData();

    /**
     * This method set the application mode to simple or extended(smart)
     * @param type of interface
     */
    void setLoginCredentialsType(int type);

    /**
     * Gets type of login for application
     * @return currently configured application login type simple or extended
     */
    int getLoginCredentialsType();
}

/*
 * Declares what one bank's back end supplies: login and logout, account, card and transaction
 * queries, payments, messages, e-bills, branch offices, and the connection and SSL settings used
 * to reach its server. Each payment kind has three methods: one returns a new payment object, and
 * two take one and return one, so a prepared payment can be passed on to validate and then
 * execute. IBank holds one integration through getBankIntegration.
 */
package com.landero.banking.mobile.interfaces;

import com.landero.android.security.ILoginResponseData;

import java.util.List;
import java.util.Map;

/**
 * Interface class representing bank integration.
 */
public interface IBankIntegration {

    String getBankName();
    IUserLoginInfo getUserLoginInfo();
    List<IAccount> getAccounts();
    IAccount getAccountBalance(IAccount account);
    List<IFeature> getBankFeatures();
    List<ICard> getCards();
    List<IAccountDetails> getAccountDetails(IAccount account);
    List<IAccountTransaction> getAccountTransactions(IAccount account, ITransactionFilter filter);
    List<ICardTransaction> getCardTransactions(ICard card, ITransactionFilter filter);
    List<IBranchOffice> getBranchOffices();
    List<ICountry> getCountries();
    List<IPaymentArchive> getPaymentsArchive();
    List<IEBill> getEBill();
    List<IMessage> getMessageList();
    String sendMessage(IMessage message);
    Map<String,Integer> getReminders();
    List<IPaymentTemplate> getFastPayments();

    /**
     * UPN payment steps: prepare takes nothing and returns a fresh payment; validate and execute
     * each take a payment and return one.
     */
    IPaymentUPN preparePaymentUpn();
    IPaymentUPN validatePaymentUpn(IPaymentUPN newPayment);

    IPaymentUPN executePaymentUpn(IPaymentUPN newPayment);
    List<IPaymentUpnPurposeCode> getUpnPurposeCodes();

    /**
     * Internal transfers use the same three-step shape, and prepaid card payments below repeat it;
     * both use IPaymentInternalTransfer.
     */
    IPaymentInternalTransfer preparePaymentInternalTransfer();
    IPaymentInternalTransfer validatePaymentInternalTransfer (IPaymentInternalTransfer newPayment);
    IPaymentInternalTransfer executePaymentInternalTransfer (IPaymentInternalTransfer newPayment);

    IPaymentInternalTransfer preparePaymentPrepaidCard();
    IPaymentInternalTransfer validatePaymentPrepaidCard (IPaymentInternalTransfer newPayment);
    IPaymentInternalTransfer executePaymentPrepaidCard (IPaymentInternalTransfer newPayment);

    String cancelPayment(String paymentId);
    /**
     * Hands credentials to the bank and returns its login response; IBank.login has the same
     * parameter and result types.
     */
    ILoginResponseData setLoginData(ILoginCredentials loginCredentials);
    List<IPaymentArchive> getPendingPayments();
    List<IPaymentArchive> getDeniedPayments();

    IPaymentArchiveSearch getPaymentsArchiveSearch();
    /**
     * Search takes one int filter type and eight text criteria; dates and amounts arrive as
     * Strings, so their format is set by the implementation.
     */
    IPaymentArchiveSearch getPaymentsArchiveSearchFilter(
            int i_FilterType,
            String s_DateFrom,
            String s_DateTo,
            String s_AmountFrom,
            String s_AmountTo,
            String s_Receiver,
            String s_Sender,
            String s_Description,
            String s_Reference);

    List<IBranchOffice> getBranchOffices2();
    void hidMigration();
    IHidMigrationData getHidMigrationData();
    List<String> getBranchOffciesUrl();
    void setBranchOffciesUrl(List<String> branchOffciesUrl);

    /**
     * Authentication is split into an init call by user id and a token call with password and user
     * id; both return Object, so callers must know the concrete type, and the token call may
     * throw.
     */
    Object getAuthenticationInitData(String userId);
    Object getAuthenticationTokenData(String password, String userId) throws Exception;
    /**
     * Connection settings: the trusted issuer list, whether a client certificate is required, the
     * connection point, and virtual directories for services and tokens, plus the token service
     * URL.
     */
    String getSSLTrustedIsserList();
    void setVirtualDirectory(String virtualDirectory);
    void setVirtualDirectoryTokens(String virtualDirectoryTokens);
    void setUrlServiceAuthenticationTokenData(String urlServiceAuthenticationTokenData);
    void setSSLTrustedIsserList(String sSLTrustedIsserList);
    boolean getSSLClientCertificateRequired();
    void setSSLClientCertificateRequired (boolean sSLClientCertificateRequired);
    String getBankConnectionPoint();
    void setBankConnectionPoint(String bankConnectionPoint);
    String getVirtualDirectory();
    void logout();
    String saveFastPayment (IPayment newPayment, String fastPaymentName);
    /**
     * Returns sub accounts for one account, the same element type as IAccount.getSubAccounts.
     */
    List<IAccountSubAccount> getSubAccounts(IAccount account);

    /**
     * Sends the client version text to the server; the answer is an untyped Object.
     */
    Object checkClientVersionAtServer(String version);

    IAccountShareData getAccountShareData();

    String markMessageAsRead(String messageId);
    /**
     * Statements are first listed per card, then details are fetched for a card with a statement
     * id string.
     */
    List<ICardStatement> getCardStatementsList(ICard card);
    List<ICardTransaction> getCardStatementDetails(ICard card, String statementId);
}

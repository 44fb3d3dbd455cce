/*
 * Turns three XML responses from the cards service into lists of card statements, card
 * transactions and cards, each with Android SAX element listeners. Every parse method builds one
 * mutable template object and registers a text listener per child element that writes that
 * element's raw text into the template. On the closing tag of each record, it adds a clone of the
 * template to the result list. Values are stored as strings exactly as received, with no trimming
 * or numeric conversion. Parsing runs synchronously inside Xml.parse. I/O and SAX errors are
 * logged rather than thrown, and the records completed so far are returned.
 */
package com.landero.banking.simba.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.landero.banking.mobile.interfaces.ICard;
import com.landero.banking.mobile.interfaces.ICardStatement;
import com.landero.banking.mobile.interfaces.ICardTransaction;
import com.landero.banking.simba.bank.Card;
import com.landero.banking.simba.bank.CardStatement;
import com.landero.banking.simba.bank.CardTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class CardsParser extends BaseParser {

	/**
	 * Statement and transaction elements are matched against this namespace, while cards use
	 * CARD_NAMESPACE. Both the namespace and the local name must agree with the document for a
	 * listener to fire.
	 */
	final static String CARDTRANS_NAMESPACE = "https://online.bank.example/services/cards";
	final static String CARDTRANS_ROOT = "ArrayOfCardTransactionJson";
	final static String CARDTRANS_CHILD = "CardTransactionJson";

	final static String CARDTRANS_CARD_ID = "CardId";
	final static String TRANS_DATE_EXPIRE = "ExpireDate";
	final static String CARDTRANS_DATE = "Date";
	final static String CARDTRANS_DESCRIPTION = "Description";
	final static String CARDTRANS_CREDIT_AMOUNT = "CreditAmount";
	final static String CARDTRANS_DEBIT_AMOUNT = "DebitAmount";
	final static String CARDTRANS_CURRENCY = "Currency";
	final static String CARDTRANS_ORIGIN_CURRENCY = "OriginCurrency";
	final static String CARDTRANS_ORIGIN_CREDIT_AMOUNT = "OriginCreditAmount";
	final static String CARDTRANS_ORIGIN_DEBIT_AMOUNT = "OriginDebitAmount";
	final static String CARDTRANS_IS_PAYED = "IsPayed";
	final static String CARDTRANS_BALANCE = "Balance";
	final static String CARDTRANS_FREE_AMOUNT = "FreeAmount";
	final static String CARDTRANS_USED_AMOUNT = "UsedAmount";

	final static String CARDSTMTS_ROOT = "ArrayOfCardStatementsJson";
	final static String CARDSTMTS_CHILD = "CardStatementsJson";

	final static String CARD_NAMESPACE = "https://online.bank.example/services/cards";
	final static String CARD_ROOT = "ArrayOfCard";
	final static String CARD_CHILD = "Card";

	final static String CARD_NUMBER = "CardNumber";
	final static String CARD_SUB_NUMBER = "CardSubNumber";
	final static String CARD_TYPE = "CardType";
	final static String CARD_FULL_TYPE = "FullCardType";
	final static String CARD_TYPE_CODE = "CardTypeCode";
	final static String CARD_LIMIT_AMOUNT = "LimitAmount";
	final static String CARD_AVAIL_AMOUNT = "AvailableAmount";
	final static String CARD_CONSUMPTED_AMOUNT = "ConsumptedAmount";
	final static String CARD_PRODUCT = "Product";
	final static String CARD_STATUS = "Status";
	final static String CARD_PAY_DATE = "PayDate";
	final static String CARD_IS_OWN = "IsOwn";
	final static String CARD_OWNER = "Owner";
	final static String CARD_CURRENCY = "Currency";
	final static String CARD_INDEX = "Index";
	final static String CARD_ACCOUNT = "CardAccount";
	final static String CARD_ACCOUNT_NUMBER = "CardAccountNumber";
	final static String CARD_UNIT = "Unit";
	final static String CARD_REFERENCE_ACCOUNT = "CardReferenceAccount";
	final static String CARD_REFERENCE_NUMBER = "CardReferenceNumber";

	/**
	 * Collects only the Date of each statement record. Other children of a record have no listener
	 * and are ignored.
	 */
	public List<ICardStatement> parseCardStatementList(InputStream is) {

		// Template whose date is overwritten per record. A record without Date inherits the
		// previous record's date.
		final CardStatement currentCardStatement = new CardStatement();

		final List<ICardStatement> result = new ArrayList<ICardStatement>();

		// The root must be ArrayOfCardStatementsJson in the cards namespace. A document with any
		// other root yields no records.
		RootElement root = new RootElement(CARDTRANS_NAMESPACE, CARDSTMTS_ROOT);
		Element currentElement = root.getChild(CARDTRANS_NAMESPACE,
				CARDSTMTS_CHILD);

		currentElement.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// A clone is stored, so the next record's date does not land in entries already in
				// the list.
				CardStatement cardStatement = currentCardStatement.clone();
				result.add(cardStatement);
			}
		});

		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_DATE)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						// Logs every statement date at debug level under the STMTS tag.
						Log.d("STMTS", "Parsing date " + body);
						currentCardStatement.setDate(body);
					}
				});

		try {
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException e) {
			Log.e("tag", "parseCardStmts", e);
		} catch (SAXException e) {
			Log.e("tag", "saxException", e);
		}
		return result;
	}

	/**
	 * Maps each transaction record into an ICardTransaction. Description goes to the purpose,
	 * ExpireDate to the expiry date, and the amount, currency, balance and paid-flag texts go to
	 * their same-named setters.
	 */
	public List<ICardTransaction> parseCardTransactions(InputStream is) {

		// Shared across records and never reset, so a child element absent from one record leaves
		// the previous record's value in that record's clone.
		final ICardTransaction currentCardTrans = new CardTransaction();

		RootElement root = new RootElement(CARDTRANS_NAMESPACE,
				CARDTRANS_ROOT);
		Element currentElement = root.getChild(CARDTRANS_NAMESPACE,
				CARDTRANS_CHILD);
		
		final List<ICardTransaction> cardTrans = new ArrayList<ICardTransaction>();

		currentElement.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// The clone taken here is what the caller receives, because the template keeps
				// changing after this point.
				ICardTransaction cardTran = currentCardTrans.clone();
				cardTrans.add(cardTran);

			}
		});

		if (currentElement.getChild(CARDTRANS_NAMESPACE, TRANS_DATE_EXPIRE) != null) {
			currentElement.getChild(CARDTRANS_NAMESPACE, TRANS_DATE_EXPIRE)
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String body) {
							currentCardTrans.setDateExp((body));
						}
					});
		}

		// Text bodies go to the setters unconverted, so balances, amounts and the paid flag stay
		// strings in this method.
		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_BALANCE)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setBalance(body);
					}
				});

		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_CARD_ID)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setCardId(body);
					}
				});

		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_CREDIT_AMOUNT)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setCreditAmount(body);
					}
				});

		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_CURRENCY)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setCurrency(body);
					}
				});

		// The transaction Date has the same local name as the statement Date but is registered on
		// a separate element tree, so the two methods never share listeners.
		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_DATE)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setDate(body);
					}
				});

		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_DEBIT_AMOUNT)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setDebitAmount(body);
					}
				});

		// The Description text becomes the transaction's purpose.
		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_DESCRIPTION)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setPurpose(body);
					}
				});

		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_FREE_AMOUNT)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setFreeAmount(body);
					}
				});

		// IsPayed is passed as the raw string the document contains.
		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_IS_PAYED)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setIsPayed(body);
					}
				});

		// The origin amounts and origin currency are read from their own elements, apart from
		// CreditAmount, DebitAmount and Currency.
		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_ORIGIN_CREDIT_AMOUNT)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setOriginCreditAmount(body);
					}
				});

		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_ORIGIN_CURRENCY)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setOriginCurrency(body);
					}
				});

		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_ORIGIN_DEBIT_AMOUNT)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setOriginDebitAmount(body);
					}
				});

		currentElement.getChild(CARDTRANS_NAMESPACE, CARDTRANS_USED_AMOUNT)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCardTrans.setUsedAmount(body);
					}
				});

		// Errors are logged, not thrown, so an empty list can mean either no records or a failure
		// before the first record closed.
		try {
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException e) {
			Log.e("tag", "parseCardTrans", e);
		} catch (SAXException e) {
			Log.e("tag", "saxException", e);
		}
		return cardTrans;
	}

	/**
	 * Builds cards from an ArrayOfCard response. Only elements with a registered listener are
	 * read, and everything else inside a Card record is skipped.
	 */
	public List<ICard> parseCards(InputStream is) {

		// Same template pattern as transactions: when a card omits an element, the value from the
		// previous card carries over.
		final ICard currentCard = new Card();

		RootElement root = new RootElement(CARD_NAMESPACE, CARD_ROOT);
		Element currentElement = root.getChild(CARD_NAMESPACE, CARD_CHILD);

		final List<ICard> cards = new ArrayList<ICard>();

		currentElement.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// The clone is added, so the list does not hold the template that the next card
				// overwrites.
				cards.add(currentCard.clone());

			}
		});

		currentElement.getChild(CARD_NAMESPACE, CARD_NUMBER)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setNumber(body);
					}
				});

		currentElement.getChild(CARD_NAMESPACE, CARD_TYPE)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setCardType(body);
					}
				});

		// CardTypeCode is stored through setType, while CardType goes to setCardType.
		currentElement.getChild(CARD_NAMESPACE, CARD_TYPE_CODE)
		.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				currentCard.setType(body);
			}
		});

		
		currentElement.getChild(CARD_NAMESPACE, CARD_FULL_TYPE)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setFullCardType(body);
					}
				});

		currentElement.getChild(CARD_NAMESPACE, CARD_AVAIL_AMOUNT)
		.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				currentCard.setAvailableAmount(body);
			}
		});

		currentElement.getChild(CARD_NAMESPACE, CARD_CONSUMPTED_AMOUNT)
		.setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				currentCard.setConsumptedAmount(body);
			}
		});

		currentElement.getChild(CARD_NAMESPACE, CARD_LIMIT_AMOUNT)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setLimit(body);
					}
				});

		// Status is passed through without any mapping.
		currentElement.getChild(CARD_NAMESPACE, CARD_STATUS)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {

						currentCard.setStatus(body);
					}
				});

		currentElement.getChild(CARD_NAMESPACE, CARD_PAY_DATE)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setPayDate(body);
					}
				});

		// IsOwn is handed over as text and is not converted to a boolean in this method.
		currentElement.getChild(CARD_NAMESPACE, CARD_IS_OWN)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setIsOwn(body);
					}
				});

		currentElement.getChild(CARD_NAMESPACE, CARD_OWNER)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setOwner(body);
					}
				});

		currentElement.getChild(CARD_NAMESPACE, CARD_CURRENCY)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setCurrency(body);
					}
				});

		currentElement.getChild(CARD_NAMESPACE, CARD_INDEX)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setIndex(body);
					}
				});

		// The reference account and the reference number each go to their own setter.
		currentElement.getChild(CARD_NAMESPACE, CARD_REFERENCE_ACCOUNT)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setCardReferenceAccount(body);
					}
				});

		currentElement.getChild(CARD_NAMESPACE, CARD_REFERENCE_NUMBER)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentCard.setCardReferenceNumber(body);
					}
				});

		// Runs all registered listeners synchronously. On an I/O or SAX failure, the cards closed
		// before the error are still returned.
		try {
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException e) {
			Log.e("tag", "parseCards", e);
		} catch (SAXException e) {
			Log.e("tag", "saxException", e);
		}
		return cards;
	}
}

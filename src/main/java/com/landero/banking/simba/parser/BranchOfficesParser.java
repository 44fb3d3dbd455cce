/*
 * Builds a list of branch offices from an RSS feed stream with Android's SAX element listeners.
 * One reusable office object collects the text of each child element of an item. When the item
 * closes, the object gets a bank id, a clone of it goes into the result list, and its office-times
 * map is replaced. The address and the contacts are split out of the description text by a phone
 * label. I/O and SAX errors are logged, and the items completed before the error are returned.
 */
package com.landero.banking.simba.parser;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.landero.banking.mobile.interfaces.IBranchOffice;
import com.landero.banking.simba.bank.BankIntegration;
import com.landero.banking.simba.bank.BranchOffice;
import com.landero.banking.simba.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.xml.sax.SAXException;

public class BranchOfficesParser extends BaseParser {

	final static String OFFICES_NAMESPACE = "";
	final static String OFFICES_RSS = "rss";
	final static String OFFICES_CHANNEL = "channel";
	final static String OFFICES_ITEM = "item";
	final static String OFFICES_ITEM_TITLE = "title";
	final static String OFFICES_ITEM_LINK = "link";
	final static String OFFICES_ITEM_DESCRIPTION = "description";
	final static String OFFICES_ITEM_LAT = "lat";
	final static String OFFICES_ITEM_LON = "lon";
	final static String OFFICES_ITEM_CATEGORY = "category";
	final static String OFFICES_ITEM_GUID = "guid";

	final static String OFFICES_WORKING_HOURS = "delovni_cas";
	protected BankIntegration bIntegration;
	/**
	 * Passed only to the single BranchOffice template built on each parse call.
	 */
	private Context context;

	public BranchOfficesParser(Context context) {
		this.context = context;
	}

	/**
	 * Removes every newline, then trims: " Main St\n 5 " becomes "Main St 5". Input that
	 * StringUtils reports as null or blank is returned unchanged.
	 */
	private String cleanRssData(String input) {
		if (!StringUtils.isNullOrEmptyTrimmed(input)) {
			return input.replace("\n", "").trim();
		} else {
			return input;
		}
	}

	/**
	 * After cleanRssData, turns the literal escaped line-break tag text into a newline and the
	 * literal escaped non-breaking-space entity text into a space. Null stays null.
	 */
	private String cleanRssDataAddress(String input) {
		String retValue = cleanRssData(input);
		if (retValue != null) {
			return retValue.replace("&lt;br /&gt;", "\n")
					.replace("&amp;#160;", " ");
		} else {
			return retValue;
		}
	}

	public List<IBranchOffice> parseBranchOfficesFromRssFeed(InputStream is) {

		// Template reused for every item. Setters overwrite its fields, and only the office-times
		// map is reset between items, so a field missing from one item keeps the previous item's
		// value.
		final IBranchOffice currentBranchOffice = new BranchOffice(context);

		RootElement root = new RootElement(OFFICES_NAMESPACE, OFFICES_RSS);
		Element channel = root.getChild(OFFICES_NAMESPACE, OFFICES_CHANNEL);
		Element currentItem = channel.getChild(OFFICES_NAMESPACE, OFFICES_ITEM);

		final List<IBranchOffice> offices = new ArrayList<IBranchOffice>();

		currentItem.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				currentBranchOffice.setBankId("07");
				// The list holds clones, because the template itself is overwritten by the next
				// item.
				offices.add(currentBranchOffice.clone());

				// Assigns a new map instead of clearing the old one, so the map object present
				// when the clone was taken is not altered.
				currentBranchOffice.setOfficesTimes(new LinkedHashMap<String, String>());

			}
		});

		currentItem.getChild(OFFICES_NAMESPACE, OFFICES_WORKING_HOURS)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						// Working hours are stored as raw text, without cleanRssData.
						currentBranchOffice.setOfficeTimesPlain(body);
					}
				});

		currentItem.getChild(OFFICES_NAMESPACE, OFFICES_ITEM_TITLE)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBranchOffice.setName(cleanRssData(body));
					}
				});

		currentItem.getChild(OFFICES_NAMESPACE, OFFICES_ITEM_LINK)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBranchOffice.setImageUrl(cleanRssData(body));
					}
				});

		currentItem.getChild(OFFICES_NAMESPACE, OFFICES_ITEM_DESCRIPTION)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {

						String formattedText = cleanRssDataAddress(body);
						// Each label is searched anywhere in the text. The split uses the first
						// label found in the priority order Telephone, Telefon, T:, not the label
						// at the earliest position.
						int telephoneLabelIndex = formattedText
								.indexOf("Telephone");
						int telefoneLabelIndex = formattedText
								.indexOf("Telefon");
						int telLabelIndex = formattedText.indexOf("T:");

						// With no label, the whole text is the address, each comma-space becomes a
						// line break, and contacts are set to null.
						if ((telefoneLabelIndex <= -1)
								&& (telephoneLabelIndex <= -1)
								&& (telLabelIndex <= -1)) {
							currentBranchOffice.setAddress(formattedText
									.replace(", ", "\n"));
							currentBranchOffice.setContactsPlain(null);
						} else {

							int index;
							if (telephoneLabelIndex > -1) {
								index = telephoneLabelIndex;
							} else if (telefoneLabelIndex > -1) {
								index = telefoneLabelIndex;
							} else if (telLabelIndex > -1) {
								index = telLabelIndex;
							} else {
								// Shouldn't happen
								index = -1;
							}

							// Example: "Main St 5, 1000 City Telefon: 01 234" has no Telephone, so
							// Telefon gives index 21. The address becomes "Main St 5\n1000 City "
							// and the contacts "Telefon: 01 234".
							currentBranchOffice.setAddress(formattedText
									.substring(0, index).replace(", ", "\n"));
							currentBranchOffice.setContactsPlain(formattedText
									.substring(index));
						}
					}
				});

		currentItem.getChild(OFFICES_NAMESPACE, OFFICES_ITEM_LAT)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBranchOffice.setLatitude(cleanRssData(body));
					}
				});

		currentItem.getChild(OFFICES_NAMESPACE, OFFICES_ITEM_LON)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBranchOffice.setLongitude(cleanRssData(body));
					}
				});

		currentItem.getChild(OFFICES_NAMESPACE, OFFICES_ITEM_CATEGORY)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBranchOffice.setType(cleanRssData(body));
					}
				});

		currentItem.getChild(OFFICES_NAMESPACE, OFFICES_ITEM_GUID)
				.setEndTextElementListener(new EndTextElementListener() {

					@Override
					public void end(String body) {
						currentBranchOffice.setUniqueId(cleanRssData(body));
					}
				});

		try {
			// Listeners fire synchronously inside this call, so offices is complete, or partial
			// after an error, when the call returns.
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException e) {
			Log.e("tag", "parseBranchOfficesFromRssFeed", e);
		} catch (SAXException e) {
			Log.e("tag", "saxException", e);
		}
		return offices;
	}
}

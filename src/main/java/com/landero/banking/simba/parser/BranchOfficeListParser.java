/*
 * Converts a JSON array of branch and ATM records into BranchOffice objects, reading each field
 * with optString so a missing key gives text instead of an error. Entries that are not JSON
 * objects are skipped. A JSONException is only logged, so the caller gets a list rather than an
 * exception. The Context is handed to each BranchOffice and supplies the localized labels for its
 * contact entries.
 */
package com.landero.banking.simba.parser;

import android.content.Context;
import android.util.Log;

import com.landero.banking.mobile.interfaces.IBranchOffice;
import com.landero.banking.simba.R;
import com.landero.banking.simba.bank.pbs.BranchOffice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds nothing but the log tag, so one instance can parse any number of responses.
 */
public class BranchOfficeListParser extends BaseParser {
    private static String TAG = BranchOfficeListParser.class.getName();

    /**
     * Parses given string to JSON array, then iterates through array and for
     * each {@link JSONObject} in array it creates a {@link BranchOffice}
     * object, fills it with values and adds them to list.
     *
     * @param input
     * @param context - needed to parse contacts
     * @return list of {@link BranchOffice} objects
     */
    public List<IBranchOffice> parseBranchOfficeList(InputStream input, Context context) {
        List<IBranchOffice> result = new ArrayList<IBranchOffice>();

        BranchOffice branchOffice;

        String jsonString = readStreamToString(input);

        try {
            // Throws JSONException if the text is not a JSON array; it is caught at the end and an
            // empty list is returned.
            JSONArray jsonArray = new JSONArray(jsonString);
            JSONObject jsonObject = null;

            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, and such entries
                // are skipped without error.
                jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    branchOffice = new BranchOffice(context);

                    branchOffice.setOfficeTimesPlain(jsonObject
                            .optString("OpeningHours"));

                    // Coordinates are stored both as the two separate strings and, through
                    // setLocation, as one location built from the same two strings.
                    branchOffice.setLatitude(jsonObject.optString("Latitude"));
                    branchOffice.setLongitude(jsonObject.optString("Longitude"));

                    branchOffice.setLocation(jsonObject.optString("Latitude"), jsonObject.optString("Longitude"));

                    // Example: Address Main St with no AddressNum gives "Main St " before trim and
                    // "Main St" after, so a missing number leaves no trailing space.
                    branchOffice.setAddress(String.format("%s %s", jsonObject
                            .optString("Address"), jsonObject.optString(
                            "AddressNum", "")).trim());

                    branchOffice.setName(jsonObject.optString("BranchName"));

                    // A City whose text is null is replaced by empty; e.g. PostalCode 1000 with
                    // such a City gives "1000 ", trimmed to "1000".
                    branchOffice.setPostal(String.format("%s %s", jsonObject
                            .optString("PostalCode"), (jsonObject
                            .optString("City", "").equals("null") ? "" : jsonObject
                            .optString("City", ""))).trim());

                    branchOffice.setBankId(jsonObject.optString("BankId"));

                    // Only types B and C, in either case, set a type and unique id; any other
                    // value leaves both unset. The suffix keeps a branch and an ATM with the same
                    // BranchId apart, e.g. BranchId 12 gives 12PP or 12BA.
                    if (jsonObject.optString("BranchType") != null
                            && jsonObject.optString("BranchType")
                            .equalsIgnoreCase("B")) {
                        branchOffice.setType("Poslovalnica");
                        branchOffice.setUniqueId(jsonObject
                                .optString("BranchId") + "PP");
                    } else if (jsonObject.optString("BranchType") != null
                            && jsonObject.optString("BranchType")
                            .equalsIgnoreCase("C")) {
                        branchOffice.setType("Bankomat");
                        branchOffice.setUniqueId(jsonObject
                                .optString("BranchId") + "BA");
                    }

                    // Contacts are added in the order Phone1, Phone2, Fax, Email, Url; empty
                    // values are skipped, and both phone numbers share the contacts_Phone label.
                    String temp = jsonObject.optString("Phone1");
                    if (temp != null && !temp.equals("")) {
                        branchOffice
                                .addContacts(context.getResources().getString(
                                        R.string.contacts_Phone), temp);
                    }

                    temp = jsonObject.optString("Phone2");
                    if (temp != null && !temp.equals("")) {
                        branchOffice
                                .addContacts(context.getResources().getString(
                                        R.string.contacts_Phone), temp);
                    }

                    temp = jsonObject.optString("Fax");
                    if (temp != null && !temp.equals("")) {
                        branchOffice.addContacts(context.getResources()
                                .getString(R.string.contacts_Fax), temp);
                    }

                    temp = jsonObject.optString("Email");
                    if (temp != null && !temp.equals("")) {
                        branchOffice.addContacts(context.getResources()
                                .getString(R.string.contacts_Email), temp);
                    }

                    temp = jsonObject.optString("Url");
                    if (temp != null && !temp.equals("")) {
                        branchOffice.addContacts(context.getResources()
                                .getString(R.string.contacts_Url), temp);
                    }

                    // Only offices built from object entries reach the list, in the same order as
                    // the array.
                    result.add(branchOffice);
                }
            }
        } catch (JSONException e) {
            // Logs the whole input text; the list returned holds whatever offices were added
            // before the failure.
            Log.w(TAG, "Failed to parse json string: " + jsonString);
        }

        return result;
    }
}

/*
 * Describes a branch office: name, type, address, postal code, location, bank id, description,
 * image URL, contacts and office hours, plus a unique id and a clone.
 */
package com.landero.banking.mobile.interfaces;

import java.util.LinkedHashMap;
import java.util.Map;

public interface IBranchOffice {

    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    String getAddress();

    void setAddress(String address);

    String getPostal();

    void setPostal(String postal);

    /**
     * Coordinates are kept as text and returned as an array; they can be set together or latitude
     * and longitude one at a time.
     */
    String[] getLocation();

    void setLocation(String latitude, String longitude);

    void setLatitude(String latitude);

    void setLongitude(String longitude);

    String getBankId();

    void setBankId(String bankId);

    /**
     * Contacts and office times each have a plain-text form and a name/value map form with an add
     * method for single entries.
     */
    void setContactsPlain(String contactsPlain);

    void setOfficeTimesPlain(String officeTimesPlain);

    Map<String, String>getContacts();

    void addContacts(String name, String value);

    String getDescription();

    void setDescription(String description);

    String getImageUrl();

    void setImageUrl(String imageUrl);

    String getOfficesTimesPlain();

    Map<String,String> getOfficesTimes();

    /**
     * The setter takes a LinkedHashMap, which keeps insertion order, so days can be listed in the
     * order they were added.
     */
    void setOfficesTimes(LinkedHashMap<String, String> officesTimes);

    void addOfficeTimes(String day, String time);

    String getUniqueId();

    void setUniqueId(String uniqueId);

    IBranchOffice clone();
}
